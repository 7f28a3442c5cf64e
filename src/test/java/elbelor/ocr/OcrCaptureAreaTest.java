/*
 * Drives the OCR toolbar button and the capture-area dialog with synthetic JavaFX events and
 * checks what ends up in Config. A stage holding a toolbar is built on the FX thread and
 * OcrToolbarAction.install adds the button. Repeated context-menu requests check the menu items,
 * and firing the last item opens the window list, which lookup finds by polling. Then
 * setCaptureArea opens on a drawn screen, a drag on its canvas is confirmed, and the stored area
 * and target keys are read back. A finally block restores the OcrTestEnv values, because the
 * settings are shared with the other OCR tests.
 */
package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;

/** The button's context menu opens the window/camera list, and the capture-area dialog stores the dragged area. */
class OcrCaptureAreaTest {

  /**
   * Polls every open window up to 100 times, 100 ms apart (about ten seconds), for a Stage whose
   * title starts with the prefix and whose scene matches the CSS selector. Returns null if none
   * appears in time; polling is needed because these windows open asynchronously.
   */
  private static Node lookup(String title, String id) throws Exception {
    for (int i = 0; i < 100; i++) {
      Node n = OcrTestEnv.onFx(() -> Window.getWindows().stream()
          .filter(w -> w instanceof Stage s && s.getTitle() != null && s.getTitle().startsWith(title))
          .map(w -> w.getScene().lookup(id)).filter(x -> x != null).findFirst().orElse(null));
      if (n != null) {
        return n;
      }
      Thread.sleep(100);
    }
    return null;
  }

  /**
   * Converts the node-local point (x, y) to scene coordinates and fires the event at that point,
   * using the same values for the screen position. The event comes from the primary button, which
   * is reported as held down.
   */
  private static void mouse(Node n, javafx.event.EventType<MouseEvent> type, double x, double y) {
    javafx.geometry.Point2D p = n.localToScene(x, y);
    Event.fireEvent(n, new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
        false, false, false, false, true, false, false, true, false, false, null));
  }

  @Test
  void listOpensAndConfirmedAreaIsStored() throws Exception {
    // init starts the FX platform and sets the capture target and areas that the assertions and
    // the finally block depend on.
    OcrTestEnv.init();
    // right-click on the toolbar button: preview (no EMR window to capture here) and the setup entry
    Button btn = OcrTestEnv.onFx(() -> {
      ToolBar tb = new ToolBar();
      Stage main = new Stage();
      main.setScene(new Scene(tb, 400, 60));
      main.show();
      return OcrToolbarAction.install(tb, main, () -> "tester", (m, err) -> { });
    });
    // Waits up to about five seconds (100 × 50 ms) for the button to get a scene.
    for (int i = 0; i < 100 && OcrTestEnv.onFx(btn::getScene) == null; i++) {
      Thread.sleep(50); // the toolbar skin places its items on the next pulse
    }
    for (int i = 0; i < 3; i++) { // every right-click, not only the first, holds the setup entry
      List<String> items = OcrTestEnv.onFx(() -> {
        // Hiding the menu before each request makes every pass open it anew, so the item texts are
        // checked on each of the three openings.
        btn.getContextMenu().hide();
        Event.fireEvent(btn, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 5, 5, false, null));
        return btn.getContextMenu().getItems().stream().map(MenuItem::getText).toList();
      });
      // Of the three items, the first reports that no preview is enabled and the last is the setup
      // entry; the middle item is not checked.
      assertEquals(3, items.size());
      assertEquals("No preview enabled", items.getFirst());
      assertEquals("Set OCR window and capture area...", items.getLast());
    }
    OcrTestEnv.onFx(() -> {
      // Firing the setup entry opens the window list without waiting, so lookup polls for its
      // ListView.
      btn.getContextMenu().getItems().getLast().fire();
      return null;
    });
    Node list = lookup("OCR Window List", "#processListView");
    assertTrue(list instanceof ListView);
    OcrTestEnv.onFx(() -> {
      list.getScene().getWindow().hide();
      btn.getScene().getWindow().hide();
      return null;
    });

    // This call is posted with runLater rather than run through onFx, so the test thread does not
    // wait on it and can go on to find the dialog's canvas.
    Platform.runLater(() -> OCREngine.setCaptureArea(OcrTestEnv.screen("20240117", "1975-03-02", "BREAST"),
        "camera", "USB Camera", "CAMERA_DEVICE", null));
    Node canvas = lookup("Set OCR capture area (camera)", "#canvas");
    assertNotNull(canvas);
    // the first type in the list is the patient id: drag (50,60)-(250,110) at zoom 1
    OcrTestEnv.onFx(() -> {
      // The drag runs from (250,110) back to (50,60), so the stored rectangle must be normalised:
      // x 50, y 60, width 250−50 = 200, height 110−60 = 50, as the first assertion below expects
      // at zoom 1.
      mouse(canvas, MouseEvent.MOUSE_PRESSED, 250, 110);
      mouse(canvas, MouseEvent.MOUSE_DRAGGED, 50, 60);
      mouse(canvas, MouseEvent.MOUSE_RELEASED, 50, 60);
      ((Button) canvas.getScene().lookup("#btnConfirm")).fire();
      return null;
    });
    Config cfg = Config.getInstance();
    try {
      // Only the patient-id area changes; the birth-date area keeps the DOB_AREA that init set.
      // The process key gets setCaptureArea's fourth argument and the program key gets its third.
      assertEquals(new Rectangle2D(50, 60, 200, 50), cfg.getOCRAreaPatinetID());
      assertEquals(OcrTestEnv.DOB_AREA, cfg.getOCRAreaPatinetDOB());
      assertEquals("CAMERA_DEVICE", cfg.getString("mView/ocr/capture/pid/targetprocess"));
      assertEquals("USB Camera", cfg.getString("mView/ocr/capture/pid/targetprogram"));
    } finally {
      // Puts back the values from init, since Config is shared by every OCR test class.
      cfg.setOCRAreaPatinetID(OcrTestEnv.PID_AREA);
      cfg.setString("mView/ocr/capture/pid/targetprocess", "emr.exe");
      cfg.setString("mView/ocr/capture/pid/targetprogram", "EMR");
    }
  }
}
