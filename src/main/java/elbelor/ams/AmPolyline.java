/*
 * Represents an annotation polyline on a JavaFX overlay pane, with two square handles marking its
 * first and last vertices. It keeps two coordinate sets: sourcePoints in source space, and the
 * Polyline's flat x,y list in pane space; resetSourceCoordinates and resetDestCoordinates convert
 * between them through a Viewport. attach or reattach puts the shape and handles on a pane, and
 * detach removes them. select(x,y) hit-tests the line and records per-vertex offsets that
 * move(x,y) then uses to drag it. toJson and fromJson persist style, color, source points and the
 * annotation source.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;

public class AmPolyline implements IAmObj {

    /**
     * Side length in pixels of each square end handle; select(x,y) also uses half of it as the hit
     * tolerance.
     */
    private final double handleWidth = 10.0;

    /**
     * Holds its points as a flat list x0,y0,x1,y1,... in pane coordinates.
     */
    private final Polyline polylineShape;
    /**
     * handlePoint1 tracks the first vertex and handlePoint2 the last, each centred by shifting
     * half the handle width left and up.
     */
    private final Rectangle handlePoint1, handlePoint2;
    /**
     * Cursor-to-vertex offsets stored as x,y pairs by select(x,y); move(x,y) subtracts them from
     * the new cursor, so it needs a prior select over the same vertex count.
     */
    List<Double> moveOffsets;
    /**
     * Vertices in source coordinates, the persisted form written by toJson and mapped to pane
     * coordinates by resetDestCoordinates.
     */
    List<Point> sourcePoints;

    private Color color;
    private AmGlobal.AM_LINE_STYLE lineStyle;
    private double lineWidth;
    private boolean selected;
    private String name;
    private Boolean fromIView; //True if the object is derived from IView, false otherwise, null for unknown source
    private AnnotationSource source = AnnotationSource.USER_DRAWN;

    private Pane overlayPane;
    /**
     * Tells detach whether the nodes are on overlayPane; detach removes nothing while this is
     * false.
     */
    private boolean attached;

    // Zoom and scaling handling
    private double textUnitScale = 1.0;
    private double pixelSpaceScale = 1.0;
    private double aspectRatio = 1.0;

    public AmPolyline() {
        polylineShape = new Polyline();
        handlePoint1 = new Rectangle();
        handlePoint1.setWidth(handleWidth);
        handlePoint1.setHeight(handleWidth);
        handlePoint2 = new Rectangle();
        handlePoint2.setWidth(handleWidth);
        handlePoint2.setHeight(handleWidth);
        moveOffsets = new ArrayList<>();
        sourcePoints = new ArrayList<>();
        // Style defaults come from the shared AmGlobal instance at construction; later changes
        // there do not reach existing objects.
        color = AmGlobal.getInstance().getAmColor();
        lineStyle = AmGlobal.getInstance().getAmLineStyle();
        lineWidth = AmGlobal.getInstance().getAmLineWidth();
        selected = false;
        name = "";
        fromIView = false;  // Default to false (not from IView)
        source = AnnotationSource.USER_DRAWN;
        overlayPane = null;
        attached = false;
    }

    @Override
    public AmGlobal.AM_SHAPE getShapeType() {
        return AmGlobal.AM_SHAPE.POLYLINE;
    }

    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle) {
        lineStyle = lnstyle;
        // Clearing first stops old dashes from piling up; SOLID leaves the array empty, which
        // JavaFX draws as a continuous stroke.
        polylineShape.getStrokeDashArray().clear();
        if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID))
            polylineShape.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
    }

    @Override
    public double getLineWidth() {
        return lineWidth;
    }

    @Override
    public void setLineWidth(double d) {
        lineWidth = d;
        polylineShape.setStrokeWidth(lineWidth);
        // Recompute the dash pattern for the new width.
        setLineStyle(lineStyle);
        // Handles keep a fixed one-pixel border whatever the line width.
        handlePoint1.setStrokeWidth(1.0);
        handlePoint2.setStrokeWidth(1.0);
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        color = c;
        polylineShape.setStroke(color);
        handlePoint1.setStroke(color);
        handlePoint2.setStroke(color);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Set the fromIView value of this object
     * @param fromiview True if from IView file, false if user drawn
     * @deprecated Use {@link #setSource(AnnotationSource)} instead
     */
    @Deprecated
    @Override
    public void setFromIView(Boolean fromiview) {
        this.fromIView = fromiview;
        // Both null and false map to USER_DRAWN, so only Boolean.TRUE gives IVIEW_FILE.
        if (fromiview != null && fromiview) {
            this.source = AnnotationSource.IVIEW_FILE;
        } else {
            this.source = AnnotationSource.USER_DRAWN;
        }
    }
    
    /**
     * True if this object was from an IView file, user-edited it, it is now user drawn
     * @return fromIView value
     * @deprecated Use {@link #getSource()} instead
     */
    @Deprecated
    @Override
    public Boolean fromIView() {
        return this.fromIView;
    }
    
    /**
     * Get the source of this annotation.
     * @return The annotation source (IVIEW_FILE or USER_DRAWN)
     */
    @Override
    public AnnotationSource getSource() {
        return this.source;
    }
    
    /**
     * Set the source of this annotation.
     * @param source The annotation source (IVIEW_FILE or USER_DRAWN)
     */
    @Override
    public void setSource(AnnotationSource source) {
        this.source = source;
        // Keep fromIView in sync for backward compatibility
        this.fromIView = (source == AnnotationSource.IVIEW_FILE);
    }

    List<Point> getSourcePoints() {
        // Returns the live list rather than a copy; toJson reads it directly.
        return sourcePoints;
    }

    public void setSourceData(List<Point> pts) {
        // Copies the elements into the existing list, so later changes to the caller's list do not
        // affect this object.
        sourcePoints.clear();
        sourcePoints.addAll(pts);
    }
    
    /**
     * Gets the zoom rate (for graphic object)
     */
    @Override
    public double getZoomRate() {
    	// The zoom rate is kept in textUnitScale; this class only stores and returns it.
    	return this.textUnitScale;
    }
    /**
     * Sets the zoom rate (for graphic object)
     * @param scaleMult Rate to be set.
     */
    @Override
    public void setZoomRate(double scaleMult) {
    	textUnitScale = scaleMult;
    }
    
    /**
     * Gets the pixel space scale
     * @return Pixel space scale factor
     */
    @Override
    public double getPixelSpaceScale() {
        return pixelSpaceScale;
    }
    
    /**
     * Sets the pixel space scale
     * @param pixelSpaceScale Pixel space scale factor to use
     */
    @Override
    public void setPixelSpaceScale(double pixelSpaceScale) {
        this.pixelSpaceScale = pixelSpaceScale;
    }
    
    /**
     * Gets the aspect ratio.
     * @return Aspect ratio of the pixel space
     */
    @Override
    public double getAspectRatio() {
        return aspectRatio;
    }
    
    /**
     * Sets the aspect ratio.
     * @param ratio Aspect ratio to use
     */
    @Override
    public void setAspectRatio(double ratio) {
        aspectRatio = ratio;
    }

    /**
     * Takes a flat x,y list in pane coordinates holding at least one vertex, or get(0) below
     * throws; points are appended to any already present, not replaced.
     */
    public void attach(Pane overlayPane, List<Double> ps) {
        this.overlayPane = overlayPane;
        
        polylineShape.setStrokeWidth(lineWidth);
        if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID))
            polylineShape.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
        polylineShape.setStroke(color);
        polylineShape.getPoints().addAll(ps);
        overlayPane.getChildren().add(polylineShape);

        handlePoint1.setStrokeWidth(1.0);
        handlePoint1.setStroke(color);
        handlePoint1.setFill(null);
        handlePoint2.setStrokeWidth(1.0);
        handlePoint2.setStroke(color);
        handlePoint2.setFill(null);
        // Ensure polyline control points position
        int t = polylineShape.getPoints().size();
        double sx = polylineShape.getPoints().get(0);
        double sy = polylineShape.getPoints().get(1);
        double ex = polylineShape.getPoints().get(t - 2);
        double ey = polylineShape.getPoints().get(t - 1);
        double a = handleWidth;
        handlePoint1.setX(sx - a / 2.0);
        handlePoint1.setY(sy - a / 2.0);
        handlePoint1.setWidth(a);
        handlePoint1.setHeight(a);
        handlePoint2.setX(ex - a / 2.0);
        handlePoint2.setY(ey - a / 2.0);
        handlePoint2.setWidth(a);
        handlePoint2.setHeight(a);

        overlayPane.getChildren().add(handlePoint1);
        overlayPane.getChildren().add(handlePoint2);

        attached = true;
    }

    @Override
    public void reattach(Pane overlayPane) {
        // Moving to a different pane first takes the nodes off the old one.
        if (attached && this.overlayPane != overlayPane) {
            detach();
        }
        this.overlayPane = overlayPane;
        
        if (!attached) {
            // If the nodes are already children while the flag is false, the flag is raised
            // briefly so detach removes them; JavaFX rejects the same node added twice to one
            // children list.
            if (overlayPane.getChildren().contains(polylineShape) || overlayPane.getChildren().contains(handlePoint1) || overlayPane.getChildren().contains(handlePoint2)) {
                attached = true;
                detach();
            }
            overlayPane.getChildren().add(polylineShape);
            overlayPane.getChildren().add(handlePoint1);
            overlayPane.getChildren().add(handlePoint2);
        }
        // Set even when no nodes were added, because the attached branch left them on the pane.
        attached = true;
    }

    @Override
    public void detach() {
        if (attached) {
            overlayPane.getChildren().remove(polylineShape);
            overlayPane.getChildren().remove(handlePoint1);
            overlayPane.getChildren().remove(handlePoint2);
        }
        attached = false;
    }

    /**
     * Each vertex becomes cursor minus its stored offset: picked at (110,60) on vertex (100,50)
     * gives offset (10,10), and moving the cursor to (130,90) puts the vertex at (120,80).
     */
    @Override
    public void move(double x, double y) {
        int pcnt = polylineShape.getPoints().size();

        // Stepping by pairs with i < pcnt - 1 skips a trailing unpaired value.
        for (int i = 0; i < pcnt - 1; i += 2) {
            double dx, dy;
            dx = x - moveOffsets.get(i);
            dy = y - moveOffsets.get(i+1);
            polylineShape.getPoints().set(i, dx);
            polylineShape.getPoints().set(i + 1, dy);
        }

        // Ensure polyline control points position
        double sx = polylineShape.getPoints().get(0);
        double sy = polylineShape.getPoints().get(1);
        double ex = polylineShape.getPoints().get(pcnt - 2);
        double ey = polylineShape.getPoints().get(pcnt - 1);
        double a = handleWidth;
        handlePoint1.setX(sx - a / 2.0);
        handlePoint1.setY(sy - a / 2.0);
        handlePoint2.setX(ex - a / 2.0);
        handlePoint2.setY(ey - a / 2.0);
    }

    @Override
    public void select() {
        handlePoint1.setVisible(true);
        handlePoint2.setVisible(true);
        selected = true;
    }

    @Override
    public boolean select(double x, double y) {
        // Cleared first, so the result reflects this hit test alone; handle visibility is not
        // reset on a miss.
        selected = false;
        if (! attached)
        	return false;
        
        int cnt = polylineShape.getPoints().size();
        if (cnt < 2)
            return false;

        // Offsets are recorded for every vertex even after a hit, because move(x,y) needs all of
        // them.
        moveOffsets.clear();
        double prevx, prevy;
        double px, py;

        int i = 0;
        double d, a = handleWidth / 2.0;
        prevx = polylineShape.getPoints().get(0);
        prevy = polylineShape.getPoints().get(1);
        // With a width of 10 this is 25, a tolerance of 5 pixels in squared form to avoid a square
        // root.
        double dsquare = Math.pow(handleWidth/2.0, 2);
        while (i < cnt - 1) {
            px = polylineShape.getPoints().get(i);
            py = polylineShape.getPoints().get(i + 1);
            moveOffsets.add(x - px);
            moveOffsets.add(y - py);
            if (!selected) {
                // Box test: a point within a of a vertex on both axes hits it.
                if (x >= px - a && y >= py - a && x <= px + a && y <= py + a) {
                    select();
                }

                // Segments not longer than the tolerance are skipped, including the first pass,
                // where prev equals the current vertex. For vertices (0,0) and (100,0), a click at
                // (50,3) gives squared distance 9, below 25, so it hits.
                if (dsquare < AmGeometryUtil.distanceSquare(px, py, prevx, prevy)) {
                    d = AmGeometryUtil.distanceSquareToLineSegment(x, y, px, py, prevx, prevy);
                    if (d < dsquare) {
                        select();
                    }
                }
            }
            i += 2;
            prevx = px;
            prevy = py;
        }
        return selected;
    }

    @Override
    public void deselect() {
        handlePoint1.setVisible(false);
        handlePoint2.setVisible(false);
        selected = false;
    }

    @Override
    public void updateSelection() {
        if (selected) {
            // The doubled stroke is not reapplied by setLineWidth, so updateSelection must run
            // again after a width change.
            polylineShape.setStrokeWidth(lineWidth * 2.0);
            Effect effect = AmGeometryUtil.getSelectionEffect();
            polylineShape.setEffect(effect);
            handlePoint1.setEffect(effect);
            handlePoint2.setEffect(effect);
        } else {
            polylineShape.setStrokeWidth(lineWidth);
            polylineShape.setEffect(null);
            handlePoint1.setEffect(null);
            handlePoint2.setEffect(null);
        }
    }

    @Override
    public void show() {
        // Only the line is shown; handle visibility stays under select and deselect.
        polylineShape.setVisible(true);
    }

    @Override
    public void hide() {
        polylineShape.setVisible(false);
        handlePoint1.setVisible(false);
        handlePoint2.setVisible(false);
    }

    @Override
    public void resetSourceCoordinates(Viewport viewport) {
        // Rebuilds source points from the current pane points, so it is needed after a move before
        // saving; the inner i++ makes each pass consume one x,y pair.
        sourcePoints.clear();
        int cnt = polylineShape.getPoints().size();
        double dx, dy;
        Point pt;
        for (int i = 0; i < cnt - 1; i++) {
            dx = polylineShape.getPoints().get(i);
            i++;
            dy = polylineShape.getPoints().get(i);
            pt = viewport.dst2src(dx, dy, viewport.getRotate90Count());
            sourcePoints.add(pt);
        }
    }

    @Override
    public void resetDestCoordinates(Viewport viewport, double zoomRate) {
        // Rebuilds pane points from sourcePoints under the viewport's rotation; at least one
        // source point is expected before the handle lookups.
        polylineShape.getPoints().clear();
        for (Point spt : sourcePoints) {
            Point dpt = viewport.src2dst(spt.x, spt.y, viewport.getRotate90Count());
            polylineShape.getPoints().add(dpt.x);
            polylineShape.getPoints().add(dpt.y);
        }

        // Ensure polyline control points position
        int pcnt = polylineShape.getPoints().size();
        double sx = polylineShape.getPoints().get(0);
        double sy = polylineShape.getPoints().get(1);
        double ex = polylineShape.getPoints().get(pcnt - 2);
        double ey = polylineShape.getPoints().get(pcnt - 1);
        double a = handleWidth;
        handlePoint1.setX(sx - a / 2.0);
        handlePoint1.setY(sy - a / 2.0);
        handlePoint2.setX(ex - a / 2.0);
        handlePoint2.setY(ey - a / 2.0);
    }

    @Override
    public JsonObject toJson() {
        JsonObject objData = new JsonObject();
        objData.addProperty("shape", getShapeType().toString());
        // The line style is saved by enum name, matching valueOf in fromJson; JavaFX
        // Color.toString gives a 0x-prefixed hex form that fromJson turns into # notation.
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        objData.addProperty("color", getColor().toString());

        JsonArray jsaPoints = new JsonArray();
        // Points are saved in source coordinates, so pane edits must first be copied back by
        // resetSourceCoordinates.
        List<Point> ps = getSourcePoints();
        for (Point p : ps) {
            JsonObject objPoint = new JsonObject();
            objPoint.addProperty("x", p.x);
            objPoint.addProperty("y", p.y);

            jsaPoints.add(objPoint);
        }
        objData.add("points", jsaPoints);
        
        // Always save source - this is the authoritative metadata field
        objData.addProperty("source", source.getValue());

        return objData;
    }

    @Override
    public boolean fromJson(JsonObject data) {
        if (data == null)
            return false;

        String strVal;
        // A missing or mismatched shape returns false before any field is changed.
        if (!data.has("shape")) {
            return false;
        }

        try {
            strVal = data.get("shape").getAsString();
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(strVal);
            if (shape != getShapeType()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // Unknown style names are ignored and the previous style stays.
        if (data.has("ptstyle")) {
            strVal = data.get("ptstyle").getAsString();
            try {
                AmGlobal.AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(strVal);
                if (ptstyle != null) {
                    setPointStyle(ptstyle);
                }
            } catch (IllegalArgumentException ex) {
                // Ignore unknown style names
            }
        }

        if (data.has("lnstyle")) {
            strVal = data.get("lnstyle").getAsString();
            try {
                AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(strVal);
                if (linestyle != null) {
                    // Style is set before width, and setLineWidth recomputes the dash pattern, so
                    // dashes end up scaled to the loaded width.
                    setLineStyle(linestyle);
                }
            } catch (IllegalArgumentException ex) {
                // Ignore unknown style names
            }
        }

        if (data.has("lnwidth")) {
            try {
                setLineWidth(data.get("lnwidth").getAsDouble());
            } catch (NumberFormatException | UnsupportedOperationException ex) {
                // Ignore if not a number
            }
        }

        if (data.has("color")) {
            strVal = data.get("color").getAsString();
            strVal = strVal.replace("0x", "#");
            Color color = Color.valueOf(strVal);
            if (color != null) {
                setColor(color);
            }
        }

        if (data.has("points")) {
            // Entries lacking x or y are skipped; only sourcePoints change, and the pane shape
            // updates on the next resetDestCoordinates.
            JsonArray jsaPoints = data.get("points").getAsJsonArray();
            if (jsaPoints != null) {
                List<Point> ps = new ArrayList<>();
                for (JsonElement jsePoint : jsaPoints) {
                    JsonObject jsoPoint = jsePoint.getAsJsonObject();
                    if (jsoPoint.has("x") && jsoPoint.has("y")) {
                        double x = jsoPoint.get("x").getAsDouble();
                        double y = jsoPoint.get("y").getAsDouble();
                        ps.add(new Point(x, y));
                    }
                }
                setSourceData(ps);
            }
        }
        
        // Load source from JSON - this is the authoritative metadata field
        if (data.has("source")) {
            String sourceStr = data.get("source").getAsString();
            this.source = AnnotationSource.fromString(sourceStr);
            // Keep fromIView in sync for backward compatibility
            this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
        } else {
            // Default to USER_DRAWN for missing source
            this.source = AnnotationSource.USER_DRAWN;
        }
        // Succeeds once the shape matches, even if every other field was absent.
        return true;
    }
}
