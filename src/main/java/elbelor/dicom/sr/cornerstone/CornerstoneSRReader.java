package elbelor.dicom.sr.cornerstone;

import java.util.ArrayList;
import java.util.List;

import elbelor.dicom.sr.CodedEntry;
import elbelor.dicom.sr.ContentItem;
import elbelor.dicom.sr.ImageReference;
import elbelor.dicom.sr.SpatialCoordinate;
import elbelor.dicom.sr.StructuredReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SR 의 Measurement Group (코드 125007 인 CONTAINER) 에서 Cornerstone3DTools 측정
 * 패턴을 인식하고 {@link CornerstoneMeasurement} 로 변환.
 *
 * <p>기존 {@code elbelor.dicom.sr.StructuredReport} 의 ContentItem tree 를 *변경하지
 * 않고* read-only 로 활용한다.
 *
 * <p>Cornerstone3DTools 구조 가정 (DICOM PS3.16 Measurement Group 와 호환):
 * <pre>
 * Container (코드 125007)
 * ├─ TEXT, 112039, {tracking-id}
 * ├─ UIDREF, 112040, {tracking-uid}
 * ├─ ... (가변 수)
 * ├─ NUM (측정값) 또는 SCOORD3D/SCOORD (shape)
 * │   └─ SCOORD3D → graphicData + IMAGE ref
 * └─ ...
 * </pre>
 *
 * <p>이 reader 는 group 의 직속 자식 SCOORD 또는 첫 NUM 의 자식 SCOORD 를 발견하면
 * 그 group 을 한 측정으로 묶는다.
 */
public final class CornerstoneSRReader {

    private static final Logger log = LoggerFactory.getLogger(CornerstoneSRReader.class);

    /** Measurement Group (코드 125007). */
    public static final String CODE_MEASUREMENT_GROUP = "125007";
    /** Tracking Identifier (코드 112039). */
    public static final String CODE_TRACKING_ID = "112039";
    /** Tracking Unique Identifier (코드 112040). */
    public static final String CODE_TRACKING_UID = "112040";
    /** Comment (코드 121106). */
    public static final String CODE_COMMENT = "121106";

    private CornerstoneSRReader() {
    }

    /**
     * SR root 자손 트리에서 Cornerstone3DTools 측정을 찾아 모두 반환한다.
     *
     * <p>다음 패턴을 인식:
     * <ul>
     *   <li>CONTAINER 가 코드 125007 group 이고 그 안에 SCOORD3D/SCOORD 자손
     *       (= Cornerstone 표준 출력)</li>
     * </ul>
     *
     * <p>SR 또는 SR 루트가 null 이면 빈 리스트.
     */
    public static List<CornerstoneMeasurement> extract(StructuredReport sr) {
        List<CornerstoneMeasurement> result = new ArrayList<>();
        // Always a new mutable list, even when it is empty.
        if (sr == null || sr.getRootContent() == null) return result;

        // 코드 125007 group 모두 찾기
        List<ContentItem> groups = sr.findByConceptName(CODE_MEASUREMENT_GROUP);
        for (ContentItem group : groups) {
            // Items that share code 125007 but are not containers are ignored.
            if (!group.isContainer()) continue;
            CornerstoneMeasurement m = extractFromGroup(group);
            if (m != null) {
                result.add(m);
            }
        }

        // The guard skips the getSopInstanceUID call when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("[SR] CornerstoneMeasurement {} 개 추출: SR {}", result.size(),
                    sr.getSopInstanceUID());
        }
        return result;
    }

    /**
     * 단일 group (Container) 에서 측정을 구성.
     */
    private static CornerstoneMeasurement extractFromGroup(ContentItem group) {
        String trackingId = null;
        String trackingUid = null;
        CodedEntry concept = null;
        Double value = null;
        CodedEntry unit = null;
        String comment = null;
        SpatialCoordinate coord = null;
        ImageReference imgRef = null;
        List<CornerstoneMeasurement.NumericMeasurement> additional = new ArrayList<>();

        // Order matters: the first NUM becomes the root, the first usable shape wins, and repeated
        // TEXT/UIDREF items overwrite earlier ones.
        for (ContentItem child : group.getChildren()) {
            String vt = child.getValueType();
            String code = child.getConceptName() != null
                ? child.getConceptName().getCodeValue() : null;

            if ("TEXT".equals(vt) && CODE_TRACKING_ID.equals(code)) {
                trackingId = child.getTextValue();
            } else if ("UIDREF".equals(vt) && CODE_TRACKING_UID.equals(code)) {
                trackingUid = child.getUidValue();
            } else if ("TEXT".equals(vt) && CODE_COMMENT.equals(code)) {
                comment = child.getTextValue();
            } else if ("NUM".equals(vt)) {
                // The root slot stays open while both concept and value are null. A NUM with
                // neither one therefore lets the next NUM become the root.
                if (value == null && concept == null) {
                    // 첫 번째 NUM = root 측정
                    concept = child.getConceptName();
                    value = child.getNumericValue();
                    unit = child.getUnits();
                    // NUM 의 자식 SCOORD 가 있으면 shape 로 사용
                    SpatialCoordinate inner = findChildSpatialCoordinate(child);
                    // A direct SCOORD child seen earlier in the group wins over the SCOORD nested
                    // under the NUM.
                    if (coord == null && inner != null) {
                        coord = inner;
                        if (inner.getReferencedImage() != null) {
                            imgRef = inner.getReferencedImage();
                        }
                    }
                } else {
                    additional.add(new CornerstoneMeasurement.NumericMeasurement(
                        child.getConceptName(), child.getNumericValue(), child.getUnits()));
                }
            } else if ("SCOORD3D".equals(vt) || "SCOORD".equals(vt)) {
                // 1 개 group 당 1 개 shape 만 지원
                if (coord == null) {
                    // This may return null. coord then stays null, and a later SCOORD child can
                    // still fill it.
                    coord = child.getSpatialCoordinate();
                    if (coord != null && coord.getReferencedImage() != null) {
                        imgRef = coord.getReferencedImage();
                    }
                }
            }
        }

        // A group with tracking data or NUM values but no shape is dropped entirely.
        if (coord == null) {
            // SCOORD 가 없으면 Cornerstone 측정으로 인정 안 함
            log.debug("[SR] SCOORD/SCOORD3D 없는 group 건너뜀: tracking='{}'", trackingId);
            return null;
        }

        return new CornerstoneMeasurement(trackingId, trackingUid,
                concept, value, unit, comment, coord, imgRef, additional);
    }

    /**
     * 직속 자식 중 SpatialCoordinate 를 가진 첫 번째 SCOORD3D/SCOORD 를 반환.
     */
    private static SpatialCoordinate findChildSpatialCoordinate(ContentItem parent) {
        for (ContentItem child : parent.getChildren()) {
            String vt = child.getValueType();
            if ("SCOORD3D".equals(vt) || "SCOORD".equals(vt)) {
                SpatialCoordinate c = child.getSpatialCoordinate();
                // A SCOORD item without a parsed coordinate is passed over, and the search goes on
                // to later children.
                if (c != null) return c;
            }
        }
        return null;
    }
}
