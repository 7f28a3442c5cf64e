/*
 * Checks the server-side statistics the client reads back after uploading usage events, using one
 * stub server and a redirected event buffer shared by the class. Events are uploaded
 * asynchronously, so tests wait for them on the stub before querying. Saved-data counts come from
 * the audit log and are visible to admins only. The retry helper's backoff timing and the events
 * it records are checked too. Setup starts the statistics service only if it was not running, and
 * teardown stops it only in that case, so a running service is left as it was.
 */
package elbelor.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.mod.UserModel;
import elbelor.net.EssentialLOG;
import elbelor.net.EssentialLOG.LOG_OP;
import elbelor.net.ServerTestEnv;
import stubserver.StubServer;

/** Statistics the server computes from uploaded usage events, saved-data counts from the audit log, timing and retry helpers. */
class StatisticsQueriesTest {
  /**
   * One stub server serves every test in the class, so each test logs in its own user and filters
   * by that user or by its module.
   */
  static StubServer stub;
  @TempDir
  static Path buffer;
  static String bufferDir;
  static boolean wasRunning;

  @BeforeAll
  static void setUp() throws Exception {
    // One admin and three doctors, so each test has its own user for filtering events.
    stub = ServerTestEnv.start("statadm:admin", "stat2:doctor", "stat3:doctor", "stat4:doctor");
    // The old buffer directory is saved so tearDown can put it back.
    bufferDir = UsageStatisticsCollector.BUFFER_DIR;
    UsageStatisticsCollector.BUFFER_DIR = buffer.toString();
    wasRunning = UsageStatisticsCollector.getInstance().isRunning();
    if (!wasRunning) UsageStatistics.start();
  }

  @AfterAll
  static void tearDown() {
    if (!wasRunning) UsageStatistics.shutdown();
    UsageStatisticsCollector.BUFFER_DIR = bufferDir;
    // Clears the login that the last test left behind.
    Global.getInstance().setLoginUsr(null);
    stub.stop();
  }

  /** The events of one user on the server, after waiting for n of them. */
  private static List<JsonObject> waitEvents(String user, int n) throws InterruptedException {
    // Polls every 100 ms for up to about 10 s and returns whatever has arrived, so a short count
    // shows up as a size mismatch rather than a timeout.
    List<JsonObject> ev = List.of();
    for (int i = 0; i < 100 && ev.size() < n; i++) {
      Thread.sleep(100);
      ev = stub.events().stream().filter(e -> e.get("userId").getAsString().equals(user)).toList();
    }
    return ev;
  }

  @Test
  void queriesAreComputedFromUploadedEvents() throws Exception {
    UserModel user = ServerTestEnv.login("stat2", ServerTestEnv.PW);
    // This call and the tracker give the two events: one UI_INTERACTION and one
    // PERFORMANCE_METRIC, the latter recorded when try-with-resources closes the tracker.
    UsageStatistics.trackUIInteraction(user, "plugin_x", "open_tool", Map.of("tool", "ruler"));
    try (PerformanceTracker t = PerformanceTracker.start(user, "plugin_x", "dicom_load")) {
      Thread.sleep(50);
    }
    assertEquals(2, waitEvents("stat2", 2).size());
    LocalDate today = LocalDate.now();

    // module plugin_x holds this test's events only
    List<StatisticsApiClient.DailySummary> daily = StatisticsApiClient.getDailySummary("plugin_x", today, today);
    assertEquals(1, daily.size());
    assertEquals(today, daily.getFirst().date);
    assertEquals(2, daily.getFirst().totalEvents);
    assertEquals(Map.of("UI_INTERACTION", 1L, "PERFORMANCE_METRIC", 1L), daily.getFirst().eventTypeCounts);
    assertEquals(2, StatisticsApiClient.getTopFeatures("plugin_x", today, today).size());
    StatisticsApiClient.PerformanceMetrics pm = StatisticsApiClient.getPerformanceMetrics("plugin_x", "dicom_load", today, today);
    assertEquals(1, pm.count);
    // The tracker ran for at least the 50 ms sleep; 45 leaves room for timer granularity.
    assertTrue(pm.min >= 45, "tracked duration " + pm.min);
    List<StatisticsApiClient.UserActivity> acts = StatisticsApiClient.getUserActivities("stat2", today, today);
    // Activities come back in the order they were recorded, open_tool before dicom_load.
    assertEquals(List.of("open_tool", "dicom_load"), acts.stream().map(a -> a.eventName).toList());
    assertEquals("ruler", acts.getFirst().metadata.get("tool"));
    assertEquals(2, StatisticsApiClient.getSummary("plugin_x", today, today).totalEvents);
    // A range that ends yesterday holds none of today's events.
    assertEquals(0, StatisticsApiClient.getDailySummary("plugin_x", today.minusDays(2), today.minusDays(1)).size());

    // server away: empty results, never null
    Config.getInstance().setString("common/server/Login_Report/connect", "http://127.0.0.1:9");
    try {
      assertTrue(StatisticsApiClient.getDailySummary(null, today, today).isEmpty());
      assertEquals(0, StatisticsApiClient.getPerformanceMetrics(null, "dicom_load", today, today).count);
    } finally {
      Config.getInstance().setString("common/server/Login_Report/connect", stub.url());
    }
  }

  @Test
  void savedDataCountsAuditLabelsForAdminsOnly() {
    UserModel reader = ServerTestEnv.login("stat3", ServerTestEnv.PW);
    assertTrue(EssentialLOG.log(reader, LOG_OP.saveReport, "study 1", ""));
    assertTrue(EssentialLOG.log(reader, LOG_OP.saveReport, "study 2", ""));
    assertTrue(EssentialLOG.log(reader, LOG_OP.saveAM, "Polyline, 3 points", ""));
    assertTrue(EssentialLOG.log(reader, LOG_OP.sendDICOM, "study 1", ""));
    // The logs are written, but a doctor gets zero counts from the summary.
    assertEquals(0, SavedDataStatistics.getSavedDataSummary().totalReportSaved, "a doctor reads no log");

    ServerTestEnv.login("statadm", ServerTestEnv.PW);
    SavedDataStatistics.SavedDataSummary s = SavedDataStatistics.getSavedDataSummary();
    assertEquals(2, s.totalReportSaved);
    assertEquals(1, s.totalAnnotationSaved);
    assertEquals(1, s.totalDicomSent);
    // The annotation type is taken from the log text "Polyline, 3 points" and upper-cased as the
    // key.
    assertEquals(Map.of("POLYLINE", 1), SavedDataStatistics.getAnnotationTypeStatistics());
    assertEquals(2, SavedDataStatistics.getUserSavedDataStatistics().get("stat3").reportSaved);
    LocalDate today = LocalDate.now();
    assertEquals(1, SavedDataStatistics.getDailySavedDataSummary(today, today).getFirst().dicomSent);
  }

  @Test
  void retryBacksOffThenGivesUp() throws Exception {
    UserModel user = ServerTestEnv.login("stat4", ServerTestEnv.PW);
    AtomicInteger calls = new AtomicInteger();
    long t0 = System.nanoTime();
    // Three retries allowed; the first two calls throw and the third returns "ok", after backoff
    // waits of 100 and then 200 ms, so at least 300 ms pass.
    String r = RetryHelper.retryWithBackoff(user, "fetch", 3, () -> {
      if (calls.incrementAndGet() < 3) throw new IllegalStateException("down " + calls.get());
      return "ok";
    });
    assertEquals("ok", r);
    assertTrue((System.nanoTime() - t0) / 1_000_000 >= 300, "waits 100 + 200 ms");

    // One retry means two attempts in all; the message names them and the cause is the last
    // IOException.
    RetryHelper.RetryExhaustedException ex = assertThrows(RetryHelper.RetryExhaustedException.class,
        () -> RetryHelper.retryWithBackoff(user, "store", 1, () -> {
          throw new java.io.IOException("refused");
        }));
    assertTrue(ex.getMessage().contains("after 2 attempts"), ex.getMessage());
    assertInstanceOf(java.io.IOException.class, ex.getCause());
    // each failed attempt: one attempt and one error event; then one success or one failure event
    List<String> names = waitEvents("stat4", 10).stream().map(e -> e.get("eventName").getAsString()).toList();
    assertEquals(10, names.size(), names.toString());
    assertEquals(1, names.stream().filter("retry_success"::equals).count());
    assertEquals(1, names.stream().filter("retry_failed"::equals).count());
  }
}
