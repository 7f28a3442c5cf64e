package elbelor.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 업데이트에 의한 플러그인 종료 요청을 처리한다. 감시 스레드가 핸드셰이크의 요청을 감지하면
 * FX 스레드에서 처리를 시도한다:
 *
 * <ul>
 *   <li>요청이 사라졌으면 아무것도 하지 않는다</li>
 *   <li>{@link #markReady} 전이면 {@code CLOSING}을 기록하고 {@code closeBeforeReady}로 종료한다</li>
 *   <li>다른 모달 창({@link #isBlockingModal})이 있으면 {@code WAITING} 기록 + 하트비트를 켜고,
 *       모달이 닫히면 다시 시도한다</li>
 *   <li>확인이 필요하면 확인창을 거치고, 사용자가 취소하면 {@code CANCELLED}를 기록해 창을 유지한다</li>
 *   <li>그 외에는 {@code CLOSING}을 기록하고 {@link Hooks#closeWithoutConfirm()}로 종료한다</li>
 * </ul>
 *
 * <p>동시 실행은 한 번으로 제한한다.</p>
 */
public final class PluginUpdateClose {

    private static final Logger log = LoggerFactory.getLogger(PluginUpdateClose.class);

    // ── 순수 판정 로직 ────────────────────────────────────────────────────────

    /** 보이는 스테이지 중 모달리티가 NONE이 아닌 창이면 true. */
    static boolean isBlockingModal(boolean isShowing, boolean isStage, Modality modality) {
        // A null modality, as given for a non-Stage window, never blocks.
        return isShowing && isStage && modality != null && modality != Modality.NONE;
    }

    // ── 창 관찰(요청 처리 시도 시점 판단용) ───────────────────────────────────

    /** 열려 있는 모달 창들을 관찰한다. */
    interface ModalProbe {
        /** 보이는 창 중 {@link #isBlockingModal} 조건을 충족하는 창이 있으면 true. */
        boolean otherModalOpen();

        /**
         * 현재 열려 있는 모달 중 하나가 닫히면 콜백을 1회 호출한다. 호출 시점에 모달이 없으면
         * 즉시 실행.
         */
        void whenModalClosed(Runnable onClosed);
    }

    /** 업데이트 닫기 진행 중으로 간주하는 시간. */
    public static final long IN_PROGRESS_MS = 60000;

    /** 상시 감시 간격. */
    public static final long WATCH_INTERVAL_MS = 1000;

    /** {@link #install(String)}의 기본 종료 어댑터 — FX 종료 후 System.exit. */
    public static void exitProcess() {
        Platform.exit();
        // System.exit ends the JVM even when non-daemon threads are still running.
        System.exit(0);
    }

    // ── 상태 ─────────────────────────────────────────────────────────────────

    private final String key;
    private final UpdateCloseHandshake handshake;
    private final UpdateCloseHeartbeat heartbeat;
    private final Consumer<Runnable> fx;
    private final ModalProbe modals;
    private final LongSupplier clock;
    private final Runnable closeBeforeReady;

    /**
     * post sets this and it stays set for the whole attempt, including a modal wait and a
     * successful close. It is cleared only on a failed submit, a vanished request, an abandoned
     * retry, a user cancel or an exception.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile Hooks hooks;
    /** 요청 파일을 소비한 뒤에도 updateCloseNow를 유지하는 마감 시각. */
    private volatile long inProgressUntil;
    /** FX 실행 요청이 마지막으로 실패했는지 — 감시 스레드의 재시도 로그 소음 억제용. */
    private volatile boolean lastPostFailed;
    /**
     * This is touched only inside run and retry, which both execute through fx.
     */
    private boolean retryScheduled;

    /**
     * @param key 플러그인 키
     * @param closeBeforeReady 초기화 완료 전의 업데이트 종료 요청을 처리하는 어댑터
     */
    PluginUpdateClose(String key, UpdateCloseHandshake handshake, UpdateCloseHeartbeat heartbeat,
                      Consumer<Runnable> fx, ModalProbe modals, LongSupplier clock,
                      Runnable closeBeforeReady) {
        this.key = key;
        this.handshake = handshake;
        this.heartbeat = heartbeat;
        this.fx = fx;
        this.modals = modals;
        this.clock = clock;
        this.closeBeforeReady = closeBeforeReady;
    }

    // ── 서비스 ───────────────────────────────────────────────────────────────

    private static volatile PluginUpdateClose instance;

    /**
     * 요청 감시를 시작하고 전역 처리기를 설치한다(1회; 이미 설치돼 있으면 기존 객체를 반환).
     * 핸드셰이크 폴더는 launch4j 실행 파일 위치 기준이며, 없으면 작업 폴더로 폴백한다.
     */
    public static synchronized PluginUpdateClose install(String key, Runnable closeBeforeReady) {
        // A second install returns the first instance and ignores its own key and
        // closeBeforeReady.
        if (instance != null) {
            log.warn("[Update] 업데이트 닫기 처리기 중복 설치 무시(key={})", key);
            return instance;
        }
        long pid = ProcessHandle.current().pid();
        Path userDir = Paths.get(System.getProperty("user.dir"));
        Path root = UpdateCloseHandshake.resolveRoot(System.getProperty("launch4j.exefile"), userDir);
        log.info("[Update] 업데이트 닫기 표식 폴더: {} (key={}, pid={}{})", root, key, pid,
                root.equals(userDir) ? ", 작업 폴더 폴백" : "");
        UpdateCloseHandshake hs = UpdateCloseHandshake.forTarget(root, key, pid);
        var p = new PluginUpdateClose(key, hs, new UpdateCloseHeartbeat(hs),
                Platform::runLater, new FxModalProbe(), System::currentTimeMillis,
                closeBeforeReady);
        // The watcher starts before instance is published. Until then markReady, isUpdateClose and
        // requestClose behave as if nothing is installed. A markReady call lost this way leaves
        // hooks null, so a request ends through closeBeforeReady.
        p.startWatcher();
        instance = p;
        return p;
    }

    /** {@link #install(String, Runnable)}의 종료 어댑터 기본값({@link #exitProcess}). */
    public static PluginUpdateClose install(String key) {
        return install(key, PluginUpdateClose::exitProcess);
    }

    /** 초기화 완료를 알리고 플러그인의 종료 처리기를 등록한다. */
    public static void markReady(Hooks h) {
        var p = instance;
        if (p != null) p.ready(h);
    }

    /** 현재 종료가 업데이트 요청에 의한 것인지 여부. */
    public static boolean isUpdateClose() {
        var p = instance;
        return p != null && p.updateCloseNow();
    }

    /** 업데이트 닫기 실행을 요청한다(X 닫기 사유). */
    public static void requestClose() {
        var p = instance;
        if (p != null) p.post("X 닫기");
    }

    void ready(Hooks h) {
        hooks = h;
        log.info("[Update] 업데이트 닫기 준비 완료(key={})", key);
    }

    /** 진행 마감 시각 전이거나 새 요청 파일이 있으면 true. */
    boolean updateCloseNow() {
        return clock.getAsLong() < inProgressUntil || handshake.hasFreshRequest();
    }

    boolean isBusy() { return running.get(); }

    /** 상시 감시 1틱 — 실행 중이 아니고 새 요청이 있으면 실행을 요청한다. */
    void watchTick() {
        if (running.get()) return;
        if (!handshake.hasFreshRequest()) return;
        post("요청 감지");
    }

    /**
     * FX 스레드로 요청 처리 시도를 예약한다(중복 실행은 running 가드로 탈락). 제출이 예외로
     * 거절되면 가드를 되돌려 다음 감시 틱이 다시 시도하게 한다.
     */
    void post(String reason) {
        // Only one attempt is posted at a time. Concurrent calls from the watcher thread and
        // requestClose drop out here.
        if (!running.compareAndSet(false, true)) return;
        if (lastPostFailed) {
            log.debug("[Update] 업데이트 닫기 실행 요청 재시도(key={}, {})", key, reason);
        } else {
            log.info("[Update] 업데이트 닫기 실행 요청(key={}, {})", key, reason);
        }
        try {
            fx.accept(this::run);
            lastPostFailed = false;
        } catch (RuntimeException e) {
            running.set(false);
            // This only lowers the log level of the next attempt to debug.
            lastPostFailed = true;
            log.debug("[Update] FX 실행 요청 실패 — 다음 주기 재시도: {}", e.getMessage());
        }
    }

    /** 요청 처리 시도 본체(FX 스레드). 요청 파일이 이미 사라졌으면 아무것도 하지 않는다. */
    void run() {
        if (!handshake.requestExists()) {
            running.set(false);
            log.info("[Update] 업데이트 요청이 사라져 닫기 안 함(key={})", key);
            return;
        }
        if (hooks == null) {
            // 처리기 등록 전이면 종료로 알리고 곧바로 종료 어댑터를 실행한다.
            handshake.writeState(UpdateCloseHandshake.State.CLOSING);
            log.info("[Update] 준비 전 업데이트 요청 — 종료(key={})", key);
            // running is left set, so no further attempt is posted after this.
            closeBeforeReady.run();
            return;
        }
        runChecked();
    }

    /** 모달이 닫힌 뒤의 재시도 진입점. */
    void retry() {
        retryScheduled = false;
        // 요청이 사라졌고 진행 중도 아니면 모더나이저가 종료·중단된 것으로 보고 정리 후 포기한다.
        if (!handshake.requestExists() && clock.getAsLong() >= inProgressUntil) {
            heartbeat.stop();
            handshake.deleteAll();
            running.set(false);
            log.info("[Update] 업데이트 요청이 사라져(모더나이저 종료·중단) 닫기 재시도 취소(key={})", key);
            return;
        }
        runChecked();
    }

    /** 모달 게이트를 확인한 뒤 종료 처리로 넘어간다. */
    private void runChecked() {
        // 다른 보이는 모달이 있으면 대기(하트비트 켜고 핸드셰이크 기록)
        if (modals.otherModalOpen()) {
            handshake.writeState(UpdateCloseHandshake.State.WAITING);
            heartbeat.start();
            // This keeps a single pending whenModalClosed callback. retry clears the flag before
            // re-checking, so a modal that is still open gets a new callback registered.
            if (!retryScheduled) {
                retryScheduled = true;
                // The retry goes back through fx instead of running inside the window-hidden
                // handler.
                modals.whenModalClosed(() -> fx.accept(this::retry));
            }
            log.info("[Update] 다른 모달 창이 떠 있어 닫힐 때까지 대기(key={})", key);
            return;
        }
        consumeAndClose();
    }

    /** 요청을 소비하고, 필요하면 확인을 거쳐 종료한다. */
    private void consumeAndClose() {
        handshake.deleteRequest();
        // The request file is already deleted, so this deadline keeps updateCloseNow true while
        // closing. If consumed at clock 1000, isUpdateClose stays true until 61000.
        inProgressUntil = clock.getAsLong() + IN_PROGRESS_MS;
        var h = hooks;
        try {
            if (h.needsConfirm()) {
                // 확인창이 떠 있는 동안 하트비트로 대기 중임을 알린다.
                handshake.writeState(UpdateCloseHandshake.State.WAITING);
                heartbeat.start();
                log.info("[Update] 업데이트 요청 — 확인이 필요해 확인창 표시(key={})", key);
                boolean proceed = h.confirmClose();
                heartbeat.stop();
                if (!proceed) {
                    handshake.writeState(UpdateCloseHandshake.State.CANCELLED);
                    // Reset so that isUpdateClose turns false again once the user keeps the
                    // window.
                    inProgressUntil = 0;
                    running.set(false);
                    log.info("[Update] 업데이트 요청 — 사용자가 종료를 취소, 창 유지(key={})", key);
                    return;
                }
            } else {
                // Stops a heartbeat that an earlier WAITING state from runChecked may have left
                // running.
                heartbeat.stop();
            }
            handshake.writeState(UpdateCloseHandshake.State.CLOSING);
            log.info("[Update] 업데이트 요청으로 종료(key={})", key);
            h.closeWithoutConfirm();
        } catch (RuntimeException e) {
            heartbeat.stop();
            inProgressUntil = 0;
            running.set(false);
            log.error("[Update] 업데이트 닫기 처리 실패(key={})", key, e);
            throw e;
        }
    }

    /** 상시 감시용 데몬 스케줄러를 띄운다 — install당 1회. */
    private void startWatcher() {
        ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "UpdateClose-Watch-" + key);
            // Daemon so the watcher never keeps the JVM alive. The executor is never shut down.
            t.setDaemon(true);
            return t;
        });
        // Exceptions are caught here because an uncaught one would suppress every later scheduled
        // run.
        watcher.scheduleWithFixedDelay(() -> {
            try {
                watchTick();
            } catch (RuntimeException e) {
                log.warn("[Update] 업데이트 요청 감시 오류(key={}): {}", key, e.getMessage());
            }
        }, WATCH_INTERVAL_MS, WATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    // ── FX 모달 관찰 구현 ────────────────────────────────────────────────────

    /** FX 창 레지스트리를 직접 훑는 기본 구현(Window.getWindows). */
    static final class FxModalProbe implements ModalProbe {
        @Override
        public boolean otherModalOpen() {
            return !openModals().isEmpty();
        }

        @Override
        public void whenModalClosed(Runnable onClosed) {
            List<Stage> open = openModals();
            if (open.isEmpty()) {
                // When no modal is open, the callback runs at once on the calling thread.
                onClosed.run();
                return;
            }
            var fired = new AtomicBoolean();
            var handlers = new ArrayList<EventHandler<WindowEvent>>();
            for (Stage s : open) {
                EventHandler<WindowEvent> h = ev -> {
                    if (!fired.compareAndSet(false, true)) return;
                    // 첫 닫힘에서 모든 모달의 구독을 해제하고 콜백을 1회만 호출한다.
                    for (int i = 0; i < open.size(); i++) {
                        // handlers was filled in the same order as open, so index i pairs each
                        // stage with its own handler.
                        open.get(i).removeEventHandler(WindowEvent.WINDOW_HIDDEN, handlers.get(i));
                    }
                    onClosed.run();
                };
                handlers.add(h);
                s.addEventHandler(WindowEvent.WINDOW_HIDDEN, h);
            }
        }

        private static List<Stage> openModals() {
            List<Stage> result = new ArrayList<>();
            for (var w : Window.getWindows()) {
                var m = w instanceof Stage s ? s.getModality() : null;
                if (isBlockingModal(w.isShowing(), w instanceof Stage, m)) {
                    result.add((Stage) w);
                }
            }
            return result;
        }
    }

    /** 플러그인이 종료 처리기로 등록하는 동작. */
    public interface Hooks {
        /** 종료 전 확인이 필요하면 true — {@link #confirmClose}가 실행된다. 기본 false. */
        default boolean needsConfirm() {
            return false;
        }

        /**
         * 종료를 확인하는 UI(저장 확인창 등). true면 종료 진행, false면 사용자가 취소해 창을
         * 유지한다. {@link #needsConfirm}이 true일 때만 호출된다.
         */
        default boolean confirmClose() {
            return true;
        }

        /** 확인 없이 플러그인을 종료한다. */
        void closeWithoutConfirm();
    }
}
