package elbelor.dicom.sr.mapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import elbelor.ams.AmGlobal;
import elbelor.dicom.sr.SpatialCoordinate;
import elbelor.dicom.sr.cornerstone.CornerstoneMeasurement;

/**
 * 복수로 등록한 {@link ShapeMapper} 순서대로 시도하여
 * 가장 먼저 non-null 결과를 반환한다 (Chain of Responsibility).
 *
 * <pre>
 * ShapeMapper mapper = new CompositeShapeMapper(
 *     new CornerstoneShapeMapper(),
 *     new ConceptCodeShapeMapper(),
 *     new DefaultShapeMapper()
 * );
 * </pre>
 */
public final class CompositeShapeMapper implements ShapeMapper {

    private final List<ShapeMapper> mappers;

    /**
     * @param mappers 순서대로 시도할 {@link ShapeMapper} 목록 (최소 1개)
     */
    public CompositeShapeMapper(ShapeMapper... mappers) {
        Objects.requireNonNull(mappers, "mappers must not be null");
        if (mappers.length == 0) {
            throw new IllegalArgumentException("CompositeShapeMapper needs at least one mapper");
        }
        for (ShapeMapper m : mappers) {
            Objects.requireNonNull(m, "mapper element must not be null");
        }
        // The array is cloned before wrapping, so later changes to the caller's varargs array
        // cannot alter the chain order.
        this.mappers = Collections.unmodifiableList(Arrays.asList(mappers.clone()));
    }

    @Override
    public AmGlobal.AM_SHAPE resolveShape(CornerstoneMeasurement measurement, SpatialCoordinate coord) {
        // Mappers are tried in the order given, and the first non-null answer wins. A mapper that
        // never returns null must therefore come last, or the ones after it are never reached.
        for (ShapeMapper m : mappers) {
            AmGlobal.AM_SHAPE result = m.resolveShape(measurement, coord);
            if (result != null) {
                return result;
            }
        }
        // Reached only when every mapper declined, so callers must handle null.
        return null;
    }

    /** 등록된 매퍼 목록 (읽기 전용). */
    public List<ShapeMapper> getMappers() {
        return mappers;
    }
}
