package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Point;

/**
 * @class arrow
 * Implementation of annotation shape @ref AM_SHAPE.ARROW.
 */

public class AmArrow implements IAmObj
{
	// [Elements to be stored in the json file]
	//
	// ------------------------------------
	// <coordinate information required for attaching>
	//
	// In addition to the currently attached coordinates, we also manage the coordinates 
	// before zooming in order to be able to attach to the same place 
	// when the original image is loaded again.
	//
	// Since the coordinates before zooming are in pixel units, it is necessary to preserve 
	//  the ratio information of pixel units before zooming (pixelSpaceScale).
	// If the ratio of the coordinate space in pixels has changed compared to when labeled 
	// (e.g. zoom change), the valid label position can not be determined at this point, 
	// but it is corrected according to the zoom rate.
	//
	protected double			offsetBaseX1 = 0.0;			// Mouse position (offset from shape) at the start of drag handling
	protected double			offsetBaseY1 = 0.0;			// Mouse position (offset from shape) at the start of drag handling
	protected double			offsetBaseX2 = 0.0;			// Mouse position (offset from shape) at the start of drag handling
	protected double			offsetBaseY2 = 0.0;			// Mouse position (offset from shape) at the start of drag handling
	protected Color				color        = AmGlobal.getInstance().getAmColor();					// Shape color
	protected AM_LINE_STYLE		lineStyle    = AmGlobal.getInstance().getAmLineStyle();				// Line type
	protected double			lineWidth    = AmGlobal.getInstance().getAmLineWidth();				// Line width
	protected boolean			selected     = false;				// Is it selected?
	protected AmPoint			handlePoint1 = new AmPoint();   	// Handle point
	protected AmPoint			handlePoint2 = new AmPoint();   	// Handle point
	protected hitTest			hit = hitTest.none;					// Area determination of selection position

	protected Pane 				overlayPane  = null;				// Overlay pane (for detaching)
	protected boolean			attached     = false;				// Attachment flag
    protected String			name = "";							// Shape name (user value)

	// Kept for compatibility; superseded by source.
	protected Boolean			fromIView = false;				// View creation flag

    protected AnnotationSource  source = AnnotationSource.USER_DRAWN;

	protected double			textUnitScale = 1.0;			// Ratio of label size to original display size (when saving or reading)
	protected double			pixelSpaceScale = 1.0;			// Ratio of pixel space to that at the time of labeling (for zooming)
	protected double			sourceX1 = 0.0;					// Label position on original image
	protected double			sourceY1 = 0.0;					// Label position on original image
	protected double			sourceX2 = 0.0;					// Label position on original image
	protected double			sourceY2 = 0.0;					// Label position on original image

    // jfx objects
	protected Line				line = new javafx.scene.shape.Line();	// Line object
	/**
	 * Current drawn (destination) coordinates of the two ends, separate from the source-image
	 * coordinates above.
	 */
	protected double			x1 = 0;
	protected double			y1 = 0;
	protected double			x2 = 0;
	protected double			y2 = 0;
	
	protected double			aspectRatio = 1.0;			// Aspect ratio of pixel space at the time of generation 

	/**
	 * Default constructor.
	 */
	public AmArrow()
	{
		handlePoint1 = new AmPoint();
		handlePoint2 = new AmPoint();
		// By default the start end shows a circle and the end shows a triangle head.
		handlePoint1.setPointStyle(AM_POINT_STYLE.BLACK_CIRCLE);
		handlePoint2.setPointStyle(AM_POINT_STYLE.BLACK_TRI);		
	}

	/// IAmObj i/f
    /////////////////////////////////////////////////////////////////////////
    @Override
    public AM_SHAPE getShapeType()
    {
        return AM_SHAPE.ARROW;
    }

	/**
	 * Get line style.
	 * @return	line style
	 */
	@Override
	public AM_LINE_STYLE getLineStyle()
	{
		return lineStyle;
	}
	
	/**
	 * Set line style.
	 * @param	lnstyle	line style
	 */
	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle)
	{
		lineStyle = lnstyle;
		// Clearing first lets a switch back to SOLID remove an earlier dash pattern. The dash
		// lengths use the width set at the time of this call.
		line.getStrokeDashArray().clear();
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID))
			line.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
	}

	/**
	 * Get line width.
	 * @return line width
	 */
	@Override
	public double getLineWidth()
	{
		return lineWidth;
	}

	/**
	 * Set line width.
	 * @param	width	line width
	 */
	@Override
	public void setLineWidth(double width)
	{
		lineWidth = width;
		line.setStrokeWidth(lineWidth);
	}

	/**
	 * Get line color.
	 * @return			line color
	 */
	@Override
	public Color getColor()
	{
		return color;
	}
	
	/**
	 * Set line color.
	 * @param c		line color
	 */
	@Override
	public void setColor(Color c)
	{
		color = c;
	    line.setStroke(color);
	    line.setFill(null);
		handlePoint1.setColor(c);
		handlePoint2.setColor(c);
	}

	/**
	 * Get shape name.
	 * @return		shape name
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Set shape name.
	 * @param	name	shape name
	 */
	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Get view creation flag.
	 * @return	view creation flag
	 * @deprecated	Unified into source
	 */
	@Override
	@Deprecated
	public Boolean fromIView()
	{
		return fromIView;
	}
	
	/**
	 * Set view creation flag.
	 * @param fromiview		view creation flag
	 * @deprecated	Unified into source
	 */
	@Override
	@Deprecated
	public void setFromIView(Boolean fromiview)
	{
		fromIView = fromiview;
		// A null flag is treated as false.
		if(fromiview != null && fromiview) {
			source = AnnotationSource.IVIEW_FILE;
		}
		else {
			source = AnnotationSource.USER_DRAWN;
		}
	}
	
	/**
	 * Get source.
	 * @return	source
	 */
	@Override
	public AnnotationSource getSource() 
	{
		return source;
	}
	
	/**
	 * Set source.
	 * @param source	source
	 */
	@Override
	public void setSource(AnnotationSource source)
	{
		this.source = source;
		// Keeps the deprecated flag in step with the source.
		fromIView = (source == AnnotationSource.IVIEW_FILE);
	}

	/**
	 * Get the position of start point of arrow.
	 * @return	coordinate
	 */
	public Point getPt1()
	{
		return new Point(x1, y1);
	}
	
	/**
	 * Get the position of end point of arrow.
	 * @return	coordinate
	 */
	public Point getPt2()
	{
		return new Point(x2, y2);
	}

    /**
     * Get slope.
     * @return  slope of arrow
     */
    public double getSlope()
    {
        // A vertical arrow (x1 == x2) yields an infinite value and a zero-length arrow yields NaN;
        // no exception is thrown.
        return (y2-y1)/(x2-x1);
    }

    /**
     * Get degree.
     * @return  degree of arrow
     */
    public double getDegree()
    {
    	// Result is in the range -180 to 180, with y growing downward on screen. Example:
    	// (0,0)-(1,1) gives 45. A zero-length arrow gives 0.
    	return Math.toDegrees(Math.atan2((y2-y1), (x2-x1))); 
    }

    /**
     * Get length.
     * @return	length of arrow
     */
    public double getDistance()
    {
    	// Example: ends (0,0) and (3,4) give 5.
    	return Math.sqrt(Math.pow(Math.abs(x2-x1), 2.0) + Math.pow(Math.abs(y2-y1), 2.0));
    }
	
	/**
	 * Get the position of start point of arrow on source image space.
	 * @return	coordinate
	 */
	public Point getSourcePt1()
	{
		return new Point(sourceX1, sourceY1);
	}
	
	/**
	 * Get the position of end point of arrow on source image space.
	 * @return	coordinate
	 */
	public Point getSourcePt2()
	{
		return new Point(sourceX2, sourceY2);
	}
	
	/**
	 * Set the position of arrow on source image space.
	 * @param	x1, y1, x2, y2	coordinate in source image space
	 */
	public void setSourceData(double x1, double y1, double x2, double y2)
	{
		this.sourceX1 = x1;
		this.sourceY1 = y1;
		this.sourceX2 = x2;
		this.sourceY2 = y2;
	}

	/**
	 * Get zoom rate of text size.
	 * @return			zoom rate
	 */
	@Override
	public double getZoomRate()
	{
		return textUnitScale;
	}
	
	/**
	 * Set zoom rate of text size.
	 * @param	scaleMult	zoom rate
	 */
	@Override
	public void setZoomRate(double scaleMult)
	{
		textUnitScale = scaleMult;
	}
	
	/**
	 * Get pixel space scale.
	 * @return	pixel space scale (px / regist unit in image)
	 */
	@Override
	public double getPixelSpaceScale()
	{
		return pixelSpaceScale;
	}

	/**
	 * Set pixel space scale.
	 * @param	_pixelSpaceScale	pixel space scale
	 */
	@Override
	public void setPixelSpaceScale(double _pixelSpaceScale)
	{
		pixelSpaceScale = _pixelSpaceScale;
	}

	/**
	 * Get aspect ratio of pixel space.
	 * @return	aspect ratio
	 */
	@Override
	public double getAspectRatio()
	{
		return aspectRatio;
	}

	/**
	 * Set aspect ratio of pixel space.
	 * @param	ratio	aspect ratio
	 */
	@Override
	public void setAspectRatio(double ratio)
	{
		aspectRatio = ratio;
	}
	
	/**
	 * Attach to canvas.
	 * @param	_overlayPane	overlay pane
	 * @param	_x1, _y1, _x2, _y2		start position and end position of arrow
	 */
	public void attach(Pane _overlayPane, double _x1, double _y1, double _x2, double _y2)
	{
		overlayPane = _overlayPane;
		// keep pixel position
		x1 = _x1;
		y1 = _y1;
		x2 = _x2;
		y2 = _y2;

		handlePoint1.attach(overlayPane, handlePoint1.getPointStyle(), _x1, _y1, color);
		handlePoint2.attach(overlayPane, handlePoint2.getPointStyle(), _x2, _y2, color);

		// A new Line replaces any earlier one, so its width, dash pattern and stroke come only
		// from the current fields.
		line = new Line();
		line.setStrokeWidth(lineWidth);
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID))
				line.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
		line.setStroke(color);
		line.setStartX(_x1);
		line.setStartY(_y1);
		line.setEndX(_x2);
		line.setEndY(_y2);
        overlayPane.getChildren().add(line);
        // Triangle heads are oriented once here. Later changes of position re-orient them in
        // move() and resetDestCoordinates().
        double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
        if(handlePoint1.getPointStyle() == AM_POINT_STYLE.BLACK_TRI)
			handlePoint1.rotate(deg-90.0);
        if(handlePoint2.getPointStyle() == AM_POINT_STYLE.BLACK_TRI)
        	handlePoint2.rotate(deg+90.0);

        attached = true;
	}
	
	/**
	 * Set arrow style of start point
	 * @param	style	point style of start point
	 */
	public void setPoint1Style(AM_POINT_STYLE style)
	{
		handlePoint1.setPointStyle(style);
	}

	/**
	 * Set arrow style of end point
	 * @param	style	point style of end point
	 */
	public void setPoint2Style(AM_POINT_STYLE style)
	{
		handlePoint2.setPointStyle(style);
	}

	@Override
	public void reattach(Pane overlayPane)
	{
		if(attached && this.overlayPane != overlayPane) {
			detach();
		}
		this.overlayPane = overlayPane;
		if(!attached) {
			// When the line is already a child of this pane but the flag is false, the flag is
			// forced true so detach() really removes the line and handles. Re-adding a node that
			// is already in a JavaFX children list would throw.
			if(overlayPane.getChildren().contains(line)) {
				attached = true;
				detach();
			}
			overlayPane.getChildren().add(line);
			handlePoint1.reattach(overlayPane);
			handlePoint2.reattach(overlayPane);
		}
		// The flag ends true on both paths, including when the shape was already attached to this
		// pane and nothing was added.
		attached = true;
	}

	// detach from canvas
	@Override
	public void detach()
	{
		if(attached) {
			overlayPane.getChildren().remove(line);
			handlePoint1.detach();
			handlePoint2.detach();
		}
		attached = false;
	}

	// move
	@Override
	public void move(double x, double y)
	{
		if(hit == hitTest.none)
			return;

		if(hit == hitTest.startPoint) {
			handlePoint1.move(x, y);
            x1 = x;
            y1 = y;
            line.setStartX(x1);
            line.setStartY(y1);
		}
		else if(hit == hitTest.endPoint) {
			handlePoint2.move(x, y);
	        x2 = x;
	        y2 = y;
	        line.setEndX(x2);
	        line.setEndY(y2);			
		}
		else if(hit == hitTest.line) {
			// Dragging the body keeps each end at its offset from the grab point stored by
			// select(), so the arrow moves without changing length or angle. Example: grabbing
			// (15,10) on (10,10)-(30,10) stores offsets (5,0) and (-15,0); moving to (25,20) puts
			// the ends at (20,20) and (40,20).
			x1 = x - offsetBaseX1;
		 	y1 = y - offsetBaseY1;
		 	x2 = x - offsetBaseX2;
		 	y2 = y - offsetBaseY2;
		 	
            // 各点の再配置と線の再描画
			handlePoint1.move(x1, y1);
			handlePoint2.move(x2, y2);
	        line.setStartX(x1);
	        line.setStartY(y1);
	        line.setEndX(x2);
	        line.setEndY(y2);
		}

		// The angle is recomputed after any change of position so triangle heads stay aligned with
		// the shaft. Only BLACK_TRI handles are rotated, and the two ends turn in opposite
		// directions.
		double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
		if(handlePoint1.getPointStyle() == AM_POINT_STYLE.BLACK_TRI)
			handlePoint1.rotate(deg-90.0);
		if(handlePoint2.getPointStyle() == AM_POINT_STYLE.BLACK_TRI)
			handlePoint2.rotate(deg+90.0);
	}

	// show
	@Override
	public void show()
	{
        line.setVisible(true);
		handlePoint1.show();
		handlePoint2.show();
	} 

	// hide
	@Override
	public void hide()
	{
        line.setVisible(false);
		handlePoint1.hide();
		handlePoint2.hide();
	}

	// select
	@Override
	public void select()
	{
		selected = true;
	}
	
	// select
	@Override
	public boolean select(double x, double y)
	{
		// Cleared first so a miss, or a call while detached, leaves move() doing nothing.
		hit = hitTest.none;
		if(!attached)
			return false;

		// Handles are tested before the line, so a click near an end grabs only that end rather
		// than the whole arrow.
		if(handlePoint1.select(x, y)) {
			hit = hitTest.startPoint;
			select();
			return true;
		}
		if(handlePoint2.select(x, y)) {
			hit = hitTest.endPoint;
			select();
			return true;
		}
		// The click may be up to this many pixels off the segment and still count as a hit on the
		// line.
		double gap = 5.0;
		if(AmGeometryUtil.isPointOnLineSegment(x, y, x1, y1, x2, y2, gap)) {
			hit = hitTest.line;
			// Offsets from each end to the click point are kept for move(); they are only valid
			// for the current drag.
			offsetBaseX1 = x - x1;
		 	offsetBaseY1 = y - y1;
		 	offsetBaseX2 = x - x2;
		 	offsetBaseY2 = y - y2;
			select();
			return true;
		}

		return false;
	}

	// deselect
	@Override
	public void deselect()
	{
		// Resets the hit so a later move() without a new select() has no effect.
		hit = hitTest.none;
		handlePoint1.deselect();
		handlePoint2.deselect();
		selected = false;
	} 

	// update selection display appearance
	@Override
	public void updateSelection()
	{
		if(selected) {
			// The selected look doubles the stroke. Example: width 2 is drawn as 4 while selected,
			// and 2 again after deselection.
			line.setStrokeWidth(lineWidth*2.0);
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

	// reset source (original image) coordinates
	@Override
	public void resetSourceCoordinates(Viewport viewport)
	{
		// source image coordinates
		Point s1 = viewport.dst2src(x1, y1, viewport.getRotate90Count());
		// Source coordinates are derived from the drawn ends through the viewport, including its
		// quarter-turn rotation count, so they survive zoom and rotation.
		Point s2 = viewport.dst2src(x2, y2, viewport.getRotate90Count());
		sourceX1 = s1.x;
		sourceY1 = s1.y;
		sourceX2 = s2.x;
		sourceY2 = s2.y;
	}

	// reset drawing (destination) coordinates
	@Override
	public void resetDestCoordinates(Viewport viewport, double zoomRate)
	{
		// drawing coordinates
		Point d1 = viewport.src2dst(sourceX1, sourceY1, viewport.getRotate90Count());
		// Drawn ends are rebuilt only from the stored source coordinates; this is the inverse of
		// resetSourceCoordinates().
		Point d2 = viewport.src2dst(sourceX2, sourceY2, viewport.getRotate90Count());
		x1 = d1.x;
		y1 = d1.y;
		x2 = d2.x;
		y2 = d2.y;
        line.setStartX(x1);
        line.setStartY(y1);
        line.setEndX(x2);
        line.setEndY(y2);
		handlePoint1.move(x1,y1);
		handlePoint2.move(x2,y2);

		double deg = AmGeometryUtil.slope2degree(x1, y1, x2, y2);
        if(handlePoint1.getPointStyle() == AM_POINT_STYLE.BLACK_TRI)
			handlePoint1.rotate(deg-90.0);
        if(handlePoint2.getPointStyle() == AM_POINT_STYLE.BLACK_TRI)
        	handlePoint2.rotate(deg+90.0);
	}

	// create json object
	@Override
	public JsonObject toJson()
	{
		JsonObject objData = new JsonObject();

		objData.addProperty("shape", getShapeType().toString());
		objData.addProperty("lnstyle", getLineStyle().name());
		objData.addProperty("lnwidth", getLineWidth());
		// JavaFX writes the colour in "0x" hex form; fromJson() turns that prefix into "#" before
		// parsing.
		objData.addProperty("color", getColor().toString());
		Point p = getSourcePt1();
		objData.addProperty("sx1", p.x);
		objData.addProperty("sy1", p.y);
		p = getSourcePt2();
		objData.addProperty("sx2", p.x);
		objData.addProperty("sy2", p.y);
		
		// Only the source coordinates are written, not the drawn ones. Drawn positions are
		// restored later from them through a viewport.
		objData.addProperty("source", source.getValue());

		return objData;
	}

	// restore from json object
	@Override
	public boolean fromJson(JsonObject data)
	{
		if(data == null)
			return false;
		if(!data.has("shape"))
			return false;
		try {
			// An unknown shape name or a different shape type rejects the whole object before any
			// field is changed.
			AM_SHAPE shape = AM_SHAPE.valueOf(data.get("shape").getAsString());
			if(shape != getShapeType())
				return false;
		} catch(Exception e) {
			return false;
		}
		if(data.has("lnstyle") == true) {
			AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
			if(linestyle != null) {
				setLineStyle(linestyle);
			}
		}
		if(data.has("lnwidth") == true) {
			try {
				setLineWidth(data.get("lnwidth").getAsDouble());
				setLineStyle(lineStyle);
			} catch (Exception e) {
				// Ignore a line width that is not a valid number
			}
		}
		if(data.has("color") == true) {
			// No error check
			String scolor = data.get("color").getAsString();
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if(color != null) {
				setColor(color);
			}
		}
		// Source coordinates are applied only when all four are present; otherwise the current
		// values are kept.
		if(data.has("sx1") && data.has("sy1") && data.has("sx2") && data.has("sy2")) {
			double x1 = data.get("sx1").getAsDouble();
			double y1 = data.get("sy1").getAsDouble();
			double x2 = data.get("sx2").getAsDouble();
			double y2 = data.get("sy2").getAsDouble();
			setSourceData(x1, y1, x2, y2);
		}
		
		// Parse source
		if(data.has("source")) {
			String sourceStr = data.get("source").getAsString();
			this.source = AnnotationSource.fromString(sourceStr);
			this.fromIView = (source == AnnotationSource.IVIEW_FILE);
		}
		else {
			// An object without a source field is read as user drawn.
			this.source = AnnotationSource.USER_DRAWN;
		}
		
		return true;
	}
	
	// type of hit testing 
	protected static enum hitTest {
		none,
		startPoint,
		endPoint,
		line
	};
}
