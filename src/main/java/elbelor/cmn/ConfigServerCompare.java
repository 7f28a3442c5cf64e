package elbelor.cmn;

import java.util.Locale;
import java.util.Map;

/**
 * ConfigServerCompare — 서버 config 항목과 로컬 값의 비교 판정 (순수 로직).
 *
 * <p>판정 규칙:
 * <ul>
 *   <li>serverMap == null → {@link Status#UNKNOWN} (비교 불가)</li>
 *   <li>serverMap 에 키 없음 & 로컬 customized → {@link Status#NOT_ON_SERVER}</li>
 *   <li>serverMap 에 키 없음 & 로컬 기본값 → {@link Status#NONE}</li>
 *   <li>값 일치 → {@link Status#SAME}</li>
 *   <li>값 불일치 → {@link Status#DIFFERENT}</li>
 * </ul>
 *
 * <p>비밀번호 키 판정은 {@link #isSecretKey} 로 일원화한다.
 */
public final class ConfigServerCompare {

    private ConfigServerCompare() {}

    /** 서버 config 항목의 로컬 대비 비교 상태 */
    public enum Status {
        /** 서버와 로컬 값 동일 */
        SAME,
        /** 서버 값과 로컬 값 불일치 */
        DIFFERENT,
        /** 로컬이 customized 인데 서버 config 미포함 */
        NOT_ON_SERVER,
        /** 서버 config 미포함, 로컬도 기본값 */
        NONE,
        /** 서버 config 없음 — 비교 불가 */
        UNKNOWN;

        /** 비일치 판정 (DIFFERENT 또는 NOT_ON_SERVER) */
        public boolean isOutOfSync() {
            // UNKNOWN and NONE are not out of sync. UNKNOWN means no comparison was possible, and
            // NONE means neither side sets the key.
            return this == DIFFERENT || this == NOT_ON_SERVER;
        }
    }

    /**
     * 서버 config map 과 로컬 값을 비교한다.
     *
     * @param serverMap     서버 config map (null 이면 비교 불가 → UNKNOWN)
     * @param key           비교할 config 키
     * @param localValue    비교 로컬 값 (null 은 빈 문자열로 취급)
     * @param localCustomized 로컬 값이 기본값과 다른지 여부
     * @param caseSensitive 문자열 값 비교의 대소문자 구분 여부
     */
    public static Status of(Map<String, String> serverMap, String key,
                            String localValue, boolean localCustomized,
                            boolean caseSensitive) {
        if (serverMap == null) {
            return Status.UNKNOWN;
        }
        String server = serverMap.get(key);
        // A key mapped to null counts as absent, just like a missing key.
        if (server == null) {
            return localCustomized ? Status.NOT_ON_SERVER : Status.NONE;
        }
        // A null local value is compared as empty text, so it matches an empty server value
        // instead of failing.
        String local = (localValue == null) ? "" : localValue;
        boolean same = caseSensitive
                ? server.equals(local)
                : server.equalsIgnoreCase(local);
        return same ? Status.SAME : Status.DIFFERENT;
    }

    /**
     * 비밀번호 키 여부.
     *
     * <p>'/' 기준 마지막 토큰이 'password' 로 끝나는(대소문자 무시) 키를 비밀번호로 간주.
     */
    public static boolean isSecretKey(String configKey) {
        if (configKey == null) {
            return false;
        }
        int slash = configKey.lastIndexOf('/');
        String last = slash >= 0 ? configKey.substring(slash + 1) : configKey;
        // Locale.ROOT keeps lowercasing independent of the default locale. Example:
        // "db/AdminPassword" is secret, and "password/db" is not. "a/" leaves an empty last token
        // and gives false.
        return last.toLowerCase(Locale.ROOT).endsWith("password");
    }
}
