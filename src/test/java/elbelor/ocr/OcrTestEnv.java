package elbelor.ocr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;

import elbelor.cmn.Config;

/** Shared set-up of the OCR tests: the server stand-in (its OCR APIs) on loopback, capture target and areas, a drawn screen. */
final class OcrTestEnv {
  static final Rectangle2D PID_AREA = new Rectangle2D(100, 80, 300, 60);
  static final Rectangle2D DOB_AREA = new Rectangle2D(100, 200, 300, 60);
  static final Rectangle2D BODYPART_AREA = new Rectangle2D(100, 320, 300, 60);
  static String base;

  private OcrTestEnv() {
  }

  /** Must run before OCREngine is first used: its engines read the server settings once. */
  static synchronized void init() throws Exception {
    if (base != null) {
      return;
    }
    // libgomp reads this when tess4j first loads libtesseract; its spinning threads make one OCR call
    // take many seconds on a busy machine (the environment variable, if set, does the same)
    com.sun.jna.platform.unix.LibC.INSTANCE.setenv("OMP_THREAD_LIMIT", "1", 0);
    base = new stubserver.StubServer(null, null).start(0).url();
    Config cfg = Config.getInstance();
    cfg.setString("common/server/AI/connect", base);
    cfg.setString("common/server/OCR/paddle/connect", base);
    cfg.setString("mView/ocr/capture/pid/targetprogram", "EMR");
    cfg.setString("mView/ocr/capture/pid/targetprocess", "emr.exe");
    cfg.setBoolean("mView/ocr/capturedob", true);
    cfg.setBoolean("mView/ocr/capturebodypart", true);
    cfg.setOCRAreaPatinetID(PID_AREA);
    cfg.setOCRAreaPatinetDOB(DOB_AREA);
    cfg.setOCRAreaBodypart(BODYPART_AREA);
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test class
    }
    Platform.setImplicitExit(false);
  }

  /** A made-up EMR screen with the patient id, birth date and body part in their areas. */
  static BufferedImage screen(String pid, String dob, String bodypart) {
    BufferedImage bi = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(new Color(235, 235, 235));
    g.fillRect(0, 0, 640, 480);
    g.setColor(Color.WHITE);
    for (Rectangle2D r : new Rectangle2D[] {PID_AREA, DOB_AREA, BODYPART_AREA}) {
      g.fillRect((int) r.getMinX(), (int) r.getMinY(), (int) r.getWidth(), (int) r.getHeight());
    }
    g.setColor(Color.BLACK);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
    g.drawString("Chart No.", 10, 40);
    g.drawString(pid, 115, 122);
    g.drawString(dob, 115, 242);
    g.drawString(bodypart, 115, 362);
    g.dispose();
    return bi;
  }

  static <T> T onFx(java.util.concurrent.Callable<T> c) throws Exception {
    return elbelor.vm.FxTestSupport.fx(c);
  }
}
