package elbelor.dicom.sr.mapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import elbelor.ams.AmGlobal;
import elbelor.dicom.sr.CodedEntry;
import elbelor.dicom.sr.SpatialCoordinate;
import elbelor.dicom.sr.cornerstone.CornerstoneMeasurement;

/**
 * {@link CodedEntry} { 코딩스키마:코드값 } → {@link AmGlobal.AM_SHAPE} 코드 기반 매핑.
 *
 * <pre>
 * DCM:121206    → LINE
 * DCM:121207    → LINE
 * DCM:121211    → POLYLINE
 * DCM:125309    → CIRCLE
 * DCM:125310    → ELLIPSE
 * DCM:131190    → ANG
 * SCT:33488004  → POLYGON
 * </pre>
 *
 * <pre>
 * ShapeMapper m = new CompositeShapeMapper(
 *     new ConceptCodeShapeMapper(),
 *     new DefaultShapeMapper()
 * );
 * </pre>
 */
public final class ConceptCodeShapeMapper implements ShapeMapper {

    // key = "SCHEME:CODEVALUE" (대소문자 무시, 정규화 후 비교)
    private static final Map<String, AmGlobal.AM_SHAPE> CODE_TO_SHAPE;

    static {
        // Keys must be stored already trimmed and uppercased as "SCHEME:CODEVALUE", matching
        // normalize(). An entry written any other way can never be found.
        Map<String, AmGlobal.AM_SHAPE> m = new HashMap<>();
        // ── DCM 코드 ──────────────────────────────────────────────────
        m.put("DCM:121206", AmGlobal.AM_SHAPE.LINE);
        m.put("DCM:121207", AmGlobal.AM_SHAPE.LINE);
        m.put("DCM:121211", AmGlobal.AM_SHAPE.POLYLINE);
        m.put("DCM:125309", AmGlobal.AM_SHAPE.CIRCLE);
        m.put("DCM:125310", AmGlobal.AM_SHAPE.ELLIPSE);
        m.put("DCM:131190", AmGlobal.AM_SHAPE.ANG);

        // ── SNOMED CT 코드 ───────────────────────────────────────────
        m.put("SCT:33488004", AmGlobal.AM_SHAPE.POLYGON);

        CODE_TO_SHAPE = Collections.unmodifiableMap(m);
    }

    @Override
    public AmGlobal.AM_SHAPE resolveShape(CornerstoneMeasurement measurement,
                                          SpatialCoordinate coord) {
        // A null measurement or concept means this mapper declines, and the chain continues.
        if (measurement == null) return null;
        CodedEntry concept = measurement.getMeasurementConcept();
        if (concept == null) return null;

        // For example, " dcm " and "121206 " build "DCM:121206". A null part still yields a key
        // that matches no entry, so the lookup returns null instead of throwing.
        String key = normalize(concept.getCodingSchemeDesignator())
                + ":" + normalize(concept.getCodeValue());
        return CODE_TO_SHAPE.get(key);  // null이면 다음 매퍼에게 위임
    }

    /**
     * Trims and uppercases both parts so that lookups ignore case and surrounding spaces.
     */
    private static String normalize(String s) {
        return s == null ? "" : s.trim().toUpperCase();
    }
}
