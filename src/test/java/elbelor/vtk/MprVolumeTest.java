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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.mod.StudyModel;
import elbelor.vm.FxTestSupport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutViewModel3d;
import elbelor.vm.TestSeries;
import elbelor.vm.ViewportMpr;

/** V3: the MPR cell's fourth slot renders the series volume (GPU ray casting under xvfb/Mesa) and turns with a mouse drag. */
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

    int[] first = waitFrame(iv, null);
    assertTrue(bright(first) > 2000, "volume pixels: " + bright(first));

    // one left drag right after the first frame, paced like a mouse (press, one move, release), turns the
    // camera: the frame changes within a second
    Point2D c = fx(() -> iv.localToScene(iv.getLayoutBounds().getWidth() / 2, iv.getLayoutBounds().getHeight() / 2));
    long t0 = System.currentTimeMillis();
    fx(() -> { mouse(iv, MouseEvent.MOUSE_PRESSED, c.getX(), c.getY()); return null; });
    Thread.sleep(50);
    fx(() -> { mouse(iv, MouseEvent.MOUSE_DRAGGED, c.getX() + 120, c.getY() + 40); return null; });
    Thread.sleep(50);
    fx(() -> { mouse(iv, MouseEvent.MOUSE_RELEASED, c.getX() + 120, c.getY() + 40); return null; });
    int[] turned = waitFrame(iv, first);
    long ms = System.currentTimeMillis() - t0;
    assertTrue(ms < 1000, "first drag shown after " + ms + " ms");
    assertTrue(bright(turned) > 2000);

    // the release ends the turn: plain moves after it leave the next frame (a click's) as it was
    Thread.sleep(3500); // full quality back
    int[] rested = waitFrame(iv, null);
    fx(() -> {
      for (int i = 1; i <= 10; i++) mouse(iv, MouseEvent.MOUSE_MOVED, c.getX() - 10 * i, c.getY() - 5 * i);
      mouse(iv, MouseEvent.MOUSE_CLICKED, c.getX() - 100, c.getY() - 50);
      return null;
    });
    Thread.sleep(2000);
    assertEquals(0, differing(rested, waitFrame(iv, null)), "view turned by plain moves");
    fx(() -> {
      vm.detach();
      apn.getScene().getWindow().hide();
      return null;
    });
  }

  static void mouse(ImageView iv, javafx.event.EventType<MouseEvent> type, double sx, double sy) {
    boolean moved = type == MouseEvent.MOUSE_MOVED;
    Event.fireEvent(iv, new MouseEvent(type, sx, sy, sx, sy, moved ? MouseButton.NONE : MouseButton.PRIMARY, 1, false, false, false,
        false, type != MouseEvent.MOUSE_RELEASED && !moved, false, false, false, false, false, null));
  }

  /** Waits for a frame (different from the one given) and returns its pixels. */
  static int[] waitFrame(ImageView iv, int[] other) throws Exception {
    for (int i = 0; i < 200; i++) {
      int[] px = fx(() -> {
        Image img = iv.getImage();
        if (img == null) return null;
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        int[] a = new int[w * h];
        img.getPixelReader().getPixels(0, 0, w, h, javafx.scene.image.PixelFormat.getIntArgbInstance(), a, 0, w);
        return a;
      });
      if (px != null && bright(px) > 0 && (other == null || differing(px, other) > 500)) return px;
      Thread.sleep(100);
    }
    throw new AssertionError("no (new) frame");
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
