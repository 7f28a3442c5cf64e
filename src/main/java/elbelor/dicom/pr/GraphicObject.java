package elbelor.dicom.pr;

/**
 * Graphic Object.
 * DICOM State의 Graphic Object 모듈을 표현
 */
public class GraphicObject {

    // Graphic Type
    private String graphicType;

    // 그래픽 기하(geometry)를 나타내기 위한 실수 값 배열
    // POLYLINE/POLYGON: [x1, y1, x2, y2, ...]
    // CIRCLE: [centerX, centerY, pointX, pointY] (원 위의 한 점)
    private float[] graphicData;

    // Filled 플래그 (true면 면이 칠해진 그래픽)
    private boolean filled;

    // 선 두께
    private float lineThickness = 1.0f;

    // 선 패턴
    private int[] linePattern;

    // 색상 값
    private Integer color;

    public GraphicObject() {
    }

    public GraphicObject(String graphicType, float[] graphicData) {
        this.graphicType = graphicType;
        this.graphicData = graphicData;
    }

    public String getGraphicType() {
        return graphicType;
    }

    public void setGraphicType(String graphicType) {
        this.graphicType = graphicType;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this object.
     */
    public float[] getGraphicData() {
        return graphicData;
    }

    public void setGraphicData(float[] graphicData) {
        this.graphicData = graphicData;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public float getLineThickness() {
        return lineThickness;
    }

    public void setLineThickness(float lineThickness) {
        this.lineThickness = lineThickness;
    }

    public int[] getLinePattern() {
        return linePattern;
    }

    public void setLinePattern(int[] linePattern) {
        this.linePattern = linePattern;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    /**
     * Geometry에서 포인트 개수 가져오기
     */
    public int getPointCount() {
        // Two floats per point, with an odd trailing value ignored: 5 values give 2 points.
        return graphicData != null ? graphicData.length / 2 : 0;
    }

    /**
     * Geometry에서 주어진 인덱스의 X 좌표 가져오기
     */
    public float getPointX(int index) {
        // Only the X slot is checked, so with 5 values getPointX(2) returns the last value while
        // getPointY(2) throws. Negative indexes fail at the array access with the same exception
        // type.
        if (graphicData != null && index * 2 < graphicData.length) {
            return graphicData[index * 2];
        }
        throw new ArrayIndexOutOfBoundsException("Invalid point index: " + index);
    }

    /**
     * Geometry에서 주어진 인덱스의 Y 좌표 가져오기
     */
    public float getPointY(int index) {
        if (graphicData != null && index * 2 + 1 < graphicData.length) {
            return graphicData[index * 2 + 1];
        }
        throw new ArrayIndexOutOfBoundsException("Invalid point index: " + index);
    }

    /**
     * CIRCLE 또는 ELLIPSE의 Center X 좌표 가져오기
     */
    public float getCenterX() {
        // ELLIPSE uses the first point as its center just like CIRCLE; any other type, including
        // null, throws.
        if ("CIRCLE".equals(graphicType) || "ELLIPSE".equals(graphicType)) {
            return getPointX(0);
        }
        throw new IllegalStateException("Not a CIRCLE or ELLIPSE type");
    }

    /**
     * CIRCLE 또는 ELLIPSE의 Center Y 좌표 가져오기
     */
    public float getCenterY() {
        if ("CIRCLE".equals(graphicType) || "ELLIPSE".equals(graphicType)) {
            return getPointY(0);
        }
        throw new IllegalStateException("Not a CIRCLE or ELLIPSE type");
    }

    /**
     * CIRCLE의 Radius 가져오기
     */
    public float getRadius() {
        if ("CIRCLE".equals(graphicType)) {
            // Radius is the distance from the first point (center) to the second (a point on the
            // circle): center (0,0) and point (3,4) give 5. Values after the second point are
            // ignored.
            if (getPointCount() >= 2) {
                float cx = getPointX(0);
                float cy = getPointY(0);
                float px = getPointX(1);
                float py = getPointY(1);
                return (float) Math.sqrt(Math.pow(px - cx, 2) + Math.pow(py - cy, 2));
            }
            throw new IllegalStateException("Insufficient data for CIRCLE");
        }
        throw new IllegalStateException("Not a CIRCLE type");
    }

    /**
     * POLYLINE이 닫혀있는지 확인 (첫 점과 마지막 점이 일치하는지)
     */
    public boolean isClosed() {
        // Only a POLYLINE with at least three points can count as closed; POLYGON and shorter
        // lines always report false.
        if ("POLYLINE".equals(graphicType) && getPointCount() >= 3) {
            // 첫 번째 점과 마지막 점 비교
            int lastIdx = getPointCount() - 1;
            float firstX = getPointX(0);
            float firstY = getPointY(0);
            float lastX = getPointX(lastIdx);
            float lastY = getPointY(lastIdx);
            // Each coordinate must differ by less than 0.001, so endpoints that differ only by
            // float rounding still count as closed.
            return Math.abs(firstX - lastX) < 0.001 && Math.abs(firstY - lastY) < 0.001;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("GraphicObject{type='%s', points=%d, filled=%s, thickness=%.1f}",
                graphicType, getPointCount(), filled, lineThickness);
    }
}
