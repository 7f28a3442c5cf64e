package elbelor.mod;

/**
 * PatientName(DICOM) 값에서 표시용 그룹을 추출하는 유틸.
 *
 * <p>DICOM Person Name VR 구조는 {@code <alphabetic>=<ideographic>=<phonetic>}
 * 3-tuple이다. 구분자는 그룹 간 {@code =}, 그룹 내 단어 사이 {@code ^}.
 * 본 유틸은 표시용 그룹을 추출하고 그 안의 {@code ^} 구분자를 공백으로 풀어
 * 사람이 읽기 쉬운 이름으로 반환한다.
 *
 * <p>예: {@code HONG^GILDONG=홍^길동=후옹^길동 → HONG GILDONG}.
 * <p>예: {@code MR^JANE^A^DR → MR JANE A DR}.
 */
public final class PersonNameFormatter {

    private PersonNameFormatter() {}

    /**
     * 화면에 표시할 그룹을 추출. 첫 번째 그룹을 trim해 사용한다.
     * = 가 없으면 입력을 그대로 반환하고, 첫 그룹이 비어 있으면 두 번째 그룹을 trim해 반환한다.
     */
    public static String pickDisplayGroup(String pn) {
        if (pn == null) return null;
        // 빠른 경로: = 없음 = 이름 자체.
        int eq = pn.indexOf('=');
        // Without '=', the input is returned untouched: untrimmed, with '^' still in place.
        if (eq < 0) return pn;
        String alphabetic = pn.substring(0, eq).trim();
        if (!alphabetic.isEmpty()) return alphabetic;

        // alphabetic 그룹이 비어 있으면 다음 = 까지의 두 번째 그룹으로 fallback.
        String rest = pn.substring(eq + 1);
        int eq2 = rest.indexOf('=');
        // Example: "=홍^길동=X" gives "홍^길동". If the second group is also blank, the result is "".
        return (eq2 >= 0 ? rest.substring(0, eq2) : rest).trim();
    }

    /**
     * {@code ^} 구분자를 공백으로 풀어 단순 문자열로 정규화.
     *
     * <p>연속되거나 양끝의 빈 토큰은 제거된다.
     */
    public static String forDisplay(String raw) {
        if (raw == null) return null;
        // Input without '^' is returned as is, without trimming.
        if (raw.indexOf('^') < 0) return raw;
        // -1 limit으로 trailing '^'도 빈 토큰으로 보존
        // → 아래 isEmpty 체크가 떨어뜨림. 연속 '^'도 빈 토큰으로 처리.
        String[] components = raw.split("\\^", -1);
        StringBuilder sb = new StringBuilder();
        for (String c : components) {
            String t = c.trim();
            if (t.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(t);
        }
        // Input made only of separators, such as "^^", yields "".
        return sb.toString();
    }
}
