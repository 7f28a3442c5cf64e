/*
 * Draws an ellipse annotation on a JavaFX overlay Pane, with four square resize handles at its
 * left, top, right and bottom extremes. attach adds the outline and handles to a pane. select(x,y)
 * tests the handles first and then the bounding box, and records either a handle index or a drag
 * offset that move then uses to resize or translate the shape. Two coordinate sets are kept:
 * display center and radii drawn in the pane, and source values that resetSourceCoordinates and
 * resetDestCoordinates convert through a Viewport's zoom and quarter-turn rotation. toJson writes
 * only the source geometry, so a loaded shape needs resetDestCoordinates before its display
 * position means anything.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;

public class AmEllipse implements IAmObj {

    /**
     * Side length of each square handle in pixels; positioning code subtracts a hard-coded 5, half
     * of this, to center a handle on its point.
     */
    private final double handleWidth = 10;

    /**
     * Indexed 0 left, 1 top, 2 right, 3 bottom; move swaps entries so each index keeps naming its
     * side even after a handle is dragged past the center.
     */
    private final List<Rectangle> handlePoints = new ArrayList<>();

    /**
     * Style defaults are read from the AmGlobal singleton once, when the object is created.
     */
    private Color color = AmGlobal.getInstance().getAmColor();
    private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
    private double lineWidth = AmGlobal.getInstance().getAmLineWidth();

    private boolean selected = false;
    private String name = "";
    /**
     * setFromIView, setSource and fromJson keep this true exactly when source is IVIEW_FILE.
     */
    private Boolean fromIView = false;
    private AnnotationSource source = AnnotationSource.USER_DRAWN;

    /**
     * attach replaces this with a new Ellipse and reapplies color, lineWidth and lineStyle from
     * the fields, so style set before attach still takes effect.
     */
    private Ellipse ellipse = new Ellipse();

    // Draw Coord.
    private double cx = 0;         // Center Point X
    /**
     * cx, cy, rx and ry are display coordinates in the overlay pane, the values move, select and
     * the handles work in.
     */
    private double cy = 0;         // Center Point Y

    private double rx = 0;         // H radius
    private double ry = 0;         // V radius

    /**
     * Offset from the center to the press point, set by select(x,y) so a drag keeps the grabbed
     * point under the cursor: center 100 pressed at 120 gives offset 20, and moving to 150 puts
     * the center at 130.
     */
    private double moveOffsetX = 0;
    private double moveOffsetY = 0;

    /**
     * -1 means no handle is grabbed, so move translates the whole shape instead of resizing.
     */
    private int selectedHandleIndex = -1; // 0 1 2 3 corresponding to the rectangle on the circle (left, top, right, bottom)

    private Pane overlayPane = null;
    /**
     * True while the outline and handles are children of overlayPane; detach and reattach check it
     * so nodes are not removed or added twice.
     */
    private boolean attached = false;

    // Source
    private double sourceCenterX = 0;  // source center x
    /**
     * Source values are set by setSourceData, resetSourceCoordinates or fromJson, and are the only
     * geometry toJson saves.
     */
    private double sourceCenterY = 0;  // source center y

    private double sourceRadiusX = 0;  // source ellipse radius x - destination radius divided by zoom
    private double sourceRadiusY = 0;  // source ellipse radius y - destination radius divided by zoom

    /**
     * Returned by getZoomRate; the drawing code here reads zoom from the Viewport instead.
     */
    private double textUnitScale = 1;

    /**
     * Stored for callers through the interface; no other code in this class reads it.
     */
    private double pixelSpaceScale = 1;

    private double aspectRatio = 1;

    /**
     * Creates the four 10 by 10 handles; they have no position and no pane until attach.
     */
    public AmEllipse() {
        for (int i = 0; i < 4; i++) {
            Rectangle hdpt = new Rectangle();
            hdpt.setWidth(handleWidth);
            hdpt.setHeight(handleWidth);
            handlePoints.add(hdpt);
        }
    }

    @Override
    public AmGlobal.AM_SHAPE getShapeType() {
        return AmGlobal.AM_SHAPE.ELLIPSE;
    }

    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle() {
        return lineStyle;
    }

    /**
     * 선의 스타일을 설정
     *
     * @param lnstyle
     */
    @Override
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle) {
        // The dash array is cleared first so a new pattern replaces the old one rather than being
        // appended to it; the pattern depends on the current lineWidth.
        lineStyle = lnstyle;
        if (lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
            ellipse.getStrokeDashArray().clear();
        } else {
            ellipse.getStrokeDashArray().clear();
            ellipse.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, this.lineWidth));
        }
    }

    @Override
    public double getLineWidth() {
        return lineWidth;
    }

    @Override
    public void setLineWidth(double width) {
        // Handle strokes stay at width 1 whatever the outline width; the dash pattern is not
        // recomputed here, so fromJson calls setLineStyle afterwards.
        lineWidth = width;
        ellipse.setStrokeWidth(lineWidth);
        for (Rectangle rc : handlePoints) {
            rc.setStrokeWidth(1);
        }
    }

    @Override
    public Color getColor() {
        return color;
    }

    /**
     * 그리는 펜에 사용될 색상 지정
     *
     * @param c (javafx.scene.paint.Color)
     */
    @Override
    public void setColor(Color c) {
        // Outline and handles are left unfilled, so only their strokes show.
        this.color = c;
        ellipse.setStroke(c);
        ellipse.setFill(null);
        for (Rectangle rc : handlePoints) {
            rc.setStroke(c);
            rc.setFill(null);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Deprecated
    public Boolean fromIView() {
        return fromIView;
    }

    @Override
    @Deprecated
    public void setFromIView(Boolean fromiview) {
        // A null argument counts as false and maps to USER_DRAWN.
        this.fromIView = fromiview;
        // Sync with enum for backward compatibility
        if (fromiview != null && fromiview) {
            source = AnnotationSource.IVIEW_FILE;
        } else {
            source = AnnotationSource.USER_DRAWN;
        }
    }

    @Override
    public AnnotationSource getSource() {
        return source;
    }

    @Override
    public void setSource(AnnotationSource source) {
        this.source = source;
        // Sync with boolean for backward compatibility
        this.fromIView = (source == AnnotationSource.IVIEW_FILE);
    }

    /**
     * 원의 중심좌표 X
     *
     * @return
     */
    public double getCx() {
        return this.cx;
    }

    /**
     * 원의 중심좌표 Y
     *
     * @return
     */
    public double getCy() {
        return this.cy;
    }

    /**
     * 반지름 길이 RX
     *
     * @return
     */
    public double getRx() {
        return this.rx;
    }

    /**
     * 반지름 길이 RY
     *
     * @return
     */
    public double getRy() {
        return this.ry;
    }

    /**
     * Source 좌표계 중심점
     */
    public Point getSourceCenterPt() {
        return new Point(sourceCenterX, sourceCenterY);
    }

    /**
     * Source 좌표계 반지름 RX
     */
    public double getSourceRadiusX() {
        return sourceRadiusX;
    }

    /**
     * Source 좌표계 반지름 RY
     */
    public double getSourceRadiusY() {
        return sourceRadiusY;
    }

    /**
     * Source 좌표계 중심 및 반지름 세팅
     *
     * @param cx 양수
     * @param cy 양수
     * @param rx 양수
     * @param ry 양수
     */
    public void setSourceData(double cx, double cy, double rx, double ry) {
        // Only stores the values; the drawn ellipse does not change until resetDestCoordinates
        // converts them.
        this.sourceCenterX = cx;
        this.sourceCenterY = cy;
        this.sourceRadiusX = rx;
        this.sourceRadiusY = ry;
    }

    @Override
    public double getZoomRate() {
        return textUnitScale;
    }

    @Override
    public void setZoomRate(double scaleMult) {
        this.textUnitScale = scaleMult;
    }

    @Override
    public double getPixelSpaceScale() {
        return pixelSpaceScale;
    }

    @Override
    public void setPixelSpaceScale(double pixelSpaceScale) {
        this.pixelSpaceScale = pixelSpaceScale;
    }

    @Override
    public double getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void setAspectRatio(double ratio) {
        this.aspectRatio = ratio;
    }

    /**
     * 지정된 Pane &amp; 좌표로 초기화
     *
     * @param overlayPane
     * @param cx          기댓값 양수
     * @param cy          기댓값 양수
     * @param rx          기댓값 양수
     * @param ry          기댓값 양수
     */
    public void attach(Pane overlayPane, double cx, double cy, double rx, double ry) {
        // Handles are added before the ellipse, so the outline draws over them. Each handle's
        // top-left sits 5 pixels up and left of its extreme point: cx=100, rx=40 puts handle 0 at
        // x=55, covering 55 to 65 around x=60.
        this.overlayPane = overlayPane;

        this.cx = cx;
        this.cy = cy;
        this.rx = rx;
        this.ry = ry;

        // 크기변경을 위한 Handle Point 생성
        handlePoints.get(0).setStrokeWidth(1);
        handlePoints.get(0).setStroke(color);
        handlePoints.get(0).setFill(null);
        handlePoints.get(0).setX(cx - rx - 5);
        handlePoints.get(0).setY(cy - 5);
        handlePoints.get(0).setWidth(handleWidth);
        handlePoints.get(0).setHeight(handleWidth);
        overlayPane.getChildren().add((Node) handlePoints.get(0));

        handlePoints.get(1).setStrokeWidth(1);
        handlePoints.get(1).setStroke(color);
        handlePoints.get(1).setFill(null);
        handlePoints.get(1).setX(cx - 5);
        handlePoints.get(1).setY(cy - ry - 5);
        handlePoints.get(1).setWidth(handleWidth);
        handlePoints.get(1).setHeight(handleWidth);
        overlayPane.getChildren().add((Node) handlePoints.get(1));

        handlePoints.get(2).setStrokeWidth(1);
        handlePoints.get(2).setStroke(color);
        handlePoints.get(2).setFill(null);
        handlePoints.get(2).setX(cx + rx - 5);
        handlePoints.get(2).setY(cy - 5);
        handlePoints.get(2).setWidth(handleWidth);
        handlePoints.get(2).setHeight(handleWidth);
        overlayPane.getChildren().add((Node) handlePoints.get(2));

        handlePoints.get(3).setStrokeWidth(1);
        handlePoints.get(3).setStroke(color);
        handlePoints.get(3).setFill(null);
        handlePoints.get(3).setX(cx - 5);
        handlePoints.get(3).setY(cy + ry - 5);
        handlePoints.get(3).setWidth(handleWidth);
        handlePoints.get(3).setHeight(handleWidth);
        overlayPane.getChildren().add((Node) handlePoints.get(3));

        // Ellipse 윤곽선 추가
        ellipse = new Ellipse();
        ellipse.setCenterX(cx);
        ellipse.setCenterY(cy);
        ellipse.setRadiusX(rx);
        ellipse.setRadiusY(ry);
        ellipse.setStrokeWidth(lineWidth);
        if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
            ellipse.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, this.lineWidth));
        }
        ellipse.setStroke(color);
        ellipse.setFill(null);
        overlayPane.getChildren().add(ellipse);

        attached = true;
    }

    @Override
    public void reattach(Pane overlayPane) {
        // Moving to a different pane first removes the nodes from the old pane.
        if (attached && this.overlayPane != overlayPane) {
            detach();
        }
        this.overlayPane = overlayPane;
        if (!attached) {

            // If the pane already holds this ellipse while the flag says detached, the flag is
            // forced true so detach removes the existing nodes before they are added again,
            // avoiding duplicate children.
            if (overlayPane.getChildren().contains(ellipse)) {
                attached = true;
                detach();
            }

            // Unlike attach, the outline is added before the handles here, so the handles draw on
            // top.
            overlayPane.getChildren().add(ellipse);
            for (Rectangle rc : handlePoints) {
                overlayPane.getChildren().add(rc);
            }
        }
        attached = true;
    }

    @Override
    public void detach() {
        // Nodes are removed only when attached; otherwise the call just clears the flag.
        if (attached) {
            overlayPane.getChildren().remove(ellipse);
            for (Rectangle rc : handlePoints) {
                overlayPane.getChildren().remove(rc);
            }
        }
        attached = false;
    }

    /**
     * 마우스 이벤트에 따라 이동
     *
     * @param x 기댓값 양수
     * @param y 기댓값 양수
     */
    @Override
    public void move(double x, double y) {
        // A grabbed handle changes one radius to the distance from the fixed center to the cursor
        // and mirrors the opposite handle; with no handle, the whole shape translates.
        if (selectedHandleIndex > -1) {
            Rectangle hdpt = handlePoints.get(selectedHandleIndex);
            if (selectedHandleIndex == 0) {
                // Example: cx=100, dragging the left handle to x=70 gives rx=30, and the right
                // handle moves to x=125.
                rx = Math.abs(cx - x);
                hdpt.setX(x - 5);

                // Once the left handle's x (cursor minus 5) passes the center, the left and right
                // entries are swapped and the selection follows, so index 0 still means the left
                // side as the drag continues.
                if (hdpt.getX() > cx) {  // 왼쪽 핸들 좌표가 중심보다 크다면 좌우 포인트 교체
                    Collections.swap(handlePoints, 0, 2);
                    selectedHandleIndex = 2;
                }
                // Without a swap this mirrors the opposite handle to the new radius; after a swap
                // index 2 is the dragged handle, and cx + rx - 5 equals its own x - 5.
                handlePoints.get(2).setX(cx + rx - 5);
            } else if (selectedHandleIndex == 1) {
                ry = Math.abs(cy - y);
                hdpt.setY(y - 5);

                // Same crossing rule on the vertical axis: top and bottom entries swap once the
                // top handle's y passes cy.
                if (hdpt.getY() > cy) {  // 윗쪽 핸들 좌표가 중심보다 크다면 상하 포인트 교체
                    Collections.swap(handlePoints, 1, 3);
                    selectedHandleIndex = 3;
                }
                handlePoints.get(3).setY(cy + ry - 5);
            } else if (selectedHandleIndex == 2) {
                rx = Math.abs(cx - x);
                hdpt.setX(x - 5);

                // The right handle swaps with the left as soon as the raw cursor x is below the
                // center.
                if (x < cx) {  // 오른쪽 핸들 좌표가 중심보다 작다면 좌우 포인트 교체
                    Collections.swap(handlePoints, 2, 0);
                    selectedHandleIndex = 0;
                }
                handlePoints.get(0).setX(cx - rx - 5);
            } else if (selectedHandleIndex == 3) {
                ry = Math.abs(cy - y);
                hdpt.setY(y - 5);

                if (y < cy) {  // 아랫쪽 핸들 좌표가 중심보다 작다면 상하 포인트 교체
                    Collections.swap(handlePoints, 3, 1);
                    selectedHandleIndex = 1;
                }
                handlePoints.get(1).setY(cy - ry - 5);
            }

            // Only the radii change during a resize; the center stays where it was.
            ellipse.setRadiusX(rx);
            ellipse.setRadiusY(ry);

        } else {
            // The stored press offset keeps the grabbed point under the cursor during translation.
            this.cx = x - moveOffsetX;
            this.cy = y - moveOffsetY;

            ellipse.setCenterX(cx);
            ellipse.setCenterY(cy);

            // All four handles are recomputed from the new center with the usual 5-pixel offset.
            handlePoints.get(0).setX(cx - rx - 5);
            handlePoints.get(0).setY(cy - 5);

            handlePoints.get(1).setX(cx - 5);
            handlePoints.get(1).setY(cy - ry - 5);

            handlePoints.get(2).setX(cx + rx - 5);
            handlePoints.get(2).setY(cy - 5);

            handlePoints.get(3).setX(cx - 5);
            handlePoints.get(3).setY(cy + ry - 5);
        }
    }

    /**
     * 그리기 객체 보임
     */
    @Override
    public void show() {
        // Only the outline is made visible; the handles reappear through select.
        ellipse.setVisible(true);
    }

    /**
     * 그리기 객체 숨김
     */
    @Override
    public void hide() {
        ellipse.setVisible(false);
        for (Rectangle rc : handlePoints) {
            rc.setVisible(false);
        }
    }

    /**
     * 그리기 선택을 표시
     */
    @Override
    public void select() {
        // Only marks the shape selected and shows the handles; the glow and thicker stroke appear
        // when updateSelection runs.
        for (Rectangle rc : handlePoints) {
            rc.setVisible(true);
        }
        selected = true;
    }

    /**
     * 선택이 그리기 객체 내부에 있는지 여부를 반환
     *
     * @param x 양수, 내부
     * @param y 양수, 내부
     * @return 그리기에 마우스 시작 이벤트가 포함되어 있으면 true를 반환합니다.
     */
    @Override
    public boolean select(double x, double y) {
        // Clearing the index first means a miss leaves no handle grabbed; a detached shape never
        // matches.
        selectedHandleIndex = -1;
        if (!attached) {
            return false;
        }

        boolean b = false;
        int n = 0;
        for (Rectangle rc : handlePoints) {
            // Each handle's hit box reaches 5 pixels beyond its rectangle up and left: a handle at
            // x=55 with width 10 accepts x from 50 to 65. The first matching handle in list order
            // wins.
            if (x >= rc.getX() - 5 && y >= rc.getY() - 5 && x <= rc.getX() + rc.getWidth()
                    && y <= rc.getY()
                    + rc.getHeight()) {
                selectedHandleIndex = n;
                break;
            }
            n++;
        }
        if (selectedHandleIndex > -1) {
            b = true;
        } else if (x >= (cx - rx) && x <= (cx + rx) && y >= (cy - ry) && y <= (cy + ry)) {
            moveOffsetX = x - cx;
            moveOffsetY = y - cy;
            b = true;
        }

        if (b) {
            this.select();
        }
        return b;
    }

    /**
     * 그리기 선택을 취소
     */
    @Override
    public void deselect() {
        // Clears the grab state so the next move does not reuse an old handle index or offset.
        selectedHandleIndex = -1;
        moveOffsetX = 0;
        moveOffsetY = 0;
        for (Rectangle rc : handlePoints) {
            rc.setVisible(false);
        }
        selected = false;
    }

    @Override
    public void updateSelection() {
        // When selected, the outline is drawn at twice the line width with a glow on outline and
        // handles, so width 3 shows as 6; the dash pattern stays the one computed for the base
        // width.
        if (selected) {
            ellipse.setStrokeWidth(lineWidth * 2);

            Effect effect = AmGeometryUtil.getSelectionEffect();

            ellipse.setEffect(effect);
            for (Rectangle rc : handlePoints) {
                rc.setEffect(effect);
            }
        } else {
            ellipse.setStrokeWidth(lineWidth);
            ellipse.setEffect(null);
            for (Rectangle rc : handlePoints) {
                rc.setEffect(null);
            }
        }
    }

    /**
     * destination 좌표값을 source 좌표값으로 재정렬
     */
    @Override
    public void resetSourceCoordinates(Viewport viewport) {
        // The display center maps through dst2src, and the radii are divided by zoom. On an odd
        // quarter-turn count the display horizontal axis is the source vertical axis, so the radii
        // swap: zoom 2, one turn, rx=40, ry=20 gives sourceRadiusX=10, sourceRadiusY=20.
        Point s = viewport.dst2src(cx, cy, viewport.getRotate90Count());
        this.sourceCenterX = s.x;
        this.sourceCenterY = s.y;

        double z = viewport.getZoomRate();
        if (viewport.getRotate90Count() % 2 == 0) {
            this.sourceRadiusX = rx / z;
            this.sourceRadiusY = ry / z;
        } else {
            this.sourceRadiusX = ry / z;
            this.sourceRadiusY = rx / z;
        }
    }

    /**
     * source 좌표값을 destination 좌표값으로 재정렬
     */
    @Override
    public void resetDestCoordinates(Viewport viewport, double zoomRate) {
        // Reverses resetSourceCoordinates using the viewport's zoom and rotation: source radii 10
        // and 20 at zoom 2 with one turn give rx=40, ry=20 again.
        Point dc = viewport.src2dst(sourceCenterX, sourceCenterY, viewport.getRotate90Count());
        this.cx = dc.x;
        this.cy = dc.y;

        double zm = viewport.getZoomRate();
        if (viewport.getRotate90Count() % 2 == 0) {
            this.rx = sourceRadiusX * zm;
            this.ry = sourceRadiusY * zm;
        } else {
            this.rx = sourceRadiusY * zm;
            this.ry = sourceRadiusX * zm;
        }

        // Both the outline and the handles are updated so they stay aligned with the new geometry.
        ellipse.setCenterX(cx);
        ellipse.setCenterY(cy);
        ellipse.setRadiusX(rx);
        ellipse.setRadiusY(ry);

        handlePoints.get(0).setX(cx - rx - 5);
        handlePoints.get(0).setY(cy - 5);

        handlePoints.get(1).setX(cx - 5);
        handlePoints.get(1).setY(cy - ry - 5);

        handlePoints.get(2).setX(cx + rx - 5);
        handlePoints.get(2).setY(cy - 5);

        handlePoints.get(3).setX(cx - 5);
        handlePoints.get(3).setY(cy + ry - 5);
    }

    // Json converter ------------------------------------------------------------

    @Override
    public JsonObject toJson() {
        // Saves the style, the color's string form and the source geometry only; display
        // coordinates are not written and must be rebuilt after loading.
        JsonObject objData = new JsonObject();
        objData.addProperty("shape", getShapeType().toString());
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        objData.addProperty("color", getColor().toString());
        Point p = getSourceCenterPt();
        double sourceRadiusX = getSourceRadiusX();
        double sourceRadiusY = getSourceRadiusY();
        objData.addProperty("scx", p.x);
        objData.addProperty("scy", p.y);
        objData.addProperty("srx", sourceRadiusX);
        objData.addProperty("sry", sourceRadiusY);
        objData.addProperty("source", source.getValue());
        return objData;
    }

    @Override
    public boolean fromJson(JsonObject data) {
        // Rejects null data, a missing shape key, or any shape other than ELLIPSE; an unknown
        // shape name makes valueOf throw, and that is caught as a rejection.
        if (data == null) {
            return false;
        }

        if (!data.has("shape")) {
            return false;
        }

        try {
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if (shape != this.getShapeType()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        if (data.has("lnstyle")) {
            AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
            if (linestyle != null) {
                this.setLineStyle(linestyle);
            }
        }

        if (data.has("lnwidth")) {
            try {
                this.setLineWidth(data.get("lnwidth").getAsDouble());
                // Reapplying the current style recomputes the dash pattern for the new width,
                // which setLineWidth alone does not do.
                this.setLineStyle(this.lineStyle);
            } catch (NumberFormatException | UnsupportedOperationException e) {
            }
        }

        if (data.has("color")) {
            String scolor = data.get("color").getAsString();
            // Turns the "0x" hex prefix that toJson writes into the "#" form before parsing the
            // color.
            scolor = scolor.replace("0x", "#");
            Color color = Color.valueOf(scolor);
            if (color != null) {
                this.setColor(color);
            }
        }

        // Source geometry changes only when all four keys are present; otherwise the previous
        // values stay.
        if (data.has("scx") && data.has("scy") && data.has("srx") && data.has("sry")) {
            double sourceCenterX = data.get("scx").getAsDouble();
            double sourceCenterY = data.get("scy").getAsDouble();
            double sourceRadiusX = data.get("srx").getAsDouble();
            double sourceRadiusY = data.get("sry").getAsDouble();
            this.setSourceData(sourceCenterX, sourceCenterY, sourceRadiusX, sourceRadiusY);
        }

        // Parse source attribute
        if (data.has("source")) {
            // fromIView is recomputed from the parsed value so both fields stay in step.
            String sourceStr = data.get("source").getAsString();
            this.source = AnnotationSource.fromString(sourceStr);
            // Sync with boolean for backward compatibility
            this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
        } else {
            // Default to USER_DRAWN if no source specified
            this.source = AnnotationSource.USER_DRAWN;
        }

        // Returns true even when optional keys were absent; the display position still comes only
        // from resetDestCoordinates.
        return true;
    }

}
