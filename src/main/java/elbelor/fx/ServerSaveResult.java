package elbelor.fx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** ════════════════════════════════════════════════════════════════════
 *  설정 저장 결과.
 *
 *  ok=true: 저장 성공.
 *  ok=false: 저장 실패. failedKeys 는 실패한 키 목록(없으면 빈 리스트), reason 은 실패 사유(없으면 null).
 */
public record ServerSaveResult(boolean ok,
                               List<String> failedKeys,
                               String reason) {

    /** 모달 dispose 로 인해 완료된 경우의 reason 값. */
    public static final String REASON_DISPOSED = "disposed";

    public ServerSaveResult {
        // The keys are stored as an immutable copy and null becomes empty. List.copyOf throws if
        // any key is null.
        failedKeys = failedKeys == null ? List.of() : List.copyOf(failedKeys);
    }

    public static ServerSaveResult success() {
        return new ServerSaveResult(true, List.of(), null);
    }

    public static ServerSaveResult failure(Collection<String> failedKeys, String reason) {
        return new ServerSaveResult(false, failedKeys == null ? List.of() : new ArrayList<>(failedKeys), reason);
    }

    /** null 이 아닌 모든 결과가 ok 여야 ok=true. 실패가 있으면 실패 키를 합치고 첫 reason 을 사용한다. */
    public static ServerSaveResult combine(Collection<ServerSaveResult> results) {
        boolean ok = true;
        List<String> failed = new ArrayList<>();
        String reason = null;
        for(ServerSaveResult r : results) {
            // Null and ok entries are ignored, so an empty or all-null collection combines to
            // success.
            if(r == null || r.ok()) continue;
            ok = false;
            failed.addAll(r.failedKeys());
            // This keeps the first non-null reason in iteration order. Keys from every failure are
            // appended, duplicates included.
            if(reason == null) reason = r.reason();
        }
        return ok ? success() : new ServerSaveResult(false, failed, reason);
    }
}
