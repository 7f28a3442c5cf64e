package elbelor.mview.async;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 애플리케이션 전체의 비동기 작업을 관리하는 중앙 매니저
 * 싱글톤 패턴으로 구현되며, 작업 유형별 ExecutorService를 제공
 */
public class AsyncTaskManager {

    private static final Logger log = LoggerFactory.getLogger(AsyncTaskManager.class);

    // 스레드 풀 설정
    private static final int CORE_POOL_SIZE = 4;
    /**
     * At least 4, otherwise twice the CPU count; for example, 8 processors give 16. Only the file
     * I/O pool uses this size.
     */
    private static final int MAX_POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
    private static final long KEEP_ALIVE_TIME = 60L;
    /**
     * Created eagerly when the class loads, so all three pools exist before the first submit.
     */
    private static final AsyncTaskManager INSTANCE = new AsyncTaskManager();

    // 작업 유형별 ExecutorService
    private final ThreadPoolExecutor dbQueryExecutor;
    private final ThreadPoolExecutor fileIoExecutor;
    private final ThreadPoolExecutor networkExecutor;

    // 활성 작업 추적
    private final ConcurrentHashMap<String, MViewAsyncTask<?>> activeTasks = new ConcurrentHashMap<>();
    private final AtomicLong taskSequence = new AtomicLong(0);

    /**
     * Builds three separate pools, so a backlog of one kind of work does not hold up the other
     * kinds.
     */
    private AsyncTaskManager() {
        log.info("AsyncTaskManager 초기화 시작");

        // DB 쿼리용 스레드 풀 (적당한 크기)
        dbQueryExecutor = createThreadPool("DB-Query");

        // 파일 I/O용 스레드 풀 (더 많은 스레드)
        fileIoExecutor = createThreadPool("File-IO", MAX_POOL_SIZE);

        // 네트워크용 스레드 풀
        networkExecutor = createThreadPool("Network");

        log.info("AsyncTaskManager 초기화 완료 - DB: {}, File: {}, Network: {} threads",
                CORE_POOL_SIZE, MAX_POOL_SIZE, CORE_POOL_SIZE);
    }

    /**
     * AsyncTaskManager 싱글톤 인스턴스 반환
     *
     * @return AsyncTaskManager 인스턴스
     */
    public static AsyncTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * 스레드 풀 생성
     *
     * @param namePrefix 스레드 이름 접두사
     * @return ThreadPoolExecutor 인스턴스
     */
    private ThreadPoolExecutor createThreadPool(String namePrefix) {
        return createThreadPool(namePrefix, CORE_POOL_SIZE);
    }

    /**
     * 스레드 풀 생성 (크기 지정)
     *
     * @param namePrefix 스레드 이름 접두사
     * @param poolSize 풀 크기
     * @return ThreadPoolExecutor 인스턴스
     */
    private ThreadPoolExecutor createThreadPool(String namePrefix, int poolSize) {
        // A size of zero or less would make the ThreadPoolExecutor constructor throw, so it falls
        // back to 4.
        if (poolSize <= 0) {
            log.warn("[{}] Invalid poolSize: {}, using default: {}", namePrefix, poolSize, CORE_POOL_SIZE);
            poolSize = CORE_POOL_SIZE;
        }

        // Each pool has its own counter, so thread names restart at 1 per prefix, as in
        // "DB-Query-1".
        AtomicInteger threadCounter = new AtomicInteger(0);

        ThreadFactory threadFactory = r -> {
            Thread t = new Thread(r, namePrefix + "-" + threadCounter.incrementAndGet());
            // Daemon threads do not keep the JVM alive when the application exits.
            t.setDaemon(true);  // 데몬 스레드로 설정
            return t;
        };

        // Core and max are equal and the queue is bounded, so the pool stays fixed in size. With
        // every thread busy and 100 tasks waiting, CallerRunsPolicy runs the task on the
        // submitting thread. If that is the JavaFX thread, the UI blocks until the task finishes.
        return new ThreadPoolExecutor(
                poolSize,
                poolSize,
                KEEP_ALIVE_TIME,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(100),  // 큐 크기 제한
                threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy()  // 큐 가득 찬 경우 호출 스레드에서 실행
        );
    }

    /**
     * DB 쿼리 작업 실행
     *
     * @param <T> 결과 타입
     * @param task MViewAsyncTask 인스턴스
     */
    public <T> void submitDbTask(MViewAsyncTask<T> task) {
        submitTask(task, dbQueryExecutor, "DB");
    }

    /**
     * 파일 I/O 작업 실행
     *
     * @param <T> 결과 타입
     * @param task MViewAsyncTask 인스턴스
     */
    public <T> void submitFileIoTask(MViewAsyncTask<T> task) {
        submitTask(task, fileIoExecutor, "File");
    }

    /**
     * 네트워크 작업 실행
     *
     * @param <T> 결과 타입
     * @param task MViewAsyncTask 인스턴스
     */
    public <T> void submitNetworkTask(MViewAsyncTask<T> task) {
        submitTask(task, networkExecutor, "Network");
    }

    /**
     * 범용 비동기 작업 실행
     *
     * @param <T> 결과 타입
     * @param task MViewAsyncTask 인스턴스
     */
    public <T> void submitTask(MViewAsyncTask<T> task) {
        // General tasks share the DB pool and compete with DB work for its threads and queue.
        submitTask(task, dbQueryExecutor, "General");
    }

    /**
     * 비동기 작업 실행 (내부 메서드)
     *
     * @param <T> 결과 타입
     * @param task MViewAsyncTask 인스턴스
     * @param executor 사용할 ExecutorService
     * @param type 작업 유형 (로깅용)
     */
    private <T> void submitTask(MViewAsyncTask<T> task, ExecutorService executor, String type) {
        // Each submit gets its own sequence number, so tasks with the same name keep separate keys.
        String taskId = task.getTaskName() + "-" + taskSequence.incrementAndGet();
        log.debug("[{}] 작업 제출: {}", type, task.getTaskName());

        // 활성 작업 추가
        activeTasks.put(taskId, task);

        // 기존 핸들러 저장
        final EventHandler<WorkerStateEvent> existingOnSucceeded = task.getOnSucceeded();
        // The handlers are captured before wrapping so they still run after the task is removed
        // from tracking. A handler set on the task after submit replaces the wrapper, and the task
        // then never leaves activeTasks.
        final EventHandler<WorkerStateEvent> existingOnFailed = task.getOnFailed();
        final EventHandler<WorkerStateEvent> existingOnCancelled = task.getOnCancelled();

        // 핸들러 래핑
        task.setOnSucceeded(event -> {
            // Task event handlers run on the JavaFX application thread, so removal happens there
            // and not on the pool thread.
            activeTasks.remove(taskId);
            log.debug("[{}] 작업 성공: {}", type, task.getTaskName());

            // 기존 핸들러 호출
            if (existingOnSucceeded != null) {
                existingOnSucceeded.handle(event);
            }
        });

        task.setOnFailed(event -> {
            activeTasks.remove(taskId);
            log.error("[{}] 작업 실패: {} - {}", type, task.getTaskName(),
                    task.getException().getMessage());

            // 기존 핸들러 호출
            if (existingOnFailed != null) {
                existingOnFailed.handle(event);
            }
        });

        task.setOnCancelled(event -> {
            activeTasks.remove(taskId);
            log.info("[{}] 작업 취소: {}", type, task.getTaskName());

            // 기존 핸들러 호출
            if (existingOnCancelled != null) {
                existingOnCancelled.handle(event);
            }
        });

        // 작업 실행
        executor.submit(task);
    }

    /**
     * 모든 활성 작업 취소
     */
    public void cancelAllTasks() {
        log.info("모든 활성 작업 취소 중... ({}개)", activeTasks.size());
        activeTasks.values().forEach(task -> {
            // Finished tasks are skipped. The map is cleared afterwards, so the later onCancelled
            // removals find nothing.
            if (!task.isDone()) {
                task.cancel(true);
            }
        });
        activeTasks.clear();
    }

    /**
     * 특정 작업 취소
     *
     * @param taskName 취소할 작업 이름
     */
    public void cancelTask(String taskName) {
        // Cancels every tracked task with this name. The entries are removed later by the
        // onCancelled wrapper.
        activeTasks.values().stream()
                .filter(task -> task.getTaskName().equals(taskName))
                .forEach(task -> task.cancel(true));
    }

    /**
     * 활성 작업 수 반환
     *
     * @return 활성 작업 수
     */
    public int getActiveTaskCount() {
        return activeTasks.size();
    }

    /**
     * ExecutorService 종료 (애플리케이션 종료 시 호출)
     */
    public void shutdown() {
        // Cancelling first interrupts running tasks, so awaitTermination does not sit waiting on
        // long work.
        log.info("AsyncTaskManager 종료 시작...");

        // 모든 작업 취소
        cancelAllTasks();

        // ExecutorService 종료
        shutdownExecutor(dbQueryExecutor, "DB-Query");
        shutdownExecutor(fileIoExecutor, "File-IO");
        shutdownExecutor(networkExecutor, "Network");

        log.info("AsyncTaskManager 종료 완료");
    }

    /**
     * ExecutorService 종료 헬퍼 메서드
     *
     * @param executor 종료할 ExecutorService
     * @param name ExecutorService 이름 (로깅용)
     */
    private void shutdownExecutor(ExecutorService executor, String name) {
        executor.shutdown();
        try {
            // Waits up to 5 seconds per pool, so shutdown can take about 15 seconds in total.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                log.warn("[{}] ExecutorService가 5초 내에 종료되지 않아 강제 종료합니다", name);
                executor.shutdownNow();
            } else {
                log.info("[{}] ExecutorService 정상 종료", name);
            }
        } catch (InterruptedException e) {
            log.error("[{}] ExecutorService 종료 중 인터럽트 발생", name, e);
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 작업 통계 로깅
     */
    public void logStatistics() {
        log.info("=== AsyncTaskManager 통계 ===");
        log.info("활성 작업: {}", activeTasks.size());
        // The active and queue counts are snapshots that can change while they are read.
        log.info("DB Pool - Active: {}, Queue: {}",
                dbQueryExecutor.getActiveCount(),
                dbQueryExecutor.getQueue().size());
        log.info("File Pool - Active: {}, Queue: {}",
                fileIoExecutor.getActiveCount(),
                fileIoExecutor.getQueue().size());
        log.info("Network Pool - Active: {}, Queue: {}",
                networkExecutor.getActiveCount(),
                networkExecutor.getQueue().size());
    }
}
