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
import elbelor.dcm.DcmVtkLib;

/** R2: the report PDF as a DICOM Encapsulated PDF in the given series, and its pages read back as images. */
class DicomPdfTest {
  @TempDir
  Path dir;

  @Test
  void reportPdfToEncapsulatedPdf() throws Exception {
    RptTestEnv.fx();
    BusReportMaker maker = new BusReportMaker(new BaseReportData(), RptTestEnv.study(), null, RptTestEnv.masses());
    File pdf = dir.resolve("r.pdf").toFile();
    File dcm = dir.resolve("out/r.dcm").toFile();
    assertTrue(RptTestEnv.onFx(() -> { maker.build(); return maker.PublishPDF(pdf.getPath(), Enums.DigitalCertification.uncertified); }));
    assertTrue(PreviewPDFModel.Pdf2dcm(RptTestEnv.study(), "1.2.410.200.9.9", 3, pdf.getPath(), dcm.getPath()));

    Process p = new ProcessBuilder("dcmdump", dcm.getPath()).redirectErrorStream(true).start();
    String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), dump);
    assertTrue(dump.contains("=EncapsulatedPDFStorage"), dump);
    assertTrue(dump.contains("[1.2.410.200.9.9]") && dump.contains("SeriesInstanceUID"), dump);
    assertTrue(dump.contains("(0020,0011) IS [4]"), dump);
    assertTrue(dump.contains("[application/pdf]") && dump.contains("[P0001]"), dump);

    // the DICOM loader turns the PDF pages into images
    List<DicomImage> pages = new DcmVtkLib(dcm).loadPdf(null, dir.toString(), null);
    assertEquals(1, pages.size());
    assertTrue(pages.get(0).getBufferedImage().getWidth() > 500);
  }
}
