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

  /** Lets queued runLater work (deferred redraws) finish. */
  public static void settle() throws Exception {
    for (int i = 0; i < 3; i++) fx(() -> null);
  }
}
