package elbelor.dicom.sr.cornerstone;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import elbelor.ams.AmGlobal;
import elbelor.ams.AnnotationSource;
import elbelor.dicom.sr.CodedEntry;
import elbelor.dicom.sr.ScoordProjector;
import elbelor.dicom.sr.ScoordProjector.ImagePlane;
import elbelor.dicom.sr.ScoordProjector.PixelPoint;
import elbelor.dicom.sr.SpatialCoordinate;
import elbelor.dicom.sr.StructuredReport;
import elbelor.dicom.sr.cornerstone.CornerstoneMeasurement.NumericMeasurement;
import elbelor.dicom.sr.mapper.ShapeMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cornerstone Tools 측정들을 AMS JSON annotation 으로 변환하는 converter.
 *
 * <h3>변환 단계</h3>
 * <ol>
 *   <li>{@link CornerstoneSRReader#extract} — DICOM SR -&gt; 측정 목록</li>
 *   <li>각 측정에 대해 SCOORD 가 3D 인지, 참조 SOP UID 가 현재 이미지와 맞는지 검사</li>
 *   <li>{@link ShapeMapper#resolveShape(CornerstoneMeasurement, SpatialCoordinate)}로 대상 shape 결정</li>
 *   <li>좌표를 현재 이미지 평면의 픽셀 좌표로 투영</li>
 *   <li>그 shape 에 맞는 AMS JSON 객체 생성</li>
 *   <li>라벨을 측정값, concept 이름, comment 로 조립</li>
 * </ol>
 *
 * <h3>라벨</h3>
 * Cornerstone shape suffix 나 알려진 concept 코드가 있으면 {@code "[L] 12.34 mm"} 같은
 * 짧은 prefix 형식을 사용하고({@link SRSemanticLabelMap} 참조), 없으면
 * {@code "Concept Name: 측정값"} 형식을 사용한다. 보조 측정은 괄호 안에 덧붙인다.
 *
 * <h3>색상</h3>
 * 호출자가 색상을 지정하지 않으면 {@link SRSemanticColorMap#resolve(CornerstoneMeasurement)}가
 * 측정별 색상을 정하며, 매핑이 없으면 {@link #DEFAULT_COLOR}를 사용한다.
 *
 * @see ShapeMapper
 * @see CornerstoneMeasurement
 * @see elbelor.dicom.sr.ScoordProjector
 * @see SRSemanticLabelMap
 * @see SRSemanticColorMap
 */
public final class CornerstoneSRToJsonConverter {

	private static final Logger log = LoggerFactory.getLogger(CornerstoneSRToJsonConverter.class);

	/** 측정별 색상 매핑이 없을 때 사용하는 기본 annotation 색상. */
	public static final String DEFAULT_COLOR = "#FF8800";

	private CornerstoneSRToJsonConverter() {
	}

	/**
	 * 변환된 annotation 하나 — shape, JSON 본문, 라벨, 참조 SOP UID, tracking UID.
	 */
	public static final class ConvertedAnnotation {
		private final AmGlobal.AM_SHAPE shape;
		private final JsonObject json;
		private final String label;
		private final String referencedSopInstanceUID;
		private final String trackingUniqueIdentifier;

		public ConvertedAnnotation(AmGlobal.AM_SHAPE shape, JsonObject json, String label,
				String referencedSopInstanceUID, String trackingUniqueIdentifier) {
			this.shape = shape;
			this.json = json;
			this.label = label;
			this.referencedSopInstanceUID = referencedSopInstanceUID;
			this.trackingUniqueIdentifier = trackingUniqueIdentifier;
		}

		public AmGlobal.AM_SHAPE getShape() {
			return shape;
		}

		public JsonObject getJson() {
			return json;
		}

		public String getLabel() {
			return label;
		}

		public String getReferencedSopInstanceUID() {
			return referencedSopInstanceUID;
		}

		public String getTrackingUniqueIdentifier() {
			return trackingUniqueIdentifier;
		}

		@Override
		public String toString() {
			// Only the last 10 characters of the SOP UID are shown. For example,
			// "1.2.3.4.5.6.7.8.9.10" prints as "sop=...6.7.8.9.10"; a null UID prints as "null".
			return "ConvertedAnnotation{" + shape + ", label='" + label + "', sop=..."
					+ tail(referencedSopInstanceUID, 10) + "}";
		}
	}

	/**
	 * 파싱된 SR 문서의 Cornerstone 측정들을 현재 이미지 기준 AMS JSON annotation 으로 변환.
	 *
	 * @param sr           파싱된 SR 문서; null이면 빈 리스트
	 * @param plane        좌표를 픽셀 좌표로 투영할 현재 이미지 평면; null이면 빈 리스트
	 * @param currentImageSopUid 현재 이미지의 SOPInstanceUID; 참조 SOP UID 가 다른 측정은 제외된다.
	 *                     필터링을 끄려면 null
	 * @param mapper       shape 매퍼; null이면 빈 리스트
	 * @param colorHex     출력할 주석 색상 (예: {@code #FF8800}). null이면 측정별 색상 매핑 사용
	 * @return 변환된 annotation 목록. 변환 가능한 측정이 없으면 빈 리스트
	 */
	public static List<ConvertedAnnotation> convert(StructuredReport sr,
			ImagePlane plane,
			String currentImageSopUid,
			ShapeMapper mapper,
			String colorHex) {
		// Without a report, plane or mapper nothing can be extracted, projected or shaped, so the
		// result is an empty list instead of an exception.
		if (sr == null || plane == null || mapper == null) {
			return Collections.emptyList();
		}
		List<CornerstoneMeasurement> measurements = CornerstoneSRReader.extract(sr);
		if (measurements.isEmpty()) {
			return Collections.emptyList();
		}
		// Sized for the case where every measurement converts. Skipped ones make the result
		// shorter, never longer.
		List<ConvertedAnnotation> result = new ArrayList<>(measurements.size());
		for (CornerstoneMeasurement m : measurements) {
			// 호출자가 색상을 지정하지 않으면 측정별 의미 색상을 사용한다.
			String color = (colorHex != null) ? colorHex : SRSemanticColorMap.resolve(m);
			// A null return means this measurement was skipped. The log below compares kept and
			// extracted counts, e.g. "3 / 5".
			ConvertedAnnotation a = convertSingle(m, plane, currentImageSopUid, mapper, color);
			if (a != null) {
				result.add(a);
			}
		}
		if (log.isInfoEnabled()) {
			log.info("[SR] Cornerstone 측정 {} / {} 개 annotation 변환 완료",
					result.size(), measurements.size());
		}
		return result;
	}

	/**
	 * 단일 측정 변환. 3D SCOORD 이고 SOP 필터를 통과하는 경우에만 결과를 만들며,
	 * 2D SCOORD 는 레거시 경로에 맡기고 건너뛴다.
	 */
	static ConvertedAnnotation convertSingle(CornerstoneMeasurement m, ImagePlane plane,
			String currentImageSopUid, ShapeMapper mapper, String color) {
		SpatialCoordinate coord = m.getCoordinate();
		// A measurement without graphic data has nothing to project, so it is dropped without a
		// log line.
		if (coord == null || coord.getGraphicData() == null) {
			return null;
		}
		if (!coord.is3D()) {
			// 2D SCOORD 는 레거시 경로에서 처리하므로 여기서는 건너뛴다.
			log.debug("[SR] 2D SCOORD 측정 건너뜀 (레거시 경로 처리): tracking={}",
					m.getTrackingIdentifier());
			return null;
		}
		// ReferencedSOPInstanceUID 가 없는 측정은 SOP 필터를 적용하지 않고 유지한다.
		String refSop = (m.getReferencedImage() != null)
				? m.getReferencedImage().getReferencedSOPInstanceUID()
				: null;
		if (refSop == null && log.isDebugEnabled()) {
			log.debug("[SR] ReferencedSOPInstanceUID 없는 측정: tracking={} — SOP 필터 우회",
					m.getTrackingIdentifier());
		}
		// currentImageSopUid 가 null 이면 필터링하지 않는다. 값이 있고 refSop와 다르면 스킵한다.
		if (currentImageSopUid != null
				&& refSop != null
				&& !currentImageSopUid.equals(refSop)) {
			// A measurement is rejected only when both UIDs are present and differ. A null on
			// either side keeps it.
			return null;
		}

		AmGlobal.AM_SHAPE shape = mapper.resolveShape(m, coord);
		// Null and NONE both mean the mapper declined this measurement.
		if (shape == null || shape == AmGlobal.AM_SHAPE.NONE) {
			log.debug("[SR] 측정 skip: mapper가 {} 반환, tracking={}", shape, m.getTrackingIdentifier());
			return null;
		}

		List<PixelPoint> px;
		// Projection errors are contained per measurement, so one bad coordinate does not abort
		// the whole report.
		try {
			px = ScoordProjector.project(coord.getGraphicData(), plane);
		} catch (RuntimeException e) {
			log.warn("[SR] 투영 실패: tracking={}: {}",
					m.getTrackingIdentifier(), e.getMessage());
			return null;
		}
		// An empty projection leaves no point to anchor the shape.
		if (px.isEmpty()) {
			return null;
		}

		JsonObject json = buildJson(shape, px, color);
		if (json == null) {
			log.warn("[SR] JSON 조립 미지원 shape: shape={} pts={} tracking={}",
					shape, px.size(), m.getTrackingIdentifier());
			return null;
		}
		String label = buildLabel(m);
		// The label is always written, and it is the empty string when the measurement has no
		// value, name, secondary or comment.
		json.addProperty("label", label);
		// DICOM SR 유래 annotation 임을 식별할 수 있도록 source 와 tracking UID 를 넣는다.
		json.addProperty("source", AnnotationSource.DICOM_SR.getValue());
		// When there is no tracking UID the key is left out rather than written as null.
		if (m.getTrackingUniqueIdentifier() != null) {
			json.addProperty("trackingUid", m.getTrackingUniqueIdentifier());
		}
		return new ConvertedAnnotation(shape, json, label, refSop,
				m.getTrackingUniqueIdentifier());
	}

	/**
	 * 투영된 픽셀 좌표로 AMS shape 별 JSON 을 조립한다. 점이 모자라거나 지원하지 않는
	 * shape 이면 null.
	 */
	static JsonObject buildJson(AmGlobal.AM_SHAPE shape, List<PixelPoint> pts, String color) {
		// Every shape branch reads at least the first point, so an empty list is rejected before
		// the JSON is built.
		if (pts == null || pts.isEmpty()) {
			return null;
		}
		JsonObject json = new JsonObject();
		json.addProperty("shape", shape.name());
		json.addProperty("color", color);

		switch (shape) {
			case POINT:
				if (pts.size() < 1) {
					return null;
				}
				json.addProperty("sx", pts.get(0).x);
				json.addProperty("sy", pts.get(0).y);
				return json;

			case LINE:
			case ARROW:
				if (pts.size() < 2) {
					return null;
				}
				addSx1Sy1Sx2Sy2(json, pts.get(0), pts.get(1));
				return json;

			case RECT: {
				if (pts.size() < 2) {
					return null;
				}
				PixelPoint lt;
				PixelPoint rb;
				// With exactly three points only the first two are used, as diagonal corners.
				if (pts.size() >= 4) {
					// 4점 이상: 모든 점의 축 정렬 bbox 를 좌상단 / 우하단으로 사용.
					double minX = pts.get(0).x;
					double minY = pts.get(0).y;
					double maxX = pts.get(0).x;
					double maxY = pts.get(0).y;
					for (int i = 1; i < pts.size(); i++) {
						PixelPoint p = pts.get(i);
						if (p.x < minX) minX = p.x;
						if (p.y < minY) minY = p.y;
						if (p.x > maxX) maxX = p.x;
						if (p.y > maxY) maxY = p.y;
					}
					// Point order does not matter. (10,5), (30,5), (30,20), (10,20) give lt (10,5)
					// and rb (30,20).
					lt = new PixelPoint(minX, minY);
					rb = new PixelPoint(maxX, maxY);
				} else {
					// 2-point: 두 대각선 점을 정규화해 사용.
					PixelPoint[] lt_rb = normalizeBbox(pts.get(0), pts.get(1));
					lt = lt_rb[0];
					rb = lt_rb[1];
				}
				addSx1Sy1Sx2Sy2(json, lt, rb);
				return json;
			}

			case CIRCLE: {
				if (pts.size() < 2) {
					return null;
				}
				// Two points are the center and a point on the circle. Center (0,0) with (3,4)
				// gives r = 5. Four points are the axis ends of a SCOORD3D ELLIPSE, and the first
				// two span the diameter.
				PixelPoint center = pts.get(0);
				PixelPoint perimeter = pts.get(1);
				double r = Math.hypot(perimeter.x - center.x, perimeter.y - center.y);
				if (pts.size() >= 4) {
					center = new PixelPoint((center.x + perimeter.x) / 2.0, (center.y + perimeter.y) / 2.0);
					r /= 2.0;
				}
				json.addProperty("scx", center.x);
				json.addProperty("scy", center.y);
				json.addProperty("r", r);
				return json;
			}

			case ELLIPSE:
				if (pts.size() >= 4) {
					// 회전된 ellipse — 앞 두 점은 장축, 뒤 두 점은 단축 끝점.
					// 회전 각도는 장축 벡터 (P0 → P1)에서 유도.
					PixelPoint mp0 = pts.get(0);
					PixelPoint mp1 = pts.get(1);
					PixelPoint np0 = pts.get(2);
					PixelPoint np1 = pts.get(3);
					double cx = (mp0.x + mp1.x) / 2.0;
					double cy = (mp0.y + mp1.y) / 2.0;
					double majorR = Math.hypot(mp1.x - mp0.x, mp1.y - mp0.y) / 2.0;
					double minorR = Math.hypot(np1.x - np0.x, np1.y - np0.y) / 2.0;
					// The angle is in degrees in (-180, 180] and comes only from the first pair.
					// For example, (0,0)-(10,10) gives center (5,5), majorR about 7.07 and angle
					// 45. The second pair contributes only its length.
					double angle = Math.toDegrees(Math.atan2(mp1.y - mp0.y, mp1.x - mp0.x));
					json.addProperty("scx", cx);
					json.addProperty("scy", cy);
					json.addProperty("srx", majorR);
					json.addProperty("sry", minorR);
					json.addProperty("angle", angle);
				} else {
					// 축 정렬 fallback (2-point).
					if (pts.size() < 2) {
						return null;
					}
					// Two or three points reach here and only the first two are used. (0,0) and
					// (10,4) give center (5,2), srx 5, sry 2.
					PixelPoint p0 = pts.get(0);
					PixelPoint p1 = pts.get(1);
					double cx = (p0.x + p1.x) / 2.0;
					double cy = (p0.y + p1.y) / 2.0;
					double srx = Math.abs(p1.x - p0.x) / 2.0;
					double sry = Math.abs(p1.y - p0.y) / 2.0;
					json.addProperty("scx", cx);
					json.addProperty("scy", cy);
					json.addProperty("srx", srx);
					json.addProperty("sry", sry);
				}
				return json;

			case POLYLINE:
			case POLYGON: {
				// No minimum count applies here, and points keep their projected order, so a
				// single point yields a one-element array.
				JsonArray arr = new JsonArray();
				for (PixelPoint p : pts) {
					JsonObject pt = new JsonObject();
					pt.addProperty("x", p.x);
					pt.addProperty("y", p.y);
					arr.add(pt);
				}
				json.add("points", arr);
				return json;
			}

			default:
				// A null here makes convertSingle log a warning and skip the measurement.
				return null;
		}
	}

	private static void addSx1Sy1Sx2Sy2(JsonObject json, PixelPoint p1, PixelPoint p2) {
		json.addProperty("sx1", p1.x);
		json.addProperty("sy1", p1.y);
		json.addProperty("sx2", p2.x);
		json.addProperty("sy2", p2.y);
	}

	/**
	 * Returns left-top then right-bottom. (30,20) and (10,5) give (10,5) and (30,20).
	 */
	private static PixelPoint[] normalizeBbox(PixelPoint a, PixelPoint b) {
		double lx = Math.min(a.x, b.x);
		double ly = Math.min(a.y, b.y);
		double rx = Math.max(a.x, b.x);
		double ry = Math.max(a.y, b.y);
		return new PixelPoint[]{new PixelPoint(lx, ly), new PixelPoint(rx, ry)};
	}

	/**
	 * 측정값, concept 이름, 보조 측정, comment 로부터 라벨을 조립.
	 *
	 * <pre>
	 *   prefix 있음: "[L] 12.34 mm" (값이 없으면 "[L] Concept Name")
	 *   prefix 없음: "Concept Name: 12.34 mm"
	 * </pre>
	 * <ul>
	 *   <li>값이나 이름 중 하나만 있으면 그것만 사용</li>
	 *   <li>보조 측정은 괄호 안에 부가 (예: {@code "(d 5.00 mm, w 12.00 mm)"})</li>
	 *   <li>comment 는 별도 줄로 부착</li>
	 * </ul>
	 */
	static String buildLabel(CornerstoneMeasurement m) {
		StringBuilder sb = new StringBuilder();
		String conceptName = (m.getMeasurementConcept() != null)
				? m.getMeasurementConcept().getCodeMeaning() : null;
		String measurement = m.formatMeasurement();

		// prefix 를 얻을 수 있으면 단축 형식을 우선 사용한다.
		boolean hasName = (conceptName != null && !conceptName.isEmpty());
		boolean hasValue = !measurement.isEmpty();
		String prefix = SRSemanticLabelMap.resolvePrefix(m);
		boolean useShort = (prefix != null);
		// If a prefix exists but there is neither a value nor a name, no branch matches and the
		// main label stays empty, so the prefix is never printed alone.
		if (useShort && hasValue) {
			sb.append(prefix).append(' ').append(measurement);
		} else if (useShort && hasName) {
			// value 가 결측이지만 prefix 는 있음 — concept 이름으로 대신한다.
			sb.append(prefix).append(' ').append(conceptName);
		} else if (hasName && hasValue) {
			// prefix 를 추론할 수 없는 측정은 "이름: 값" 형식.
			sb.append(conceptName).append(": ").append(measurement);
		} else if (hasValue) {
			sb.append(measurement);
		} else if (hasName) {
			sb.append(conceptName);
		}

		// 보조 측정은 shortPrefixForSecondary 로 정한 prefix 와 함께 나열한다.
		List<NumericMeasurement> adds = m.getAdditionalMeasurements();
		// The index counts every secondary entry, including ones skipped for an empty format, so
		// "w"/"h" follow list position rather than printed position.
		if (!adds.isEmpty()) {
			StringBuilder secPart = new StringBuilder();
			for (int i = 0; i < adds.size(); i++) {
				NumericMeasurement nm = adds.get(i);
				String nmFormat = nm.format();
				if (nmFormat.isEmpty()) {
					continue;
				}
				if (secPart.length() > 0) {
					secPart.append(", ");
				}
				String secPrefix = shortPrefixForSecondary(m, i, nm.getConcept());
				if (secPrefix != null) {
					secPart.append(secPrefix).append(' ');
				}
				secPart.append(nmFormat);
			}
			if (secPart.length() > 0) {
				if (sb.length() > 0) {
					// An example of the result is "[C] 10.00 mm (d 5.00 mm)".
					sb.append(" (").append(secPart).append(')');
				} else {
					// 주 라벨이 비어 있으면 보조 측정만 출력한다.
					sb.append(secPart);
				}
			}
		}

		String comment = m.getComment();
		if (comment != null && !comment.isEmpty()) {
			if (sb.length() > 0) {
				// The comment always starts a new line unless it is the only content, in which
				// case the label is just "Comment: ...".
				sb.append('\n');
			}
			sb.append("Comment: ").append(comment);
		}
		return sb.toString();
	}

	/** shape suffix 와 위치 index 로 보조 prefix 를 결정한다. */
	private static String shortPrefixForSecondary(CornerstoneMeasurement m, int index, CodedEntry concept) {
		// Cornerstone shape suffix 가 있으면 우선 사용한다.
		String suffix = m.getCornerstoneShapeSuffix();
		// The suffix decides only for the three shapes below. Any other suffix falls through to
		// the concept code.
		if (suffix != null) {
			switch (suffix) {
				case "CircleROI":
					return "d";
				case "RectangleROI":
					// Index 0 gets "w" and index 1 gets "h". Later entries print without a prefix.
					return (index == 0) ? "w" : (index == 1) ? "h" : null;
				case "PlanarFreehandROI":
					return "p";
				default:
					break;
			}
		}
		// Fallback: 보조 측정의 개념 코드로 결정.
		if (concept == null) {
			return null;
		}
		// Trimming and upper-casing let " dcm " match "DCM". A null part becomes empty, so the key
		// matches no case.
		String scheme = safeNormalize(concept.getCodingSchemeDesignator());
		String code = safeNormalize(concept.getCodeValue());
		String key = scheme + ":" + code;
		switch (key) {
			case "DCM:121207":
				return "d";
			case "DCM:121206":
				return (index == 0) ? "w" : (index == 1) ? "h" : null;
			case "DCM:121211":
				return "p";
			default:
				return null;
		}
	}

	private static String safeNormalize(String s) {
		return (s == null) ? "" : s.trim().toUpperCase(Locale.ROOT);
	}

	private static String tail(String s, int n) {
		if (s == null) {
			return "null";
		}
		int len = s.length();
		return (len <= n) ? s : s.substring(len - n);
	}
}
