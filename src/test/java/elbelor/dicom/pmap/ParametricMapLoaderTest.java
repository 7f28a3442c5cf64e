/*
 * Writes a two-frame Parametric Map as dcmtk dump text, turns it into a file with dump2dcm, and
 * checks what ParametricMapLoader reads from it. The code and frame helpers return dump fragments
 * with explicit item and sequence delimiters, and the test joins them into one dump string. The
 * expected values show the 32-bit float pixels reduced to 8-bit bytes. The quantity, unit, spacing
 * and frame positions are read from nested sequences.
 */
package elbelor.dicom.pmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.dcm.DcmtkPeer;

/** A two-frame float Parametric Map made by dcmtk's dump2dcm loads with its quantity, frame references and pixels. */
class ParametricMapLoaderTest {

  /**
   * This is the prefix of the source image UIDs, and frame n references SRC + n.
   */
  private static final String SRC = "1.2.826.0.1.3680043.9999.8.1.";

  @TempDir
  Path dir;

  /**
   * Builds a one-item code sequence under tag with the given value, scheme and meaning, closed by
   * item and sequence delimiters.
   */
  private static String code(String tag, String value, String scheme, String meaning) {
    return tag + " SQ\n(fffe,e000) na\n(0008,0100) SH [" + value + "]\n(0008,0102) SH [" + scheme + "]\n"
        + "(0008,0104) LO [" + meaning + "]\n(fffe,e00d) na\n(fffe,e0dd) na\n";
  }

  /**
   * Builds one per-frame item holding a nested reference to instance SRC + n and a position whose
   * third coordinate is z. It ends with the item delimiter, and the caller closes the enclosing
   * sequence.
   */
  private static String frame(int n, double z) {
    return "(fffe,e000) na\n(0008,9124) SQ\n(fffe,e000) na\n(0008,2112) SQ\n(fffe,e000) na\n"
        + "(0008,1150) UI [1.2.840.10008.5.1.4.1.1.4]\n(0008,1155) UI [" + SRC + n + "]\n"
        + "(fffe,e00d) na\n(fffe,e0dd) na\n(fffe,e00d) na\n(fffe,e0dd) na\n"
        + "(0020,9113) SQ\n(fffe,e000) na\n(0020,0032) DS [0\\0\\" + z + "]\n(fffe,e00d) na\n(fffe,e0dd) na\n"
        + "(fffe,e00d) na\n";
  }

  @Test
  void loadsFloatMapMadeByDcmtk() throws Exception {
    Path dump = dir.resolve("pmap.dump");
    // The quantity's meaning and the unit code together make the display description, the shared
    // group carries 0.8 spacing, and the last float pixel is NaN.
    Files.writeString(dump, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.30]\n"
        + "(0008,0018) UI [1.2.826.0.1.3680043.9999.12.1]\n"
        + "(0008,0060) CS [MR]\n"
        + "(0020,000d) UI [1.2.826.0.1.3680043.9999.12]\n"
        + "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0008) IS [2]\n"
        + "(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 32\n"
        + "(0040,9096) SQ\n(fffe,e000) na\n(0040,9224) FD 0\n(0040,9225) FD 1\n"
        + code("(0040,08ea)", "um2/s", "UCUM", "um2/s")
        + "(0040,9220) SQ\n(fffe,e000) na\n" + code("(0040,a043)", "113041", "DCM", "Apparent Diffusion Coefficient")
        + "(fffe,e00d) na\n(fffe,e0dd) na\n(fffe,e00d) na\n(fffe,e0dd) na\n"
        + "(5200,9229) SQ\n(fffe,e000) na\n(0028,9110) SQ\n(fffe,e000) na\n(0028,0030) DS [0.8\\0.8]\n"
        + "(0018,0050) DS [3]\n(fffe,e00d) na\n(fffe,e0dd) na\n(fffe,e00d) na\n(fffe,e0dd) na\n"
        + "(5200,9230) SQ\n" + frame(1, 0) + frame(2, 3) + "(fffe,e0dd) na\n"
        + "(7fe0,0008) OF 0\\500\\1000\\1500\\2000\\2500\\3000\\NaN\n");
    File f = dir.resolve("pmap.dcm").toFile();
    DcmtkPeer.run("dump2dcm", dump.toString(), f.getPath());
    assertTrue(DcmtkPeer.run("dcmdump", f.getPath()).contains("FloatPixelData"));

    assertTrue(ParametricMapLoader.isParametricMap(f));
    // The dump text file itself must not be taken for a Parametric Map.
    assertFalse(ParametricMapLoader.isParametricMap(dump.toFile()));

    ParametricMap pmap = new ParametricMapLoader().load(f);
    assertEquals("Apparent Diffusion Coefficient (um2/s)", pmap.getDisplayDescription());
    assertEquals(2, pmap.getFrames().size());
    // Frame indices start at 0, so SRC + 2, which the second frame references, gives index 1.
    assertEquals(List.of(1), pmap.getFrameIndicesForImage(SRC + 2));
    assertArrayEquals(new double[] {0, 0, 3}, pmap.getFrames().get(1).getImagePositionPatient());
    assertArrayEquals(new double[] {0.8, 0.8}, pmap.getPixelSpacing());
    assertEquals(8, pmap.getBitsAllocated());
    // The expected bytes fit a linear scale of 0..3000 onto 0..255 with rounding: 500 gives 42.5,
    // which becomes 43, and 1500 gives 127.5, which becomes 128. The NaN pixel becomes 0.
    assertArrayEquals(new byte[] {0, 43, 85, (byte) 128, (byte) 170, (byte) 213, (byte) 255, 0}, pmap.getPixelData());
    // Byte 255 maps back to the largest value, 3000, and the window centre of 1500 is the middle
    // of 0..3000.
    assertEquals(3000.0, pmap.getParameterValue(255), 1e-6);
    assertEquals(1500.0, pmap.getWindowCenter(), 1e-6);
  }
}
