package elbelor.dicom.sr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SR → Annotation 변환기
 *
 * DICOM SR에서 추출된 SCOORD 항목을
 * 프론트엔드에서 사용할 수 있는 Annotation 형식으로 변환합니다.
 *
 * <h3>변환 규칙:</h3>
 * <ul>
 *   <li>SCOORD(2D) → elbelor annotation</li>
 *   <li>SCOORD3D(3D) → 변환하지 않음 (로그만 남김)</li>
 *   <li>Finding 타입 → 라벨/설명/색상</li>
 * </ul>
 *
 * @see StructuredReport
 * @see SpatialCoordinate
 */
public class SRToAnnotationConverter {

    private static final Logger log = LoggerFactory.getLogger(SRToAnnotationConverter.class);

    /** 기본 색상 (Finding에 색상이 없을 때 사용) */
    private String defaultColor = "#FF0000";

    /** Finding 타입에 따른 색상 매핑 사용 여부 */
    private boolean useColorByFinding = true;

    /**
     * 기본 색상 설정
     *
     * @param color 기본 색상 (hex 형식, 예: "#FF0000")
     */
    public void setDefaultColor(String color) {
        this.defaultColor = color;
    }

    /**
     * Finding 타입에 따른 색상 매핑 사용 여부 설정
     *
     * @param use true면 Finding 타입에 따라 색상 결정
     */
    public void setUseColorByFinding(boolean use) {
        this.useColorByFinding = use;
    }

    /**
     * Annotation 데이터
     *
     * 프론트엔드로 전달할 Annotation 정보를 담는 DTO입니다.
     */
    public static class AnnotationData {
        private String id;
        private String shapeType;      // POINT, POLYLINE, POLYGON, CIRCLE, ELLIPSE
        private List<Double> points;   // [x1, y1, x2, y2, ...]
        private String color;
        private boolean filled;
        private String label;
        private String description;
        private Finding finding;
        private String referencedSOPInstanceUID;
        private int referencedFrameNumber;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getShapeType() { return shapeType; }
        public void setShapeType(String shapeType) { this.shapeType = shapeType; }
        public List<Double> getPoints() { return points; }
        public void setPoints(List<Double> points) { this.points = points; }
        public String getColor() { return color; }
        public void setColor(String color) { this.color = color; }
        public boolean isFilled() { return filled; }
        public void setFilled(boolean filled) { this.filled = filled; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public Finding getFinding() { return finding; }
        public void setFinding(Finding finding) { this.finding = finding; }
        public String getReferencedSOPInstanceUID() { return referencedSOPInstanceUID; }
        public void setReferencedSOPInstanceUID(String uid) { this.referencedSOPInstanceUID = uid; }
        public int getReferencedFrameNumber() { return referencedFrameNumber; }
        public void setReferencedFrameNumber(int frameNumber) { this.referencedFrameNumber = frameNumber; }

        @Override
        public String toString() {
            // The point count assumes flat x,y pairs, so a list of 6 values prints 3.
            return String.format("AnnotationData{type=%s, label='%s', points=%d}",
                    shapeType, label, points != null ? points.size() / 2 : 0);
        }
    }

    /**
     * StructuredReport를 Annotation으로 변환
     *
     * 모든 SCOORD 항목을 Annotation으로 변환하고,
     * 위치 또는 이미지 참조를 기준으로 Finding 정보를 연결합니다.
     *
     * @param sr StructuredReport 객체
     * @return Annotation 데이터 리스트
     */
    public List<AnnotationData> convert(StructuredReport sr) {
        List<AnnotationData> result = new ArrayList<>();

        if (sr == null || sr.getRootContent() == null) {
            log.debug("[SR] StructuredReport가 null이거나 Content가 없습니다.");
            return result;
        }

        log.info("[SR] SR → Annotation 변환 시작: {}", sr.getDocumentTitle());

        // 모든 Finding 추출
        List<Finding> findings = sr.extractFindings();
        log.debug("[SR] 추출된 Finding 수: {}", findings.size());

        // Assessment 추출 (전체 적용)
        String assessment = sr.extractAssessment();

        // SCOORD 타입 항목 추출 및 변환
        List<ContentItem> scoordItems = sr.findByType("SCOORD");
        log.debug("[SR] SCOORD 항목 수: {}", scoordItems.size());

        for (ContentItem item : scoordItems) {
            SpatialCoordinate coord = item.getSpatialCoordinate();
            // SCOORD items with no coordinate, or with an invalid one, are dropped without a log
            // entry.
            if (coord != null && coord.isValid()) {
                AnnotationData ann = new AnnotationData();
                // A new random id is made on every call, so converting the same SR twice gives
                // different ids for the same SCOORD.
                ann.setId(UUID.randomUUID().toString());
                ann.setShapeType(convertGraphicType(coord.getGraphicType()));
                ann.setPoints(coord.toDoubleList());

                // 이미지 참조 설정
                if (coord.getReferencedImage() != null) {
                    ann.setReferencedSOPInstanceUID(coord.getReferencedImage().getReferencedSOPInstanceUID());
                    if (coord.getReferencedImage().hasFrameReference()) {
                        // Only the first referenced frame is kept. When there is no frame
                        // reference, referencedFrameNumber keeps the int default 0.
                        ann.setReferencedFrameNumber(coord.getReferencedImage().getFirstFrameNumber());
                    }
                }

                // 이미지 참조가 없으면 SR 전체의 참조 이미지에서 추출
                if (ann.getReferencedSOPInstanceUID() == null) {
                    ImageReference imgRef = findRelatedImage(item, sr);
                    if (imgRef != null) {
                        ann.setReferencedSOPInstanceUID(imgRef.getReferencedSOPInstanceUID());
                        if (imgRef.hasFrameReference()) {
                            ann.setReferencedFrameNumber(imgRef.getFirstFrameNumber());
                        }
                    }
                }

                // Finding과 매칭
                Finding matchedFinding = matchFinding(item, findings);
                if (matchedFinding != null) {
                    ann.setFinding(matchedFinding);
                    ann.setLabel(matchedFinding.getType());
                    ann.setDescription(matchedFinding.getDescription());

                    // Assessment 적용
                    if (matchedFinding.getAssessment() == null && assessment != null) {
                        // This writes into the shared Finding object, so the SR-wide assessment
                        // stays on it for every later annotation and every caller holding that
                        // finding. An assessment the finding already has is never replaced.
                        matchedFinding.setAssessment(assessment);
                    }
                } else {
                    // Finding이 없으면 ConceptName 사용
                    CodedEntry conceptName = item.getConceptName();
                    if (conceptName != null) {
                        ann.setLabel(conceptName.getCodeMeaning());
                    }
                }

                // 색상 설정
                if (useColorByFinding && ann.getLabel() != null) {
                    ann.setColor(getColorByFindingType(ann.getLabel()));
                } else {
                    ann.setColor(defaultColor);
                }

                ann.setFilled(false);
                result.add(ann);
            }
        }

        // SCOORD3D 타입 항목은 로그만 남김
        List<ContentItem> scoord3dItems = sr.findByType("SCOORD3D");
        for (ContentItem item : scoord3dItems) {
            // 여기서는 2D annotation으로 변환하지 않음
            log.debug("[SR] SCOORD3D 항목 발견 (변환 건너뜀): {}", item);
        }

        log.info("[SR] SR → Annotation 변환 완료: {} 개", result.size());
        return result;
    }

    /**
     * 특정 이미지에 대한 Annotation만 추출
     *
     * @param sr StructuredReport 객체
     * @param sopInstanceUID 대상 이미지의 SOP Instance UID
     * @return 해당 이미지의 Annotation 리스트
     */
    public List<AnnotationData> convertForImage(StructuredReport sr, String sopInstanceUID) {
        List<AnnotationData> allAnnotations = convert(sr);
        List<AnnotationData> result = new ArrayList<>();

        for (AnnotationData ann : allAnnotations) {
            // sopInstanceUID must not be null, or equals throws NullPointerException. Annotations
            // with no resolved UID never match.
            if (sopInstanceUID.equals(ann.getReferencedSOPInstanceUID())) {
                result.add(ann);
            }
        }

        return result;
    }

    /**
     * 구조화된 Finding 추출
     *
     * @param sr StructuredReport 객체
     * @return Finding 리스트
     */
    public List<Finding> extractFindings(StructuredReport sr) {
        if (sr == null) {
            // A null report gives a new, empty, modifiable list rather than null.
            return new ArrayList<>();
        }
        return sr.extractFindings();
    }

    // ========== 내부 메서드 ==========

    /**
     * Graphic Type 문자열을 표준 형식으로 변환
     */
    private String convertGraphicType(String graphicType) {
        if (graphicType == null) {
            return "POLYGON";
        }
        // The match ignores case. Null and any unlisted type both map to POLYGON.
        switch (graphicType.toUpperCase()) {
            case "POINT": return "POINT";
            case "POLYLINE": return "POLYLINE";
            case "POLYGON": return "POLYGON";
            case "CIRCLE": return "CIRCLE";
            case "ELLIPSE": return "ELLIPSE";
            default: return "POLYGON";
        }
    }

    /**
     * SCOORD 항목과 관련된 이미지 참조 찾기
     */
    private ImageReference findRelatedImage(ContentItem item, StructuredReport sr) {
        // SR의 참조 이미지 목록에서 첫 번째 이미지 반환
        if (!sr.getReferencedImages().isEmpty()) {
            return sr.getReferencedImages().get(0);
        }
        return null;
    }

    /**
     * SCOORD 항목과 매칭되는 Finding 찾기
     */
    private Finding matchFinding(ContentItem scoordItem, List<Finding> findings) {
        SpatialCoordinate coord = scoordItem.getSpatialCoordinate();

        for (Finding finding : findings) {
            // 위치 기반 매칭 (간단한 구현)
            if (finding.getLocation() != null && isSameLocation(coord, finding.getLocation())) {
                return finding;
            }
        }

        // 이미지 참조 기반 매칭
        if (coord.getReferencedImage() != null) {
            String sopUID = coord.getReferencedImage().getReferencedSOPInstanceUID();
            for (Finding finding : findings) {
                if (finding.getRelatedImage() != null &&
                    sopUID != null && sopUID.equals(finding.getRelatedImage().getReferencedSOPInstanceUID())) {
                    return finding;
                }
            }
        }

        // 위치가 없는 Finding이 있으면 첫 번째 것 사용
        for (Finding finding : findings) {
            if (finding.getLocation() == null) {
                return finding;
            }
        }

        return findings.isEmpty() ? null : findings.get(0);
    }

    /**
     * 두 좌표가 같은 위치인지 확인 (근접 여부)
     */
    private boolean isSameLocation(SpatialCoordinate coord1, SpatialCoordinate coord2) {
        if (coord1 == null || coord2 == null) {
            return false;
        }

        float[] data1 = coord1.getGraphicData();
        float[] data2 = coord2.getGraphicData();

        if (data1 == null || data2 == null) {
            return false;
        }

        // 간단한 거리 기반 비교 (좌표값별 허용 오차)
        if (data1.length != data2.length) {
            return false;
        }

        float threshold = 10.0f; // 허용 오차
        // Every component must be within 10 units of its counterpart. Points (100,50) and (108,59)
        // match, but (100,50) and (111,50) do not. Arrays of different lengths, such as a point
        // and a polygon, never match.
        for (int i = 0; i < data1.length; i++) {
            if (Math.abs(data1[i] - data2[i]) > threshold) {
                return false;
            }
        }

        return true;
    }

    /**
     * Finding 타입에 따른 색상 결정
     */
    private String getColorByFindingType(String findingType) {
        if (findingType == null) {
            return defaultColor;
        }

        // Checks run in a fixed order and the first hit wins. For example, "benign calcification"
        // gets orange because the calcification test comes before the benign one.
        String lower = findingType.toLowerCase();

        // 악성 소견 - 빨간색
        if (lower.contains("mass") || lower.contains("tumor") || lower.contains("cancer") ||
            lower.contains("malign")) {
            return "#FF0000";
        }

        // 석회화 - 주황색
        if (lower.contains("calcific") || lower.contains("calcium")) {
            return "#FFA500";
        }

        // 양성 소견 - 녹색
        if (lower.contains("cyst") || lower.contains("benign") || lower.contains("fibroadenoma")) {
            return "#00FF00";
        }

        // 왜곡/비대칭 - 노란색
        if (lower.contains("distortion") || lower.contains("asymmetry")) {
            return "#FFFF00";
        }

        // 측정/ROI - 시안
        if (lower.contains("region") || lower.contains("roi") || lower.contains("measurement")) {
            return "#00FFFF";
        }

        return defaultColor;
    }
}
