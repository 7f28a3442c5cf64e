package elbelor.vtk;

import static elbelor.vm.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vtk.vtkGPUVolumeRayCastMapper;
import vtk.vtkImageData;
import vtk.vtkMatrix4x4;
import vtk.vtkNativeLibrary;
import vtk.vtkVolumeCollection;

import elbelor.cmn.Enums;
import elbelor.mod.StudyModel;
import elbelor.vm.FxTestSupport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutViewModel3d;
import elbelor.vm.TestSeries;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.rendering.RenderQuality;

/**
 * The MPR cell's fourth slot renders the series volume (GPU ray casting under xvfb/Mesa) and turns with a mouse
 * drag. Render times are only compared within the run, and states are waited for, so a busy machine can't fail it.
 */
class MprVolumeTest {
  @TempDir
  Path tmp;

  @Test
  void volumeShowsInFourthSlotAndTurnsWithTheMouse() throws Exception {
    FxTestSupport.start();
    StudyModel smo = LayoutViewModel3d.loadFolder(TestSeries.write(tmp.toFile()));
    ViewportMpr mvp = LayoutViewModel3d.buildMpr(smo, 3, null);
    assertNotNull(mvp);
    LayoutViewModel3d vm = new LayoutViewModel3d(null);
    vm.setCellType(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD);
    AnchorPane apn = fx(() -> {
      AnchorPane a = new AnchorPane();
      Stage stg = new Stage();
      stg.setScene(new Scene(a, 800, 600));
      stg.show();
      vm.show(a, smo, "MVIEW", mvp);
      return a;
    });
    MyFxVtkPane pane = fx(() -> (MyFxVtkPane) apn.getChildren().stream().filter(MyFxVtkPane.class::isInstance).findFirst().orElseThrow());
    // the pane sits in the fourth (lower right) quadrant
    assertTrue(fx(() -> pane.getLayoutX() >= 390 && pane.getLayoutY() >= 290 && pane.getWidth() > 300));
    ImageView iv = fx(() -> (ImageView) pane.getChildren().stream().filter(ImageView.class::isInstance).findFirst().orElseThrow());

    assertTrue(bright(waitVolume(iv)) > 2000, "no volume pixels");
    Frame still = rest(pane, iv);

    // the drag's first frame (from the press that starts it, at interactive quality) comes sooner than a
    // full-quality frame of the same view; the drag then turns the camera and the release ends the turn
    Point2D c = fx(() -> iv.localToScene(iv.getLayoutBounds().getWidth() / 2, iv.getLayoutBounds().getHeight() / 2));
    Frame pressed = next(iv, () -> mouse(iv, MouseEvent.MOUSE_PRESSED, c.getX(), c.getY()));
    assertTrue(pressed.ms < still.ms, "drag's first frame after " + pressed.ms + " ms, a full-quality one after " + still.ms + " ms");
    assertTrue(bright(next(iv, () -> mouse(iv, MouseEvent.MOUSE_DRAGGED, c.getX() + 120, c.getY() + 40)).px) > 2000);
    fx(() -> { mouse(iv, MouseEvent.MOUSE_RELEASED, c.getX() + 120, c.getY() + 40); return null; });
    int[] rested = rest(pane, iv).px;
    assertTrue(differing(still.px, rested) > 500, "view not turned by the drag");

    // plain moves after the release, and a click, leave the view as it was
    fx(() -> {
      for (int i = 1; i <= 10; i++) mouse(iv, MouseEvent.MOUSE_MOVED, c.getX() - 10 * i, c.getY() - 5 * i);
      mouse(iv, MouseEvent.MOUSE_CLICKED, c.getX() - 100, c.getY() - 50);
      return null;
    });
    assertEquals(0, differing(rested, rest(pane, iv).px), "view turned by plain moves");
    fx(() -> {
      vm.detach();
      apn.getScene().getWindow().hide();
      return null;
    });
  }

  /** A slice matrix asked for a second volume is placed at that volume's origin, not the first one's. */
  @Test
  void sliceMatrixFollowsTheOriginOfItsVolume() {
    vtkNativeLibrary.LoadAllNativeLibraries();
    vtkImageData first = new vtkImageData(), second = new vtkImageData();
    first.SetSpacing(0.5, 0.5, 1.5);
    second.SetSpacing(0.5, 0.5, 1.5);
    second.SetOrigin(10, 20, 30);
    Vtk3DUtil.createTransformMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.XY, 12, first, Vtk3DUtil.MatrixPurpose.SLICE);
    vtkMatrix4x4 m = Vtk3DUtil.createTransformMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.XY, 12, second,
        Vtk3DUtil.MatrixPurpose.SLICE);
    assertEquals(10, m.GetElement(0, 3), 1e-9);
    assertEquals(30 + 12 / Vtk3DUtil.getResampleScale(0.5, 0.5, 1.5), m.GetElement(2, 3), 1e-9);
  }

  static void mouse(ImageView iv, javafx.event.EventType<MouseEvent> type, double sx, double sy) {
    boolean moved = type == MouseEvent.MOUSE_MOVED;
    Event.fireEvent(iv, new MouseEvent(type, sx, sy, sx, sy, moved ? MouseButton.NONE : MouseButton.PRIMARY, 1, false, false, false,
        false, type != MouseEvent.MOUSE_RELEASED && !moved, false, false, false, false, false, null));
  }

  record Frame(int[] px, long ms) {
  }

  /**
   * Clears the shown frame, runs the action on the FX thread and waits (at most a minute) for the next frame. A
   * render already under way on the EDT ends first, so the frame is one rendered after the action.
   */
  static Frame next(ImageView iv, Runnable action) throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
    long t0 = System.nanoTime();
    fx(() -> { iv.setImage(null); action.run(); return null; });
    while (System.nanoTime() - t0 < 60_000_000_000L) {
      int[] px = fx(() -> pixels(iv));
      if (px != null) return new Frame(px, (System.nanoTime() - t0) / 1_000_000);
      Thread.sleep(5);
    }
    throw new AssertionError("no frame");
  }

  /** Waits (at most a minute) for the first frame that shows some of the volume. */
  static int[] waitVolume(ImageView iv) throws Exception {
    for (long t0 = System.nanoTime(); System.nanoTime() - t0 < 60_000_000_000L; Thread.sleep(100)) {
      int[] px = fx(() -> pixels(iv));
      if (px != null && bright(px) > 0) return px;
    }
    throw new AssertionError("no volume frame");
  }

  /**
   * Waits for the view at rest: full quality back (the mapper samples the image as FINAL does) before two frames
   * asked for in a row, and the two alike. Returns the second.
   */
  static Frame rest(MyFxVtkPane pane, ImageView iv) throws Exception {
    boolean full = fullQuality(pane);
    Frame a = next(iv, pane::render);
    for (int i = 0; i < 100; i++) {
      boolean fullNow = fullQuality(pane);
      Frame b = next(iv, pane::render);
      if (full && differing(a.px, b.px) == 0) return b;
      full = fullNow;
      a = b;
    }
    throw new AssertionError("the view never came to rest");
  }

  static boolean fullQuality(MyFxVtkPane pane) throws Exception {
    boolean[] full = new boolean[1];
    SwingUtilities.invokeAndWait(() -> {
      vtkVolumeCollection volumes = pane.getCanvas3D().GetRenderer().GetVolumes();
      volumes.InitTraversal();
      double isd = ((vtkGPUVolumeRayCastMapper) volumes.GetNextVolume().GetMapper()).GetImageSampleDistance();
      full[0] = isd == RenderQuality.FINAL.getImageSampleDistance();
    });
    return full[0];
  }

  static int[] pixels(ImageView iv) {
    Image img = iv.getImage();
    if (img == null) return null;
    int w = (int) img.getWidth(), h = (int) img.getHeight();
    int[] a = new int[w * h];
    img.getPixelReader().getPixels(0, 0, w, h, javafx.scene.image.PixelFormat.getIntArgbInstance(), a, 0, w);
    return a;
  }

  /** Pixels brighter than the grey gradient background (at most 0.2). */
  static int bright(int[] px) {
    int n = 0;
    for (int p : px) if (((p >> 16) & 0xff) > 80) n++;
    return n;
  }

  static int differing(int[] a, int[] b) {
    int n = 0;
    for (int i = 0; i < Math.min(a.length, b.length); i++) if (Math.abs(((a[i] >> 8) & 0xff) - ((b[i] >> 8) & 0xff)) > 30) n++;
    return n;
  }
}
