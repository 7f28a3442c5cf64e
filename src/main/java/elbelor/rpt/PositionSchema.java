package elbelor.rpt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import elbelor.ocr.PositionParser;

/**
 * Report position schema 버전 공통 규칙.
 * version 1 = legacy raw 허용, version 2 = 정규화·strict 검증.
 */
public final class PositionSchema {

	public static final int LEGACY = 1;
	public static final int CURRENT = 2;

	private PositionSchema() {
	}

	/** {@code <1} → legacy 1, 그 외는 그대로. */
	public static int normalize(int schemaVersion) {
		// Zero and negative values become 1. Values above 2 pass unchanged, so 3 counts as
		// normalized.
		return schemaVersion < LEGACY ? LEGACY : schemaVersion;
	}

	/** legacy(1)에서만 raw fallback 허용. */
	public static boolean appliesRawFallback(int schemaVersion) {
		// This is always the opposite of isPositionNormalized.
		return normalize(schemaVersion) < CURRENT;
	}

	/** current(2) 이상이면 정규화된 position. */
	public static boolean isPositionNormalized(int schemaVersion) {
		return normalize(schemaVersion) >= CURRENT;
	}

	/** blank가 아닌 모든 position이 {@link PositionParser} 파싱 통과 (null·빈 목록 또는 전부 blank면 false). */
	public static boolean allMassesNormalized(List<String> positions) {
		if (positions == null || positions.isEmpty()) {
			return false;
		}
		// Blank entries are skipped, but at least one non-blank entry must exist, so ["", " "]
		// gives false.
		boolean hasNonBlank = false;
		for (String s : positions) {
			if (s == null || s.isBlank()) {
				continue;
			}
			hasNonBlank = true;
			if (!PositionParser.parse(s).isSuccess()) {
				return false;
			}
		}
		return hasNonBlank;
	}

	/**
	 * JSON {@code schemaVersion} 방어적 파싱. 누락·0·음수·비숫자 → legacy 1.
	 */
	public static int readSchemaVersionFrom(JsonObject obj) {
		if (obj == null || !obj.has("schemaVersion")) {
			return LEGACY;
		}
		JsonElement sv = obj.get("schemaVersion");
		// A JSON null, a string such as "2", or an object all fall back to legacy.
		if (sv == null || !sv.isJsonPrimitive() || !sv.getAsJsonPrimitive().isNumber()) {
			return LEGACY;
		}
		// getAsInt drops the fraction, so 2.7 reads as 2.
		return normalize(sv.getAsInt());
	}
}
