package elbelor.cmn;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 설정 값 형식 검증기 — 순수 로직(UI 의존 없음).
 *
 * <p>타입({@link Config.ConfigItemType})·범위({@link ConfigKeyMeta})별로 입력값을 판정한다.
 * 통과한 결과는 정규화된 값(예: boolean → 소문자)을 돌려준다.</p>
 *
 * <p>주의: BOOLEAN은 엄격하게 {@code true}/{@code false}만 허용한다(대소문자 무시).</p>
 */
public final class ConfigValueValidator {

    /** 실패 사유. */
    public enum Problem {
        NONE, NOT_BOOLEAN, NOT_INTEGER, NOT_NUMBER, BELOW_MIN, ABOVE_MAX, NOT_ALLOWED, INVALID_JSON, INVALID_COLOR, INVALID_FONT
    }

    /** 검증 결과. ok()일 때만 {@link #normalized}가 유효하다. */
    public record Result(Problem problem, String normalized) {
        public boolean ok() { return problem == Problem.NONE; }
        static Result pass(String normalized) { return new Result(Problem.NONE, normalized); }
        static Result fail(Problem p) { return new Result(p, null); }
    }

    private ConfigValueValidator() {}

    /**
     * @param type  설정 항목 타입 (null이면 String 취급)
     * @param meta  범위/허용값 메타 (null 가능)
     * @param input 사용자가 입력한 원문 (trim 전)
     * @return 검증 결과
     */
    public static Result validate(Config.ConfigItemType type, ConfigKeyMeta meta, String input) {
        // Null input is treated as "". It fails integer, double, JSON, color and font checks, but
        // passes as a plain string.
        String v = input == null ? "" : input;
        // Through the default branch, a null type still gets numeric range checks when meta has
        // bounds.
        Config.ConfigItemType t = type == null ? Config.ConfigItemType.typeString : type;
        Result typed = switch (t) {
            case typeBoolean -> validateBoolean(v);
            case typeInt     -> validateInt(v, meta);
            case typeDouble  -> validateDouble(v, meta);
            case typeJson    -> validateJson(v);
            case typeColor   -> validateColor(v);
            case typeFont    -> validateFont(v);
            // 그 외 타입도 meta 범위가 있으면 수치 범위를 적용한다
            default -> hasRange(meta)
                    ? validateNumericString(v, meta)
                    : Result.pass(v);
        };
        // A type failure is reported before the allowed-value list is consulted.
        if (!typed.ok()) return typed;
        // 타입 검사 후 허용값 목록을 검사한다. JSON은 대소문자 구분, 그 외는 대소문자 무시.
        return checkAllowed(t, meta, typed.normalized());
    }

    // ── 타입별 검사 ──────────────────────────────────────────────

    /** 엄격 판정: true/false만 허용(대소문자 무시). */
    private static Result validateBoolean(String v) {
        String s = v.trim().toLowerCase(Locale.ROOT);
        if (s.equals("true") || s.equals("false")) return Result.pass(s);
        return Result.fail(Problem.NOT_BOOLEAN);
    }

    private static Result validateInt(String v, ConfigKeyMeta meta) {
        String s = v.trim();
        long n;
        try {
            // The value is parsed as a long so that out-of-int values such as "2147483648" are
            // detected rather than overflowing. Values beyond the long range fail here with
            // NOT_INTEGER.
            n = Long.parseLong(s);
        } catch (NumberFormatException e) {
            return Result.fail(Problem.NOT_INTEGER);
        }
        // Java int 범위를 넘는 값은 오류로 — 조용히 잘리지 않게 한다.
        if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE) return Result.fail(Problem.NOT_INTEGER);
        Problem range = checkRange(n, meta);
        // The value is normalised through the parsed number: "+007" is stored as "7".
        return range == Problem.NONE ? Result.pass(Long.toString(n)) : Result.fail(range);
    }

    /**
     * 일반 소수 표기만 허용한다: {@code [+-]digits[.digits]} / {@code .digits}.
     * {@link Double#parseDouble}가 받아들이는 hex float·"Infinity"·"NaN"·"d"/"f" 접미는 거절한다.
     */
    private static final Pattern PLAIN_DECIMAL =
            Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private static Result validateDouble(String v, ConfigKeyMeta meta) {
        String s = v.trim();
        // The pattern accepts "5." and ".5" but no exponent, so "1e3" fails with NOT_NUMBER.
        if (!PLAIN_DECIMAL.matcher(s).matches()) return Result.fail(Problem.NOT_NUMBER);
        double d;
        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Result.fail(Problem.NOT_NUMBER);
        }
        // The pattern allows arbitrarily long digit strings. "1" followed by 400 zeros parses to
        // Infinity and is rejected here.
        if (Double.isNaN(d) || Double.isInfinite(d)) return Result.fail(Problem.NOT_NUMBER);
        Problem range = checkRange(d, meta);
        // The trimmed original spelling is kept, so "+0.50" stays "+0.50".
        return range == Problem.NONE ? Result.pass(s) : Result.fail(range);
    }

    /** 메타에 min 또는 max가 걸려 있는지. */
    private static boolean hasRange(ConfigKeyMeta meta) {
        return meta != null && (meta.min() != null || meta.max() != null);
    }

    /** 수치 범위 검사 — 숫자가 아니거나 범위 밖이면 실패, 통과하면 trim한 값을 돌려준다. */
    private static Result validateNumericString(String v, ConfigKeyMeta meta) {
        Result r = validateDouble(v, meta);
        return r.ok() ? Result.pass(v.trim()) : r;
    }

    private static Problem checkRange(double d, ConfigKeyMeta meta) {
        if (meta == null) return Problem.NONE;
        // Bounds are inclusive, and a null min or max is not checked.
        if (meta.min() != null && d < meta.min()) return Problem.BELOW_MIN;
        if (meta.max() != null && d > meta.max()) return Problem.ABOVE_MAX;
        return Problem.NONE;
    }

    private static Result validateJson(String v) {
        // 빈 문자열은 유효하지 않다.
        if (v.isBlank()) return Result.fail(Problem.INVALID_JSON);
        try {
            JsonElement el = JsonParser.parseString(v);
            // 객체/배열만 허용한다.
            if (el.isJsonObject() || el.isJsonArray()) return Result.pass(v);
            return Result.fail(Problem.INVALID_JSON);
        } catch (RuntimeException e) {   // JsonSyntaxException(RuntimeException) 포함
            return Result.fail(Problem.INVALID_JSON);
        }
    }

    /**
     * typeColor 값 검증 — 쉼표로 구분된 4개 채널(r,g,b,a), 각각 [0,1] 범위의 숫자여야 한다.
     * 통과하면 각 채널을 trim해 다시 이어 붙인 값을 돌려준다.
     */
    private static Result validateColor(String v) {
        // split drops trailing empty strings. "1,1,1," yields 3 parts and fails, while "1,1,1,1,"
        // yields 4 parts and passes.
        String[] parts = v.trim().split(",");
        if (parts.length != 4) return Result.fail(Problem.INVALID_COLOR);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            double c;
            try {
                c = Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException e) {
                return Result.fail(Problem.INVALID_COLOR);
            }
            // NaN fails every comparison, so it needs its own check.
            if (Double.isNaN(c) || c < 0.0 || c > 1.0) return Result.fail(Problem.INVALID_COLOR);
            if (i > 0) sb.append(',');
            sb.append(parts[i].trim());
        }
        // Channels are re-joined after trimming: " 1, 0.5 ,0,1" becomes "1,0.5,0,1".
        return Result.pass(sb.toString());
    }

    /**
     * typeFont 값 검증 — 쉼표로 구분된 4필드, 첫 필드는 비어 있지 않고 넷째 필드는 양수 크기여야 한다.
     */
    private static Result validateFont(String v) {
        // The whole string is neither trimmed nor normalised, and the second and third fields are
        // not checked.
        String[] parts = v.split(",");
        if (parts.length != 4 || parts[0].isBlank()) return Result.fail(Problem.INVALID_FONT);
        double size;
        try {
            size = Double.parseDouble(parts[3].trim());
        } catch (NumberFormatException e) {
            return Result.fail(Problem.INVALID_FONT);
        }
        if (Double.isNaN(size) || size <= 0.0) return Result.fail(Problem.INVALID_FONT);
        return Result.pass(v);
    }

    /** 메타에 허용값 목록이 정의된 경우만 검사 — 미정의는 자유 입력 통과. */
    private static Result checkAllowed(Config.ConfigItemType type, ConfigKeyMeta meta, String v) {
        if (meta == null || meta.allowedValues().isEmpty()) return Result.pass(v);
        // 허용값은 원문 equals(또는 equalsIgnoreCase)로 비교하므로 표기가 다른 동등 입력은 거절된다.
        boolean caseSensitive = (type == Config.ConfigItemType.typeJson);
        for (String allowed : meta.allowedValues()) {
            if (caseSensitive ? allowed.equals(v) : allowed.equalsIgnoreCase(v)) {
                // The listed spelling is returned, so "info" is stored as "INFO".
                return Result.pass(allowed);   // 정의된 표기로 저장
            }
        }
        return Result.fail(Problem.NOT_ALLOWED);
    }
}
