/*
 * Takes a study loaded from a written test series through to a DICOM Encapsulated PDF and back.
 * BusReportMaker writes the PDF, and PreviewPDFModel.Pdf2dcm converts it with a given series UID
 * and number. The result is checked with the dcmdump command, which must be on the path, then sent
 * by CStoreSCU to a storescp peer. Finally, DcmVtkLib.loadPdf renders its pages as images.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.CStoreSCU;
import elbelor.dcm.CStoreSendResult;
import elbelor.dcm.DcmVtkLib;
import elbelor.dcm.DcmtkPeer;
import elbelor.mod.StudyModel;
import elbelor.vm.LayoutViewModel3d;
import elbelor.vm.TestSeries;

/**
 * The report PDF of a study opened from a folder as a DICOM Encapsulated PDF in the given series, sent to the PACS,
 * and its pages read back as images.
 */
class DicomPdfTest {
  @TempDir
  Path dir;

  @Test
  void reportPdfToEncapsulatedPdf() throws Exception {
    RptTestEnv.fx();
    // The folder is loaded as a StudyModel, whose patient and study fields later appear in the
    // dump.
    StudyModel study = LayoutViewModel3d.loadFolder(TestSeries.write(dir.resolve("s").toFile(), 64, 48, 2));
    BusReportMaker maker = new BusReportMaker(new BaseReportData(), study, null, RptTestEnv.masses());
    File pdf = dir.resolve("r.pdf").toFile();
    File dcm = dir.resolve("out/r.dcm").toFile();
    assertTrue(RptTestEnv.onFx(() -> { maker.build(); return maker.PublishPDF(pdf.getPath(), Enums.DigitalCertification.uncertified); }));
    // The body part printed in the report comes from the loaded series.
    assertTrue(RptTestEnv.pdfText(pdf).contains("Body Part : CHEST"), RptTestEnv.pdfText(pdf));
    // Pdf2dcm receives the UID and the number 3. The dump below then shows the UID as
    // SeriesInstanceUID and (0020,0011) as 4.
    assertTrue(PreviewPDFModel.Pdf2dcm(study, "1.2.410.200.9.9", 3, pdf.getPath(), dcm.getPath()));

    // stdout and stderr are merged so that the dump shown on failure includes any error output.
    Process p = new ProcessBuilder("dcmdump", dcm.getPath()).redirectErrorStream(true).start();
    String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Exit code 0 means dcmdump read the whole file.
    assertEquals(0, p.waitFor(), dump);
    assertTrue(dump.contains("=EncapsulatedPDFStorage"), dump);
    assertTrue(dump.contains("[1.2.410.200.9.9]") && dump.contains("SeriesInstanceUID"), dump);
    assertTrue(dump.contains("(0020,0011) IS [4]"), dump);
    assertTrue(dump.contains("[application/pdf]") && dump.contains("[P0001]"), dump);
    // the source files' patient and study fields
    for (String tag : List.of("(0010,0030) DA [19700315]", "(0010,0040) CS [M]", "(0008,0030) TM [093000",
        "(0008,0050) SH [ACC42]", "(0008,0080) LO [Test Hospital]"))
      assertTrue(dump.contains(tag), tag + "\n" + dump);

    // it goes to the PACS as the send dialog sends it (CStoreSCU)
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    // The listener's end callback stores the result and releases the latch, and the test waits up
    // to 60 s for it.
    java.util.concurrent.atomic.AtomicReference<CStoreSendResult> res = new java.util.concurrent.atomic.AtomicReference<>();
    java.nio.file.Path in = java.nio.file.Files.createDirectories(dir.resolve("pacs"));
    // try-with-resources stops the peer once the send is done.
    try (DcmtkPeer peer = DcmtkPeer.storescp(in)) {
      new CStoreSCU("STORESCP", "127.0.0.1", peer.port).send(List.of(dcm.getPath()), false, new CStoreSCU.ICltFileSenderListener() {
        public void beg(int total) { }
        public void process(int current, int total) { }
        public void error(int current, int total, String err) { }
        public void end(CStoreSendResult r) { res.set(r); done.countDown(); }
      });
      assertTrue(done.await(60, java.util.concurrent.TimeUnit.SECONDS));
    }
    assertEquals(1, res.get().getSuccessCount(), res.get().toString());
    // Exactly one file must have arrived in the peer's folder.
    assertEquals(1, DcmtkPeer.names(in).size());

    // the DICOM loader turns the PDF pages into images
    List<DicomImage> pages = new DcmVtkLib(dcm).loadPdf(null, dir.toString(), null);
    // A single page, rendered wider than 500 px.
    assertEquals(1, pages.size());
    assertTrue(pages.get(0).getBufferedImage().getWidth() > 500);
  }
}
