// Stand-in for dcm4che3 org.dcm4che3.data.UID: the UIDs (PS3.6 annex A) the project uses, and their names.
package org.dcm4che3.data;

import java.util.Map;

/**
 * UID constants and a name lookup; nameOf names only the UIDs listed in NAMES and gives "?" for
 * any other, so a registered UID missing from that table, which dcm4che3 would name, gives "?"
 * here.
 */
public final class UID {
  public static final String Verification = "1.2.840.10008.1.1";
  public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
  public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
  public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
  public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
  public static final String EncapsulatedPDFStorage = "1.2.840.10008.5.1.4.1.1.104.1";
  public static final String ParametricMapStorage = "1.2.840.10008.5.1.4.1.1.30";
  public static final String StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";

  private static final Map<String, String> NAMES = Map.ofEntries(
      Map.entry(Verification, "Verification SOP Class"),
      Map.entry(ImplicitVRLittleEndian, "Implicit VR Little Endian"),
      Map.entry(ExplicitVRLittleEndian, "Explicit VR Little Endian"),
      Map.entry(DeflatedExplicitVRLittleEndian, "Deflated Explicit VR Little Endian"),
      Map.entry(ExplicitVRBigEndian, "Explicit VR Big Endian"),
      Map.entry("1.2.840.10008.1.2.4.50", "JPEG Baseline (Process 1)"),
      Map.entry("1.2.840.10008.1.2.4.51", "JPEG Extended (Process 2 & 4)"),
      Map.entry("1.2.840.10008.1.2.4.57", "JPEG Lossless, Non-Hierarchical (Process 14)"),
      Map.entry("1.2.840.10008.1.2.4.70", "JPEG Lossless, Non-Hierarchical, First-Order Prediction"),
      Map.entry("1.2.840.10008.1.2.4.80", "JPEG-LS Lossless Image Compression"),
      Map.entry("1.2.840.10008.1.2.4.81", "JPEG-LS Lossy (Near-Lossless) Image Compression"),
      Map.entry("1.2.840.10008.1.2.4.90", "JPEG 2000 Image Compression (Lossless Only)"),
      Map.entry("1.2.840.10008.1.2.4.91", "JPEG 2000 Image Compression"),
      Map.entry("1.2.840.10008.1.2.4.100", "MPEG2 Main Profile / Main Level"),
      Map.entry("1.2.840.10008.1.2.4.102", "MPEG-4 AVC/H.264 High Profile / Level 4.1"),
      Map.entry("1.2.840.10008.1.2.5", "RLE Lossless"),
      Map.entry("1.2.840.10008.5.1.4.1.1.1", "Computed Radiography Image Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.1.2", "Digital Mammography X-Ray Image Storage - For Presentation"),
      Map.entry("1.2.840.10008.5.1.4.1.1.2", "CT Image Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.4", "MR Image Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound Image Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.3.1", "Ultrasound Multi-frame Image Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.11.1", "Grayscale Softcopy Presentation State Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.66.4", "Segmentation Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.88.22", "Enhanced SR Storage"),
      Map.entry("1.2.840.10008.5.1.4.1.1.88.33", "Comprehensive SR Storage"),
      Map.entry(EncapsulatedPDFStorage, "Encapsulated PDF Storage"),
      Map.entry(ParametricMapStorage, "Parametric Map Storage"),
      Map.entry(StudyRootQueryRetrieveInformationModelMOVE, "Study Root Query/Retrieve Information Model - MOVE"));

  private UID() {
  }

  /** Name of a UID, or "?" when it is not known. */
  public static String nameOf(String uid) {
    return uid == null ? "?" : NAMES.getOrDefault(uid.trim(), "?");
  }
}
