package elbelor.stat;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 재시도 로직 헬퍼 클래스
 *
 * <p>네트워크 작업 등에서 실패 시 자동으로 재시도하는 기능을 제공합니다.
 * 지수 백오프(exponential backoff) 알고리즘을 사용합니다.</p>
 *
 * <h3>재시도 정책:</h3>
 * <ul>
 *   <li>초기 대기 시간: 100ms</li>
 *   <li>최대 대기 시간: 10초</li>
 *   <li>지수 백오프: 2^(시도횟수-1) * 초기시간</li>
 * </ul>
 *
 * <h3>사용 예시:</h3>
 * <pre>
 * UserModel user = Global.getInstance().getLoginUsr();
 *
 * try {
 *     String result = RetryHelper.retryWithBackoff(
 *         user,
 *         "database_query",
 *         3,  // 최대 3번 재시도
 *         () -> {
 *             return database.query("SELECT * FROM patients");
 *         }
 *     );
 * } catch (RetryExhaustedException e) {
 *     // 최대 재시도 횟수 초과
 *     handleFinalFailure(e);
 * }
 * </pre>
 *
 * @see UsageStatistics#trackRetrySuccess(UserModel, String, String, int, long)
 * @see UsageStatistics#trackRetryFailure(UserModel, String, String, int, String)
 */
public class RetryHelper {

    private static final Logger log = LoggerFactory.getLogger(RetryHelper.class);

    /** 초기 대기 시간 (밀리초) */
    private static final long INITIAL_BACKOFF_MS = 100;

    /** 최대 대기 시간 (밀리초) */
    private static final long MAX_BACKOFF_MS = 10000;

    /**
     * 재시도 로직 실행
     *
     * <p>작업이 성공할 때까지 또는 최대 재시도 횟수에 도달할 때까지 반복합니다.
     * 각 재시도 사이에 지수 백오프 대기 시간이 적용됩니다.</p>
     *
     * @param user 사용자 정보 (통계 기록용)
     * @param context 작업 컨텍스트 (예: "dicom_file_load", "database_query")
     * @param maxRetries 최대 재시도 횟수 (0이면 첫 시도만, 재시도 없음)
     * @param operation 재시도할 작업 (Callable)
     * @param <T> 작업 결과 타입
     * @return 작업 결과
     * @throws Exception 최대 재시도 횟수 초과 시
     *
     * @see Callable
     */
    public static <T> T retryWithBackoff(
            UserModel user,
            String context,
            int maxRetries,
            Callable<T> operation
    ) throws Exception {

        // A negative maxRetries never enters the loop and ends in RetryExhaustedException with
        // attempt count 0 and a null cause.
        Exception lastException = null;
        int attemptCount = 0;

        // 전체 시도 횟수는 maxRetries + 1 (초기 시도 포함)
        while (attemptCount <= maxRetries) {
            try {
                // 작업 실행
                T result = operation.call();

                // 성공 시 통계 기록 (재시도가 발생한 경우에만)
                if (attemptCount > 0 && user != null) {
                    // The total is the sum of the planned backoff waits, not measured time.
                    // Example: success after 3 retries gives 100 + 200 + 400 = 700 ms.
                    long totalDuration = calculateTotalDuration(attemptCount);
                    UsageStatistics.trackRetrySuccess(user, "mview", context, attemptCount, totalDuration);

                    log.info("Operation '{}' succeeded after {} retries", context, attemptCount);
                }

                return result;

            } catch (Exception ex) {
                // Only Exception triggers a retry. An Error propagates at once, without any
                // statistics.
                lastException = ex;
                attemptCount++;

                log.warn("Operation '{}' failed (attempt {}/{}): {}",
                        context, attemptCount, maxRetries + 1, ex.getMessage());

                // 실패 통계 기록 및 예외 처리 추적
                if (user != null) {
                    // Every failed attempt, including the last, records one attempt and one error,
                    // and exhaustion adds one failure record. With maxRetries 3 and four failures
                    // that makes 4 attempts, 4 errors and 1 failure.
                    UsageStatistics.trackRetryAttempt(user, "mview", context, attemptCount, maxRetries);
                    UsageStatistics.trackError(user, "mview", "retry_failure", ex.getMessage());
                }

                // 최대 재시도 횟수 도달 확인
                if (attemptCount > maxRetries) {
                    // 최대 재시도 횟수 초과 - 실패 통계 기록
                    if (user != null) {
                        UsageStatistics.trackRetryFailure(user, "mview", context, attemptCount, ex.getMessage());
                    }

                    // The cause is the exception from the final attempt. Earlier ones are only
                    // logged.
                    throw new RetryExhaustedException(
                            "Operation '" + context + "' failed after " + attemptCount + " attempts",
                            lastException
                    );
                }

                // 지수 백오프 대기 시간 계산: min(2^(attempt-1) * INITIAL, MAX)
                long backoffMs = Math.min(
                        (long)(Math.pow(2, attemptCount - 1) * INITIAL_BACKOFF_MS),
                        MAX_BACKOFF_MS
                );

                // Waits grow 100, 200, 400 ms and onward to 6400 ms. They hit the 10000 ms cap
                // from the eighth failed attempt, where 2^7 * 100 = 12800.
                log.debug("Retrying '{}' after {}ms...", context, backoffMs);

                // Use LockSupport.parkNanos instead of sleep
                try {
                    // parkNanos returns early when the thread is interrupted. Thread.interrupted()
                    // detects that and clears the flag, and the catch below sets it again before
                    // giving up.
                    LockSupport.parkNanos(
                        TimeUnit.MILLISECONDS.toNanos(backoffMs));
                    // Check interrupt status
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Retry interrupted during backoff");
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // Interruption ends retrying with a RuntimeException, not
                    // RetryExhaustedException, so callers that catch only the latter will not see
                    // it here.
                    throw new RuntimeException("Retry interrupted", ie);
                }
            }
        }

        // 도달할 수 없는 코드 (루프가 항상 return 또는 throw로 종료됨)
        throw new RetryExhaustedException(
                "Operation '" + context + "' failed after " + attemptCount + " attempts",
                lastException
        );
    }

    /**
     * 총 재시도 소요 시간 계산
     *
     * @param attemptCount 시도 횟수
     * @return 총 소요 시간 (밀리초)
     */
    private static long calculateTotalDuration(int attemptCount) {
        // Mirrors the wait formula in retryWithBackoff with i = attempt - 1, so both must change
        // together.
        long totalMs = 0;
        for (int i = 0; i < attemptCount; i++) {
            long backoffMs = Math.min(
                    (long)(Math.pow(2, i) * INITIAL_BACKOFF_MS),
                    MAX_BACKOFF_MS
            );
            totalMs += backoffMs;
        }
        return totalMs;
    }

    /**
     * 재시도 실패 예외
     *
     * <p>최대 재시도 횟수를 초과했을 때 발생하는 예외입니다.</p>
     */
    public static class RetryExhaustedException extends Exception {

        public RetryExhaustedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
