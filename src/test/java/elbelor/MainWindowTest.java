/*
 * Opens the main window on the JavaFX thread for a user set in Global. It then polls until the
 * title, the heap label and progress bar, an error status message, the About dialog and the User
 * info dialog each show what is expected. item finds a menu item by menu id and item id. find
 * returns the first showing window that matches a predicate. waitFor repeats a check on the FX
 * thread every 100 ms for up to 20 s. fx delegates to FxTestSupport.
 */
package elbelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.ctr.MViewMainController;

/**
 * The main window after login: title with product and user; the heap checks and Global's status
 * messages feed its status bar; Help → About and Help → User info open their dialogs.
 */
class MainWindowTest {

  @Test
  void statusBarAboutAndUserInfo() throws Exception {
    // Platform.startup throws IllegalStateException if the toolkit is already running in this JVM.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test class
    }
    // Keeps the FX platform alive after this test closes its stage, so later tests can still use
    // it.
    Platform.setImplicitExit(false);
    // The display name "Reader" and the id "reader7" are what the title and User info checks look
    // for.
    Global.getInstance().setLoginUsr("LOCAL-TEST", "reader7", "", "doctor", "Reader", "Radiology", Map.of(), 0);
    MViewMainController ctr = fx(() -> MViewMain.showMainWindow(new Stage()));
    Stage stg = ctr.getStage();
    String product = Config.getInstance().getProductName();
    assertEquals(product + " - Reader (reader7)", stg.getTitle());

    // Heap sizes and the max-heap usage appear; a status message from anywhere shows as an error
    Label heap = (Label) ctr.getRoot().lookup("#heapLbl");
    // The heap label fills in asynchronously, so the test polls for text such as "Heap 120 / 4096
    // MB".
    waitFor(() -> heap.getText().matches("Heap \\d+ / \\d+ MB"));
    assertTrue(fx(() -> ((ProgressBar) ctr.getRoot().lookup("#memPrgs")).getProgress()) > 0);
    // The true flag marks the message as an error, which is expected to add the status-error style
    // class.
    Global.getInstance().showStatusMessage("Annotation load failed: x", true);
    Label status = (Label) ctr.getRoot().lookup("#statusLbl");
    waitFor(() -> status.getText().equals("Annotation load failed: x") && status.getStyleClass().contains("status-error"));

    // About shows the product and its version; User info shows the user (it blocks until closed)
    MenuBar bar = (MenuBar) ctr.getRoot().lookup("#menuBar");
    // The item is fired with runLater rather than fx, because fx waits for its callable and a
    // dialog shown with a blocking call would keep it from returning.
    Platform.runLater(() -> item(bar, "menuHelp", "menuAbout").fire());
    waitFor(() -> find(w -> w.getScene().getRoot() instanceof DialogPane p && p.getHeaderText() != null
        && p.getHeaderText().startsWith(product + " (ver.")) != null);
    fx(() -> {
      // Hiding the dialog window ends its blocking show, so the next menu item can be fired.
      find(w -> w.getScene().getRoot() instanceof DialogPane).hide();
      return null;
    });
    Platform.runLater(() -> item(bar, "menuHelp", "menuUserInfo").fire());
    waitFor(() -> find(w -> w.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("user-info-dialog.css"))
        && w.getScene().getRoot().lookupAll(".ui-value").stream().anyMatch(n -> n instanceof Label l && "reader7".equals(l.getText()))) != null);
    fx(() -> {
      find(w -> w.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("user-info-dialog.css"))).hide();
      stg.close();
      return null;
    });
  }

  static MenuItem item(MenuBar bar, String menuId, String itemId) {
    Menu menu = bar.getMenus().stream().filter(m -> menuId.equals(m.getId())).findFirst().orElseThrow();
    return menu.getItems().stream().filter(i -> itemId.equals(i.getId())).findFirst().orElseThrow();
  }

  static Window find(java.util.function.Predicate<Window> p) {
    // Windows without a scene are skipped, so predicates can call getScene without a null check;
    // the result is null when nothing matches.
    return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && p.test(w)).findFirst().orElse(null);
  }

  static void waitFor(Supplier<Boolean> cond) throws Exception {
    long end = System.currentTimeMillis() + 20_000;
    // The condition runs on the FX thread because it reads the state of scene nodes.
    while (!fx(cond::get)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(100);
    }
  }

  static <T> T fx(java.util.concurrent.Callable<T> c) throws Exception {
    return elbelor.vm.FxTestSupport.fx(c);
  }
}
