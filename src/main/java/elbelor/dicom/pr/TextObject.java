/*
 * Holds one text annotation: its string, an anchor point with visibility and units, an optional
 * bounding box, justification, and optional color and font size. The four box corners are set only
 * together through setBoundingBox, and whether a box exists is judged from the first corner.
 * Width, height and toString all rely on that pairing. The defaults are a visible anchor, PIXEL
 * units and LEFT justification.
 */
package elbelor.dicom.pr;

/**
 * 表示文本对象（Text Object）
 */
public class TextObject {

    // 文本内容
    private String text;

    // 锚点位置
    private float anchorX;
    private float anchorY;

    // 锚点是否可见
    private boolean anchorVisible = true;

    // 单位（PIXEL 或 DISPLAY）
    private String annotationUnits = "PIXEL";

    // 边界框（可选）
    private Float boundingBoxX1;
    private Float boundingBoxY1;
    private Float boundingBoxX2;
    private Float boundingBoxY2;

    // 水平对齐
    private String horizontalJustification = "LEFT";  // LEFT, RIGHT, CENTER

    // 颜色（可选）
    private Integer color;

    // 字体大小（可选）
    private Float fontSize;

    /**
     * 构造函数
     */
    public TextObject() {
    }

    /**
     * 构造函数
     *
     * @param text 文本内容
     * @param anchorX 锚点 X 坐标
     * @param anchorY 锚点 Y 坐标
     */
    public TextObject(String text, float anchorX, float anchorY) {
        // Leaves the bounding box, color and font size null, and keeps the field defaults for
        // visibility, units and justification.
        this.text = text;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    // ==================== Getters and Setters ====================

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public void setAnchorX(float anchorX) {
        this.anchorX = anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public void setAnchorY(float anchorY) {
        this.anchorY = anchorY;
    }

    public boolean isAnchorVisible() {
        return anchorVisible;
    }

    public void setAnchorVisible(boolean anchorVisible) {
        this.anchorVisible = anchorVisible;
    }

    public String getAnnotationUnits() {
        return annotationUnits;
    }

    public void setAnnotationUnits(String annotationUnits) {
        this.annotationUnits = annotationUnits;
    }

    /**
     * 设置边界框
     *
     * @param x1 左上 X
     * @param y1 左上 Y
     * @param x2 右下 X
     * @param y2 右下 Y
     */
    public void setBoundingBox(float x1, float y1, float x2, float y2) {
        // Sets all four corners at once so that hasBoundingBox can test just one. Values are
        // stored as given and are not reordered when x2 is less than x1.
        this.boundingBoxX1 = x1;
        this.boundingBoxY1 = y1;
        this.boundingBoxX2 = x2;
        this.boundingBoxY2 = y2;
    }

    /**
     * 是否有边界框
     */
    public boolean hasBoundingBox() {
        // Testing X1 alone is enough because setBoundingBox is the only writer of the four
        // corners.
        return boundingBoxX1 != null;
    }

    public Float getBoundingBoxX1() {
        return boundingBoxX1;
    }

    public Float getBoundingBoxY1() {
        return boundingBoxY1;
    }

    public Float getBoundingBoxX2() {
        return boundingBoxX2;
    }

    public Float getBoundingBoxY2() {
        return boundingBoxY2;
    }

    /**
     * 获取边界框宽度
     */
    public float getBoundingBoxWidth() {
        // With no box the result is 0; otherwise it is X2 minus X1. For example, 10 and 50 give
        // 40, and reversed corners give a negative width.
        if (!hasBoundingBox()) return 0;
        return boundingBoxX2 - boundingBoxX1;
    }

    /**
     * 获取边界框高度
     */
    public float getBoundingBoxHeight() {
        if (!hasBoundingBox()) return 0;
        // Same rule as getBoundingBoxWidth, applied to the Y corners.
        return boundingBoxY2 - boundingBoxY1;
    }

    public String getHorizontalJustification() {
        return horizontalJustification;
    }

    public void setHorizontalJustification(String horizontalJustification) {
        this.horizontalJustification = horizontalJustification;
    }

    /**
     * Null means no color has been set.
     */
    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public void setFontSize(Float fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TextObject{");
        // The text is cut to its first 20 characters, and Math.min keeps shorter text whole.
        sb.append("text='").append(text != null ? text.substring(0, Math.min(20, text.length())) : "null").append("'");
        sb.append(", anchor=(").append(anchorX).append(", ").append(anchorY).append(")");
        // The box is printed only when it has been set, so an unset box leaves no null corners in
        // the output.
        if (hasBoundingBox()) {
            sb.append(", bbox=(").append(boundingBoxX1).append(",").append(boundingBoxY1);
            sb.append(" - ").append(boundingBoxX2).append(",").append(boundingBoxY2).append(")");
        }
        sb.append("}");
        return sb.toString();
    }
}
