/*
 * Tests the paddle connection probe against the loopback server started by OcrTestEnv and against
 * a port with no listener, then tests the routing table that OcrRouteInfo.build produces from an
 * Inputs record. The probe's result is classified by TestKind. The table holds rows, each with its
 * ordered engines and notes, and OCREngine::runningUrl is passed in so build can resolve the URL
 * each engine is currently running against.
 */
package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums.OCRType;
import elbelor.ocr.OcrRouteInfo.NoteKind;
import elbelor.ocr.OcrRouteInfo.Row;

/** Connection probes and the per-feature engine routing table. */
class OcrDiagnosticsTest {

  @Test
  void paddleProbeAndRouting() throws Exception {
    OcrTestEnv.init();
    OCR_Paddle.TestResult ok = OCR_Paddle.testRequest(OcrTestEnv.base, OCR_Paddle.testImage());
    assertEquals(OCR_Paddle.TestKind.SUCCESS, ok.kind());
    assertEquals(OCR_Paddle.TEST_DIGITS, ok.text());
    // Opening a server socket on port 0 and closing it at once yields a loopback port that is very
    // likely unused, so the probe against it should be REFUSED.
    int closed;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = s.getLocalPort();
    }
    assertEquals(OCR_Paddle.TestKind.REFUSED,
        OCR_Paddle.testRequest("http://127.0.0.1:" + closed, OCR_Paddle.testImage()).kind());

    // Connection is asserted with tesseract selected, and the running paddle URL is the configured
    // base plus "/ocr".
    Config.getInstance().setString("mView/ocr/type", "tesseract");
    assertTrue(OCREngine.checkConnection4search());
    assertEquals(OcrTestEnv.base + "/ocr", OCREngine.runningUrl(OCRType.paddle));

    // "bitdoctor, foo" gives bitdoctor then tesseract in the first row, with a note that the
    // unknown "foo" is read as tesseract. Row 1 falls back to tesseract and carries only
    // WATCH_NOT_BITDOCTOR. Row 2 has no engine, and its second note is FALLBACK_INVALID. Row 3
    // routes to selvas at the batch URL.
    List<Row> rows = OcrRouteInfo.build(new OcrRouteInfo.Inputs("bitdoctor, foo", null, "bitdoctor", null, true,
        "bitdoctor", null, OcrTestEnv.base, OcrTestEnv.base, "1", false, OCREngine::runningUrl));
    Row search = rows.get(0);
    assertEquals(List.of(OCRType.bitdoctor, OCRType.tesseract), search.engines().stream().map(OcrRouteInfo.Engine::type).toList());
    assertEquals(List.of(new OcrRouteInfo.Note(NoteKind.UNKNOWN_AS_TESSERACT, "foo")), search.notes());
    assertEquals(OCRType.tesseract, rows.get(1).engines().getFirst().type());
    assertEquals(List.of(NoteKind.WATCH_NOT_BITDOCTOR), rows.get(1).notes().stream().map(OcrRouteInfo.Note::kind).toList());
    assertTrue(rows.get(2).engines().isEmpty());
    assertEquals(NoteKind.FALLBACK_INVALID, rows.get(2).notes().get(1).kind());
    OcrRouteInfo.Engine bus = rows.get(3).engines().getFirst();
    assertEquals(OCRType.selvas, bus.type());
    assertEquals(OcrTestEnv.base + "/v1/common/ocr/ocr-batch", bus.configuredUrl());

    // With paddle selected everywhere and the same base URL for both connects, the first engine
    // needs no restart.
    Row paddle = OcrRouteInfo.build(new OcrRouteInfo.Inputs("paddle", null, "paddle", null, true,
        "paddle", null, OcrTestEnv.base, OcrTestEnv.base, "1", false, OCREngine::runningUrl)).get(0);
    assertFalse(paddle.engines().getFirst().restartNeeded());
    // The watch-mode check ignores case and surrounding spaces.
    assertTrue(OcrRules.isBitDoctorWatchMode(" BITDOCTOR "));
  }
}
