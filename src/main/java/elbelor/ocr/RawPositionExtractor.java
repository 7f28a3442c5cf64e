package elbelor.ocr;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.regex.Pattern;

/**
 * Raw OCR 텍스트에서 시각(clock hour/minute) 및 거리(cm) 추출 헬퍼 클래스.
 *
 * <p>OCR 입력 텍스트에서 위치 정보를 추출하는 저수준 유틸리티.
 * 복합 위치 키 생성은 {@link PositionParser}가 담당.</p>
 *
 * <h3>클래스 구성</h3>
 * <ul>
 *   <li>{@link #extractClockHour(String)} — 시각 hour 추출 (min ≥ 30 → hour+1, 1-12 range)</li>
 *   <li>{@link #extractClockDirection(String)} — 시각 fractional value 추출 via {@link PositionParser#parseClock}</li>
 *   <li>{@link #extractDistanceCm(String)} — 거리 cm 추출 (cm first, then mm → cm conversion)</li>
 *   <li>{@link #extractDistanceCmAsInt(String)} — 거리 cm 정수 반올림</li>
 * </ul>
 *
 */
public final class RawPositionExtractor {

    private RawPositionExtractor() { }

    /** 시각 정규식 패턴: {@code "10:04"} (hour:min) */
    private static final Pattern CLOCK_PATTERN = Pattern.compile("\\b(\\d{1,2}):(\\d{2})\\b");
    /** cm 단위 거리 정규식 패턴: {@code "6.5 cm"} */
    private static final Pattern DISTANCE_CM_PATTERN = Pattern.compile("\\b(\\d+(?:\\.\\d+)?)\\s*[cC][mM]\\b");
    /** mm 단위 거리 정규식 패턴: {@code "65 mm"} */
    private static final Pattern DISTANCE_MM_PATTERN = Pattern.compile("\\b(\\d+(?:\\.\\d+)?)\\s*[mM][mM]\\b");

    // =========================================================================
    // extractClockHour
    // =========================================================================

    /**
     * Raw 텍스트에서 시각 hour 값을 추출.
     *
     * <p>hour:min 형식(예: "10:04" → 10, "3:45" → 4)에서 min ≥ 30이면 hour+1로 보정.
     * 시계 방향(1-12)으로 반환.</p>
     *
     * @param text 입력 텍스트 (null/빈 문자열 → OptionalInt.empty())
     * @return 시각 hour 값 (1-12 범위). 파싱 불가시 empty
     */
    public static OptionalInt extractClockHour(String text) {
        if (text == null || text.isBlank()) return OptionalInt.empty();
        java.util.regex.Matcher m = CLOCK_PATTERN.matcher(text);
        // Only the first hour:min match in the text is used. A bare hour such as "3" is not
        // recognised.
        if (!m.find()) return OptionalInt.empty();
        try {
            int hour = Integer.parseInt(m.group(1));
            int min = Integer.parseInt(m.group(2));
            // Hours outside 1–12 give empty rather than being wrapped.
            if (hour < 1 || hour > 12) return OptionalInt.empty();
            // Minutes of 60 or more keep the hour unrounded, e.g. "3:75" → 3. The pattern never
            // yields negative minutes.
            if (min < 0 || min >= 60) return OptionalInt.of(hour); // 분 범위 밖이면 hour만 사용
            // Minutes of 30 or more round up to the next hour, wrapping 12 to 1: "3:45" → 4,
            // "12:30" → 1.
            int corrected = (min >= 30) ? ((hour + 12) % 12 + 1) : hour;
            return OptionalInt.of(corrected);
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    // =========================================================================
    // extractClockDirection
    // =========================================================================

    /**
     * Raw 텍스트에서 시각의 fractional value 추출.
     *
     * <p>Delegates to {@link PositionParser#parseClock} via "hour:min" string.</p>
     *
     * @param text 입력 텍스트 (null/빈 문자열 → OptionalDouble.empty())
     * @return 시각 fractional value (hour 1-12 + 분 fraction). 파싱 불가시 empty
     */
    public static OptionalDouble extractClockDirection(String text) {
        if (text == null || text.isBlank()) return OptionalDouble.empty();
        java.util.regex.Matcher m = CLOCK_PATTERN.matcher(text);
        if (!m.find()) return OptionalDouble.empty();
        // hour 범위 1..12 검증된 경우만 parseClock() 위임
        int hour = Integer.parseInt(m.group(1));
        if (hour < 1 || hour > 12) return OptionalDouble.empty();
        // Minute 60 rolls over ("3:60" → 4.0). Larger minutes make parseClock() return -1, which
        // becomes empty.
        double parsed = PositionParser.parseClock(m.group(1) + ":" + m.group(2));
        return (parsed >= 0) ? OptionalDouble.of(parsed) : OptionalDouble.empty();
    }

    // =========================================================================
    // extractDistanceCm
    // =========================================================================

    /**
     * Raw 텍스트에서 거리 cm 값 추출.
     *
     * <p>cm 패턴 우선 검색, 없으면 mm 패턴에서 cm 변환(mm/10.0).
     * 소수 지원(예: "6.5 cm" → 6.5).</p>
     *
     * @param text 입력 텍스트 (null/빈 문자열 → OptionalDouble.empty())
     * @return 거리 cm 값 (양수). 미검출시 empty
     */
    public static OptionalDouble extractDistanceCm(String text) {
        if (text == null || text.isBlank()) return OptionalDouble.empty();

        // cm 패턴 우선 검색
        java.util.regex.Matcher cm = DISTANCE_CM_PATTERN.matcher(text);
        // cm wins even when an mm value appears earlier in the text. A "0 cm" match returns empty
        // without trying mm.
        if (cm.find()) {
            try {
                double value = Double.parseDouble(cm.group(1));
                return value > 0 ? OptionalDouble.of(value) : OptionalDouble.empty();
            } catch (NumberFormatException ignored) { }
        }

        // mm 패턴 → cm 변환
        java.util.regex.Matcher mm = DISTANCE_MM_PATTERN.matcher(text);
        if (mm.find()) {
            try {
                // Example: "65 mm" → 6.5 cm.
                double value = Double.parseDouble(mm.group(1)) / 10.0;
                return value > 0 ? OptionalDouble.of(value) : OptionalDouble.empty();
            } catch (NumberFormatException e) {
                return OptionalDouble.empty();
            }
        }

        return OptionalDouble.empty();
    }

    // =========================================================================
    // extractDistanceCmAsInt
    // =========================================================================

    /**
     * Raw 텍스트에서 거리 cm 정수 추출.
     *
     * <p>소수 → 정수 rounding. 미검출이거나 반올림 값이 1 미만이면 -1 반환.</p>
     *
     * @param text 입력 텍스트 (null/빈 문자열 → -1)
     * @return 거리 cm 정수 값 (≥ 1). 미검출시 -1
     */
    public static int extractDistanceCmAsInt(String text) {
        OptionalDouble cm = extractDistanceCm(text);
        if (cm.isEmpty()) return -1;
        // Examples: 0.4 cm → 0 → -1, 0.5 cm → 1, and 65 mm → 6.5 → 7.
        int rounded = (int) Math.round(cm.getAsDouble());
        return rounded >= 1 ? rounded : -1;
    }
}
