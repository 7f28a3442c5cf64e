package elbelor.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 비동기 작업 관리자 (Thread Pool 기반)
 * 
 * DB 쿼리, 파일 I/O 등 장시간 작업을 백그라운드에서 실행
 * UI 스레드 블로킹 방지 및 작업 우선순위 관리
 * 
 * 스레드풀 분리 원칙:
 * - dbQueryExecutor: DB 쿼리 전용 (빠른 응답, 짧은 대기시간)
 * - fileIoExecutor: 파일 I/O 전용 (대용량 작업, 긴 대기시간 허용)
 * - networkExecutor: 네트워크 작업 전용 (외부 의존성)
 * - backgroundExecutor: 범용 백그라운드 작업 (CompletableFuture)
 * - scheduledExecutor: 스케줄 작업 (지연/주기 실행)
 * 
 * 스레드 안전성:
 * - 모든 스레드풀은 데몬 스레드로 생성 (JVM 종료 방해 안함)
 * - 작업 거부 정책: CallerRunsPolicy (큐 포화 시 호출자 스레드에서 실행)
 * - 작업 추적: ConcurrentHashMap으로 활성 작업 관리
 * 
 * UI 업데이트:
 * - UI 업데이트는 직접 Platform.runLater() 호출하지 않고 큐에 적재
 * - 배치 처리로 UI 스레드 부하 최소화 (100ms 간격, 최대 10개씩)
 * - 연속적인 UI 갱신으로 인한 성능 저하 방지
 * 
 * 사용 예시:
 * - submitDbTask(): MViewAsyncTask 기반 DB 작업
 * - submitFileIoTask(): MViewAsyncTask 기반 파일 작업
 * - executeAsync(): CompletableFuture 기반 간단한 백그라운드 작업
 * - queueUIUpdate(): UI 업데이트 배치 큐에 추가
 */
public class AsyncTaskManager {
    private static final Logger log = LoggerFactory.getLogger(AsyncTaskManager.class);
    
    // 스레드풀 설정
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
    private static final long KEEP_ALIVE_TIME = 60L; // 초
    private static final int UI_BATCH_SIZE = 10; // UI 업데이트 배치 크기
    
    // 용도별 스레드풀 (리소스 경합 방지)
    private final ThreadPoolExecutor dbQueryExecutor;      // DB 쿼리 전용
    private final ThreadPoolExecutor fileIoExecutor;       // 파일 I/O 전용
    private final ThreadPoolExecutor networkExecutor;      // 네트워크 전용
    private final ExecutorService backgroundExecutor;      // 범용 백그라운드
    private final ScheduledExecutorService scheduledExecutor;  // 스케줄 작업
    
    private final ConcurrentHashMap<String, MViewAsyncTask<?>> activeTasks = new ConcurrentHashMap<>();
    private final AtomicInteger taskSequence = new AtomicInteger(0);
    
    // UI 업데이트 배치 처리
    private final BlockingQueue<Runnable> uiUpdateQueue = new LinkedBlockingQueue<>();
    private volatile boolean uiBatchProcessorRunning = false;
    
    // 종료 플래그
    private volatile boolean isShutdown = false;

    private AsyncTaskManager() {
        log.debug("[Startup] AsyncTaskManager 초기화 시작");
        
        // DB 쿼리 전용 스레드풀 (빠른 응답, 4 스레드)
        dbQueryExecutor = createThreadPool("DB-Query");
        
        // 파일 I/O 전용 스레드풀 (대용량 작업, MAX_POOL_SIZE 스레드)
        fileIoExecutor = createThreadPool("File-IO", MAX_POOL_SIZE);
        
        // 네트워크 전용 스레드풀 (외부 의존성, 4 스레드)
        networkExecutor = createThreadPool("Network");
        
        // 범용 백그라운드 스레드풀 (CompletableFuture, 2-8 스레드)
        int bgPoolSize = Math.min(Runtime.getRuntime().availableProcessors() * 2, 8);
        backgroundExecutor = Executors.newFixedThreadPool(bgPoolSize, r -> {
            Thread t = new Thread(r, "Async-Background-" + System.currentTimeMillis());
            t.setDaemon(true);
            return t;
        });
        
        // 스케줄 작업 전용 (2 스레드)
        scheduledExecutor = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "Async-Scheduled-" + System.currentTimeMillis());
            t.setDaemon(true);
            return t;
        });
        
        // UI 업데이트 배치 프로세서 시작
        startUIBatchProcessor();
        
        log.debug("[Startup] AsyncTaskManager 초기화 완료 - DB: {}, File: {}, Network: {}, Background: {} threads",
                 CORE_POOL_SIZE, MAX_POOL_SIZE, CORE_POOL_SIZE, bgPoolSize);
    }

    public static AsyncTaskManager getInstance() {
        return Holder.INSTANCE;
    }
    
    /**
     * DB 쿼리 전용 MViewAsyncTask 제출
     * 
     * @param task 제출할 작업
     */
    public <T> void submitDbTask(MViewAsyncTask<T> task) {
        submitTask(task, dbQueryExecutor, "DB");
    }
    
    /**
     * 파일 I/O 전용 MViewAsyncTask 제출
     * 
     * @param task 제출할 작업
     */
    public <T> void submitFileIoTask(MViewAsyncTask<T> task) {
        submitTask(task, fileIoExecutor, "File");
    }
    
    /**
     * 네트워크 전용 MViewAsyncTask 제출
     * 
     * @param task 제출할 작업
     */
    public <T> void submitNetworkTask(MViewAsyncTask<T> task) {
        submitTask(task, networkExecutor, "Network");
    }
    
    /**
     * 일반 MViewAsyncTask 제출 (기본: DB 스레드풀 사용)
     * 
     * 하위 호환성을 위해 유지. 명확한 용도가 있다면 전용 메서드 사용 권장.
     * 
     * @param task 제출할 작업
     */
    public <T> void submitTask(MViewAsyncTask<T> task) {
        submitTask(task, dbQueryExecutor, "General");
    }
    
    /**
     * 내부 작업 제출 메서드
     * 
     * @param task 제출할 작업
     * @param executor 사용할 스레드풀
     * @param executorName 스레드풀 이름 (로깅용)
     */
    private <T> void submitTask(MViewAsyncTask<T> task, ExecutorService executor, String executorName) {
        if (isShutdown) {
            log.warn("AsyncTaskManager가 이미 종료됨 - MViewAsyncTask 무시: {}", task.getTaskName());
            return;
        }
        
        String taskId = task.getTaskName() + "-" + System.currentTimeMillis() + "-" + taskSequence.incrementAndGet();
        log.debug("[{}] 작업 제출: {}", executorName, task.getTaskName());
        
        activeTasks.put(taskId, task);
        
        // 기존 핸들러 저장
        EventHandler<WorkerStateEvent> existingOnSucceeded = task.getOnSucceeded();
        EventHandler<WorkerStateEvent> existingOnFailed = task.getOnFailed();
        EventHandler<WorkerStateEvent> existingOnCancelled = task.getOnCancelled();
        
        // 완료 시 activeTasks에서 제거하도록 래핑
        task.setOnSucceeded(event -> {
            activeTasks.remove(taskId);
            log.debug("[{}] 작업 성공: {}", executorName, task.getTaskName());
            if (existingOnSucceeded != null) {
                existingOnSucceeded.handle(event);
            }
        });
        
        task.setOnFailed(event -> {
            activeTasks.remove(taskId);
            log.error("[{}] 작업 실패: {} - {}", executorName, task.getTaskName(), task.getException().getMessage());
            if (existingOnFailed != null) {
                existingOnFailed.handle(event);
            }
        });
        
        task.setOnCancelled(event -> {
            activeTasks.remove(taskId);
            log.debug("[{}] 작업 취소: {}", executorName, task.getTaskName());
            if (existingOnCancelled != null) {
                existingOnCancelled.handle(event);
            }
        });
        
        executor.submit(task);
    }

    /**
     * CompletableFuture 기반 비동기 작업 실행
     * 
     * 백그라운드 스레드 작업 후 UI 스레드에서 콜백 실행
     * UI 업데이트는 큐에 추가하여 배치 처리
     * 
     * @param backgroundTask 백그라운드에서 실행할 작업
     * @param uiCallback UI 스레드에서 실행할 콜백
     */
    public <T> CompletableFuture<T> executeAsync(Supplier<T> backgroundTask, Consumer<T> uiCallback) {
        if (isShutdown) {
            log.warn("AsyncTaskManager가 이미 종료됨 - 작업 무시");
            return CompletableFuture.completedFuture(null);
        }
        
        return CompletableFuture.supplyAsync(backgroundTask, backgroundExecutor)
            .whenComplete((result, throwable) -> {
                if (throwable != null) {
                    log.error("백그라운드 작업 실행 중 오류", throwable);
                } else if (uiCallback != null) {
                    // UI 업데이트는 큐에 추가 (배치 처리)
                    queueUIUpdate(() -> uiCallback.accept(result));
                }
            });
    }

    /**
     * Runnable 버전 비동기 작업 실행
     * 
     * @param backgroundTask 백그라운드에서 실행할 작업
     * @param uiCallback UI 스레드에서 실행할 콜백
     */
    public CompletableFuture<Void> executeAsync(Runnable backgroundTask, Runnable uiCallback) {
        if (isShutdown) {
            log.warn("AsyncTaskManager가 이미 종료됨 - 작업 무시");
            return CompletableFuture.completedFuture(null);
        }
        
        return CompletableFuture.runAsync(backgroundTask, backgroundExecutor)
            .whenComplete((result, throwable) -> {
                if (throwable != null) {
                    log.error("백그라운드 작업 실행 중 오류", throwable);
                } else if (uiCallback != null) {
                    queueUIUpdate(uiCallback);
                }
            });
    }
    
    /**
     * 지연 실행 작업 스케줄링
     * 
     * @param task 실행할 작업
     * @param delay 지연 시간
     * @param unit 시간 단위
     * @return ScheduledFuture (취소 가능)
     */
    public ScheduledFuture<?> scheduleDelayed(Runnable task, long delay, TimeUnit unit) {
        if (isShutdown) {
            log.warn("AsyncTaskManager가 이미 종료되어 스케줄 작업을 실행할 수 없습니다.");
            return null;
        }
        return scheduledExecutor.schedule(task, delay, unit);
    }
    
    /**
     * 주기적 실행 작업 스케줄링
     * 
     * @param task 실행할 작업
     * @param initialDelay 최초 지연 시간
     * @param period 주기
     * @param unit 시간 단위
     * @return ScheduledFuture (취소 가능)
     */
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        if (isShutdown) {
            log.warn("AsyncTaskManager가 이미 종료되어 스케줄 작업을 실행할 수 없습니다.");
            return null;
        }
        return scheduledExecutor.scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    /**
     * UI 업데이트 작업을 큐에 추가
     * 
     * 즉시 Platform.runLater() 호출하지 않고 배치 처리로 UI 스레드 부하 최소화
     * 100ms 주기로 최대 10개씩 묶어서 처리
     * 
     * @param uiUpdate UI 업데이트 작업
     */
    public void queueUIUpdate(Runnable uiUpdate) {
        if (uiUpdate == null) return;
        
        try {
            uiUpdateQueue.offer(uiUpdate, 100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("UI 업데이트 큐 추가 중 인터럽트", e);
        }
    }
    
    /**
     * JavaFX 스레드에서 즉시 실행 (긴급 상황용)
     * 
     * @param uiUpdate UI 업데이트 작업
     */
    public void runOnUIThread(Runnable uiUpdate) {
        if (Platform.isFxApplicationThread()) {
            uiUpdate.run();
        } else {
            Platform.runLater(uiUpdate);
        }
    }

    /**
     * UI 업데이트 배치 프로세서 시작
     * 
     * 큐에 쌓인 UI 업데이트를 100ms마다 최대 10개씩 배치 처리
     */
    private void startUIBatchProcessor() {
        if (uiBatchProcessorRunning) return;
        
        uiBatchProcessorRunning = true;
        Thread batchProcessor = new Thread(() -> {
            while (uiBatchProcessorRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    List<Runnable> batch = new ArrayList<>();
                    
                    // 첫 번째 항목은 블로킹 대기 (100ms 타임아웃)
                    Runnable firstUpdate = uiUpdateQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (firstUpdate != null) {
                        batch.add(firstUpdate);
                        
                        // 나머지 배치 수집 (블로킹 없음)
                        for (int i = 0; i < UI_BATCH_SIZE - 1; i++) {
                            Runnable update = uiUpdateQueue.poll();
                            if (update == null) break;
                            batch.add(update);
                        }
                        
                        // 수집한 배치 처리
                        if (!batch.isEmpty()) {
                            final List<Runnable> finalBatch = batch;
                            Platform.runLater(() -> {
                                for (Runnable update : finalBatch) {
                                    try {
                                        update.run();
                                    } catch (Exception e) {
                                        log.error("UI 업데이트 실행 중 오류", e);
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.error("UI 배치 처리기 오류", e);
                }
            }
        }, "Async-UI-BatchProcessor");
        
        batchProcessor.setDaemon(true);
        batchProcessor.start();
    }

    /**
     * 모든 활성 작업 취소
     * 
     * ConcurrentHashMap의 활성 작업 목록을 순회하며 취소
     * 모든 스레드풀의 작업이 중단될 수 있음 (interruptible)
     */
    public void cancelAllTasks() {
        log.debug("모든 활성 작업 취소 중... ({}개)", activeTasks.size());
        activeTasks.values().forEach(task -> {
            if (!task.isDone()) {
                task.cancel(true);
            }
        });
        activeTasks.clear();
    }

    public void cancelTask(String taskName) {
        activeTasks.values().stream()
            .filter(task -> task.getTaskName().equals(taskName))
            .forEach(task -> task.cancel(true));
    }

    public int getActiveTaskCount() {
        return activeTasks.size();
    }

    public String getStatus() {
        return String.format("DB Pool - Active: %d, Queue: %d | File Pool - Active: %d, Queue: %d | " +
                           "Network Pool - Active: %d, Queue: %d | " +
                           "BackgroundPool: %d/%d active | UI Queue: %d",
            dbQueryExecutor.getActiveCount(), dbQueryExecutor.getQueue().size(),
            fileIoExecutor.getActiveCount(), fileIoExecutor.getQueue().size(),
            networkExecutor.getActiveCount(), networkExecutor.getQueue().size(),
            ((ThreadPoolExecutor) backgroundExecutor).getActiveCount(), 
            ((ThreadPoolExecutor) backgroundExecutor).getPoolSize(),
            uiUpdateQueue.size());
    }
    
    /**
     * 스레드풀 통계 로깅
     * 
     * 성능 모니터링 및 병목 구간 파악용
     */
    public void logStatistics() {
        log.debug("AsyncTaskManager 통계 — 활성: {}, DB: {}/{}, File: {}/{}, Network: {}/{}, UI큐: {}",
            activeTasks.size(),
            dbQueryExecutor.getActiveCount(), dbQueryExecutor.getQueue().size(),
            fileIoExecutor.getActiveCount(), fileIoExecutor.getQueue().size(),
            networkExecutor.getActiveCount(), networkExecutor.getQueue().size(),
            uiUpdateQueue.size());
    }

    /**
     * 애플리케이션 종료 시 자원 해제
     * 
     * 종료 순서:
     * 1. 종료 플래그 설정 (새 작업 수락 중단)
     * 2. UI 배치 프로세서 중단
     * 3. 모든 활성 작업 취소
     * 4. 각 스레드풀 graceful shutdown (5초 대기)
     * 5. 타임아웃 시 강제 종료
     */
    public void shutdown() {
        log.debug("[Startup] AsyncTaskManager 종료 시작...");
        
        // 종료 플래그 설정
        isShutdown = true;
        uiBatchProcessorRunning = false;
        
        // 모든 활성 작업 취소
        cancelAllTasks();
        
        // 각 스레드풀 종료
        shutdownExecutor(dbQueryExecutor, "DB-Query");
        shutdownExecutor(fileIoExecutor, "File-IO");
        shutdownExecutor(networkExecutor, "Network");
        shutdownExecutor(backgroundExecutor, "Background");
        shutdownExecutor(scheduledExecutor, "Scheduled");
        
        log.debug("[Startup] AsyncTaskManager 종료 완료");
    }
    
    /**
     * ExecutorService Graceful Shutdown
     * 
     * 1. shutdown() 호출 - 새 작업 제출 거부
     * 2. awaitTermination(5초) - 대기중인 작업 완료 기다림
     * 3. shutdownNow() - 타임아웃 시 강제 종료 (스레드 인터럽트)
     * 
     * @param executor 종료할 ExecutorService
     * @param name 로깅용 이름
     */
    private void shutdownExecutor(ExecutorService executor, String name) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                log.warn("[{}] ExecutorService가 5초 내에 종료되지 않아 강제 종료합니다", name);
                executor.shutdownNow();
            } else {
                log.debug("[{}] ExecutorService 정상 종료", name);
            }
        } catch (InterruptedException e) {
            log.error("[{}] ExecutorService 종료 중 인터럽트 발생", name, e);
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 커스텀 스레드 팩토리 생성 (데몬 스레드 보장)
     * 
     * @param namePrefix 스레드 이름 접두사
     * @return 데몬 스레드를 생성하는 ThreadFactory
     */
    public static ThreadFactory createDaemonThreadFactory(String namePrefix) {
        return new ThreadFactory() {
            private final java.util.concurrent.atomic.AtomicInteger counter = 
                new java.util.concurrent.atomic.AtomicInteger(0);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, namePrefix + "-" + counter.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
    
    /**
     * 데몬 스레드 생성 헬퍼 메서드
     * 
     * JVM 종료를 방해하지 않는 데몬 스레드를 쉽게 생성
     * 
     * @param task 실행할 작업
     * @param name 스레드 이름
     * @return 데몬 스레드
     */
    public static Thread createDaemonThread(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        return t;
    }
    
    /**
     * ThreadPoolExecutor 생성 (기본 크기)
     */
    private ThreadPoolExecutor createThreadPool(String namePrefix) {
        return createThreadPool(namePrefix, CORE_POOL_SIZE);
    }
    
    /**
     * ThreadPoolExecutor 생성 (커스텀 크기)
     * 
     * LinkedBlockingQueue 사용으로 REJECT 방지 + CallerRunsPolicy 백업
     * 
     * @param namePrefix 스레드 이름 접두사
     * @param poolSize 코어/최대 풀 크기
     * @return 설정된 ThreadPoolExecutor
     */
    private ThreadPoolExecutor createThreadPool(String namePrefix, int poolSize) {
        if (poolSize <= 0) {
            log.warn("[{}] Invalid poolSize: {}, using default: {}", namePrefix, poolSize, CORE_POOL_SIZE);
            poolSize = CORE_POOL_SIZE;
        }
        AtomicInteger threadCounter = new AtomicInteger(0);
        ThreadFactory threadFactory = r -> {
            Thread t = new Thread(r, namePrefix + "-" + threadCounter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        
        return new ThreadPoolExecutor(
            poolSize,                          // Core pool size
            poolSize,                          // Maximum pool size
            KEEP_ALIVE_TIME, TimeUnit.SECONDS, // Keep alive time
            new LinkedBlockingQueue<>(100),    // Work queue (크기 제한으로 무한 증가 방지)
            threadFactory,                     // Thread factory
            new ThreadPoolExecutor.CallerRunsPolicy() // Rejection policy
        );
    }
    
    /**
     * Holder 패턴을 이용한 Lazy Initialization (Thread-safe)
     */
    private static class Holder {
        private static final AsyncTaskManager INSTANCE = new AsyncTaskManager();
    }
}
