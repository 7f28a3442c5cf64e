package elbelor.vm;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the FX toolkit once and runs code on the FX thread. */
public final class FxTestSupport {
  private FxTestSupport() {
  }

  public static synchronized void start() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test class
    }
    Platform.setImplicitExit(false);
  }

  public static <T> T fx(Callable<T> c) throws Exception {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        f.complete(c.call());
      } catch (Throwable t) {
        f.completeExceptionally(t);
      }
    });
    return f.get(30, TimeUnit.SECONDS);
  }

  /** Shows the view model's MPR cell of mvp in a new 800x600 window. */
  public static LayoutCellMpr show(LayoutViewModel3d vm, elbelor.mod.StudyModel smo, ViewportMpr mvp) throws Exception {
    return fx(() -> {
      javafx.scene.layout.AnchorPane apn = new javafx.scene.layout.AnchorPane();
      javafx.stage.Stage stg = new javafx.stage.Stage();
      stg.setScene(new javafx.scene.Scene(apn, 800, 600));
      stg.show();
      return vm.show(apn, smo, "wkl", mvp);
    });
  }

  /** Releases the cells (and their 3D pane) and closes every window. */
  public static void closeAll(LayoutViewModelBase vm) throws Exception {
    fx(() -> {
      vm.detach();
      for (javafx.stage.Window w : new java.util.ArrayList<>(javafx.stage.Window.getWindows())) w.hide();
      return null;
    });
  }

  /** Lets queued runLater work (deferred redraws) finish. */
  public static void settle() throws Exception {
    for (int i = 0; i < 3; i++) fx(() -> null);
  }
}
