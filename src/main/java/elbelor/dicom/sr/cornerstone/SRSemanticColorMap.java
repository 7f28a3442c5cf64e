package elbelor.dicom.sr.cornerstone;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import elbelor.dicom.sr.CodedEntry;

/**
 * SR 측정을 AMS annotation 색상({@code #RRGGBB})으로 매핑한다.
 *
 * <h3>룩업 순서</h3>
 * <ol>
 *   <li>measurement concept 코드 ({@code '<scheme>:<codeValue>'} 키)</li>
 *   <li>Cornerstone shape suffix ({@link CornerstoneMeasurement#getCornerstoneShapeSuffix()})</li>
 *   <li>둘 다 없으면 {@link #DEFAULT}</li>
 * </ol>
 */
public final class SRSemanticColorMap {

	/** 어떤 매핑에도 해당하지 않는 측정의 기본 색상. */
	public static final String DEFAULT = CornerstoneSRToJsonConverter.DEFAULT_COLOR;

	/**
	 * Keys must be in the upper-cased, trimmed "SCHEME:CODE" form that resolve builds.
	 */
	private static final Map<String, String> CONCEPT_TO_COLOR;

	/** {@link CornerstoneMeasurement#getCornerstoneShapeSuffix()} 값별 색상. */
	private static final Map<String, String> SUFFIX_TO_COLOR;

	static {
		Map<String, String> concept = new HashMap<>();
		concept.put("DCM:121206", "#4A90E2");
		concept.put("DCM:121207", "#4A90E2");
		concept.put("DCM:121211", "#4A90E2");
		concept.put("DCM:125309", "#7ED321");
		concept.put("DCM:125310", "#7ED321");
		concept.put("DCM:131190", "#F5A623");
		concept.put("SCT:33488004", "#7ED321");
		concept.put("DCM:121071", "#50E3C2");
		CONCEPT_TO_COLOR = Collections.unmodifiableMap(concept);

		// Suffix keys are looked up exactly, without trimming or case folding.
		Map<String, String> suffix = new HashMap<>();
		suffix.put("Length", "#4A90E2");            // 길이 (파랑)
		suffix.put("ArrowAnnotate", "#50E3C2");     // 화살표 (민트)
		suffix.put("EllipticalROI", "#7ED321");     // 타원 (초록)
		suffix.put("CircleROI", "#7ED321");         // 원 (초록, 타원과 통일)
		suffix.put("RectangleROI", "#F5A623");      // 사각형 (호박)
		suffix.put("PlanarFreehandROI", "#BD10E0"); // 자유곡선 (자주)
		suffix.put("ProbePickingTool", "#F8E71C");  // 프로브 (노랑)
		SUFFIX_TO_COLOR = Collections.unmodifiableMap(suffix);
	}

	private SRSemanticColorMap() {
	}

	/**
	 * 측정의 색상 문자열 반환.
	 *
	 * <p>우선 순위:</p>
	 * <ol>
	 *   <li>{@code '<scheme>:<codeValue>'} 키잉된 measurement concept 색상</li>
	 *   <li>{@link CornerstoneMeasurement#getCornerstoneShapeSuffix()} 키잉된 suffix 색상</li>
	 *   <li>둘 다 히트 없음 시 (또는 측정이 null 이면) {@link #DEFAULT}</li>
	 * </ol>
	 */
	public static String resolve(CornerstoneMeasurement m) {
		if (m == null) {
			return DEFAULT;
		}
		// The concept is checked before the suffix, the reverse of the label prefix order. A
		// "RectangleROI" with concept DCM:121206 gets "#4A90E2", not "#F5A623".
		CodedEntry concept = m.getMeasurementConcept();
		if (concept != null) {
			String key = normalize(concept.getCodingSchemeDesignator()) + ':'
					+ normalize(concept.getCodeValue());
			String color = CONCEPT_TO_COLOR.get(key);
			if (color != null) {
				return color;
			}
		}
		String suffix = m.getCornerstoneShapeSuffix();
		if (suffix != null) {
			String color = SUFFIX_TO_COLOR.get(suffix);
			if (color != null) {
				return color;
			}
		}
		// The default is also returned when a concept is present but unmapped and there is no
		// mapped suffix.
		return DEFAULT;
	}

	private static String normalize(String s) {
		return (s == null) ? "" : s.trim().toUpperCase();
	}
}
