package elbelor.dicom.sr.cornerstone;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import elbelor.dicom.sr.CodedEntry;

/**
 * 라벨의 짧은 prefix({@code "[L]"}, {@code "[E]"} 등)를 위한 Cornerstone shape suffix 와
 * DICOM concept 코드 매핑.
 *
 * <h3>리졸브 우선 순위</h3>
 * {@link #resolvePrefix}는 다음 순서로 찾는다:
 * <ul>
 *   <li>{@link CornerstoneMeasurement#getCornerstoneShapeSuffix()} — {@link #SUFFIX_TO_PREFIX}에서 룩업.</li>
 *   <li>measurement 의 DICOM concept 코드 ({@link CornerstoneMeasurement#getMeasurementConcept()}) —
 *       {@link #CONCEPT_TO_PREFIX}에서 룩업.</li>
 *   <li>아무것도 해결되지 않으면 {@code null} — 호출자는 {@code "Concept: value"} 형식을 사용.</li>
 * </ul>
 *
 * @see CornerstoneSRToJsonConverter#buildLabel(CornerstoneMeasurement)
 */
public final class SRSemanticLabelMap {

	/** {@code CornerstoneMeasurement.cornerstoneShapeSuffix} 값의 룩업. */
	private static final Map<String, String> SUFFIX_TO_PREFIX;

	/** {@code '<scheme>:<code>'} 키로 룩업하는 DICOM concept 코드 매핑. */
	private static final Map<String, String> CONCEPT_TO_PREFIX;

	static {
		Map<String, String> s = new HashMap<>();
		s.put("Length", "[L]");
		s.put("ArrowAnnotate", "[A]");
		s.put("EllipticalROI", "[E]");
		s.put("CircleROI", "[C]");
		s.put("RectangleROI", "[R]");
		s.put("PlanarFreehandROI", "[F]");
		s.put("ProbePickingTool", "[P]");
		SUFFIX_TO_PREFIX = Collections.unmodifiableMap(s);

		Map<String, String> c = new HashMap<>();
		// Several concept codes share "[L]", so a prefix alone does not identify the concept.
		c.put("DCM:121206", "[L]");
		c.put("DCM:121207", "[L]");
		c.put("DCM:121211", "[L]");
		c.put("DCM:125309", "[C]");
		c.put("DCM:125310", "[E]");
		c.put("DCM:131190", "[AG]");
		c.put("SCT:33488004", "[F]");
		c.put("DCM:121071", "[A]");
		CONCEPT_TO_PREFIX = Collections.unmodifiableMap(c);
	}

	private SRSemanticLabelMap() {
	}

	/**
	 * Cornerstone shape suffix / DICOM concept 코드에서 라벨 prefix 해결.
	 *
	 * @return {@code "[L]"} / {@code "[E]"} 등 중 하나, 또는 측정이 null 이거나 매핑이 없으면
	 *         {@code null}. 호출자는 이때 {@code "Concept: value"} 형식을 사용한다.
	 */
	public static String resolvePrefix(CornerstoneMeasurement m) {
		if (m == null) {
			return null;
		}
		// suffix 우선.
		String suffix = m.getCornerstoneShapeSuffix();
		// The suffix wins over the concept. A "CircleROI" gets "[C]" whatever its concept code is.
		if (suffix != null) {
			String p = SUFFIX_TO_PREFIX.get(suffix);
			if (p != null) {
				return p;
			}
		}
		// suffix 로 결정되지 않으면 DICOM concept 코드로 찾는다.
		CodedEntry concept = m.getMeasurementConcept();
		if (concept != null) {
			// Unlike the suffix, the concept key is trimmed and upper-cased before lookup.
			String key = normalize(concept.getCodingSchemeDesignator()) + ':'
					+ normalize(concept.getCodeValue());
			// A concept with no entry returns null here, and there is no further fallback.
			return CONCEPT_TO_PREFIX.get(key);
		}
		return null;
	}

	private static String normalize(String s) {
		return (s == null) ? "" : s.trim().toUpperCase();
	}
}
