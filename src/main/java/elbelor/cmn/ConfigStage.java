package elbelor.cmn;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 설정 Stage 레이어 관리자.
 * 
 * 2-스테이지 아키텍처:
 *   resolve(key, localValue) = serverLayer(key) ?? userLayer(key) ?? localValue
 *   
 * Server Layer: 서버 관리 설정.
 *   → 관리 대상 키(서버가 최우선): resolve()가 항상 이 값을 사용. setUserValue 무시.
 * User Layer: 사용자 개인 설정.
 *   → Fallback 레이어: serverLayer에 키가 없는 경우에만 적용.
 * Local: 호출자가 넘기는 로컬 값
 */
public class ConfigStage {
    private static final Logger log = LoggerFactory.getLogger(ConfigStage.class);

    // ── 레이어 저장소 ──
    /** 서버 설정 레이어. 최우선 순위. */
    private final ConcurrentHashMap<String, String> serverLayer = new ConcurrentHashMap<>();
    /** 사용자 설정 레이어. */
    private final ConcurrentHashMap<String, String> userLayer = new ConcurrentHashMap<>();

    // ── Dirty 메커니즘 ──
    private volatile boolean dirtyUserItems = false;

    /**
     * 서버/사용자/로컬 값 중 우선순위가 가장 높은 값을 반환한다.
     *
     * @param key        조회할 설정 키
     * @param localValue 로컬 값
     * @return 해석된 값 (serverLayer → userLayer → localValue 순)
     */
    public String resolve(String key, String localValue) {
        // A ConcurrentHashMap cannot hold null values, so null here always means the key is
        // absent. A null key throws NullPointerException.
        String serverVal = serverLayer.get(key);
        if (serverVal != null) return serverVal;
        String userVal = userLayer.get(key);
        if (userVal != null) return userVal;
        return localValue;
    }

    // ── Server Layer 관리 ──────────────────────────────────────────────

    /**
     * 서버 설정 응답으로 서버 레이어를 전체 교체한다.
     * 기존 항목 중 새 응답에 없는 항목은 제거된다.
     */
    public void applyServerConfig(Map<String, String> items) {
        // 빈/null 수신 시 serverLayer 유지
        if (items == null || items.isEmpty()) {
            // Because an empty map is ignored, this method cannot empty the server layer;
            // clearServerLayer does that.
            log.debug("[ConfigStage] applyServerConfig: 빈 serverConfig 수신 (serverLayer 유지)");
            return;
        }
        // 새 항목에 존재하지 않는 기존 키 제거 후 덮어 기록
        serverLayer.keySet().removeIf(k -> !items.containsKey(k));
        // ConcurrentHashMap rejects null keys and values, so items must contain neither.
        serverLayer.putAll(items);
        log.info("[ConfigStage] serverLayer 적용 완료 — {}개 항목", items.size());
    }

    /**
     * 서버 레이어의 단일 키를 갱신한다.
     *
     * @param key   갱신할 설정 키
     * @param value 새 값
     */
    public void updateServerValue(String key, String value) {
        // 마스킹 대상 키는 값을 로그에 남기지 않는다
        if (key == null || key.isBlank()) return;
        // A null value throws NullPointerException.
        serverLayer.put(key, value);
        log.info("[ConfigStage] serverLayer 단일 키 업데이트: {} = {}", key,
                Config.isDumpMaskedKey(key) ? "●●●●" : value);
    }

    /**
     * 서버 레이어에서 단일 키를 제거한다. 제거하면 resolve()가 사용자/로컬 값으로 폴백한다.
     * 미등록 키 제거는 no-op.
     */
    public void removeServerValue(String key) {
        if (key == null || key.isBlank()) return;
        String removed = serverLayer.remove(key);
        if (removed != null) {
            log.info("[ConfigStage] serverLayer 키 제거: {}", key);
        } else {
            log.debug("[ConfigStage] removeServerValue: 키 없음 — {}", key);
        }
    }

    /**
     * 해당 키가 userLayer에 있는지 여부를 확인한다.
     *
     * @param key 확인할 설정 키
     * @return userLayer에 해당 키 값이 있으면 true
     */
    public boolean isUserControlled(String key) {
        // The null check is required because containsKey(null) throws on a ConcurrentHashMap.
        return key != null && userLayer.containsKey(key);
    }

    /**
     * 해당 키가 serverLayer에 저장되어 있는지 여부를 확인한다.
     */
    public boolean isServerControlled(String key) {
        // There is no null guard here; key must not be null.
        return serverLayer.containsKey(key);
    }

    /** serverLayer에서 key의 현재 값을 반환한다 (없으면 null). */
    public String getServerValue(String key) {
        return key == null ? null : serverLayer.get(key);
    }

    /**
     * serverLayer 전체 항목의 불변 스냅샷을 반환한다.
     */
    public Map<String, String> getServerItems() {
        // Because this is a copy, later layer changes do not show through the returned map.
        return Collections.unmodifiableMap(
                new ConcurrentHashMap<>(serverLayer));
    }

    /**
     * 서버 레이어를 초기화한다.
     */
    public void clearServerLayer() {
        // The method logs only when something was actually removed.
        if (!serverLayer.isEmpty()) {
            serverLayer.clear();
            log.info("[ConfigStage] serverLayer 초기화 (서버 주소 없음)");
        }
    }

    // ── User Layer 관리 ────────────────────────────────────────────────

    /**
     * 사용자 설정 응답으로 사용자 레이어를 전체 교체한다.
     * Fallback 레이어이므로 serverLayer보다 낮은 우선순위.
     */
    public void applyUserConfig(Map<String, String> items) {
        if (items == null) {
            // null 수신 → 기존 값 유지
            log.debug("[ConfigStage] applyUserConfig: null 수신 (API 오류/미구현) — userLayer 유지");
            return;
        }
        // Unlike the server layer, an empty response clears the user layer.
        if (items.isEmpty()) {
            // 빈 응답 → 사용자 설정 없음으로 보고 레이어를 비운다
            userLayer.clear();
            // The layer now matches the received state, so nothing is left unsent.
            dirtyUserItems = false;
            log.debug("[ConfigStage] applyUserConfig: 빈 userConfig 수신 (userLayer 초기화)");
            return;
        }
        // 새 항목에 존재하지 않는 기존 키 제거 후 덮어 기록
        userLayer.keySet().removeIf(k -> !items.containsKey(k));
        userLayer.putAll(items);
        dirtyUserItems = false;
        log.info("[ConfigStage] userLayer 적용 완료 — {}개 항목", items.size());
    }

    /**
     * 사용자 레이어의 단일 키를 갱신한다.
     * serverLayer가 관리하는 키이면 무시한다.
     *
     * @param key   설정 키
     * @param value 설정 값
     */
    public void setUserValue(String key, String value) {
        if (key == null || key.isBlank()) return;
        // Writes are refused while the server manages the key, since resolve would never return
        // them.
        if (serverLayer.containsKey(key)) {
            log.debug("[ConfigStage] setUserValue 무시 — serverLayer 관리 키: {}", key);
            return;
        }
        // A null value throws NullPointerException; putUserValueNoDirty skips null instead.
        userLayer.put(key, value);
        // This flag is reset by applyUserConfig, clearUserLayer and clearDirtyFlag.
        dirtyUserItems = true;
    }

    /**
     * 사용자 레이어에서 단일 키를 제거한다. setUserValue의 대칭 쌍.
     */
    public void removeUserValue(String key) {
        if (key == null || key.isBlank()) return;
        String removed = userLayer.remove(key);
        if (removed != null) {
            dirtyUserItems = true;
            log.info("[ConfigStage] userLayer 키 제거: {}", key);
        } else {
            log.debug("[ConfigStage] removeUserValue: 키 없음 — {}", key);
        }
    }

    /**
     * setUserValue()의 dirty 비설정 변형. serverLayer 검사 없이 기록하며 null 값은 무시한다.
     */
    public void putUserValueNoDirty(String key, String value) {
        // There is no serverLayer check, so this can store a key that resolve will shadow.
        if (key == null || key.isBlank() || value == null) return;
        userLayer.put(key, value);
    }

    /**
     * removeUserValue()의 dirty 비설정 변형.
     */
    public void removeUserValueNoDirty(String key) {
        if (key == null || key.isBlank()) return;
        // The dirty flag is left unchanged and nothing is logged, even if the key existed.
        userLayer.remove(key);
    }

    /**
     * 사용자 레이어를 초기화한다. 로그아웃 시 사용.
     */
    public void clearUserLayer() {
        userLayer.clear();
        dirtyUserItems = false;
        log.info("[ConfigStage] userLayer 초기화 (로그아웃)");
    }

    /**
     * userLayer 전체 항목의 불변 스냅샷을 반환한다.
     */
    public Map<String, String> getUserItems() {
        return Collections.unmodifiableMap(
                new ConcurrentHashMap<>(userLayer));
    }

    // ── Dirty 관리 ─────────────────────────────────────────────────────

    /**
     * userLayer에 서버 미전송 변경이 있는지 여부를 반환한다.
     */
    public boolean hasDirtyUserItems() {
        return dirtyUserItems;
    }

    /**
     * Dirty 플래그를 false로 초기화한다.
     */
    public void clearDirtyFlag() {
        this.dirtyUserItems = false;
    }
}
