package elbelor.mod;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.util.Duration;

import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.fx.MyFxAlert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 세션 만료 처리 핸들러
 *
 * <p>서버 세션 만료/거부를 단일 상태로 관리합니다.
 * 서버가 세션을 받아주지 않으면 여기로 보고하며,
 * 이 핸들러가 만료 처리(안내 토스트 · 전역 로그인 상태 해제 · 재로그인 유도)를 전담합니다.
 *
 * <ul>
 *   <li>단일 진입점: {@link #handleSessionExpired(String)}</li>
 *   <li>중복 알림 차단: {@code alertShowing} 으로 동시 1회만 진입</li>
 *   <li>자동 무음 재취득: 거부 통보({@link #handleServerRejectedSession})가 오면
 *       {@link SessionRefresher} 로 세션 재취득을 먼저 시도하고,
 *       성공 시 만료 처리를 생략, 실패 시 만료 처리로 폴백.
 *       미등록 상태에서는 즉시 만료 처리로 폴백</li>
 *   <li>{@link #resetSuppressed()}: 알림 억제 해제</li>
 * </ul>
 */
public class SessionExpirationHandler {

    private static final SessionExpirationHandler INSTANCE = new SessionExpirationHandler();

    private static final Logger log = LoggerFactory.getLogger(SessionExpirationHandler.class);

    /** 세션 만료 알림이 동시에 뜨지 않도록 하는 단일 게이트 */
    private final AtomicBoolean alertShowing = new AtomicBoolean(false);

    /** true 이면 세션 만료 알림을 띄우지 않음 — 재로그인 취소/실패 후 해제 시까지 */
    private volatile boolean suppressed = false;

    /** 재로그인 콜백 — 호출 전 로그인 다이얼로그 열림 여부를 확인한다. */
    private volatile Runnable reLoginCallback;

    /**
     * 동기 재로그인 콜백 — FX 스레드에서 실행되며 재로그인 성공 여부를 반환한다.
     * {@link #requestReLoginBlocking()} 에서 사용된다.
     */
    private volatile BooleanSupplier syncReLoginCallback;

    /** 로그인 다이얼로그 열림 여부 확인 함수 */
    private volatile BooleanSupplier loginDialogOpenChecker;

    /** 자동 세션 재취득 기구 (미등록이면 즉시 만료 처리) */
    private volatile SessionRefresher sessionRefresher;

    /** 세션 재취득 대기 한계(ms) — 초과 시 만료 처리({@link #handleSessionExpired})로 폴백한다. */
    public static final long SESSION_REFRESH_TIMEOUT_MS = 3000;

    /** 세션 재취득 전용 스레드풀 최대 크기 */
    static final int MAX_REFRESH_THREADS = 4;

    /**
     * 세션 재취득 전용 제한 스레드풀.
     *
     * <ul>
     *   <li>{@link SynchronousQueue}: 최대치를 넘는 제출은 큐잉되지 않고 거부된다
     *       → 만료 처리로 폴백</li>
     *   <li>max {@value #MAX_REFRESH_THREADS}, keepAlive 30s, 데몬 스레드</li>
     * </ul>
     */
    private static final ThreadPoolExecutor REFRESH_EXECUTOR = new ThreadPoolExecutor(
            0, MAX_REFRESH_THREADS, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            r -> {
                // Daemon threads do not hold the JVM open. With a core size of 0, idle threads end
                // after 30 s.
                Thread t = new Thread(r, "session-refresh");
                t.setDaemon(true);
                return t;
            });

    /**
     * 진행 중인 재취득 future. 완료 전에 도착한 거부 통보들은 같은 future 에 합류해
     * 결과를 공유한다.
     */
    private CompletableFuture<Boolean> refreshInFlight;

    /** 대기 중인 재로그인 지연 트랜지션 */
    private PauseTransition pendingReLoginDelay = null;

    /**
     * 재로그인 종료 모니터.
     * releaseAlert(loginSuccess) 가 {@code reLoginCloseSeq} 를 증가시키고 결과를 기록한 뒤
     * notifyAll 한다. 교차 스레드 requestReLoginBlocking 호출자는 같은 모니터로 결과를 받는다.
     */
    private final Object reLoginDoneMonitor = new Object();
    /** 재로그인 종료 일련번호 — 증가 감지로 spurious wake-up 방어 */
    private long reLoginCloseSeq = 0L;
    /** 직전 재로그인의 성공 여부 (seq 증가 시점에 기록) */
    private boolean reLoginLastOutcome = false;

    /** 진행 중 재로그인 결과 대기 상한(ms) — 초과 시 현재 세션 상태로 회수한다. */
    private static final long IN_FLIGHT_RELOGIN_WAIT_MS = 180_000L;

    private SessionExpirationHandler() {}

    public static SessionExpirationHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 재로그인 콜백을 등록합니다.
     *
     * @param callback               재로그인 다이얼로그 표시 콜백
     * @param loginDialogOpenChecker 로그인 다이얼로그 열려있음 확인 함수
     */
    public void setReLoginCallback(Runnable callback, BooleanSupplier loginDialogOpenChecker) {
        this.reLoginCallback = callback;
        this.loginDialogOpenChecker = loginDialogOpenChecker;
    }

    /**
     * 동기 재로그인 콜백을 등록합니다. FX 스레드에서 호출되며 재로그인 성공 여부를 반환해야 한다.
     *
     * @param callback 동기 재로그인 수행 함수
     */
    public void setSyncReLoginCallback(BooleanSupplier callback) {
        this.syncReLoginCallback = callback;
    }

    /**
     * 자동 세션 재취득 기구를 등록합니다.
     *
     * @param refresher 백그라운드에서 호출되는 세션 재취득 함수
     */
    public void setSessionRefresher(SessionRefresher refresher) {
        this.sessionRefresher = refresher;
    }

    /**
     * 서버가 세션을 거부했다는 통보를 처리합니다.
     *
     * <p>즉시 만료 처리 대신 무음 재취득을 먼저 시도한다. 재취득에 성공하면 만료 처리를
     * 생략하고, 실패·타임아웃({@value #SESSION_REFRESH_TIMEOUT_MS}ms)·스레드풀 포화 시에는
     * {@link #handleSessionExpired} 로 폴백한다.
     *
     * @param reason                거부 사유 (로그용)
     * @param rejectedSessionId     거부된 요청 세션 식별자
     */
    public void handleServerRejectedSession(String reason, String rejectedSessionId) {
        // Read the volatile field once so the null check and the refresh call use the same
        // refresher.
        SessionRefresher refresher = sessionRefresher;
        // 재취득기 미등록 / 억제 중 / 알림 진행 중 / NO_SERVER 이면 즉시 만료 처리로 폴백
        if (refresher == null || suppressed || alertShowing.get()
                || Global.getInstance().isNoServer()) {
            handleSessionExpired(reason);
            return;
        }

        CompletableFuture<Boolean> future;
        synchronized (this) {
            // 이미 재취득 중이면 새로 시작하지 않고 그 결과에 합류
            if (refreshInFlight == null || refreshInFlight.isDone()) {
                AtomicBoolean timedOut = new AtomicBoolean(false);
                // 재취득 기구가 계속 진행할지 확인하는 용도 — 결과 확정 후나 알림 진행 중이면 false
                BooleanSupplier stillWanted = () -> !timedOut.get() && !alertShowing.get();
                CompletableFuture<Boolean> started;
                try {
                    started = CompletableFuture.supplyAsync(
                            () -> refresher.refresh(rejectedSessionId, stillWanted),
                            REFRESH_EXECUTOR);
                } catch (RejectedExecutionException e) {
                    log.warn("세션 재취득 스레드가 모두 사용 중(응답 없는 재취득) — 세션 만료로 처리");
                    // A full pool is treated like a failed refresh, so every joiner falls back to
                    // expiry.
                    started = CompletableFuture.completedFuture(false);
                }
                // completeOnTimeout only settles the future with false after 3000 ms. It does not
                // stop the refresh, which keeps holding a thread until refresh returns. Four such
                // hung refreshes fill the pool, and later rejections fall back to expiry at once.
                refreshInFlight = started
                        .completeOnTimeout(false, SESSION_REFRESH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .exceptionally(cause -> {
                            log.warn("세션 재취득 실패 — 세션 만료로 처리: {}", cause.toString());
                            return false;
                        });
                // Runs after any outcome (success, timeout or failure), so stillWanted turns false
                // once the shared result is settled. A refresher that ignores it keeps its pool
                // thread busy.
                refreshInFlight.thenRun(() -> timedOut.set(true));
            }
            future = refreshInFlight;
        }
        // This may run on the pool thread, on the timeout thread, or on the caller when the future
        // is already done. handleSessionExpired does its UI work through Platform.runLater, so any
        // thread will do.
        future.thenAccept(ok -> {
            if (Boolean.TRUE.equals(ok)) {
                log.info("서버 세션 거부 — 본체의 현재 세션으로 교체해 만료 처리 생략 - 원인: {}", reason);
            } else {
                handleSessionExpired(reason);
            }
        });
    }

    /**
     * 동기 재로그인을 요청하고 결과를 기다립니다.
     *
     * <p>이미 진행 중인 재로그인이 있으면 새 다이얼로그를 열지 않고 그 결과를 기다린다.
     * 그렇지 않으면 동기 재로그인 콜백을 FX 스레드에서 실행하고 완료까지 대기한다.
     * 콜백 실행이 예외로 중단되면 전역 로그인 상태로 결과를 판정한다.
     *
     * @return 재로그인 성공 시 true, 실패/취소/NO_SERVER/콜백 미등록 시 false
     */
    public boolean requestReLoginBlocking() {
        // 통신 자체가 없는 로컬 세션(NO_SERVER)은 재로그인할 서버가 없음
        if (Global.getInstance().isNoServer()) {
            return false;
        }
        if (syncReLoginCallback == null) {
            log.warn("동기 재로그인 콜백 미등록 - 재로그인 요청 불가");
            return false;
        }
        // An explicit request clears suppression left over from an earlier cancel or failure.
        resetSuppressed();

        // 이미 진행 중인 재로그인이 있으면 새 다이얼로그를 열지 않고 그 결과를 공유한다
        long seqAtEntry;
        // Take the snapshot before the CAS so that an episode closing between here and the wait
        // still shows up as a changed sequence number.
        synchronized (reLoginDoneMonitor) {
            seqAtEntry = reLoginCloseSeq;
        }
        // If the CAS fails, another episode owns the gate. Open no second dialog and wait for that
        // one instead.
        if (!alertShowing.compareAndSet(false, true)) {
            log.info("[Login] 진행 중 재로그인 에피소드 존재 - 새 다이얼로그 대신 결과 대기");
            return awaitInFlightReLogin(seqAtEntry);
        }
        // 이 시점부터 게이트는 이 호출이 점유 — releaseAlert 가 seq 증가로 종료를 알린다
        long ownedSeq;
        synchronized (reLoginDoneMonitor) {
            ownedSeq = reLoginCloseSeq;
        }

        // Arrays let the lambda hand back results. completed tells a callback that returned false
        // apart from one that threw. FutureTask.get makes the FX thread's writes visible here.
        boolean[] holder = {false};
        boolean[] completed = {false};
        Runnable task = () -> {
            holder[0] = syncReLoginCallback.getAsBoolean();
            completed[0] = true;
        };
        try {
            if (Platform.isFxApplicationThread()) {
                // On the FX thread, run the task directly, because runLater followed by get would
                // wait on the thread that is blocked.
                task.run();
            } else {
                FutureTask<Void> futureTask = new FutureTask<>(task, null);
                Platform.runLater(futureTask);
                // Exceptions thrown by the callback arrive wrapped in ExecutionException and are
                // caught below.
                // Keep waiting while the dialog is open even if interrupted, then restore the flag.
                boolean interrupted = false;
                try {
                    while (true) {
                        try {
                            futureTask.get();
                            break;
                        } catch (InterruptedException ie) {
                            interrupted = true;
                        }
                    }
                } finally {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (Exception e) {
            log.error("동기 재로그인 콜백 실행 실패 - 권위 세션 상태로 결과 보정", e);
        } finally {
            // 콜백이 게이트를 해제하지 않았으면 누수 방지를 위해 직접 해제
            boolean released;
            synchronized (reLoginDoneMonitor) {
                released = reLoginCloseSeq != ownedSeq;
            }
            if (!released) {
                log.warn("[Login] 동기 재로그인 게이트 미해제 감지 - 누수 방지 위해 직접 해제");
                releaseAlert(Global.getInstance().getLoginUsr() != null);
            }
        }
        if (completed[0]) {
            return holder[0];
        }
        // 콜백 결과가 없으면 전역 로그인 상태로 판정
        boolean reEstablished = Global.getInstance().getLoginUsr() != null;
        log.warn("동기 재로그인 결과 미회수(예외 중단) - 권위 상태 판정: {}",
                reEstablished ? "세션 복원됨" : "미복원");
        return reEstablished;
    }

    /**
     * 진행 중인 재로그인의 종료를 기다려 결과를 돌려줍니다.
     *
     * <p>FX 스레드에서는 대기하지 않고 현재 로그인 상태를 반환한다.
     *
     * @param seqAtEntry 진입 시점의 재로그인 종료 일련번호 스냅샷
     * @return 대기한 재로그인의 결과, 판정 불가·시간 초과·인터럽트 시 현재 로그인 상태
     */
    private boolean awaitInFlightReLogin(long seqAtEntry) {
        // FX 스레드를 차단하면 재로그인이 끝날 수 없으므로 대기하지 않는다
        if (Platform.isFxApplicationThread()) {
            return Global.getInstance().getLoginUsr() != null;
        }
        long deadlineMs = System.currentTimeMillis() + IN_FLIGHT_RELOGIN_WAIT_MS;
        synchronized (reLoginDoneMonitor) {
            // The loop ends either when the sequence number changes or when the gate is dropped
            // without a result (abandonEpisodeGate). Spurious wake-ups fail both tests and wait
            // again.
            while (reLoginCloseSeq == seqAtEntry && alertShowing.get()) {
                long remain = deadlineMs - System.currentTimeMillis();
                if (remain <= 0) {
                    log.warn("[Login] 진행 중 재로그인 에피소드 대기 시간 초과 - 현재 세션 상태로 회수");
                    return Global.getInstance().getLoginUsr() != null;
                }
                try {
                    reLoginDoneMonitor.wait(remain);
                } catch (InterruptedException ie) {
                    // Restore the interrupt flag for the caller.
                    Thread.currentThread().interrupt();
                    return Global.getInstance().getLoginUsr() != null;
                }
            }
            // seq 가 정확히 하나 증가했으면 기다린 재로그인의 결과를 그대로 사용
            if (reLoginCloseSeq == seqAtEntry + 1) {
                log.info("[Login] 진행 중 재로그인 결과 회수: {}",
                        reLoginLastOutcome ? "세션 복원됨" : "미복원");
                return reLoginLastOutcome;
            }
            boolean ok = Global.getInstance().getLoginUsr() != null;
            log.info("[Login] 진행 중 재로그인(권위 상태) 결과 회수: {}",
                    ok ? "세션 복원됨" : "미복원");
            return ok;
        }
    }

    /**
     * 재로그인 종료 후 알림 게이트를 해제합니다.
     * 로그인 성공 시 억제 플래그를 초기화하고, 실패/취소 시 이후 세션 만료 알림을 억제한다.
     * 결과를 기록하고 종료 일련번호를 증가시켜 대기 중인 스레드를 깨운다.
     *
     * @param loginSuccess 로그인 성공 여부
     */
    public void releaseAlert(boolean loginSuccess) {
        // Set suppression before opening the gate, so that an expiry racing in right after sees
        // it.
        if (!loginSuccess) {
            suppressed = true;
            log.info("재로그인 실패/취소 - 이후 세션 만료 알림 억제 (수동 로그인 시 해제됨)");
        } else {
            suppressed = false;
        }
        alertShowing.set(false);
        synchronized (reLoginDoneMonitor) {
            reLoginLastOutcome = loginSuccess;
            reLoginCloseSeq++;
            reLoginDoneMonitor.notifyAll();
        }
    }

    /**
     * 재로그인 결과 없이 에피소드를 끝냅니다 — 게이트를 해제하고 대기 중인 스레드를 깨운다.
     * 종료 일련번호는 증가시키지 않으므로 대기자는 현재 로그인 상태로 결과를 판정한다.
     */
    private void abandonEpisodeGate() {
        alertShowing.set(false);
        synchronized (reLoginDoneMonitor) {
            reLoginDoneMonitor.notifyAll();
        }
    }

    /** 1초 지연 후 재로그인 콜백을 실행하도록 예약합니다. */
    private void scheduleReLoginCallback() {
        // Called only from FX-thread code, so pendingReLoginDelay is only touched on the FX
        // thread.
        pendingReLoginDelay = new PauseTransition(Duration.seconds(1));
        pendingReLoginDelay.setOnFinished(event -> {
            pendingReLoginDelay = null;
            // Queue the callback as its own FX event instead of running it inside the transition's
            // finish handler.
            Platform.runLater(this::runReLoginCallbackAfterDelay);
        });
        pendingReLoginDelay.play();
    }

    /**
     * 지연 후 FX 스레드에서 재로그인 콜백을 실행합니다.
     *
     * <p>로그인 다이얼로그가 이미 열려 있거나 콜백이 없으면 게이트만 해제한다.
     * 콜백이 예외를 던지면 알림을 억제하고 게이트를 해제한다.
     */
    private void runReLoginCallbackAfterDelay() {
        // Check again after the delay, since a login dialog may have opened in the meantime.
        if (loginDialogOpenChecker != null && loginDialogOpenChecker.getAsBoolean()) {
            log.debug("로그인 다이얼로그가 이미 열려있음 - 재로그인 다이얼로그 생략");
            abandonEpisodeGate();
            return;
        }
        Runnable callback = reLoginCallback;
        if (callback == null) {
            abandonEpisodeGate();
            return;
        }
        try {
            // On a normal return the gate stays held. Only releaseAlert, called from the login
            // flow, ends the episode.
            callback.run();
        } catch (Throwable ex) {
            log.error("재로그인 콜백 실행 중 예외 발생", ex);
            // Suppress further alerts so that a callback that keeps throwing does not fire again
            // on every expiry.
            suppressed = true;
            abandonEpisodeGate();
        }
    }

    /** 세션 만료 알림 억제 플래그를 초기화합니다. */
    public void resetSuppressed() {
        if (suppressed) {
            suppressed = false;
            log.info("세션 만료 알림 억제 해제됨");
        }
    }

    /**
     * 세션 만료 처리를 수행합니다.
     *
     * <p>NO_SERVER 또는 억제 상태면 무시하고, 이미 처리 중이면 새로 진입하지 않는다.
     * FX 스레드에서 전역 로그인 사용자를 해제하고 안내 토스트를 띄운 뒤,
     * 재로그인 콜백이 있으면 지연 실행을 예약한다.
     *
     * @param reason 세션 만료 원인 (로그용)
     */
    public void handleSessionExpired(String reason) {
        if (Global.getInstance().isNoServer()) {
            log.trace("세션 만료 감지 무시 (NO_SERVER 로컬 세션) - 원인: {}", reason);
            return;
        }
        if (suppressed) {
            log.trace("세션 만료 감지 무시 (억제 상태) - 원인: {}", reason);
            return;
        }
        // Only the caller that wins the CAS goes on. Every path after this must end in
        // releaseAlert or abandonEpisodeGate, or later expiries are dropped.
        if (!alertShowing.compareAndSet(false, true)) {
            return; // 이미 만료 처리 진행 중
        }

        log.warn("세션 만료 감지 - 원인: {}", reason);

        Platform.runLater(() -> {
            if (loginDialogOpenChecker != null && loginDialogOpenChecker.getAsBoolean()) {
                log.debug("로그인 다이얼로그가 이미 열려있음 - 세션 만료 안내 생략");
                abandonEpisodeGate();
                return;
            }
            try {
                // The user is cleared before the toast, so waiters that judge by login state see a
                // logged-out session from here on.
                Global.getInstance().setLoginUsr(null);
                MyFxAlert.showToast(I18nUtil.get("login.sessionExpired"),
                        3, Pos.TOP_CENTER, Alert.AlertType.WARNING);
                if (reLoginCallback != null) {
                    scheduleReLoginCallback();
                } else {
                    abandonEpisodeGate();
                }
            } catch (Throwable t) {
                // 처리 중 오류가 나도 게이트가 잠긴 채 남지 않도록 해제
                log.error("세션 만료 처리 중 오류 발생 — alertShowing 강제 해제", t);
                if (reLoginCallback == null) {
                    abandonEpisodeGate();
                } else {
                    // With a callback present, a failure here also suppresses later alerts until a
                    // login or resetSuppressed.
                    suppressed = true;
                    abandonEpisodeGate();
                }
            }
        });
    }

    /** 서버 세션 재취득기 */
    @FunctionalInterface
    public interface SessionRefresher {
        /**
         * 거부된 세션을 대신할 현재 세션을 무음으로 재취득한다. 백그라운드 스레드에서 호출된다.
         *
         * @param rejectedSessionId     거부된 요청 세션 식별자
         * @param stillWanted           false 면 호출측이 이미 결과를 확정했거나 만료 처리 중이므로
         *                              재취득을 중단해도 된다
         * @return 재취득 성공 여부 (true 면 호출측은 만료 처리를 생략)
         */
        boolean refresh(String rejectedSessionId, BooleanSupplier stillWanted);
    }
}
