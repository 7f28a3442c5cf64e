/*
 * Converts a parsed DICOM Presentation State into annotation objects along two paths. convert
 * walks each graphic annotation and builds a loose key/value map per graphic or text object.
 * convertToAnnotationData builds flat AnnotationData records instead, and convertToAmObjs runs
 * that path and then turns each record into a Gson JsonObject that loads into an IAmObj made by
 * AmGlobal.createFactory through fromJson. Every path first rebuilds the per-instance layer colour
 * map, and the text conversions read the image height last stored by convertToAmObjs, so one
 * instance carries state between calls. Objects whose type or data cannot be mapped are dropped
 * one by one rather than failing the whole conversion.
 */
package elbelor.dicom.pr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import elbelor.ams.AmGlobal;
import elbelor.ams.AnnotationSource;
import elbelor.ams.IAmObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PRToAnnotationConverter - DICOM PR(Presentation State)를 Annotation으로 변환
 *
 * DICOM Presentation State (PR)에서 파싱한 GraphicAnnotation을
 * elbelor.ams의 IAmObj 기반 Annotation으로 변환
 *
 * IAmObj 방식 사용:
 * 1. DICOM PR → AnnotationData (중간 데이터)
 * 2. AnnotationData → IAmObj (AmGlobal.createFactory + fromJson)
 */
public class PRToAnnotationConverter {

    private static final Logger log = LoggerFactory.getLogger(PRToAnnotationConverter.class);

    /** Rectangle 판정 허용 오차 */
    private static final double RECT_TOLERANCE = 0.5;

    /** Layer 별 색상 맵 */
    private final Map<String, String> layerColorMap = new HashMap<>();

    /** TEXT 기준 글씨 크기 (이미지 높이 800 기준) */
    private static final float PR_BASE_FONT_SIZE = 14.0f;

    /**
     * PresentationState를 Annotation JSON 리스트로 변환
     *
     * @param ps 파싱된 PresentationState 객체
     * @return Annotation JSON 리스트
     */
    public List<Map<String, Object>> convert(PresentationState ps) {
        List<Map<String, Object>> result = new ArrayList<>();

        // A null state yields an empty list from either return, so the result is never null.
        if (ps == null) {
            log.debug("[PR] PresentationState\uac00 null\uc785\ub2c8\ub2e4.");
            return result;
        }

        // Must run before the loop, because getLayerColor reads the map this call fills; until
        // rebuilt it still holds the previous state's layers.
        buildLayerColorMap(ps.getLayers());

        for (var ga : ps.getAnnotations()) {
            String layerName = ga.getLayerName();
            // Layers not in the map fall back to yellow, and the colour comes back as an int so
            // each converter can reformat it as #RRGGBB.
            int color = getLayerColor(layerName);

            // 첫 번째 참조 이미지의 SOPInstanceUID와 FrameNumber 사용
            String refSopUID = ga.getReferencedImages().isEmpty() ? null : ga.getReferencedImages().get(0);
            // Only the first referenced frame is kept, and with no frame numbers listed the frame
            // defaults to 1.
            int refFrameNum = ga.getReferencedFrameNumbers().isEmpty() ? 1 : ga.getReferencedFrameNumbers().get(0);

            // For each annotation, graphics are appended before texts, so the output follows
            // annotation order, then graphics, then texts. Null results from unmappable objects
            // are skipped.
            for (var go : ga.getGraphics()) {
                Map<String, Object> ann = convertGraphicObject(go, layerName, color, refSopUID, refFrameNum);
                if (ann != null) {
                    result.add(ann);
                }
            }

            for (var to : ga.getTexts()) {
                Map<String, Object> ann = convertTextObject(to, layerName, color, refSopUID, refFrameNum);
                if (ann != null) {
                    result.add(ann);
                }
            }
        }

        log.info("[PR] PR \u2192 Annotation \ubcc0\ud658 \uc644\ub8cc: {} \uac1c", result.size());
        return result;
    }

    /**
     * PresentationState를 AnnotationData 리스트로 변환
     *
     * @param ps 파싱된 PresentationState 객체
     * @return AnnotationData 리스트
     */
    public List<AnnotationData> convertToAnnotationData(PresentationState ps) {
        List<AnnotationData> result = new ArrayList<>();

        if (ps == null) {
            log.debug("[PR] PresentationState\uac00 null\uc785\ub2c8\ub2e4.");
            return result;
        }

        // Same preparation as convert; the colour map is shared instance state, so this call
        // replaces whatever an earlier call built.
        buildLayerColorMap(ps.getLayers());

        for (var ga : ps.getAnnotations()) {
            String layerName = ga.getLayerName();
            int color = getLayerColor(layerName);

            String refSopUID = ga.getReferencedImages().isEmpty() ? null : ga.getReferencedImages().get(0);
            int refFrameNum = ga.getReferencedFrameNumbers().isEmpty() ? 1 : ga.getReferencedFrameNumbers().get(0);

            for (var go : ga.getGraphics()) {
                AnnotationData ann = convertGraphicObjectToData(go, layerName, color, refSopUID, refFrameNum);
                if (ann != null) {
                    result.add(ann);
                }
            }

            for (var to : ga.getTexts()) {
                AnnotationData ann = convertTextObjectToData(to, layerName, color, refSopUID, refFrameNum);
                if (ann != null) {
                    result.add(ann);
                }
            }
        }

        return result;
    }

    /**
     * Layer 색상 맵 구성
     */
    private void buildLayerColorMap(List<GraphicLayer> layers) {
        // Clearing first keeps layers of an earlier state from colouring this one. A repeated
        // layer name keeps the colour of the last layer listed.
        layerColorMap.clear();
        for (GraphicLayer layer : layers) {
            // %06X pads to six upper-case hex digits, e.g. colour 255 becomes #0000FF and 0xFF8000
            // becomes #FF8000.
            String hexColor = String.format("#%06X", layer.getColor());
            layerColorMap.put(layer.getName(), hexColor);
        }
    }

    /**
     * Layer 이름으로 색상 조회 (없으면 노란색)
     */
    private int getLayerColor(String layerName) {
        // Names missing from the map get #FFFF00. substring(1) strips the '#' before parsing, so
        // #FF8000 comes back as 16744448.
        String hexColor = layerColorMap.getOrDefault(layerName, "#FFFF00");
        return Integer.parseInt(hexColor.substring(1), 16);
    }

    /**
     * GraphicObject → Annotation JSON 변환
     */
    private Map<String, Object> convertGraphicObject(GraphicObject go, String layerName, int color,
                                                      String refSopUID, int refFrameNum) {
        Map<String, Object> result = new HashMap<>();
        // Each call draws a fresh random UUID, so converting the same state twice gives different
        // ids.
        result.put("id", UUID.randomUUID().toString());
        result.put("layer", layerName);
        result.put("color", String.format("#%06X", color));
        result.put("filled", go.isFilled());

        // 참조 이미지 정보 추가
        if (refSopUID != null) {
            // Both reference keys are written only when the annotation listed a referenced image;
            // otherwise neither key appears.
            result.put("referencedSOPInstanceUID", refSopUID);
            result.put("referencedFrameNumber", refFrameNum);
        }

        String graphicType = go.getGraphicType();
        float[] graphicData = go.getGraphicData();

        // Fewer than two values cannot form even one point, so the object is dropped with a
        // warning and the partly filled map is discarded.
        if (graphicData == null || graphicData.length < 2) {
            log.warn("[PR] GraphicObject\uc5d0 \ub370\uc774\ud130\uac00 \uc5c6\uc2b5\ub2c8\ub2e4: {}", graphicType);
            return null;
        }

        // Shape-specific coordinates go into this nested map, which is stored under the Data key
        // only once the type is recognised.
        Map<String, Object> data = new HashMap<>();

        // graphicType must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (graphicType) {
            case "POINT":
                result.put("Shape", "POINT");
                // POINT는 Column(x)/Row(y) 순서
                data.put("sx", graphicData[0]);  // X (Column)
                data.put("sy", graphicData[1]);  // Y (Row)
                break;

            case "POLYLINE":
                // convertPolyline sets Shape itself, choosing LINE, RECT or POLYGON from the point
                // count and layout.
                convertPolyline(result, data, graphicData);
                break;

            case "INTERPOLATED":
                result.put("Shape", "FREEHAND");
                // Interpolated curves keep every vertex as a space-separated x,y string; no curve
                // fitting is done here.
                data.put("points", convertPointsToString(graphicData));
                break;

            case "CIRCLE":
                result.put("Shape", "CIRCLE");
                // With fewer than four values the entry still gets Shape CIRCLE, but with an empty
                // Data map.
                if (graphicData.length >= 4) {
                    // DICOM PR CIRCLE: 중심점 + 경계선 위의 한 점
                    // graphicData[0,1] = 중심점 (center)
                    // graphicData[2,3] = 경계선 위의 점 (edge point)
                    float cx = graphicData[0];
                    float cy = graphicData[1];
                    float px = graphicData[2];
                    float py = graphicData[3];

                    // 반지름 계산
                    float radius = (float) Math.sqrt(Math.pow(px - cx, 2) + Math.pow(py - cy, 2));

                    // The radius is the centre-to-edge distance, e.g. centre (10,10) and edge
                    // (13,14) give sqrt(9 + 16) = 5.
                    data.put("scx", cx);
                    data.put("scy", cy);
                    data.put("r", radius);
                }
                break;

            case "ELLIPSE":
                result.put("Shape", "ELLIPSE");
                // Needs both axes' endpoints, eight values; with fewer, Shape is ELLIPSE and Data
                // stays empty.
                if (graphicData.length >= 8) {
                    // DICOM PR ELLIPSE: Major/Minor axis endpoints
                    // Ellipse 중심 계산
                    double cx = (graphicData[0] + graphicData[2]) / 2.0;
                    // The centre is the midpoint of the first axis only; the second axis
                    // contributes just its length.
                    double cy = (graphicData[1] + graphicData[3]) / 2.0;

                    // Major axis (v0-v1)와 Minor axis (v2-v3)로 반지름 계산
                    double majorLen = Math.sqrt(Math.pow(graphicData[2] - graphicData[0], 2) +
                                               Math.pow(graphicData[3] - graphicData[1], 2));
                    double minorLen = Math.sqrt(Math.pow(graphicData[6] - graphicData[4], 2) +
                                               Math.pow(graphicData[7] - graphicData[5], 2));
                    // A major axis that runs more vertically than horizontally is the y radius.
                    boolean vert = Math.abs(graphicData[3] - graphicData[1]) > Math.abs(graphicData[2] - graphicData[0]);
                    // Worked example: endpoints (0,5),(20,5),(10,0),(10,10) give centre (10,5),
                    // first-axis length 20 and second 10. The first axis is horizontal, so rx = 10
                    // and ry = 5.
                    double rx = (vert ? minorLen : majorLen) / 2.0;
                    double ry = (vert ? majorLen : minorLen) / 2.0;

                    // Values are narrowed back to float to match the other shapes' Data entries.
                    data.put("scx", (float) cx);
                    data.put("scy", (float) cy);
                    data.put("srx", (float) rx);
                    data.put("sry", (float) ry);
                }
                break;

            default:
                // Any other type drops the object; the match is exact and case-sensitive.
                log.warn("[PR] \uc54c \uc218 \uc5c6\ub294 GraphicType: {}", graphicType);
                return null;
        }

        result.put("Data", data);
        return result;
    }

    /**
     * POLYLINE 변환 (LINE, RECT, POLYGON 판정)
     */
    private void convertPolyline(Map<String, Object> result, Map<String, Object> data, float[] graphicData) {
        // Integer division ignores a trailing odd value, so five values still count as two points.
        int pointCount = graphicData.length / 2;

        if (pointCount == 2) {
            // LINE: 점 2개
            result.put("Shape", "LINE");
            // Only the first two points are read, even if the array holds one more value.
            data.put("sx1", graphicData[0]);
            data.put("sy1", graphicData[1]);
            data.put("sx2", graphicData[2]);
            data.put("sy2", graphicData[3]);
        }
        else if (pointCount == 5 && isClosedRectangle(graphicData)) {
            // RECT: 점 5개, 5번째가 첫 번째와 동일, 직각
            result.put("Shape", "RECT");
            // The edges are replaced by their min/max corners, so sx1,sy1 holds the smallest x and
            // y and sx2,sy2 the largest, whatever the drawing direction.
            float[] bounds = findBounds(graphicData);
            data.put("sx1", bounds[0]);
            data.put("sy1", bounds[1]);
            data.put("sx2", bounds[2]);
            data.put("sy2", bounds[3]);
        }
        else {
            // POLYGON: 그 외 다각형
            result.put("Shape", "POLYGON");
            // Any other count, including a single point or an open or skewed five-point shape,
            // becomes a polygon of all its points.
            data.put("points", convertPointsToString(graphicData));
        }
    }

    /**
     * Rectangle 판정 (RECT_TOLERANCE 오차 허용)
     */
    private boolean isClosedRectangle(float[] points) {
        // A point count of five can also come from eleven values, which this rejects; the fixed
        // indices below rely on exactly ten.
        if (points.length != 10) {
            return false;
        }

        // 마지막 점이 첫 번째 점과 동일한지 확인
        if (Math.abs(points[0] - points[8]) > RECT_TOLERANCE ||
            Math.abs(points[1] - points[9]) > RECT_TOLERANCE) {
            return false;
        }

        // 직각 확인
        float x0 = points[0], y0 = points[1];
        float x1 = points[2], y1 = points[3];
        float x2 = points[4], y2 = points[5];
        float x3 = points[6], y3 = points[7];

        // 시계방향/반시계방향 모두 체크
        boolean clockwise = Math.abs(y0 - y1) < RECT_TOLERANCE &&
                          Math.abs(x1 - x2) < RECT_TOLERANCE &&
                          Math.abs(y2 - y3) < RECT_TOLERANCE &&
                          Math.abs(x3 - x0) < RECT_TOLERANCE;

        // The first test needs edges horizontal, vertical, horizontal, vertical in that order;
        // this one needs a vertical first edge. E.g. (0,0),(10,0),(10,5),(0,5),(0,0) passes the
        // first, and (0,0),(0,5),(10,5),(10,0),(0,0) the second. A rotated rectangle fails both
        // and becomes a polygon.
        boolean counterClockwise = Math.abs(x0 - x1) < RECT_TOLERANCE &&
                                 Math.abs(y1 - y2) < RECT_TOLERANCE &&
                                 Math.abs(x2 - x3) < RECT_TOLERANCE &&
                                 Math.abs(y3 - y0) < RECT_TOLERANCE;

        // Closure tolerates a gap of exactly 0.5, but each edge needs a difference strictly below
        // 0.5.
        return clockwise || counterClockwise;
    }

    /**
     * Rectangle의 경계 계산
     */
    private float[] findBounds(float[] points) {
        // Starting at the extreme float values lets the first point set all four bounds;
        // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
        // most negative.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        // The closing fifth point repeats the first and does not move the bounds; e.g. the 10 x 5
        // rectangle above gives {0, 0, 10, 5}.
        for (int i = 0; i < points.length; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }

        return new float[]{minX, minY, maxX, maxY};
    }

    /**
     * 좌표 배열을 "x,y x,y" 형식 문자열로 변환
     */
    private String convertPointsToString(float[] points) {
        StringBuilder sb = new StringBuilder();
        // The bound length - 1 stops before a lone trailing value, so [1,2,3,4,5] gives "1.0,2.0
        // 3.0,4.0"; appending a float adds the .0.
        for (int i = 0; i < points.length - 1; i += 2) {
            // A separator goes before every pair except the first, so there is no leading or
            // trailing space.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(points[i]).append(",").append(points[i + 1]);
        }
        return sb.toString();
    }

    /**
     * TextObject → Annotation JSON 변환 (txsize 속성 포함)
     */
    private Map<String, Object> convertTextObject(TextObject to, String layerName, int color,
                                                   String refSopUID, int refFrameNum) {
        Map<String, Object> result = new HashMap<>();
        result.put("id", UUID.randomUUID().toString());
        result.put("Shape", "TEXT");
        result.put("layer", layerName);
        result.put("color", String.format("#%06X", color));

        // 참조 이미지 정보 추가
        if (refSopUID != null) {
            // Both reference keys are written only when a referenced image was listed.
            result.put("referencedSOPInstanceUID", refSopUID);
            result.put("referencedFrameNumber", refFrameNum);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("text", to.getText());
        data.put("sx", to.getAnchorX());
        // Only the y anchor is widened to double; sx keeps whatever type getAnchorX returns.
        data.put("sy", (double)to.getAnchorY());
        data.put("anchorVisible", to.isAnchorVisible());

        // txsize 계산 (imageHeight 기반: 14 × 800 / imageHeight)
        double calculatedTxSize = PR_BASE_FONT_SIZE * 800.0 / currentImageHeight;
        // currentImageHeight is the height last stored by convertToAmObjs, or 800 if none was
        // stored, so through convert alone txsize is 14; a stored height of 1600 would give 7.
        data.put("txsize", calculatedTxSize);

        // Bounding Box 추가
        if (to.hasBoundingBox()) {
            // The bounding-box corners are copied as given, only when the text object reports one;
            // no ordering of the corners is enforced.
            data.put("bboxX1", to.getBoundingBoxX1());
            data.put("bboxY1", to.getBoundingBoxY1());
            data.put("bboxX2", to.getBoundingBoxX2());
            data.put("bboxY2", to.getBoundingBoxY2());
        }

        result.put("Data", data);

        log.debug("[PR] TextObject \ubcc0\ud658: \uc704\uce58 ({}, {})", to.getAnchorX(), to.getAnchorY());
        return result;
    }

    /**
     * GraphicObject → AnnotationData 변환
     */
    private AnnotationData convertGraphicObjectToData(GraphicObject go, String layerName, int color,
                                                       String refSopUID, int refFrameNum) {
        // Fields are set before the data check, but a null return discards the record anyway.
        AnnotationData ann = new AnnotationData();
        ann.setId(UUID.randomUUID().toString());
        ann.setLayerName(layerName);
        ann.setColor(String.format("#%06X", color));
        ann.setFilled(go.isFilled());
        // Unlike the map path, the reference UID is stored even when null, and the frame number is
        // always set.
        ann.setReferencedSOPInstanceUID(refSopUID);
        ann.setReferencedFrameNumber(refFrameNum);

        float[] graphicData = go.getGraphicData();
        // Dropped without the warning the map path logs.
        if (graphicData == null || graphicData.length < 2) {
            return null;
        }

        // 좌표 설정
        List<Double> points = new ArrayList<>();
        // Every raw value is copied in order, so POINT, POLYGON, FREEHAND and CIRCLE keep the full
        // DICOM coordinate list; only RECT and ELLIPSE replace it below.
        for (float f : graphicData) {
            points.add((double) f);
        }
        ann.setPoints(points);

        // Shape 타입 설정 및 Rect 판정
        String graphicType = go.getGraphicType();
        switch (graphicType) {
            case "POINT":
                ann.setShapeType("POINT");
                break;
            case "POLYLINE":
                // Same split as convertPolyline: two points make a line, and a closed axis-aligned
                // five-point outline makes a rectangle.
                int pointCount = graphicData.length / 2;
                if (pointCount == 2) {
                    ann.setShapeType("LINE");
                } else if (pointCount == 5 && isClosedRectangle(graphicData)) {
                    ann.setShapeType("RECT");
                    // Rectangle 경계로 재설정
                    float[] bounds = findBounds(graphicData);
                    // Arrays.asList gives a fixed-size list, so this record's points cannot be
                    // appended to later.
                    ann.setPoints(Arrays.asList((double)bounds[0], (double)bounds[1], (double)bounds[2], (double)bounds[3]));
                } else {
                    ann.setShapeType("POLYGON");
                }
                break;
            case "INTERPOLATED":
                // FREEHAND has no factory mapping here; createAmObjFromData resolves it.
                ann.setShapeType("FREEHAND");
                break;
            case "CIRCLE":
                // The points stay as centre plus edge point; createJsonForShape derives the radius
                // later.
                ann.setShapeType("CIRCLE");
                break;
            case "ELLIPSE":
                ann.setShapeType("ELLIPSE");
                // ELLIPSE: 중심과 반지름 형식으로 좌표 변환 (cx, cy, rx, ry)
                if (graphicData.length >= 8) {
                    double cx = (graphicData[0] + graphicData[2]) / 2.0;
                    double cy = (graphicData[1] + graphicData[3]) / 2.0;
                    double majorLen = Math.sqrt(Math.pow(graphicData[2] - graphicData[0], 2) +
                                               Math.pow(graphicData[3] - graphicData[1], 2));
                    double minorLen = Math.sqrt(Math.pow(graphicData[6] - graphicData[4], 2) +
                                               Math.pow(graphicData[7] - graphicData[5], 2));
                    boolean vert = Math.abs(graphicData[3] - graphicData[1]) > Math.abs(graphicData[2] - graphicData[0]);
                    // The list becomes [cx, cy, rx, ry] with rx along x: when the first axis runs
                    // mostly vertically the lengths swap, so its half-length lands in ry. With
                    // fewer than eight values the raw list stays in place.
                    ann.setPoints(vert ? Arrays.asList(cx, cy, minorLen / 2.0, majorLen / 2.0)
                        : Arrays.asList(cx, cy, majorLen / 2.0, minorLen / 2.0));
                }
                break;
            default:
                log.warn("[PR] \uc54c \uc218 \uc5c6\ub294 GraphicType: {}", graphicType);
                return null;
        }

        return ann;
    }

    /**
     * TextObject → AnnotationData 변환
     */
    private AnnotationData convertTextObjectToData(TextObject to, String layerName, int color,
                                                    String refSopUID, int refFrameNum) {
        AnnotationData ann = new AnnotationData();
        ann.setId(UUID.randomUUID().toString());
        ann.setShapeType("TEXT");
        ann.setLayerName(layerName);
        ann.setColor(String.format("#%06X", color));
        ann.setText(to.getText());
        ann.setReferencedSOPInstanceUID(refSopUID);
        ann.setReferencedFrameNumber(refFrameNum);

        // TextObject는 앵커 위치를 좌표로 사용
        ann.setPoints(Arrays.asList((double) to.getAnchorX(), (double) to.getAnchorY()));

        // The record keeps no text size or bounding box; createJsonForShape computes txsize from
        // the stored image height.
        return ann;
    }

    /**
     * AnnotationData 클래스 (IAmObj 변환용 중간 데이터)
     */
    public static class AnnotationData {
        /**
         * Plain mutable record; getPoints returns the stored list itself, so a caller editing it
         * changes this record.
         */
        private String id;
        private String shapeType;  // POINT, LINE, RECT, POLYGON, FREEHAND, CIRCLE, ELLIPSE, TEXT
        /**
         * The layout depends on shapeType: flat x,y pairs for most shapes, min/max corners for
         * RECT, [cx, cy, rx, ry] for a converted ELLIPSE, and one anchor pair for TEXT.
         */
        private List<Double> points;  // 좌표 리스트
        private String text;  // TEXT 타입용
        private String color;
        private boolean filled;
        private String layerName;
        private String referencedSOPInstanceUID;  // 참조 이미지 SOP Instance UID
        /**
         * Stays 0 until set; both converters here set it, defaulting to 1.
         */
        private int referencedFrameNumber;  // 참조 이미지 프레임 번호

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getShapeType() { return shapeType; }
        public void setShapeType(String shapeType) { this.shapeType = shapeType; }

        public List<Double> getPoints() { return points; }
        public void setPoints(List<Double> points) { this.points = points; }

        public String getText() { return text; }
        public void setText(String text) { this.text = text; }

        public String getColor() { return color; }
        public void setColor(String color) { this.color = color; }

        public boolean isFilled() { return filled; }
        public void setFilled(boolean filled) { this.filled = filled; }

        public String getLayerName() { return layerName; }
        public void setLayerName(String layerName) { this.layerName = layerName; }

        public String getReferencedSOPInstanceUID() { return referencedSOPInstanceUID; }
        public void setReferencedSOPInstanceUID(String uid) { this.referencedSOPInstanceUID = uid; }

        public int getReferencedFrameNumber() { return referencedFrameNumber; }
        public void setReferencedFrameNumber(int frameNumber) { this.referencedFrameNumber = frameNumber; }

        @Override
        public String toString() {
            // Null points print as a count of 0 rather than failing.
            return String.format("AnnotationData{type=%s, points=%d, text='%s'}",
                shapeType, points != null ? points.size() : 0, text);
        }
    }

    /** 현재 이미지 높이 (txsize 변환용) */
    private double currentImageHeight = 800.0;

    /**
     * PresentationState를 IAmObj 기반 Annotation 리스트로 변환 (기본 기준 높이 800)
     * @param ps 파싱된 PresentationState 객체
     * @return IAmObj 리스트
     */
    public List<IAmObj> convertToAmObjs(PresentationState ps) {
        // Uses 800, the reference height, so TEXT objects get the base size 14.
        return convertToAmObjs(ps, 800.0);
    }

    /**
     * PresentationState를 IAmObj 기반 Annotation 리스트로 변환
     *
     * @param ps 파싱된 PresentationState 객체
     * @param imageHeight 이미지 높이 (txsize 변환용, 0 이하이면 기본값 800 사용)
     * @return IAmObj 리스트 (POINT, LINE, RECT, POLYGON, FREEHAND 등)
     */
    public List<IAmObj> convertToAmObjs(PresentationState ps, double imageHeight) {
        List<IAmObj> result = new ArrayList<>();

        // A null state returns before the height is stored, leaving the previous height in place
        // for later text conversions.
        if (ps == null) {
            log.debug("[PR] PresentationState\uac00 null\uc785\ub2c8\ub2e4.");
            return result;
        }

        // 현재 이미지 높이 저장 (txsize 변환에 사용)
        this.currentImageHeight = (imageHeight > 0) ? imageHeight : 800.0;

        // 1단계: PR → AnnotationData 변환
        List<AnnotationData> dataList = convertToAnnotationData(ps);

        // 2단계: AnnotationData → IAmObj 변환
        for (AnnotationData data : dataList) {
            // A record that fails any step of createAmObjFromData is skipped, so the output may be
            // shorter than dataList.
            IAmObj amo = createAmObjFromData(data);
            if (amo != null) {
                // The source is set only on objects that passed fromJson, and each returned object
                // carries AnnotationSource.DICOM_PR.
                amo.setSource(AnnotationSource.DICOM_PR);
                result.add(amo);
            }
        }

        log.info("[PR] PR \u2192 IAmObj \ubcc0\ud658 \uc644\ub8cc: {} \uac1c", result.size());
        return result;
    }


    /**
     * AnnotationData를 IAmObj로 변환
     */
    private IAmObj createAmObjFromData(AnnotationData data) {
        // Every failure below returns null, which the caller treats as skip; only this first check
        // logs nothing.
        if (data == null || data.getShapeType() == null) {
            return null;
        }

        // Shape 타입을 AM_SHAPE으로 변환 (FREEHAND는 POLYLINE으로 처리)
        AmGlobal.AM_SHAPE shape;
        try {
            // valueOf needs an exact constant name and throws IllegalArgumentException otherwise;
            // FREEHAND falls back to POLYLINE only when AM_SHAPE has no constant by that name.
            shape = AmGlobal.AM_SHAPE.valueOf(data.getShapeType());
        } catch (IllegalArgumentException e) {
            if ("FREEHAND".equals(data.getShapeType())) {
                shape = AmGlobal.AM_SHAPE.POLYLINE;
            } else {
                log.warn("[PR] \uc54c \uc218 \uc5c6\ub294 shape \ud0c0\uc785: {}", data.getShapeType());
                return null;
            }
        }

        // IAmObj 생성
        IAmObj amo = AmGlobal.createFactory(shape);
        if (amo == null) {
            log.warn("[PR] IAmObj \uc0dd\uc131 \uc2e4\ud328: shape={}", shape);
            return null;
        }

        // 좌표 데이터 확인
        List<Double> points = data.getPoints();
        // Points are checked only after the factory call, so an object may be created and then
        // discarded.
        if (points == null || points.isEmpty()) {
            log.warn("[PR] \uc88c\ud45c \ub370\uc774\ud130\uac00 \uc5c6\uc2b5\ub2c8\ub2e4: shape={}", shape);
            return null;
        }

        // Shape 타입별 JsonObject 생성
        JsonObject json = createJsonForShape(shape, data);
        if (json == null) {
            log.warn("[PR] JsonObject \uc0dd\uc131 \uc2e4\ud328: shape={}", shape);
            return null;
        }

        // fromJson으로 IAmObj 초기화
        if (!amo.fromJson(json)) {
            log.warn("[PR] fromJson \uc2e4\ud328: shape={}", shape);
            return null;
        }

        return amo;
    }

    /**
     * Shape 타입별 JsonObject 생성
     */
    private JsonObject createJsonForShape(AmGlobal.AM_SHAPE shape, AnnotationData data) {
        JsonObject json = new JsonObject();
        // Written from the AM_SHAPE constant, so FREEHAND records go out as POLYLINE.
        json.addProperty("shape", shape.toString());

        // 색상 설정
        if (data.getColor() != null) {
            // "#FF0000" → "0xFF0000ff" 형식으로 변환 (알파값 추가)
            String colorHex = data.getColor().replace("#", "0x") + "ff";
            // E.g. the default yellow #FFFF00 becomes 0xFFFF00ff; a record with no colour leaves
            // the property out.
            json.addProperty("color", colorHex);
        }

        List<Double> points = data.getPoints();

        switch (shape) {
            case POINT:
                // AmPoint: sx, sy
                if (points.size() >= 2) {
                    // Only the first pair is used, so extra values are ignored; with fewer than
                    // two, the JSON carries only shape and colour.
                    json.addProperty("sx", points.get(0));  // startX
                    json.addProperty("sy", points.get(1));  // startY
                }
                break;

            case LINE:
            // ARROW shares LINE's keys; no record built here carries ARROW.
            case ARROW:
                // AmLine / AmArrow: sx1, sy1, sx2, sy2
                if (points.size() >= 4) {
                    json.addProperty("sx1", points.get(0));
                    json.addProperty("sy1", points.get(1));
                    json.addProperty("sx2", points.get(2));
                    json.addProperty("sy2", points.get(3));
                }
                break;

            case RECT:
                // AmRect: sx1, sy1, sx2, sy2 (findBounds로 구한 경계 좌표)
                if (points.size() >= 4) {
                    // The four values are the findBounds corners stored for RECT records.
                    json.addProperty("sx1", points.get(0));
                    json.addProperty("sy1", points.get(1));
                    json.addProperty("sx2", points.get(2));
                    json.addProperty("sy2", points.get(3));
                }
                break;

            case CIRCLE:
                // AmCircle: scx, scy, r
                if (points.size() >= 4) {
                    // DICOM PR CIRCLE: center(x, y) + edge point(px, py) -> radius
                    double cx = points.get(0);
                    double cy = points.get(1);
                    double px = points.get(2);
                    double py = points.get(3);

                    // 반지름 계산 (edge point 기준)
                    double radius = Math.sqrt(Math.pow(px - cx, 2) + Math.pow(py - cy, 2));

                    // The break inside the if skips the three-value fallback, so a raw
                    // centre-plus-edge list always takes this branch.
                    json.addProperty("scx", cx);
                    json.addProperty("scy", cy);
                    json.addProperty("r", radius);
                    break;
                }

                // 좌표가 이미 [cx, cy, r] 형식인 경우
                if (points.size() >= 3) {
                    // Reached only with exactly three values, read as [cx, cy, r], e.g. [10, 10,
                    // 5]; two values leave no circle keys.
                    json.addProperty("scx", points.get(0));
                    json.addProperty("scy", points.get(1));
                    json.addProperty("r", points.get(2));
                }
                break;

            case ELLIPSE:
                // AmEllipse: scx, scy, srx, sry (convertGraphicObjectToData에서 변환된 좌표 사용)
                if (points.size() >= 4) {
                    // Converted records hold [cx, cy, rx, ry]; an ELLIPSE that had four to seven
                    // raw values kept them unconverted, and its first four are passed through as
                    // centre and radii.
                    json.addProperty("scx", points.get(0));  // 중심 x
                    json.addProperty("scy", points.get(1));  // 중심 y
                    json.addProperty("srx", points.get(2));  // 반지름 x (Major)
                    json.addProperty("sry", points.get(3));  // 반지름 y (Minor)
                }
                break;

            case POLYGON:
            case POLYLINE: {
                // AmPolygon / AmPolyline: points 배열 {x, y}
                JsonArray pointsArray = new JsonArray();
                // Values are read in x,y pairs and a trailing odd value is dropped, e.g.
                // [1,2,3,4,5] yields two points.
                for (int i = 0; i < points.size() - 1; i += 2) {
                    JsonObject pt = new JsonObject();
                    pt.addProperty("x", points.get(i));
                    pt.addProperty("y", points.get(i + 1));
                    pointsArray.add(pt);
                }
                json.add("points", pointsArray);
                break;
            }

            case TEXT: {
                // AmText: sx, sy, text, txsize
                if (points.size() >= 2) {
                    json.addProperty("sx", points.get(0));  // anchorX
                    json.addProperty("sy", points.get(1));  // anchorY
                }
                // A null text leaves the key out rather than writing a JSON null.
                if (data.getText() != null) {
                    json.addProperty("text", data.getText());
                }
                // txsize 계산 (imageHeight 기반: 14 × 800 / imageHeight)
                double calculatedTxSize = PR_BASE_FONT_SIZE * 800.0 / currentImageHeight;
                // With a stored height of 512 this gives 14 × 800 / 512 = 21.875. The height is
                // always positive, because convertToAmObjs replaces non-positive and NaN values
                // with 800.
                json.addProperty("txsize", calculatedTxSize);
                log.debug("[PR] TEXT txsize \uacc4\uc0b0: imageHeight={}, txsize={}", currentImageHeight, calculatedTxSize);
                break;
            }

            default:
                // A shape with no case here produces null, which drops the record.
                log.warn("[PR] \uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 shape \ud0c0\uc785: {}", shape);
                return null;
        }

        return json;
    }

}
