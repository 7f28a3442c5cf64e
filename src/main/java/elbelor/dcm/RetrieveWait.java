package elbelor.dcm;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSPHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C-GET / C-MOVE 응답 처리기. 최종 응답이나 연결 종료까지 기다리면서 진행률을 알리고,
 * 사용자가 취소하면 C-CANCEL 을 보낸다. 취소 뒤 유예 시간 안에 끝나지 않거나 PACS 활동이
 * 일정 시간 없으면 연결을 끊는다.
 */
public class RetrieveWait extends DimseRSPHandler {

    private static final Logger log = LoggerFactory.getLogger(RetrieveWait.class);
    public static final long IDLE_LIMIT_MS = 120_000;
    public static final long CANCEL_GRACE_MS = 10_000;

    /**
     * The poll interval bounds how late progress, cancellation and timeouts are noticed, up to
     * about 500 ms.
     */
    private static final long POLL_MS = 500L;

    /** 응답에서 읽은 진행 카운터와 종료 상태. */
    private final RetrieveOutcome.Stats stats;

    /** DIMSE 응답과 파일 기록마다 갱신되는 활동 시각. */
    private final ActivityClock activity;

    /** 대기 중 진행률을 받고 취소 여부를 돌려주는 콜백. */
    @FunctionalInterface public interface Progress {
        /** 진행률을 알린다(total 이 0 이면 총량 불명). 계속하려면 true, 취소하려면 false. */
        boolean update(int done, int total);

        /** 아무것도 표시하지 않고 항상 계속한다. */
        Progress NONE = (d, t) -> true;
    }

    private final CountDownLatch finished = new CountDownLatch(1);

    public RetrieveWait(int msgId, RetrieveOutcome.Stats stats, ActivityClock activity) {
        super(msgId);
        this.stats = stats;
        this.activity = activity;
    }

    /**
     * 응답마다 활동 시각과 카운터를 갱신하고, 최종 응답이면 대기를 끝낸다.
     */
    @Override
    public synchronized void onDimseRSP(Association as, Attributes cmd, Attributes data) {
        super.onDimseRSP(as, cmd, data);
        activity.touch();
        stats.record(cmd);
        // Pending responses only update counters. Only a final one releases the wait.
        if (stats.finalReceived) {
            finished.countDown();
        }
    }

    // 연결이 닫히면 최종 응답 없이도 대기를 끝낸다.
    @Override
    public synchronized void onClose(Association as) {
        super.onClose(as);
        // Releases the wait without a final response. classify() then sees finalReceived false.
        finished.countDown();
    }

    /**
     * 최종 응답이나 연결 종료까지 기다린다. 취소 뒤 {@code cancelGraceMs} 안에 끝나지 않거나
     * {@code idleLimitMs} 동안 활동이 없으면 연결을 끊는다. 예외로 빠져나올 때도 아직 끝나지
     * 않았으면 연결을 끊는다.
     *
     * @param progress      진행률 콜백. false 를 돌려주면 C-CANCEL 을 보낸다
     * @param received      지금까지 받아 기록한 파일 수
     * @param idleLimitMs   이 시간 동안 활동이 없으면 중단
     * @param cancelGraceMs 취소 뒤 이 시간 안에 끝나지 않으면 중단
     */
    public void await(Association as, Progress progress, IntSupplier received, long idleLimitMs, long cancelGraceMs)
    throws InterruptedException {
        // -1 means no cancel has been sent. After a cancel, progress is no longer reported.
        long cancelSentAt = -1;
        boolean loopEnded = false;
        try {
            for (;;) {
                if (finished.await(POLL_MS, TimeUnit.MILLISECONDS)) break;

                int reported = nn(stats.completed) + nn(stats.failed) + nn(stats.warning);
                // The total is known only while the PACS reports remaining. Example: completed 3,
                // failed 1 and remaining 6 give 10. 0 tells the callback the total is unknown.
                int total = stats.remaining >= 0 ? reported + stats.remaining : 0;
                // Locally written files can run ahead of the counters between responses, so the
                // larger value is used, capped at the total.
                int done = Math.max(reported, received.getAsInt());
                if (total > 0) done = Math.min(done, total);

                if (cancelSentAt < 0) {
                    if (!progress.update(done, total)) {
                        // Set before sending, so the outcome is CANCELLED even if the C-CANCEL
                        // fails to send.
                        stats.userCancelled = true;
                        cancelSentAt = System.currentTimeMillis();
                        try {
                            cancel(as);
                            log.info("[QR] 받기 취소 요청(C-CANCEL) 보냄");
                        } catch (IOException e) {
                            log.debug("[QR] C-CANCEL 보내기 실패: {}", e.getMessage());
                        }
                    }
                }

                boolean aborted = false;
                synchronized (this) {
                    // This re-check under the same lock as onDimseRSP and onClose keeps a retrieve
                    // that has just finished from being aborted.
                    if (finished.getCount() == 0) break;
                    long now = System.currentTimeMillis();
                    // The grace period runs from the cancel and is checked before idleness, so a
                    // late cancel does not set idleTimedOut.
                    if (cancelSentAt >= 0 && now - cancelSentAt >= cancelGraceMs) {
                        log.warn("[QR] 취소 뒤 {}ms 안에 PACS 가 끝내지 않아 연결을 끊음",
                            cancelGraceMs);
                        aborted = true;
                    } else if (now - activity.last() >= idleLimitMs) {
                        log.warn("[QR] {}ms 동안 PACS 활동이 없어 받기를 멈춤", idleLimitMs);
                        stats.idleTimedOut = true;
                        aborted = true;
                    }
                }
                if (aborted) {
                	as.abort();
                	break;
                }
            }
            loopEnded = true;
        } finally {
			// loopEnded is false only when an exception left the loop. Aborting then keeps the
			// association from being left open.
			if (!loopEnded && finished.getCount() != 0) {
			    log.warn("[QR] 받기 대기가 예외로 끝나 연결을 끊음");
			    as.abort();
			}
        }

        // Gives onClose up to 2 s after an abort. The result is ignored, and an interrupt here
        // propagates.
        finished.await(2, TimeUnit.SECONDS);
    }

    /** 마지막 수신 활동 시각. 파일을 쓰는 동안에도 갱신되도록 출력 스트림을 감쌀 수 있다. */
    public static final class ActivityClock {

        /**
         * Starts at construction, so with no activity the idle limit counts from creation.
         */
        private final AtomicLong last = new AtomicLong(System.currentTimeMillis());

        /** 지금을 마지막 활동 시각으로 기록한다. */
        public void touch() {
            last.set(System.currentTimeMillis());
        }

        public long last() {
            return last.get();
        }

        /** 쓸 때마다 활동 시각을 갱신하는 스트림으로 감싼다. */
        public OutputStream wrap(OutputStream out) {
            return new FilterOutputStream(out) {

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Overridden because FilterOutputStream's default writes byte by byte. Here
                    // the whole chunk is passed on in one call.
                    out.write(b, off, len);
                    // Touched after the write returns, so a write that blocks does not count as
                    // activity until it completes.
                    touch();
                }

                @Override public void write(int b) throws IOException {
                    out.write(b);
                    touch();
                }
            };
        }
    }

    private static int nn(int v) { return Math.max(v, 0); }
}
