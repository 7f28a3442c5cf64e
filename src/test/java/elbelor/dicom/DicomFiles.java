package elbelor.dicom;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;

import elbelor.dcm.DcmtkPeer;

/** Converter output written as Part-10 files and checked with dcmtk's dcmdump; a made-up source image. */
public final class DicomFiles {

  public static final String US_IMAGE = "1.2.840.10008.5.1.4.1.1.6.1";

  private DicomFiles() {
  }

  /** Writes ds with its File Meta Information (Explicit VR Little Endian) into dir. */
  public static File write(Path dir, Attributes ds) throws IOException {
    File f = dir.resolve(ds.getString(Tag.SOPInstanceUID) + ".dcm").toFile();
    try (DicomOutputStream out = new DicomOutputStream(f)) {
      out.writeDataset(ds.createFileMetaInformation(UID.ExplicitVRLittleEndian), ds);
    }
    return f;
  }

  /** dcmdump's output for f; fails when dcmdump exits non-zero or reports an error. */
  public static String dump(File f) throws Exception {
    String out = DcmtkPeer.run("dcmdump", f.getPath());
    assertFalse(out.contains("E: "), out);
    return out;
  }

  /** A 64x64 axial ultrasound image (0.5 mm pixels, origin at 0/0/0) of a Korean-named patient. */
  public static Attributes sourceImage(String sopInstanceUid, int frames) {
    Attributes a = new Attributes();
    a.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
    a.setString(Tag.SOPClassUID, VR.UI, US_IMAGE);
    a.setString(Tag.SOPInstanceUID, VR.UI, sopInstanceUid);
    a.setString(Tag.StudyInstanceUID, VR.UI, "1.2.826.0.1.3680043.9999.8");
    a.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.826.0.1.3680043.9999.8.1");
    a.setString(Tag.FrameOfReferenceUID, VR.UI, "1.2.826.0.1.3680043.9999.8.2");
    a.setString(Tag.Modality, VR.CS, "US");
    a.setString(Tag.BodyPartExamined, VR.CS, "BREAST");
    a.setString(Tag.PatientName, VR.PN, "홍^길동");
    a.setString(Tag.PatientID, VR.LO, "PID8");
    a.setInt(Tag.Rows, VR.US, 64);
    a.setInt(Tag.Columns, VR.US, 64);
    if (frames > 1) {
      a.setInt(Tag.NumberOfFrames, VR.IS, frames);
    }
    a.setDouble(Tag.ImagePositionPatient, VR.DS, 0, 0, 0);
    a.setDouble(Tag.ImageOrientationPatient, VR.DS, 1, 0, 0, 0, 1, 0);
    a.setDouble(Tag.PixelSpacing, VR.DS, 0.5, 0.5);
    a.setDouble(Tag.SliceThickness, VR.DS, 1);
    return a;
  }
}
