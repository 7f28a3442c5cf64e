package elbelor.ocr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 저장된 Position 문자열의 마이그레이션 유틸리티.
 *
 * 좌/우를 단어("LEFT", "RIGHT", "LT", "RT")로 시작하는 값을
 * "L xxx" / "R xxx" 형태로 바꾸어 PositionParser가 파싱할 수 있게 한다.
 */
public final class PositionMigration {

    private static final Logger log = LoggerFactory.getLogger(PositionMigration.class);

    /** 좌/우 단어 접두어(group 1)와 나머지 본문(group 2). */
    private static final Pattern WORD_PREFIX = Pattern.compile("(?i)^(LEFT|RIGHT|LT|RT)\\b\\s+(.+)$");

    private PositionMigration() {
        // 유틸리티 클래스
    }

    /**
     * 저장된 Position 문자열을 현재 파서가 이해할 수 있는 형태로 마이그레이션한다.
     *
     * - null → null
     * - blank 또는 이미 파싱 가능한 값 → 그대로 반환
     * - 좌/우 단어 접두어 + 본문이고 "L xxx"/"R xxx"로 바꾸면 파싱 가능한 값 → 치환한 값
     * - 그 외 → 그대로 반환
     *
     * @param stored 마이그레이션할 문자열
     * @return 마이그레이션된 문자열 (변경이 없으면 원본 그대로)
     */
    public static String migrate(String stored) {
        if (stored == null) {
            return null;
        }
        String trimmed = stored.trim();
        if (trimmed.isEmpty()) {
            return stored;
        }

        // 이미 파싱 가능하면 마이그레이션 불필요
        if (PositionParser.parse(trimmed).isSuccess()) {
            return stored;
        }

        Matcher m = WORD_PREFIX.matcher(trimmed);
        if (m.matches()) {
            String word = m.group(1).toUpperCase();
            String body = m.group(2).trim();
            // LEFT and LT map to L, while RIGHT and RT map to R. Matching ignores case, so "rt
            // knee" becomes "R knee".
            String lr = !word.equals("LEFT") && !word.equals("LT") ? "R" : "L";
            String candidate = lr + " " + body;
            // The rewrite is kept only if the parser accepts it. Otherwise the stored value is
            // returned as given, untrimmed.
            if (PositionParser.parse(candidate).isSuccess()) {
                log.debug("[OCR] Position 마이그레이션: '{}' -> '{}'", trimmed, candidate);
                return candidate;
            }
        }

        return stored;
    }
}
