package elbelor.dicom.sr.mapper;

import elbelor.ams.AmGlobal;
import elbelor.dicom.sr.SpatialCoordinate;
import elbelor.dicom.sr.cornerstone.CornerstoneMeasurement;

/**
 * Cornerstone 측정값에서 {@link AmGlobal.AM_SHAPE}를 결정한다.
 *
 * <p>Cornerstone 접두사가 있는 측정값만 처리하며, 도구 이름 suffix 기반으로 매핑한다.</p>
 */
public final class CornerstoneShapeMapper implements ShapeMapper {

    @Override
    public AmGlobal.AM_SHAPE resolveShape(CornerstoneMeasurement measurement,
                                          SpatialCoordinate coord) {
        // Only measurements with the Cornerstone prefix are handled here. Anything else returns
        // null so the composite moves on.
        if (measurement == null || !measurement.hasCornerstonePrefix()) {
            return null;   // 이 매퍼의 책임 범위 아님 → Composite가 다음 매퍼에 위임
        }
        String suffix = measurement.getCornerstoneShapeSuffix();
        // This guard is needed because a switch on a null String throws NullPointerException.
        if (suffix == null) return null;
        return mapSuffix(suffix);
    }

    private static AmGlobal.AM_SHAPE mapSuffix(String suffix) {
        // Matching is exact and case-sensitive. A suffix that differs only in case reaches default
        // and returns null.
        switch (suffix) {
            case "Length":              return AmGlobal.AM_SHAPE.LINE;
            case "ArrowAnnotate":       return AmGlobal.AM_SHAPE.ARROW;
            case "EllipticalROI":       return AmGlobal.AM_SHAPE.ELLIPSE;
            case "CircleROI":           return AmGlobal.AM_SHAPE.CIRCLE;
            case "RectangleROI":        return AmGlobal.AM_SHAPE.RECT;
            case "PlanarFreehandROI":   return AmGlobal.AM_SHAPE.POLYGON;
            case "ProbePickingTool":    return AmGlobal.AM_SHAPE.POINT;
            default:                    return null;  // 모르는 shape → 다음 매퍼로 위임
        }
    }
}
