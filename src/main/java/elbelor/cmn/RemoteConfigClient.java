package elbelor.cmn;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mpview 클라이언트용 원격 설정 조회/저장 클라이언트.
 *
 * <h3>기능</h3>
 * <ul>
 *   <li>Server Config 조회: {@code GET /api/config/server} — X-App-Key 헤더 전송</li>
 *   <li>User Config 조회 (인증 필요): {@code GET /api/config/user} — 본문 sessionId 전송</li>
 *   <li>User Config 저장 (인증 필요): {@code PUT /api/config/user} — 본문 sessionId + items</li>
 * </ul>
 *
 * <h3>API 미구현 대응</h3>
 * <p>마스터 서버에 아직 구현되지 않은 API 호출 시 HTTP 404 응답을 받을 경우
 * 예외를 던지지 않고 {@code null}을 반환한다.</p>
 *
 * <h3>Content-Type 안내</h3>
 * <ul>
 *   <li>Content-Type: {@code application/json; charset=UTF-8}</li>
 *   <li>Accept: {@code application/json}</li>
 *   <li>한글 정상 왕복</li>
 * </ul>
 */
public class RemoteConfigClient {

    // -------------------------------------------------------------------------
    // 상수
    // -------------------------------------------------------------------------

    private static final Logger log = LoggerFactory.getLogger(RemoteConfigClient.class);

    /** HTTP 연결 타임아웃 (ms) */
    private static final int CONNECT_TIMEOUT_MS = 2000;

    /** HTTP 읽기 타임아웃 (ms) */
    private static final int READ_TIMEOUT_MS = 10000;

    /** X-App-Key 헤더명 */
    private static final String HEADER_APP_KEY = "X-App-Key";

    /**
     * JDK {@link HttpClient} — {@code HttpURLConnection}의 {@code GET + body} 미지원을 우회한다.
     * 단일 정적 인스턴스를 재사용한다.
     */
    private static final HttpClient GET_WITH_BODY_CLIENT = HttpClient
            .newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofMillis(CONNECT_TIMEOUT_MS))
            .build();

    /** 클라이언트 인증 키 기본값 */
    private static final String DEFAULT_APP_KEY = "YOUR_APP_KEY";

    // -------------------------------------------------------------------------
    // 필드
    // -------------------------------------------------------------------------

    /** 마스터 서버 Base URL (예: {@code "https://config.example"}) */
    private final String baseUrl;

    /** 클라이언트 인증 키 (X-App-Key 헤더) */
    private final String appKey;

    /** User Config API 사용 가능 여부 (HTTP 404 응답 시 false). */
    private final ThreadLocal<Boolean> userConfigApiAvailable = ThreadLocal.withInitial(() -> true);

    // -------------------------------------------------------------------------
    // 생성자
    // -------------------------------------------------------------------------

    /**
     * RemoteConfigClient 생성자.
     *
     * @param baseUrl 마스터 서버 Base URL (후행 슬래시 없이 전달, 예: {@code "https://config.example"})
     * @param appKey  클라이언트 인증 키 (null/빈 값이면 기본값 사용)
     */
    public RemoteConfigClient(String baseUrl, String appKey) {
        // 끝의 공백 문자를 제거한다
        this.baseUrl = (baseUrl != null) ? baseUrl.stripTrailing() : "";
        // A null or blank key falls back to DEFAULT_APP_KEY, so the X-App-Key header always
        // carries a value.
        this.appKey = (appKey != null && !appKey.isBlank()) ? appKey : DEFAULT_APP_KEY;
    }


    // =========================================================================
    // Server Config 조회
    // =========================================================================

    /**
     * Server Config를 마스터 서버에서 조회한다.
     *
     * <p>{@code GET /api/config/server} — {@code X-App-Key} 헤더를 함께 전송한다.</p>
     *
     * <p>서버 Config 조회 실패(네트워크 오류, 404, 5xx 등) 시 {@code null}을 반환한다.</p>
     *
     * @return {@code key→value} 맵, 조회 실패 시 {@code null}
     */
    public Map<String, String> fetchServerConfig() {
        String url = baseUrl + "/api/config/server";
        try {
            HttpURLConnection conn = openGetConnection(url);
            // Must be set before getResponseCode, which sends the request. Once connected,
            // HttpURLConnection rejects new request properties.
            conn.setRequestProperty(HEADER_APP_KEY, appKey);

            int statusCode = conn.getResponseCode();
            // Only 200 counts as success. Any other 2xx code falls through to the failure branch
            // and returns null.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // getInputStream throws for error statuses, so the body is read only in this
                // branch.
                String body = readBody(conn);
                Map<String, String> items = parseItemsFromBody(body);
                log.info("[RemoteConfigClient] Server Config 로드 완료 — {}개 항목", items.size());
                return items;

            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                log.info("[RemoteConfigClient] Server Config API 미구현 (HTTP 404) — 로컬 설정으로 실행");
                // In every failure case null means "not loaded". An empty map means the server
                // answered 200 with no usable items.
                return null;

            } else {
                log.warn("[RemoteConfigClient] Server Config 로드 실패 — HTTP {}", statusCode);
                return null;
            }

        } catch (IOException e) {
            log.warn("[RemoteConfigClient] Server Config 로드 실패 — 네트워크 오류: {}", e.getMessage());
            return null;
        }
    }

    // =========================================================================
    // User Config 조회 (인증 필요)
    // =========================================================================

    /**
     * User Config를 마스터 서버에서 조회한다.
     *
     * <p>{@code GET /api/config/user} — 요청 <b>본문</b>으로 {@code {"sessionId":"..."}} 전달.
     * {@code LOCAL-}로 시작하는 sessionId는 서버에 요청하지 않고 {@code null}을 즉시 반환한다.</p>
     *
     * <p>다음 경우 모두 {@code null}을 반환한다 (예외 미발생):</p>
     * <ul>
     *   <li>sessionId가 null/blank 또는 {@code LOCAL-}로 시작</li>
     *   <li>HTTP 404 (API 미구현)</li>
     *   <li>HTTP 5xx (서버 오류)</li>
     *   <li>네트워크 오류</li>
     * </ul>
     *
     * @param authToken    인증 토큰(로그인 세션 ID)
     * @return {@code key→value} 맵, 조회 실패 시 {@code null}
     */
    public Map<String, String> fetchUserConfig(String authToken) {
        if (authToken == null || authToken.isBlank()) {
            log.warn("[RemoteConfigClient] fetchUserConfig: authToken 없음");
            return null;
        }
        // The prefix check is case-sensitive and runs before the flag reset, so a local session
        // leaves the availability flag unchanged.
        if (authToken.startsWith("LOCAL-")) {
            log.info("[RemoteConfigClient] fetchUserConfig: 로컬 세션 — 서버 User Config 로드 건너뜀");
            return null;
        }

        String url = baseUrl + "/api/config/user";
        Map<String, String> items;
        // The flag is reset to true before every request, so a 404 from an earlier call never
        // blocks this one. It ends up reflecting only the latest user-config call on this thread.
        // Network errors and statuses other than 404 leave it true.
        userConfigApiAvailable.set(true);

        try {
            // HttpClient returns 4xx and 5xx as normal responses, so every outcome other than an
            // I/O failure is decided by the status checks below.
            HttpResponse<String> resp = sendGetWithSessionBody(url, authToken);
            int statusCode = resp.statusCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                userConfigApiAvailable.set(true);
                items = parseItemsFromBody(resp.body());
                log.info("[RemoteConfigClient] User Config 로드 완료 — {}개 항목", items.size());
                return items;

            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                userConfigApiAvailable.set(false);
                log.info("[RemoteConfigClient] User Config API 미구현 (HTTP 404) — 로컬 설정으로 실행");
                return null;

            } else {
                log.warn("[RemoteConfigClient] User Config 로드 실패 — HTTP {}", statusCode);
                return null;
            }

        } catch (IOException e) {
            log.warn("[RemoteConfigClient] User Config 로드 실패 — 네트워크 오류: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns only the calling thread's value. A thread that has made no user-config call, or
     * whose last call got no 404, sees true.
     */
    public boolean isUserConfigApiAvailable() {
        return userConfigApiAvailable.get();
    }

    // =========================================================================
    // User Config 저장 (인증 필요)
    // =========================================================================

    /**
     * 변경된 User Config를 마스터 서버에 저장한다.
     *
     * <p>{@code PUT /api/config/user} — 요청 본문 {@code {"sessionId":"...","items":{...}}}.
     * {@code LOCAL-}로 시작하는 sessionId는 서버에 요청하지 않고 즉시 {@code false}를 반환한다.</p>
     *
     * <p>모든 오류 경우 {@code false}를 반환한다 (예외 미발생):</p>
     * <ul>
     *   <li>sessionId가 null/blank 또는 {@code LOCAL-}로 시작</li>
     *   <li>HTTP 404 (API 미구현)</li>
     *   <li>HTTP 5xx (서버 오류)</li>
     *   <li>네트워크 오류</li>
     * </ul>
     *
     * @param authToken    인증 토큰(로그인 세션 ID)
     * @param items   저장할 key→value 맵 (null이면 빈 맵으로 처리)
     * @return 성공 시 {@code true}, 실패 시 {@code false}
     */
    public boolean pushUserConfig(String authToken, Map<String, String> items) {
        if (authToken == null || authToken.isBlank()) {
            log.warn("[RemoteConfigClient] pushUserConfig: authToken 없음");
            return false;
        }
        if (authToken.startsWith("LOCAL-")) {
            log.debug("[RemoteConfigClient] pushUserConfig: 로컬 세션 — 서버 User Config PUT 건너뜀");
            return false;
        }

        // With null or empty items, an empty "items" object is still sent.
        if (items == null) {
            items = new HashMap<>();
        }
        // Same reset as in fetchUserConfig. A 404 below sets the flag to false only until the next
        // user-config call on this thread.
        userConfigApiAvailable.set(true);

        String url = baseUrl + "/api/config/user";
        try {
            Gson gson = JsonUtil.createGson();
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("sessionId", authToken);

            JsonObject itemsObj = new JsonObject();
            for (Map.Entry<String, String> e : items.entrySet()) {
                // A null value is stored as JsonNull. Whether it appears in the body depends on
                // how the Gson from JsonUtil treats nulls.
                itemsObj.addProperty(e.getKey(), e.getValue());
            }
            requestBody.add("items", itemsObj);

            String bodyJson = gson.toJson(requestBody);
            HttpURLConnection conn = openPutConnection(url, bodyJson);

            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                userConfigApiAvailable.set(true);
                log.info("[RemoteConfigClient] User Config 서버 저장 완료 — {}개 항목", items.size());
                return true;

            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                log.info("[RemoteConfigClient] User Config PUT API 미구현 (HTTP 404) — 이후 재시도 생략");
                userConfigApiAvailable.set(false);
                return false;

            } else {
                // Read only for statuses other than 200 and 404, where the response arrives on the
                // error stream.
                String errorBody = readErrorBody(conn);
                log.warn("[RemoteConfigClient] User Config PUT 실패 — HTTP {} | {}", statusCode, errorBody);
                return false;
            }

        } catch (IOException e) {
            log.warn("[RemoteConfigClient] User Config PUT 실패 — 네트워크 오류: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 관리자용 Server Config 목록을 조회한다.
     *
     * @return 항목 목록, 404 시 빈 목록, 권한 없음·오류 시 {@code null}
     */
    public List<AdminServerConfigEntry> fetchAdminServerConfig(String authToken) {
        // Only null or blank tokens are rejected locally. There is no LOCAL- check, so any other
        // token is sent to the server.
        if (authToken == null || authToken.isBlank()) return null;

        String url = baseUrl + "/api/admin/config/server";
        try {
            HttpResponse<String> resp = sendGetWithSessionBody(url, authToken);
            int statusCode = resp.statusCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                List<AdminServerConfigEntry> result = parseAdminServerConfigList(resp.body());
                log.info("[RemoteConfigClient] Admin Server Config 로드 완료 — {}개 항목", result.size());
                return result;

            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                log.warn("[RemoteConfigClient] Admin Server Config 조회 거부 — 관리자 권한 없음");
                return null;

            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                log.info("[RemoteConfigClient] Admin Server Config API 미구현 (HTTP 404) — 빈 목록 반환");
                // An empty list here, unlike the null for 403 and other failures, tells callers
                // the endpoint is absent rather than that the request failed.
                return Collections.emptyList();

            } else {
                log.warn("[RemoteConfigClient] Admin Server Config 조회 실패 — HTTP {}", statusCode);
                return null;
            }

        } catch (IOException e) {
            log.warn("[RemoteConfigClient] Admin Server Config 조회 실패 — 네트워크 오류: {}", e.getMessage());
            return null;
        }
    }

    static List<AdminServerConfigEntry> parseAdminServerConfigList(String body) {
        List<AdminServerConfigEntry> result = new ArrayList<>();
        // Never returns null. A blank body, a root that is not an array and parse errors all give
        // an empty or partial list.
        if (body == null || body.isBlank()) return result;
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonArray()) return result;
            JsonArray arr = root.getAsJsonArray();
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                // A field holding a nested object makes getAsString throw. The catch below then
                // stops the loop, and the entries parsed before it are still returned.
                String key         = getStringOrEmpty(obj, "key");
                String value       = getStringOrEmpty(obj, "value");
                String description = getStringOrEmpty(obj, "description");
                String updatedAt   = getStringOrEmpty(obj, "updatedAt");
                String updatedBy   = getStringOrEmpty(obj, "updatedBy");
                result.add(new AdminServerConfigEntry(key, value, description, updatedAt, updatedBy));
            }
        } catch (Exception e) {
            log.warn("[RemoteConfigClient] Admin Server Config 파싱 실패: {}", e.getMessage());
        }
        return result;
    }

    private static String getStringOrEmpty(JsonObject obj, String field) {
        if (obj.has(field) && !obj.get(field).isJsonNull()) {
            return obj.get(field).getAsString();
        }
        return "";
    }

    /** 관리자용 Server Config 항목 (null 값은 빈 문자열로 대체). */
    public static final class AdminServerConfigEntry {
        public final String key;
        public final String value;
        public final String description;
        public final String updatedAt;
        public final String updatedBy;

        /**
         * Null arguments become "", so no field is ever null.
         */
        public AdminServerConfigEntry(String key, String value, String description, String updatedAt, String updatedBy) {
            this.key         = key != null ? key : "";
            this.value       = value != null ? value : "";
            this.description = description != null ? description : "";
            this.updatedAt   = updatedAt != null ? updatedAt : "";
            this.updatedBy   = updatedBy != null ? updatedBy : "";
        }
    }

    public boolean pushServerConfigKey(String authToken, String key, String value) {
        // Only the token and key are checked. A null value is sent as JsonNull, subject to the
        // Gson null setting.
        if (authToken == null || authToken.isBlank() || key == null || key.isBlank()) return false;

        String url = baseUrl + "/api/config/server";
        try {
            Gson gson = JsonUtil.createGson();
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("sessionId", authToken);
            requestBody.addProperty("key", key);
            requestBody.addProperty("value", value);

            String bodyJson = gson.toJson(requestBody);
            HttpURLConnection conn = openPutConnection(url, bodyJson);
            int statusCode = conn.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                log.info("[RemoteConfigClient] Server Config PUT 성공: {}", key);
                return true;
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                log.warn("[RemoteConfigClient] Server Config PUT 거부 — 관리자 권한 없음");
                return false;
            } else {
                String errorBody = readErrorBody(conn);
                log.warn("[RemoteConfigClient] Server Config PUT 실패 — HTTP {} | {}", statusCode, errorBody);
                return false;
            }

        } catch (IOException e) {
            log.warn("[RemoteConfigClient] Server Config PUT 실패 — 네트워크 오류: {}", e.getMessage());
            return false;
        }
    }

    public boolean deleteServerConfigKey(String authToken, String key) {
        if (authToken == null || authToken.isBlank() || key == null || key.isBlank()) return false;

        String url = baseUrl + "/api/config/server";
        try {
            Gson gson = JsonUtil.createGson();
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("sessionId", authToken);
            requestBody.addProperty("key", key);

            String bodyJson = gson.toJson(requestBody);
            HttpURLConnection conn = openDeleteConnection(url, bodyJson);
            int statusCode = conn.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                log.info("[RemoteConfigClient] Server Config DELETE 성공: {}", key);
                return true;
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                log.warn("[RemoteConfigClient] Server Config DELETE 거부 — 관리자 권한 없음");
                return false;
            } else {
                // As in the PUT paths, this branch reads the error body.
                String errorBody = readErrorBody(conn);
                log.warn("[RemoteConfigClient] Server Config DELETE 실패 — HTTP {} | {}", statusCode, errorBody);
                return false;
            }

        } catch (IOException e) {
            log.warn("[RemoteConfigClient] Server Config DELETE 실패 — 네트워크 오류: {}", e.getMessage());
            return false;
        }
    }

    // =========================================================================
    // HttpURLConnection 헬퍼 메서드
    // =========================================================================

    /**
     * GET 요청 연결을 열고 반환한다.
     * 헤더 {@code Accept}를 설정한다.
     *
     * @param urlString 요청 URL
     * @return 헤더가 설정된 {@link HttpURLConnection}
     * @throws IOException 연결 생성 실패 시
     */
    private HttpURLConnection openGetConnection(String urlString) throws IOException {
        try {
            URI uri = new URI(urlString);
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            return conn;
        } catch (URISyntaxException e) {
            throw new IOException("잘못된 URL: " + urlString, e);
        }
    }

    /**
     * 본문에 {@code {"sessionId":"..."}}을 싣는 GET 요청을 보낸다.
     *
     * <p>{@link HttpURLConnection}은 {@code GET}과 {@code body}를 함께 쓸 수 없어
     * JDK {@link HttpClient}를 사용한다.</p>
     */
    private HttpResponse<String> sendGetWithSessionBody(String url, String sessionId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", sessionId);
        String bodyJson = JsonUtil.createGson().toJson(body);
        try {
            // This timeout bounds the wait for the response. When it expires, HttpTimeoutException
            // (an IOException) is thrown and handled like any other network error. The 2000 ms
            // connect timeout comes from the shared client.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMillis(READ_TIMEOUT_MS))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Accept", "application/json")
                    .method("GET", HttpRequest.BodyPublishers.ofString(bodyJson, StandardCharsets.UTF_8))
                    .build();
            // The shared client speaks HTTP/1.1 only and follows redirects, except HTTPS to HTTP.
            return GET_WITH_BODY_CLIENT.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException("잘못된 URL: " + url, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so code further up the stack still sees the
            // interruption after it has become an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("요청 중단(인터럽트): " + url, e);
        }
    }

    /**
     * PUT 요청 연결을 열고 JSON 본문을 전송한다.
     *
     * @param urlString 요청 URL
     * @param bodyJson  JSON 본문 문자열
     * @return 연결이 열린 {@link HttpURLConnection}
     * @throws IOException 연결 오류 시
     */
    private HttpURLConnection openPutConnection(String urlString, String bodyJson) throws IOException {
        try {
            URI uri = new URI(urlString);
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);

            // The body is written and the stream closed before returning. The caller's
            // getResponseCode then completes the exchange.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyJson.getBytes(StandardCharsets.UTF_8));
            }
            return conn;
        } catch (URISyntaxException e) {
            throw new IOException("잘못된 URL: " + urlString, e);
        }
    }

    /**
     * DELETE 요청 연결을 열고 JSON 본문을 전송한다.
     *
     * @param urlString 요청 URL
     * @param bodyJson  JSON 본문 문자열
     * @return 연결이 열린 {@link HttpURLConnection}
     * @throws IOException 연결 오류 시
     */
    private HttpURLConnection openDeleteConnection(String urlString, String bodyJson) throws IOException {
        try {
            URI uri = new URI(urlString);
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setRequestMethod("DELETE");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyJson.getBytes(StandardCharsets.UTF_8));
            }
            return conn;
        } catch (URISyntaxException e) {
            throw new IOException("잘못된 URL: " + urlString, e);
        }
    }

    /**
     * {@link HttpURLConnection#getInputStream()}으로 응답 본문을 읽어 UTF-8 문자열로 반환한다.
     *
     * @param conn 연결된 {@link HttpURLConnection}
     * @return 응답 본문 문자열
     * @throws IOException 읽기 오류 시
     */
    private String readBody(HttpURLConnection conn) throws IOException {
        try (InputStream is = conn.getInputStream();
             InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {
            // Joining with "\n" turns CRLF line endings into LF and drops a final newline.
            return br.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * {@link HttpURLConnection#getErrorStream()}으로 오류 응답 본문을 읽어 반환한다.
     *
     * <p>오류 스트림이 null이거나 읽기 실패 시 빈 문자열을 반환한다.</p>
     *
     * @param conn 연결된 {@link HttpURLConnection}
     * @return 오류 응답 본문 문자열 (실패 시 "")
     */
    private String readErrorBody(HttpURLConnection conn) {
        try (InputStream es = conn.getErrorStream()) {
            // try-with-resources skips close on a null resource, so the null check can sit inside
            // the try.
            if (es == null) return "";
            try (InputStreamReader isr = new InputStreamReader(es, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(isr)) {
                return br.lines().collect(Collectors.joining("\n"));
            }
        } catch (IOException e) {
            return "";
        }
    }

    // =========================================================================
    // 내부 파싱 헬퍼
    // =========================================================================

    /**
     * JSON 응답 본문에서 {@code items} 섹션만 추출하여 맵으로 반환한다.
     * sessionId 등 최상위 필드는 처리하지 않는다.
     *
     * <pre>
     * 입력 예:
     * {"sessionId": "...", "items": {"key1": "value1", ...}}
     *
     * 출력:
     * {"key1": "value1", ...}
     * </pre>
     *
     * @param body JSON 본문 문자열
     * @return {@code key→value} 맵 (파싱 실패 시 빈 맵)
     */
    private Map<String, String> parseItemsFromBody(String body) {
        Map<String, String> result = new HashMap<>();
        if (body == null || body.isBlank()) return result;

        try {
            // A root that is not an object throws here, and the catch returns an empty map. So a
            // 200 with an unreadable body yields an empty map, not null.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (!root.has("items")) return result;

            // An "items" value that is not an object, including JSON null, throws here and is
            // caught the same way.
            JsonObject items = root.getAsJsonObject("items");
            for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isJsonNull()) {
                    // Primitives come back as text. {"items":{"a":1,"b":true,"c":null}} gives
                    // {a="1", b="true"}, and c is dropped. A nested object value throws and ends
                    // the loop, so only the entries already put are returned.
                    result.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            log.warn("[RemoteConfigClient] items 파싱 실패: {}", e.getMessage());
        }

        return result;
    }
}
