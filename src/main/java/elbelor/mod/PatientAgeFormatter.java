package elbelor.mod;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 환자 나이 표시 포맷.
 *
 * <p>저장은 DICOM의 {@code Patient's Age} (VR=AS, 4자 고정: 000Y/M/W/D) 형식을 쓰고,
 * 표시는 다음과 같이 한다:
 * <ul>
 *   <li>0 → 빈 문자열</li>
 *   <li>년 단위(Y 또는 단위 없음) → "N" / 그 밖의 단위 → "NM"/"NW"/"ND"</li>
 *   <li>나이 형식이 아닌 문자열은 원문 유지</li>
 * </ul>
 */
public final class PatientAgeFormatter {

    /**
     * 1 to 3 digits, optional spaces, then an optional unit that may repeat. "045Y" gives 45, "2m"
     * gives 2M, and "45YY" also matches.
     */
    private static final Pattern AGE_FORMAT =
            Pattern.compile("(\\d{1,3})\\s*(?:([YMWD])\\2*)?", Pattern.CASE_INSENSITIVE);

    /**
     * 사용자 입력 포맷: 숫자 필수, 단위 문자 선택(없으면 Y).
     * "0Y"/"0M" 등도 매칭되며, 0은 {@link #toDicomAs}에서 empty로 처리된다.
     */
    private static final Pattern INPUT_FORMAT =
            Pattern.compile("(\\d{1,3})\\s*([YMWD])?", Pattern.CASE_INSENSITIVE);

    private PatientAgeFormatter() {}

    /**
     * 화면/테이블 표시용 변환.
     *
     * @return 숫자 나이면 "45"/"2M" 등, 0이나 빈 값이면 빈 문자열
     */
    public static String forDisplay(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        Matcher m = AGE_FORMAT.matcher(s);
        // Text that does not match comes back trimmed, not exactly as passed in.
        if (!m.matches()) return s;

        // At most 3 digits, so parseInt cannot overflow.
        int n = Integer.parseInt(m.group(1));
        if (n == 0) return "";

        String unit = m.group(2);
        if (unit == null || "Y".equalsIgnoreCase(unit)) {
            return Integer.toString(n);
        }
        return n + unit.toUpperCase(Locale.ROOT);
    }

    /** 0보다 큰 숫자형 나이(단위 포함 문자열도)면 true - "Unknown"/""/0 등은 false */
    public static boolean isAge(String s) {
        if (s == null) return false;
        Matcher m = AGE_FORMAT.matcher(s.trim());
        return m.matches() && Integer.parseInt(m.group(1)) > 0;
    }

    /**
     * 단위 문자가 붙은 나이 문자열인지 판정.
     * 단위 없는 숫자나 나이 형식이 아닌 값은 false.
     */
    public static boolean isAgeString(String s) {
        if (s == null) return false;
        Matcher m = AGE_FORMAT.matcher(s.trim());
        // Unlike isAge, there is no zero check, so "0Y" gives true.
        return m.matches() && m.group(2) != null;
    }

    /**
     * 사용자 입력을 DICOM {@code Patient's Age} 4자(000Y/M/W/D)로 변환.
     *
     * @return 변환 가능하면 그 값, 0이거나 파싱 불가면 empty
     */
    public static Optional<String> toDicomAs(String input) {
        if (input == null) return Optional.empty();
        Matcher m = INPUT_FORMAT.matcher(input.trim());
        if (!m.matches()) return Optional.empty();

        int n = Integer.parseInt(m.group(1));
        if (n == 0) return Optional.empty();

        String unit = m.group(2) == null ? "Y" : m.group(2).toUpperCase(Locale.ROOT);
        // %03d pads to three digits: "5m" gives "005M" and "45" gives "045Y". With n in 1..999 the
        // result is always 4 characters.
        return Optional.of(String.format(Locale.ROOT, "%03d%s", n, unit));
    }

    /**
     * 년 단위 나이 추출.
     *
     * @return 년 단위 나이면 년수, 다른 단위(M/W/D)거나 0이면 empty
     */
    public static Optional<Integer> yearsOf(String raw) {
        if (raw == null) return Optional.empty();
        Matcher m = AGE_FORMAT.matcher(raw.trim());
        if (!m.matches()) return Optional.empty();
        String unit = m.group(2);
        // A value with no unit counts as years, so "45" gives 45.
        if (unit != null && !"Y".equalsIgnoreCase(unit)) return Optional.empty();
        int n = Integer.parseInt(m.group(1));
        return n == 0 ? Optional.empty() : Optional.of(n);
    }
}
