package elbelor.certificate;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signgate 네이티브 자원의 프로세스 수명 관리.
 *
 * 모델:
 *   - Initialize()는 프로세스 수명에 1회. 성공하면 다시 호출하지 않는다.
 *   - 종료 시 lock을 잡아 진행 중 연산을 기다린 뒤, 초기화된 경우에만
 *     Unload → Destroy 순서로 한 번만 정리한다.
 *
 * 초기화 실패 격리:
 *   - Signgate.INSTANCE는 Holder 초기화 시점이 아니라 실제 호출 시점에 로드되므로,
 *     DLL이 없어도 이 클래스의 static 초기화는 실패하지 않고 사용 시점에만 실패한다.
 */
public final class SigngateLifecycle {
	private static final Logger log = LoggerFactory.getLogger(SigngateLifecycle.class);

	public enum InitResult { OK, FAILED, SHUT_DOWN }

	private final IntSupplier initializer;   // 0=성공
	private final Runnable unloader;
	private final Runnable destroyer;
	private final Consumer<Thread> hookRegistrar;

	// 종료 정리 hook의 락 획득·진행 중 연산 대기 상한(ms).
	static final long DEFAULT_CLEANUP_LOCK_TIMEOUT_MS = 2000L;
	private final long cleanupLockTimeoutMs;

	private final ReentrantLock lock = new ReentrantLock();
	private final Condition idle = lock.newCondition();

	private boolean initialized;   // guarded by lock
	private boolean hookRegistered;
	private boolean shutDown;      // guarded by lock
	private int inUse;             // guarded by lock

	SigngateLifecycle(IntSupplier initializer, Runnable unloader, Runnable destroyer,
	                  Consumer<Thread> hookRegistrar, long cleanupLockTimeoutMs) {
		this.initializer = initializer;
		this.unloader = unloader;
		this.destroyer = destroyer;
		this.hookRegistrar = hookRegistrar;
		this.cleanupLockTimeoutMs = cleanupLockTimeoutMs;
	}

	/** 홀더: Signgate.INSTANCE(DLL 로드)를 클래스 로드 시점에 일으키지 않기 위함. */
	private static final class Holder {
		/**
		 * The lambdas touch Signgate.INSTANCE only when run, so a missing library fails at first
		 * use, not here.
		 */
		static final SigngateLifecycle INSTANCE = new SigngateLifecycle(
				() -> Signgate.INSTANCE.Initialize(),
				() -> Signgate.INSTANCE.UnloadUserKeyCert(),
				() -> Signgate.INSTANCE.Destroy(),
				hook -> Runtime.getRuntime().addShutdownHook(hook),
				DEFAULT_CLEANUP_LOCK_TIMEOUT_MS);
	}

	public static SigngateLifecycle get() {
		return Holder.INSTANCE;
	}

	/** Signgate 연산을 감싸는 lock. */
	public ReentrantLock lock() {
		return lock;
	}

	/** Initialize() 보장. 실패/초기화 불가를 예외 대신 반환값으로 알린다. */
	public InitResult ensureInitialized() {
		lock.lock();
		try {
			if (shutDown) {
				log.warn("[Signgate] 종료 중 요청 거부");
				return InitResult.SHUT_DOWN;
			}
			if (initialized) {
				return InitResult.OK;
			}
			// This runs under the lock, so concurrent first callers wait. A non-zero code leaves
			// initialized false, and the next call tries again.
			int rc = initializer.getAsInt();
			if (rc != 0) {
				log.warn("[Signgate] Initialize 실패: {}", rc);
				return InitResult.FAILED;
			}
			initialized = true;
			log.info("[Signgate] Initialize 완료");
			// The hook is registered only after a successful Initialize, so it never tears down an
			// uninitialized library.
			registerHookOnce();
			return InitResult.OK;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 네이티브 호출 시작 표시. false이면 종료 중이므로 호출하면 안 된다.
	 * 반드시 호출 성공/실패와 무관하게 finally에서 {@link #endUse()} 해야 한다.
	 */
	public boolean beginUse() {
		lock.lock();
		try {
			if (shutDown) {
				log.warn("[Signgate] 종료 중 요청 거부");
				return false;
			}
			inUse++;
			return true;
		} finally {
			lock.unlock();
		}
	}

	public void endUse() {
		lock.lock();
		try {
			// An unmatched endUse leaves the count at zero instead of going negative.
			if (inUse > 0) {
				inUse--;
				if (inUse == 0) {
					idle.signalAll();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private void registerHookOnce() {
		if (hookRegistered) return;
		try {
			hookRegistrar.accept(new Thread(this::cleanupOnShutdown, "Signgate-Cleanup"));
			hookRegistered = true;
		} catch (IllegalStateException e) {
			// 이미 JVM 종료가 시작된 상태 - 정리할 여유가 없으므로 생략
			log.debug("[Signgate] 종료 진행 중이라 정리 hook 등록 생략: {}", e.getMessage());
		}
	}

	/**
	 * JVM 종료 hook. 진행 중 연산이 끝나길 기다린 뒤(상한 내에서)
	 * Unload → Destroy 순서로 한 번만 정리한다.
	 */
	void cleanupOnShutdown() {
		boolean locked = false;
		// 락 대기와 진행 중 연산 대기가 같은 예산을 공유
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(cleanupLockTimeoutMs);
		try {
			locked = lock.tryLock(cleanupLockTimeoutMs, TimeUnit.MILLISECONDS);
			if (!locked) {
				log.warn("[Signgate] 종료 정리 생략(락 대기 초과)");
				return;
			}
			if (initialized && !shutDown) {
				// This is set before draining so that beginUse and ensureInitialized reject new
				// work in the meantime. If the drain times out, it stays true and Unload/Destroy
				// are skipped.
				shutDown = true;
				// 진행 중 연산이 끝날 때까지 대기(남은 예산까지만)
				while (inUse > 0) {
					long remaining = deadline - System.nanoTime();
					if (remaining <= 0L) {
						log.warn("[Signgate] 종료 정리 생략(서명·검증 진행 중 {}건)", inUse);
						return;
					}
					// awaitNanos releases the lock so endUse can decrement the count, and the loop
					// rechecks after any wakeup.
					idle.awaitNanos(remaining);
				}
				try {
					unloader.run();
				} catch (Throwable t) {
					log.warn("[Signgate] 종료 정리 - UnloadUserKeyCert 실패: {}", t.toString());
				}
				// Separate try blocks let Destroy run even when Unload throws.
				try {
					destroyer.run();
				} catch (Throwable t) {
					log.warn("[Signgate] 종료 정리 - Destroy 실패: {}", t.toString());
				}

				log.info("[Signgate] 종료 정리 완료(Unload+Destroy)");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.warn("[Signgate] 종료 정리 생략(대기 중 인터럽트)");
		} catch (Throwable t) {
			log.warn("[Signgate] 종료 정리 중 예외: {}", t.toString());
		} finally {
			if (locked) {
				lock.unlock();
			}
		}
	}
}
