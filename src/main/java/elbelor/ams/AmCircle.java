/*
 * Draws a circle annotation on a JavaFX overlay pane with three nodes: a hollow outline circle, a
 * dashed radius line from the center, and a small handle circle at the line's end. The display
 * center and radius (cx, cy, r) drive the nodes, while the source fields hold the same circle in
 * image pixel space. resetSourceCoordinates and resetDestCoordinates convert between the two
 * through a Viewport. attach must run before select(x, y) can report a hit, and that hit test
 * decides whether later move calls resize the circle through the handle or drag the whole circle.
 * toJson and fromJson carry only the source-space geometry together with style, width, color and
 * origin.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a circle annotation.
 *
 */
public class AmCircle implements IAmObj
{
    private final double handleWidth = 10.0;
    private final Circle circle = new Circle();
    private final Line radiusLine = new Line();
    private final Circle radiusHandlePoint = new Circle();

    /**
     * Logger.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Line color.
     */
    private Color color = AmGlobal.getInstance().getAmColor();

    /**
     * Line style.
     */
    private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();

    /**
     * Line width.
     */
    private double lineWidth = AmGlobal.getInstance().getAmLineWidth();
    
    /**
     * `true` if annotation is selected, `false` otherwise.
     */
    private boolean selected = false;

    /**
     * Name linked to this object.
     */
    private String name = "";

    /**
     * `true` if annotation data are read from an IView file.
     */
    private Boolean fromIView = false;
    
    /**
     * Where this annotation came from.
     */
    private AnnotationSource source = AnnotationSource.USER_DRAWN;

    /**
     * Circle radius and center point.
     */
    private double r = 0.0;
    /**
     * Display-space center in overlay pane coordinates, set by attach, move and
     * resetDestCoordinates.
     */
    private double cx = 0.0;
    private double cy = 0.0;

    /**
     * `true` if radius handle point is selected, `false` otherwise.
     */
    private boolean handleSelected = false;
    /**
     * Offset from the center to the point clicked inside the circle, recorded by select so that
     * move keeps the grabbed point under the cursor; e.g. center (100,100) clicked at (110,95)
     * gives offset (10,-5), and a move to (210,195) then puts the center at (200,200).
     */
    private double moveOffsetX = 0.0;
    private double moveOffsetY = 0.0;

    /**
     * Overlay pane which contains this object.
     */
    private Pane overlayPane = null;

    /**
     * `true` if this object is attached to `overlayPane`, `false` otherwise.
     */
    private boolean attached = false;

    /**
     * Source circle data (image pixel space).
     */
    private double sourceCenterX = 0.0;
    private double sourceCenterY = 0.0;
    private double sourceRadius = 0.0;

    /**
     * Zoom rate.
     */
    private double zoomRate = 1.0;
    
    /**
     * Pixel space scale factor.
     */
    private double pixelSpaceScale = 1.0;
    
    /**
     * Aspect ratio.
     */
    private double aspectRatio = 1.0;

    /**
     * Constructor.
     */
    public AmCircle()
    {
        // The handle's radius is also its hit radius, because select(double,double) compares the
        // click distance against getRadius().
        radiusHandlePoint.setRadius(5.0);
    }

    @Override
    public AmGlobal.AM_SHAPE getShapeType() { return AmGlobal.AM_SHAPE.CIRCLE; }
    
    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle() { return lineStyle; }

    @Override
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle)
    {
        lineStyle = lnstyle;
        // Solid clears the dash array; any other style replaces it with setAll, so repeated calls
        // do not pile up entries. The pattern depends on lineWidth, so the width must be set
        // first.
        if (lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
            circle.getStrokeDashArray().clear();
        } else {
            circle.getStrokeDashArray().setAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
        }
    }

    @Override
    public double getLineWidth() { return lineWidth; }

    @Override
    public void setLineWidth(double width)
    {
        // Only the outline follows the chosen width; the handle and radius line stay at 1.0.
        lineWidth = width;
        circle.setStrokeWidth(lineWidth);
        radiusHandlePoint.setStrokeWidth(1.0);
        radiusLine.setStrokeWidth(1.0);
    }

    @Override
    public Color getColor() { return color; }

    @Override
    public void setColor(Color c)
    {
        // Null fill keeps all shapes hollow so the image under them stays visible.
        color = c;
        circle.setStroke(c);
        radiusHandlePoint.setStroke(c);
        radiusLine.setStroke(c);
        circle.setFill(null);
        radiusHandlePoint.setFill(null);
        radiusLine.setFill(null);
    }

    @Override
    public String getName() { return name; }

    @Override
    public void setName(String name) { this.name = name; }

    @Override
    @Deprecated
    public Boolean fromIView() {
        return fromIView;
    }

    @Override
    @Deprecated
    public void setFromIView(Boolean fromiview) {
        fromIView = fromiview;
        // A null argument is treated the same as false.
        if (fromiview != null && fromiview) {
            source = AnnotationSource.IVIEW_FILE;
        } else {
            source = AnnotationSource.USER_DRAWN;
        }
    }

    @Override
    public AnnotationSource getSource() { return source; }

    @Override
    public void setSource(AnnotationSource source) {
        this.source = source;
        // Keeps the deprecated flag consistent with the new source.
        this.fromIView = (source == AnnotationSource.IVIEW_FILE);
    }

    public Point getCpt()
    {
        return new Point(cx, cy);
    }

    public double getCx()
    {
        return cx;
    }

    public double getCy()
    {
        return cy;
    }

    public double getR()
    {
        return r;
    }

    public Point getSourceCenterPt()
    {
        return new Point(sourceCenterX, sourceCenterY);
    }

    public double getSourceRadius()
    {
        return sourceRadius;
    }

    /**
     * Stores image-space geometry only; the displayed nodes change after resetDestCoordinates is
     * called.
     */
    public void setSourceData(double cx, double cy, double r)
    {
        sourceCenterX = cx;
        sourceCenterY = cy;
        sourceRadius = r;
    }

    @Override
    public double getZoomRate() {
        return zoomRate;
    }

    @Override
    public void setZoomRate(double zoomRate) {
        this.zoomRate = zoomRate;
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
     * Attaches the objects needed to represent this circle into an overlay
     * pane.
     *
     *  @param overlayPane    Overlay pane.
     *  @param cx             Circle center x-coordinate.
     *  @param cy             Circle center y-coordinate.
     *  @param r              Circle radius.
     */
    public void attach(Pane overlayPane, double cx, double cy, double r)
    {
        // The given pane and geometry are kept so that detach and move can use them later.
        this.overlayPane = overlayPane;
        this.cx = cx;
        this.cy = cy;
        this.r = r;

        radiusHandlePoint.setStrokeWidth(1.0);
        radiusHandlePoint.setStroke(color);
        radiusHandlePoint.setFill(null);
        radiusHandlePoint.setCenterX(cx);
        // JavaFX y grows downward, so the handle sits straight above the center; e.g. center
        // (50,80) with r 20 puts it at (50,60).
        radiusHandlePoint.setCenterY(cy - r);
        radiusHandlePoint.setRadius(5.0);
        overlayPane.getChildren().add(radiusHandlePoint);

        // At -90 degrees cos is 0 and sin is -1, so the end point is (cx, cy - r), the handle's
        // position rounded to whole pixels; with the example above that is (50,60).
        int endX = (int) Math.round(cx + (r * Math.cos(Math.toRadians(-90.0))));
        int endY = (int) Math.round(cy + (r * Math.sin(Math.toRadians(-90.0))));
        radiusLine.setStrokeWidth(1.0);
        // The radius line always uses the BROKEN1 pattern, whatever line style the annotation has.
        radiusLine.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(AmGlobal.AM_LINE_STYLE.BROKEN1, lineWidth));
        radiusLine.setStroke(color);
        radiusLine.setStartX(cx);
        radiusLine.setStartY(cy);
        radiusLine.setEndX(endX);
        radiusLine.setEndY(endY);
        overlayPane.getChildren().add(radiusLine);

        circle.setStrokeWidth(lineWidth);
        // Solid style needs no dash entries, so the array is left empty.
        if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
            circle.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
        }
        circle.setStroke(color);
        circle.setFill(null);
        circle.setCenterX(cx);
        circle.setCenterY(cy);
        circle.setRadius(r);
        // Added after the handle and line, so the outline is painted on top of them.
        overlayPane.getChildren().add(circle);

        attached = true;
    }

    /**
     * Assigns a new overlay pane to this object and reattaches its 
     * constituent graphical objects.
     *
     *  @param overlayPane    Overlay pane.
     */
    @Override
    public void reattach(Pane overlayPane)
    {
        // Moving to a different pane first removes the nodes from the old one.
        if (attached && this.overlayPane != overlayPane) {
            detach();
        }
        this.overlayPane = overlayPane;

        if (!attached) {
            // If any node is already a child of this pane while the object is flagged detached,
            // the flag is forced so that detach removes them first; adding a node twice to the
            // same children list makes JavaFX throw.
            if (overlayPane.getChildren().contains(circle)
            || overlayPane.getChildren().contains(radiusHandlePoint)
            || overlayPane.getChildren().contains(radiusLine)
            ) {
                attached = true;
                detach();
            }
            // Unlike attach, the outline is added first here, so the handle and line are painted
            // above it.
            overlayPane.getChildren().add(circle);
            overlayPane.getChildren().add(radiusHandlePoint);
            overlayPane.getChildren().add(radiusLine);
        }
        // When already attached to this same pane, no node is added.
        attached = true;
    }

    @Override
    public void detach()
    {
        // Before any attach the pane is null; the flag check keeps detach from touching it.
        if (attached) {
            overlayPane.getChildren().remove(circle);
            overlayPane.getChildren().remove(radiusHandlePoint);
            overlayPane.getChildren().remove(radiusLine);
        }
        attached = false;
    }

    public void resetTransform()
    {
        // Only the outline is updated from the stored fields; callers place the handle and radius
        // line themselves.
        circle.setCenterX(cx);
        circle.setCenterY(cy);
        circle.setRadius(r);
    }

    /**
     * Moves the displayed circle along with the mouse cursor movements.
     *
     *  @param x        New object position x-coordinate.
     *  @param y        New object position y-coordinate.
     */
    @Override
    public void move(double x, double y)
    {
        // Handle drag resizes: the center stays put and the radius becomes the distance to the
        // cursor, e.g. center (0,0) and cursor (30,40) give r 50. The handle and line follow the
        // cursor instead of snapping back above the center.
        if (handleSelected) {
            radiusHandlePoint.setCenterX(x);
            radiusHandlePoint.setCenterY(y);

            r = AmGeometryUtil.distance(cx, cy, x, y);
            circle.setRadius(r);

            resetTransform();

            radiusLine.setStartX(cx);
            radiusLine.setStartY(cy);
            radiusLine.setEndX(x);
            radiusLine.setEndY(y);
        } else {
            // Body drag: the center becomes the cursor minus the grab offset, and the handle snaps
            // back to the top of the circle.
            cx = x - moveOffsetX;
            cy = y - moveOffsetY;
            resetTransform();

            radiusHandlePoint.setCenterX(cx);
            radiusHandlePoint.setCenterY(cy - r);

            double hx = radiusHandlePoint.getCenterX();
            double hy = radiusHandlePoint.getCenterY();

            radiusLine.setStartX(cx);
            radiusLine.setStartY(cy);
            radiusLine.setEndX(hx);
            radiusLine.setEndY(hy);
        }
    }

    @Override
    public void show()
    {
        // Only the outline is made visible; the handle and line appear once select() is called.
        circle.setVisible(true);
    }

    @Override
    public void hide()
    {
        circle.setVisible(false);
        radiusHandlePoint.setVisible(false);
        radiusLine.setVisible(false);
    }

    @Override
    public void select()
    {
        // Shows the editing nodes and sets the flag; the highlight itself is applied only by
        // updateSelection.
        radiusHandlePoint.setVisible(true);
        radiusLine.setVisible(true);

        selected = true;
    }

    @Override
    public boolean select(double Cx, double Cy)
    {
        // Cleared on every hit test so that a miss does not leave a later move in resize mode.
        handleSelected = false;

        // A detached circle is never hit.
        if (!attached) return false;

        boolean hit = false;

        // first check radius handle point hit
        double handleDist = AmGeometryUtil.distance(radiusHandlePoint.getCenterX(), radiusHandlePoint.getCenterY(), Cx, Cy);
        double hr = radiusHandlePoint.getRadius();
        // The handle is tested first, so a click within its 5-pixel radius resizes even though
        // that point is also inside the circle.
        if (handleDist <= hr) {
            handleSelected = true;
            hit = true;
        } else {
            // next check for if the mouse was just clicked inside of the circle
            double centerDist = AmGeometryUtil.distance(cx, cy, Cx, Cy);
            // Anywhere in the filled disc counts, not just near the outline; e.g. center
            // (100,100), r 20 and a click at (110,110) gives distance about 14.1, a hit.
            if(centerDist <= r) {
                moveOffsetX = Cx - cx;
                moveOffsetY = Cy - cy;
                hit = true;
            }
        }
        if (hit) {
            select();
        }
        return hit;
    }

    @Override
    public void deselect()
    {
        // Clears the drag state so the next move cannot reuse an old mode or offset.
        handleSelected = false;
        moveOffsetX = 0.0;
        moveOffsetY = 0.0;

        radiusHandlePoint.setVisible(false);
        radiusLine.setVisible(false);

        selected = false;
    }

    @Override
    public void updateSelection()
    {
        if (selected) {
            // A selected outline is drawn at twice the line width, and the one effect instance is
            // set on all three nodes.
            circle.setStrokeWidth(lineWidth * 2.0);
            Effect effect = AmGeometryUtil.getSelectionEffect();
            circle.setEffect(effect);
            radiusLine.setEffect(effect);
            radiusHandlePoint.setEffect(effect);
        } else {
            circle.setStrokeWidth(lineWidth);
            circle.setEffect(null);
            radiusLine.setEffect(null);
            radiusHandlePoint.setEffect(null);
        }
    }

    /**
     * Saves circle center and radius in original image coordinates.
     *
     *  @param viewport Image viewport object.
     */
    @Override
    public void resetSourceCoordinates(Viewport viewport)
    {
        // Reads the geometry from the outline node; after resetTransform it matches the cx, cy and
        // r fields.
        double cx = circle.getCenterX();
        double cy = circle.getCenterY();
        double r  = circle.getRadius();

        // The center goes through the viewport mapping, including its quarter-turn count; the
        // radius is only divided by the viewport's zoom because rotation does not change length,
        // e.g. r 60 at zoom 2 is stored as 30.
        Point s = viewport.dst2src(cx, cy, viewport.getRotate90Count());
        sourceCenterX = s.x;
        sourceCenterY = s.y;
        double z = viewport.getZoomRate();
        sourceRadius = r / z;
    }

    /**
     * Resets destination (displayed) coordinates according to source
     * (original image) ones.
     *
     * @param viewport Image viewport object.
     * @param zoomRate Zoom rate.
     */
    @Override
    public void resetDestCoordinates(Viewport viewport, double zoomRate)
    {
        // The inverse of resetSourceCoordinates: e.g. a stored radius of 30 at viewport zoom 1.5
        // is displayed as 45. The handle and line are then placed above the new center.
        Point dc = viewport.src2dst(sourceCenterX, sourceCenterY, viewport.getRotate90Count());
        cx = dc.x;
        cy = dc.y;
        double zm = viewport.getZoomRate();
        r = sourceRadius * zm;

        resetTransform();

        radiusLine.setStartX(cx);
        radiusLine.setStartY(cy);
        radiusLine.setEndX(cx);
        radiusLine.setEndY(cy - r);

        radiusHandlePoint.setCenterX(cx);
        radiusHandlePoint.setCenterY(cy - r);
    }
    
    /**
     * Serializes this object into a JSON object.
     *
     * @return JSON object.
     */
    @Override
    public JsonObject toJson()
    {
        JsonObject objData = new JsonObject();
        // Shape and line style are written as enum names, which fromJson reads back with valueOf.
        objData.addProperty("shape", getShapeType().toString());
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        // JavaFX Color.toString yields a 0x-prefixed hex string; fromJson turns that prefix into #
        // before parsing.
        objData.addProperty("color", getColor().toString());
        Point p = getSourceCenterPt();
        double r = getSourceRadius();
        // Only image-space geometry is written, so a loaded circle needs resetDestCoordinates
        // before it is shown correctly.
        objData.addProperty("scx", p.x);
        objData.addProperty("scy", p.y);
        objData.addProperty("r", r);
        objData.addProperty("source", source.getValue());
        return objData;
    }

    /**
     * Deserializes this object from a JSON object.
     *
     * @param data  Serialized object data.
     * @return `true` if operation completed successfully, `false` otherwise.
     */
    @Override
    public boolean fromJson(JsonObject data)
    {
        // Null data, a missing or unparseable shape, or a different shape is rejected before any
        // field is changed.
        if(data == null) return false;
        if(!data.has("shape")) return false;
        try {
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if (shape != getShapeType()) return false;
        } catch(Exception e) {
            return false;
        }

        if(data.has("lnstyle")) {
            AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
            if (linestyle != null) setLineStyle(linestyle);
        }

        if(data.has("lnwidth")) {
            try {
                setLineWidth(data.get("lnwidth").getAsDouble());
                // The style is applied again so that its dash pattern is rebuilt for the new
                // width.
                setLineStyle(lineStyle);
            } catch (Exception e) {
                log.trace("Failed to parse lnwidth: {}", e.getMessage());
            }
        }

        if(data.has("color")) {
            String scolor = data.get("color").getAsString();
            // Converts the 0x prefix written by toJson into the # form for Color.valueOf.
            scolor = scolor.replace("0x", "#");
            javafx.scene.paint.Color color = javafx.scene.paint.Color.valueOf(scolor);
            if (color != null) setColor(color);
        }
        
        // All three keys must be present; otherwise the current source geometry is kept.
        if(data.has("scx") && data.has("scy") && data.has("r")) {
            double cx = data.get("scx").getAsDouble();
            double cy = data.get("scy").getAsDouble();
            double r = data.get("r").getAsDouble();
            setSourceData(cx, cy, r);
        }
        
        if(data.has("source")) {
            String sourceStr = data.get("source").getAsString();
            source = AnnotationSource.fromString(sourceStr);
            // Sync deprecated fromIView flag
            fromIView = (source == AnnotationSource.IVIEW_FILE);
        } else {
            // Default to USER_DRAWN for annotations without source field
            source = AnnotationSource.USER_DRAWN;
        }
        
        // Missing optional fields still count as success; they keep their current values.
        return true;
    }
}
