package elbelor.dicom.sr.mapper;

import elbelor.ams.AmGlobal;
import elbelor.dicom.sr.SpatialCoordinate;
import elbelor.dicom.sr.cornerstone.CornerstoneMeasurement;

/**
 * {@link CornerstoneMeasurement}와 {@link SpatialCoordinate}에서 {@link AmGlobal.AM_SHAPE}를 결정하는 매퍼 인터페이스.
 *
 * <p>이 인터페이스의 구현체는 자신이 책임지는 측정 코드를 매핑하고,
 * 알 수 없는 코드에 대해서는 {@code null}을 반환해야 한다.</p>
 *
 * <h3>Chain of Responsibility 패턴 사용법</h3>
 * <pre>{@code
 * // Cornerstone 우선, 미등록 코드는 좌표 기반 휴리스틱으로 fallback
 * ShapeMapper mapper = new CompositeShapeMapper(
 *     new CornerstoneShapeMapper(),
 *     new DefaultShapeMapper()
 * );
 *
 * // concept 코드 매핑도 추가
 * ShapeMapper mapper = new CompositeShapeMapper(
 *     new ConceptCodeShapeMapper(),
 *     new CornerstoneShapeMapper(),
 *     new DefaultShapeMapper()
 * );
 * }</pre>
 *
 */
@FunctionalInterface
public interface ShapeMapper {

    /**
     * 측정값과 좌표로부터 {@link AmGlobal.AM_SHAPE}를 결정한다.
     *
     * @param measurement Cornerstone 측정값 (concept 코드 포함)
     * @param coord       공간 좌표 (graphicType, 점 좌표 포함)
     * @return 결정된 Shape. 이 매퍼가 알 수 없는 경우 {@code null} 반환
     *         (Composite 체인에서 다음 매퍼로 위임됨)
     */
    AmGlobal.AM_SHAPE resolveShape(CornerstoneMeasurement measurement, SpatialCoordinate coord);
}
