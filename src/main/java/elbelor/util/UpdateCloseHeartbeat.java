package elbelor.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 대상 프로그램의 종료 대기 하트비트.
 *
 * <p>동작 중에는 {@code periodMs} 마다 핸드셰이크 상태를 {@code WAITING} 으로 다시 기록한다.
 * 매 tick 마다 FX 스레드에 응답 요청을 보내고, FX 스레드가 {@link #FX_STALL_LIMIT_MS} 넘게
 * 응답하지 않으면 기록을 멈춘다.</p>
 */
public final class UpdateCloseHeartbeat {
    private static final Logger log = LoggerFactory.getLogger(UpdateCloseHeartbeat.class);

    /** 기본 하트비트 주기. */
    public static final long HEARTBEAT_MS = 5_000L;

    /** FX 스레드 무응답 허용 한계 — 넘으면 상태를 기록하지 않는다. */
    public static final long FX_STALL_LIMIT_MS = 120_000L;

    private final UpdateCloseHandshake handshake;
    /** FX 스레드 실행기 (기본은 Platform.runLater, 테스트는 즉시 실행 등으로 주입). */
    private final Consumer<Runnable> fxRunner;
    private final long periodMs;

    private final Object lock = new Object();
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    /** FX 스레드가 마지막으로 응답한 시각 ms — 백그라운드 스레드에서 읽으므로 volatile. */
    private volatile long lastFxPing;
    private boolean beating;

    /** Platform.runLater 와 기본 주기를 쓰는 하트비트. */
    public UpdateCloseHeartbeat(UpdateCloseHandshake handshake) {
        // Platform.runLater throws when the FX runtime is not running. beat catches that, pings
        // stop, and writes end after FX_STALL_LIMIT_MS.
        this(handshake, Platform::runLater, HEARTBEAT_MS);
    }

    /** fxRunner 와 하트비트 주기 주입. */
    UpdateCloseHeartbeat(UpdateCloseHandshake handshake, Consumer<Runnable> fxRunner, long periodMs) {
        this.handshake = handshake;
        this.fxRunner = fxRunner;
        this.periodMs = periodMs;
    }

    /**
     * 상태를 기록해도 되는지 판정.
     *
     * @param nowMs      현재시각 ms
     * @param lastFxPing 마지막 FX 응답 시각 ms
     * @return FX 무응답 시간이 {@link #FX_STALL_LIMIT_MS} 이내이면 true
     */
    public static boolean shouldBeat(long nowMs, long lastFxPing) {
        // Inclusive: with last ping 10000, a beat at 130000 still writes and one at 130001 does
        // not. A ping time later than nowMs also passes.
        return nowMs - lastFxPing <= FX_STALL_LIMIT_MS;
    }

    /** 하트비트 시작. 이미 동작 중이면 무동작. */
    public void start() {
        synchronized (lock) {
            if (beating) {
                return;
            }
            beating = true;
            // 시작 시점을 FX 응답 시각으로 간주
            lastFxPing = System.currentTimeMillis();
            if (executor == null) {
                // One daemon thread: beats never overlap, and the thread does not keep the JVM
                // alive.
                executor = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "UpdateClose-Heartbeat");
                    t.setDaemon(true);
                    return t;
                });
            }
            // The first WAITING write happens one period after start, not immediately.
            future = executor.scheduleAtFixedRate(this::beat,
                    periodMs, periodMs, TimeUnit.MILLISECONDS);
        }
    }

    /** 하트비트 중지. executor 는 다음 start 를 위해 유지한다. */
    public void stop() {
        synchronized (lock) {
            beating = false;
            if (future != null) {
                // cancel(false) does not interrupt a running beat. Because beat writes under the
                // same lock, no write starts after stop returns.
                future.cancel(false);
                future = null;
            }
        }
    }

    public boolean isBeating() {
        synchronized (lock) {
            return beating;
        }
    }

    /**
     * 하트비트 1회 — FX 스레드에 응답 요청을 보내고, 동작 중이며 FX 가 멈추지 않았으면
     * 상태를 {@code WAITING} 으로 기록한다.
     */
    public void beat() {
        try {
            // The ping is answered asynchronously, so the check below uses replies to earlier
            // ticks, not this one.
            fxRunner.accept(() -> lastFxPing = System.currentTimeMillis());
        } catch (RuntimeException e) {
            log.debug("[Update] 생존 신호 FX 응답 요청 실패: {}", e.getMessage());
        }
        synchronized (lock) {
            if (!beating) {
                return;
            }
            if (!shouldBeat(System.currentTimeMillis(), lastFxPing)) {
                return;
            }
            handshake.writeState(UpdateCloseHandshake.State.WAITING);
        }
    }
}
