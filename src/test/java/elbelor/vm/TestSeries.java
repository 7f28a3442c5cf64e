/*
 * Writes one DICOM file per slice, IM001.dcm upwards, into a folder and returns that folder for
 * tests to load as a study. All slices share one study and one series UID, and each has an
 * instance UID ending in its slice number. Pixel spacing 0.5 and thickness 1.5 are written as text
 * tags. Pixels are 16-bit little-endian words with 12 bits stored: a background that rises 10 per
 * slice, a ball of value 3000 and a block of 1500 in the upper right corner.
 */
package elbelor.vm;

import java.io.File;
import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;

/** Writes a made-up 16-bit CT series (12 bits stored) with the dcm4che stand-in: a bright ball and a bar. */
public final class TestSeries {
  /**
   * At the spacings below, the default 64x48 pixels and 30 slices measure 32 x 24 x 45 mm.
   */
  public static final int W = 64, H = 48, N = 30;
  public static final double SPACING = 0.5, THICKNESS = 1.5;

  private TestSeries() {
  }

  public static File write(File dir) throws IOException {
    return write(dir, W, H, N);
  }

  /**
   * The parameters shadow the class constants, so the loops use the caller's size while SPACING
   * and THICKNESS stay fixed.
   */
  public static File write(File dir, int W, int H, int N) throws IOException {
    dir.mkdirs();
    String study = "1.2.826.0.1.3680043.8.498.1", series = study + ".1";
    for (int z = 0; z < N; z++) {
      byte[] px = new byte[W * H * 2];
      for (int y = 0; y < H; y++) {
        for (int x = 0; x < W; x++) {
          // Offsets from the volume centre in mm, using the same spacings as the tags; for example
          // x=0 in a 64-wide slice gives dx=-16.
          double dx = (x - W / 2.0) * SPACING, dy = (y - H / 2.0) * SPACING, dz = (z - N / 2.0) * THICKNESS;
          // The background rises 10 per slice, so every slice differs: 200 on the first and 490 on
          // the thirtieth.
          int v = 200 + 10 * z;
          // A squared distance below W*H/40 mm² marks the ball; at 64x48 that is 76.8, a radius of
          // about 8.8 mm.
          if (dx * dx + dy * dy + dz * dz < W * H / 40.0) v = 3000;
          // Tested after the ball, so the block overrides it. At 64x48 the block covers x 49..63
          // and y 0..11.
          if (x > W * 3 / 4 && y < H / 4) v = 1500;
          // Low byte first, then high byte, matching the explicit VR little endian transfer syntax
          // used when writing; 3000 becomes 0xB8, 0x0B, well within the 12 stored bits.
          px[2 * (y * W + x)] = (byte) v;
          px[2 * (y * W + x) + 1] = (byte) (v >> 8);
        }
      }
      String sop = series + "." + (z + 1);
      Attributes ds = new Attributes();
      ds.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
      ds.setString(Tag.SOPInstanceUID, VR.UI, sop);
      ds.setString(Tag.StudyInstanceUID, VR.UI, study);
      ds.setString(Tag.SeriesInstanceUID, VR.UI, series);
      ds.setString(Tag.Modality, VR.CS, "CT");
      ds.setString(Tag.PatientName, VR.PN, "TEST^VIEWER");
      ds.setString(Tag.PatientID, VR.LO, "P0001");
      ds.setString(Tag.StudyDate, VR.DA, "20260101");
      ds.setString(Tag.StudyTime, VR.TM, "093000");
      ds.setString(Tag.AccessionNumber, VR.SH, "ACC42");
      ds.setString(Tag.PatientBirthDate, VR.DA, "19700315");
      ds.setString(Tag.PatientSex, VR.CS, "M");
      ds.setString(Tag.BodyPartExamined, VR.CS, "CHEST");
      ds.setString(Tag.InstitutionName, VR.LO, "Test Hospital");
      ds.setString(Tag.SeriesDescription, VR.LO, "Ball");
      ds.setInt(Tag.SeriesNumber, VR.IS, 3);
      ds.setInt(Tag.InstanceNumber, VR.IS, z + 1);
      ds.setString(Tag.PixelSpacing, VR.DS, "0.5", "0.5");
      ds.setString(Tag.SliceThickness, VR.DS, "1.5");
      ds.setString(Tag.WindowCenter, VR.DS, "1500");
      ds.setString(Tag.WindowWidth, VR.DS, "3000");
      ds.setInt(Tag.SamplesPerPixel, VR.US, 1);
      ds.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
      ds.setInt(Tag.Rows, VR.US, H);
      ds.setInt(Tag.Columns, VR.US, W);
      ds.setInt(Tag.BitsAllocated, VR.US, 16);
      ds.setInt(Tag.BitsStored, VR.US, 12);
      ds.setInt(Tag.HighBit, VR.US, 11);
      ds.setInt(Tag.PixelRepresentation, VR.US, 0);
      ds.setBytes(Tag.PixelData, VR.OW, px);
      // Zero-padded names such as IM007.dcm sort in slice order for up to 999 slices.
      try (DicomOutputStream out = new DicomOutputStream(new File(dir, String.format("IM%03d.dcm", z + 1)))) {
        // The file meta information repeats the dataset's instance UID and SOP class.
        out.writeDataset(Attributes.createFileMetaInformation(sop, "1.2.840.10008.5.1.4.1.1.2", UID.ExplicitVRLittleEndian), ds);
      }
    }
    return dir;
  }
}
