/*
 * Checks whether the login server, the MPACS server, the AI server and the login server's MSSQL
 * backend respond, and whether the current user's session still exists on the login server. Each
 * no-argument check reads its address from Config, delegates to an overload that takes explicit
 * parameters, and then posts the boolean outcome to a shared JavaFX property through
 * Platform.runLater so that UI bindings change on the FX thread. The session check flows through
 * searchSessionEx, which classifies the raw reply with dispositionForSearch and then with
 * classifySearchResponse/parseSessions. A lookup that cannot be concluded keeps the session
 * instead of ending it. deleteSession asks the server to remove a session and interprets the
 * varied reply shapes with isDeleteSuccess.
 */
package elbelor.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import elbelor.cmn.Config;
import elbelor.dcm.CEchoSCU;
import elbelor.etc.Pair;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChecker {

    /**
     * Status flags for UI binding. In this class they are written only inside Platform.runLater,
     * so a caller that reads one right after a check returns may still see the previous value.
     */
    public static BooleanProperty isLoginServerAlive = new SimpleBooleanProperty(false);
    public static BooleanProperty isMPACSServerAlive = new SimpleBooleanProperty(false);
    public static BooleanProperty isAIServerAlive = new SimpleBooleanProperty(false);
    protected static Logger log = LoggerFactory.getLogger(ServerChecker.class);

    /** MSSQL 헬스 상태: {@code /ready} 본문의 {@code checks.mssql} 값 */
    public enum ServerDbState {
        /**
         * UNAVAILABLE covers every failure to read a state: empty URL, transport error, timeout, a
         * status other than 200/503, a body that cannot be parsed, and a missing or non-string
         * checks.mssql. NOT_READY needs a readable string that is not "ready".
         */
        READY,
        NOT_READY,
        UNAVAILABLE
    }

    /** 서버 DB 체크 타임아웃(ms) */
    static final int SERVER_DB_CHECK_TIMEOUT_MS = 3000;

    /**
     * Shared client pinned to HTTP/1.1 with a 3000 ms connect timeout. checkServerDbReady also
     * sets a per-request timeout of the same length.
     */
    private static final HttpClient DB_CHECK_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(java.time.Duration.ofMillis(SERVER_DB_CHECK_TIMEOUT_MS))
            .build();

    /** NOT_READY 사유 문자열 최대 길이 */
    static final int SERVER_DB_REASON_MAX = 120;
    static final String NOT_FOUND_SESSION_TEXT = "not found session";

    /**
     * Login 서버 {@code /ready} 로 MSSQL 상태 확인. 예외·타임아웃은 {@link ServerDbState#UNAVAILABLE}.
     *
     * @param baseUrl 로그인 서버 base (끝 슬래시는 제거됨)
     * @return {@link Pair}&lt;{@link ServerDbState}, 사유 문자열(관측값 또는 에러 요약)&gt;
     */
    public static Pair<ServerDbState, String> checkServerDbReady(String baseUrl) {
        // A null or blank URL returns at once without touching the network.
        if (baseUrl == null || baseUrl.isBlank()) {
            return new Pair<>(ServerDbState.UNAVAILABLE, "login server url empty");
        }
        String url = baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url + "/ready"))
                    .timeout(java.time.Duration.ofMillis(SERVER_DB_CHECK_TIMEOUT_MS))
                    .GET()
                    .build();
            // A synchronous send that blocks the calling thread until it gets a response or hits a
            // timeout.
            HttpResponse<String> resp = DB_CHECK_CLIENT.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return parseServerDbReady(resp.statusCode(), resp.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new Pair<>(ServerDbState.UNAVAILABLE, "interrupted");
        } catch (Exception e) {
            // Catches any other failure, such as an IllegalArgumentException from URI.create on a
            // malformed URL, a refused connection or an HttpTimeoutException. The exception class
            // name and message become the reason.
            return new Pair<>(ServerDbState.UNAVAILABLE,
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** 200/503 + JSON 의 {@code checks.mssql} 만 해석 — 타임아웃/연결불가는 별도 경로 */
    static Pair<ServerDbState, String> parseServerDbReady(int status, String body) {
        // A 503 is parsed the same way as a 200, so the state comes from checks.mssql and not from
        // the status code. For example, 503 with mssql "ready" still yields READY.
        if (status != 200 && status != 503) {
            return new Pair<>(ServerDbState.UNAVAILABLE, "HTTP " + status);
        }
        try {
            // A null body is parsed as empty input, so it ends in one of the UNAVAILABLE branches
            // and does not throw a NullPointerException.
            JsonElement root = JsonParser.parseString(body == null ? "" : body);
            if (!root.isJsonObject()) {
                return new Pair<>(ServerDbState.UNAVAILABLE, "not a json object");
            }
            JsonElement checks = root.getAsJsonObject().get("checks");
            if (checks == null || !checks.isJsonObject()) {
                return new Pair<>(ServerDbState.UNAVAILABLE, "no checks");
            }
            JsonElement mssql = checks.getAsJsonObject().get("mssql");
            // Only a JSON string counts. A boolean, number, object or null under "mssql" is
            // reported as missing.
            if (mssql == null || !mssql.isJsonPrimitive() || !mssql.getAsJsonPrimitive().isString()) {
                return new Pair<>(ServerDbState.UNAVAILABLE, "no checks.mssql");
            }
            String v = mssql.getAsString().trim();
            // The comparison is case-insensitive and runs after trimming, so " Ready " gives READY
            // with the reason "Ready".
            if ("ready".equalsIgnoreCase(v)) {
                return new Pair<>(ServerDbState.READY, v);
            }
            // Every other string means NOT_READY. A leading "not ready:" in any letter case, plus
            // the whitespace after it, is removed: "Not Ready:  login timeout" becomes "login
            // timeout".
            String reason = v.replaceFirst("(?i)^not ready:\\s*", "");
            // A reason longer than 120 characters is cut to 120 and "..." is appended, so it is at
            // most 123 characters long.
            if (reason.length() > SERVER_DB_REASON_MAX) {
                reason = reason.substring(0, SERVER_DB_REASON_MAX) + "...";
            }
            // If stripping leaves nothing (the value was exactly "not ready:"), the trimmed raw
            // value is used as the reason. An empty mssql string gives NOT_READY with an empty
            // reason.
            return new Pair<>(ServerDbState.NOT_READY, reason.isEmpty() ? v : reason);
        } catch (RuntimeException e) {
            // Malformed JSON makes Gson throw a JsonSyntaxException, which is a RuntimeException
            // and ends up here.
            return new Pair<>(ServerDbState.UNAVAILABLE, "parse error: " + e.getClass().getSimpleName());
        }
    }

    public static Pair<Boolean, String> checkLoginServerAlive() {
        String strUrl = Config.getInstance().server().getLoginReportUrl();
        Pair<Boolean, String> result = checkLoginServerAlive(strUrl);
        boolean value = result.getFirst();
        // The result is copied into a local variable so the lambda captures a fixed value. The
        // property changes later, on the FX thread.
        Platform.runLater(() -> isLoginServerAlive.set(value));
        return result;
    }

    public static Pair<Boolean, String> checkLoginServerAlive(String connectURL) {
        String strErrorReason = "OK";

        try {
            HttpPostMessenger aliveCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, connectURL, "/alive");
            aliveCon.setTimeout(SERVER_DB_CHECK_TIMEOUT_MS, SERVER_DB_CHECK_TIMEOUT_MS);
            JsonObject jsonReq = new JsonObject();
            jsonReq.addProperty("AreYouAlive", "Check");

            JsonObject jsonResp = aliveCon.requestPost(jsonReq).getResultAsJsonObject();
            // Success requires a "status" field equal to "OK" in any letter case. A status that is
            // not a primitive makes getAsString throw, and the catch below handles it.
            boolean bSuccess = (jsonResp != null) && jsonResp.has("status") && jsonResp.get("status").getAsString().equalsIgnoreCase("OK");
            if (!bSuccess) {
                strErrorReason = "check (Login Server) server failed. : connect - " + connectURL;
                return new Pair<>(false, strErrorReason);
            }
        } catch(Exception e) {
            strErrorReason = "check (Login Server) server failed. " + e.getLocalizedMessage();
            return new Pair<>(false, strErrorReason);
        }

        return new Pair<>(true, strErrorReason);
    }

    public static Pair<Boolean, String> checkMPACSServerAlive() {
        // The address is lowercased so that an "HTTP:" scheme matches the literal replacements in
        // the overload. The host part is lowercased too.
        String strConnect = Config.getInstance().getString("common/server/PACS/connect").toLowerCase();//need to lowercase to read 'http://ip:port'
        // Falls back to the calling AE title "MP_VCAD" when none is configured.
        String callingAET = Config.getInstance().getString("mView/qrservice/localaet", "MP_VCAD");
        String strAETitle = Config.getInstance().getString("common/server/PACS/aetitle");

        Pair<Boolean, String> result = checkMPACSServerAlive(strConnect, strAETitle, callingAET);
        boolean value = result.getFirst();
        Platform.runLater(() -> isMPACSServerAlive.set(value));

        return result;
    }

    public static Pair<Boolean, String> checkMPACSServerAlive(String connectURL, String AET, String callingAET) {
        String strErrorReason = "OK";
        // Each call creates its own single-thread executors with daemon threads, so a leftover
        // thread cannot keep the JVM alive. The finally block shuts both down on every exit path,
        // including the early returns.
        ExecutorService executor = Executors.newFixedThreadPool(1, r -> {
            Thread t = new Thread(r, "ServerChecker-Exec");
            t.setDaemon(true);
            return t;
        });
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "ServerChecker-Sched");
            t.setDaemon(true);
            return t;
        });

        try {
            CEchoSCU scu = new CEchoSCU(callingAET); // calling AE TITLE
            scu.setExecutor(executor);
            scu.setScheduledExecutor(scheduledExecutor);

            connectURL = connectURL.replace("http:", "");
            connectURL = connectURL.replace("https:", "");
            if (connectURL.startsWith("//")) { //ex) http://IP:8080 -> //IP:8080 -> IP:8080
                connectURL = connectURL.substring(2);
            }
            String[] strConnects = connectURL.split(":");
            // Exactly one colon is required. An address without a port, or one with extra colons
            // such as an IPv6 literal, is rejected here with the stripped string in the reason.
            if (strConnects.length != 2) {
                strErrorReason = "check (MPACS) server failed. connect string is "+connectURL;
                return new Pair<>(false, strErrorReason);
            }
            // A non-numeric port, for example "104/x", throws a NumberFormatException. That
            // exception, and any exception from echo, is reported through the catch below.
            scu.echo(AET, strConnects[0], Integer.parseInt(strConnects[1]));
        } catch (Exception e) {
            strErrorReason = "check (MPACS) server failed. " + e.getLocalizedMessage();
            return new Pair<>(false, strErrorReason);
        } finally {
            // shutdown() lets already-submitted tasks finish instead of interrupting them.
            executor.shutdown();
            scheduledExecutor.shutdown();
        }
        return new Pair<>(true, strErrorReason);
    }

    public static Pair<Boolean, String> checAIServerAlive() {
        String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/AI/connect"));
        Pair<Boolean, String> result = checAIServerAlive(strUrl);
        boolean value = result.getFirst();
        Platform.runLater(() -> isAIServerAlive.set(value));

        return result;
    }

    public static Pair<Boolean, String> checAIServerAlive(String connectURL) {
        String strErrorReason = "OK";

        try {
            HttpPostMessenger aliveCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, connectURL, "/reqDiag");
            aliveCon.setTimeout(3000, 3000);
            // The outcome depends only on checkConnection against the configured URL with the
            // "/reqDiag" path. On success the reason is an empty string rather than "OK".
            if(!aliveCon.checkConnection())
            {
                strErrorReason = "Connect to AI Server failed.  connect string is "+connectURL;
                return new Pair<>(false, strErrorReason);
            }
        } catch (Exception e) {
            strErrorReason = "check (AI Server) server failed. " + e.getLocalizedMessage();
            return new Pair<>(false, strErrorReason);
        }
        return new Pair<>(true, "");
    }

    public static Pair<Boolean, String> checSession(UserModel user) {
        String strErrorReason = "OK";
        // When mView/checkServer is false or absent, no lookup is made and the session is treated
        // as valid.
        if (!Config.getInstance().getBoolean("mView/checkServer", false)) {
            return new Pair<>(true, "No check");
        }

        if (user == null) {
            strErrorReason = "Login user is empty";
            log.warn("[Login] 세션 확인 실패: {}", strErrorReason);
            return new Pair<>(false, strErrorReason);
        }
        String id = user.getId();
        if (id == null || id.isBlank()) {
            strErrorReason = "Login user ID is empty";
            log.warn("[Login] 세션 확인 실패: {}", strErrorReason);
            return new Pair<>(false, strErrorReason);
        }

        String strCurSessionID = user.getSessionId();

        SessionSearchResult look = searchSessionEx(id);
        // Fails open: if the server is unreachable or the reply is unclear, the method returns
        // true so the user is not logged out because of a network problem.
        if (!look.lookupOk) {
            strErrorReason = "Session lookup inconclusive (login server unreachable) - keeping current session";
            log.warn("[Login] 세션 확인 보류(서버 미도달·불명확): 현재 세션 유지");
            return new Pair<>(true, strErrorReason);
        }

        List<Map<String, String>> sessions = look.sessions;
        // An empty list here is one the server confirmed, either through a "not found session"
        // body or an empty result array. For the id "administrator", searchSessionEx returns such
        // a list without sending a request, so this branch is taken.
        if (sessions.isEmpty()) {
            strErrorReason = "Server has no user session.";
            log.warn("[Login] 세션 확인 실패: {}", strErrorReason);
            return new Pair<>(false, strErrorReason);
        }

        // A null current session id never matches, so it falls through to the failure below.
        if (containsSessionId(sessions, strCurSessionID)) {
            return new Pair<>(true, strErrorReason);
        }

        strErrorReason = "Server has no matched user session.";
        log.warn("[Login] 세션 확인 실패: {}", strErrorReason);
        return new Pair<>(false, strErrorReason);
    }

    static boolean containsSessionId(List<Map<String, String>> sessions, String sessionId) {
        if (sessions == null || sessionId == null) {
            return false;
        }
        for (Map<String, String> session : sessions) {
            // An exact, case-sensitive match against each session's "sessionId" entry. Null
            // entries in the list are skipped.
            if (session != null && sessionId.equals(session.get("sessionId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 서버 세션 조회 결과. {@code lookupOk=false} 이면 <b>서버 미도달·응답 불명확</b> — 세션 소실로 오판해
     * UI 로그아웃하면 안 되는 구간이다.
     */
    static final class SessionSearchResult {
        /**
         * The two factory methods below are the only way to build an instance, and neither passes
         * a null sessions list. failed() always comes with an empty list.
         */
        final boolean lookupOk;
        final List<Map<String, String>> sessions;

        private SessionSearchResult(boolean lookupOk, List<Map<String, String>> sessions) {
            this.lookupOk = lookupOk;
            this.sessions = sessions;
        }

        static SessionSearchResult ok(List<Map<String, String>> sessions) {
            return new SessionSearchResult(true, sessions);
        }

        static SessionSearchResult failed() {
            return new SessionSearchResult(false, new ArrayList<>());
        }
    }

    /**
     * Keeps only the list and drops lookupOk, so callers cannot tell an unreachable server from a
     * confirmed absence of sessions: both give an empty list.
     */
    public static List<Map<String, String>> searchSession(String id) {
        return searchSessionEx(id).sessions;
    }

    static SessionSearchResult searchSessionEx(String id) {
        if (id == null || id.isBlank()) {
            // 조회 시도 불가 → 불명확 처리
            return SessionSearchResult.failed();
        }
        // The comparison is case-insensitive, so "Administrator" also skips the request.
        if (id.equalsIgnoreCase("administrator")) {
            // 조회 대상 아님(ID 미사용) — 서버 미도달과 구분
            return SessionSearchResult.ok(new ArrayList<>());
        }
        try {
            String strUrl = Config.getInstance().server().getLoginReportUrl();
            HttpPostMessenger loginCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/oauth/search-session");
            loginCon.setTimeout(3000, 3000);
            JsonObject jsonReq = new JsonObject();
             jsonReq.addProperty("id", id);

            APIResult apiResult = loginCon.requestPost(jsonReq);
            // A null result or a non-success response counts as an HTTP failure, which
            // dispositionForSearch turns into INCONCLUSIVE.
            boolean httpOk = apiResult != null && apiResult.isSuccess();
            String raw = apiResult != null ? apiResult.getResultAsString() : null;

            switch (dispositionForSearch(httpOk, raw)) {
                case CONFIRMED_EMPTY:
                    return SessionSearchResult.ok(new ArrayList<>());
                case PARSE_JSON:
                    // This path is reached only when the body starts with '{' or '['.
                    // classifySearchResponse still rejects an object that has no array "result",
                    // and any exception is caught below as inconclusive.
                    JsonObject jsonResp = apiResult.getResultAsJsonObject();
                    return classifySearchResponse(jsonResp);
                case INCONCLUSIVE:
                default:
                    // HTTP 오류, non-JSON, "not found" 아님 → 서버 불명확(미도달·파싱불가·미분류)
                    // **조회 미완료 ≠ 빈 세션 결과** — 소실 판정 금지(로그아웃 금지)
                    return SessionSearchResult.failed();
            }
        } catch (Exception e) {
            // Logged at debug level only. Control then falls through to the inconclusive return.
            log.debug("ServerChecker.searchSessionEx(): 세션 조회 실패(불명확 처리).", e);
        }
        return SessionSearchResult.failed();
    }

    static SessionSearchResult classifySearchResponse(JsonObject jsonResp) {
        // A missing "result", or one that is not an array, is inconclusive.
        if (jsonResp == null || !jsonResp.has("result") || !jsonResp.get("result").isJsonArray()) {
            return SessionSearchResult.failed();
        }
        // After the check above, parseSessions sees a verified array, so an empty array here is a
        // confirmed empty result and not a failure.
        return SessionSearchResult.ok(parseSessions(jsonResp));
    }

    /**
     * 세션 조회 응답 분류. {@link #INCONCLUSIVE} 는 로그아웃/세션만료 확정에 쓰지 않는다.
     * 빈 세션 목록 확정은 {@link #CONFIRMED_EMPTY} 또는 {@code result.isEmpty()} JSON 배열과 동등해야 한다.
     */
    enum SearchDisposition {
        /** 서버 미도달, HTTP 오류, 응답 불명확 — 세션 유지 */
        INCONCLUSIVE,
        /** 본문에 'not found session' — 서버가 세션 없음을 확정 */
        CONFIRMED_EMPTY,
        /** JSON 본문 — parseSessions(result 배열)로 진행 */
        PARSE_JSON
    }

    static SearchDisposition dispositionForSearch(boolean httpSuccess, String rawResult) {
        if (!httpSuccess) {
            return SearchDisposition.INCONCLUSIVE;
        }
        String t = rawResult == null ? "" : rawResult.trim();
        if (!t.isEmpty() && t.charAt(0) == '\uFEFF') {
            t = t.substring(1).trim();
        }
        if (t.isEmpty()) {
            // 2xx 이지만 본문 없음 — 세션 없음과 구분 불가 → 비확정
            return SearchDisposition.INCONCLUSIVE;
        }
        char c = t.charAt(0);
        // Only the first character is inspected here. Whether the JSON is valid is checked later,
        // when it is parsed.
        if (c == '{' || c == '[') {
            return SearchDisposition.PARSE_JSON;
        }
        // A case-insensitive substring match, so "Error: Not Found Session for id" counts as a
        // confirmed empty result.
        if (t.toLowerCase(Locale.ROOT).contains("not found session")) {
            return SearchDisposition.CONFIRMED_EMPTY;
        }
        // Any other text, for example "internal error", is INCONCLUSIVE and does not count as a
        // lost session.
        return SearchDisposition.INCONCLUSIVE;
    }

    /**
     * Login 서버 {@code /v1/oauth/search-session} 의 {@code result}(배열)을 Map 리스트로 변환.
     * 모호한 HTTP/본문은 먼저 {@link #dispositionForSearch} 에서 걸러진 뒤 호출된다.
     */
    static List<Map<String, String>> parseSessions(JsonObject jsonResp) {
        List<Map<String, String>> sessions = new ArrayList<>();
        // Returns an empty list when "result" is missing. classifySearchResponse treats that same
        // case as failed, so only calls that come through it can tell the two apart.
        if (jsonResp == null || !jsonResp.has("result")) {
            return sessions;
        }
        JsonElement resultEl = jsonResp.get("result");
        if (resultEl == null || !resultEl.isJsonArray()) {
            log.debug("[Login] search-session result 가 JSON 배열 아님 — 세션 없음 처리: {}", resultEl);
            return sessions;
        }
        com.google.gson.JsonArray jsonSessionArray = resultEl.getAsJsonArray();
        for (int n = 0; n < jsonSessionArray.size(); n++) {
            JsonElement el = jsonSessionArray.get(n);
            // Array entries that are not objects, such as strings or nulls, are skipped and add
            // nothing to the list.
            if (el == null || !el.isJsonObject()) {
                continue;
            }
            JsonObject jsonSessionItem = el.getAsJsonObject();
            Map<String, String> session = new HashMap<>();
            for (String key : jsonSessionItem.keySet()) {
                JsonElement item = jsonSessionItem.get(key);
                // Nested objects, arrays and JSON null are dropped. Numbers and booleans are
                // stored as text, so 42 becomes "42" and true becomes "true".
                if (item == null || !item.isJsonPrimitive()) {
                    continue;
                }
                session.put(key, item.getAsString());
            }
            // An entry with no primitive fields is still added as an empty map. It can never
            // satisfy containsSessionId.
            sessions.add(session);
        }
        return sessions;
    }

    public static boolean deleteSession(String sessionId) {
        try {
            String strUrl = Config.getInstance().server().getLoginReportUrl();
            HttpPostMessenger loginCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/oauth/remove-session");
            loginCon.setTimeout(3000, 3000);
            loginCon.setSuppressSessionExpiration(true);
            JsonObject jsonReq = new JsonObject();
            jsonReq.addProperty("session", sessionId);

            // If requestPost returns null, or the reply is not a JSON object, an exception may be
            // thrown. The catch turns it into a false result.
            JsonObject jsonResp = loginCon.requestPost(jsonReq).getResultAsJsonObject();
            return isDeleteSuccess(jsonResp);
        } catch (Exception e) {
            log.debug("ServerChecker.deleteSession(): Getting JsonElement failure.", e);
        }
        return false;
    }

    /**
     * remove-session 응답이 실제 삭제 성공으로 해석 가능한지 판단합니다.
     * <ul>
     *   <li>{@code result} 부재 / null → 실패</li>
     *   <li>{@code result} 가 JsonObject → 성공</li>
     *   <li>빈 배열 → 실패 / 비어 있지 않은 배열 → 성공</li>
     *   <li>boolean → 그대로, number → &gt; 0, "ok"|"success"|"true"|"deleted"|"removed"|"done" → 성공</li>
     * </ul>
     */
    static boolean isDeleteSuccess(JsonObject jsonResp) {
        if (jsonResp == null || !jsonResp.has("result")) {
            return false;
        }
        JsonElement result = jsonResp.get("result");
        if (result == null || result.isJsonNull()) {
            return false;
        }
        // Any object under "result" counts as success, even an empty {}.
        if (result.isJsonObject()) {
            return true;
        }
        if (result.isJsonArray()) {
            return !result.getAsJsonArray().isEmpty();
        }
        if (result.isJsonPrimitive()) {
            JsonPrimitive p = result.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                // getAsLong truncates fractions, so 0.5 becomes 0 and counts as failure, while 2
                // counts as success.
                return p.getAsLong() > 0L;
            }
            // Other strings are trimmed and lowercased, so " Deleted " counts as success and
            // "failed" or "no" counts as failure.
            String s = p.getAsString().trim().toLowerCase(Locale.ROOT);
            return s.equals("ok") || s.equals("success") || s.equals("true")
                    || s.equals("deleted") || s.equals("removed") || s.equals("done");
        }
        return false;
    }
}
