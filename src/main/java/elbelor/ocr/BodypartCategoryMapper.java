package elbelor.ocr;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR bodypart 문자열을 bodypart_key + modality 자동 라우팅 매핑 정책.
 * <p>
 * OCR로 읽은 bodypart 코드를 표준 bodypart_key와 modality로 자동 변환한다.
 * </p>
 *
 * <h3>설정 (config 키: {@code common/ocr/bodypart_routing})</h3>
 * <pre>
 * BRE=breast,null;THY=thyroid,US;HYR=thyroid,US;ABD=abdomen,US
 * </pre>
 * 형식: {@code prefix=bodypart_key,modality} (세미콜론 구분)<br>
 * - prefix: 대문자로 정규화 (예: BRE, THY, HYR, ABD)<br>
 * - bodypart_key: 표준 스키마 코드 (예: breast, thyroid, abdomen)<br>
 * - modality: CT / MR / US / null (null이면 All = 어떤 modality든 매칭)<br>
 * </p>
 *
 * <h3>매칭 방식</h3>
 * 입력 문자열을 대문자로 변환한 뒤, 등록된 prefix 중 하나로 {@link String#startsWith} 매칭.<br>
 * 예: "BRE", "BREAST" 모두 매칭.<br>
 * 매칭되는 prefix가 없으면 빈 Optional 반환.
 * </p>
 *
 * @see BodypartRule
 */
public final class BodypartCategoryMapper {

    private static final Logger log = LoggerFactory.getLogger(BodypartCategoryMapper.class);

    /**
     * config 키: bodypart 라우팅 규칙 설정.
     */
    public static final String CONFIG_KEY = "common/ocr/bodypart_routing";

    /**
     * 기본 매핑 규칙 (config 미로드 시 기본값).
     * <ul>
     *   <li>BRE → breast (All modality)</li>
     *   <li>THY → thyroid/US</li>
     *   <li>HYR → thyroid/US (OCR 노이즈 "Hyroid-e" 흡수)</li>
     *   <li>ABD → abdomen/US</li>
     *   <li>NEC → neck/US</li>
     * </ul>
     */
    public static final String DEFAULT_RULES =
            "BRE=breast,null;THY=thyroid,US;HYR=thyroid,US;ABD=abdomen,US;NEC=neck,US";

    /**
     * 매핑 결과.
     *
     * @param bodypartKey 표준 bodypart_key (예: "thyroid")
     * @param modality    표준 modality (예: "US"), null이면 All (어떤 modality든 매칭)
     */
    public record BodypartRule(String bodypartKey, String modality) {}

    /** 규칙 맵: key=prefix(대문자), value=BodypartRule.<br> LinkedHashMap으로 순서 보존(우선순위). */
    private static volatile Map<String, BodypartRule> cache;

    private BodypartCategoryMapper() {
        // utility class
    }

    // ── 공개 API ──────────────────────────────────────────────────

    /**
     * OCR 원문 문자열을 표준 bodypart_key로 변환한다.
     *
     * <p>매칭 규칙: OCR 문자열을 대문자로 변환한 뒤, 설정된 prefix 중
     * {@link String#startsWith} 매칭하는 항목의 bodypart_key를 반환한다.
     * 일치하는 prefix가 없으면 {@code null}을 반환한다.</p>
     *
     * @param rawOcrBodypart OCR blob에서 추출된 원문 문자열 (null/빈/미매핑 가능)
     * @return 표준 bodypart_key, 일치 없으면 null
     */
    public static String toCategory(String rawOcrBodypart) {
        return toRule(rawOcrBodypart).map(BodypartRule::bodypartKey).orElse(null);
    }

    /**
     * OCR 원문 문자열을 BodypartRule(bodypart_key + modality)로 변환한다.
     *
     * <p>modality가 null이면 All(어떤 modality든 매칭) 규칙임을 의미한다.</p>
     *
     * @param rawOcrBodypart OCR blob에서 추출된 원문 문자열
     * @return BodypartRule, 일치 없으면 빈 Optional
     */
    public static Optional<BodypartRule> toRule(String rawOcrBodypart) {
        if (rawOcrBodypart == null) return Optional.empty();
        String trimmed = rawOcrBodypart.trim();
        if (trimmed.isEmpty()) return Optional.empty();
        // Locale.ROOT keeps uppercasing independent of the default locale, so prefix matching
        // behaves the same on every machine.
        String upper = trimmed.toUpperCase(Locale.ROOT);

        Map<String, BodypartRule> rules = getOrLoadCache();

        // The first prefix in insertion order wins, so a short prefix listed earlier shadows a
        // longer one. For example, "BR" placed before "BRE" would capture "BREAST".
        for (Map.Entry<String, BodypartRule> entry : rules.entrySet()) {
            if (upper.startsWith(entry.getKey())) {
                return Optional.of(entry.getValue());
            }
        }

        return Optional.empty();
    }

    /**
     * 캐시 무효화. 테스트 또는 config 재로드 시 호출.
     */
    public static void invalidateCache() {
        // The next lookup reloads rules from Config.
        cache = null;
        log.debug("[OCR] BodypartCategoryMapper 캐시 초기화 완료");
    }

    // ── 내부 로직 ─────────────────────────────────────────────────

    private static Map<String, BodypartRule> getOrLoadCache() {
        // Reading the volatile field once into a local keeps a concurrent invalidateCache from
        // making this return null.
        Map<String, BodypartRule> local = cache;
        if (local != null) return local;
        synchronized (BodypartCategoryMapper.class) {
            // Re-check under the lock so that only one thread parses the config after
            // invalidation.
            local = cache;
            if (local != null) return local;
            local = loadRulesFromConfig();
            cache = local;
            return local;
        }
    }

    private static Map<String, BodypartRule> loadRulesFromConfig() {
        Config cfg = Config.getInstance();
        // DEFAULT_RULES is used when the key is absent, and also when it is blank (see below).
        String routingConfig = cfg.getString(CONFIG_KEY, DEFAULT_RULES);

        if (routingConfig == null || routingConfig.trim().isEmpty()) {
            log.warn("[OCR] bodypart 라우팅 설정이 비어있음. 기본 규칙 사용: {}", DEFAULT_RULES);
            routingConfig = DEFAULT_RULES;
        }

        Map<String, BodypartRule> rules = parseRuleString(routingConfig);

        // When every entry is malformed, the default rules are used instead of an empty map.
        if (rules.isEmpty()) {
            log.warn("[OCR] config에서 유효한 OCR 라우팅 규칙이 없음. DEFAULT_RULES 적용.");
            rules = parseRuleString(DEFAULT_RULES);
        }

        // HYR prefix alias 강제 등록 (config 덮어쓰기 후에도 보장)
        // paddleOCR의 "Hyroid-e" 노이즈가 항상 흡수되도록 함.
        // 운영자가 config에서 HYR을 별도 등록하면 그 값이 우선.
        if (!rules.containsKey("HYR")) {
            // HYR is appended last when missing, so every configured prefix is checked before it.
            // A configured HYR keeps its own value and position.
            rules.put("HYR", new BodypartRule("thyroid", "US"));
            log.debug("[OCR] BodypartCategoryMapper HYR alias 자동 등록(HF-4): paddleOCR 'Hyroid-e' 노이즈 흡수");
        }

        log.debug("[OCR] BodypartCategoryMapper 규칙 로드 완료: {}개", rules.size());
        return rules;
    }

    /**
     * 규칙 문자열을 파싱하여 BodypartRule 맵으로 변환.
     * 형식: {@code "PREFIX=bodypart_key,modality"} 세미콜론 구분.
     * modality는 "null"(대소문자 무관) 또는 빈 문자열이면 null(All)로 처리.
     *
     * @param ruleString 세미콜론 구분 규칙 문자열
     * @return prefix → BodypartRule 맵 (LinkedHashMap, 삽입 순서 보존)
     */
    private static Map<String, BodypartRule> parseRuleString(String ruleString) {
        Map<String, BodypartRule> rules = new LinkedHashMap<>();
        if (ruleString == null || ruleString.trim().isEmpty()) return rules;

        // 세미콜론 구분
        String[] entries = ruleString.split(";");
        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            // Limit 2 keeps any further '=' in the value. The comma split below also uses limit 2,
            // so "THY=thyroid,US,X" gives modality "US,X".
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                log.warn("[OCR] 잘못된 OCR 라우팅 규칙 형식(예: 'PREFIX=bodypart,modality'): {}", entry);
                continue;
            }
            String prefix = parts[0].trim().toUpperCase(Locale.ROOT);
            if (prefix.isEmpty()) {
                log.warn("[OCR] OCR 라우팅 규칙 prefix가 비어있음: {}", entry);
                continue;
            }
            // parts[1] = "bodypart_key,modality"
            String[] values = parts[1].split(",", 2);
            if (values.length != 2) {
                log.warn("[OCR] OCR 라우팅 규칙 값 형식 오류(예: 'bodypart,modality'): {}", parts[1]);
                continue;
            }
            String bodypartKey = values[0].trim();
            if (bodypartKey.isEmpty()) {
                log.warn("[OCR] OCR 라우팅 규칙 bodypart_key가 비어있음: {}", entry);
                continue;
            }
            String modality = values[1].trim();
            // "null" 또는 빈 문자열이면 null(All)로 정규화
            if ("null".equalsIgnoreCase(modality) || modality.isEmpty()) {
                modality = null;
            }
            // A duplicate prefix replaces the earlier rule's value but keeps the earlier entry's
            // position in the iteration order.
            rules.put(prefix, new BodypartRule(bodypartKey, modality));
            log.debug("[OCR] BodypartCategoryMapper 규칙 로드: {} -> bodypart_key={}, modality={}",
                    prefix, bodypartKey, modality == null ? "All" : modality);
        }
        return rules;
    }
}
