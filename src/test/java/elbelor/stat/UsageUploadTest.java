/*
 * Drives the usage-statistics upload end to end against a stub server, tracking events as user
 * stat1 and polling them back from the stub filtered by that user. Before start the collector's
 * static buffer folder is pointed at a JUnit temp directory, and it is restored afterwards. At the
 * end the collector is shut down only if it was not already running before the class. The single
 * test runs its stages in order, because each later wait count (2, 3, 4) includes the events of
 * the earlier stages.
 */
package elbelor.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.mod.UserModel;
import elbelor.net.ServerTestEnv;
import stubserver.StubServer;

/** Usage events go up in batches; a failed batch waits in the buffer folder for the next start; uncaught exceptions are sent at once. */
class UsageUploadTest {
  static StubServer stub;
  @TempDir
  static Path buffer;
  static String bufferDir;
  static boolean wasRunning;

  @BeforeAll
  static void setUp() throws Exception {
    stub = ServerTestEnv.start("stat1:doctor");
    bufferDir = UsageStatisticsCollector.BUFFER_DIR;
    // Swapped before start() so that any failed batch is written under the temp folder; the old
    // value is kept in bufferDir for tearDown.
    UsageStatisticsCollector.BUFFER_DIR = buffer.toString();
    // Read before start() so tearDown can tell whether this class was the one that started the
    // collector.
    wasRunning = UsageStatisticsCollector.getInstance().isRunning();
    UsageStatistics.start();
  }

  @AfterAll
  static void tearDown() {
    if (!wasRunning) UsageStatistics.shutdown();
    UsageStatisticsCollector.BUFFER_DIR = bufferDir;
    // Sets the global login user back to null, so no login user is left over for later test
    // classes.
    Global.getInstance().setLoginUsr(null);
    stub.stop();
  }

  /** The events of this test's user on the server, after waiting for n of them. */
  private static List<JsonObject> waitEvents(int n) throws InterruptedException {
    List<JsonObject> ev = List.of();
    // Polls at most 100 times, 100 ms apart (about 10 s), and stops as soon as n stat1 events are
    // there. On time-out it returns fewer, and the caller's assertion then fails. The userId
    // filter keeps events of other users on the shared stub out of the count.
    for (int i = 0; i < 100 && ev.size() < n; i++) {
      Thread.sleep(100);
      ev = stub.events().stream().filter(e -> e.get("userId").getAsString().equals("stat1")).toList();
    }
    return ev;
  }

  @Test
  void eventsUploadAndFailedBatchIsRetried() throws Exception {
    UserModel user = ServerTestEnv.login("stat1", ServerTestEnv.PW);
    UsageStatistics.trackLoginAttempt("stat1", Map.of("timestamp", "t"));
    UsageStatistics.trackLoginSuccess(user, 120, Map.of("user_role", "doctor"));
    List<JsonObject> ev = waitEvents(2);
    assertEquals(2, ev.size());
    JsonObject ok = ev.stream().filter(e -> e.get("eventName").getAsString().equals("login_success")).findFirst().orElseThrow();
    assertEquals(user.getSessionId(), ok.get("sessionId").getAsString());
    assertEquals("LOGIN_SESSION", ok.get("eventType").getAsString());
    assertEquals(120, ok.getAsJsonObject("metadata").get("duration_ms").getAsInt());

    // server away: the batch lands in the buffer folder
    Config.getInstance().setString("common/server/Login_Report/connect", "http://127.0.0.1:9");
    // With the upload address moved away from the stub, this event's batch can't be sent, so the
    // loop below waits up to about 10 s for its file to appear.
    UsageStatistics.trackScreenTransition(user, UsageStatistics.MODULE_MVIEW, "login", "main");
    for (int i = 0; i < 100 && list(buffer).length == 0; i++) Thread.sleep(100);
    assertEquals(1, list(buffer).length);

    // back again: the next start sends the buffered batch and clears the folder
    Config.getInstance().setString("common/server/Login_Report/connect", stub.url());
    // The restart is what sends the buffered batch, so the address is set back to the stub first.
    UsageStatistics.shutdown();
    UsageStatistics.start();
    // Index 2 is the third stat1 event, coming after the two login events.
    assertEquals("screen_transition", waitEvents(3).get(2).get("eventName").getAsString());
    for (int i = 0; i < 50 && list(buffer).length > 0; i++) Thread.sleep(100);
    assertEquals(0, list(buffer).length);
    // Checked as a lower bound: the two login events plus the buffered transition give at least 3.
    assertTrue(UsageStatistics.getStats().totalEventsSent >= 3);

    // an uncaught exception is sent at once, with its context
    new GlobalExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    JsonObject err = waitEvents(4).getLast();
    assertEquals("uncaught_exception", err.get("eventName").getAsString());
    assertEquals("java.lang.IllegalStateException", err.getAsJsonObject("metadata").get("error_type").getAsString());
    assertTrue(err.getAsJsonObject("metadata").get("stack_trace").getAsString().contains("UsageUploadTest"));
  }

  private static File[] list(Path dir) throws Exception {
    // Files.list keeps the directory open until its stream is closed, hence the
    // try-with-resources.
    try (var s = Files.list(dir)) {
      return s.map(Path::toFile).toArray(File[]::new);
    }
  }
}
