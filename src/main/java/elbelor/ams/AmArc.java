package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;

/**
 * elbelor.ams.AmArc is a class that represents an IViewer annotation shape arc.
 */
public class AmArc implements IAmObj {

    // line1, line2: lines of angle
    private final Line line1 = new Line();
    private final Line line2 = new Line();

    // first endpoint handle
    private final AmPoint handlePoint1 = new AmPoint();

    // second endpoint handle
    private final AmPoint handlePoint2 = new AmPoint();

    // measure text
    private final Text angleText = new Text();

    // end point
    protected AmGlobal.AM_POINT_STYLE pointStyle
            = AmGlobal.getInstance().getAmPointStyle();

    // offset base
    protected double offsetBaseCx = 0.0;
    protected double offsetBaseCy = 0.0;
    protected double offsetBaseLx1 = 0.0;
    protected double offsetBaseLy1 = 0.0;
    protected double offsetBaseLx2 = 0.0;
    protected double offsetBaseLy2 = 0.0;

    private Color color = AmGlobal.getInstance().getAmColor();
    private AmGlobal.AM_LINE_STYLE lineStyle
            = AmGlobal.getInstance().getAmLineStyle();
    private double lineWidth = AmGlobal.getInstance().getAmLineWidth();
    private boolean selected = false;
    private String name = "";

    private Arc arc = new Arc();

    private hitTest hit = hitTest.none;     // selected obj

    // source coordinates
    private double sourceCenterX = 0.0;
    private double sourceCenterY = 0.0;
    private double sourceX1 = 0.0;
    private double sourceY1 = 0.0;
    private double sourceX2 = 0.0;
    private double sourceY2 = 0.0;

    // destination coordinates
    private double cx = 0.0;
    private double cy = 0.0;
    private double lx1 = 0.0;
    private double ly1 = 0.0;
    private double lx2 = 0.0;
    private double ly2 = 0.0;

    private double zoomRate = 1.0;

    private double pixelSpaceScale = 1.0;
    private double aspectRatio = 1.0;

    // Set the indicator whether the object data is from iViewer file or not.
    private Boolean fromIView = false;

    // Source of this annotation
    private AnnotationSource source = AnnotationSource.USER_DRAWN;

    // Overlay (Pane) where the component drawn
    private Pane overlayPane = null;

    // Indicate the data and the component related with the overlay is set or not.
    private boolean attached = false;

    /**
     * Get the shape type as ANG.
     */
    @Override
    public AmGlobal.AM_SHAPE getShapeType() {
        return AmGlobal.AM_SHAPE.ANG;
    }

    /**
     * Get line style.
     */
    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle() {
        return lineStyle;
    }

    /**
     * Set line style.
     *
     * @param lnstyle the new line style
     */
    @Override
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle) {
        lineStyle = lnstyle;
        if (lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
            arc.getStrokeDashArray().clear();
            line1.getStrokeDashArray().clear();
            line2.getStrokeDashArray().clear();
        } else {
            // Dash lengths are computed from the current lineWidth. A later width change alone
            // does not rescale them.
            arc.getStrokeDashArray()
                    .setAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
            line1.getStrokeDashArray()
                    .setAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
            line2.getStrokeDashArray()
                    .setAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
        }
    }

    /**
     * Get line width.
     */
    @Override
    public double getLineWidth() {
        return lineWidth;
    }

    /**
     * Set arc line width.
     */
    @Override
    public void setLineWidth(double width) {
        lineWidth = width;
        arc.setStrokeWidth(lineWidth);
        line1.setStrokeWidth(lineWidth);
        line2.setStrokeWidth(lineWidth);
    }

    /**
     * Get arc color.
     *
     * @return the color of arc
     */
    @Override
    public Color getColor() {
        return color;
    }

    /**
     * Set arc color.
     *
     * @param c the new arc color
     */
    @Override
    public void setColor(Color c) {
        color = c;
        arc.setStroke(color);
        line1.setStroke(color);
        line2.setStroke(color);
        handlePoint1.setColor(c);
        handlePoint2.setColor(c);
        angleText.setStroke(color);
        // The fill is cleared again here so that a color change never leaves the arc filled.
        arc.setFill(null);
    }

    /**
     * Get the name of arc.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the name of arc.
     *
     * @param name the name of this arc
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get source center coordinates of arc.
     */
    public Point getSourceArcCenterPt() {
        return new Point(sourceCenterX, sourceCenterY);
    }

    /**
     * Get source end coordinates of line1.
     */
    public Point getSourceLine1EndPt() {
        return new Point(sourceX1, sourceY1);
    }

    /**
     * Get source end coordinates of line2.
     */
    public Point getSourceLine2EndPt() {
        return new Point(sourceX2, sourceY2);
    }

    /**
     * Set source coordinates data.
     *
     * @param cx the center x coordinate of arc
     * @param cy the center y coordinate of arc
     * @param x1 the end x coordinate of line 1
     * @param y1 the end y coordinate of line 1
     * @param x2 the end x coordinate of line 2
     * @param y2 the end y coordinate of line 2
     */
    public void setSourceData(
            double cx, double cy,
            double x1, double y1,
            double x2, double y2
    ) {
        sourceCenterX = cx;
        sourceCenterY = cy;
        sourceX1 = x1;
        sourceY1 = y1;
        sourceX2 = x2;
        sourceY2 = y2;

        // handles
        handlePoint1.setSourceData(x1, y1);
        handlePoint2.setSourceData(x2, y2);
    }

    /**
     * Set destination coordinates data.
     *
     * @param cx the center x coordinate of arc
     * @param cy the center y coordinate of arc
     * @param x1 the end x coordinate of line 1
     * @param y1 the end y coordinate of line 1
     * @param x2 the end x coordinate of line 2
     * @param y2 the end y coordinate of line 2
     * @param vp the current viewport
     */
    public void setDestData(
            double cx, double cy,
            double x1, double y1,
            double x2, double y2,
            Viewport vp
    ) {
        this.cx = cx;
        this.cy = cy;
        this.lx1 = x1;
        this.ly1 = y1;
        this.lx2 = x2;
        this.ly2 = y2;
        arc.setCenterX(cx);
        arc.setCenterY(cy);
        line1.setEndX(x1);
        line1.setEndY(y1);
        line2.setEndX(x2);
        line2.setEndY(y2);

        // resets source coordinates according to the given destination coordinates
        resetSourceCoordinates(vp);

        // resets destination coordinates according to the given source coordinates
        resetDestCoordinates(vp, 0.0);

        // handles
        handlePoint1.setSourceData(sourceX1, sourceY1);
        handlePoint1.resetDestCoordinates(vp, 0.0);
        handlePoint2.setSourceData(sourceX2, sourceY2);
        handlePoint2.resetDestCoordinates(vp, 0.0);
    }

    /**
     * Get zoom rate.
     *
     * @return the zoom rate
     */
    @Override
    public double getZoomRate() {
        return this.zoomRate;
    }

    /**
     * Set zoom rate.
     *
     * @param zoomRate the new zoom rate
     */
    @Override
    public void setZoomRate(double zoomRate) {
        this.zoomRate = zoomRate;
    }

    /**
     * Get pixel space scale.
     *
     * @return the pixel space scale
     */
    @Override
    public double getPixelSpaceScale() {
        return pixelSpaceScale;
    }

    /**
     * Set pixel space scale.
     *
     * @param pixelSpaceScale the new pixel space scale
     */
    @Override
    public void setPixelSpaceScale(double pixelSpaceScale) {
        this.pixelSpaceScale = pixelSpaceScale;
    }

    /**
     * Get aspect ratio.
     *
     * @return aspect ratio
     */
    @Override
    public double getAspectRatio() {
        return this.aspectRatio;
    }

    /**
     * Set aspect ratio.
     *
     * @param ratio the new aspect ratio
     */
    @Override
    public void setAspectRatio(double ratio) {
        this.aspectRatio = ratio;
    }

    /**
     * Deprecated. Get this object is from iViewer file or not.
     *
     * @return from file or not in Boolean
     */
    @Override
    @Deprecated
    public Boolean fromIView() {
        return fromIView;
    }

    /**
     * Deprecated. Set the object will be created from an iViewer annotation
     * file or not.
     *
     * @param fromiview set from iViewer file or not
     */
    @Override
    @Deprecated
    public void setFromIView(Boolean fromiview) {
        this.fromIView = fromiview;
        // A null flag is treated like false for source. fromIView itself keeps the null.
        if (fromiview != null && fromiview) {
            this.source = AnnotationSource.IVIEW_FILE;
        } else {
            this.source = AnnotationSource.USER_DRAWN;
        }
    }

    /**
     * Get the source of this annotation.
     *
     * @return the source of this annotation
     */
    @Override
    public AnnotationSource getSource() {
        return this.source;
    }

    /**
     * Set the source of this annotation.
     *
     * The source is stored in JSON.
     *
     * @param source the source of this annotation
     */
    @Override
    public void setSource(AnnotationSource source) {
        this.source = source;
        // This keeps the deprecated flag in step with source. IVIEW_FILE is the only value that
        // sets it true.
        this.fromIView = (source == AnnotationSource.IVIEW_FILE);
    }

    /**
     * Attach this component to an overlay.
     *
     * @param overlayPane the overlay where the component is drawn
     * @param cx the center x coordinate of arc
     * @param cy the center y coordinate of arc
     * @param x1 the end x coordinate of line 1
     * @param y1 the end y coordinate of line 1
     * @param x2 the end x coordinate of line 2
     * @param y2 the end y coordinate of line 2
     */
    public void attach(
            Pane overlayPane,
            double cx, double cy,
            double x1, double y1,
            double x2, double y2
    ) {
        this.overlayPane = overlayPane;
        this.cx = cx;
        this.cy = cy;
        this.lx1 = x1;
        this.ly1 = y1;
        this.lx2 = x2;
        this.ly2 = y2;

        // handles
        handlePoint1.attach(overlayPane, pointStyle, x1, y1, color);
        handlePoint2.attach(overlayPane, pointStyle, x2, y2, color);

        // arc
        arc = new Arc();
        arc.setStroke(color);
        arc.setStrokeWidth(lineWidth);
        if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
            arc.getStrokeDashArray()
                    .addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
        }
        // A JavaFX shape is filled black by default, so the fill is cleared to draw only the
        // outline.
        arc.setFill(null);
        overlayPane.getChildren().add(arc);
        arc.setCenterX(cx);
        arc.setCenterY(cy);

        resetArc();

        // lines
        line1.setStroke(color);
        line2.setStroke(color);
        line1.setStrokeWidth(lineWidth);
        line2.setStrokeWidth(lineWidth);
        if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
            line1.getStrokeDashArray()
                    .addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
            line2.getStrokeDashArray()
                    .addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
        }
        overlayPane.getChildren().add(line1);
        overlayPane.getChildren().add(line2);
        line1.setStartX(cx);
        line1.setStartY(cy);
        line1.setEndX(x1);
        line1.setEndY(y1);
        line2.setStartX(cx);
        line2.setStartY(cy);
        line2.setEndX(x2);
        line2.setEndY(y2);

        // text
        angleText.setFont(Font.font("Arial", FontWeight.NORMAL, 13.0));
        angleText.setStroke(color);
        overlayPane.getChildren().add(angleText);
        resetAngText();

        attached = true;
    }

    /**
     * Reattach this component to an overlay.
     *
     * It displays the previous status.
     *
     * @param overlayPane the overlay where the component is drawn
     */
    @Override
    public void reattach(Pane overlayPane) {

        // With no pane, the nodes are taken off the previously stored pane. Forcing attached true
        // makes detach() do the removal, and detach() then leaves attached false.
        if (overlayPane == null) {
            // no reattach, because there is nothing to show
            attached = true;
            detach();
            return;
        }

        if (attached && this.overlayPane != overlayPane) {
            detach();
        }
        this.overlayPane = overlayPane;

        if (!attached) {
            // arc has not been attached.
            if (overlayPane.getChildren().contains(arc)
                    || handlePoint1.isattached(overlayPane)
                    || handlePoint2.isattached(overlayPane)
                    || overlayPane.getChildren().contains(line1)
                    || overlayPane.getChildren().contains(line2)
                    || overlayPane.getChildren().contains(angleText)
            ) {
                // remove from the overlay
                attached = true;
                detach();
            }

            // reattach
            handlePoint1.reattach(overlayPane);
            handlePoint2.reattach(overlayPane);
            overlayPane.getChildren().add(arc);
            overlayPane.getChildren().add(line1);
            overlayPane.getChildren().add(line2);
            overlayPane.getChildren().add(angleText);

            // reset
            resetArc();
            resetAngText();
        }

        // When already attached to this same pane, no node is added.
        attached = true;
    }

    /**
     * Detach from an overlay.
     *
     * It does not recalculate the component, and just removes the component
     * from an overlay.
     */
    @Override
    public void detach() {
        if (attached && overlayPane != null) {
            // detach
            handlePoint1.detach();
            handlePoint2.detach();
            overlayPane.getChildren().remove(arc);
            overlayPane.getChildren().remove(line1);
            overlayPane.getChildren().remove(line2);
            overlayPane.getChildren().remove(angleText);
        }
        // This is cleared even when nothing was removed, so a later reattach() adds the nodes
        // again.
        attached = false;
    }

    /**
     * Move the drawn obj to new coordinate.
     *
     * @param x the new x-coordinate
     * @param y the new y-coordinate
     */
    @Override
    public void move(double x, double y) {
        // With nothing grabbed, nothing is redrawn.
        if (hit == hitTest.none) {
            return;
        }
        // Dragging a handle moves only that line's end point. The center and the other line stay
        // where they are, and the angle is recomputed below.
        if (hit == hitTest.handle1) {
            handlePoint1.move(x, y);
            lx1 = x;
            ly1 = y;
            line1.setEndX(x);
            line1.setEndY(y);
        } else if (hit == hitTest.handle2) {
            handlePoint2.move(x, y);
            lx2 = x;
            ly2 = y;
            line2.setEndX(x);
            line2.setEndY(y);
        } else if (hit == hitTest.line) {
            // The offsets recorded in select(x, y) keep the grab point's distance to each vertex,
            // so the whole shape moves without changing its angle. For example, grabbing at (105,
            // 100) with the center at (100, 100) gives offsetBaseCx = 5. Dragging to (125, 100)
            // then puts the center at 120.
            cx = x - offsetBaseCx;
            cy = y - offsetBaseCy;
            lx1 = x - offsetBaseLx1;
            ly1 = y - offsetBaseLy1;
            lx2 = x - offsetBaseLx2;
            ly2 = y - offsetBaseLy2;

            handlePoint1.move(lx1, ly1);
            handlePoint2.move(lx2, ly2);
            arc.setCenterX(cx);
            arc.setCenterY(cy);
            line1.setStartX(cx);
            line1.setStartY(cy);
            line1.setEndX(lx1);
            line1.setEndY(ly1);
            line2.setStartX(cx);
            line2.setStartY(cy);
            line2.setEndX(lx2);
            line2.setEndY(ly2);
        }

        resetArc();
        resetAngText();
    }

    /**
     * Show the drawn obj.
     */
    @Override
    public void show() {

        arc.setVisible(true);
        line1.setVisible(true);
        line2.setVisible(true);

        // measure text
        angleText.setVisible(AmGlobal.getInstance().isMeasuresVisible());
    }

    /**
     * Update measures visibility.
     *
     * @param visible whether measures should be visible
     */
    @Override
    public void updateMeasureVisibility(boolean visible) {
        angleText.setVisible(visible);
    }

    /**
     * Hide the drawn obj.
     */
    @Override
    public void hide() {

        arc.setVisible(false);
        line1.setVisible(false);
        line2.setVisible(false);
        angleText.setVisible(false);
    }

    /**
     * Select the drawn obj.
     */
    @Override
    public void select() {
        selected = true;
        // Handles are shown only while the shape is selected, and deselect() hides them again.
        handlePoint1.show();
        handlePoint2.show();
        handlePoint1.select();
        handlePoint2.select();
    }

    /**
     * Select the drawn obj by mouse.
     *
     * @param x x-coordinate of the mouse pointer
     * @param y y-coordinate of the mouse pointer
     * @return true if select; otherwise, false
     */
    @Override
    public boolean select(double x, double y) {
        // hit is cleared first so that a miss, or a detached object, leaves no drag target from an
        // earlier press.
        hit = hitTest.none;

        if (!attached) {
            return false;
        }

        // Handles are tested before the lines and the arc. A press on an end point therefore drags
        // only that end rather than the whole shape.
        if (handlePoint1.select(x, y)) {
            hit = hitTest.handle1;
            select();
            return true;
        } else if (handlePoint2.select(x, y)) {
            hit = hitTest.handle2;
            select();
            return true;
        } else {
            // A press within 5 overlay pixels of either line counts as a hit. The arc itself is
            // tested with a 1 by 1 pixel box.
            double gap = 5d;
            if (AmGeometryUtil.isPointOnLineSegment(x, y, cx, cy, lx1, ly1, gap)
                    || AmGeometryUtil.isPointOnLineSegment(x, y, cx, cy, lx2, ly2, gap)
                    || arc.intersects(x, y, 1d, 1d)) {
                hit = hitTest.line;
                offsetBaseCx = x - cx;
                offsetBaseCy = y - cy;
                offsetBaseLx1 = x - lx1;
                offsetBaseLy1 = y - ly1;
                offsetBaseLx2 = x - lx2;
                offsetBaseLy2 = y - ly2;
                select();
                return true;
            }
        }
        return false;
    }

    /**
     * Deselect the drawn obj.
     */
    @Override
    public void deselect() {
        hit = hitTest.none;
        handlePoint1.deselect();
        handlePoint2.deselect();
        handlePoint1.hide();
        handlePoint2.hide();
        selected = false;
    }

    @Override
    public void updateSelection() {
        handlePoint1.updateSelection();
        handlePoint2.updateSelection();

        if (selected) {
            // While selected, the drawn stroke is twice lineWidth. lineWidth itself is unchanged,
            // so getLineWidth() and toJson() still report the unselected width.
            arc.setStrokeWidth(lineWidth * 2d);
            line1.setStrokeWidth(lineWidth * 2d);
            line2.setStrokeWidth(lineWidth * 2d);

            // set effect
            Effect effect = AmGeometryUtil.getSelectionEffect();
            arc.setEffect(effect);
            line1.setEffect(effect);
            line2.setEffect(effect);

        } else {
            arc.setStrokeWidth(lineWidth);
            line1.setStrokeWidth(lineWidth);
            line2.setStrokeWidth(lineWidth);

            // remove effect
            arc.setEffect(null);
            line1.setEffect(null);
            line2.setEffect(null);
        }
    }

    /**
     * Reset source coordinates data according to destination coordinates data.
     */
    @Override
    public void resetSourceCoordinates(Viewport viewport) {
        // source data
        double cx = arc.getCenterX();
        double cy = arc.getCenterY();
        // This reads the center and end points from the drawn arc and lines, not from the cx..ly2
        // fields. The nodes must already hold the intended overlay positions before this is
        // called.
        Point sc = viewport.dst2src(cx, cy, viewport.getRotate90Count());
        sourceCenterX = sc.x;
        sourceCenterY = sc.y;

        Point pt1 = viewport.dst2src(
                line1.getEndX(), line1.getEndY(), viewport.getRotate90Count()
        );
        Point pt2 = viewport.dst2src(
                line2.getEndX(), line2.getEndY(), viewport.getRotate90Count()
        );
        sourceX1 = pt1.x;
        sourceY1 = pt1.y;
        sourceX2 = pt2.x;
        sourceY2 = pt2.y;

        // set handle
        handlePoint1.setSourceData(sourceX1, sourceY1);
        handlePoint2.setSourceData(sourceX2, sourceY2);
    }

    /**
     * Reset destination coordinates data according to source coordinates data.
     *
     * @param viewport the viewport which scrollbars are set
     */
    @Override
    public void resetDestCoordinates(Viewport viewport, double zoomRate) {
        // line
        Point dc = viewport.src2dst(
                sourceCenterX, sourceCenterY, viewport.getRotate90Count()
        );
        cx = dc.x;
        cy = dc.y;

        Point pt1 = viewport.src2dst(
                sourceX1, sourceY1, viewport.getRotate90Count()
        );
        Point pt2 = viewport.src2dst(
                sourceX2, sourceY2, viewport.getRotate90Count()
        );
        lx1 = pt1.x;
        ly1 = pt1.y;
        lx2 = pt2.x;
        ly2 = pt2.y;

        line1.setStartX(cx);
        line1.setStartY(cy);
        line1.setEndX(lx1);
        line1.setEndY(ly1);
        line2.setStartX(cx);
        line2.setStartY(cy);
        line2.setEndX(lx2);
        line2.setEndY(ly2);

        handlePoint1.resetDestCoordinates(viewport, zoomRate);
        handlePoint2.resetDestCoordinates(viewport, zoomRate);
        arc.setCenterX(cx);
        arc.setCenterY(cy);

        resetArc();
        resetAngText();
    }

    /**
     * Get pont style.
     */
    @Override
    public AmGlobal.AM_POINT_STYLE getPointStyle() {
        return pointStyle;
    }

    /**
     * Set point style.
     *
     * @param ptstyle point style of the geometric object
     */
    @Override
    public void setPointStyle(AmGlobal.AM_POINT_STYLE ptstyle) {
        pointStyle = ptstyle;
        handlePoint1.setPointStyle(pointStyle);
        handlePoint2.setPointStyle(pointStyle);
    }

    // reset arc
    private void resetArc() {
        // The y values are negated because overlay y grows downward, while the angles given to Arc
        // as start angle and length count counter-clockwise with y pointing up. Without the sign
        // flip the arc would open on the mirrored side of the lines.
        double deg1 = AmGeometryUtil.slope2degree(cx, -cy, lx1, -ly1);
        double deg2 = AmGeometryUtil.slope2degree(cx, -cy, lx2, -ly2);
        double degCandi1 = deg2 - deg1;
        // This picks the shorter way round between the two lines, so the arc length always stays
        // within -180 to 180. For example, deg1 = 350 and deg2 = 10 give degCandi1 = -340 and
        // degCandi2 = 20. The else branch then yields 20 * (-1 * -1) = +20, a 20 degree sweep
        // forward from 350. When both angles are equal, degCandi1 = 0 is below 360 and is taken
        // directly, so the division in the else branch never sees zero.
        double degCandi2 = 360d - Math.abs(degCandi1);
        double deg = 0d;
        if (Math.abs(degCandi1) < degCandi2) {
            deg = degCandi1;
        } else {
            deg = degCandi2 * (degCandi1 / Math.abs(degCandi1) * (-1));
        }

        // set arc
        arc.setStartAngle(deg1);
        arc.setLength(deg);
        // The radius is a fixed 20 overlay pixels. It does not follow zoomRate or pixelSpaceScale,
        // so the arc keeps the same screen size at every zoom level.
        arc.setRadiusX(AmGlobal.AM_ARC_RADIUS);
        arc.setRadiusY(AmGlobal.AM_ARC_RADIUS);
    }

    // reset angle text
    private void resetAngText() {
        double deg = arc.getLength();
        double cx = arc.getCenterX();
        double cy = arc.getCenterY();

        double ex2 = line2.getEndX();
        double ey2 = line2.getEndY();

        // This places the label on the side of the center facing away from line2's end point. For
        // example, center (100, 100) with line2 ending at (50, 150) gives ox = 10 and oy = -10, so
        // the label sits at (110, 90).
        double ox = (cx > ex2) ? 10d : -20d;
        double oy = (cy > ey2) ? 20d : -10d;

        angleText.setLayoutX(cx + ox);
        angleText.setLayoutY(cy + oy);

        // The sign of the arc length only encodes direction, so the magnitude is shown rounded to
        // whole degrees. For example, a length of -44.6 is shown as "45 °".
        angleText.setText(String.format("%d °", Math.abs(Math.round(deg))));

        // Respect global measure visibility setting
        angleText.setVisible(arc.isVisible() && AmGlobal.getInstance().isMeasuresVisible());
    }

    /**
     * Create JSON string of this drawn object.
     */
    @Override
    public JsonObject toJson() {
        JsonObject objData = new JsonObject();

        objData.addProperty("shape", getShapeType().toString());
        objData.addProperty("ptstyle", getPointStyle().name());
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        objData.addProperty("color", getColor().toString());

        Point p = getSourceArcCenterPt();
        Point ple1 = getSourceLine1EndPt();
        Point ple2 = getSourceLine2EndPt();

        // Only source coordinates are written. Overlay positions depend on the viewport and are
        // rebuilt from these on load.
        objData.addProperty("scx", p.x);
        objData.addProperty("scy", p.y);
        objData.addProperty("slx1", ple1.x);
        objData.addProperty("sly1", ple1.y);
        objData.addProperty("slx2", ple2.x);
        objData.addProperty("sly2", ple2.y);

        objData.addProperty("source", source.getValue());

        return objData;
    }

    /**
     * Create this object from JSON data.
     *
     * @return set result to create the object is successful or not
     */
    @Override
    public boolean fromJson(JsonObject data) {
        if (data == null) {
            return false;
        }

        // A missing or different shape makes this return false before any property of this object
        // is changed.
        if (!data.has("shape")) {
            return false;
        } else {
            try {
                AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
                if (shape != getShapeType()) {
                    return false;
                }
            } catch(Exception e) {
                return false;
            }
        }

        // valueOf throws on a name that is not a constant. Such an exception is not caught here,
        // and any settings applied before it stay applied.
        if (data.has("ptstyle")) {
            AmGlobal.AM_POINT_STYLE ptstyle
                    = AmGlobal.AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
            if (ptstyle != null) {
                setPointStyle(ptstyle);
            }
        }

        if (data.has("lnstyle")) {
            AmGlobal.AM_LINE_STYLE linestyle
                    = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
            if (linestyle != null) {
                setLineStyle(linestyle);
            }
        }

        // A width that cannot be read as a number is ignored, and the current width is kept.
        if (data.has("lnwidth")) {
            try {
                double linewidth = data.get("lnwidth").getAsDouble();
                setLineWidth(linewidth);
                setLineStyle(lineStyle);
            } catch (NumberFormatException | UnsupportedOperationException ne) {
                // not set line width
            }
        }

        if (data.has("color")) {
            String scolor = data.get("color").getAsString();
            // Color.toString() writes the form "0x" followed by hex digits, as done in toJson().
            // That form is rewritten to the "#" form before parsing.
            scolor = scolor.replace("0x", "#");
            Color color = Color.valueOf(scolor);

            if (color != null) {
                setColor(color);
            }
        }

        // Source coordinates are applied only when all six are present. Otherwise the current
        // source values stay.
        if (data.has("scx") && data.has("scy")
                && data.has("slx1") && data.has("sly1")
                && data.has("slx2") && data.has("sly2")) {
            double sourceCenterX = data.get("scx").getAsDouble();
            double sourceCenterY = data.get("scy").getAsDouble();
            double sourceX1 = data.get("slx1").getAsDouble();
            double sourceY1 = data.get("sly1").getAsDouble();
            double sourceX2 = data.get("slx2").getAsDouble();
            double sourceY2 = data.get("sly2").getAsDouble();

            // Only source coordinates are loaded. Overlay positions are produced later through
            // resetDestCoordinates with a viewport.
            setSourceData(sourceCenterX, sourceCenterY, sourceX1, sourceY1, sourceX2, sourceY2);
        }

        // Parse source field
        if (data.has("source")) {
            String sourceStr = data.get("source").getAsString();
            this.source = AnnotationSource.fromString(sourceStr);
            this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
        } else {
            // missing source indicates user drawn
            this.source = AnnotationSource.USER_DRAWN;
        }

        return true;
    }

    /**
     * HitTest Enumeration.
     */
    protected enum hitTest {

        /**
         * none means no drag is active. handle1 and handle2 move one end point, and line moves the
         * whole shape.
         */
        none,
        handle1,
        handle2,
        line;
    }
}
