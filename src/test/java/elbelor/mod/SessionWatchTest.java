package elbelor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.net.EssentialLOG;
import elbelor.net.ServerChecker;
import elbelor.net.ServerTestEnv;
import stubserver.StubServer;

/** A session ended on the server brings up the re-login (the callback the start registers), by a 401 or by the poll. */
class SessionWatchTest {
  static StubServer stub;
  static final Semaphore reLogins = new Semaphore(0);

  @BeforeAll
  static void setUp() throws Exception {
    stub = ServerTestEnv.start("watcher:doctor");
    // as the start does: the callback logs in again and reports the outcome
    SessionExpirationHandler.getInstance().setReLoginCallback(() -> {
      reLogins.release();
      SessionExpirationHandler.getInstance().releaseAlert(ServerTestEnv.login("watcher", ServerTestEnv.PW) != null);
    }, () -> false);
  }

  @AfterAll
  static void tearDown() {
    SessionExpirationHandler.getInstance().setReLoginCallback(null, null);
    Config.getInstance().setBoolean("mView/checkServer", false);
    Global.getInstance().setLoginUsr(null);
    stub.stop();
  }

  @Test
  void endedSessionLeadsToReLogin() throws Exception {
    UserModel first = ServerTestEnv.login("watcher", ServerTestEnv.PW);
    stub.removeSessions("watcher");
    // the next request carrying the dead session is refused with 401 "session is not activate"
    assertFalse(EssentialLOG.log(first, EssentialLOG.LOG_OP.saveAM, "", ""));
    assertTrue(reLogins.tryAcquire(10, TimeUnit.SECONDS), "re-login dialog callback");
    UserModel second = waitUser(first);
    assertNotEquals(first.getSessionId(), second.getSessionId());

    // the session poll (mView/checkServer) keeps a live session and reports an ended one
    Config.getInstance().setBoolean("mView/checkServer", true);
    assertTrue(ServerChecker.checSession(second).getFirst());
    CheckSessionTask task = new CheckSessionTask();
    task.run();
    assertEquals(0, reLogins.availablePermits());
    stub.removeSessions("watcher");
    task.run();
    assertTrue(reLogins.tryAcquire(10, TimeUnit.SECONDS), "re-login after the poll");
    assertNotEquals(second.getSessionId(), waitUser(second).getSessionId());
  }

  private static UserModel waitUser(UserModel old) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      UserModel u = Global.getInstance().getLoginUsr();
      if (u != null && u != old) return u;
      Thread.sleep(100);
    }
    throw new AssertionError("no new login");
  }
}
