package elbelor.cmn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 보류(pending) 설정 변경을 두 버킷으로 들고 있는 상태 홀더.
 * <ul>
 *   <li><b>PC 버킷</b> — PC 설정값 편집.</li>
 *   <li><b>server 버킷</b> — 서버로 전송할 설정값 편집.</li>
 * </ul>
 */
public final class ConfigPendingChanges {

    /** 보류 편집 한 건 — 값 설정(put) 또는 키 삭제(clear)를 명시적으로 구분한다. */
    public record Edit(String value, boolean reset) {
        /** 값 설정 편집. {@code value}는 {@code reset=false}일 때 null일 수 없다(null은 빈 문자열로). */
        public static Edit set(String value) { return new Edit(value == null ? "" : value, false); }
        /** 삭제(reset) 편집. */
        public static Edit clear() { return new Edit(null, true); }
    }

    /**
     * Insertion order is kept and copied by snapshotServer, so edits are sent in first-edit order.
     * Re-putting a key keeps its original position.
     */
    private final Map<String, Edit> pc = new LinkedHashMap<>();
    private final Map<String, Edit> server = new LinkedHashMap<>();

    // ── PC 버킷 ────────────────────────────────────────────────────
    public void putPc(String key, String value) {
        pc.put(Objects.requireNonNull(key), Edit.set(value));
    }

    /** 보류 삭제(reset) 편집을 기록한다. */
    public void resetPc(String key) {
        pc.put(Objects.requireNonNull(key), Edit.clear());
    }

    /**
     * This drops the pending edit entirely, whereas resetPc records a pending delete.
     */
    public void removePc(String key) { pc.remove(key); }

    public Map<String, Edit> pcEdits() { return Collections.unmodifiableMap(pc); }

    public void clearPc() { pc.clear(); }

    /**
     * 잠긴 키의 PC 편집을 폐기한다.
     * @return 폐기된 키 집합, 변화 없으면 빈 집합
     */
    public Set<String> discardLockedPc(Predicate<String> locked) {
        Set<String> dropped = new LinkedHashSet<>();
        // The matching entries are removed from the pc map itself. The dropped keys are returned
        // in bucket order.
        pc.keySet().removeIf(k -> { if (locked.test(k)) { dropped.add(k); return true; } return false; });
        return dropped;
    }

    // ── server 버킷 ────────────────────────────────────────────────
    public void putServer(String key, String value) {
        server.put(Objects.requireNonNull(key), Edit.set(value));
    }

    /** 서버 쪽 삭제 보류(reset). */
    public void deleteServer(String key) {
        server.put(Objects.requireNonNull(key), Edit.clear());
    }

    /** 키를 server 버킷에서 완전히 제거한다. */
    public void removeServer(String key) { server.remove(key); }

    public Map<String, Edit> serverEdits() { return Collections.unmodifiableMap(server); }

    /** 전송용 server 버킷 사본을 뜬다. */
    public Map<String, Edit> snapshotServer() { return new LinkedHashMap<>(server); }

    /**
     * 스냅샷별 결과로 성공 키만 버킷에서 제거한다 — 스냅샷 이후 바뀐 편집은 보존,
     * 실패 키는 보류 유지.
     * @return 스냅샷의 실패 키 목록
     */
    public List<String> onServerResults(Map<String, Edit> snapshot,
                                        Map<String, Boolean> results) {
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, Edit> e : snapshot.entrySet()) {
            String key = e.getKey();
            // A missing or null result counts as a failure, so the key stays pending.
            boolean ok = Boolean.TRUE.equals(results.get(key));
            if (!ok) { failed.add(key); continue; }
            // Record equality compares both value and reset. An edit changed after the snapshot
            // therefore differs and survives, while a re-edit to the same edit is removed.
            if (Objects.equals(server.get(key), e.getValue())) server.remove(key);
        }
        return failed;
    }

    public boolean isEmpty() { return pc.isEmpty() && server.isEmpty(); }

    public boolean hasServer() { return !server.isEmpty(); }

    /**
     * True if the key is pending in either bucket.
     */
    public boolean isPending(String key) { return pc.containsKey(key) || server.containsKey(key); }

    public void clearAll() { pc.clear(); server.clear(); }
}
