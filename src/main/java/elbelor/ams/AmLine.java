/*
 * Represents a straight measuring annotation drawn over a JavaFX pane, made of a Line node, two
 * AmPoint handles and a text label that shows the scaled length in mm. Endpoints are kept twice:
 * in source space (the sourceX/Y fields) and in viewport space (x1..y2). resetSourceCoordinates
 * and resetDestCoordinates use the Viewport to convert between the two, and resetDestCoordinates
 * also pushes the result into the nodes. attach or reattach must put the nodes on a pane before
 * hit-testing does anything. select(x, y) records in hit which part was grabbed, along with the
 * grab offsets, and move then edits only that part, while toJson and fromJson persist the style
 * and the source-space endpoints.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import java.util.Locale;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;

public class AmLine implements IAmObj {
	
	// styles
	protected Color color = AmGlobal.getInstance().getAmColor();
	/**
	 * Style defaults come from the AmGlobal singleton when each instance is constructed.
	 */
	protected AmGlobal.AM_POINT_STYLE pointStyle = AmGlobal.getInstance().getAmPointStyle();
	protected AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	protected double lineWidth = AmGlobal.getInstance().getAmLineWidth();

	// internal components
	protected boolean selected = false;
	protected AmPoint handlePoint1 = new AmPoint();
	protected AmPoint handlePoint2 = new AmPoint();
	/**
	 * Which part the last select(x, y) grabbed; move uses it to choose between dragging one
	 * handle, the whole segment or nothing.
	 */
	protected hitTest hit = hitTest.none;

	/**
	 * Length label, repositioned and rewritten by resetDimText after each geometry change.
	 */
	protected Text dimensionText = new Text();
	
	// attached status
	protected Pane overlayPane = null;
	/**
	 * True while line, label and handles are meant to be children of overlayPane; detach only
	 * removes nodes when this is set.
	 */
	protected boolean attached = false;
	
	// source coordinates
	protected double sourceX1 = 0.0;
	/**
	 * Source-space endpoints are what toJson writes, so a saved line does not depend on the
	 * current pan, zoom or rotation.
	 */
	protected double sourceY1 = 0.0;
	protected double sourceX2 = 0.0;
	protected double sourceY2 = 0.0;
	
	// line
	protected Line line = new Line();

	// Line face coordinates (in current viewport / destination space)
	protected double x1 = 0.0;
	protected double y1 = 0.0;
	protected double x2 = 0.0;
	protected double y2 = 0.0;
	
	// offsets for dragging the whole line
	protected double offsetBaseX1 = 0.0;
	/**
	 * Pointer position minus each endpoint at the moment the segment body was grabbed, so dragging
	 * keeps the segment's length and angle.
	 */
	protected double offsetBaseY1 = 0.0;
	protected double offsetBaseX2 = 0.0;
	protected double offsetBaseY2 = 0.0;
	
	// For measure, pixelSpaceScale value is passed too
	protected double zoomRate = 1.0;
	/**
	 * These three only scale the measured length; they do not affect where the nodes are drawn.
	 */
	protected double pixelSpaceScale = 1.0;
	protected double aspectRatio = 1.0;

	// Annotation source tracking
	private String name = "";
	/**
	 * setFromIView and setSource keep fromIView and source in step.
	 */
	private Boolean fromIView = false;
	private AnnotationSource source = AnnotationSource.USER_DRAWN;

	// constructors
	
	public AmLine() {
	}

	// implements of IAmObj
	
	@Override
	public AmGlobal.AM_SHAPE getShapeType() {
		return AmGlobal.AM_SHAPE.LINE;
	}
	
	@Override
	public AmGlobal.AM_POINT_STYLE getPointStyle() {
		return pointStyle;
	}
	@Override
	public void setPointStyle(AmGlobal.AM_POINT_STYLE ptstyle) {
		pointStyle = ptstyle;
		handlePoint1.setPointStyle(ptstyle);
		handlePoint2.setPointStyle(ptstyle);
	}
	
	@Override
	public AmGlobal.AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}
	@Override
	public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle) {
		lineStyle = lnstyle;
		if (lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
			line.getStrokeDashArray().clear();
		}
		else {
			line.getStrokeDashArray().clear();
			// Clearing first keeps the new pattern from being appended to the old one; the pattern
			// depends on the current width, so a width change needs this method to run again.
			line.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
		}
	}
	
	@Override
	public double getLineWidth() {
		return lineWidth;
	}
	@Override
	public void setLineWidth(double d) {
		lineWidth = d;
		// Only the stroke width changes here; an existing dash pattern keeps the spacing computed
		// for the old width until setLineStyle runs again.
		line.setStrokeWidth(lineWidth);
	}
	
	@Override
	public Color getColor() {
		return color;
	}
	@Override
	public void setColor(Color c) {
		color = c;
		// change color of its elements
		line.setStroke(color);
		line.setFill(color);
		handlePoint1.setColor(color);
		handlePoint2.setColor(color);
		dimensionText.setStroke(color);
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
   @Deprecated
	public Boolean fromIView() {
		return this.fromIView;
	}

	@Override
   @Deprecated
	public void setFromIView(Boolean fromiview) {
		this.fromIView = fromiview;
		// Sync with AnnotationSource enum
		if (fromiview != null && fromiview) {
			this.source = AnnotationSource.IVIEW_FILE;
		} else {
			this.source = AnnotationSource.USER_DRAWN;
		}
	}

	@Override
	public AnnotationSource getSource() {
		return this.source;
	}

	@Override
	public void setSource(AnnotationSource source) {
		this.source = source;
		// Maintain backward compatibility
		this.fromIView = (source == AnnotationSource.IVIEW_FILE);
	}

	public Point getPt1() {
		// Returned points are in viewport space; getSourcePt1 and getSourcePt2 give the
		// source-space ones.
		return new Point(x1,y1);
	}
	public Point getPt2() {
		return new Point(x2,y2);
	}
	public double getSlope() {
		// Plain double division: a vertical line (x1 == x2) yields positive or negative infinity,
		// and coincident endpoints yield NaN.
		return (y2 - y1) / (x2 - x1);
	}
	public double getDegree() {
		// atan2 gives -180..180 degrees; since JavaFX y grows downward, (0,0) to (10,10) gives 45,
		// a segment running right and down.
		return Math.toDegrees(Math.atan2(y2-y1, x2-x1));
	}

	public double getScaledDistance() {
      return AmGeometryUtil.scaledDistance(x1, y1, x2, y2, zoomRate, pixelSpaceScale, aspectRatio);
	}
	
	public boolean isSelected() {
		return selected;
	}

	@Override
	public double getZoomRate() {
		return zoomRate;
	}
	@Override
	public void setZoomRate(double zoomRate) {
		this.zoomRate= zoomRate;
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
		aspectRatio = ratio;
	}

	public Point getSourcePt1() {
		return new Point(sourceX1, sourceY1);
	}
	public Point getSourcePt2() {
		return new Point(sourceX2, sourceY2);
	}

	/**
	 * Only stores the source points; nothing on screen moves until resetDestCoordinates is called
	 * with a viewport.
	 */
	public void setSourceData(double x1, double y1, double x2, double y2) {
		this.sourceX1 = x1;
		this.sourceY1 = y1;
		this.sourceX2 = x2;
		this.sourceY2 = y2;
	}
	
	public void setDestData(double x1, double y1, double x2, double y2, Viewport vp) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		// Source points are derived from the given screen points, then mapped back so the line,
		// handles and label are refreshed from the source values.
		resetSourceCoordinates(vp);
		resetDestCoordinates(vp,0.0);
	}

	/**
	 * Sets the viewport-space endpoints and builds the nodes from them; source coordinates are not
	 * computed here, so a caller that needs them must call resetSourceCoordinates afterwards.
	 */
	public void attach(Pane overlayPane, double x1, double y1, double x2, double y2) {
		this.overlayPane = overlayPane;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		// attach handle-points
		handlePoint1.attach(overlayPane, pointStyle, x1, y1, color);
		handlePoint2.attach(overlayPane, pointStyle, x2, y2, color);

		// default attributes
		line.setStrokeWidth(lineWidth);
		if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
			// The dash pattern is derived from the width set just above.
			line.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle,lineWidth));
		}
		line.setStroke(color);
		line.setStartX(x1);
		line.setStartY(y1);
		line.setEndX(x2);
		line.setEndY(y2);
		if (pointStyle.equals(AmGlobal.AM_POINT_STYLE.BLACK_TRI)) {
			// Triangle handles are turned perpendicular to the segment, in opposite directions at
			// the two ends; HEAVY_VER handles are turned half a turn either way, which gives both
			// ends the same orientation.
			double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
			handlePoint1.rotate(deg - 90.0);
			handlePoint2.rotate(deg + 90.0);
		}
		else if (pointStyle.equals(AmGlobal.AM_POINT_STYLE.HEAVY_VER)) {
			double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
			handlePoint1.rotate(deg - 180.0);
			handlePoint2.rotate(deg + 180.0);
		}
		// add to the overlay-pane
		overlayPane.getChildren().add(line);
		// set attached status
		attached = true;
		// set initial state of dimension-text
		dimensionText.setFont(Font.font("Arial", FontWeight.NORMAL, 13));
		dimensionText.setStroke(color);
		overlayPane.getChildren().add(dimensionText);
		// reset for precise coordinates
		resetDimText();
	}

	@Override
	public void reattach(Pane overlayPane) {
		// A null pane means detach: attached is forced true so that detach actually removes the
		// nodes from the pane stored earlier.
		if (overlayPane == null) {
			attached = true;
			detach();
		}
		else {
			// Moving to a different pane first removes the nodes from the old one.
			if (attached && this.overlayPane != overlayPane) {
				detach();
			}
			this.overlayPane = overlayPane;
			// A line already attached to this same pane adds nothing.
			if (!attached) {
				// JavaFX rejects adding a node that is already a child of the same pane; because
				// overlayPane already points at the new pane, the forced detach clears leftovers
				// there before they are added again.
				if (overlayPane.getChildren().contains(line)
					|| overlayPane.getChildren().contains(dimensionText)
					) {
					attached = true;
					detach();
				}
				attached = true;
				overlayPane.getChildren().add(line);
				handlePoint1.reattach(overlayPane);
				handlePoint2.reattach(overlayPane);
				overlayPane.getChildren().add(dimensionText);
				resetDimText();
			}
		}
	}
	
	@Override
	public void detach() {
		// Removal is skipped when not attached or when no pane was ever set, but attached is
		// cleared in every case.
		if (attached) {
			if (overlayPane != null) {
				overlayPane.getChildren().remove(line);
				handlePoint1.detach();
				handlePoint2.detach();
				overlayPane.getChildren().remove(dimensionText);
			}
		}
		attached = false;
	}

	@Override
	public void move(double x, double y) {
		// With nothing grabbed by the last select(x, y), pointer motion is ignored.
		if (hit == hitTest.none) {
			return;
		}
		else if (hit == hitTest.startPoint) {
			handlePoint1.move(x, y);
			x1 = x;
			y1 = y;
			line.setStartX(x1);
			line.setStartY(y1);
		}
		else if (hit == hitTest.endPoint) {
			handlePoint2.move(x, y);
			x2 = x;
			y2 = y;
			line.setEndX(x2);
			line.setEndY(y2);
		}
		else if (hit == hitTest.line) {
			// Example: grabbed at (15,10) on segment (10,10)-(30,10), the offsets are (5,0) and
			// (-15,0); moving to (25,20) puts the ends at (20,20) and (40,20).
			x1 = x - offsetBaseX1;
			y1 = y - offsetBaseY1;
			x2 = x - offsetBaseX2;
			y2 = y - offsetBaseY2;
			handlePoint1.move(x1,y1);
			handlePoint2.move(x2,y2);
			line.setStartX(x1);
			line.setStartY(y1);
			line.setEndX(x2);
			line.setEndY(y2);
		}

		// rotate handle points along the line
      AmGlobal.AM_POINT_STYLE ptstyle = handlePoint1.getPointStyle();
		if (ptstyle.equals(AmGlobal.AM_POINT_STYLE.BLACK_TRI)) {
			double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
			handlePoint1.rotate(deg - 90.0);
			handlePoint2.rotate(deg + 90.0);
		}
		else if (ptstyle.equals(AmGlobal.AM_POINT_STYLE.HEAVY_VER)) {
			double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
			handlePoint1.rotate(deg - 180.0);
			handlePoint2.rotate(deg + 180.0);
		}
		// update dimension-text
		resetDimText();
	}

	@Override
	public void show() {
		line.setVisible(true);
      // The label follows the global measure switch, not this line's own state.
      dimensionText.setVisible(AmGlobal.getInstance().isMeasuresVisible());
	}

   @Override
   public void updateMeasureVisibility(boolean visible) {
      dimensionText.setVisible(visible);
   }

	@Override
	public void hide() {
		line.setVisible(false);
		dimensionText.setVisible(false);
	}

	@Override
	public void select() {
		// Only marks the line and shows its handles; the thicker stroke and the effect appear once
		// updateSelection runs.
		selected = true;
		handlePoint1.show();
		handlePoint2.show();
		handlePoint1.select();
		handlePoint2.select();
	}

	@Override
	public boolean select(double x, double y) {
		// default value of hit-test status
		hit = hitTest.none;
		
		if(!attached) {
			return false;
		}
		
		// Handles are tested before the segment, start first, so a click near an endpoint drags
		// that endpoint instead of the whole line.
		if (handlePoint1.select(x, y)) {
			hit = hitTest.startPoint;
			select();
		}
		else if (handlePoint2.select(x, y)) {
			hit = hitTest.endPoint;
			select();
		}
		else {
			// check distance
			double gap = 5.0;
			if(AmGeometryUtil.isPointOnLineSegment(x, y, x1,y1,x2,y2,gap)) {
				hit = hitTest.line;
				offsetBaseX1 = x - x1;
				offsetBaseY1 = y - y1;
				offsetBaseX2 = x - x2;
				offsetBaseY2 = y - y2;
				select();
			}
		}
		
		return (hit != hitTest.none);
	}

   /* Remove focus without deleting */
   @Override
	public void deselect() {
		// Resetting hit makes a following move do nothing.
		hit = hitTest.none;
		handlePoint1.deselect();
		handlePoint2.deselect();
		handlePoint1.hide();
		handlePoint2.hide();
		selected = false;
	}

	@Override
	public void updateSelection() {
		if (selected) {
			// Selection is shown by doubling the stroke (width 1.5 becomes 3.0) and adding a
			// shared effect; the else branch restores the width and removes the effect.
			line.setStrokeWidth(lineWidth * 2.0);
			Effect effect = AmGeometryUtil.getSelectionEffect();
			line.setEffect(effect);
		}
		else {
			line.setStrokeWidth(lineWidth);
			line.setEffect(null);
		}
		handlePoint1.updateSelection();
		handlePoint2.updateSelection();
	}

	@Override
	public void resetSourceCoordinates(Viewport viewport) {
		Point s1 = viewport.dst2src(x1, y1, viewport.getRotate90Count());
		Point s2 = viewport.dst2src(x2, y2, viewport.getRotate90Count());
		sourceX1 = s1.x;
		sourceY1 = s1.y;
		sourceX2 = s2.x;
		sourceY2 = s2.y;
	}
	
	@Override
	public void resetDestCoordinates(Viewport viewport, double zoomRate) {
		Point d1 = viewport.src2dst(sourceX1, sourceY1, viewport.getRotate90Count());
		Point d2 = viewport.src2dst(sourceX2, sourceY2, viewport.getRotate90Count());
		x1 = d1.x;
		y1 = d1.y;
		x2 = d2.x;
		y2 = d2.y;
		
		// The Line node must hold the new points before resetDimText, which reads its coordinates
		// from the node.
		line.setStartX(x1);
		line.setStartY(y1);
		line.setEndX(x2);
		line.setEndY(y2);
		handlePoint1.move(x1, y1);
		handlePoint2.move(x2, y2);
		
		// for lines, rotation + slope-changing
      AmGlobal.AM_POINT_STYLE ptstyle = handlePoint1.getPointStyle();
		if (ptstyle.equals(AmGlobal.AM_POINT_STYLE.BLACK_TRI)) {
			double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
			handlePoint1.rotate(deg - 90.0);
			handlePoint2.rotate(deg + 90.0);
		}
		else if (ptstyle.equals(AmGlobal.AM_POINT_STYLE.HEAVY_VER)) {
			double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
			handlePoint1.rotate(deg - 180.0);
			handlePoint2.rotate(deg + 180.0);
		}
		
		// text also
		resetDimText();
	}
	

	// Implementation of AmObj (non-interface)
	
	protected void resetDimText() {
		double x1,y1,x2,y2;
		// Coordinates come from the Line node, so this must run after the node has been updated.
		x1 = line.getStartX();
		y1 = line.getStartY();
		x2 = line.getEndX();
		y2 = line.getEndY();
      double dim = AmGeometryUtil.scaledDistance(x1,y1,x2,y2, zoomRate, pixelSpaceScale, aspectRatio);
		
		double ox,oy;
      // The offset side depends on the segment's direction: start (50,40), end (10,10) gives
      // (10,20), right of and below the start; a start left of and above the end gives (-20,-10).
      ox = x1 > x2 ? 10.0:-20.0;
      oy = y1 > y2 ? 20.0:-10.0;
		dimensionText.setLayoutX(x1 + ox);
		dimensionText.setLayoutY(y1 + oy);
		// Locale.ROOT keeps a dot as the decimal separator, so 12.3456 becomes "12.35 mm".
		dimensionText.setText(String.format(Locale.ROOT, "%.02f mm", dim));
      // The label stays hidden while the line is hidden or measures are switched off globally.
      dimensionText.setVisible(line.isVisible() && AmGlobal.getInstance().isMeasuresVisible());
	}
	
	/********** json file handling **********/
	
	@Override
	public JsonObject toJson() {
	   JsonObject objData = new JsonObject();
	   
	   objData.addProperty("shape", getShapeType().toString());
	   objData.addProperty("ptstyle", getPointStyle().name());
	   objData.addProperty("lnstyle", getLineStyle().name());
	   objData.addProperty("lnwidth", getLineWidth());
	   // Color.toString gives a 0x-prefixed hex form; fromJson turns that prefix into # before
	   // parsing.
	   objData.addProperty("color", getColor().toString());
	   /* object specific attributes */
	   Point p1 = getSourcePt1();
	   Point p2 = getSourcePt2();
	   objData.addProperty("sx1", p1.x);
	   objData.addProperty("sy1", p1.y);
	   objData.addProperty("sx2", p2.x);
	   objData.addProperty("sy2", p2.y);
	   
	   // measureText is written only for readers of the file; fromJson does not read it back.
	   String measureText = dimensionText.getText();
	   if (measureText != null && !measureText.isEmpty()) {
		   objData.addProperty("measureText", measureText);
	   }

		// Export source tracking
		objData.addProperty("source", source.getValue());

	   return objData;
	}

	@Override
	public boolean fromJson(JsonObject data) {
		if(data == null) {
			return false;
		}

		/* shape is unchangeable */
		if (!data.has("shape")) {
			return false;
		}

		// Data whose shape name is unknown (valueOf throws) or belongs to another shape is
		// rejected before any field of this line changes.
		try {
			AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
			if (shape != getShapeType()) {
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		/* other shared attribute values */
		if (data.has("ptstyle")) {
			AmGlobal.AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
			if (ptstyle != null){
				setPointStyle(ptstyle);
			}
		}
		if (data.has("lnstyle")) {
			AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
			if (linestyle != null){
				setLineStyle(linestyle);
			}
		}
		if (data.has("lnwidth")) {
			try {
				setLineWidth(data.get("lnwidth").getAsDouble());
				// Reapplies the line style so the dash pattern is recomputed for the new width.
				setLineStyle(lineStyle);
			}
			catch (NumberFormatException | UnsupportedOperationException e) {
				// quietly leave the current value
			}
		}
		if (data.has("color")) {
			String scolor = data.get("color").getAsString();
			// Accepts the 0x form written by toJson by turning it into a # web colour.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null) {
				setColor(color);
			}
		}
		
		/* two points for the segment line */
		if (data.has("sx1") && data.has("sy1")
			&& data.has("sx2") && data.has("sy2")) {
			double sourceX1 = data.get("sx1").getAsDouble();
			double sourceY1 = data.get("sy1").getAsDouble();
			double sourceX2 = data.get("sx2").getAsDouble();
			double sourceY2 = data.get("sy2").getAsDouble();
			// Only source coordinates are loaded; resetDestCoordinates must be called with a
			// viewport before the line is placed on screen.
			setSourceData(sourceX1, sourceY1, sourceX2, sourceY2);
		}

		// Load source tracking
		if (data.has("source")) {
			String sourceStr = data.get("source").getAsString();
			this.source = AnnotationSource.fromString(sourceStr);
			// Maintain backward compatibility
			this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
		} else {
			// Legacy annotations default to USER_DRAWN
			this.source = AnnotationSource.USER_DRAWN;
		}

		// Missing optional keys keep their current values; false is returned only for null,
		// shapeless or wrong-shape data.
		return true;
	}

	// internal class definitions
	protected enum hitTest {
		/**
		 * States recorded by select(x, y): nothing, start handle, end handle, or segment body.
		 */
		none,
		startPoint,
		endPoint,
		line
	}
}
