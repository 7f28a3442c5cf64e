package elbelor.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 시스템 메시지 서버 통신 클라이언트.
 *
 * <p>3개 엔드포인트를 JDK {@link HttpURLConnection}으로 호출한다. 모든 호출은 예외를 밖으로 던지지
 * 않고, 실패 시 빈 값(빈 리스트/null/false)을 돌려준다.
 *
 * <p>활성 메시지 {@code GET /api/system-messages/active-messages?sessionId=…}:
 * {@link #fetchActiveMessages(String)} → 활성 메시지 목록(0..n). 응답:
 * {@code {"success":true,"data":[{...}, ...]}}.
 *
 * <p>동의 배너 {@code GET /api/system-messages/compliance-banner}: {@link #fetchComplianceBanner()}
 * → 동의 배너 본문 1개 또는 null. 응답: {@code {"success":true,"data":{...}}} 또는
 * {@code data} null(= 동의 배너 미설정).
 *
 * <p>확인 기록 {@code POST /api/system-messages/{id}/acknowledge?sessionId=…}:
 * {@link #acknowledge(String, long)} → 처리 성공 여부(200=true).
 *
 * <p><b>sessionId</b>는 쿼리 파라미터로 전달한다. sessionId가 null/blank이거나 로컬 세션
 * ({@code LOCAL-}로 시작)이면 호출 자체를 건너뛰고 빈 값을 돌려준다.
 */
public class SystemMessageClient {

    private static final Logger log = LoggerFactory.getLogger(SystemMessageClient.class);

    /** 연결 타임아웃(ms). */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    /** 읽기 타임아웃(ms). */
    private static final int READ_TIMEOUT_MS = 10000;

    /**
     * 동의 배너({@link #fetchComplianceBanner()}) 전용 연결 타임아웃(ms).
     *
     * <p>동의 배너는 부가 기능이므로 일반 메시지 조회보다 짧은 값을 써서 최악 대기 시간을 줄인다.
     * 실패해도 null을 돌려줄 뿐 호출부를 막지 않는다.
     */
    private static final int BANNER_CONNECT_TIMEOUT_MS = 1500;
    /** 동의 배너 전용 읽기 타임아웃(ms). */
    private static final int BANNER_READ_TIMEOUT_MS = 2500;

    /** 시스템 메시지 엔드포인트 고정 경로. */
    private static final String PATH_BASE = "/api/system-messages";

    /** 시스템 메시지 서버 기본 URL. null로 주어지면 빈 문자열. */
    private final String baseUrl;

    /**
     * @param baseUrl 시스템 메시지 서버 기본 URL 또는 null(null이면 빈 문자열로 취급 — 이후 호출은
     *                실패하여 빈 값/상수를 돌려준다).
     */
    public SystemMessageClient(String baseUrl) {
        // Only trailing whitespace is removed, and baseUrl is joined as-is. Because PATH_BASE
        // starts with "/", a baseUrl ending in "/" produces "//" in every URL.
        this.baseUrl = (baseUrl != null) ? baseUrl.stripTrailing() : "";
    }

    // ═══════════════════════════════════════════════════════
    // 활성 시스템 메시지 조회
    // ═══════════════════════════════════════════════════════

    /**
     * 활성 시스템 메시지 목록을 조회한다.
     *
     * @param sessionId 현재 사용자 세션 ID (null/blank면 빈 리스트 — 호출 생략, 예외 없음).
     * @return 현재 활성 메시지 리스트(0..n). 로컬 세션/네트워크 실패/HTTP 오류/파싱 실패 시 빈 리스트.
     */
    public List<UserModel.SystemMessage> fetchActiveMessages(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            log.debug("[SysMsg] active-messages: sessionId 없음 — 조회 생략");
            return new ArrayList<>();
        }
        // 로컬 세션(LOCAL-*)은 서버 조회 대상이 아니므로 건너뛴다.
        if (sessionId.startsWith("LOCAL-")) {
            log.debug("[SysMsg] active-messages: 로컬 세션 — 조회 생략");
            return new ArrayList<>();
        }
        String url = activeMessagesUrl(baseUrl, sessionId);
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, "GET");
            int status = conn.getResponseCode();
            if (status == 200) {
                List<UserModel.SystemMessage> list = parseMessageList(readBody(conn));
                log.info("[SysMsg] active-messages 조회 완료 — {}건", list.size());
                return list;
            }
            log.warn("[SysMsg] active-messages 조회 실패 — HTTP {}", status);
            return new ArrayList<>();
        } catch (IOException e) {
            log.warn("[SysMsg] active-messages 조회 실패 — 네트워크 오류: {}", e.getMessage());
            return new ArrayList<>();
        } catch (Exception e) {
            log.warn("[SysMsg] active-messages 처리 중 오류: {}", e.getMessage());
            return new ArrayList<>();
        } finally {
            closeQuietly(conn);
        }
    }

    // ═══════════════════════════════════════════════════════
    // 동의 배너
    // ═══════════════════════════════════════════════════════

    /**
     * 동의 배너 본문을 단건 조회한다.
     *
     * @return 동의 배너 본문 1개, 또는 null(미설정 또는 오류 — 동일하게 취급).
     */
    public UserModel.SystemMessage fetchComplianceBanner() {
        String url = baseUrl + PATH_BASE + "/compliance-banner";
        HttpURLConnection conn = null;
        try {
            // 일반 메시지 조회보다 짧은 연결/읽기 타임아웃을 덮어쓴다.
            conn = openConnection(url, "GET");
            // openConnection does not connect, so these overrides still apply; they must stay
            // before getResponseCode, which opens the connection.
            conn.setConnectTimeout(BANNER_CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(BANNER_READ_TIMEOUT_MS);
            int status = conn.getResponseCode();
            if (status == 200) {
                UserModel.SystemMessage banner = parseSingleMessage(readBody(conn));
                if (banner != null) {
                    log.info("[SysMsg] 동의 배너 조회 완료 — id={} v{}", banner.getId(), banner.getVersion());
                } else {
                    // This branch also covers a 200 response whose data is not an object, is
                    // invalid per isValid, or fails to parse. All of these return null, the same
                    // as an unset banner.
                    log.debug("[SysMsg] 동의 배너 없음(IA-08 미설정)");
                }
                return banner;
            }
            log.warn("[SysMsg] 동의 배너 조회 실패 — HTTP {}", status);
            return null;
        } catch (IOException e) {
            log.warn("[SysMsg] 동의 배너 조회 실패 — 네트워크 오류: {}", e.getMessage());
            return null;
        } catch (Exception e) {
            log.warn("[SysMsg] 동의 배너 처리 중 오류: {}", e.getMessage());
            return null;
        } finally {
            closeQuietly(conn);
        }
    }

    // ═══════════════════════════════════════════════════════
    // 메시지 확인 기록
    // ═══════════════════════════════════════════════════════

    /**
     * 메시지 확인 완료를 서버에 기록한다.
     *
     * @param sessionId 현재 사용자 세션 ID (null/blank/로컬 세션이면 호출 생략 → false 반환).
     * @param id        확인한 메시지의 ID.
     * @return true = 처리 성공(HTTP 200), false = 실패/생략.
     */
    public boolean acknowledge(String sessionId, long id) {
        // Same skip rule as fetchActiveMessages: null, blank or a "LOCAL-" prefix makes no
        // request.
        if (sessionId == null || sessionId.isBlank() || sessionId.startsWith("LOCAL-")) {
            log.debug("[SysMsg] acknowledge 생략 — 세션 없음/로컬 (id={})", id);
            return false;
        }
        String url = acknowledgeUrl(baseUrl, id, sessionId);
        HttpURLConnection conn = null;
        try {
            // No request body is written. The id and sessionId both travel in the URL.
            conn = openConnection(url, "POST");
            int status = conn.getResponseCode();
            if (status == 200) {
                log.info("[SysMsg] 확인 기록 완료 — id={}", id);
                return true;
            }
            log.warn("[SysMsg] 확인 기록 실패 — id={} HTTP {}", id, status);
            return false;
        } catch (IOException e) {
            log.warn("[SysMsg] 확인 기록 실패 — id={} 네트워크 오류: {}", id, e.getMessage());
            return false;
        } catch (Exception e) {
            log.warn("[SysMsg] 확인 기록 중 오류 — id={}: {}", id, e.getMessage());
            return false;
        } finally {
            closeQuietly(conn);
        }
    }

    // ═══════════════════════════════════════════════════════
    // 내부 — URL 구성 / JSON 파싱
    // ═══════════════════════════════════════════════════════

    /**
     * 시스템 메시지 목록 응답 JSON → {@link UserModel.SystemMessage} 리스트.
     *
     * <p>형식:
     * {@code {"success":true,"data":[{id, category, showMode, title, summary, detail, publishedAt, version}, ...]}}.
     *
     * <ul>
     *   <li>{@code success} 필드가 없으면 성공으로 간주한다.</li>
     *   <li>{@code data} 필드 부재/null/배열 아님 → 빈 리스트.</li>
     *   <li>객체가 아닌 원소와 {@code isValid()}가 false인 메시지는 리스트에 넣지 않는다.</li>
     *   <li>파싱 중 예외는 경고 로그만 남기고 그때까지 모은 리스트를 돌려준다.</li>
     * </ul>
     *
     * @param body 응답 JSON 문자열 (null/blank면 빈 리스트).
     * @return 파싱된 메시지 리스트 (항상 non-null).
     */
    static List<UserModel.SystemMessage> parseMessageList(String body) {
        List<UserModel.SystemMessage> result = new ArrayList<>();
        // Every call returns a new mutable list, including on empty input, so callers may modify
        // it.
        if (body == null || body.isBlank()) return result;
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return result;
            JsonObject obj = root.getAsJsonObject();
            // A missing "success" counts as success. A string "false" is read as false. A null,
            // object or array value throws into the catch and yields an empty list.
            if (obj.has("success") && !obj.get("success").getAsBoolean()) return result;
            // data가 부재/null/배열 아님 — 예외 없이 빈 리스트.
            if (!obj.has("data") || obj.get("data").isJsonNull() || !obj.get("data").isJsonArray()) return result;
            JsonArray arr = obj.getAsJsonArray("data");
            // An exception from parseMessageObject ends the loop. Messages added before it are
            // kept and the rest are dropped. Non-object elements only skip themselves.
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                UserModel.SystemMessage msg = parseMessageObject(el.getAsJsonObject());
                if (msg != null && msg.isValid()) result.add(msg);
            }
        } catch (Exception e) {
            log.warn("[SysMsg] 메시지 목록 파싱 실패: {}", e.getMessage());
        }
        return result;
    }

    /**
     * 단건 메시지 응답 JSON → {@link UserModel.SystemMessage}. 동의 배너 전용.
     *
     * @param body 응답 JSON 문자열 (null/blank/data null이면 null 반환).
     * @return 파싱된 메시지 또는 null(없음/무효/파싱 실패).
     */
    static UserModel.SystemMessage parseSingleMessage(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return null;
            JsonObject obj = root.getAsJsonObject();
            if (obj.has("success") && !obj.get("success").getAsBoolean()) return null;
            if (!obj.has("data") || obj.get("data").isJsonNull() || !obj.get("data").isJsonObject()) return null;
            UserModel.SystemMessage msg = parseMessageObject(obj.getAsJsonObject("data"));
            // An invalid message is reported as null, indistinguishable from an absent banner.
            return (msg != null && msg.isValid()) ? msg : null;
        } catch (Exception e) {
            log.warn("[SysMsg] 단일 메시지 파싱 실패: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 메시지 JSON 객체 1개 → {@link UserModel.SystemMessage} 1개.
     *
     * <p>누락되거나 null인 필드는 설정하지 않는다. {@code id}/{@code publishedAt}/{@code version}은
     * 형식이 비정상이면 그 필드만 건너뛴다.
     *
     * @param o 메시지 JSON 객체.
     * @return 파싱된 메시지 (o가 null이면 null — 유효성은 호출부에서 isValid()로 판단).
     */
    static UserModel.SystemMessage parseMessageObject(JsonObject o) {
        if (o == null) return null;
        UserModel.SystemMessage msg = new UserModel.SystemMessage();
        if (hasValue(o, "id")) {
            // A numeric string such as "12" is accepted. A non-numeric value leaves the default
            // id, and isValid decides whether the message survives.
            try { msg.setId(o.get("id").getAsLong()); } catch (Exception ignored) { /* 기존 값 유지 */ }
        }
        // These getAsString calls are not guarded. A field holding an object or array throws out
        // of this method, unlike id, publishedAt and version, which are skipped on error.
        if (hasValue(o, "category")) msg.setCategory(o.get("category").getAsString());
        if (hasValue(o, "showMode"))  msg.setShowMode(o.get("showMode").getAsString());
        if (hasValue(o, "title"))     msg.setTitle(o.get("title").getAsString());
        if (hasValue(o, "summary"))   msg.setSummary(o.get("summary").getAsString());
        if (hasValue(o, "detail"))    msg.setDetail(o.get("detail").getAsString());
        // The primitive check makes an object or array publishedAt be skipped instead of throwing.
        if (hasValue(o, "publishedAt") && o.get("publishedAt").isJsonPrimitive()) {
            try { msg.setPublishedAt(o.get("publishedAt").getAsString()); } catch (Exception ignored) { /* 기존 값 유지 */ }
        }
        if (hasValue(o, "version")) {
            try { msg.setVersion(o.get("version").getAsInt()); } catch (Exception ignored) { /* 기존 값 유지 */ }
        }
        return msg;
    }

    /** 필드 존재 + 비-null 여부 검사 헬퍼. */
    private static boolean hasValue(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull();
    }

    /** 쿼리 파라미터 UTF-8 URL 인코딩. */
    private static String enc(String value) {
        // Uses form encoding, so a space becomes "+" and "/" becomes "%2F"; for example, "a b/c"
        // becomes "a+b%2Fc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** 활성 메시지 조회 URL 구성. */
    static String activeMessagesUrl(String baseUrl, String sessionId) {
        return baseUrl + PATH_BASE + "/active-messages?sessionId=" + enc(sessionId);
    }

    /** 확인 기록 URL 구성. */
    static String acknowledgeUrl(String baseUrl, long id, String sessionId) {
        // Example: id 42 gives ".../api/system-messages/42/acknowledge?sessionId=..." and a
        // negative id is inserted as "-42".
        return baseUrl + PATH_BASE + "/" + id + "/acknowledge?sessionId=" + enc(sessionId);
    }

    /**
     * HTTP 연결을 엽니다(공통 설정).
     *
     * @param urlString 호출 URL.
     * @param method    HTTP 메서드("GET"/"POST").
     * @return 설정 완료된 HttpURLConnection.
     * @throws IOException 연결 실패 시. (잘못된 URL syntax는 URISyntaxException을 IOException으로
     *                     감싸 재던짐.)
     */
    private HttpURLConnection openConnection(String urlString, String method) throws IOException {
        try {
            // An empty baseUrl gives the relative URI "/api/system-messages/...". toURL then
            // throws IllegalArgumentException, not IOException, and the callers' generic catch
            // turns that into the empty result.
            URI uri = new URI(urlString);
            // No network traffic happens here. The request is sent by getResponseCode, so callers
            // can still change settings after this returns.
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            return conn;
        } catch (URISyntaxException e) {
            throw new IOException("잘못된 URL: " + urlString, e);
        }
    }

    /**
     * 응답 본문을 UTF-8 문자열로 읽습니다(줄 단위로 읽어 "\n"으로 연결).
     */
    private String readBody(HttpURLConnection conn) throws IOException {
        // Only called after a 200 status. For other statuses the body is left to closeQuietly's
        // error-stream drain.
        try (InputStream is = conn.getInputStream();
             InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {
            // Line terminators are normalised to "\n" and a final newline is dropped, which does
            // not change the parsed JSON.
            return br.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * 연결 리소스 정리(예외는 조용히 무시 — finally 보조).
     * 에러 스트림을 소비한 뒤 disconnect 한다.
     */
    private static void closeQuietly(HttpURLConnection conn) {
        if (conn == null) return;
        // getErrorStream returns null when there was no error response or no connection, so the
        // drain is skipped in those cases.
        try (InputStream es = conn.getErrorStream()) {
            if (es != null) es.readAllBytes();
        } catch (Exception ignored) {
            // 에러 스트림 정리 실패 무시
        }
        try {
            conn.disconnect();
        } catch (Exception ignored) {
            // disconnect 실패 무시
        }
    }
}
