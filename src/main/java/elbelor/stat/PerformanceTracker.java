package elbelor.stat;

import java.util.HashMap;
import java.util.Map;

import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 성능 측정 헬퍼 클래스
 * <p>
 * 작업 수행 시간을 자동으로 측정하여 통계로 기록합니다.
 * try-resources 구문을 사용하여 자동으로 시간 측정을 종료할 수 있습니다.
 * </p>
 *
 * <h3>사용 예시:</h3>
 * <pre>
 * try (PerformanceTracker tracker = PerformanceTracker.start(
 *         Global.getInstance().getLoginUsr(),
 *         "mview",
 *         "dicom_processing"
 * )) {
 *     // DICOM 처리 작업 수행
 *     processDicomFile(file);
 *
 *     // 메타데이터 추가 (선택)
 *     tracker.addMetadata("file_size", file.length());
 *     tracker.addMetadata("series_type", "CT");
 * }
 * // 자동으로 시간 측정 종료 및 통계 기록
 * </pre>
 */
public class PerformanceTracker implements AutoCloseable {

    protected static Logger log = LoggerFactory.getLogger(PerformanceTracker.class);

    private final UserModel user;
    private final String module;
    private final String metricName;
    private final long startTime;
    private final Map<String, Object> metadata;
    private boolean closed = false;

    /**
     * 생성자 (private - start() 메서드 사용)
     *
     * @param user 사용자 정보
     * @param module 모듈 이름
     * @param metricName 측정 항목 이름
     */
    private PerformanceTracker(UserModel user, String module, String metricName) {
        // The clock starts at construction, so start() belongs immediately before the measured
        // work.
        this.user = user;
        this.module = module;
        this.metricName = metricName;
        this.startTime = System.currentTimeMillis();
        this.metadata = new HashMap<>();
    }

    /**
     * 성능 측정 시작
     *
     * @param user 사용자 정보
     * @param module 모듈 이름
     * @param metricName 측정 항목 이름
     * @return PerformanceTracker 인스턴스
     */
    public static PerformanceTracker start(UserModel user, String module, String metricName) {
        return new PerformanceTracker(user, module, metricName);
    }

    /**
     * 메타데이터 추가
     *
     * @param key 메타데이터 키
     * @param value 메타데이터 값
     * @return this (메소드 체이닝)
     */
    public PerformanceTracker addMetadata(String key, Object value) {
        // Metadata added after close is silently dropped, because the map has already been passed
        // to the statistics call.
        if (!closed) {
            metadata.put(key, value);
        }
        return this;
    }

    /**
     * 성능 측정 종료 및 통계 기록
     *
     * <p>수동으로 측정을 종료할 때 호출합니다. close()와 동일하게 동작합니다.</p>
     */
    public void stop() {
        close();
    }

    /**
     * AutoCloseable 인터페이스 구현
     *
     * <p>try-resources 구문에서 사용할 수 있도록 합니다.</p>
     */
    @Override
    public void close() {
        // Closing is idempotent. stop() followed by the try-with-resources close records the
        // duration only once.
        if (closed) {
            return;
        }

        long endTime = System.currentTimeMillis();
        long durationMs = endTime - startTime;

        // Marked closed before tracking, so if trackPerformance fails, a second close does not
        // retry it.
        closed = true;

        // 통계에 기록
        if (user != null) {
            // The same metadata map instance is passed along.
            UsageStatistics.trackPerformance(user, module, metricName, durationMs, metadata);
        } else {
            // Without a user, the duration shows up only at debug level.
            log.debug("Performance: {} - {}ms (user is null, not tracked)", metricName, durationMs);
        }
    }

    /**
     * 현재까지 경과된 시간 반환
     *
     * <p>측정이 종료되지 않은 상태에서도 현재까지의 경과 시간을 확인할 수 있습니다.</p>
     *
     * @return 경과 시간 (밀리초), 측정이 종료된 경우 0
     */
    public long getElapsedMs() {
        if (closed) {
            return 0;
        }
        return System.currentTimeMillis() - startTime;
    }
}
