package elbelor.vm;

import static elbelor.vm.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.imageio.ImageIO;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomEnums.CaptureInclude;
import elbelor.cmn.Viewport;
import elbelor.img.ImgProc;
import elbelor.mod.StudyModel;

/** V5: capture of the current plane with overlay text and ruler, saved as PNG. */
class CaptureTest {
  private LayoutViewModel3d vm;

  @AfterEach
  void close() throws Exception {
    if (vm != null) FxTestSupport.closeAll(vm);
  }

  @TempDir
  Path tmp;

  @Test
  void captureAddsOverlayAndRulerAtSourceSize() throws Exception {
    FxTestSupport.start();
    StudyModel smo = LayoutViewModel3d.loadFolder(TestSeries.write(tmp.resolve("s").toFile(), 256, 192, 12));
    ViewportMpr mvp = LayoutViewModel3d.buildMpr(smo, 3, null);
    vm = new LayoutViewModel3d(null);
    FxTestSupport.show(vm, smo, mvp);
    FxTestSupport.settle();
    Viewport vp = vm.getVpCur();
    BufferedImage src = vp.getCurrentImage().getBufferedImage();
    BufferedImage plain = fx(() -> vm.capture(EnumSet.of(CaptureInclude.none), vp));
    BufferedImage full = fx(() -> vm.capture(EnumSet.of(CaptureInclude.annotation, CaptureInclude.overlay, CaptureInclude.ruler), vp));
    assertEquals(src.getWidth(), full.getWidth());
    assertEquals(src.getHeight(), full.getHeight());
    int differ = 0;
    for (int y = 0; y < full.getHeight(); y++)
      for (int x = 0; x < full.getWidth(); x++)
        if (plain.getRGB(x, y) != full.getRGB(x, y)) differ++;
    assertTrue(differ > 200, "overlay/ruler pixels: " + differ);

    File png = tmp.resolve("capture.png").toFile();
    ImgProc.save(full, png.getPath());
    BufferedImage back = ImageIO.read(png);
    assertNotNull(back);
    assertEquals(full.getRGB(10, 10), back.getRGB(10, 10));
  }
}
