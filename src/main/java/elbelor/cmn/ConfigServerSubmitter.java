package elbelor.cmn;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * 보류 서버 설정을 전송하고 스냅샷별 결과를 낸다 — {@link ConfigPendingChanges#snapshotServer} 스냅샷을
 * 항목 단위로 전송한다. 결과에 따른 버킷 처리는 호출자 책임이다.
 *
 * <p>브리지 호출이 예외를 던지면 해당 항목을 실패로 기록하고 나머지 전송을 계속한다.</p>
 */
public final class ConfigServerSubmitter {

    private ConfigServerSubmitter() {}

    /**
     * @param snapshot  전송할 스냅샷 (iteration 순서대로 전송)
     * @param put       값 저장 — 성공 시 true
     * @param delete    키 삭제 — 성공 시 true
     * @param onSaved   put 성공 후 콜백
     * @param onRemoved delete 성공 후 콜백
     * @return 스냅샷별 결과
     */
    public static Map<String, Boolean> send(Map<String, ConfigPendingChanges.Edit> snapshot,
                                            BiPredicate<String, String> put,
                                            Predicate<String> delete,
                                            BiConsumer<String, String> onSaved,
                                            Consumer<String> onRemoved) {
        // Results keep the snapshot order, one entry per key.
        Map<String, Boolean> results = new LinkedHashMap<>();
        for (Map.Entry<String, ConfigPendingChanges.Edit> e : snapshot.entrySet()) {
            String key = e.getKey();
            ConfigPendingChanges.Edit edit = e.getValue();
            boolean ok;
            try {
                // A reset edit calls delete only; its value is null and is never sent.
                if (edit.reset()) {
                    ok = delete.test(key);
                    // Callbacks run only after a successful call. If a callback throws, the catch
                    // marks the key failed, so it stays pending even though the server call
                    // succeeded.
                    if (ok) onRemoved.accept(key);
                } else {
                    ok = put.test(key, edit.value());
                    if (ok) onSaved.accept(key, edit.value());
                }
            } catch (RuntimeException ex) {
                // Only RuntimeException is caught; an Error still aborts the whole send.
                ok = false;   // 한 항목의 예외가 나머지 전송을 막지 않게 실패로 기록
            }
            results.put(key, ok);
        }
        return results;
    }
}
