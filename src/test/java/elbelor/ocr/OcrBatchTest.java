package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;

/** Batch OCR of images for BUS sending, one text per image. */
class OcrBatchTest {

  @Test
  void batchReadsEveryImage() throws Exception {
    OcrTestEnv.init();
    BufferedImage screen = OcrTestEnv.screen("20240117", "1975-03-02", "");
    List<BufferedImage> crops = List.of(
        screen.getSubimage(100, 80, 300, 60), screen.getSubimage(100, 200, 300, 60));
    Config cfg = Config.getInstance();
    // bitdoctor reads no images: the batch goes to selvas, whose v1 texts come bracketed
    cfg.setString("bus/ocr/type", "bitdoctor");
    assertEquals(List.of("[20240117]", "[1975-03-02]"), OCREngine.doOCRBatched("tester", crops));
    // tesseract batch: binarised, upscaled and inverted, full page segmentation
    cfg.setString("bus/ocr/type", "tesseract");
    assertEquals(List.of("20240117", "1975-03-02"), OCREngine.doOCRBatched("tester", crops));
  }
}
