package elbelor.dcm;

/**
 * C-GET / C-MOVE 수신(QR) 결과 — 분류 결과와 받은 파일 목록의 한 쌍.
 */
public record RetrieveResult(RetrieveOutcome outcome, java.util.List<java.io.File> files) {
}
