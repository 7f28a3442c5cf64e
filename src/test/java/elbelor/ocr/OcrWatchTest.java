package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;

/** Watch mode fires once for a new patient id, not again for the same one. */
class OcrWatchTest {

  @Test
  void firesOncePerNewPatient() throws Exception {
    OcrTestEnv.init();
    Config.getInstance().setString("mView/ocr/type", "paddle");
    LinkedBlockingQueue<List<OCREngine.OCRargument>> results = new LinkedBlockingQueue<>();
    OCR_Watch watch = OCREngine.watch;
    // the timer's own ticks capture nothing here (no EMR window), the test hands in the screens
    watch.start("tester", results::add);
    try {
      WatchFire fire = watch.tick(OcrTestEnv.screen("20240117", "1975-03-02", "BREAST LT"));
      assertNotNull(fire);
      assertEquals("20240117", fire.pidText());
      assertEquals("breast", fire.bodypartCategory());
      List<OCREngine.OCRargument> r = results.poll(60, TimeUnit.SECONDS);
      assertEquals("20240117", r.getFirst().pid());

      assertNull(watch.tick(OcrTestEnv.screen("20240117", "1975-03-02", "BREAST LT")));
      // no id on screen (the window shrank below the areas), then the same patient again:
      // the applied search is not repeated
      assertNull(watch.tick(new java.awt.image.BufferedImage(50, 50, java.awt.image.BufferedImage.TYPE_INT_RGB)));
      assertNull(watch.tick(OcrTestEnv.screen("20240117", "1975-03-02", "BREAST LT")));

      WatchFire next = watch.tick(OcrTestEnv.screen("31415926", "1980-12-24", "THYROID"));
      assertEquals(fire.seq() + 1, next.seq());
      assertEquals("31415926", results.poll(60, TimeUnit.SECONDS).getFirst().pid());
    } finally {
      watch.stop();
    }
  }
}
