package elbelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.etc.AES128Util;
import elbelor.login.DBH2Model;
import elbelor.mod.UserModel;

/**
 * The program's own main class in a working folder of its own (local mode model0): single instance,
 * PID file, login dialog, login with the saved user, main window; the 730-day install expiry stays in force.
 */
class MViewMainTest {
  static final String KEY = "TestIvKey-0123456";
  static final String USER = "doctor1";
  static final String PW = "Mview2024!";

  @Test
  void startLogsInAndOpensMainWindow(@TempDir Path dir) throws Exception {
    prepare(dir, null);
    App app = new App(dir);
    try {
      app.await("로그인 다이얼로그 표시");
      assertEquals(String.valueOf(app.proc.pid()), Files.readString(dir.resolve("mView.pid")).trim());
      // a second start in the same folder ends at once
      App second = new App(dir);
      assertTrue(second.proc.waitFor(60, TimeUnit.SECONDS));
      assertTrue(second.log().contains("이미 실행 중"));
      assertFalse(app.log().contains("로그인 결과"));

      pressEnter();
      app.await("메인 윈도우: MP VIEW - Doctor (" + USER + ")");
      assertTrue(app.log().contains("로그인 결과: SUCCESS"));
    } finally {
      app.stop();
    }
  }

  @Test
  void expiredInstallIsRefused(@TempDir Path dir) throws Exception {
    prepare(dir, "Installation Date and Time=2020-1-2 3:4:5\n");
    App app = new App(dir);
    try {
      app.await("로그인 다이얼로그 표시");
      pressEnter();
      app.await("The application has expired.");
      Thread.sleep(1000);
      assertFalse(app.log().contains("로그인 결과: SUCCESS"));
      assertTrue(app.proc.isAlive());
    } finally {
      app.stop();
    }
  }

  /** config.json (model0, server on a closed loopback port, saved user and password), the user in H2, an optional .hcs file. */
  static void prepare(Path dir, String hcs) throws Exception {
    String pw = new AES128Util(KEY).aesEncode(PW);
    Files.writeString(dir.resolve("config.json"), "{\"common\":{\"application\":{\"mode\":\"model0\"},"
        + "\"server\":{\"Login_Report\":{\"connect\":\"http://127.0.0.1:9\"}},\"logging\":{\"level\":\"DEBUG\"},"
        + "\"login\":{\"lastuser\":\"" + USER + "\",\"lastpassword\":\"" + pw + "\"}},"
        + "\"security\":{\"aes_iv_key\":\"" + KEY + "\"}}");
    assertTrue(new DBH2Model(dir.resolve("busreport").toString(), KEY)
        .addUser(USER, PW, "Doctor", "", UserModel.Role.doctor, 0));
    if (hcs != null) {
      Files.writeString(dir.resolve("mpview.hcs"), hcs);
    }
  }

  /** The login dialog has the focus; Enter presses its default button (Login). A JVM of its own sends it,
   *  since the AWT of this one may be held by the JavaFX tests that ran before. */
  static void pressEnter() throws Exception {
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", App.classPath(), MViewMainTest.class.getName()).inheritIO().start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
  }

  public static void main(String[] args) throws Exception {
    Robot r = new Robot();
    var d = Toolkit.getDefaultToolkit().getScreenSize();
    r.mouseMove(d.width / 2, d.height / 2);
    r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    r.delay(300);
    r.keyPress(KeyEvent.VK_ENTER);
    r.keyRelease(KeyEvent.VK_ENTER);
    r.delay(100);
  }

  /** elbelor.MViewMain in its own JVM, working folder dir, log lines collected. */
  static final class App {
    final Process proc;
    final List<String> lines = new ArrayList<>();

    App(Path dir) throws Exception {
      ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", classPath(), "-Djava.library.path=" + System.getProperty("java.library.path"), "elbelor.MViewMain");
      pb.directory(dir.toFile()).redirectErrorStream(true).environment().remove("MVIEW_AES_IV_KEY");
      proc = pb.start();
      Thread t = new Thread(() -> {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
          for (String l; (l = br.readLine()) != null;) {
            synchronized (lines) {
              lines.add(l);
            }
          }
        } catch (Exception ignored) {
          // process ended
        }
      });
      t.setDaemon(true);
      t.start();
    }

    String log() {
      synchronized (lines) {
        return String.join("\n", lines);
      }
    }

    void await(String text) throws Exception {
      long end = System.currentTimeMillis() + 60_000;
      while (!log().contains(text)) {
        assertTrue(System.currentTimeMillis() < end && proc.isAlive(), "waiting for '" + text + "':\n" + log());
        Thread.sleep(200);
      }
    }

    void stop() throws Exception {
      proc.destroy();
      if (!proc.waitFor(20, TimeUnit.SECONDS)) {
        proc.destroyForcibly();
      }
    }

    /** The test's class path: java.class.path plus the URLs of the loader that loaded this class (console launcher). */
    static String classPath() {
      Set<String> cp = new LinkedHashSet<>();
      for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
        cp.add(new File(p).getAbsolutePath());
      }
      for (ClassLoader cl = App.class.getClassLoader(); cl != null; cl = cl.getParent()) {
        if (cl instanceof URLClassLoader ucl) {
          for (URL u : ucl.getURLs()) {
            cp.add(new File(u.getPath()).getAbsolutePath());
          }
        }
      }
      return String.join(File.pathSeparator, cp);
    }
  }
}
