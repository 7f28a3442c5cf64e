package elbelor.cmn;

import java.util.List;

/**
 * 등록 설정 키의 편집기용 메타데이터. 전부 선택 필드다.
 *
 * @param min                  수치 하한. 없으면 {@code null}
 * @param max                  수치 상한. 없으면 {@code null}
 * @param allowedValues        허용값 목록. 없으면 빈 목록
 * @param restartRequired      재시작 필요 여부. 지정 없으면 {@code null}
 * @param deprecated           폐기 설정 여부
 * @param replacedBy           폐기 시 대체 설정명
 * @param descriptionI18nKey   사용자 설명 번역 키. 없으면 {@code null}
 */
public record ConfigKeyMeta(
		Double min,
		Double max,
		List<String> allowedValues,
		Boolean restartRequired,
		boolean deprecated,
		String replacedBy,
		String descriptionI18nKey) {

	/** 메타 없음 상수. */
	public static final ConfigKeyMeta NONE =
			new ConfigKeyMeta(null, null, List.of(), null, false, null, null);

	public ConfigKeyMeta {
		// Null becomes an empty list. Otherwise the list is kept as an immutable copy.
		allowedValues = allowedValues == null ? List.of() : List.copyOf(allowedValues);
		// The check runs only when both bounds are set. min equal to max is allowed.
		if (min != null && max != null && min > max) {
			throw new IllegalArgumentException("최솟값이 최댓값보다 클 수 없다: " + min + " > " + max);
		}
	}

	// --- 필드 하나(또는 둘)만 바꾼 사본 ---

	public ConfigKeyMeta withRange(double min, double max) {
		// This goes through the constructor, so min > max throws here as well.
		return new ConfigKeyMeta(min, max, allowedValues, restartRequired, deprecated, replacedBy, descriptionI18nKey);
	}

	public ConfigKeyMeta withMin(double min) {
		// Clears max, leaving a lower bound only.
		return new ConfigKeyMeta(min, null, allowedValues, restartRequired, deprecated, replacedBy, descriptionI18nKey);
	}

	public ConfigKeyMeta withAllowedValues(List<String> values) {
		return new ConfigKeyMeta(min, max, values, restartRequired, deprecated, replacedBy, descriptionI18nKey);
	}

	public ConfigKeyMeta withRestartRequired(boolean required) {
		return new ConfigKeyMeta(min, max, allowedValues, required, deprecated, replacedBy, descriptionI18nKey);
	}

	/**
	 * Sets deprecated to true. A blank replacedBy is turned into null later by classifyKind.
	 */
	public ConfigKeyMeta withDeprecated(String replacedBy) {
		return new ConfigKeyMeta(min, max, allowedValues, restartRequired, true, replacedBy, descriptionI18nKey);
	}

	public ConfigKeyMeta withDescriptionI18nKey(String key) {
		return new ConfigKeyMeta(min, max, allowedValues, restartRequired, deprecated, replacedBy, key);
	}
}
