package elbelor.ocr;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import elbelor.cmn.Enums.Category;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR 텍스트에서 position 정보를 파싱하여 ParseResult로 반환하는 정본 파서.
 *
 * <h3>아키텍처</h3>
 * <ul>
 *   <li>{@link #parse(String)} — 실제 텍스트 → ParseResult (유일한 파싱 로직 구현 지점)</li>
 *   <li>{@link #normalizePositionKey(String)} — parse() 결과 기반 위치 키 정규화 (실패 시 대체 처리)</li>
 * </ul>
 *
 */
public final class PositionParser {

    private static final Logger log = LoggerFactory.getLogger(PositionParser.class);

    /** L/R 불명 */
    public static final int LR_UNKNOWN = 0;
    /** L/R 왼쪽 */
    public static final int LR_LEFT = 1;
    /** L/R 오른쪽 */
    public static final int LR_RIGHT = 2;

    /** 값 미설정 상수 */
    private static final double VALUE_NOT_SET = -1;

    /**
     * parse() 결과를 담는 클래스.
     *
     * <ul>
     *   <li>false == isSuccess() 이면 displayString 외 값은 기본값 (L/R 불명, -1, C0)</li>
     *   <li>true == isSuccess() 이면 displayString + 유효 값</li>
     * </ul>
     */
    public static class ParseResult {
        private final String displayString;
        /**
         * leftRight holds LR_LEFT, LR_RIGHT or LR_UNKNOWN. directionClock and distanceCm are -1
         * when not set, and this also happens on a successful special-abbreviation result, so
         * success alone does not mean a clock is present.
         */
        private final int leftRight;
        private final double directionClock;
        private final double distanceCm;
        private final Category category;
        private final boolean success;

        /**
         * ParseResult 생성 생성자.
         *
         * @param displayString  표시용 문자열
         * @param leftRight      좌/우 정보
         * @param directionClock 방향(clock value)
         * @param distanceCm     거리(cm)
         * @param category       카테고리
         * @param success        성공 여부
         */
        public ParseResult(String displayString, int leftRight,
                           double directionClock, double distanceCm,
                           Category category, boolean success) {
            this.displayString = displayString;
            this.leftRight = leftRight;
            this.directionClock = directionClock;
            this.distanceCm = distanceCm;
            this.category = category;
            this.success = success;
        }

        /** @return 표시용 문자열 반환 */
        public String getDisplayString() {
            return displayString;
        }

        /** @return 좌/우 정보 반환 (1=왼쪽, 2=오른쪽) */
        public int getLeftRight() {
            return leftRight;
        }

        /** @return 방향(clock value) 반환 */
        public double getDirectionClock() {
            return directionClock;
        }

        /** @return 거리(cm) 반환 */
        public double getDistanceCm() {
            return distanceCm;
        }

        /** @return 카테고리 반환 */
        public Category getCategory() {
            return category;
        }

        /** @return 파싱 성공 여부 반환 */
        public boolean isSuccess() {
            return success;
        }
    }

    private PositionParser() { }

    // =========================================================================
    // 공개 파싱 API (정본)
    // =========================================================================

    /**
     * deletePositionPattern 매칭 여부를 반환.
     *
     * <p>{@code null}, 빈 문자열이면 false 반환. 잘못된 패턴 항목은 경고 후 건너뜀.</p>
     *
     * @param text 검사할 텍스트
     * @return deletePositionPattern 매칭이면 true
     */
    public static boolean matchesDeletePattern(String text) {
        if (text == null || text.isBlank()) return false;
        String deletePatternText = OCRParsingConfig.getDeletePositionPattern();
        String upperText = text.trim().toUpperCase();
        for (String pattern : deletePatternText.split(",")) {
            String trimmed = pattern.trim();
            if (trimmed.isEmpty()) continue;
            // Entries that are special position abbreviations are skipped, so a configured
            // abbreviation can never stop rule 1 in parse() from accepting it.
            if (OCRParsingUtil.isSpecialPositionAbbr(trimmed)) continue;
            // Both the text and each entry are upper-cased, so matching ignores case.
            String upper = trimmed.toUpperCase();
            // An entry is matched literally, except that each space in it matches any run of
            // whitespace, and the entry must sit between word boundaries. Example: the entry "NO
            // MASS" matches "no   mass seen" but not "NOMASS".
            String quoted = "\\b" + Pattern.quote(upper).replace(" ", "\\E\\s+\\Q") + "\\b";
            try {
                if (Pattern.compile(quoted).matcher(upperText).find()) return true;
            } catch (PatternSyntaxException e) {
                // A bad entry is only logged, and the remaining entries are still tried.
                log.warn("[OCR] 잘못된 deletePattern 항목: {}", trimmed);
            }
        }
        return false;
    }

    /**
     * category 문자열에서 'C' 접두사를 제거.
     *
     * <p>null 입력 시 null 반환. 빈 문자열은 그대로 반환.</p>
     *
     * @param categoryStr category 문자열
     * @return 'C' 접두사가 제거된 문자열
     */
    public static String removeCPrefix(String categoryStr) {
        if (categoryStr == null) return null;
        String upper = categoryStr.trim().toUpperCase();
        // Any leading C is dropped, not only one before a digit. A lone "C" stays "C". The result
        // is always trimmed and upper-cased, e.g. " c8a " → "8A".
        if (upper.startsWith("C") && upper.length() > 1) {
            return upper.substring(1);
        }
        return upper;
    }

    /**
     * category 문자열 정규화.
     *
     * <ol>
     *   <li>트림 및 대문자 변환</li>
     *   <li>'C' 접두사 제거 (예: {@code "C4A"} → {@code "4A"})</li>
     *   <li>{@code 4A, 4B, 4C} 특수값 보존</li>
     *   <li>그 외 비숫자 문자 전부 제거</li>
     * </ol>
     *
     * @param categoryStr category 문자열
     * @return 정규화되고 대문자로 변환된 category (유효 category가 없으면 empty string)
     */
    public static String normalizeCategoryString(String categoryStr) {
        if (categoryStr == null || categoryStr.isEmpty()) return "";
        String upper = categoryStr.trim().toUpperCase();
        // Examples: "C4A" → "4A" is kept as a special value, and "C8A" → "8A" → "8". Text with no
        // digits, such as a lone "C", gives "", which callers read as no category.
        upper = removeCPrefix(upper);
        // specialCategory 보존
        if (upper.equals("4A") || upper.equals("4B") || upper.equals("4C")) {
            return upper;
        }
        // 비숫자 문자 전부 제거
        return upper.replaceAll("\\D+", "");
    }

    /**
     * category 문자열을 Category enum으로 파싱.
     *
     * <p>{@link #normalizeCategoryString(String)} 후 호출.</p>
     *
     * @param categoryStr category 문자열
     * @return Category enum, 유효 category가 없거나 알 수 없는 값이면 {@link Category#C0}
     */
    public static Category parseCategory(String categoryStr) {
        String normalized = normalizeCategoryString(categoryStr);
        if (normalized.isEmpty()) return Category.C0;
        // Blank, digit-free or unrecognised input all map to C0. Any runtime exception from the
        // lookup is logged at trace level only.
        try {
            return Category.getType(normalized);
        } catch (RuntimeException e) {
            log.trace("[OCR] 알 수 없는 category 값: {}", categoryStr);
            return Category.C0;
        }
    }

    /**
     * 실제 OCR 텍스트를 구조화된 위치 데이터로 파싱하는 유일한 구현 지점.
     *
     * <p>아래 <b>파싱 규칙</b>을 순서대로 시도하여 첫 번째로 성공한 패턴을 사용한다.
     * 모든 규칙이 실패하면 {@code isSuccess=false} 반환.</p>
     *
     * <p><b>파싱 규칙 (우선순위 순)</b>:</p>
     * <table border="1" cellspacing="0" cellpadding="4">
     *   <tr><th>#</th><th>입력 패턴 예</th><th>결과</th></tr>
     *   <tr><td>0</td><td>deletePositionPattern 매칭</td><td>실패 (파싱 안 함)</td></tr>
     *   <tr><td>1</td><td>특수 위치 약어 (예: {@code LSA})</td><td>L/R + category={@code Category.C0}, clock={@code VALUE_NOT_SET}, dist={@code VALUE_NOT_SET}</td></tr>
     *   <tr><td>2</td><td>{@code L-3-5-C8A} 또는 {@code L-3:30-5-C8A}</td><td>L/R + clock + distance + Category</td></tr>
     *   <tr><td>3</td><td>{@code R2:30-3cm}, {@code L3 5.5}</td><td>L/R + clock + distance. category=C0</td></tr>
     * </table>
     *
     * <p><b>clock format</b>:</p>
     * <ul>
     *   <li>hour only: {@code L-3-5-C8A}</li>
     *   <li>hour:min: {@code L-3:30-5-C8A} — {@link #parseClock(String)}로 변환</li>
     * </ul>
     *
     * @param strPosition OCR 입력 텍스트
     * @return 파싱 결과. 성공 시 isSuccess=true
     */
    public static ParseResult parse(String strPosition) {
        // The fail result keeps the original text for display, or "" for null, so callers can
        // still show what was read.
        ParseResult failResult = new ParseResult(
                strPosition != null ? strPosition : "",
                LR_UNKNOWN, VALUE_NOT_SET, VALUE_NOT_SET, Category.C0, false);

        // Every failure, including number-format exceptions, returns failResult, so no Exception
        // escapes parse().
        try {
            if (strPosition == null || strPosition.isBlank()) return failResult;

            // 규칙 0: deletePositionPattern 매칭 → 파싱하지 않음
            if (matchesDeletePattern(strPosition)) {
                log.trace("[OCR] parse(): deletePositionPattern 매칭됨: {}", strPosition);
                return failResult;
            }

            // --- 전처리: 공백/따옴표/대괄호 제거 ---
            String strCurrent = strPosition;
            // Rule 0 runs before this cleanup because delete entries match whitespace between
            // words, and once spaces are removed multi-word entries could not match. After this
            // point rule 3 sees no whitespace, so only a '-' can separate clock and distance
            // there.
            strCurrent = strCurrent.replace(" ", "");
            strCurrent = strCurrent.replace("'", "");
            strCurrent = strCurrent.replace("`", "");
            strCurrent = strCurrent.replace("[", "");
            strCurrent = strCurrent.replace("]", "");

            // --- 좌우 판독: L 또는 R로 시작해야 함 ---
            int leftRight;
            // The L/R check is case-sensitive and rejects a lower-case side letter, which is why
            // normalizePositionKey() upper-cases the text before calling.
            if (matchesLrPrefix(strCurrent, "L")) {
                leftRight = LR_LEFT;
            } else if (matchesLrPrefix(strCurrent, "R")) {
                leftRight = LR_RIGHT;
            } else {
                log.trace("[OCR] PositionParser.parse(): L/R 인식 실패: {}", strCurrent);
                return failResult;
            }

            // 좌우 문자 제거 후 '-' 기준 나머지 텍스트 분할
            strCurrent = strCurrent.substring(strCurrent.startsWith("-", 1) ? 2 : 1);
            // The side letter and a '-' right after it are removed, e.g. "R3:30-2" and "R-3:30-2"
            // become "3:30-2" and split into ["3:30", "2"].
            String[] listStr = strCurrent.split("-");

            // --- 규칙 1: 특수 위치 약어 ---
            if (listStr.length == 1 && OCRParsingUtil.isSpecialPositionAbbr(listStr[0])) {
                // Rule 1 needs the whole remainder to be one abbreviation. Clock and distance stay
                // -1 even though the result counts as a success.
                return new ParseResult(strPosition, leftRight,
                        VALUE_NOT_SET, VALUE_NOT_SET, Category.C0, true);
            }

            // --- 규칙 2: L-clock-distance[-category] 또는 L-clock:min-distance[-category] ---
            // listStr[0]이 숫자 또는 시:분 형식(hour colon min) 모두 지원
            boolean col0Colon = !isNumeric(listStr[0]) && listStr[0].indexOf(':') >= 0;
            // Rule 2 needs a numeric second token as the distance, and a first token that is
            // either a number or hour:min. Example: "R3:30-2" → clock 3.5, distance 2.
            if (listStr.length >= 2 && isNumeric(listStr[1])
                    && (isNumeric(listStr[0]) || col0Colon)) {
                // A plain number is used as written, without the 1–12 wrap that parseClock()
                // applies, so "L15-5" gives clock 15.
                double directionClock = col0Colon
                        ? parseClock(listStr[0])
                        : Double.parseDouble(listStr[0]);
                // parseClock() returns -1, the same value as VALUE_NOT_SET, when the hour:min
                // token cannot be read, and the input then falls through to rule 3.
                if (directionClock != VALUE_NOT_SET) {
                    double distanceCm = Double.parseDouble(listStr[1]);

                    Category userCategory = Category.C0;
                    // Only the third token is read as the category, and any further tokens are
                    // ignored. An empty or unknown category leaves C0, but the result still counts
                    // as a success.
                    if (listStr.length > 2) {
                        String normalized = normalizeCategoryString(listStr[2]);
                        if (normalized.isEmpty()) {
                            log.trace("[OCR] PositionParser.parse(): Category 파싱 불가: {}", listStr[2]);
                        } else {
                            try {
                                userCategory = Category.getType(normalized);
                            } catch (RuntimeException e) {
                                log.trace("[OCR] PositionParser.parse(): 알 수 없는 category 값: {}", listStr[2]);
                            }
                        }
                    }

                    return new ParseResult(strPosition, leftRight, directionClock, distanceCm,
                            userCategory, true);
                }
            }

            // --- 규칙 3: 위치/시각/거리 대체 인식 ---
            // listStr 기반 파싱 실패 시 L/R 제거 후의 나머지 텍스트에서 시:분-거리 조합 추출
            double[] clockDistance = extractClockDistance(strCurrent);
            // Example: "R2:30-3cm" fails rule 2 because "3cm" is not numeric, then matches here as
            // clock 2.5, distance 3. This clock is not wrapped to 1–12.
            if (clockDistance != null) {
                return new ParseResult(strPosition, leftRight, clockDistance[0],
                        clockDistance[1], Category.C0, true);
            }

            log.trace("[OCR] PositionParser.parse(): 위치/시각/거리 인식 실패: {}", strCurrent);
            return failResult;

        } catch (Exception ex) {
            log.trace("[OCR] position 파싱 예외: {}", ex.getMessage(), ex);
            return failResult;
        }
    }

    // =========================================================================
    // 위치 키 정규화 (정본: parse() 위임 위주)
    // =========================================================================

    /** View 접미어 패턴 (Trans/Long/SAG/COR/Anti-rad/Rad 등) */
    private static final Pattern VIEW_SUFFIX_PATTERN =
            Pattern.compile("(?i)\\b(Trans|Tran|Long|Sag|Sagittal|Cor|Coronal|Anti-?rad|Rad|Radial|Transverse|Longitudinal)\\b");

    /** 특수 위치 패턴: SA/SAR/SUB (subareolar) */
    private static final Pattern SA_WORD_PATTERN =
            Pattern.compile("(?i)\\b(SA|SAR|SUBAREOLAR|SUB)\\b");

    /** 특수 위치 패턴: AX (axilla) */
    private static final Pattern AX_WORD_PATTERN =
            Pattern.compile("(?i)\\b(AX|AXL|AXIL|AXILLA)\\b");

    /** 정규화된 위치 키에 C0이 아닌 category 이름을 덧붙여 반환. */
    public static String normalizePositionKey(String position, Category modifiableCategory) {
        // Example: key "L-3-5" with a non-C0 category gets "-" plus the enum name appended. An
        // empty key stays empty, and a null or C0 category adds nothing.
        String posKey = normalizePositionKey(position);
        if (posKey.isEmpty()) return "";
        if (modifiableCategory == null || modifiableCategory == Category.C0) return posKey;
        return posKey + "-" + modifiableCategory.name();
    }

    /** 시:분 정밀도 없이 위치 키 정규화 */
    public static String normalizePositionKey(String position) {
        return normalizePositionKey(position, false);
    }

    /**
     * raw position 문자열을 정규화된 위치 키로 변환 — parse() 위임.
     *
     * <p>아래 <b>정규화 과정</b>을 따른다:</p>
     * <ol>
     *   <li>View 접미어 제거 (Trans/Long/SAG/COR/Anti-rad/Rad 등)</li>
     *   <li>SA/AX 특수 위치 단어 감지</li>
     *   <li>parse() 호출: 성공 시 L/R + clock + distance 또는 L/R + SA/AX 키 반환</li>
     *   <li>parse() 실패 시 대체 처리:
     *       <ul>
     *         <li>텍스트 첫 글자로 L/R 판정</li>
     *         <li>시각+거리 정규식 추출</li>
     *         <li>모두 없으면 L/R 이후 자유 텍스트 보존</li>
     *       </ul>
     *   </li>
     * </ol>
     *
     * <p><b>지원 패턴 예</b>:</p>
     * <ul>
     *   <li>{@code 'R-3-5-C8A-Trans' → R-3-5}</li>
     *   <li>{@code 'L-2:30-5-C4A-Long' → L-2:30-5} (minutePrecision=true)</li>
     *   <li>{@code 'L-SA' → L-SA}</li>
     * </ul>
     *
     * @param position raw position 문자열
     * @param minutePrecision true면 시:분까지 보존
     * @return 정규화된 위치 키 (예: {@code "L-3-5"}, {@code "L-2:30-5"})
     */
    public static String normalizePositionKey(String position, boolean minutePrecision) {
        if (position == null || position.isBlank()) return "";

        // 1) View 접미어 정리
        String stripped = stripViewSuffix(position);
        if (stripped.isEmpty()) return "";

        // Upper-casing here lets a lower-case side letter pass parse()'s case-sensitive L/R check.
        String upper = stripped.toUpperCase();

        // 2) 특수 위치 단어 감지
        // A side letter joined directly to the word (e.g. "LSA") is also checked without it.
        String afterSide = (upper.startsWith("L") || upper.startsWith("R")) ? upper.substring(1) : upper;
        boolean hasSa = SA_WORD_PATTERN.matcher(upper).find() || SA_WORD_PATTERN.matcher(afterSide).find();
        boolean hasAx = AX_WORD_PATTERN.matcher(upper).find() || AX_WORD_PATTERN.matcher(afterSide).find();

        // parse()로 파싱 시도
        ParseResult pr = parse(upper);
        if (pr.isSuccess()) {
            int lr = pr.getLeftRight();
            String lrLetter = (lr == LR_LEFT) ? "L" : (lr == LR_RIGHT) ? "R" : "";
            // A successful parse() always sets L or R, so this only guards against that changing.
            if (lrLetter.isEmpty()) return "";

            double dir = pr.getDirectionClock();
            double dist = pr.getDistanceCm();

            // SA/AX는 거리 대신 특수 위치 접미어 사용
            if (hasSa || hasAx) {
                // SA wins when both an SA and an AX word appear.
                String suffix = hasSa ? "-SA" : "-AX";
                // minutePrecision=true면 시각 포함, false면 제외
                if (minutePrecision) {
                    // The clock is read again from the text and counts only in hour:min form.
                    // Without one, the key carries no clock.
                    java.util.OptionalDouble d = elbelor.ocr.RawPositionExtractor.extractClockDirection(upper);
                    if (d.isPresent()) {
                        return lrLetter + "-" + formatClock(d.getAsDouble(), minutePrecision) + suffix;
                    }
                }
                return lrLetter + suffix;
            }

            // directionClock과 distance가 유효하면 formatClock() 포맷
            if (dir >= 0 && dist >= 0) {
                return lrLetter + "-" + formatClock(dir, minutePrecision)
                        + "-" + (int) Math.round(dist);
            }

            // 시각/거리 미설정이면 L/R만 반환
            return lrLetter;
        }

        // 3) parse() 실패 시 범위 텍스트 등 대체 처리

        // 첫 글자로 L/R 분류 시도
        int lr = resolveLeftRight(stripped);
        if (lr == LR_UNKNOWN) return "";
        String lrLetter = (lr == LR_LEFT) ? "L" : "R";

        // a) 시각+거리 정규식 추출
        java.util.OptionalDouble dirOpt = elbelor.ocr.RawPositionExtractor.extractClockDirection(upper);
        java.util.OptionalDouble distCm = elbelor.ocr.RawPositionExtractor.extractDistanceCm(upper);

        // b) SA/AX 시각 보존 (minutePrecision=true)
        if (minutePrecision && hasSa && dirOpt.isPresent()) {
            return lrLetter + "-" + formatClock(dirOpt.getAsDouble(), minutePrecision) + "-SA";
        }
        if (minutePrecision && hasAx && dirOpt.isPresent()) {
            return lrLetter + "-" + formatClock(dirOpt.getAsDouble(), minutePrecision) + "-AX";
        }

        // c) SA/AX (minutePrecision=false 또는 시각 없음)
        if (hasSa) return lrLetter + "-SA";
        if (hasAx) return lrLetter + "-AX";

        // d) 시:분-cm 포맷 (dirOpt.isPresent ∧ distCm.isPresent)
        if (dirOpt.isPresent() && distCm.isPresent()) {
            return lrLetter + "-" + formatClock(dirOpt.getAsDouble(), minutePrecision)
                    + "-" + (int) Math.round(distCm.getAsDouble());
        }

        // e) 시각만 (cm 없음)
        if (dirOpt.isPresent()) {
            return lrLetter + "-" + formatClock(dirOpt.getAsDouble(), minutePrecision);
        }

        // 최종 fallback: 자유 텍스트 보존
        String afterLr = upper;
        if (afterLr.startsWith("RIGHT ")) afterLr = afterLr.substring(6);
        else if (afterLr.startsWith("LEFT ")) afterLr = afterLr.substring(5);
        else if (afterLr.length() > 1
                && (afterLr.charAt(0) == 'L' || afterLr.charAt(0) == 'R')
                && afterLr.charAt(1) == ' ') {
            afterLr = afterLr.substring(2);
        }
        afterLr = afterLr.trim();
        return afterLr.isEmpty() ? lrLetter : lrLetter + "-" + afterLr;
    }

    /**
     * 시간 문자열(hour / hour:min / hour.frac)을 실수 시각 값으로 변환.
     *
     * <p>Examples: "3" → 3.0, "3:30" → 3.5. Returns -1 if 시각 값 not determinable.</p>
     *
     * @param token hour string (hour only / hour:min / hour.frac format)
     * @return 시각 value (hour 1-12 + 분 fraction), 파싱 불가능하면 -1
     */
    public static double parseClock(String token) {
        if (token == null) return -1;
        String t = token.trim();
        if (t.isEmpty()) return -1;

        int hour;
        int minute = 0;
        try {
            // Examples: "3:30" → 3.5, "3:" → 3.0 and "3.75" → 3.75.
            int colon = t.indexOf(':');
            if (colon >= 0) {
                // hour:min format
                hour = Integer.parseInt(t.substring(0, colon).trim());
                String mm = t.substring(colon + 1).trim();
                if (!mm.isEmpty()) minute = Integer.parseInt(mm);
            } else if (t.indexOf('.') >= 0) {
                // hour.frac format
                double d = Double.parseDouble(t);
                hour = (int) Math.floor(d);
                // Fraction to minutes: "2.995" gives 59.7, which rounds to 60, and the rollover
                // below turns it into 3.0.
                minute = (int) Math.round((d - hour) * 60);
            } else {
                // hour only
                hour = Integer.parseInt(t);
            }
        } catch (NumberFormatException e) {
            return -1;
        }

        // validate minutes and normalize to 12-hour clock range (1-12)
        if (minute < 0 || minute > 60) return -1;
        // Minute 60 is allowed and rolls into the next hour: "3:60" → 4.0.
        if (minute == 60) { hour++; minute = 0; }
        // Wraps any hour into 1–12: 0 → 12, 12 → 12, 13 → 1. Every valid result is at least 1.0,
        // so -1 never collides with a clock value, and parse() relies on it equalling
        // VALUE_NOT_SET.
        hour = ((hour - 1) % 12 + 12) % 12 + 1;

        return hour + minute / 60.0;
    }

    /**
     * 시각 값을 표시용 시각 문자열로 변환.
     *
     * <p>{@code minutePrecision=true}이면 분 단위 표시 (예: {@code "2:30"}),
     * {@code false}이면 시 단위만 표시 (예: {@code "2"}).</p>
     *
     * @param dir clock value (예: 2.5 = 2시 30분)
     * @param minutePrecision true면 시:분 표시, false면 시만 표시
     * @return 시각 문자열 (예: {@code "2:30"} 또는 {@code "2"}). 음수 입력이면 {@code ""}
     */
    public static String formatClock(double dir, boolean minutePrecision) {
        // VALUE_NOT_SET and any other negative value print as empty text.
        if (dir < 0) return "";

        if (minutePrecision) {
            // hour.min 형식 (분 단위)
            int hour = (int) dir;
            // Example: 2.5 → "2:30". 2.999 rounds to 60 minutes and becomes "3".
            int minute = (int) Math.round((dir - hour) * 60);
            if (minute >= 60) { hour++; minute -= 60; }

            // 12시간 형식 정규화 (1~12)
            hour = ((hour - 1) % 12 + 12) % 12 + 1;
            // Whole hours print without ":00", and formatClockColon() adds it.
            return minute != 0 ? String.format("%d:%02d", hour, minute) : String.valueOf(hour);
        } else {
            // hour 단위만 반올림 (분 정밀도 없음)
            // dir 정수 반올림 후 12시간 형식 정규화
            int rounded = (int) Math.round(dir);
            // Half hours round up: 2.5 → "3", and 12.5 → 13 → "1".
            rounded = ((rounded - 1) % 12 + 12) % 12 + 1;
            return String.valueOf(rounded);
        }
    }

    /**
     * 시각 value를 데이터 저장용 문자열로 변환 — formatClock() 위임.
     *
     * <p>정수 시각인 경우 ":00" 접미어 부착 (예: {@code "2:00"}).
     * 이미 분 정보가 있는 경우 그대로 반환.</p>
     *
     * @param clock clock value
     * @param minutePrecision true면 분 단위 포함
     * @return 시각 문자열 (예: {@code "2:00"} 또는 {@code "2:30"}). 음수 입력이면 {@code ""}
     */
    public static String formatClockColon(double clock, boolean minutePrecision) {
        String f = formatClock(clock, minutePrecision);
        if (f.isEmpty()) return "";
        // With minutePrecision=false the clock is rounded first, so 2.5 → "3:00". With true, 2.0 →
        // "2:00" and 2.5 → "2:30".
        return f.contains(":") ? f : f + ":00";  // 정수 시각이면 ":00" 접미어 부착
    }

    /**
     * 시각 value를 콜론 포함 문자열로 변환.
     *
     * <p>{@link #formatClockColon(double, boolean)}의 편의 오버로드, {@code minutePrecision=true} 사용.</p>
     *
     * @param clock clock value
     * @return 시각 문자열 (예: {@code "2:00"} 또는 {@code "2:30"}). 음수 입력이면 {@code ""}
     */
    public static String formatClockColon(double clock) {
        return formatClockColon(clock, true);
    }

    /**
     * 위치 키 생성 시 View 접미어를 제거하고 공백 정규화.
     *
     * @param position 원본 위치 문자열
     * @return View 접미어 제거 및 공백 정규화된 문자열 (예: {@code "R-10-6"})
     */
    public static String stripViewSuffix(String position) {
        if (position == null || position.isBlank()) return "";
        // Removes whole words only, in any case. Removal can leave double spaces, which the next
        // step collapses.
        String stripped = VIEW_SUFFIX_PATTERN.matcher(position).replaceAll("");
        return stripped.replaceAll("\\s+", " ").trim();
    }

    /**
     * 좌우 판정: 첫 글자가 L 또는 R이면 해당 값 반환.
     *
     * @param rawText 원시 위치 텍스트
     * @return {@link #LR_LEFT}, {@link #LR_RIGHT}, 또는 {@link #LR_UNKNOWN}
     */
    public static int resolveLeftRight(String rawText) {
        if (rawText == null || rawText.isBlank()) return LR_UNKNOWN;
        String upper = rawText.trim().toUpperCase();
        if (upper.isEmpty()) return LR_UNKNOWN;
        // Only the first character counts, so any word starting with L or R picks a side, not only
        // LEFT or RIGHT.
        char first = upper.charAt(0);
        if (first == 'L') return LR_LEFT;
        if (first == 'R') return LR_RIGHT;
        return LR_UNKNOWN;
    }

    // =========================================================================
    // Private helpers
    // =========================================================================

    /**
     * 문자열이 지정된 L/R 접두사로 시작하는지 확인.
     *
     * <p>접두사 바로 뒤가 문자가 아니면 유효. 문자가 이어지면 나머지가
     * 특수 위치 약어일 때만 유효 (예: {@code "LSA"}).</p>
     *
     * @param text 검사할 문자열
     * @param prefix L 또는 R
     * @return 유효한 L/R 접두사로 시작하면 true
     */
    private static boolean matchesLrPrefix(String text, String prefix) {
        if (text == null || prefix == null || prefix.isEmpty()) return false;
        if (text.length() < prefix.length()) return false;
        if (!text.substring(0, prefix.length()).equals(prefix)) return false;
        if (text.length() == prefix.length()) return true;
        char nextChar = text.charAt(prefix.length());
        // A non-letter right after the prefix is accepted, e.g. "L3" or "L-3". A letter is
        // accepted only when the whole remainder is a special position abbreviation. The prefix
        // comparison is case-sensitive.
        if (!Character.isLetter(nextChar)) return true;
        String remainder = text.substring(prefix.length());
        return OCRParsingUtil.isSpecialPositionAbbr(remainder);
    }

    /** 문자열이 실수 숫자인지 판정 */
    private static boolean isNumeric(String strNum) {
        if (strNum == null) return false;
        try {
            // Accepts anything Double.parseDouble accepts, including "1e3", "NaN" and surrounding
            // whitespace.
            Double.parseDouble(strNum);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // 위치/시각 대체 인식 (Position/Clock/Distance Fallback Pattern)
    // =========================================================================

    /** 위치/시각 대체 인식 정규식 패턴: {@code "2:30 - 3cm"}, {@code "3 5.5"} 등 */
    private static final Pattern CLOCK_DIST_PATTERN =
            Pattern.compile(
                    "(\\d{1,2})(?::(\\d{2}))?\\s*[-\\s]\\s*(\\d+(?:\\.\\d+)?)\\s*(?:cm)?",
                    Pattern.CASE_INSENSITIVE);

    /**
     * 문자열에서 시각 및 거리 문자열 추출 (위치/시각 대체 인식).
     *
     * <p>매칭 형식:</p>
     * <ul>
     *   <li>{@code "2:30 - 3cm"} — colon 보유형식</li>
     *   <li>{@code "3 5.5"} — space 구분형식</li>
     * </ul>
     *
     * <p>{@link #parse(String)}의 '-' 분할 파싱 실패 시 대체 인식용으로 호출됨.</p>
     *
     * @param remainder L/R 제외된 나머지 텍스트
     * @return {@code double[]{clockValue, distanceCm}} 성공시 non-null,
     *         패턴 미매칭시 null. clockValue는 12시간 정규화되지 않은 fractional 시각 값.
     */
    static double[] extractClockDistance(String remainder) {
        if (remainder == null) return null;
        java.util.regex.Matcher m = CLOCK_DIST_PATTERN.matcher(remainder.trim());
        // The whole text must match: a 1–2 digit hour, optional two-digit minutes, one '-' or
        // whitespace separator, a number, and an optional "cm" in any case.
        if (!m.matches()) return null;

        // Hour and minutes are summed as written, e.g. "2:30-3cm" → {2.5, 3.0}. No range check or
        // 12-hour wrap is applied.
        int hour = Integer.parseInt(m.group(1));
        double clock = hour;
        if (m.group(2) != null) {
            clock += Integer.parseInt(m.group(2)) / 60.0;
        }
        double dist = Double.parseDouble(m.group(3));
        return new double[]{clock, dist};
    }

}
