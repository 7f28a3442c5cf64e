/*
 * Loads a generated series into a 3D layout view model, shows its MPR cell in a window and
 * captures the current viewport with vm.capture under different include sets. A capture with
 * nothing included is compared pixel by pixel against one with layers, so only what those layers
 * draw is counted. Every view call runs on the FX thread through fx, and the view model is
 * detached and its windows hidden after each test.
 */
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

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.ams.AmGlobal;
import elbelor.cmn.DicomEnums.CaptureInclude;
import elbelor.cmn.Viewport;
import elbelor.geom.Rectangle;
import elbelor.img.ImgProc;
import elbelor.mod.StudyModel;

/** Capture of the current plane with overlay text and ruler, saved as PNG. */
class CaptureTest {
  private LayoutViewModel3d vm;

  @AfterEach
  void close() throws Exception {
    // vm stays null if a test fails before creating it, hence the check.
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
    // Lets deferred redraws finish, so getCurrentImage holds the drawn plane before capture.
    FxTestSupport.settle();
    Viewport vp = vm.getVpCur();
    BufferedImage src = vp.getCurrentImage().getBufferedImage();
    BufferedImage plain = fx(() -> vm.capture(EnumSet.of(CaptureInclude.none), vp));
    BufferedImage full = fx(() -> vm.capture(EnumSet.of(CaptureInclude.annotation, CaptureInclude.overlay, CaptureInclude.ruler), vp));
    // The capture keeps the size of the source image, not the on-screen size of the plane.
    assertEquals(src.getWidth(), full.getWidth());
    assertEquals(src.getHeight(), full.getHeight());
    int differ = 0;
    for (int y = 0; y < full.getHeight(); y++)
      for (int x = 0; x < full.getWidth(); x++)
        if (plain.getRGB(x, y) != full.getRGB(x, y)) differ++;
    // More than 200 changed pixels shows that the layers were drawn; the count goes into the
    // failure message.
    assertTrue(differ > 200, "overlay/ruler pixels: " + differ);

    File png = tmp.resolve("capture.png").toFile();
    ImgProc.save(full, png.getPath());
    BufferedImage back = ImageIO.read(png);
    assertNotNull(back);
    // The pixel at (10,10) read back from the PNG equals the captured one, so the save kept its
    // colour.
    assertEquals(full.getRGB(10, 10), back.getRGB(10, 10));
  }

  /** A line drawn on the XY plane is in the capture; a rectangle drawn on the next slice is not. */
  @Test
  void captureHasTheLineOfItsSliceOnly() throws Exception {
    FxTestSupport.start();
    StudyModel smo = LayoutViewModel3d.loadFolder(TestSeries.write(tmp.resolve("a").toFile(), 256, 192, 12));
    ViewportMpr mvp = LayoutViewModel3d.buildMpr(smo, 3, null);
    vm = new LayoutViewModel3d(null);
    LayoutCellMpr cell = FxTestSupport.show(vm, smo, mvp);
    FxTestSupport.settle();
    Rectangle rc = cell.getPlaneRcs().get(cell.getPlaneOrderXy());
    // The y point adds half the caption height to the rectangle's half height, which shifts the
    // click point down from the rectangle's middle by that amount.
    double cx = rc.x + rc.w / 2, cy = rc.y + (rc.h + LayoutCellCaption.getCaptionHeight()) / 2;
    // The AMS stage mode makes the drags below draw shapes. finally puts SEL back even if a drag
    // fails, since the mode manager is a shared singleton.
    StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.AMS);
    try {
      // The rectangle is drawn on the next slice and the line back on the original one, so a
      // capture of the original slice should show only the line.
      fx(() -> cell.next());
      AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.RECT);
      drag(cx - 40, cy + 20, cx + 40, cy + 50);
      fx(() -> cell.prev());
      AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.LINE);
      drag(cx - 60, cy - 30, cx + 60, cy - 30);
    } finally {
      StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
    }
    Viewport vp = vm.getVpCur();
    BufferedImage plain = fx(() -> vm.capture(EnumSet.of(CaptureInclude.none), vp));
    BufferedImage ann = fx(() -> vm.capture(EnumSet.of(CaptureInclude.annotation), vp));
    // the rectangle (first, next slice) lies below the line (source rows of the plane's slice)
    assertEquals(2, vm.getAms().size());
    // sy1 of each shape's first object is read as a source row. The rectangle starts 20 px below
    // the click centre and the line lies 30 px above it, so the rectangle's top is below the line.
    double rectTop = vm.getAms().get(0).getAmObjs().get(0).toJson().get("sy1").getAsDouble();
    double lineY = vm.getAms().get(1).getAmObjs().get(0).toJson().get("sy1").getAsDouble();
    int onLine = 0, inRect = 0;
    for (int y = 0; y < ann.getHeight(); y++)
      for (int x = 0; x < ann.getWidth(); x++)
        if (plain.getRGB(x, y) != ann.getRGB(x, y)) {
          if (Math.abs(y - lineY) <= 1) onLine++;
          // Any changed pixel from one row above the rectangle's top downwards would come from the
          // rectangle, which must not show.
          if (y >= rectTop - 1) inRect++;
        }
    assertTrue(onLine > 20, "line pixels: " + onLine);
    assertEquals(0, inRect);
  }

  /**
   * Presses at the start, fires 10 drags at equal steps (from x1=0 to x2=100 that is 10, 20 …
   * 100), then releases at the end, all within one FX task.
   */
  private void drag(double x1, double y1, double x2, double y2) throws Exception {
    fx(() -> {
      mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
      for (int i = 1; i <= 10; i++) mouse(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
      return mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
    });
  }

  private Object mouse(EventType<MouseEvent> type, double x, double y) {
    Event.fireEvent(vm.apn, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false,
        type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null));
    // Returns null only so that drag can use it as the Callable's result.
    return null;
  }
}
