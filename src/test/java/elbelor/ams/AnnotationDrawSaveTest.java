/*
 * Drives a full annotation session: a StubServer is started and logged into, a MainWindowViewer is
 * built on the FX thread around a written test series, and synthetic mouse, scroll and key events
 * fired at the view pane draw, move, select, delete, zoom and save annotations. The helpers at the
 * end post events through onFx and poll state with waitFor. Results are read back from the view
 * model's AnnMea objects and their toJson output. A second test checks the dirty flag on a bare
 * view model without a server.
 */
package elbelor.ams;

import static elbelor.net.ServerTestEnv.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.mod.StudyModel;
import elbelor.net.ServerTestEnv;
import elbelor.vm.FxTestSupport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutViewModel3d;
import elbelor.vm.MainWindowViewer;
import elbelor.vm.StageModeMgr;
import elbelor.vm.TestSeries;
import elbelor.vm.ViewportMpr;
import stubserver.StubServer;

/**
 * In the viewer's MPR cell the annotation tools draw through AmGlobal (line with its mm label, rectangle,
 * two-phase angle), a rectangle moves, Delete removes the selected angle, F5 saves to the server stand-in and
 * opening the study again brings them back.
 */
class AnnotationDrawSaveTest {
  /**
   * JUnit injects a fresh temporary folder per test; it holds the file cache and the written
   * series folders.
   */
  @TempDir
  Path tmp;

  @Test
  void drawMoveDeleteSaveAndReopen() throws Exception {
    // The finally block stops this server and resets the stage mode even when an assertion fails.
    StubServer stub = ServerTestEnv.start("reader1:doctor");
    try {
      ServerTestEnv.login("reader1", ServerTestEnv.PW);
      // Points the file cache directory setting at the temp folder for this run.
      Config.getInstance().setString("mView/file/cache/dir", tmp.resolve("cache").toString());
      File dir = TestSeries.write(tmp.resolve("s").toFile());
      StackPane center = new StackPane();
      // Stage, Scene and viewer are created on the FX thread; onFx runs the lambda there and
      // returns its result. The error callback ignores every report.
      MainWindowViewer viewer = onFx(() -> {
        Stage stg = new Stage();
        stg.setScene(new Scene(center, 800, 600));
        MainWindowViewer v = new MainWindowViewer(null, new Menu(), new ToolBar(), center, stg.getScene(), (m, err) -> { });
        stg.show();
        return v;
      });
      LayoutViewModel3d vm = viewer.getViewModel();
      // The quad MPR layout is chosen before opening; the later cast of getIvpCur to ViewportMpr
      // depends on it.
      vm.setCellType(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD);
      viewer.open(dir);
      // Waits until a current layout cell exists before any event is fired.
      waitFor(() -> vm.getLcCur() != null);
      Pane pane = viewer.getViewPane();
      // AMS stage mode with the default left-mouse mode sends primary-button drags on the pane to
      // the annotation tools.
      StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.AMS);
      StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
      AmGlobal amg = AmGlobal.getInstance();

      // a line: its label is its length in mm (slice pixels of 1/resample-scale mm)
      amg.setAmShape(AmGlobal.AM_SHAPE.LINE);
      // A horizontal 200 px drag; the label check derives the expected mm from the stored source
      // coordinates, not from this screen length.
      drag(pane, 100, 120, 300, 120);
      // a rectangle, then moved 60 px to the right by dragging its inside
      amg.setAmShape(AmGlobal.AM_SHAPE.RECT);
      drag(pane, 100, 170, 180, 240);
      // Stores the rectangle's source sx1 before the move so the move can be checked as a
      // difference.
      double sx0 = onFx(() -> vm.getAms().getFirst().getAmObjs().get(1).toJson().get("sx1").getAsDouble());
      // The press at (140,205) lies inside the rectangle from (100,170) to (180,240), so this 60
      // px drag moves it instead of drawing a new shape.
      drag(pane, 140, 205, 200, 205);
      // an angle: first leg by a drag, the second follows the mouse and ends with the next press
      amg.setAmShape(AmGlobal.AM_SHAPE.ANG);
      // The first leg runs vertically; the move then steers the second leg to (230,270) and the
      // press/release pair ends it.
      drag(pane, 330, 270, 330, 140);
      onFx(() -> fire(pane, MouseEvent.MOUSE_MOVED, 230, 270, MouseButton.NONE));
      onFx(() -> fire(pane, MouseEvent.MOUSE_PRESSED, 230, 270, MouseButton.PRIMARY));
      onFx(() -> fire(pane, MouseEvent.MOUSE_RELEASED, 230, 270, MouseButton.PRIMARY));

      AnnMea am = onFx(() -> vm.getAms().getFirst());
      // All three shapes end up in the first AnnMea, in drawing order.
      assertEquals(List.of(AmGlobal.AM_SHAPE.LINE, AmGlobal.AM_SHAPE.RECT, AmGlobal.AM_SHAPE.ANG), shapes(am));
      ViewportMpr mvp = (ViewportMpr) vm.getIvpCur();
      // Zoom at drawing time: a screen distance d is d / zoom in source coordinates, used by the
      // move check and the later zoom comparison.
      double zoomDrawn = mvp.getVpXy().getZoomRate();
      JsonObject line = am.getAmObjs().get(0).toJson();
      // Source-pixel length divided by the resample scale gives mm; e.g. at zoom 1 and scale 2 the
      // 200 px drag spans 200 source px, so 100 mm.
      double mm = Math.hypot(line.get("sx2").getAsDouble() - line.get("sx1").getAsDouble(),
          line.get("sy2").getAsDouble() - line.get("sy1").getAsDouble()) / mvp.getResampleScaleCompat();
      String label = line.get("measureText").getAsString();
      // The label is a number plus " mm"; the 0.02 tolerance absorbs its rounding to two decimals.
      assertTrue(label.endsWith(" mm") && Math.abs(Double.parseDouble(label.replace(" mm", "")) - mm) < 0.02, label + " vs " + mm);
      JsonObject rect = am.getAmObjs().get(1).toJson();
      // A 60 px screen move shifts sx1 by 60 / zoom, e.g. 30 at zoom 2.
      assertEquals(60 / zoomDrawn, rect.get("sx1").getAsDouble() - sx0, 1e-6);

      // select the angle by a press on its first leg; Delete removes it
      onFx(() -> fire(pane, MouseEvent.MOUSE_PRESSED, 330, 200, MouseButton.PRIMARY));
      onFx(() -> fire(pane, MouseEvent.MOUSE_RELEASED, 330, 200, MouseButton.PRIMARY));
      onFx(() -> key(pane, KeyCode.DELETE));
      assertEquals(List.of(AmGlobal.AM_SHAPE.LINE, AmGlobal.AM_SHAPE.RECT), shapes(am));

      // zooming with Ctrl+wheel keeps the label
      onFx(() -> {
        // Control is the only modifier set and deltaY is 400; the assertion below needs the zoom
        // to rise.
        Event.fireEvent(pane, new ScrollEvent(ScrollEvent.SCROLL, 200, 200, 200, 200, false, true, false, false, false, false, 0, 400, 0, 400,
            ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
        return null;
      });
      assertTrue(mvp.getVpXy().getZoomRate() > zoomDrawn);
      // The label comes from source geometry, so zooming leaves its text unchanged.
      assertEquals(label, am.getAmObjs().get(0).toJson().get("measureText").getAsString());
      // a larger window: the annotations follow their plane, where a fresh attach puts them
      double h0 = onFx(pane::getHeight);
      onFx(() -> {
        pane.getScene().getWindow().setWidth(1100);
        pane.getScene().getWindow().setHeight(800);
        return null;
      });
      // Both the pane size and the current cell's display rectangle must have caught up before
      // positions are compared.
      waitFor(() -> pane.getWidth() > 800 && pane.getHeight() > h0 && vm.getLcCur().getDisplayRectangle().w == pane.getWidth()
          && vm.getLcCur().getDisplayRectangle().h == pane.getHeight());
      // Scene bounds of the drawn lines after the resize; amReset then attaches them afresh, and
      // equal strings show the resize had already placed them there.
      String resized = onScreen(am);
      onFx(() -> {
        ((LayoutCellMprBase) vm.getLcCur()).amReset();
        return null;
      });
      assertEquals(onScreen(am), resized);
      // F5 (Annotation Save) stores them on the server; opening the study again loads them
      onFx(() -> key(pane, KeyCode.F5));
      waitFor(() -> !vm.isAnnotationsDirty());
      viewer.open(dir);
      // Reopening must yield a new AnnMea, not the same object as am, already attached to a pane.
      waitFor(() -> vm.getAms().size() == 1 && vm.getAms().getFirst() != am && vm.getAms().getFirst().getAttachedPane() != null);
      AnnMea back = onFx(() -> vm.getAms().getFirst());
      assertEquals(List.of(AmGlobal.AM_SHAPE.LINE, AmGlobal.AM_SHAPE.RECT), shapes(back));
      JsonObject rectBack = back.getAmObjs().get(1).toJson();
      // The reloaded rectangle keeps the moved position, so the move was saved.
      assertEquals(rect.get("sx1").getAsDouble(), rectBack.get("sx1").getAsDouble(), 1e-6);
      assertEquals(label, back.getAmObjs().get(0).toJson().get("measureText").getAsString());
    } finally {
      stub.stop();
      // StageModeMgr is a shared singleton; resetting it to SEL keeps later tests out of
      // annotation mode.
      StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
    }
  }

  /** A second shape on a slice that already has one is an unsaved change, like the first. */
  @Test
  void secondShapeOnASliceIsUnsaved() throws Exception {
    FxTestSupport.start();
    StudyModel smo = LayoutViewModel3d.loadFolder(TestSeries.write(tmp.resolve("d").toFile()));
    LayoutViewModel3d vm = new LayoutViewModel3d(null);
    vm.setCellType(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD);
    // Builds and shows the view model directly, without a server or MainWindowViewer.
    FxTestSupport.show(vm, smo, LayoutViewModel3d.buildMpr(smo, 3, null));
    FxTestSupport.settle();
    StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.AMS);
    StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
    try {
      AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.LINE);
      drag(vm.getApn(), 100, 120, 300, 120);
      // Passing the current version clears the dirty flag and returns true, marking the first line
      // as saved before the second drag.
      assertTrue(vm.clearAnnotationsDirtyIfUnchanged(vm.getAnnotationsVersion()));
      drag(vm.getApn(), 100, 200, 300, 200);
      // The second line on the same slice joins the same AnnMea, giving two objects, and must set
      // the dirty flag again.
      assertEquals(2, vm.getAms().getFirst().getAmObjs().size());
      assertTrue(vm.isAnnotationsDirty());
    } finally {
      StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
      // Closes the windows opened for this view model, also after a failure.
      FxTestSupport.closeAll(vm);
    }
  }

  /**
   * Joins the scene-space bounds of each JavaFX Line in the attached pane, in child order, so two
   * layouts compare as strings.
   */
  static String onScreen(AnnMea am) throws Exception {
    return onFx(() -> am.getAttachedPane().getChildren().stream().filter(javafx.scene.shape.Line.class::isInstance)
        .map(n -> n.localToScene(n.getBoundsInLocal()).toString()).toList().toString());
  }

  /**
   * Shape type of each object in list order, read on the FX thread.
   */
  static List<AmGlobal.AM_SHAPE> shapes(AnnMea am) throws Exception {
    return onFx(() -> am.getAmObjs().stream().map(IAmObj::getShapeType).toList());
  }

  /**
   * One press, ten evenly spaced drags ending exactly at (x2,y2), then one release, all in a
   * single FX-thread task; e.g. 100 to 300 steps by 20 px.
   */
  static void drag(Pane pane, double x1, double y1, double x2, double y2) throws Exception {
    onFx(() -> {
      fire(pane, MouseEvent.MOUSE_PRESSED, x1, y1, MouseButton.PRIMARY);
      for (int i = 1; i <= 10; i++) fire(pane, MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, MouseButton.PRIMARY);
      fire(pane, MouseEvent.MOUSE_RELEASED, x2, y2, MouseButton.PRIMARY);
      return null;
    });
  }

  /**
   * Local and screen coordinates are equal and click count is 1; the primary-button-down flag is
   * set only for presses and drags. Returns null so it can serve as an onFx body.
   */
  static Object fire(Pane pane, EventType<MouseEvent> type, double x, double y, MouseButton b) {
    Event.fireEvent(pane, new MouseEvent(type, x, y, x, y, b, 1, false, false, false, false,
        type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED, false, false, false, false, false, null));
    return null;
  }

  /**
   * Fires only KEY_PRESSED, with empty character and text and no modifiers; no release follows.
   */
  static Object key(Pane pane, KeyCode code) {
    Event.fireEvent(pane, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
    return null;
  }

  /**
   * Evaluates the condition on the FX thread up to 200 times with 100 ms pauses, about 20 s, then
   * fails.
   */
  static void waitFor(Callable<Boolean> c) throws Exception {
    for (int i = 0; i < 200; i++) {
      if (onFx(c)) return;
      Thread.sleep(100);
    }
    throw new AssertionError("timed out");
  }
}
