package elbelor.net;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.etc.Pair;
import elbelor.login.PluginDatabaseModel;
import elbelor.mod.UserModel;
import stubserver.StubServer;

/** Shared set-up of the server-mode tests: the server stand-in on a loopback port, app mode model1, FX helpers. */
public final class ServerTestEnv {
  public static final String PW = "Mview2024!";

  private ServerTestEnv() {
  }

  /** A fresh stand-in with the users given as id:role, and the config pointed at it. */
  public static StubServer start(String... users) throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test class
    }
    Platform.setImplicitExit(false);
    StubServer s = new StubServer(Global.getInstance().getAesIvKey(), null).start(0);
    for (String u : users) {
      String[] p = u.split(":");
      s.addUser(p[0], PW, p[1]);
    }
    Config cfg = Config.getInstance();
    cfg.setString("common/server/Login_Report/connect", s.url());
    cfg.setString("common/application/mode", "model1");
    cfg.setBoolean("mView/checkServer", false);
    Global.getInstance().readAppMode();
    return s;
  }

  /** Server login as the login task does it (PluginDatabaseModel, AES password); the user is then Global's. */
  public static UserModel login(String id, String pw) {
    Pair<Boolean, String> r = new PluginDatabaseModel().mv_login_mongoDb(id, new AES128Util(Global.getInstance().getAesIvKey()).aesEncode(pw));
    if (!r.getFirst()) throw new IllegalStateException(r.getSecond());
    return Global.getInstance().getLoginUsr();
  }

  public static <T> T onFx(java.util.concurrent.Callable<T> c) throws Exception {
    return elbelor.vm.FxTestSupport.fx(c);
  }

  /** Waits up to 20 s for a showing window that matches. */
  public static Window waitWindow(Predicate<Window> p) throws Exception {
    for (int i = 0; i < 200; i++) {
      Window w = onFx(() -> Window.getWindows().stream().filter(x -> x.isShowing() && p.test(x)).findFirst().orElse(null));
      if (w != null) return w;
      Thread.sleep(100);
    }
    throw new AssertionError("window did not show");
  }

  public static boolean isDialog(Window w) {
    return w.getScene() != null && w.getScene().getRoot() instanceof DialogPane;
  }

  /** Presses the button of the given kind (OK_DONE, CANCEL_CLOSE) of an alert window. */
  public static void press(Window alert, ButtonBar.ButtonData kind) throws Exception {
    onFx(() -> {
      DialogPane dp = (DialogPane) alert.getScene().getRoot();
      List<ButtonType> types = dp.getButtonTypes();
      ButtonType bt = types.stream().filter(t -> t.getButtonData() == kind).findFirst().orElseThrow();
      ((javafx.scene.control.Button) dp.lookupButton(bt)).fire();
      return null;
    });
  }
}
