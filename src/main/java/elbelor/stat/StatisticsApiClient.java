/*
 * Fetches usage statistics from a remote server over HTTP and copies the JSON replies into simple
 * classes with public fields. Every public method follows the same steps: it returns an empty
 * default when a required argument is null, builds a request from the configured server value and
 * an endpoint path, sends it through HttpPostMessenger, and then copies whichever keys are present
 * into a new model object. Six methods send GET requests that put the dates and an optional module
 * in the query string. The two methods that share the get_usage_stats endpoint send a POST body
 * whose type field picks the report, and they require a status of OK before reading the reply. The
 * methods share no state beyond the logger and the date formatter, and any exception raised inside
 * them is logged and turned into an empty list or an all-default object.
 */
package elbelor.stat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.cmn.Config;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 서버 통계 API 클라이언트
 *
 * 서버의 통계 API를 호출하여 데이터를 가져옵니다.
 *
 * <p><b>API 엔드포인트:</b></p>
 * <ul>
 *   <li>GET /v1/usage/statistics/summary - 통계 요약</li>
 *   <li>GET /v1/usage/statistics/daily - 일별 통계</li>
 *   <li>GET /v1/usage/statistics/feature-usage - 기능 사용 랭킹</li>
 *   <li>POST /v1/usage/get_usage_stats - 성능 지표, 사용자 활동</li>
 * </ul>
 *
 * <p><b>사용 예:</b></p>
 * <pre>{@code
 * // 일별 통계 조회
 * List<DailySummary> summaries = StatisticsApiClient.getDailySummary(
 *     "Photogrammetry", startDate, endDate
 * );
 *
 * // 기능 사용 랭킹
 * List<FeatureRanking> topFeatures = StatisticsApiClient.getTopFeatures(
 *     "Photogrammetry", startDate, endDate
 * );
 * }</pre>
 */
public class StatisticsApiClient {
    /**
     * Shared by all the static methods. Rejected arguments and non-OK replies go to warn, caught
     * exceptions go to error, and completed loads go to debug with a record count or key totals.
     */
    protected static Logger log = LoggerFactory.getLogger(StatisticsApiClient.class);

    /**
     * ISO_LOCAL_DATE writes dates as yyyy-MM-dd. The same formatter builds outgoing dates and
     * parses the date key of daily rows, so both directions use one format.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    // =========================================================
    // 날짜별 집계 관련 REST API
    // =========================================================

    /**
     * 일별 통계 요약 조회
     *
     * <p><b>HTTP API:</b> GET /v1/usage/statistics/daily</p>
     * <p><b>설명:</b> 지정된 날짜 범위의 일별 통계 데이터를 조회합니다.</p>
     *
     * @param module 모듈 이름 (null 시 전체)
     * @param startDate 시작 날짜 (null 불가)
     * @param endDate 종료 날짜 (null 불가)
     * @return 날짜별 통계 리스트 (실패 시 빈 리스트)
     */
    public static List<DailySummary> getDailySummary(String module, LocalDate startDate, LocalDate endDate) {
        // The try block also wraps the config lookup and the argument check, so nothing in this
        // method reaches the caller as an exception.
        try {
            // Null 안전성 검사
            if (startDate == null || endDate == null) {
                // The dates are checked here because LocalDate.format below needs both of them. A
                // null date gives an empty list and a warning rather than an error log.
                log.warn("[Stat] 일일 통계 조회 실패: null 파라미터 (module={}, startDate={}, endDate={})", module, startDate, endDate);
                return new ArrayList<>();
            }

            // GET 요청 (HttpPostMessenger 사용하되 GET 메서드)
            String strUrl = Config.getInstance().server().getLoginReportUrl();

            // 쿼리 파라미터 구성
            String queryParams = String.format("?start_date=%s&end_date=%s",
                    URLEncoder.encode(startDate.format(DATE_FORMATTER), StandardCharsets.UTF_8),
                    URLEncoder.encode(endDate.format(DATE_FORMATTER), StandardCharsets.UTF_8));

            // A null or empty module leaves the module parameter out of the query. Other values
            // are URL-encoded, so module "A b" is sent as "&module=A+b". The ISO dates contain
            // only digits and hyphens, so encoding leaves them as they are.
            if (module != null && !module.isEmpty()) {
                queryParams += String.format("&module=%s", URLEncoder.encode(module, StandardCharsets.UTF_8));
            }

            // The GET path is the endpoint with the query string joined directly onto it. The
            // configured server value is passed separately as the second argument.
            HttpPostMessenger messenger = new HttpPostMessenger(
                HttpPostMessenger.MethodType.GET,
                strUrl,
               "/v1/usage/statistics/daily" + queryParams);

            // Every method in this class sets the same pair of timeout values before it sends a
            // request.
            messenger.setTimeout(10000, 10000);
            // A GET carries no body, so null is passed as the request object. The reply is
            // null-checked below before any field is read.
            JsonObject jsonResp = messenger.requestPost(null).getResultAsJsonObject();

            List<DailySummary> summaries = new ArrayList<>();

            // This method checks no status. Only a top-level "data" array is read, and a null
            // reply, a missing key or a non-array value all give an empty list.
            if (jsonResp != null && jsonResp.has("data") && jsonResp.get("data").isJsonArray()) {
                com.google.gson.JsonArray dataArray = jsonResp.getAsJsonArray("data");

                for (JsonElement element : dataArray) {
                    // Entries that are not JSON objects are skipped without a log line.
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject obj = element.getAsJsonObject();
                    DailySummary summary = new DailySummary();

                    // A missing key leaves the Java default (null date, zero counts). A date that
                    // ISO_LOCAL_DATE cannot parse throws, and the outer catch then throws away
                    // every row already parsed.
                    if (obj.has("date")) {
                        summary.date = LocalDate.parse(obj.get("date").getAsString(), DATE_FORMATTER);
                    }
                    if (obj.has("activeUsers")) {
                        // getAsInt and the other numeric getters throw on a non-numeric value,
                        // which also sends the whole call to the empty-list path.
                        summary.activeUsers = obj.get("activeUsers").getAsInt();
                    }
                    if (obj.has("totalSessions")) {
                        summary.totalSessions = obj.get("totalSessions").getAsInt();
                    }
                    if (obj.has("totalEvents")) {
                        summary.totalEvents = obj.get("totalEvents").getAsLong();
                    }
                    if (obj.has("averageSessionDuration")) {
                        summary.averageSessionDuration = obj.get("averageSessionDuration").getAsDouble();
                    }

                    // eventTypeCounts 처리
                    if (obj.has("eventTypeCounts") && obj.get("eventTypeCounts").isJsonObject()) {
                        // Each count is copied as a long. The map is created with the summary, so
                        // it stays empty rather than null when the key is missing or is not an
                        // object.
                        JsonObject counts = obj.getAsJsonObject("eventTypeCounts");
                        for (String key : counts.keySet()) {
                            summary.eventTypeCounts.put(key, counts.get(key).getAsLong());
                        }
                    }

                    // Rows keep the server's order, and no sorting or de-duplication by date is
                    // done.
                    summaries.add(summary);
                }
            }

            // The +1 makes the span inclusive: equal start and end give 1, and three consecutive
            // days give 3. An end before the start gives zero or a negative count. The value is
            // used only in the debug line.
            long daysBetween = ChronoUnit.DAYS.between(startDate, endDate) + 1;
            log.debug("[Stat] 일일 통계 조회 완료: {} ~ {} ({} days, {} records)",
                startDate, endDate, daysBetween, summaries.size());

            return summaries;

        } catch (Exception e) {
            // An exception gives the same empty list as a reply with no data, so the caller cannot
            // tell the two apart.
            log.error("일일 통계 조회 실패", e);
            return new ArrayList<>();
        }
    }

    /**
     * 기능 사용 빈도 랭킹 조회
     *
     * <p><b>HTTP API:</b> GET /v1/usage/statistics/feature-usage</p>
     * <p><b>설명:</b> 가장 많이 사용된 기능 Top N을 조회합니다.</p>
     *
     * @param module 모듈 이름 (null 시 전체)
     * @param startDate 시작 날짜 (null 불가)
     * @param endDate 종료 날짜 (null 불가)
     * @return 기능 사용 랭킹 리스트 (실패 시 빈 리스트)
     */
    public static List<FeatureRanking> getTopFeatures(String module, LocalDate startDate, LocalDate endDate) {
        try {
            // Null 안전성 검사
            if (startDate == null || endDate == null) {
                log.warn("[Stat] 기능 랭킹 조회 실패: null 파라미터 (module={}, startDate={}, endDate={})", module, startDate, endDate);
                return new ArrayList<>();
            }

            // The same server value is read as in getDailySummary, and the same query building
            // follows.
            String strUrl = Config.getInstance().server().getLoginReportUrl();

            // 쿼리 파라미터 구성
            String queryParams = String.format("?start_date=%s&end_date=%s",
                    URLEncoder.encode(startDate.format(DATE_FORMATTER), StandardCharsets.UTF_8),
                    URLEncoder.encode(endDate.format(DATE_FORMATTER), StandardCharsets.UTF_8));

            // The module filter follows the same rule as the daily query: it is omitted when null
            // or empty.
            if (module != null && !module.isEmpty()) {
                queryParams += String.format("&module=%s", URLEncoder.encode(module, StandardCharsets.UTF_8));
            }

            // The path differs from the daily call only in its final segment.
            HttpPostMessenger messenger = new HttpPostMessenger(
                    HttpPostMessenger.MethodType.GET,
                    strUrl,
                    "/v1/usage/statistics/feature-usage" + queryParams);

            messenger.setTimeout(10000, 10000);
            JsonObject jsonResp = messenger.requestPost(null).getResultAsJsonObject();

            List<FeatureRanking> rankings = new ArrayList<>();

            // Rankings come from a top-level "features" array. Any other shape gives an empty
            // list.
            if (jsonResp != null && jsonResp.has("features") && jsonResp.get("features").isJsonArray()) {
                com.google.gson.JsonArray featuresArray = jsonResp.getAsJsonArray("features");
                // Ranks are assigned in array order starting at 1, so the server's ordering
                // defines the ranking. The client never sorts by count.
                int rank = 1;

                for (JsonElement element : featuresArray) {
                    // The skip happens before rank++, so a non-object entry does not use up a
                    // rank. The array [object, 7, object] gives ranks 1 and 2.
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject feature = element.getAsJsonObject();
                    FeatureRanking ranking = new FeatureRanking();

                    ranking.rank = rank++;

                    if (feature.has("eventName")) {
                        // A missing eventName stays null, which toString prints as "null".
                        ranking.eventName = feature.get("eventName").getAsString();
                    }
                    if (feature.has("count")) {
                        ranking.count = feature.get("count").getAsLong();
                    }

                    rankings.add(ranking);
                }
            }

            return rankings;

        } catch (Exception e) {
            // A failed request and an empty ranking both reach the caller as an empty list.
            log.error("기능 랭킹 조회 실패", e);
            return new ArrayList<>();
        }
    }

    // =========================================================
    // 공통 REST API
    // =========================================================

    /**
     * 성능 지표 조회
     *
     * <p><b>HTTP API:</b> POST /v1/usage/get_usage_stats</p>
     * <p><b>설명:</b> 작업 처리 시간 등의 성능 지표를 분석합니다.</p>
     *
     * @param module 모듈 이름
     * @param metricName 지표 이름 (null 불가)
     * @param startDate 시작 날짜 (null 불가)
     * @param endDate 종료 날짜 (null 불가)
     * @return 성능 지표 (실패 시 기본값)
     */
    public static PerformanceMetrics getPerformanceMetrics(String module, String metricName, LocalDate startDate, LocalDate endDate) {
        // Only the module may be null here. metricName and both dates are required.
        try {
            // Null 안전성 검사
            if (metricName == null || startDate == null || endDate == null) {
                // A rejected argument gives a PerformanceMetrics with every value at zero, which
                // looks the same as a real reply with no measurements.
                log.warn("[Stat] 성능 지표 조회 실패: null 파라미터 (module={}, metricName={}, startDate={}, endDate={})", module, metricName, startDate, endDate);
                return new PerformanceMetrics();
            }

            String strUrl = Config.getInstance().server().getLoginReportUrl();
            // Unlike the statistics GET calls, this call posts to the shared get_usage_stats
            // endpoint, where the body's type field selects what is returned.
            HttpPostMessenger messenger = new HttpPostMessenger(
                    HttpPostMessenger.MethodType.POST,
                    strUrl,
                    "/v1/usage/get_usage_stats");
            messenger.setTimeout(10000, 10000);

            JsonObject jsonReq = new JsonObject();
            // The value "performance_metrics" tells the shared endpoint which report to build. The
            // body keys below must match what that endpoint reads.
            jsonReq.addProperty("type", "performance_metrics");
            // The module key is left out of the body when the module is null or empty, matching
            // the query rule used by the GET methods.
            if (module != null && !module.isEmpty()) {
                jsonReq.addProperty("module", module);
            }
            jsonReq.addProperty("metric_name", metricName);
            // The dates go into the JSON body as yyyy-MM-dd strings without URL encoding, because
            // they are not part of a URL here.
            jsonReq.addProperty("start_date", startDate.format(DATE_FORMATTER));
            jsonReq.addProperty("end_date", endDate.format(DATE_FORMATTER));

            JsonObject jsonResp = messenger.requestPost(jsonReq).getResultAsJsonObject();

            // Null 체크 후 status 확인
            boolean bSuccess = jsonResp != null && jsonResp.has("status") &&
                              jsonResp.get("status").getAsString().equalsIgnoreCase("OK");

            // Success needs a non-null reply whose status equals OK with case ignored, so "ok"
            // also passes. A missing status counts as failure.
            if (!bSuccess) {
                log.warn("[Stat] 성능 지표 조회 실패");
                return new PerformanceMetrics();
            }

            PerformanceMetrics metrics = new PerformanceMetrics();

            // An OK reply without a "metrics" object still returns all zeros.
            if (jsonResp.has("metrics") && jsonResp.get("metrics").isJsonObject()) {
                JsonObject obj = jsonResp.getAsJsonObject("metrics");

                // The server key "avg" fills avgResponseTime. The other keys match their field
                // names.
                if (obj.has("avg")) metrics.avgResponseTime = obj.get("avg").getAsDouble();
                if (obj.has("p50")) metrics.p50 = obj.get("p50").getAsDouble();
                if (obj.has("p95")) metrics.p95 = obj.get("p95").getAsDouble();
                if (obj.has("min")) metrics.min = obj.get("min").getAsDouble();
                if (obj.has("max")) metrics.max = obj.get("max").getAsDouble();
                if (obj.has("count")) metrics.count = obj.get("count").getAsLong();
            }

            return metrics;

        } catch (Exception e) {
            log.error("성능 지표 조회 실패", e);
            // Every failure path returns a new default object, never null.
            return new PerformanceMetrics();
        }
    }

    /**
     * 사용자 활동 타임라인 조회
     *
     * <p><b>HTTP API:</b> POST /v1/usage/get_usage_stats</p>
     * <p><b>설명:</b> 특정 사용자의 활동 기록을 조회합니다.</p>
     *
     * @param userId 사용자 ID (null 불가)
     * @param startDate 시작 날짜 (null 불가)
     * @param endDate 종료 날짜 (null 불가)
     * @return 사용자 활동 리스트 (실패 시 빈 리스트)
     */
    public static List<UserActivity> getUserActivities(String userId, LocalDate startDate, LocalDate endDate) {
        // The same shape as getPerformanceMetrics, but here userId is required and no module
        // filter is sent.
        try {
            // Null 안전성 검사
            if (userId == null || startDate == null || endDate == null) {
                // A rejected argument gives an empty list, just like a server failure.
                log.warn("[Stat] 사용자 활동 조회 실패: null 파라미터 (userId={}, startDate={}, endDate={})", userId, startDate, endDate);
                return new ArrayList<>();
            }

            String strUrl = Config.getInstance().server().getLoginReportUrl();
            HttpPostMessenger messenger = new HttpPostMessenger(
                    HttpPostMessenger.MethodType.POST,
                    strUrl,
                    "/v1/usage/get_usage_stats");
            messenger.setTimeout(10000, 10000);

            JsonObject jsonReq = new JsonObject();
            // The value "user_activities" selects the activity report. This body sends the user
            // key as "userId" while the date keys use underscores, and each key must match the
            // server's spelling.
            jsonReq.addProperty("type", "user_activities");
            jsonReq.addProperty("userId", userId);
            jsonReq.addProperty("start_date", startDate.format(DATE_FORMATTER));
            jsonReq.addProperty("end_date", endDate.format(DATE_FORMATTER));

            JsonObject jsonResp = messenger.requestPost(jsonReq).getResultAsJsonObject();

            // Null 체크 후 status 확인
            boolean bSuccess = jsonResp != null && jsonResp.has("status") &&
                              jsonResp.get("status").getAsString().equalsIgnoreCase("OK");

            // Any reply other than an OK status gives an empty list, even if an "activities" array
            // is present.
            if (!bSuccess) {
                log.warn("[Stat] 사용자 활동 조회 실패: 서버 응답 오류");
                return new ArrayList<>();
            }

            List<UserActivity> activities = new ArrayList<>();

            // Activities are read from a top-level "activities" array. A missing or non-array
            // value gives an empty list.
            if (jsonResp.has("activities") && jsonResp.get("activities").isJsonArray()) {
                com.google.gson.JsonArray activitiesArray = jsonResp.getAsJsonArray("activities");

                for (JsonElement elem : activitiesArray) {
                    // Non-object entries are skipped silently, so the count can be smaller than
                    // the array length.
                    if (elem.isJsonObject()) {
                        JsonObject obj = elem.getAsJsonObject();
                        UserActivity activity = new UserActivity();

                        if (obj.has("timestamp")) {
                            // ISO8601 형식
                            String tsStr = obj.get("timestamp").getAsString();
                            // The stricter ISO_LOCAL_DATE_TIME parse is tried first. It accepts a
                            // timestamp with no offset, such as "T10:15:30" after the date.
                            try {
                                activity.timestamp = LocalDateTime.parse(
                                    tsStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                            } catch (Exception e) {
                                // 파싱 실패 시 오프셋/존 포함 형식으로 재시도
                                try {
                                    // ISO_DATE_TIME also accepts an offset or zone suffix.
                                    // LocalDateTime keeps the written local time and drops the
                                    // offset without converting, so "T10:15:30+09:00" becomes
                                    // 10:15:30.
                                    activity.timestamp = LocalDateTime.parse(
                                        tsStr, DateTimeFormatter.ISO_DATE_TIME);
                                } catch (Exception e2) {
                                    // When both parses fail, the activity is still added with a
                                    // null timestamp, and the failure is logged only at debug
                                    // level.
                                    log.debug("타임스탬프 파싱 실패: {}", tsStr);
                                    // activity.timestamp는 null로 유지
                                }
                            }
                        }
                        if (obj.has("module")) {
                            // A missing key leaves module, eventType or eventName null.
                            activity.module = obj.get("module").getAsString();
                        }
                        if (obj.has("eventType")) {
                            activity.eventType = obj.get("eventType").getAsString();
                        }
                        if (obj.has("eventName")) {
                            activity.eventName = obj.get("eventName").getAsString();
                        }

                        // metadata 처리
                        if (obj.has("metadata") && obj.get("metadata").isJsonObject()) {
                            // The map is created only when metadata is a JSON object, so metadata
                            // stays null otherwise. Callers must check for null, unlike
                            // DailySummary.eventTypeCounts, which always exists.
                            activity.metadata = new HashMap<>();
                            JsonObject meta = obj.getAsJsonObject("metadata");
                            for (String key : meta.keySet()) {
                                // JsonElement를 Object로 변환 (primitive 타입으로)
                                JsonElement val = meta.get(key);
                                // Only primitive values are kept. Nested objects, arrays and JSON
                                // null are dropped from the map.
                                if (val.isJsonPrimitive()) {
                                    if (val.getAsJsonPrimitive().isNumber()) {
                                        // Numbers are stored as a general Number, not as a chosen
                                        // boxed type, so readers should convert with Number
                                        // methods rather than cast.
                                        activity.metadata.put(key, val.getAsNumber());
                                    } else if (val.getAsJsonPrimitive().isBoolean()) {
                                        activity.metadata.put(key, val.getAsBoolean());
                                    } else {
                                        // Any other primitive is a JSON string and is stored as a
                                        // String.
                                        activity.metadata.put(key, val.getAsString());
                                    }
                                }
                            }
                        }

                        // Activities keep the server's order, with no sorting by timestamp.
                        activities.add(activity);
                    }
                }
            }

            log.debug("[Stat] 사용자 활동 조회 완료: userId={}, {} ~ {}, {} records",
                userId, startDate, endDate, activities.size());

            return activities;

        } catch (Exception e) {
            // A caught exception gives an empty list here too, never null.
            log.error("사용자 활동 조회 실패", e);
            return new ArrayList<>();
        }
    }

    // =========================================================
    // 데이터 모델 클래스
    // =========================================================

    /**
     * 일별 통계 요약 데이터 모델
     */
    public static class DailySummary {
        /**
         * Null when the row had no date key.
         */
        public LocalDate date;
        public int activeUsers;
        public int totalSessions;
        public long totalEvents;
        public double averageSessionDuration;
        /**
         * Created with each instance, so it is never null. Keys come straight from the server's
         * eventTypeCounts object.
         */
        public java.util.Map<String, Long> eventTypeCounts = new HashMap<>();

        @Override
        public String toString() {
            // The text leaves out averageSessionDuration and eventTypeCounts.
            return String.format("DailySummary[%s: users=%d, sessions=%d, events=%d]",
                date, activeUsers, totalSessions, totalEvents);
        }
    }

    /**
     * 기능 사용 랭킹 데이터 모델
     */
    public static class FeatureRanking {
        /**
         * A 1-based position in the server's feature array, counting only object entries.
         */
        public int rank;
        public String eventName;
        public long count;

        @Override
        public String toString() {
            // Produces text like "#1: name (42)", or "#1: null (42)" when eventName was missing.
            return String.format("#%d: %s (%d)", rank, eventName, count);
        }
    }

    /**
     * 성능 지표 데이터 모델
     */
    public static class PerformanceMetrics {
        public double avgResponseTime;  // 평균값
        public double p50;              // 중앙값 (50th percentile)
        public double p95;              // 95th percentile
        public double min;              // 최소값
        public double max;              // 최대값
        public long count;              // 측정 횟수

        @Override
        public String toString() {
            // Each value is shown with one decimal, so 12.345 prints as 12.3. min and max are not
            // shown.
            return String.format("PerformanceMetrics[avg=%.1f, p50=%.1f, p95=%.1f, count=%d]",
                avgResponseTime, p50, p95, count);
        }
    }

    /**
     * 사용자 활동 데이터 모델
     */
    public static class UserActivity {
        /**
         * Null when the timestamp was missing or matched neither ISO parser.
         */
        public LocalDateTime timestamp;
        public String module;
        public String eventType;
        public String eventName;
        /**
         * Null unless the reply carried a metadata object.
         */
        public Map<String, Object> metadata;

        @Override
        public String toString() {
            // Prints the timestamp, eventType and eventName. Module and metadata are not shown.
            return String.format("UserActivity[%s: %s/%s]",
                timestamp, eventType, eventName);
        }
    }

    // =========================================================
    // 추가 API 클라이언트 메서드
    // =========================================================

    /**
     * 1. 통계 요약 조회
     *
     * <p><b>HTTP API:</b> GET /v1/usage/statistics/summary</p>
     *
     * @param module 모듈 이름 (null 시 전체)
     * @param startDate 시작 날짜
     * @param endDate 종료 날짜
     * @return 통계 요약 정보 (실패 시 기본값)
     */
    public static StatisticsSummary getSummary(String module, LocalDate startDate, LocalDate endDate) {
        try {
            // Shares the daily query's argument rule. A null date gives a default
            // StatisticsSummary with zero totals and empty lists.
            if (startDate == null || endDate == null) {
                log.warn("[Stat] 통계 요약 조회 실패: null 파라미터");
                return new StatisticsSummary();
            }

            // Each of the remaining GET methods follows the same steps: server value, encoded date
            // query, optional module, then one GET request.
            String strUrl = Config.getInstance().server().getLoginReportUrl();

            String queryParams = String.format("?start_date=%s&end_date=%s",
                    URLEncoder.encode(startDate.format(DATE_FORMATTER), StandardCharsets.UTF_8),
                    URLEncoder.encode(endDate.format(DATE_FORMATTER), StandardCharsets.UTF_8));

            // The module is optional here too. A null or empty value sends no module filter.
            if (module != null && !module.isEmpty()) {
                queryParams += String.format("&module=%s", URLEncoder.encode(module, StandardCharsets.UTF_8));
            }

            // The path uses the summary endpoint.
            HttpPostMessenger messenger = new HttpPostMessenger(
                    HttpPostMessenger.MethodType.GET,
                    strUrl,
                    "/v1/usage/statistics/summary" + queryParams);

            messenger.setTimeout(10000, 10000);
            // The reply is read without any status check.
            JsonObject jsonResp = messenger.requestPost(null).getResultAsJsonObject();

            StatisticsSummary summary = new StatisticsSummary();

            // The totals are read from top-level keys of the reply, not from a nested data object.
            // A null reply leaves every total at zero and both lists empty.
            if (jsonResp != null) {
                if (jsonResp.has("totalUsers")) summary.totalUsers = jsonResp.get("totalUsers").getAsInt();
                if (jsonResp.has("totalSessions")) summary.totalSessions = jsonResp.get("totalSessions").getAsInt();
                if (jsonResp.has("totalEvents")) summary.totalEvents = jsonResp.get("totalEvents").getAsLong();
                if (jsonResp.has("activeUsers")) summary.activeUsers = jsonResp.get("activeUsers").getAsInt();
                if (jsonResp.has("avgEventsPerUser")) summary.avgEventsPerUser = jsonResp.get("avgEventsPerUser").getAsDouble();
                if (jsonResp.has("avgSessionDuration")) summary.avgSessionDuration = jsonResp.get("avgSessionDuration").getAsDouble();

                // topEvents 처리
                if (jsonResp.has("topEvents") && jsonResp.get("topEvents").isJsonArray()) {
                    for (JsonElement elem : jsonResp.getAsJsonArray("topEvents")) {
                        if (elem.isJsonObject()) {
                            JsonObject obj = elem.getAsJsonObject();
                            // A missing name becomes "" and a missing count becomes 0. In
                            // contrast, getTopFeatures leaves a missing name as null.
                            String eventName = obj.has("eventName") ? obj.get("eventName").getAsString() : "";
                            long count = obj.has("count") ? obj.get("count").getAsLong() : 0;
                            // Entries are added to the list that was created with the summary, in
                            // the server's order.
                            summary.topEvents.add(new TopEvent(eventName, count));
                        }
                    }
                }

                // eventsByCategory 처리
                if (jsonResp.has("eventsByCategory") && jsonResp.get("eventsByCategory").isJsonArray()) {
                    for (JsonElement elem : jsonResp.getAsJsonArray("eventsByCategory")) {
                        if (elem.isJsonObject()) {
                            JsonObject obj = elem.getAsJsonObject();
                            // Category entries use the same defaults: "" for a missing category
                            // and 0 for a missing count.
                            String category = obj.has("category") ? obj.get("category").getAsString() : "";
                            long count = obj.has("count") ? obj.get("count").getAsLong() : 0;
                            summary.eventsByCategory.add(new CategoryCount(category, count));
                        }
                    }
                }
            }

            // Logged even when the reply was null, in which case all three totals show 0.
            log.debug("[Stat] 통계 요약 조회 완료: users={}, sessions={}, events={}",
                summary.totalUsers, summary.totalSessions, summary.totalEvents);

            return summary;

        } catch (Exception e) {
            log.error("통계 요약 조회 실패", e);
            // An exception gives an empty default summary, the same as a null reply.
            return new StatisticsSummary();
        }
    }

    /**
     * 2. 시간대별 패턴 조회
     *
     * <p><b>HTTP API:</b> GET /v1/usage/statistics/hourly-usage</p>
     *
     * @param module 모듈 이름 (null 시 전체)
     * @param startDate 시작 날짜
     * @param endDate 종료 날짜
     * @return 시간대별 사용 패턴 (실패 시 기본값)
     */
    public static HourlyUsage getHourlyUsage(String module, LocalDate startDate, LocalDate endDate) {
        // A null date gives a default HourlyUsage with peakHour 0 and an empty distribution.
        try {
            if (startDate == null || endDate == null) {
                log.warn("[Stat] 시간대별 패턴 조회 실패: null 파라미터");
                return new HourlyUsage();
            }

            String strUrl = Config.getInstance().server().getLoginReportUrl();

            String queryParams = String.format("?start_date=%s&end_date=%s",
                    URLEncoder.encode(startDate.format(DATE_FORMATTER), StandardCharsets.UTF_8),
                    URLEncoder.encode(endDate.format(DATE_FORMATTER), StandardCharsets.UTF_8));

            if (module != null && !module.isEmpty()) {
                queryParams += String.format("&module=%s", URLEncoder.encode(module, StandardCharsets.UTF_8));
            }

            // The path uses the hourly-usage endpoint.
            HttpPostMessenger messenger = new HttpPostMessenger(
                    HttpPostMessenger.MethodType.GET,
                    strUrl,
                    "/v1/usage/statistics/hourly-usage" + queryParams);

            messenger.setTimeout(10000, 10000);
            JsonObject jsonResp = messenger.requestPost(null).getResultAsJsonObject();

            HourlyUsage usage = new HourlyUsage();

            if (jsonResp != null) {
                // peakHour and peakHourEvents are taken as the server reports them. They are not
                // computed from hourlyDistribution.
                if (jsonResp.has("peakHour")) usage.peakHour = jsonResp.get("peakHour").getAsInt();
                if (jsonResp.has("peakHourEvents")) usage.peakHourEvents = jsonResp.get("peakHourEvents").getAsLong();

                if (jsonResp.has("hourlyDistribution") && jsonResp.get("hourlyDistribution").isJsonArray()) {
                    for (JsonElement elem : jsonResp.getAsJsonArray("hourlyDistribution")) {
                        if (elem.isJsonObject()) {
                            JsonObject obj = elem.getAsJsonObject();
                            // A missing hour defaults to 0, which cannot be told apart from a real
                            // entry for hour 0.
                            int hour = obj.has("hour") ? obj.get("hour").getAsInt() : 0;
                            long eventCount = obj.has("eventCount") ? obj.get("eventCount").getAsLong() : 0;
                            int userCount = obj.has("userCount") ? obj.get("userCount").getAsInt() : 0;
                            // Entries are appended in server order. The list is not indexed by
                            // hour, so gaps or duplicate hours pass through unchanged.
                            usage.hourlyDistribution.add(new HourlyData(hour, eventCount, userCount));
                        }
                    }
                }
            }

            // With a null reply this still logs peakHour=0 and peakEvents=0.
            log.debug("[Stat] 시간대별 패턴 조회 완료: peakHour={}, peakEvents={}",
                usage.peakHour, usage.peakHourEvents);

            return usage;

        } catch (Exception e) {
            log.error("시간대별 패턴 조회 실패", e);
            // An exception gives an empty default, the same as a null reply.
            return new HourlyUsage();
        }
    }

    /**
     * 3. 크래시율 분석 조회
     *
     * <p><b>HTTP API:</b> GET /v1/usage/statistics/crash-rate</p>
     *
     * @param module 모듈 이름 (null 시 전체)
     * @param startDate 시작 날짜
     * @param endDate 종료 날짜
     * @return 크래시 분석 정보 (실패 시 기본값)
     */
    public static CrashAnalysis getCrashRate(String module, LocalDate startDate, LocalDate endDate) {
        // A null date gives a default CrashAnalysis with zero rates and empty lists.
        try {
            if (startDate == null || endDate == null) {
                log.warn("[Stat] 크래시 분석 조회 실패: null 파라미터");
                return new CrashAnalysis();
            }

            String strUrl = Config.getInstance().server().getLoginReportUrl();

            String queryParams = String.format("?start_date=%s&end_date=%s",
                    URLEncoder.encode(startDate.format(DATE_FORMATTER), StandardCharsets.UTF_8),
                    URLEncoder.encode(endDate.format(DATE_FORMATTER), StandardCharsets.UTF_8));

            if (module != null && !module.isEmpty()) {
                queryParams += String.format("&module=%s", URLEncoder.encode(module, StandardCharsets.UTF_8));
            }

            // The path uses the crash-rate endpoint.
            HttpPostMessenger messenger = new HttpPostMessenger(
                    HttpPostMessenger.MethodType.GET,
                    strUrl,
                    "/v1/usage/statistics/crash-rate" + queryParams);

            messenger.setTimeout(10000, 10000);
            JsonObject jsonResp = messenger.requestPost(null).getResultAsJsonObject();

            CrashAnalysis analysis = new CrashAnalysis();

            if (jsonResp != null) {
                if (jsonResp.has("totalSessions")) analysis.totalSessions = jsonResp.get("totalSessions").getAsInt();
                if (jsonResp.has("crashedSessions")) analysis.crashedSessions = jsonResp.get("crashedSessions").getAsInt();
                // crashRate and errorRate are copied from the server, not derived from
                // crashedSessions and totalSessions. The debug line prints them followed by a
                // percent sign.
                if (jsonResp.has("crashRate")) analysis.crashRate = jsonResp.get("crashRate").getAsDouble();
                if (jsonResp.has("totalErrors")) analysis.totalErrors = jsonResp.get("totalErrors").getAsLong();
                if (jsonResp.has("errorRate")) analysis.errorRate = jsonResp.get("errorRate").getAsDouble();

                // errorsByType 처리
                if (jsonResp.has("errorsByType") && jsonResp.get("errorsByType").isJsonArray()) {
                    for (JsonElement elem : jsonResp.getAsJsonArray("errorsByType")) {
                        if (elem.isJsonObject()) {
                            JsonObject obj = elem.getAsJsonObject();
                            // A missing errorType becomes "" and a missing count becomes 0.
                            String errorType = obj.has("errorType") ? obj.get("errorType").getAsString() : "";
                            long count = obj.has("count") ? obj.get("count").getAsLong() : 0;
                            analysis.errorsByType.add(new ErrorTypeCount(errorType, count));
                        }
                    }
                }

                // topErrors 처리
                if (jsonResp.has("topErrors") && jsonResp.get("topErrors").isJsonArray()) {
                    for (JsonElement elem : jsonResp.getAsJsonArray("topErrors")) {
                        if (elem.isJsonObject()) {
                            JsonObject obj = elem.getAsJsonObject();
                            // Top errors use the same defaults, keyed by errorMessage.
                            String errorMessage = obj.has("errorMessage") ? obj.get("errorMessage").getAsString() : "";
                            long count = obj.has("count") ? obj.get("count").getAsLong() : 0;
                            analysis.topErrors.add(new TopError(errorMessage, count));
                        }
                    }
                }
            }

            log.debug("[Stat] 크래시 분석 조회 완료: crashRate={}%, errorRate={}%",
                analysis.crashRate, analysis.errorRate);

            return analysis;

        } catch (Exception e) {
            log.error("크래시 분석 조회 실패", e);
            // Exceptions give zero rates, the same as a reply that held no data.
            return new CrashAnalysis();
        }
    }

    /**
     * 4. 리포트 완료율 조회
     *
     * <p><b>HTTP API:</b> GET /v1/usage/statistics/report-completion-rate</p>
     *
     * @param module 모듈 이름 (null 시 전체)
     * @param startDate 시작 날짜
     * @param endDate 종료 날짜
     * @return 리포트 완료율 정보 (실패 시 기본값)
     */
    public static ReportCompletion getReportCompletionRate(String module, LocalDate startDate, LocalDate endDate) {
        // A null date gives a default ReportCompletion with zero counts and an empty module list.
        try {
            if (startDate == null || endDate == null) {
                log.warn("[Stat] 리포트 완료율 조회 실패: null 파라미터");
                return new ReportCompletion();
            }

            String strUrl = Config.getInstance().server().getLoginReportUrl();

            String queryParams = String.format("?start_date=%s&end_date=%s",
                    URLEncoder.encode(startDate.format(DATE_FORMATTER), StandardCharsets.UTF_8),
                    URLEncoder.encode(endDate.format(DATE_FORMATTER), StandardCharsets.UTF_8));

            if (module != null && !module.isEmpty()) {
                queryParams += String.format("&module=%s", URLEncoder.encode(module, StandardCharsets.UTF_8));
            }

            // The path uses the report-completion-rate endpoint.
            HttpPostMessenger messenger = new HttpPostMessenger(
                    HttpPostMessenger.MethodType.GET,
                    strUrl,
                    "/v1/usage/statistics/report-completion-rate" + queryParams);

            messenger.setTimeout(10000, 10000);
            JsonObject jsonResp = messenger.requestPost(null).getResultAsJsonObject();

            ReportCompletion completion = new ReportCompletion();

            if (jsonResp != null) {
                if (jsonResp.has("pluginOpened")) completion.pluginOpened = jsonResp.get("pluginOpened").getAsInt();
                if (jsonResp.has("reportsSaved")) completion.reportsSaved = jsonResp.get("reportsSaved").getAsInt();
                // completionRate is taken as sent and is not recomputed from reportsSaved and
                // pluginOpened.
                if (jsonResp.has("completionRate")) completion.completionRate = jsonResp.get("completionRate").getAsDouble();
                if (jsonResp.has("avgTimeToReport")) completion.avgTimeToReport = jsonResp.get("avgTimeToReport").getAsDouble();

                // reportsByModule 처리
                if (jsonResp.has("reportsByModule") && jsonResp.get("reportsByModule").isJsonArray()) {
                    for (JsonElement elem : jsonResp.getAsJsonArray("reportsByModule")) {
                        if (elem.isJsonObject()) {
                            JsonObject obj = elem.getAsJsonObject();
                            // The local name mod keeps the module from each row apart from the
                            // method's module argument. A missing module becomes "".
                            String mod = obj.has("module") ? obj.get("module").getAsString() : "";
                            int opened = obj.has("opened") ? obj.get("opened").getAsInt() : 0;
                            int saved = obj.has("saved") ? obj.get("saved").getAsInt() : 0;
                            // The per-module rate also comes from the server, defaulting to 0.0
                            // when absent.
                            double rate = obj.has("completionRate") ? obj.get("completionRate").getAsDouble() : 0.0;
                            completion.reportsByModule.add(new ModuleReportStats(mod, opened, saved, rate));
                        }
                    }
                }
            }

            // The debug line prints the rate with a percent sign and avgTimeToReport with an "s"
            // suffix.
            log.debug("[Stat] 리포트 완료율 조회 완료: completionRate={}%, avgTime={}s",
                completion.completionRate, completion.avgTimeToReport);

            return completion;

        } catch (Exception e) {
            log.error("리포트 완료율 조회 실패", e);
            // Exceptions give an empty default, just like a null reply.
            return new ReportCompletion();
        }
    }

    // =========================================================
    // 데이터 모델 클래스 (추가 API용)
    // =========================================================

    /**
     * 통계 요약 정보
     */
    public static class StatisticsSummary {
        /**
         * Filled only by getSummary. Every total stays zero unless the matching top-level key was
         * present.
         */
        public int totalUsers;
        public int totalSessions;
        public long totalEvents;
        public int activeUsers;
        public double avgEventsPerUser;
        public double avgSessionDuration;
        /**
         * Both lists start empty, so callers can loop over them without a null check.
         */
        public List<TopEvent> topEvents = new ArrayList<>();
        public List<CategoryCount> eventsByCategory = new ArrayList<>();
    }

    /**
     * One entry of the summary's topEvents array. The name is "" when the server omitted it.
     */
    public static class TopEvent {
        public String eventName;
        public long count;

        public TopEvent(String eventName, long count) {
            this.eventName = eventName;
            this.count = count;
        }
    }

    /**
     * One entry of eventsByCategory, with "" and 0 used for missing keys.
     */
    public static class CategoryCount {
        public String category;
        public long count;

        public CategoryCount(String category, long count) {
            this.category = category;
            this.count = count;
        }
    }

    /**
     * 시간대별 사용 패턴
     */
    public static class HourlyUsage {
        /**
         * Stays 0 when the reply lacked peakHour, which looks the same as a peak at hour 0.
         */
        public int peakHour;
        public long peakHourEvents;
        public List<HourlyData> hourlyDistribution = new ArrayList<>();
    }

    /**
     * One hour entry as sent by the server. Hour is not range-checked.
     */
    public static class HourlyData {
        public int hour;
        public long eventCount;
        public int userCount;

        public HourlyData(int hour, long eventCount, int userCount) {
            this.hour = hour;
            this.eventCount = eventCount;
            this.userCount = userCount;
        }
    }

    /**
     * 크래시 분석 정보
     */
    public static class CrashAnalysis {
        /**
         * Filled by getCrashRate. Both lists start empty and keep the server's order.
         */
        public int totalSessions;
        public int crashedSessions;
        public double crashRate;
        public long totalErrors;
        public double errorRate;
        public List<ErrorTypeCount> errorsByType = new ArrayList<>();
        public List<TopError> topErrors = new ArrayList<>();
    }

    /**
     * One errorsByType entry, with "" and 0 used for missing keys.
     */
    public static class ErrorTypeCount {
        public String errorType;
        public long count;

        public ErrorTypeCount(String errorType, long count) {
            this.errorType = errorType;
            this.count = count;
        }
    }

    /**
     * One topErrors entry, keyed by message text rather than by type.
     */
    public static class TopError {
        public String errorMessage;
        public long count;

        public TopError(String errorMessage, long count) {
            this.errorMessage = errorMessage;
            this.count = count;
        }
    }

    /**
     * 리포트 완료율 정보
     */
    public static class ReportCompletion {
        /**
         * Filled by getReportCompletionRate. The per-module list starts empty.
         */
        public int pluginOpened;
        public int reportsSaved;
        public double completionRate;
        public double avgTimeToReport;
        public List<ModuleReportStats> reportsByModule = new ArrayList<>();
    }

    /**
     * Per-module counts and the rate exactly as reported. saved and opened are not compared
     * against completionRate.
     */
    public static class ModuleReportStats {
        public String module;
        public int opened;
        public int saved;
        public double completionRate;

        public ModuleReportStats(String module, int opened, int saved, double completionRate) {
            this.module = module;
            this.opened = opened;
            this.saved = saved;
            this.completionRate = completionRate;
        }
    }
}
