/*
 * Builds DICOM files with dcmtk tools, or from a BufferedImage, and checks what DcmVtkLib reads
 * from them. The checks cover dataset values looked up by keyword, the file validity check, pixel
 * frames decoded to BufferedImage, and pages rendered from an encapsulated PDF. Each test works in
 * its own temporary directory, and loadDataSet is called first so its DcmDataSet can be passed to
 * loadImgs or loadPdf. The dump text is handled as raw bytes, so non-ASCII values can be placed
 * inside the brackets exactly as encoded.
 */
package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;

/** DICOM files read into DcmDataSet, written back and decoded to frames. */
class DcmVtkLibFileTest {

  /**
   * EUC-KR encodes the Korean text, and the KSX1001_G1 bytes are written in front of each such
   * run.
   */
  private static final Charset EUC_KR = Charset.forName("EUC-KR");
  private static final byte[] KSX1001_G1 = { 0x1B, '$', ')', 'C' };

  /** A Part-10 file made by dcmtk's dump2dcm from dump lines (raw bytes allowed between [ ]). */
  private static File dump2dcm(Path dir, String name, byte[] dump) throws Exception {
    // The dump is written as bytes rather than as a String, so the encoded Korean runs reach
    // dump2dcm unchanged.
    Path txt = dir.resolve(name + ".dump");
    Files.write(txt, dump);
    File f = dir.resolve(name + ".dcm").toFile();
    DcmtkPeer.run("dump2dcm", txt.toString(), f.getPath());
    return f;
  }

  /**
   * Returns the four KSX1001_G1 bytes followed by the EUC-KR encoding of s, so every Korean run in
   * the dump starts the same way.
   */
  private static byte[] korean(String s) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(KSX1001_G1);
    out.writeBytes(s.getBytes(EUC_KR));
    return out.toByteArray();
  }

  @Test
  void loadDataSetDecodesIso2022KoreanNamesAlsoInNestedItems(@TempDir Path dir) throws Exception {
    ByteArrayOutputStream d = new ByteArrayOutputStream();
    // The first value of SpecificCharacterSet is empty and the second is ISO 2022 IR 149; the
    // patient name is made of two Korean runs joined by a plain ASCII '^'.
    d.writeBytes(("(0002,0010) UI =LittleEndianImplicit\n"
        + "(0008,0005) CS [\\ISO 2022 IR 149]\n"
        + "(0008,0016) UI =SecondaryCaptureImageStorage\n"
        + "(0008,0018) UI [1.2.410.1.2]\n"
        + "(0010,0010) PN [").getBytes(StandardCharsets.US_ASCII));
    d.writeBytes(korean("홍"));
    d.write('^');
    d.writeBytes(korean("길동"));
    // The procedure description sits inside an item of a sequence of undefined length, so decoding
    // must reach nested items as well.
    d.writeBytes(("]\n(0010,0020) LO [PID7]\n"
        + "(0040,0275) SQ (Sequence with undefined length)\n"
        + "(fffe,e000) na (Item with undefined length)\n"
        + "(0032,1060) LO [").getBytes(StandardCharsets.US_ASCII));
    d.writeBytes(korean("유방 초음파"));
    d.writeBytes(("]\n(fffe,e00d) na (ItemDelimitationItem)\n"
        + "(fffe,e0dd) na (SequenceDelimitationItem)\n").getBytes(StandardCharsets.US_ASCII));
    File f = dump2dcm(dir, "ko", d.toByteArray());

    DcmVtkLib lib = new DcmVtkLib(f);
    assertTrue(lib.isValid(), lib.getLastErrMsg());
    DcmDataSet ds = lib.loadDataSet();
    // findValue is expected to return the name without the '^' between its two parts.
    assertEquals("홍길동", ds.findValue("PatientName", ""));
    assertEquals("PID7", ds.findValue("PatientID", ""));
    assertEquals("유방 초음파", ds.findValue("RequestedProcedureDescription", ""));
    // TransferSyntaxUID comes from the file meta group that dump2dcm writes for
    // =LittleEndianImplicit, and the same keyword lookup finds it.
    assertEquals("1.2.840.10008.1.2", ds.findValue("TransferSyntaxUID", ""));
  }

  @Test
  void isDcmFileRejectsTextAndTruncatedFiles(@TempDir Path dir) throws Exception {
    File good = DcmtkPeer.image(dir, "1.2.3", "1.2.3.1");
    DcmVtkLib lib = new DcmVtkLib();
    assertTrue(lib.isDcmFile(good));

    File text = dir.resolve("notes").toFile();
    Files.writeString(text.toPath(), "this is not a DICOM file, just text long enough to be parsed\n");
    assertFalse(lib.isDcmFile(text));
    // The text file fails with a message that begins with "I/O error", read from the same
    // DcmVtkLib instance.
    assertTrue(lib.getLastErrMsg().startsWith("I/O error"), lib.getLastErrMsg());

    byte[] all = Files.readAllBytes(good.toPath());
    File cut = dir.resolve("cut").toFile();
    // Removing 3 bytes leaves the header intact but the pixel value short, and isDcmFile must
    // still reject the file.
    Files.write(cut.toPath(), Arrays.copyOf(all, all.length - 3));
    assertFalse(lib.isDcmFile(cut));
  }

  @Test
  void saveDcmWithBiWritesAnEightBitFileDcmdumpAndTheDecoderRead(@TempDir Path dir) throws Exception {
    // a 16-bit header source: the written file must describe the 8-bit pixels it holds
    File header = dump2dcm(dir, "hdr", String.join("\n",
        "(0002,0010) UI =LittleEndianExplicit",
        "(0008,0016) UI =SecondaryCaptureImageStorage",
        "(0008,0018) UI [1.2.410.1.3]",
        "(0010,0010) PN [Kim^Test]",
        "(0028,0002) US 1",
        "(0028,0004) CS [MONOCHROME1]",
        "(0028,0010) US 1",
        "(0028,0011) US 2",
        "(0028,0100) US 16",
        "(0028,0101) US 12",
        "(0028,0102) US 11",
        "(0028,0103) US 0",
        "(7fe0,0010) OW 0000\\0fff", "").getBytes(StandardCharsets.US_ASCII));
    // A 3x2 8-bit image replaces the 1x2 16-bit pixels of the header file. The saved file must
    // carry the image's size and depth but keep header values such as the patient name and SOP
    // Instance UID.
    BufferedImage bi = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
    byte[] px = { 0, 10, 20, 30, 40, (byte) 250 };
    bi.getRaster().setDataElements(0, 0, 3, 2, px);
    File out = dir.resolve("out.dcm").toFile();

    DcmVtkLib.saveDcmWithBi(bi, header, out);

    // +L makes dcmdump print values in full, and the trailing space after each number keeps, for
    // example, "US 2" from matching a longer value.
    String dump = DcmtkPeer.run("dcmdump", "+L", out.getPath());
    assertTrue(dump.contains("(0028,0010) US 2 "), dump);
    assertTrue(dump.contains("(0028,0011) US 3 "), dump);
    assertTrue(dump.contains("(0028,0100) US 8 "), dump);
    assertTrue(dump.contains("Kim^Test"), dump);
    DcmVtkLib lib = new DcmVtkLib(out);
    DcmDataSet ds = lib.loadDataSet();
    assertEquals("1.2.410.1.3", ds.getSOPInstanceUID());
    List<DicomImage> imgs = lib.loadImgs(ds);
    assertNotNull(imgs);
    BufferedImage back = imgs.get(0).getBufferedImage();
    assertEquals(BufferedImage.TYPE_BYTE_GRAY, back.getType());
    assertEquals(3, back.getWidth());
    // Sample (2,1) is row 1, column 2, which is px[1*3+2] = px[5] = 250, so the bytes came back
    // unchanged.
    assertEquals(250, back.getRaster().getSample(2, 1, 0));
  }

  /**
   * Joins the lines with newlines, adds a final newline and hands the ASCII bytes to dump2dcm.
   */
  private static File image(Path dir, String name, String... lines) throws Exception {
    return dump2dcm(dir, name, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.US_ASCII));
  }

  @Test
  void loadImgsDecodesSixteenBitFramesAndRgb(@TempDir Path dir) throws Exception {
    // Two 2x2 frames of 16-bit words with 12 stored bits: frame 0 holds 0000, 0001, 0fff and 0800
    // in row order, and frame 1 holds 0002 four times.
    File mono = image(dir, "mono",
        "(0002,0010) UI =LittleEndianExplicit",
        "(0008,0016) UI =SecondaryCaptureImageStorage",
        "(0008,0018) UI [1.2.410.1.4]",
        "(0028,0002) US 1",
        "(0028,0004) CS [MONOCHROME2]",
        "(0028,0008) IS [2]",
        "(0028,0010) US 2",
        "(0028,0011) US 2",
        "(0028,0100) US 16",
        "(0028,0101) US 12",
        "(0028,0102) US 11",
        "(0028,0103) US 0",
        "(7fe0,0010) OW 0000\\0001\\0fff\\0800\\0002\\0002\\0002\\0002");
    DcmVtkLib lib = new DcmVtkLib(mono);
    List<DicomImage> frames = lib.loadImgs(lib.loadDataSet());
    assertEquals(2, frames.size());
    BufferedImage f0 = frames.get(0).getBufferedImage();
    assertEquals(BufferedImage.TYPE_USHORT_GRAY, f0.getType());
    // stored bits left-aligned in the 16-bit word, as cmn/Viewport windows them
    assertEquals(0x0FFF << 4, f0.getRaster().getSample(0, 1, 0));
    // Sample (0,1) is the third word, 0x0fff, which becomes 0xFFF0 above; sample (1,0) is the
    // second word, 1, which becomes 16.
    assertEquals(1 << 4, f0.getRaster().getSample(1, 0, 0));
    assertEquals(2 << 4, frames.get(1).getBufferedImage().getRaster().getSample(1, 1, 0));

    // One row of two interleaved RGB pixels (PlanarConfiguration 0): ff 00 00, then 00 80 ff.
    File rgb = image(dir, "rgb",
        "(0002,0010) UI =LittleEndianImplicit",
        "(0008,0016) UI =SecondaryCaptureImageStorage",
        "(0008,0018) UI [1.2.410.1.5]",
        "(0028,0002) US 3",
        "(0028,0004) CS [RGB]",
        "(0028,0006) US 0",
        "(0028,0010) US 1",
        "(0028,0011) US 2",
        "(0028,0100) US 8",
        "(0028,0101) US 8",
        "(0028,0102) US 7",
        "(7fe0,0010) OB ff\\00\\00\\00\\80\\ff");
    lib = new DcmVtkLib(rgb);
    BufferedImage c = lib.loadImgs(lib.loadDataSet()).get(0).getBufferedImage();
    // getRGB returns ARGB with full alpha, so pixel 0 reads 0xFFFF0000 and pixel 1 reads
    // 0xFF0080FF.
    assertEquals(0xFFFF0000, c.getRGB(0, 0));
    assertEquals(0xFF0080FF, c.getRGB(1, 0));
  }

  @Test
  void loadPdfRendersEachPageOfAnEncapsulatedPdf(@TempDir Path dir) throws Exception {
    // Two blank PDFBox pages give a PDF whose page count the rendering must match.
    Path pdf = dir.resolve("two.pdf");
    try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
      doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
      doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
      doc.save(pdf.toFile());
    }
    File f = dir.resolve("pdf.dcm").toFile();
    // pdf2dcm wraps the PDF in a DICOM file with the given patient name and ID.
    DcmtkPeer.run("pdf2dcm", "+pn", "Kim^Report", "+pi", "PID9", pdf.toString(), f.getPath());
    DcmVtkLib lib = new DcmVtkLib(f);
    DcmDataSet ds = lib.loadDataSet();
    assertTrue(ds.isPDFDicom());

    // The test expects the PDF to be extracted under dump/pdf inside the given directory, named by
    // SOP Instance UID, and getExternalPath to report that path; null is passed as the third
    // argument.
    List<DicomImage> pages = lib.loadPdf(ds, dir.toString(), null);
    assertEquals(2, pages.size());
    assertNotNull(pages.get(1).getBufferedImage());
    Path extracted = dir.resolve("dump").resolve("pdf").resolve(ds.getSOPInstanceUID() + ".pdf");
    assertEquals(extracted.toString(), lib.getExternalPath());
    assertTrue(Files.isRegularFile(extracted));
  }
}
