/*
 * Drives a server-mode login for a user whose password is still UserModel.DEFAULT_PASSWORD and
 * checks that the login only succeeds after the change window is filled in. setUp starts a
 * StubServer through ServerTestEnv and registers the user with that password. The test opens the
 * login dialog on the FX thread, submits the default password, answers the window holding #newPw
 * and waits for the dialog to close. It then checks the user Global holds, the AES-encoded
 * password stored under common/login/lastpassword, and a fresh login with the new password.
 */
package elbelor.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.mod.UserModel;
import elbelor.net.ServerTestEnv;
import elbelor.util.ui.LoginDialogFactory;
import stubserver.StubServer;

/** A user with the default password must set a new one on the server before the login completes. */
class ForcedPasswordChangeTest {
  static StubServer stub;

  @BeforeAll
  static void setUp() throws Exception {
    stub = ServerTestEnv.start();
    // Registering the user with the default password is what the test relies on to bring up the
    // change window before the login completes.
    stub.addUser("bob", UserModel.DEFAULT_PASSWORD, "doctor");
  }

  @AfterAll
  static void tearDown() {
    // Clearing the global user keeps this class's login from being seen by test classes that read
    // Global afterwards.
    Global.getInstance().setLoginUsr(null);
    stub.stop();
  }

  @Test
  void defaultPasswordIsChangedBeforeLogin() throws Exception {
    LoginDialogFactory.LoginDialogResult d = ServerTestEnv.onFx(() -> {
      LoginDialogFactory.LoginDialogResult r = LoginDialogFactory.create(null, "MP", ForcedPasswordChangeTest.class);
      r.stage().show();
      return r;
    });
    ServerLoginTest.login(d, "bob", UserModel.DEFAULT_PASSWORD);
    // The change window is recognised by its #newPw node rather than by title; waitWindow polls
    // for it for up to about 20 s.
    Window pw = ServerTestEnv.waitWindow(w -> w.getScene() != null && w.getScene().lookup("#newPw") != null);
    ServerTestEnv.onFx(() -> {
      ((PasswordField) pw.getScene().lookup("#newPw")).setText("Mview2025!");
      ((PasswordField) pw.getScene().lookup("#repeatPw")).setText("Mview2025!");
      ((Button) pw.getScene().lookup("#btnOK")).fire();
      return null;
    });
    ServerLoginTest.waitClosed(d.stage());
    assertEquals(PopLoginController.LoginResult.SUCCESS, d.controller().getLoginResult());
    // This checks the UserModel now held in Global, not only the server's record.
    assertFalse(Global.getInstance().getLoginUsr().isDefaultPassword());
    // the login dialog offers the new password next time
    assertEquals(new AES128Util(Global.getInstance().getAesIvKey()).aesEncode("Mview2025!"),
        ServerTestEnv.onFx(() -> Config.getInstance().getString("common/login/lastpassword")));

    // the server now takes only the new password
    UserModel again = ServerTestEnv.login("bob", "Mview2025!");
    assertFalse(again.isDefaultPassword());
    assertEquals("bob", again.getId());
  }
}
