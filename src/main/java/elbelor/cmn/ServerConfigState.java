package elbelor.cmn;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 중앙 설정 서버 동기화 상태 (불변). 전이 메서드는 새 상태를 돌려준다.
 *
 * <p>관리자 변경(adminChanges)은 조회 응답/캐시 위에 덧씌워지며, 그 변경보다 늦게 시작한 조회가
 * 적용되면 응답에 이미 포함된 것으로 보고 버린다.</p>
 */
public final class ServerConfigState {

    /** 동기화 상태. */
    public enum Status {
        /** 아직 조회/캐시 적용 없음 */
        INITIAL,
        /** 서버 응답 적용 */
        FETCHED,
        /** 조회 실패 */
        FETCH_FAILED,
        /** 캐시 적용 */
        CACHE,
        /** 서버 주소 없음 */
        NO_SERVER
    }

    /** 서버 값 표시 칩 종류: 서버에서 직접 받은 값 또는 캐시 값. */
    public enum ChipKind {
        SERVER, CACHE
    }

    /** 관리자 변경 한 건. value 가 null 이면 삭제. */
    public record AdminChange(String value, long seq) {}

    private final Status status;
    private final boolean fetchFailed;
    private final LocalDateTime lastFetchedAt;
    private final LocalDateTime cacheFetchedAt;
    private final Map<String, AdminChange> adminChanges;

    private ServerConfigState(Status status, boolean fetchFailed, LocalDateTime lastFetchedAt,
            LocalDateTime cacheFetchedAt, Map<String, AdminChange> adminChanges) {
        this.status = status;
        this.fetchFailed = fetchFailed;
        this.lastFetchedAt = lastFetchedAt;
        this.cacheFetchedAt = cacheFetchedAt;
        this.adminChanges = Collections.unmodifiableMap(adminChanges);
    }

    public static ServerConfigState initial() {
        return new ServerConfigState(Status.INITIAL, false, null, null, new LinkedHashMap<>());
    }

    public Status status() {
        return status;
    }

    /** 마지막 조회가 실패했는지 (캐시를 적용했어도 유지). */
    public boolean isFetchFailed() {
        return fetchFailed;
    }

    public LocalDateTime lastFetchedAt() {
        return lastFetchedAt;
    }

    /** 적용한 캐시의 조회 시각 (없으면 null). */
    public LocalDateTime cacheFetchedAt() {
        return cacheFetchedAt;
    }

    public Map<String, AdminChange> adminChanges() {
        return adminChanges;
    }

    public ServerConfigState onFetchFailed(LocalDateTime now) {
        return new ServerConfigState(Status.FETCH_FAILED, true, lastFetchedAt, cacheFetchedAt, new LinkedHashMap<>(adminChanges));
    }

    /** 조회 성공. 시작 순번 이하의 관리자 변경은 응답에 들어 있으므로 버린다. */
    public ServerConfigState onFetched(LocalDateTime now, long fetchStartedSeq) {
        Map<String, AdminChange> kept = new LinkedHashMap<>();
        for (Map.Entry<String, AdminChange> e : adminChanges.entrySet()) {
            if (e.getValue().seq() > fetchStartedSeq) kept.put(e.getKey(), e.getValue());
        }
        return new ServerConfigState(Status.FETCHED, false, now, cacheFetchedAt, kept);
    }

    public ServerConfigState onCacheApplied(LocalDateTime fetchedAt) {
        return new ServerConfigState(Status.CACHE, fetchFailed, lastFetchedAt, fetchedAt, new LinkedHashMap<>(adminChanges));
    }

    public ServerConfigState onNoServerAddress() {
        return new ServerConfigState(Status.NO_SERVER, false, lastFetchedAt, cacheFetchedAt, new LinkedHashMap<>());
    }

    public ServerConfigState onAdminSaved(String key, String value, long seq) {
        Map<String, AdminChange> m = new LinkedHashMap<>(adminChanges);
        m.put(key, new AdminChange(value, seq));
        return new ServerConfigState(status, fetchFailed, lastFetchedAt, cacheFetchedAt, m);
    }

    public ServerConfigState onAdminRemoved(String key, long seq) {
        Map<String, AdminChange> m = new LinkedHashMap<>(adminChanges);
        m.put(key, new AdminChange(null, seq));
        return new ServerConfigState(status, fetchFailed, lastFetchedAt, cacheFetchedAt, m);
    }

    /**
     * base 위에 sinceSeq 보다 늦은 관리자 변경을 덧씌운 새 맵. 삭제 변경은 키를 뺀다.
     */
    public static Map<String, String> overlay(Map<String, String> base, Map<String, AdminChange> adminChanges, long sinceSeq) {
        Map<String, String> out = base == null ? new HashMap<>() : new HashMap<>(base);
        if (adminChanges != null) {
            for (Map.Entry<String, AdminChange> e : adminChanges.entrySet()) {
                AdminChange c = e.getValue();
                if (c.seq() <= sinceSeq) continue;
                if (c.value() == null) out.remove(e.getKey());
                else out.put(e.getKey(), c.value());
            }
        }
        return out;
    }

    /** 서버 값의 칩: 이번 실행에서 서버에서 받았거나 관리자가 저장한 값이면 SERVER, 아니면 CACHE. */
    public ChipKind chipForServerKey(String key) {
        if (status == Status.FETCHED) return ChipKind.SERVER;
        AdminChange c = key == null ? null : adminChanges.get(key);
        return (c != null && c.value() != null) ? ChipKind.SERVER : ChipKind.CACHE;
    }
}
