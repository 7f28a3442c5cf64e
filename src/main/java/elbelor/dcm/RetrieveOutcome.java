package elbelor.dcm;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.NoPresentationContextException;

/**
 * C-GET / C-MOVE 수신(QR) 결과. DIMSE 응답 카운터와 연결 상태를 받기 방식과 무관한
 * 의미 분류로 접는다. UI 프레임워크에 의존하지 않는다.
 */
public record RetrieveOutcome(RetrieveOutcome.Kind kind, int received, int expected, int failed, int status,
    String detail) {

    /** 이상 종료 상세 토큰. */
    public static final String DETAIL_NO_CONTEXT = "no-presentation-context";
    public static final String DETAIL_LOCAL_PORT_BUSY = "local-port-busy";
    public static final String DETAIL_TIMEOUT = "timeout";
    public static final String DETAIL_UNEXPECTED = "unexpected";

    /** 수신 방식. */
    public enum Protocol { GET, MOVE }

    /** 수신 종료 분류. */
    public enum Kind {
        /** 전부 수신. */
        SUCCESS,
        /** 일부만 수신. */
        PARTIAL,
        /** 대상 없음. */
        NO_IMAGES,
        /** PACS 가 이동 대상(destination)을 모름. */
        DEST_UNKNOWN,
        /** PACS 가 거절하거나 실패로 응답함. */
        PACS_REFUSED,
        /** PACS 는 보냈다고 보고했지만 받은 파일이 없음(C-MOVE). */
        SENT_NOT_RECEIVED,
        /** 연결 실패 또는 최종 응답 없이 끝남. */
        CONNECT_FAILED,
        /** 사용자 중단. */
        CANCELLED
    }

    /**
     * DIMSE 진행 카운터 누적부 — PACS 의 C-GET-RSP / C-MOVE-RSP 를 한 곳에서 파싱한다.
     * 각 필드의 -1 은 "PACS 가 보내지 않음".
     */
    public static final class Stats {
        public volatile boolean connected;
        public volatile boolean finalReceived;
        public volatile int status = -1;
        public volatile int completed = -1;
        public volatile int failed = -1;
        public volatile int warning = -1;
        public volatile int remaining = -1;
        /** 이 연결에서 수신해 기록한 파일 수. */
        public volatile int received;
        public volatile Throwable error;
        /** 사용자가 중단했는지. */
        public volatile boolean userCancelled;
        /** 무활동 시간 초과로 중단했는지. */
        public volatile boolean idleTimedOut;

        public void record(Attributes cmd) {
            // A missing Status is read as -1, which is not pending, so such a response is treated
            // as final.
            int st = cmd.getInt(org.dcm4che3.data.Tag.Status, -1);
            this.status = st;
            // Passing the current value as the default keeps the previous counter when this
            // response omits it.
            this.completed = cmd.getInt(org.dcm4che3.data.Tag.NumberOfCompletedSuboperations, completed);
            this.failed = cmd.getInt(org.dcm4che3.data.Tag.NumberOfFailedSuboperations, failed);
            this.warning = cmd.getInt(org.dcm4che3.data.Tag.NumberOfWarningSuboperations, warning);
            if (st == 0xFF00 || st == 0xFF01) {
                // Remaining is only updated on pending responses. expectedOf() ignores it once the
                // final response has arrived.
                this.remaining = cmd.getInt(org.dcm4che3.data.Tag.NumberOfRemainingSuboperations, remaining);
            } else {
                this.finalReceived = true;
            }
        }
    }

    private static int nn(int v) {
        return Math.max(v, 0); // unknown(-1) 은 0 으로 계산
    }

    /**
     * PACS 가 보고한 서브오퍼레이션 총량 추정. 보고된 카운터를 합하고, 최종 응답 전이면
     * remaining 도 더한다. 받은 수보다 작지 않다. 보고된 카운터가 하나도 없으면 -1(총량 불명).
     */
    static int expectedOf(Stats s) {
        if (s.completed < 0 && s.failed < 0 && s.warning < 0 && s.remaining < 0) {
            return -1;
        }
        // Example: completed 3, warning 1, failed 0 and remaining 4 before the final response
        // gives 8. If 10 files were received, the result is 10.
        int sum = nn(s.completed) + nn(s.warning) + nn(s.failed)
            + (s.finalReceived ? 0 : nn(s.remaining));
        return Math.max(sum, s.received); // 받은 수보다 적지 않음
    }

    private static RetrieveOutcome of(Kind kind, Stats s, String detail) {
        int expected = expectedOf(s);
        // This is derived from the estimate, not from the PACS failed count. Expected 8 with 5
        // received gives 3.
        int failed = (expected < 0) ? -1 : Math.max(expected - s.received, 0);
        // An explicit detail wins. An idle timeout counts only when no final response came;
        // otherwise the error message is used, which may be null.
        String d = detail != null ? detail : (s.idleTimedOut && !s.finalReceived ? DETAIL_TIMEOUT
            : (s.error != null ? s.error.getMessage() : null));
        return new RetrieveOutcome(kind, s.received, expected, failed,
            s.finalReceived ? s.status : -1, d);
    }

    /**
     * 수신 결과를 분류한다. 분기 순서가 핵심: 사용자 중단을 가장 먼저 잡는다.
     */
    public static RetrieveOutcome classify(Protocol protocol, Stats s) {
        // Cancellation covers the user flag, an interrupt, or a final 0xFE00 (Cancel) status.
        if (s.userCancelled || s.error instanceof InterruptedException
                || (s.finalReceived && s.status == 0xFE00)) {
            return of(Kind.CANCELLED, s, null);
        }
        // This is checked before connected, so a context rejection reports PACS_REFUSED rather
        // than CONNECT_FAILED.
        if (s.error instanceof NoPresentationContextException) {
            return of(Kind.PACS_REFUSED, s, DETAIL_NO_CONTEXT);
        }
        if (!s.connected) {
            // 연결 전 실패
            return of(Kind.CONNECT_FAILED, s, null);
        }
        if (s.received > 0) {
            // SUCCESS needs a final status of 0, no reported failures, and received files that
            // cover completed plus warning. With completed 5 and received 4 this is PARTIAL.
            boolean complete = s.finalReceived && s.status == 0 && s.failed <= 0
                && s.received >= nn(s.completed) + nn(s.warning);
            return of(complete ? Kind.SUCCESS : Kind.PARTIAL, s, null);
        }
        if (s.finalReceived && s.status == 0xA801) {
            return of(Kind.DEST_UNKNOWN, s, null);
        }
        // 받은 파일이 없는데 PACS 가 실패를 세었거나 서브오퍼레이션을 수행하지 못했다고 응답함
        boolean sentOrTried = s.failed > 0 || (s.finalReceived && s.status == 0xA702);
        // For MOVE, any completed or warning count without local files means the PACS sent them
        // elsewhere or they never arrived. GET only reaches PACS_REFUSED on failures or 0xA702.
        if (protocol == Protocol.MOVE && (sentOrTried || nn(s.completed) + nn(s.warning) > 0)) {
            // PACS 는 보냈다(또는 시도했다)고 보고했지만 받은 파일이 없다
            return of(Kind.SENT_NOT_RECEIVED, s, null);
        }
        if (protocol == Protocol.GET && sentOrTried) {
            return of(Kind.PACS_REFUSED, s, null);
        }
        if (s.finalReceived && s.status != 0) {
            return of(Kind.PACS_REFUSED, s, null);
        }
        // Reaching this line implies a final status of 0 (non-zero was handled above) and no
        // counted sub-operations.
        if (s.finalReceived && nn(s.completed) + nn(s.warning) == 0 && s.failed <= 0) {
            return of(Kind.NO_IMAGES, s, null);
        }
        if (!s.finalReceived) {
            return of(Kind.CONNECT_FAILED, s, null); // 최종 응답도 수신도 없이 끝남
        }
        // For example, GET with a final status of 0 and completed above 0 but nothing received
        // ends here.
        return of(Kind.PACS_REFUSED, s, DETAIL_UNEXPECTED);
    }
}
