/*
 * Keeps the server-supplied configuration layer of a ConfigStage in step with a fetch supplier, a
 * JSON cache file and admin edits. fetchAndApply and applyCache pass their items, together with
 * the admin changes recorded in the current ServerConfigState, to ServerConfigState.overlay, then
 * push the result into the stage. onAdminSaved and onAdminRemoved change the stage directly and
 * patch the cache file. serverStateLock guards every state transition, the disabled flag and the
 * last applied fetch sequence. Listeners are called after the lock is released, and
 * onNoServerAddress blocks all of these paths until setServerAvailable is called.
 */
package elbelor.cmn;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server Config 동기화 코디네이터.
 * 
 * <p>서버 조회 함수, 캐시 파일 경로, 시각은 외부 공급자(Supplier)로 주입받고,
 * 상태 변화는 등록된 리스너에 전달합니다.</p>
 * 
 * <p>적용 규칙:</p>
 * <ul>
 *   <li>fetch: 응답 + 조회 시작 시점 이후의 관리자 변경을 레이어로 재합성</li>
 *   <li>캐시 적용: 캐시 항목 + 관리자 변경을 레이어로 재합성</li>
 *   <li>관리자 저장: server 레이어에 즉시 반영</li>
 * </ul>
 */
public final class ServerConfigSync {

    private static final Logger log = LoggerFactory.getLogger(ServerConfigSync.class);

    /** 파일 캐시에서 읽은 항목과 조회 시각. */
    record CachedServerConfig(Map<String, String> items, LocalDateTime fetchedAt) {}

    private final ConfigStage stage;
    /**
     * Shared counter: each admin save or removal increments it, and each fetch records its value
     * at start, so the two can be ordered against each other.
     */
    private final AtomicLong adminSeq;
    private final Supplier<Map<String, String>> fetch;
    private final Supplier<Path> cachePath;
    private final Supplier<LocalDateTime> clock;

    private final Object serverStateLock = new Object();
    /**
     * Volatile so that state() can read it without taking the lock; it is only replaced while
     * serverStateLock is held.
     */
    private volatile ServerConfigState state = ServerConfigState.initial();
    /**
     * Starts at Long.MIN_VALUE so the first response always passes the staleness check.
     */
    private long lastAppliedFetchSeq = Long.MIN_VALUE;
    /**
     * Once set by onNoServerAddress, fetch, cache and admin paths all return early until
     * setServerAvailable clears it.
     */
    private boolean disabled = false;
    private final CopyOnWriteArrayList<Consumer<ServerConfigState>> listeners = new CopyOnWriteArrayList<>();

    public ServerConfigSync(ConfigStage stage, AtomicLong adminSeq,
            Supplier<Map<String, String>> fetch, Supplier<Path> cachePath, Supplier<LocalDateTime> clock) {
        this.stage = stage;
        this.adminSeq = adminSeq;
        this.fetch = fetch;
        this.cachePath = cachePath;
        this.clock = clock;
    }

    public ServerConfigState state() {
        return state;
    }

    public void addListener(Consumer<ServerConfigState> listener) {
        // addIfAbsent keeps a listener from being registered twice and so notified twice.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(Consumer<ServerConfigState> listener) {
        if (listener != null) listeners.remove(listener);
    }

    private void notifyListeners() {
        // Read once so every listener in this round gets the same state, even if another thread
        // replaces it mid-loop.
        ServerConfigState latest = state;
        for (Consumer<ServerConfigState> l : listeners) {
            try {
                l.accept(latest);
            } catch (RuntimeException e) {
                log.warn("[ServerConfigSync] 상태 리스너 오류: {}", e.getMessage());
            }
        }
    }

    /**
     * 중앙 설정 서버 값 조회 후 server 레이어에 적용하고 캐시 갱신.
     * 조회 실패 시 실패 상태로 바꾸고 리스너에 전달합니다.
     * 
     * @return 응답을 받아 적용했거나 옛 응답으로 버렸다면 true, 실패하거나 비활성 상태면 false
     */
    public boolean fetchAndApply() {
        // Taken before the fetch, so any admin change made while the request is in flight gets a
        // higher sequence than this value.
        long fetchStartedSeq = adminSeq.get();
        Map<String, String> response;
        try {
            response = fetch.get();
        } catch (RuntimeException e) {
            log.warn("[ServerConfigSync] 서버 설정 조회 예외: {}", e.getMessage());
            // An exception and a null response are handled the same way, as a failed fetch.
            response = null;
        }
        if (response == null) {
            synchronized (serverStateLock) {
                // While disabled, a failure is not recorded or broadcast.
                if (disabled) return false;
                state = state.onFetchFailed(clock.get());
            }
            notifyListeners();
            return false;
        }
        synchronized (serverStateLock) {
            if (disabled) {
                log.debug("[ServerConfigSync] 서버 미사용으로 꺼진 뒤 도착한 조회 응답 버림");
                return false;
            }
            // Drops responses from fetches that started before the one already applied. For
            // example, if a fetch started at 7 was applied, a slower one started at 5 is discarded
            // and still returns true. Two fetches started at the same sequence both apply, because
            // the check is strict.
            if (fetchStartedSeq < lastAppliedFetchSeq) {
                log.debug("[ServerConfigSync] 옛 조회 응답 버림 (시작 순번 {} < 적용된 {})",
                        fetchStartedSeq, lastAppliedFetchSeq);
                return true;
            }
            lastAppliedFetchSeq = fetchStartedSeq;
            Map<String, String> merged = ServerConfigState.overlay(response, state.adminChanges(), fetchStartedSeq);
            stage.applyServerConfig(merged);
            // The cache receives the merged map, so it already includes the admin overlays.
            saveCache(merged);
            state = state.onFetched(clock.get(), fetchStartedSeq);
        }
        notifyListeners();
        return true;
    }

    /**
     * 로컬 캐시의 서버 설정 적용.
     * 관리자 변경을 overlay로 재합성하여 적용.
     * 
     * @return 캐시를 적용했다면 true
     */
    public boolean applyCache() {
        CachedServerConfig cached = readCache();
        // A cache with no items is treated the same as no cache.
        if (cached == null || cached.items().isEmpty()) return false;
        synchronized (serverStateLock) {
            if (disabled) return false;
            stage.applyServerConfig(ServerConfigState.overlay(cached.items(), state.adminChanges(), -1L));
            // fetchedAt may be null when the file had no readable timestamp.
            state = state.onCacheApplied(cached.fetchedAt());
        }
        notifyListeners();
        return true;
    }

    /** 서버 주소 미설정: server 레이어 폐기 + 상태 반영 + 이후 조회 비활성화. */
    public void onNoServerAddress() {
        synchronized (serverStateLock) {
            disabled = true;
            // The layer is cleared inside the lock so that no fetch response can be applied
            // between disabling and clearing.
            stage.clearServerLayer();
            state = state.onNoServerAddress();
        }
        notifyListeners();
    }

    /** 다시 설정되면 서버 경로 재개. */
    public void setServerAvailable() {
        synchronized (serverStateLock) {
            // Only lifts the block; it neither fetches nor restores the cleared layer, so the
            // caller must call fetchAndApply or applyCache next.
            disabled = false;
        }
    }

    /** 관리자 환경설정 저장 값을 server 레이어와 캐시에 반영. */
    public void onAdminSaved(String key, String value) {
        // A null value is ignored here; deleting a key goes through onAdminRemoved.
        if (key == null || key.isBlank() || value == null) return;
        synchronized (serverStateLock) {
            if (disabled) {
                log.info("[ServerConfigSync] 서버 미사용 상태 — 관리자 저장 반영 건너뜀: {}", key);
                return;
            }
            stage.updateServerValue(key, value);
            // Incremented inside the lock, so sequence order matches the order in which changes
            // reach the stage.
            long seq = adminSeq.incrementAndGet();
            state = state.onAdminSaved(key, value, seq);
            // Patched under the same lock as saveCache, so the two never write the cache file at
            // the same time.
            reflectAdminChangeToCache(key, value);
        }
        notifyListeners();
    }

    /** 관리자가 환경설정 항목을 삭제했을 때의 반영. */
    public void onAdminRemoved(String key) {
        if (key == null || key.isBlank()) return;
        synchronized (serverStateLock) {
            if (disabled) {
                log.info("[ServerConfigSync] 서버 미사용 상태 — 관리자 삭제 반영 건너뜀: {}", key);
                return;
            }
            stage.removeServerValue(key);
            long seq = adminSeq.incrementAndGet();
            state = state.onAdminRemoved(key, seq);
            reflectAdminChangeToCache(key, null);
        }
        notifyListeners();
    }

    /** 합성된 서버 설정을 JSON 캐시 파일에 원자적으로 기록. */
    private void saveCache(Map<String, String> items) {
        try {
            Gson gson = JsonUtil.createGson();
            JsonObject root = new JsonObject();
            // Stamps the time of saving. It uses the LocalDateTime ISO text form, which readCache
            // parses back.
            root.addProperty("fetchedAt", clock.get().toString());
            root.addProperty("version", "");
            JsonObject itemsObj = new JsonObject();
            for (Map.Entry<String, String> e : items.entrySet()) {
                itemsObj.addProperty(e.getKey(), e.getValue());
            }
            root.add("items", itemsObj);
            Config.writeFileAtomically(cachePath.get().toString(), gson.toJson(root));
            log.debug("[ServerConfigSync] Server Config 캐시 저장: {}", cachePath.get());
        } catch (IOException | RuntimeException e) {
            log.warn("[ServerConfigSync] Server Config 캐시 저장 실패: {}", e.getMessage());
        }
    }

    /** 캐시 읽기 (항목+시각). 없거나 손상되면 null. 관측에 부수효과 없음. */
    CachedServerConfig readCache() {
        Path path = cachePath.get();
        try {
            if (!Files.exists(path)) {
                log.debug("[ServerConfigSync] 캐시 파일 없음: {}", path);
                // A missing file is an expected first-run case, so it is logged at debug level and
                // returns null.
                return null;
            }
            JsonObject root = parseRoot(Files.readString(path, StandardCharsets.UTF_8));
            if (root == null || !root.has("items") || !root.get("items").isJsonObject()) return null;
            Map<String, String> items = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("items").entrySet()) {
                // JSON null values are skipped. A value that getAsString cannot convert throws,
                // and the handler at the end makes the whole read return null.
                if (entry.getValue() != null && !entry.getValue().isJsonNull()) {
                    items.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            LocalDateTime fetchedAt = null;
            if (root.has("fetchedAt") && root.get("fetchedAt").isJsonPrimitive()) {
                try {
                    // An unparseable timestamp leaves fetchedAt null but keeps the items.
                    fetchedAt = LocalDateTime.parse(root.get("fetchedAt").getAsString());
                } catch (RuntimeException ignore) {
                }
            }
            return new CachedServerConfig(items, fetchedAt);
        } catch (IOException e) {
            log.debug("[ServerConfigSync] 캐시 파일 읽기 실패: {} — {}", path, e.getMessage());
            return null;
        } catch (RuntimeException e) {
            log.warn("[ServerConfigSync] 캐시 파일 파싱 실패: {} — {}", path, e.getMessage());
            return null;
        }
    }

    /** JSON 루트 객체 파싱 (앞쪽 BOM 제거). 빈 내용이면 null. */
    private static JsonObject parseRoot(String content) {
        if (content == null || content.isBlank()) return null;
        // Removes a leading byte order mark, which JsonParser would otherwise reject. A root that
        // is not an object throws, and the callers catch it.
        if (content.charAt(0) == '\ufeff') content = content.substring(1);
        return JsonParser.parseString(content).getAsJsonObject();
    }

    /** 관리자 저장이 서버 캐시 items에도 반영되게 동기화. 캐시가 없으면 만들지 않음. */
    private void reflectAdminChangeToCache(String key, String valueOrNull) {
        Path path = cachePath.get();
        try {
            // The cache is only patched, never created; it is created by a successful fetch.
            if (!Files.exists(path)) return;
            JsonObject root = parseRoot(Files.readString(path, StandardCharsets.UTF_8));
            if (root == null || !root.has("items") || !root.get("items").isJsonObject()) {
                log.warn("[ServerConfigSync] 서버 설정 캐시 반영 건너뜀 — items 없음: {}", path);
                return;
            }
            JsonObject items = root.getAsJsonObject("items");
            // An empty items map is left as is, matching applyCache, which treats empty items as
            // no cache.
            if (items.size() == 0) return;
            for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                JsonElement v = entry.getValue();
                // If any value is an object or array, the file is left untouched rather than
                // rewritten with only one key changed.
                if (v != null && !v.isJsonNull() && !v.isJsonPrimitive()) {
                    log.warn("[ServerConfigSync] 서버 설정 캐시 반영 건너뜀 — 값 형식 이상({}): {}", entry.getKey(), path);
                    return;
                }
            }
            // A null value means the key was removed by the admin.
            if (valueOrNull == null) items.remove(key);
            else items.addProperty(key, valueOrNull);
            Config.writeFileAtomically(path.toString(), JsonUtil.createGson().toJson(root));
        } catch (IOException | RuntimeException e) {
            log.warn("[ServerConfigSync] 서버 설정 캐시 반영 건너뜀 — {}: {}", path, e.getMessage());
        }
    }
}
