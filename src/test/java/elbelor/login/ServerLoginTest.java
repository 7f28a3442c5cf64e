/*
 * Runs server-mode logins through the real login dialog against a StubServer that holds a consent
 * banner and one system message. open shows the dialog and answers the banner, login types the
 * credentials and fires Login, and waitClosed polls until the stage is gone;
 * ForcedPasswordChangeTest reuses login and waitClosed. The main test checks the session, the
 * banner acknowledgement, the messages and the audit entries, then a second login that replaces
 * the live session, and finally the logout. setUp registers the re-login callback together with
 * the check for a showing login dialog, and tearDown clears it and the global user.
 */
package elbelor.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.ButtonBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.mod.CheckSessionTask;
import elbelor.mod.SessionExpirationHandler;
import elbelor.mod.UserModel;
import elbelor.net.ServerChecker;
import elbelor.net.ServerTestEnv;
import elbelor.util.ui.LoginDialogFactory;
import stubserver.StubServer;

/** Server login through the login dialog: consent banner, session, audit entry, system messages, already-logged-in check, logout. */
class ServerLoginTest {
  static StubServer stub;
  /**
   * These ids come from the stub and are compared later with the acknowledgement and with the
   * messages the user receives.
   */
  static long bannerId, messageId;

  @BeforeAll
  static void setUp() throws Exception {
    stub = ServerTestEnv.start("alice:doctor");
    bannerId = stub.setBanner("Notice", "Authorized use only", "Access is logged.");
    messageId = stub.addMessage("GENERAL", "ONCE", "Maintenance", "Server maintenance at 22:00", "");
    // Session checking is switched on for this class and switched off again in tearDown.
    Config.getInstance().setBoolean("mView/checkServer", true);
    // as the start registers it: no expiry alert while a login dialog shows
    SessionExpirationHandler.getInstance().setReLoginCallback(() -> { }, PopLoginController::isAnyLoginDialogShowing);
  }

  @AfterAll
  static void tearDown() {
    // Passing null for both undoes the registration, so later classes don't get a callback tied to
    // this one.
    SessionExpirationHandler.getInstance().setReLoginCallback(null, null);
    Config.getInstance().setBoolean("mView/checkServer", false);
    Global.getInstance().setLoginUsr(null);
    stub.stop();
  }

  /** Opens the login dialog and answers the consent banner. */
  static LoginDialogFactory.LoginDialogResult open(ButtonBar.ButtonData answer) throws Exception {
    LoginDialogFactory.LoginDialogResult d = ServerTestEnv.onFx(() -> {
      LoginDialogFactory.LoginDialogResult r = LoginDialogFactory.create(null, "MP", ServerLoginTest.class);
      r.stage().show();
      return r;
    });
    // The banner is the dialog whose title is the one given to setBanner in setUp.
    Window banner = ServerTestEnv.waitWindow(w -> ServerTestEnv.isDialog(w) && "Notice".equals(((Stage) w).getTitle()));
    ServerTestEnv.press(banner, answer);
    return d;
  }

  static void login(LoginDialogFactory.LoginDialogResult d, String id, String pw) throws Exception {
    ServerTestEnv.onFx(() -> {
      d.controller().fxIdTf.setText(id);
      d.controller().fxPwPwf.setText(pw);
      d.controller().getLoginBtn().fire();
      return null;
    });
  }

  static void waitClosed(Stage s) throws Exception {
    // Polls up to 200 times at 100 ms, about 20 s, before the assertion below decides.
    for (int i = 0; i < 200 && ServerTestEnv.onFx(s::isShowing); i++) Thread.sleep(100);
    assertFalse(ServerTestEnv.onFx(s::isShowing));
  }

  @Test
  void declinedBannerClosesTheDialog() throws Exception {
    LoginDialogFactory.LoginDialogResult d = open(ButtonBar.ButtonData.CANCEL_CLOSE);
    waitClosed(d.stage());
    // Declining the banner closes the dialog without a login attempt.
    assertEquals(PopLoginController.LoginResult.CONSENT_DECLINED, d.controller().getLoginResult());
  }

  @Test
  void loginWithBannerMessagesAndAuditEntry() throws Exception {
    LoginDialogFactory.LoginDialogResult d = open(ButtonBar.ButtonData.OK_DONE);
    login(d, "alice", ServerTestEnv.PW);
    waitClosed(d.stage());
    assertEquals(PopLoginController.LoginResult.SUCCESS, d.controller().getLoginResult());
    UserModel u = Global.getInstance().getLoginUsr();
    assertEquals("alice", u.getId());
    // The session id comes from the stub, whose ids start with S-.
    assertTrue(u.getSessionId().startsWith("S-"));
    // The stub records an acknowledgement as the user id, '#', and the banner id.
    assertTrue(stub.acks().contains("alice#" + bannerId), "banner consent acknowledged under the new session");
    List<UserModel.SystemMessage> msgs = u.getSystemMessages("login_success");
    assertEquals(List.of(messageId), msgs.stream().map(UserModel.SystemMessage::getId).toList());
    // getLast takes the most recent entry, which is the one written by this login.
    JsonObject entry = stub.logs().getLast();
    assertEquals("Log In", entry.get("operation").getAsString());
    assertEquals("alice", entry.get("userID").getAsString());

    // second login while that session lives: confirm, the old session is removed
    LoginDialogFactory.LoginDialogResult again = open(ButtonBar.ButtonData.OK_DONE);
    login(again, "alice", ServerTestEnv.PW);
    // JavaFX gives a confirmation alert's DialogPane the style class confirmation, which is how
    // the already-logged-in question is found.
    Window ask = ServerTestEnv.waitWindow(w -> ServerTestEnv.isDialog(w) && w.getScene().getRoot().lookup(".confirmation") != null);
    ServerTestEnv.press(ask, ButtonBar.ButtonData.OK_DONE);
    waitClosed(again.stage());
    assertEquals(PopLoginController.LoginResult.SUCCESS, again.controller().getLoginResult());
    String sid = Global.getInstance().getLoginUsr().getSessionId();
    assertTrue(!sid.equals(u.getSessionId()));
    // The server lists only the new session for the user, which shows that the earlier one was
    // removed.
    assertEquals(List.of(sid), ServerChecker.searchSession("alice").stream().map(m -> m.get("sessionId")).toList());

    // logout (as the program ends): audit entry, session removed on the server
    new CheckSessionTask().logout();
    // The logout's audit entry is now the last one stored.
    assertEquals("Log Out", stub.logs().getLast().get("operation").getAsString());
    assertTrue(ServerChecker.searchSession("alice").isEmpty());
  }
}
