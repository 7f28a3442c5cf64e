package elbelor.mview.async;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mView 애플리케이션의 모든 비동기 작업을 위한 사용자 정의 Task 클래스
 * JavaFX Task를 확장하여 표준화된 로깅, 진행 상황 보고, 에러 처리 제공
 *
 * @param <T> 작업 결과 타입
 */
public abstract class MViewAsyncTask<T> extends Task<T> {

    /**
     * Subclasses supply doWork. call() is final, so start and finish logging and the initial
     * progress always run.
     */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private String taskName = "Unnamed Task";

    /**
     * 비동기 작업 실행
     *
     * @return 작업 결과
     * @throws Exception 작업 중 발생한 예외
     */
    @Override
    protected final T call() throws Exception {
        log.info("[{}] 작업 시작", taskName);
        long startTime = System.currentTimeMillis();

        try {
            // 초기화
            updateMessage("초기화 중...");
            // Progress starts at 0 of 100 before doWork, so bound UI shows a reset state.
            updateProgress(0, 100);

            // 실제 작업 수행 (하위 클래스에서 구현)
            T result = doWork();

            // 완료
            long elapsed = System.currentTimeMillis() - startTime;
            log.info("[{}] 작업 완료 ({}ms)", taskName, elapsed);

            return result;

        } catch (Exception e) {
            long elapsed = System.currentTimeMillis() - startTime;
            log.error("[{}] 작업 실패 ({}ms): {}", taskName, elapsed, e.getMessage(), e);
            // Rethrowing moves the Task to FAILED, which fires onFailed and makes getException
            // return this exception.
            throw e;
        }
    }

    /**
     * 하위 클래스에서 구현할 실제 작업 로직
     *
     * @return 작업 결과
     * @throws Exception 작업 중 발생한 예외
     */
    protected abstract T doWork() throws Exception;

    /**
     * 작업 취소 확인
     * 하위 클래스의 작업 루프에서 주기적으로 호출하여 취소 여부 확인
     *
     * @return 취소 여부
     */
    public boolean isCancelled() {
        return cancelled.get() || super.isCancelled();
    }

    /**
     * 작업 취소
     *
     * @param mayInterruptIfRunning 실행 중인 스레드에 인터럽트 허용 여부
     * @return 취소 성공 여부
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before super.cancel, so isCancelled stays true after any cancel call,
        // even when super.cancel returns false because the task already finished.
        cancelled.set(true);
        log.info("[{}] 취소 요청됨", taskName);
        return super.cancel(mayInterruptIfRunning);
    }

    /**
     * 작업 이름 설정
     * 로깅과 디버깅을 위한 작업 식별자
     *
     * @param taskName 작업 이름
     * @return this (fluent API)
     */
    public MViewAsyncTask<T> setTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }

    /**
     * 작업 이름 반환
     *
     * @return 작업 이름
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * 작업 진행률 업데이트 (JavaFX 스레드에서 안전하게 호출 가능)
     *
     * @param workDone 완료된 작업량
     * @param max 전체 작업량
     */
    @Override
    protected void updateProgress(long workDone, long max) {
        super.updateProgress(workDone, max);
    }

    /**
     * 작업 진행률 업데이트 (백분율)
     *
     * @param percentage 진행률 (0.0 ~ 1.0)
     */
    protected void updateProgressPercent(double percentage) {
        // Expects 0.0 to 1.0, measured against a max of 1.0; for example, 0.25 shows as a quarter
        // done.
        super.updateProgress(percentage, 1.0);
    }

    /**
     * 작업 메시지 업데이트 (JavaFX 스레드에서 안전하게 호출 가능)
     *
     * @param message 상태 메시지
     */
    @Override
    protected void updateMessage(String message) {
        super.updateMessage(message);
    }

    /**
     * JavaFX 스레드에서 UI 업데이트
     *
     * @param action 실행할 작업
     */
    protected void runLater(Runnable action) {
        // Returns at once; the action runs later on the JavaFX thread.
        Platform.runLater(action);
    }
}
