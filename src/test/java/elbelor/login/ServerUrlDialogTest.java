/*
 * Checks the server URL dialog that the login dialog's config button opens. The test helper types
 * a URL, fires the test button and polls until the result label leaves its status-neutral style,
 * for up to about 15 s. A failing loopback URL must leave the next button disabled; after the
 * StubServer's URL passes, next closes the dialog and saves the URL under
 * common/server/Login_Report/connect.
 */
package elbelor.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.net.ServerTestEnv;
import elbelor.util.ui.LoginDialogFactory;
import stubserver.StubServer;

/** The login dialog's config button opens the server URL dialog; only a URL that answers can be saved. */
class ServerUrlDialogTest {
  static StubServer stub;

  @BeforeAll
  static void setUp() throws Exception {
    stub = ServerTestEnv.start();
  }

  @AfterAll
  static void tearDown() {
    stub.stop();
  }

  private static void test(Window w, String url) throws Exception {
    ServerTestEnv.onFx(() -> {
      ((TextField) w.getScene().lookup("#fxUrlTf")).setText(url);
      ((Button) w.getScene().lookup("#fxTestBtn")).fire();
      return null;
    });
    Label result = (Label) w.getScene().lookup("#fxResultLabel");
    // Polls up to 150 times at 100 ms while the label still shows the neutral status.
    for (int i = 0; i < 150 && ServerTestEnv.onFx(() -> result.getStyleClass().contains("status-neutral")); i++) Thread.sleep(100);
  }

  @Test
  void testedUrlIsSaved() throws Exception {
    LoginDialogFactory.LoginDialogResult d = ServerTestEnv.onFx(() -> {
      LoginDialogFactory.LoginDialogResult r = LoginDialogFactory.create(null, "MP", ServerUrlDialogTest.class);
      r.stage().show();
      return r;
    });
    // The button is fired through runLater, and the test thread then polls for the URL dialog
    // instead of waiting inside an FX call.
    Platform.runLater(() -> d.controller().getConfigBtn().fire());
    Window w = ServerTestEnv.waitWindow(x -> x.getScene() != null && x.getScene().lookup("#fxUrlTf") != null);
    Button next = (Button) w.getScene().lookup("#fxNextBtn");
    // Setting the config to the failing URL means the final assertion can pass only if the dialog
    // saved the new one.
    Config.getInstance().setString("common/server/Login_Report/connect", "http://127.0.0.1:9");

    test(w, "http://127.0.0.1:9");
    // A failed test marks the label status-error and keeps next disabled, so an unreachable URL
    // cannot be saved.
    assertTrue(ServerTestEnv.onFx(() -> ((Label) w.getScene().lookup("#fxResultLabel")).getStyleClass().contains("status-error")));
    assertTrue(ServerTestEnv.onFx(next::isDisabled));

    test(w, stub.url());
    assertTrue(ServerTestEnv.onFx(() -> !next.isDisabled()));
    ServerTestEnv.onFx(() -> {
      next.fire();
      return null;
    });
    // Gives the URL dialog up to about 5 s to close before the saved value is read.
    for (int i = 0; i < 50 && ServerTestEnv.onFx(w::isShowing); i++) Thread.sleep(100);
    assertEquals(stub.url(), Config.getInstance().getString("common/server/Login_Report/connect"));
    ServerTestEnv.onFx(() -> {
      d.stage().close();
      return null;
    });
  }
}
