package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums.OCRType;

/** OCR patient search on a drawn screen, through OcrSearchRunner as the toolbar button runs it. */
class OcrSearchTest {

  @BeforeAll
  static void setUp() throws Exception {
    OcrTestEnv.init();
  }

  private static List<OCREngine.OCRargument> search(String types, BufferedImage screen) throws Exception {
    Config.getInstance().setString("mView/ocr/type", types);
    CompletableFuture<List<OCREngine.OCRargument>> f = new CompletableFuture<>();
    OcrSearchRunner.getInstance().submit(() -> OCREngine.doOCR4Search("tester", screen), f::complete);
    return f.get(60, TimeUnit.SECONDS);
  }

  @Test
  void eachEngineReadsIdAndBirthDate() throws Exception {
    BufferedImage screen = OcrTestEnv.screen("20240117", "1975-03-02", "BREAST LT");
    // three engines in parallel: tesseract in process, paddle and selvas (v1) over HTTP
    List<OCREngine.OCRargument> r = search("tesseract,paddle,selvas", screen);
    assertEquals(List.of(OCRType.tesseract, OCRType.paddle, OCRType.selvas),
        r.stream().map(OCREngine.OCRargument::ocrtype).toList());
    for (OCREngine.OCRargument a : r) {
      assertEquals("20240117", a.pid(), a.toString());
      assertEquals("1975-03-02", a.dob(), a.toString());
      assertEquals("BREASTLT", a.bodypart().replace(" ", ""), a.toString());
    }
    // the first text is kept as the search patient id (written on the FX thread)
    assertEquals("20240117", OcrTestEnv.onFx(() -> Config.getInstance().getString("mView/search/patientid")));
  }

  @Test
  void noAreaOrUnsetTargetGivesNoResult() throws Exception {
    // a capture smaller than the areas: nothing to read
    assertNull(search("paddle", new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB)));
    Config cfg = Config.getInstance();
    cfg.setString("mView/ocr/capture/pid/targetprocess", "");
    try {
      assertNull(search("tesseract", OcrTestEnv.screen("20240117", "1975-03-02", "")));
    } finally {
      cfg.setString("mView/ocr/capture/pid/targetprocess", "emr.exe");
    }
  }

  @Test
  void toolbarButtonAndKeysAreJoined() throws Exception {
    java.util.concurrent.LinkedBlockingQueue<String> status = new java.util.concurrent.LinkedBlockingQueue<>();
    javafx.scene.control.ToolBar bar = OcrTestEnv.onFx(() -> {
      javafx.scene.control.ToolBar tb = new javafx.scene.control.ToolBar();
      new javafx.scene.Scene(tb);
      OcrToolbarAction.install(tb, null, () -> "tester", (m, err) -> status.add(m));
      return tb;
    });
    // F1 (OCR Search): the window named in the settings cannot be captured here (Windows only)
    OcrTestEnv.onFx(() -> key(bar, javafx.scene.input.KeyCode.F1));
    assertEquals("OCR ...", status.poll(10, TimeUnit.SECONDS));
    assertEquals("OCR: no patient ID recognized", status.poll(60, TimeUnit.SECONDS));
    // F12 (OCR Watch) twice: on, off
    OcrTestEnv.onFx(() -> key(bar, javafx.scene.input.KeyCode.F12));
    assertEquals("OCR Watch on", status.poll(10, TimeUnit.SECONDS));
    OcrTestEnv.onFx(() -> key(bar, javafx.scene.input.KeyCode.F12));
    assertEquals("OCR Watch off", status.poll(10, TimeUnit.SECONDS));
    assertEquals(1, bar.getItems().size());
  }

  private static Object key(javafx.scene.Node n, javafx.scene.input.KeyCode code) {
    javafx.event.Event.fireEvent(n, new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED,
        "", "", code, false, false, false, false));
    return null;
  }
}
