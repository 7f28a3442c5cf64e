/*
 * Exercises local login in app mode model0, where users live in the encrypted H2 file
 * busreport.mv.db in the working folder. setUp moves any existing database and config.json aside,
 * sets the mode, resets the fail counter and starts the FX toolkit. tearDown restores the mode,
 * deletes the files the tests produced and moves the kept ones back. The tests set
 * PopLoginController fields directly through fx, and waitFor evaluates every condition on the FX
 * thread. firstUserLoginAndRefusals needs an empty database, so it depends on the files having
 * been moved aside first.
 */
package elbelor.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.MViewMain;
import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.mod.UserModel;
import elbelor.util.ui.LoginDialogFactory;

/**
 * Local login (app mode model0) on an empty H2 database in the working folder: the first Login opens
 * NewUserDialog and creates the user; the id administrator is refused; a wrong password is refused and the
 * third failure locks the Login button. A database or config.json already in the working folder is kept aside.
 */
class LocalLoginTest {
  static final String USER = "doctor1";
  static final String PW = "Mview2024!";
  /**
   * Each of these files that exists before the run is renamed with the suffix .kept-by-test and
   * renamed back in tearDown.
   */
  static final Path[] KEPT = {Path.of("busreport.mv.db"), Path.of("config.json")};

  @BeforeAll
  static void setUp() throws Exception {
    for (Path p : KEPT) {
      if (Files.exists(p)) {
        // REPLACE_EXISTING makes an existing .kept-by-test file get overwritten instead of making
        // the move fail.
        Files.move(p, Path.of(p + ".kept-by-test"), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Config cfg = Config.getInstance();
    cfg.setString("common/application/mode", "model0");
    // Points the server URL at a loopback port instead of any configured server, so model0 login
    // runs without one.
    cfg.setString("common/server/Login_Report/connect", "http://127.0.0.1:9");
    cfg.setInt("common/login/failcount", 0);
    // Global re-reads the mode from Config, so the dialogs created later see model0.
    Global.getInstance().readAppMode();
    try {
      // Platform.startup throws IllegalStateException when the toolkit is already running, so the
      // catch makes a second start harmless.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test class
    }
    // With implicit exit on, closing the last window would shut down the FX toolkit, and later fx
    // calls here or in other classes would never run.
    Platform.setImplicitExit(false);
  }

  @AfterAll
  static void tearDown() throws Exception {
    Config.getInstance().setString("common/application/mode", "normal");
    Config.getInstance().setInt("common/login/failcount", 0);
    Global.getInstance().readAppMode();
    // Waiting first means the files are deleted only after that save has had a second to write
    // them.
    Thread.sleep(1000); // SaveAsync of the successful login
    for (Path p : KEPT) {
      // The files produced by the tests go first, because Files.move without options fails when
      // the target already exists.
      Files.deleteIfExists(p);
      Path kept = Path.of(p + ".kept-by-test");
      if (Files.exists(kept)) {
        Files.move(kept, p);
      }
    }
  }

  @Test
  void firstUserLoginAndRefusals() throws Exception {
    LoginDialogFactory.LoginDialogResult dlg = fx(() -> {
      LoginDialogFactory.LoginDialogResult r = LoginDialogFactory.create(null, "Test", MViewMain.class);
      r.stage().show();
      return r;
    });
    PopLoginController c = dlg.controller();
    // Button.fire does nothing while the button is disabled, so the test waits until the dialog
    // has enabled Login.
    waitFor(() -> !c.getLoginBtn().isDisabled());

    // empty database: Login asks for the first user, creates it, and logs in with it
    fx(() -> {
      c.fxIdTf.setText(USER);
      c.fxPwPwf.setText(PW);
      c.getLoginBtn().fire();
      return null;
    });
    // newUserPane recognises NewUserDialog as a showing DialogPane whose content is a GridPane.
    waitFor(() -> newUserPane() != null);
    fx(() -> {
      DialogPane pane = newUserPane();
      // PasswordField extends TextField, so the filter keeps the password fields too; they are
      // filled in child order as id, password and repeated password.
      var fields = ((GridPane) pane.getContent()).getChildren().filtered(n -> n instanceof TextField);
      ((TextField) fields.get(0)).setText(USER);
      ((TextField) fields.get(1)).setText(PW);
      ((TextField) fields.get(2)).setText(PW);
      // The pane's first button type is taken as the confirming one.
      ButtonType ok = pane.getButtonTypes().get(0);
      ((Button) pane.lookupButton(ok)).fire();
      return null;
    });
    waitFor(() -> c.getLoginResult() == PopLoginController.LoginResult.SUCCESS);
    assertEquals(USER, Global.getInstance().getLoginUsr().getId());
    // The dialog closes after the success, so the next part needs a new dialog and controller.
    waitFor(() -> !dlg.stage().isShowing());

    // a new dialog: administrator is refused without counting as a failure
    PopLoginController c2 = fx(() -> {
      LoginDialogFactory.LoginDialogResult r = LoginDialogFactory.create(null, "Test", MViewMain.class);
      r.stage().show();
      return r.controller();
    });
    waitFor(() -> !c2.getLoginBtn().isDisabled());
    // The fail counter is read with -1 as its default, so a missing key would fail the assertion
    // below instead of passing as 0.
    attempt(c2, "administrator", PW);
    assertEquals(PopLoginController.LoginResult.CANCELLED, c2.getLoginResult());
    assertEquals(0, Config.getInstance().getInt("common/login/failcount", -1));

    // wrong passwords: refused, counted; the third locks the Login button
    attempt(c2, USER, "Wrong2024!");
    // A refused password leaves Global with no user.
    assertNull(Global.getInstance().getLoginUsr());
    attempt(c2, USER, "Wrong2024!");
    attempt(c2, USER, "Wrong2024!");
    // After the third counted failure the button stays disabled, so this waitFor waits for the
    // lock rather than for the usual re-enable.
    waitFor(() -> c2.getLoginBtn().isDisabled());
    assertEquals(3, Config.getInstance().getInt("common/login/failcount", -1));
    assertEquals(PopLoginController.LoginResult.CANCELLED, c2.getLoginResult());
    fx(() -> {
      // With Login locked, the dialog is closed through its stage.
      c2.getStage().close();
      return null;
    });
  }

  /** In model0: an expired user sets a new password in PopChangePassword; it is stored in H2 with a fresh date. */
  @Test
  void expiredPasswordIsChangedInH2() throws Exception {
    // A counter left at 3 by the other test would keep Login disabled, so it is reset first.
    Config.getInstance().setInt("common/login/failcount", 0);
    DBH2Model db = new DBH2Model("", "");
    db.addUser("nurse1", PW, "Nurse", "US", UserModel.Role.doctor, 30);
    // Opens the same H2 file directly and sets the user's modified timestamp 40 days back, so the
    // record counts as expired when the dialog logs in.
    try (Connection con = DriverManager.getConnection("jdbc:h2:file:./busreport;CIPHER=AES", "sa", "FILE_PASSWORD USER_PASSWORD");
        PreparedStatement ps = con.prepareStatement("UPDATE users SET modified = ? WHERE id = ?")) {
      ps.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().minusDays(40)));
      ps.setString(2, "nurse1");
      ps.executeUpdate();
    }
    PopLoginController c = fx(() -> {
      LoginDialogFactory.LoginDialogResult r = LoginDialogFactory.create(null, "Test", MViewMain.class);
      r.stage().show();
      return r.controller();
    });
    waitFor(() -> !c.getLoginBtn().isDisabled());
    fx(() -> {
      c.fxIdTf.setText("nurse1");
      c.fxPwPwf.setText(PW);
      c.getLoginBtn().fire();
      return null;
    });
    // The change window is found among the showing windows by its #newPw node.
    waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().lookup("#newPw") != null));
    fx(() -> {
      Scene pw = Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().lookup("#newPw") != null).findFirst().get().getScene();
      ((PasswordField) pw.lookup("#curPw")).setText(PW);
      ((PasswordField) pw.lookup("#newPw")).setText("Mview2025!");
      ((PasswordField) pw.lookup("#repeatPw")).setText("Mview2025!");
      ((Button) pw.lookup("#btnOK")).fire();
      return null;
    });
    waitFor(() -> c.getLoginResult() == PopLoginController.LoginResult.SUCCESS);
    // checkLogin returns null for the old password, showing that the H2 row was rewritten; the new
    // password yields a user that is no longer expired.
    assertNull(db.checkLogin("nurse1", PW));
    assertFalse(db.checkLogin("nurse1", "Mview2025!").isPasswordExpired());
    // The user is removed again, so the database keeps only the first test's user.
    db.deleteUser(db.checkLogin("nurse1", "Mview2025!"));
  }

  /** Fires Login and waits until the task has given the button back. */
  static void attempt(PopLoginController c, String id, String pw) throws Exception {
    fx(() -> {
      c.fxIdTf.setText(id);
      c.fxPwPwf.setText(pw);
      c.getLoginBtn().fire();
      return null;
    });
    // The pause gives the login task time to disable the button; without it, waitFor could see the
    // still-enabled button and return before the attempt was handled.
    Thread.sleep(300);
    waitFor(() -> !c.getLoginBtn().isDisabled());
  }

  /**
   * Returns null while no such window is showing, which waitFor treats as "not yet".
   */
  static DialogPane newUserPane() {
    for (Window w : Window.getWindows()) {
      if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p
          && p.getContent() instanceof GridPane) {
        return p;
      }
    }
    return null;
  }

  static void waitFor(BooleanSupplier cond) throws Exception {
    // A deadline of 30 s; after it passes, the assertion fails the test with "timed out".
    long end = System.currentTimeMillis() + 30_000;
    // The condition runs on the FX thread through fx, because JavaFX node state is meant to be
    // read on that thread.
    while (!fx(cond::getAsBoolean)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(100);
    }
  }

  static <T> T fx(java.util.concurrent.Callable<T> c) throws Exception {
    // Both this class and ServerTestEnv route FX calls through FxTestSupport.fx.
    return elbelor.vm.FxTestSupport.fx(c);
  }
}
