/*
 * Buffers usage events in a bounded in-memory queue and posts them to a report server as JSON
 * batches; failed batches are written to local files and retried later. Callers take the
 * singleton, call start() to create a worker thread and a scheduler, then call recordEvent(),
 * which offers events onto the shared queue. The worker and the 300-second scheduled flush both
 * drain that queue into sendBatch, which spills failures through bufferFailedEvents. The scheduler
 * also runs retryBufferedEvents, which resends files through sendBatchDirect without re-buffering.
 * shutdown() stops intake, flushes once and waits up to 10 seconds for the worker; the atomic
 * counters feed getStats().
 */
package elbelor.stat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import elbelor.cmn.Config;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 사용 통계 수집기
 * 메모리 큐에 이벤트를 버퍼링하고 주기적으로 서버에 일괄 전송
 */
public class UsageStatisticsCollector {
    protected static Logger log = LoggerFactory.getLogger(UsageStatisticsCollector.class);
    
    // 싱글톤 인스턴스
    private static final UsageStatisticsCollector INSTANCE = new UsageStatisticsCollector();
    
    // 설정
    private static final int BATCH_SIZE = 100;  // 배치 전송 크기
    /**
     * Used as both the initial delay and the period, so the first scheduled flush runs 300 seconds
     * after start().
     */
    private static final int BATCH_INTERVAL_SECONDS = 300;  // 배치 전송 간격 (5분)
    /**
     * Bounds the queue: once 10000 events are waiting, recordEvent drops new ones instead of
     * blocking the caller.
     */
    private static final int QUEUE_CAPACITY = 10000;  // 큐 용량
    /**
     * How long shutdown() waits for the worker to drain the queue before interrupting it with
     * shutdownNow.
     */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 10;  // 종료 대기 시간
    /**
     * Passed as both timeout arguments to setTimeout in sendBatch and sendBatchDirect.
     */
    private static final int SERVER_TIMEOUT_MS = 5000;  // 서버 요청 타임아웃 (5초)
    
    // 로컬 버퍼 설정
    // Windows: C drive PACSDATA/LOG/usage_buffer; elsewhere the same folders under the user home
    static String BUFFER_DIR = System.getProperty("os.name", "").startsWith("Windows")
        ? "C:\\PACSDATA\\LOG\\usage_buffer"
        : Paths.get(System.getProperty("user.home"), "PACSDATA", "LOG", "usage_buffer").toString();
    /**
     * Compared against every entry in the buffer directory, not only .json files; at 100 entries a
     * new failed batch is dropped and counted instead of written.
     */
    private static final int MAX_BUFFER_FILES = 100;
    /**
     * Period of retryBufferedEvents; its first run happens immediately at start().
     */
    private static final int RETRY_INTERVAL_SECONDS = 600;
    
    // 내부 컴포넌트
    private final BlockingQueue<UsageEvent> eventQueue;
    /**
     * Static hook: when set, recordEvent passes each event that reaches the queueing step to it
     * before offer, even if offer then fails.
     */
    static Consumer<UsageEvent> testEventInterceptor = null;
    /**
     * Both executors are created in start() and stay null until then; shutdown() checks for null.
     */
    private ExecutorService executorService;
    private ScheduledExecutorService scheduledExecutor;
    
    // 상태 관리
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Defaults to true and is independent of isRunning; while false, recordEvent returns false
     * without counting a drop.
     */
    private final AtomicBoolean isEnabled = new AtomicBoolean(true);
    
    // 통계
    private final AtomicLong totalEventsRecorded = new AtomicLong(0);
    /**
     * Grows by the batch size only when the server reports success, in both send paths.
     */
    private final AtomicLong totalEventsSent = new AtomicLong(0);
    /**
     * Counts events lost while stopped, on a full queue, on a full buffer directory or on a failed
     * buffer write; disabled or null events are not counted.
     */
    private final AtomicLong totalEventsDropped = new AtomicLong(0);
    private final AtomicLong totalBatchesSent = new AtomicLong(0);
    /**
     * Incremented once per failed batch in sendBatch only; failed retries in sendBatchDirect leave
     * it unchanged.
     */
    private final AtomicLong totalSendFailures = new AtomicLong(0);
    /**
     * Appended to buffer file names so two batches buffered in the same millisecond get distinct
     * files.
     */
    private final AtomicLong bufferFileSeq = new AtomicLong(0);
    
    private UsageStatisticsCollector() {
        this.eventQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    }
    
    public static UsageStatisticsCollector getInstance() {
        return INSTANCE;
    }
    
    /**
     * 수집기 시작
     */
    public synchronized void start() {
        // start() and shutdown() are both synchronized, so this check and the thread setup below
        // cannot interleave with a concurrent shutdown.
        if (isRunning.get()) {
            log.warn("UsageStatisticsCollector is already running");
            return;
        }
        
        log.info("[Stat] 사용 통계 수집기 시작");
        
        // 워커 스레드 생성
        executorService = Executors.newSingleThreadExecutor(r -> {
            // Daemon threads, so the collector never keeps the JVM alive on its own.
            Thread t = new Thread(r, "UsageStatistics-Worker");
            t.setDaemon(true);
            return t;
        });
        
        // 스케줄러 생성
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "UsageStatistics-Scheduler");
            t.setDaemon(true);
            return t;
        });
        
        // 워커 루프가 isRunning 을 보므로 제출 전에 켠다
        isRunning.set(true);

        // 배치 워커 작업 시작
        executorService.submit(this::batchWorker);
        
        // 주기적 배치 전송 (5분마다)
        scheduledExecutor.scheduleAtFixedRate(
            this::flushBatch,
            BATCH_INTERVAL_SECONDS,
            BATCH_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );

        // 실패 배치 버퍼 재전송 (시작 시 1회, 이후 10분마다)
        scheduledExecutor.scheduleAtFixedRate(
            this::retryBufferedEvents,
            0,
            RETRY_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
        
        log.info("[Stat] 사용 통계 수집기 시작 완료");
    }
    
    /**
     * 이벤트 기록
     * @param event 기록할 이벤트
     * @return 큐에 추가 성공 여부
     */
    public boolean recordEvent(UsageEvent event) {
        // Check order matters: a disabled collector returns silently; a stopped one counts the
        // event as dropped before the null check, so a null event while stopped is counted too.
        if (!isEnabled.get()) {
            return false;
        }
        
        if (!isRunning.get()) {
            log.warn("UsageStatisticsCollector is not running, dropping event: {}", event);
            totalEventsDropped.incrementAndGet();
            return false;
        }
        
        if (event == null) {
            log.warn("Attempted to record null event");
            return false;
        }
        
        // 테스트용 인터셉터
        if (testEventInterceptor != null) {
            testEventInterceptor.accept(event);
        }

        // Non-blocking offer; it returns false when the 10000-slot queue is full.
        boolean success = eventQueue.offer(event);
        if (success) {
            totalEventsRecorded.incrementAndGet();
            log.trace("Event recorded: {}", event);
        } else {
            totalEventsDropped.incrementAndGet();
            log.warn("Event queue full, dropping event: {}", event);
        }
        
        return success;
    }
    
    /**
     * 배치 워커 스레드
     */
    private void batchWorker() {
        log.info("Batch worker started");
        
        // The loop keeps going after isRunning is cleared until the queue is empty, so a stopping
        // worker still sends leftovers within shutdown's 10-second wait.
        while (isRunning.get() || !eventQueue.isEmpty()) {
            try {
                List<UsageEvent> batch = new ArrayList<>(BATCH_SIZE);
                
                // 첫 번째 이벤트를 기다림 (1초 타임아웃)
                UsageEvent firstEvent = eventQueue.poll(1, TimeUnit.SECONDS);
                // The 1-second poll lets the loop recheck isRunning when idle; drainTo then adds
                // at most 99 more, capping a batch at 100. Example: with 250 queued, the worker
                // sends 100, 100, then 50.
                if (firstEvent != null) {
                    batch.add(firstEvent);
                    
                    // 추가 이벤트 수집 (즉시 가능한 것만)
                    eventQueue.drainTo(batch, BATCH_SIZE - 1);
                    
                    // 배치 전송
                    sendBatch(batch);
                }
                
            } catch (InterruptedException e) {
                // An interrupt from shutdownNow ends the loop; the flag is restored for the
                // executor.
                log.debug("Batch worker interrupted");
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Other exceptions are logged and the loop continues with the next batch.
                log.error("Error in batch worker", e);
            }
        }
        
        log.info("Batch worker stopped");
    }
    
    /**
     * 배치 플러시 (스케줄러에서 호출)
     */
    private void flushBatch() {
        // Runs on the scheduler thread while the worker drains the same queue; each removed event
        // lands in exactly one batch.
        if (eventQueue.isEmpty()) {
            return;
        }
        
        log.debug("Flushing batch (scheduled)");
        
        List<UsageEvent> batch = new ArrayList<>(BATCH_SIZE);
        // Takes at most 100 events per scheduled run; the worker picks up the rest.
        eventQueue.drainTo(batch, BATCH_SIZE);
        
        if (!batch.isEmpty()) {
            sendBatch(batch);
        }
    }
    
    /**
     * 배치를 서버에 전송
     */
    private void sendBatch(List<UsageEvent> batch) {
        if (batch == null || batch.isEmpty()) {
            return;
        }
        
        try {
            log.debug("Sending batch of {} events", batch.size());
            
            // JSON 배열 생성
            JsonArray jsonArray = new JsonArray();
            for (UsageEvent event : batch) {
                jsonArray.add(event.toJson());
            }
            
            // 서버 전송
            String strUrl = Config.getInstance().server().getLoginReportUrl();
            // The request goes to the configured login report URL with the batch endpoint path.
            HttpPostMessenger messenger = new HttpPostMessenger(
                HttpPostMessenger.MethodType.POST,
                strUrl,
                "/v1/usage/events/batch");
            messenger.setTimeout(SERVER_TIMEOUT_MS, SERVER_TIMEOUT_MS);
            
            // 요청 데이터 구성
            JsonObject jsonReq = new JsonObject();
            jsonReq.add("events", jsonArray);
            jsonReq.addProperty("batch_size", batch.size());
            
            // 전송 및 응답 확인
            JsonObject jsonResp = messenger.requestPost(jsonReq).getResultAsJsonObject();
            
            // 성공 여부 확인
            boolean bSuccess = false;
            // A batch counts as sent only if the response has a "success" field that is true; a
            // null response or a missing field is treated as a failure and the batch is buffered.
            if (jsonResp != null && jsonResp.has("success")) {
                bSuccess = jsonResp.get("success").getAsBoolean();
            }
            
            if (bSuccess) {
                totalEventsSent.addAndGet(batch.size());
                totalBatchesSent.incrementAndGet();
                
                // insertedCount is only logged and falls back to the batch size when absent; the
                // counters always use batch.size().
                int insertedCount = jsonResp.has("insertedCount") 
                    ? jsonResp.get("insertedCount").getAsInt() 
                    : batch.size();
                
                log.debug("Batch sent successfully: {} events, inserted: {}", 
                    batch.size(), insertedCount);
            } else {
                totalSendFailures.incrementAndGet();
                String errorMsg = jsonResp != null ? jsonResp.toString() : "null response";
                log.warn("Failed to send batch: server returned error - Response: {}", errorMsg);
                // 전송 실패 시 로컬 버퍼에 저장
                bufferFailedEvents(batch);
            }
            
        } catch (Exception e) {
            // Any exception, including from config lookup or toJson, counts one failure and
            // buffers the whole batch.
            totalSendFailures.incrementAndGet();
            log.error("Error sending batch", e);
            // 전송 실패 시 로컬 버퍼에 저장
            bufferFailedEvents(batch);
        }
    }
    
    /**
     * 전송 실패한 이벤트들을 로컬 파일로 백업
     */
    private void bufferFailedEvents(List<UsageEvent> batch) {
        if (batch == null || batch.isEmpty()) return;

        try {
            Path bufferPath = Paths.get(BUFFER_DIR);
            if (!Files.exists(bufferPath)) {
                Files.createDirectories(bufferPath);
            }

            // 버퍼 파일 개수 제한 체크
            long fileCount;
            try (Stream<Path> files = Files.list(bufferPath)) {
                fileCount = files.count();
            }
            // Example: with 100 entries already present, a failed batch of 40 adds 40 to
            // totalEventsDropped and writes nothing.
            if (fileCount >= MAX_BUFFER_FILES) {
                log.warn("Buffer directory full ({} files). Dropping {} events.", fileCount, batch.size());
                totalEventsDropped.addAndGet(batch.size());
                return;
            }

            // 파일 생성 (타임스탬프 기반)
            String fileName = String.format("buffer_%d_%d.json", System.currentTimeMillis(), bufferFileSeq.incrementAndGet());
            // Names begin with buffer_ and the current millis, which retryBufferedEvents uses to
            // process older files first.
            Path filePath = bufferPath.resolve(fileName);

            JsonArray jsonArray = new JsonArray();
            for (UsageEvent event : batch) {
                jsonArray.add(event.toJson());
            }

            // This Files.newBufferedWriter overload writes UTF-8, matching the UTF-8 read in
            // retryBufferedEvents.
            try (BufferedWriter writer = Files.newBufferedWriter(filePath)) {
                writer.write(jsonArray.toString());
            }

            log.info("[Stat] {}건 이벤트 로컬 버퍼 저장: {}", batch.size(), filePath);

        } catch (Exception e) {
            log.error("Failed to buffer events locally: {}", e.getMessage());
            // If the directory or file cannot be written, the batch is lost and counted as
            // dropped.
            totalEventsDropped.addAndGet(batch.size());
        }
    }

    /**
     * 로컬 버퍼에 저장된 이벤트들 재전송 시도
     */
    private void retryBufferedEvents() {
        try {
            Path bufferPath = Paths.get(BUFFER_DIR);
            // Nothing has been buffered yet, so there is nothing to retry.
            if (!Files.exists(bufferPath)) return;

            List<Path> bufferFiles;
            try (Stream<Path> files = Files.list(bufferPath)) {
                // Sorting by full path orders the buffer_<millis>_<seq> names by time as long as
                // the millis have the same digit count.
                bufferFiles = files
                    .filter(p -> p.toString().endsWith(".json"))
                    .sorted() // 오래된 파일부터
                    .collect(Collectors.toList());
            }

            if (bufferFiles.isEmpty()) return;

            log.info("[Stat] 버퍼 파일 재전송 시도: {}건", bufferFiles.size());

            for (Path filePath : bufferFiles) {
                try {
                    String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
                    JsonArray jsonArray = JsonParser.parseString(content).getAsJsonArray();

                    List<UsageEvent> batch = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject json = jsonArray.get(i).getAsJsonObject();
                        UsageEvent event = UsageEvent.fromJson(json);
                        // Entries for which fromJson returns null are skipped; the rest are
                        // resent.
                        if (event != null) {
                            batch.add(event);
                        }
                    }

                    // A file with no usable events is deleted so it stops counting toward
                    // MAX_BUFFER_FILES.
                    if (batch.isEmpty()) {
                        Files.delete(filePath);
                        continue;
                    }

                    // 재전송 시도 (성공 시 파일 삭제)
                    if (sendBatchDirect(batch)) {
                        Files.delete(filePath);
                        log.debug("Successfully retried and deleted buffer file: {}", filePath);
                    }

                } catch (Exception e) {
                    // A file that fails to read, parse or send by exception is kept and the loop
                    // moves on to the next file.
                    log.warn("Failed to retry buffer file {}: {}", filePath, e.getMessage());
                }
            }

        } catch (Exception e) {
            log.error("Failed to retry buffered events: {}", e.getMessage());
        }
    }

    /**
     * 버퍼링 없이 즉시 전송 (재시도용)
     * @return 성공 여부
     */
    private boolean sendBatchDirect(List<UsageEvent> batch) {
        // Builds the same request as sendBatch but reports the outcome to the caller instead of
        // buffering or counting failures.
        try {
            JsonArray jsonArray = new JsonArray();
            for (UsageEvent event : batch) {
                jsonArray.add(event.toJson());
            }

            String strUrl = Config.getInstance().server().getLoginReportUrl();
            HttpPostMessenger messenger = new HttpPostMessenger(
                HttpPostMessenger.MethodType.POST,
                strUrl,
                "/v1/usage/events/batch");
            messenger.setTimeout(SERVER_TIMEOUT_MS, SERVER_TIMEOUT_MS);

            JsonObject jsonReq = new JsonObject();
            jsonReq.add("events", jsonArray);
            jsonReq.addProperty("batch_size", batch.size());

            JsonObject jsonResp = messenger.requestPost(jsonReq).getResultAsJsonObject();

            boolean bSuccess = false;
            if (jsonResp != null && jsonResp.has("success")) {
                bSuccess = jsonResp.get("success").getAsBoolean();
            }

            if (bSuccess) {
                totalEventsSent.addAndGet(batch.size());
                totalBatchesSent.incrementAndGet();
            }
            return bSuccess;
        } catch (Exception e) {
            log.debug("Direct batch send failed: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * 큐에 있는 모든 이벤트를 즉시 전송
     */
    public void flush() {
        // Runs on the caller's thread, unlike the worker and scheduler.
        if (!isRunning.get()) {
            log.warn("Cannot flush - collector is not running");
            return;
        }
        
        if (eventQueue.isEmpty()) {
            log.debug("No events to flush");
            return;
        }
        
        log.info("[Stat] 큐 이벤트 즉시 전송 (크기: {})", eventQueue.size());
        
        List<UsageEvent> batch = new ArrayList<>();
        // Unlike the worker and flushBatch, this drains without a limit, so one batch can hold up
        // to 10000 events.
        eventQueue.drainTo(batch);
        
        if (!batch.isEmpty()) {
            // On failure, sendBatch writes this whole batch to the local buffer.
            sendBatch(batch);
            log.info("[Stat] {}건 이벤트 전송 완료", batch.size());
        }
    }
    
    /**
     * 수집기 종료
     */
    public synchronized void shutdown() {
        if (!isRunning.get()) {
            log.warn("UsageStatisticsCollector is not running");
            return;
        }
        
        log.info("[Stat] 사용 통계 수집기 종료 중");
        
        // Cleared first so recordEvent rejects new events and the worker exits once the queue is
        // empty.
        isRunning.set(false);
        
        // 스케줄러 종료
        if (scheduledExecutor != null) {
            // Stops further scheduled flushes and retries; a run already in progress is not waited
            // for.
            scheduledExecutor.shutdown();
        }
        
        // 남은 이벤트 플러시
        flushBatch();
        
        // 워커 스레드 종료 대기
        if (executorService != null) {
            // Before this, flushBatch has already sent up to 100 events on this thread; the worker
            // drains whatever remains.
            executorService.shutdown();
            try {
                // If the worker is still draining after 10 seconds it is interrupted, and events
                // left in the queue are not sent.
                if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        
        log.info("[Stat] 사용 통계 수집기 종료 완료. 기록={}, 전송={}, 누락={}, 배치={}, 실패={}",
            totalEventsRecorded.get(),
            totalEventsSent.get(),
            totalEventsDropped.get(),
            totalBatchesSent.get(),
            totalSendFailures.get());
    }
    
    /**
     * 기능 활성화/비활성화
     */
    public void setEnabled(boolean enabled) {
        // Only gates recordEvent; threads keep running and queued events are still sent.
        isEnabled.set(enabled);
        log.info("[Stat] 사용 통계 수집 {}", enabled ? "활성화" : "비활성화");
    }
    
    /**
     * 기능 활성화 상태 확인
     */
    public boolean isEnabled() {
        return isEnabled.get();
    }
    
    /**
     * 실행 상태 확인
     */
    public boolean isRunning() {
        return isRunning.get();
    }
    
    /**
     * 통계 조회
     */
    public CollectorStats getStats() {
        // Each counter is read separately, so the snapshot is not atomic while threads are
        // sending.
        return new CollectorStats(
            totalEventsRecorded.get(),
            totalEventsSent.get(),
            totalEventsDropped.get(),
            totalBatchesSent.get(),
            totalSendFailures.get(),
            eventQueue.size()
        );
    }
    
    /**
     * 수집기 통계 클래스
     */
    public static class CollectorStats {
        /**
         * Immutable snapshot of the collector's counters and its queue size at the moment
         * getStats() ran.
         */
        public final long totalEventsRecorded;
        public final long totalEventsSent;
        public final long totalEventsDropped;
        public final long totalBatchesSent;
        public final long totalSendFailures;
        public final int queueSize;
        
        public CollectorStats(long recorded, long sent, long dropped, 
                            long batches, long failures, int queueSize) {
            this.totalEventsRecorded = recorded;
            this.totalEventsSent = sent;
            this.totalEventsDropped = dropped;
            this.totalBatchesSent = batches;
            this.totalSendFailures = failures;
            this.queueSize = queueSize;
        }
        
        @Override
        public String toString() {
            return String.format(
                "CollectorStats[recorded=%d, sent=%d, dropped=%d, batches=%d, failures=%d, queueSize=%d]",
                totalEventsRecorded, totalEventsSent, totalEventsDropped, 
                totalBatchesSent, totalSendFailures, queueSize
            );
        }
    }
}
