package elbelor.dicom.sr.mapper;

import elbelor.ams.AmGlobal;
import elbelor.dicom.sr.SpatialCoordinate;
import elbelor.dicom.sr.cornerstone.CornerstoneMeasurement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 좌표 도형 기반 기본 매핑 — {@link ShapeMapper} CoR의 최종 fallback.
 *
 * <p>graphicType + pointCount 규칙으로 결정한다:</p>
 * <ul>
 *   <li>coord == null          → NONE</li>
 *   <li>POINT + 1점            → POINT</li>
 *   <li>ELLIPSE + 4점          → ELLIPSE</li>
 *   <li>ELLIPSE 비정상 4점 외  → POLYLINE fallback</li>
 *   <li>CIRCLE                 → CIRCLE</li>
 *   <li>POLYGON                → POLYGON</li>
 *   <li>POLYLINE               → POLYLINE</li>
 *   <li>graphicType == null    → POLYLINE fallback (경고)</li>
 *   <li>그 외                  → POLYLINE fallback (경고)</li>
 * </ul>
 */
public final class DefaultShapeMapper implements ShapeMapper {

    private static final Logger log = LoggerFactory.getLogger(DefaultShapeMapper.class);

    /**
     * This mapper never returns null, so it must be the last mapper in a composite.
     */
    @Override
    public AmGlobal.AM_SHAPE resolveShape(CornerstoneMeasurement measurement,
                                          SpatialCoordinate coord) {
        // Returns NONE rather than null, so the chain still ends with a value when there is no
        // coordinate.
        if (coord == null) return AmGlobal.AM_SHAPE.NONE;
        String graphicType = coord.getGraphicType();
        int pts   = coord.getPointCount();
        if (graphicType == null) {
            log.warn("[SR] Shape 휴리스틱 fallback: graphicType=null → POLYLINE");
            return AmGlobal.AM_SHAPE.POLYLINE;
        }
        // The type comparison ignores case. The point count matters only for POINT and ELLIPSE.
        String gt = graphicType.toUpperCase();
        // A POINT with any count other than 1 is not matched here and falls through to the final
        // POLYLINE fallback.
        if ("POINT".equals(gt) && pts == 1)       return AmGlobal.AM_SHAPE.POINT;
        if ("POLYGON".equals(gt))                 return AmGlobal.AM_SHAPE.POLYGON;
        if ("ELLIPSE".equals(gt)) {
            // Exactly four points are required. For example, 3 or 5 points log a warning and
            // become POLYLINE.
            if (pts == 4) return AmGlobal.AM_SHAPE.ELLIPSE;
            log.warn("[SR] 비표준 ELLIPSE 점 수={} → POLYLINE fallback", pts);
            return AmGlobal.AM_SHAPE.POLYLINE;
        }
        if ("CIRCLE".equals(gt))                  return AmGlobal.AM_SHAPE.CIRCLE;
        if ("POLYLINE".equals(gt))                return AmGlobal.AM_SHAPE.POLYLINE;
        log.warn("[SR] Shape 휴리스틱 fallback: 알 수 없는 graphicType={} points={} → POLYLINE",
                graphicType, pts);
        return AmGlobal.AM_SHAPE.POLYLINE;
    }
}
