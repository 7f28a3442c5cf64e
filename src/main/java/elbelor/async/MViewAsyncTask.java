package elbelor.async;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 비동기 MViewTask 기본 클래스
 * 
 * 장시간 실행되는 작업을 별도 스레드에서 실행하여 UI 블로킹 방지
 * 
 * 주요 기능:
 * - 자동 진행률 업데이트 (0-100%)
 * - 취소 지원 (AtomicBoolean 기반)
 * - 로깅 자동화 (시작/완료/실패/취소)
 * - 타이밍 측정 (실행 시간 자동 기록)
 * - 예외 처리 표준화
 * - UI 스레드 안전 (Platform.runLater 헬퍼)
 * 
 * 사용 예시:
 * <pre>
 * MViewAsyncTask&lt;List&lt;Data&gt;&gt; task = new MViewAsyncTask&lt;&gt;() {
 *     @Override
 *     protected List&lt;Data&gt; doWork() throws Exception {
 *         // 백그라운드 작업 구현
 *         updateProgress(1, 10);
 *         // ...
 *         return result;
 *     }
 * };
 * task.setTaskName("데이터 로딩");
 * AsyncTaskManager.getInstance().submitTask(task);
 * </pre>
 */
public abstract class MViewAsyncTask<T> extends Task<T> {
    
    protected final Logger log = LoggerFactory.getLogger(getClass());
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private String taskName = "Unnamed Task";
    
    /**
     * 서브클래스에서 구현할 백그라운드 작업 메서드
     * 
     * @return 작업 결과값
     * @throws Exception 작업 중 발생한 예외
     */
    protected abstract T doWork() throws Exception;
    
    /**
     * JavaFX Task의 call() 메서드 오버라이드
     * 
     * - 로깅 자동화 (시작/완료)
     * - 실행 시간 측정
     * - 예외 로깅
     * - 템플릿 메서드 패턴으로 공통 처리 제공
     * 
     * @return 작업 결과값
     */
    @Override
    protected final T call() throws Exception {
        log.debug("[{}] 작업 시작", taskName);
        long startTime = System.currentTimeMillis();
        
        try {
            updateMessage("초기화 중...");
            updateProgress(0, 100);
            
            T result = doWork();
            
            long elapsed = System.currentTimeMillis() - startTime;
            log.debug("[{}] 작업 완료 ({}ms)", taskName, elapsed);
            return result;
            
        } catch (Exception e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("[{}] 작업 실패 ({}ms): {}", taskName, elapsed, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * 작업 취소 요청
     * 
     * AtomicBoolean으로 스레드 안전하게 취소 상태 관리
     * Task.cancel() 호출하여 JavaFX Task 표준 취소 메커니즘도 활성화
     * 
     * @param mayInterruptIfRunning 실행 중 작업 인터럽트 허용 여부
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean result = super.cancel(mayInterruptIfRunning);
        if (result) {
            cancelled.set(true);
        }
        log.debug("[{}] 취소 요청됨", taskName);
        return result;
    }
    
    /**
     * 취소 상태 확인
     * 
     * cancelled 플래그와 JavaFX Task의 isCancelled() 둘 다 체크
     * doWork() 구현에서 장시간 작업 중 주기적으로 확인 권장
     * 
     * @return 취소 요청되었으면 true
     */
    @Override
    public boolean isCancelled() {
        return cancelled.get() || super.isCancelled();
    }
    
    /**
     * 작업 이름 설정 (로깅용)
     * 
     * 빌더 패턴 스타일로 체이닝 가능
     * 
     * @param taskName 작업 이름 (예: "CSV 파일 로딩", "차트 데이터 업데이트")
     * @return this (메서드 체이닝용)
     */
    public MViewAsyncTask<T> setTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }
    
    /**
     * 작업 이름 조회
     * 
     * @return 설정된 작업 이름
     */
    public String getTaskName() {
        return taskName;
    }
    
    /**
     * 진행률 업데이트 (UI 스레드에서 자동 처리)
     * 
     * JavaFX Task의 updateProgress() 래핑
     * 
     * @param current 현재 진행률
     * @param total 전체 진행률
     */
    @Override
    protected void updateProgress(long current, long total) {
        super.updateProgress(current, total);
    }
    
    /**
     * 진행률 업데이트 (백분율로)
     * 
     * @param percent 진행률 (0.0 ~ 1.0)
     */
    protected void updateProgressPercent(double percent) {
        super.updateProgress(percent, 1.0);
    }
    
    /**
     * 상태 메시지 업데이트 (UI 스레드에서 자동 처리)
     * 
     * JavaFX Task의 updateMessage() 래핑
     * 
     * @param message 표시할 상태 메시지
     */
    @Override
    protected void updateMessage(String message) {
        super.updateMessage(message);
    }
    
    /**
     * JavaFX 스레드에서 Runnable 실행 (안전한 방법)
     * 
     * Task 내부에서 UI 업데이트 필요 시 사용
     * 
     * @param action UI 스레드에서 실행할 작업
     */
    protected void runLater(Runnable action) {
        Platform.runLater(action);
    }
}
