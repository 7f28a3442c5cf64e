package elbelor.stat;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import elbelor.net.EssentialLOG;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 저장된 데이터 조회 유틸리티
 *
 * <p>EssentialLOG에 기록된 타임스탬프 로그를 조회하여
 * 사용자가 저장한 데이터(AI 결과, 리포트, 어노테이션 등)를 확인합니다.</p>
 *
 * <h3>지원 기능:</h3>
 * <ul>
 *   <li>기간별 저장 데이터 조회 (시작일~종료일)</li>
 *   <li>AI/Report/Annotation/DICOM 저장 통계 조회</li>
 *   <li>Annotation 타입별 통계 조회</li>
 *   <li>사용자별 데이터 통계 조회</li>
 * </ul>
 *
 * <h3>사용 예시:</h3>
 * <pre>
 * // 전체 저장 데이터 통계 조회
 * SavedDataSummary summary = SavedDataStatistics.getSavedDataSummary();
 *
 * // 특정 기간 일별 통계 조회
 * List&lt;DailySavedDataSummary&gt; daily = SavedDataStatistics.getDailySavedDataSummary(
 *     LocalDate.now().minusDays(7),
 *     LocalDate.now()
 * );
 *
 * // Annotation 타입별 통계
 * Map&lt;String, Integer&gt; annotationStats = SavedDataStatistics.getAnnotationTypeStatistics();
 * </pre>
 *
 *
 * @see elbelor.net.EssentialLOG
 */
public class SavedDataStatistics {

    protected static Logger log = LoggerFactory.getLogger(SavedDataStatistics.class);

    /**
     * 전체 저장 데이터 통계 조회
     *
     * <p>EssentialLOG의 전체 로그를 조회하여 각 저장 항목별 총 건수를 집계합니다.</p>
     *
     * @return 전체 저장 데이터 요약 (SavedDataSummary 객체)
     */
    public static SavedDataSummary getSavedDataSummary() {
        // Each public query reads the full log again and recounts it. Nothing is cached between
        // calls.
        List<EssentialLOG.logItem> logs = EssentialLOG.getLog();

        if (logs == null || logs.isEmpty()) {
            log.debug("[Stat] 조회할 로그 없음");
            return new SavedDataSummary();
        }

        SavedDataSummary summary = new SavedDataSummary();

        // Operation names are matched exactly and case-sensitively, and any other operation is
        // ignored. getOperation() must not return null here, because equals is called on it.
        for (EssentialLOG.logItem logItem : logs) {
            String operation = logItem.getOperation();

            if (operation.equals("Save AI result")) {
                summary.totalAISaved++;
            } else if (operation.equals("Save Report")) {
                summary.totalReportSaved++;
            } else if (operation.equals("Certificate Report")) {
                summary.totalReportCertified++;
            } else if (operation.equals("Delete Report")) {
                summary.totalReportDeleted++;
            } else if (operation.equals("Save General Report")) {
                summary.totalGeneralReportSaved++;
            } else if (operation.equals("Certificate General Report")) {
                summary.totalGeneralReportCertified++;
            } else if (operation.equals("Delete General Report")) {
                summary.totalGeneralReportDeleted++;
            } else if (operation.equals("Save Annotation & Measure")) {
                summary.totalAnnotationSaved++;
                // Annotation 타입 파싱 (detail에서 추출)
                String detail = logItem.getDetail();
                // Type counts are collected only for annotation saves. A detail naming no known
                // type counts under "UNKNOWN".
                parseAnnotationType(detail, summary);
            } else if (operation.equals("Send DICOM to PACS")) {
                summary.totalDicomSent++;
            } else if (operation.equals("Delete study")) {
                summary.totalStudyDeleted++;
            } else if (operation.equals("Modify study")) {
                summary.totalStudyModified++;
            }
        }

        log.debug("[Stat] 저장 통계 조회 완료: {}", summary);
        return summary;
    }

    /**
     * 특정 기간 일별 저장 데이터 통계 조회
     *
     * <p>지정된 기간 동안 일별로 저장된 데이터를 집계합니다.</p>
     *
     * @param startDate 시작 날짜 (inclusive)
     * @param endDate 종료 날짜 (inclusive)
     * @return 일별 통계 리스트 (날짜 오름차순 정렬)
     */
    public static List<DailySavedDataSummary> getDailySavedDataSummary(LocalDate startDate, LocalDate endDate) {
        List<EssentialLOG.logItem> logs = EssentialLOG.getLog();

        if (logs == null || logs.isEmpty()) {
            // The empty case returns an immutable list. Otherwise a new mutable list is returned.
            return Collections.emptyList();
        }

        // 날짜별로 그룹화하기 위한 Map (날짜 오름차순 정렬)
        Map<LocalDate, DailySavedDataSummary> dailyMap = new TreeMap<>();

        // startDate and endDate must not be null. A start after the end filters out every item and
        // gives an empty list.
        for (EssentialLOG.logItem logItem : logs) {
            LocalDateTime timestamp = logItem.getTimestamp();
            // Items without a timestamp cannot be placed on a day and are skipped.
            if (timestamp == null) continue;

            // Days with no matching items get no entry rather than a zero entry. Example: a range
            // from the 1st to the 7th with items on the 2nd and 5th returns two summaries.
            LocalDate date = timestamp.toLocalDate();

            // 날짜 범위 필터링
            if (date.isBefore(startDate) || date.isAfter(endDate)) {
                continue;
            }

            // 해당 날짜 요약 가져오기 (없으면 생성)
            DailySavedDataSummary dailySummary = dailyMap.computeIfAbsent(
                date,
                k -> new DailySavedDataSummary(date)
            );

            // 로그 타입별 카운팅
            String operation = logItem.getOperation();
            updateDailySummary(operation, logItem.getDetail(), dailySummary);
        }

        // 날짜 오름차순으로 반환
        return new ArrayList<>(dailyMap.values());
    }

    /**
     * Annotation 타입별 통계 조회
     *
     * <p>EssentialLOG의 detail 필드에서 Annotation 타입을 파싱하여 타입별 개수를 집계합니다.</p>
     *
     * @return Annotation 타입별 개수 (key: 타입명, value: 개수)
     */
    public static Map<String, Integer> getAnnotationTypeStatistics() {
        List<EssentialLOG.logItem> logs = EssentialLOG.getLog();

        if (logs == null || logs.isEmpty()) {
            // The empty case returns an immutable map, while the normal case returns a mutable
            // HashMap, so callers should not modify the result.
            return Collections.emptyMap();
        }

        Map<String, Integer> typeStats = new HashMap<>();

        for (EssentialLOG.logItem logItem : logs) {
            if ("Save Annotation & Measure".equals(logItem.getOperation())) {
                String detail = logItem.getDetail();
                // Annotation saves whose detail names no known type are counted under "UNKNOWN",
                // so that key can appear alongside real types.
                String annotationType = extractAnnotationType(detail);

                if (annotationType != null) {
                    typeStats.merge(annotationType, 1, Integer::sum);
                }
            }
        }

        return typeStats;
    }

    /**
     * 사용자별 데이터 통계 조회
     *
     * <p>사용자 ID별로 저장된 데이터를 집계합니다.</p>
     *
     * @return 사용자별 통계 (key: 사용자 ID, value: UserSavedDataSummary)
     */
    public static Map<String, UserSavedDataSummary> getUserSavedDataStatistics() {
        List<EssentialLOG.logItem> logs = EssentialLOG.getLog();

        if (logs == null || logs.isEmpty()) {
            // Immutable when empty, a mutable HashMap otherwise.
            return Collections.emptyMap();
        }

        // 사용자별 통계 맵
        Map<String, UserSavedDataSummary> userStats = new HashMap<>();

        for (EssentialLOG.logItem logItem : logs) {
            String userId = logItem.getId();
            // Items without a user id are left out of the per-user totals.
            if (userId == null || userId.isEmpty()) continue;

            // 사용자 요약 가져오기 (없으면 생성)
            UserSavedDataSummary userSummary = userStats.computeIfAbsent(
                userId,
                k -> new UserSavedDataSummary(userId)
            );

            // 로그 타입별 카운팅
            String operation = logItem.getOperation();
            // Only some operations reach the per-user counters; see updateUserSummary.
            updateUserSummary(operation, userSummary);
        }

        return userStats;
    }

    /**
     * 평균 리포트 작성 시간 계산
     *
     * <p>연속된 리포트 저장 로그 간 평균 시간을 계산합니다.
     * 세션 내 리포트 작성 패턴을 분석하는 데 사용됩니다.</p>
     *
     * @return 평균 시간 (분), 리포트가 없거나 1개인 경우 0
     */
    public static double getAverageReportCreationTime() {
        List<EssentialLOG.logItem> logs = EssentialLOG.getLog();

        if (logs == null || logs.isEmpty()) {
            return 0.0;
        }

        // Save Report 로그만 필터링 (일반 리포트 + General 리포트)
        List<EssentialLOG.logItem> reportSaves = logs.stream()
            .filter(log -> "Save Report".equals(log.getOperation()) ||
                          "Save General Report".equals(log.getOperation()))
            .filter(log -> log.getTimestamp() != null)  // null 방지
            .sorted(Comparator.comparing(EssentialLOG.logItem::getTimestamp))
            .collect(Collectors.toList());

        // Both report kinds are merged into one timeline sorted by timestamp, so gaps can span a
        // regular and a general save.
        if (reportSaves.size() < 2) {
            return 0.0;
        }

        // 연속된 로그 간 시간 차이 계산
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < reportSaves.size(); i++) {
            LocalDateTime prev = reportSaves.get(i - 1).getTimestamp();
            LocalDateTime curr = reportSaves.get(i).getTimestamp();

            // toMinutes truncates, so a gap under one minute becomes 0 and is excluded below, as
            // are equal timestamps and gaps over 30 minutes. Example: saves at 10:00, 10:05, 10:20
            // and 11:30 give gaps of 5, 15 and 70. The 70 is dropped and the result is 10.0.
            long minutes = Duration.between(prev, curr).toMinutes();

            // 30분 이내인 경우만 포함 (세션 내 연속 작성으로 간주)
            if (minutes > 0 && minutes <= 30) {
                intervals.add(minutes);
            }
        }

        if (intervals.isEmpty()) {
            return 0.0;
        }

        return intervals.stream().mapToLong(Long::longValue).average().orElse(0.0);
    }

    /**
     * Annotation 타입 파싱 (SavedDataSummary에 추가)
     *
     * @param detail 로그 상세 내용
     * @param summary 업데이트할 요약 객체
     */
    private static void parseAnnotationType(String detail, SavedDataSummary summary) {
        String annotationType = extractAnnotationType(detail);
        if (annotationType != null) {
            summary.annotationTypeCounts.merge(annotationType, 1, Integer::sum);
        }
    }

    /**
     * Annotation 타입 추출
     *
     * <p>detail 문자열에 알려진 타입명(LINE, TEXT 등)이 포함되어 있으면 해당 타입을 반환합니다.</p>
     *
     * @param detail 로그 상세 내용
     * @return 어노테이션 타입 (LINE, TEXT 등), 없거나 파싱 실패 시 "UNKNOWN"
     */
    private static String extractAnnotationType(String detail) {
        // Null or empty details count as "UNKNOWN".
        if (detail == null || detail.isEmpty()) {
            return "UNKNOWN";
        }

        // 대소문자 구분 없이 포함 여부로 판단 (긴 이름이 먼저 검사되도록 POLYLINE을 LINE 앞에 둠)
        String[] knownTypes = {"POLYLINE", "LINE", "TEXT", "ELLIPSE", "RECT", "ARROW", "POINT", "CIRCLE", "ARC", "POLYGON"};

        // The first type in array order that occurs anywhere in the upper-cased detail wins, so a
        // detail naming several types is counted once. Example: "polyline, 3 points" yields
        // POLYLINE, not POINT or LINE.
        for (String type : knownTypes) {
            if (detail.toUpperCase().contains(type)) {
                return type;
            }
        }

        return "UNKNOWN";
    }

    /**
     * 일별 요약 업데이트 헬퍼
     *
     * @param operation 작업 타입
     * @param detail 로그 상세 내용
     * @param summary 업데이트할 일별 요약 객체
     */
    private static void updateDailySummary(String operation, String detail, DailySavedDataSummary summary) {
        // A null operation throws NullPointerException in this switch. Operations without a case
        // are ignored.
        switch (operation) {
            case "Save AI result" -> summary.aiSaved++;
            case "Save Report" -> summary.reportSaved++;
            case "Certificate Report" -> summary.reportCertified++;
            case "Delete Report" -> summary.reportDeleted++;
            case "Save General Report" -> summary.generalReportSaved++;
            case "Certificate General Report" -> summary.generalReportCertified++;
            case "Delete General Report" -> summary.generalReportDeleted++;
            case "Save Annotation & Measure" -> {
                summary.annotationSaved++;
                String annotationType = extractAnnotationType(detail);
                if (annotationType != null) {
                    summary.annotationTypeCounts.merge(annotationType, 1, Integer::sum);
                }
            }
            case "Send DICOM to PACS" -> summary.dicomSent++;
            case "Delete study" -> summary.studyDeleted++;
            case "Modify study" -> summary.studyModified++;
        }
    }

    /**
     * 사용자별 요약 업데이트 헬퍼
     *
     * @param operation 작업 타입
     * @param summary 업데이트할 사용자별 요약 객체
     */
    private static void updateUserSummary(String operation, UserSavedDataSummary summary) {
        // Per-user counts merge regular and general reports into one counter and skip study
        // deletes and modifications, so they can differ from the overall and daily totals.
        switch (operation) {
            case "Save AI result" -> summary.aiSaved++;
            case "Save Report", "Save General Report" -> summary.reportSaved++;
            case "Certificate Report", "Certificate General Report" -> summary.reportCertified++;
            case "Delete Report", "Delete General Report" -> summary.reportDeleted++;
            case "Save Annotation & Measure" -> summary.annotationSaved++;
            case "Send DICOM to PACS" -> summary.dicomSent++;
        }
    }

    /**
     * 전체 저장 데이터 요약 DTO
     *
     * <p>모든 저장 데이터의 총 개수와 Annotation 타입별 통계를 포함합니다.</p>
     */
    public static class SavedDataSummary {
        /** 총 AI 결과 저장 수 */
        public int totalAISaved = 0;

        /** 총 리포트 저장 수 */
        public int totalReportSaved = 0;

        /** 총 리포트 인증 수 */
        public int totalReportCertified = 0;

        /** 총 리포트 삭제 수 */
        public int totalReportDeleted = 0;

        /** 총 일반 리포트 저장 수 */
        public int totalGeneralReportSaved = 0;

        /** 총 일반 리포트 인증 수 */
        public int totalGeneralReportCertified = 0;

        /** 총 일반 리포트 삭제 수 */
        public int totalGeneralReportDeleted = 0;

        /** 총 Annotation 저장 수 */
        public int totalAnnotationSaved = 0;

        /** 총 DICOM 전송 수 */
        public int totalDicomSent = 0;

        /** 총 Study 삭제 수 */
        public int totalStudyDeleted = 0;

        /** 총 Study 수정 수 */
        public int totalStudyModified = 0;

        /** Annotation 타입별 개수 */
        public Map<String, Integer> annotationTypeCounts = new HashMap<>();

        @Override
        public String toString() {
            return String.format(
                "SavedDataSummary[AI=%d, Report=%d/%d/%d, GeneralReport=%d/%d/%d, Annotation=%d, DICOM=%d, Study=%d/%d]",
                totalAISaved, totalReportSaved, totalReportCertified, totalReportDeleted,
                totalGeneralReportSaved, totalGeneralReportCertified, totalGeneralReportDeleted,
                totalAnnotationSaved, totalDicomSent, totalStudyDeleted, totalStudyModified
            );
        }
    }

    /**
     * 일별 저장 데이터 요약 DTO
     *
     * <p>특정 날짜의 저장 데이터 통계를 포함합니다.</p>
     */
    public static class DailySavedDataSummary {
        /** 날짜 */
        public final LocalDate date;

        /** AI 결과 저장 수 */
        public int aiSaved = 0;

        /** 리포트 저장 수 */
        public int reportSaved = 0;

        /** 리포트 인증 수 */
        public int reportCertified = 0;

        /** 리포트 삭제 수 */
        public int reportDeleted = 0;

        /** 일반 리포트 저장 수 */
        public int generalReportSaved = 0;

        /** 일반 리포트 인증 수 */
        public int generalReportCertified = 0;

        /** 일반 리포트 삭제 수 */
        public int generalReportDeleted = 0;

        /** Annotation 저장 수 */
        public int annotationSaved = 0;

        /** DICOM 전송 수 */
        public int dicomSent = 0;

        /** Study 삭제 수 */
        public int studyDeleted = 0;

        /** Study 수정 수 */
        public int studyModified = 0;

        /** Annotation 타입별 개수 */
        public Map<String, Integer> annotationTypeCounts = new HashMap<>();

        public DailySavedDataSummary(LocalDate date) {
            this.date = date;
        }

        @Override
        public String toString() {
            // Shows only a subset of the counters. The other fields are read directly.
            return String.format(
                "DailySummary[%s: AI=%d, Report=%d, Annotation=%d, DICOM=%d]",
                date, aiSaved, reportSaved, annotationSaved, dicomSent
            );
        }
    }

    /**
     * 사용자별 저장 데이터 요약 DTO
     *
     * <p>특정 사용자의 저장 데이터 통계를 포함합니다.</p>
     */
    public static class UserSavedDataSummary {
        /** 사용자 ID */
        public final String userId;

        /** AI 결과 저장 수 */
        public int aiSaved = 0;

        /** 리포트 저장 수 */
        public int reportSaved = 0;

        /** 리포트 인증 수 */
        public int reportCertified = 0;

        /** 리포트 삭제 수 */
        public int reportDeleted = 0;

        /** Annotation 저장 수 */
        public int annotationSaved = 0;

        /** DICOM 전송 수 */
        public int dicomSent = 0;

        public UserSavedDataSummary(String userId) {
            this.userId = userId;
        }

        @Override
        public String toString() {
            return String.format(
                "UserSummary[%s: AI=%d, Report=%d, Annotation=%d, DICOM=%d]",
                userId, aiSaved, reportSaved, annotationSaved, dicomSent
            );
        }
    }
}
