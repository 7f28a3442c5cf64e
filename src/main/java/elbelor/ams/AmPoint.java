/*
 * Represents a point annotation drawn as one glyph in a JavaFX Text node on an overlay pane.
 * Screen position and source-image position are kept separately, and resetSourceCoordinates and
 * resetDestCoordinates convert between them through a Viewport. Each change to screen position,
 * rotation or point style ends in resetTransform, which rebuilds the node's translate and rotate.
 * select(x, y) only hits once attach or reattach has put the node on a pane. JSON holds only
 * source coordinates, so a loaded point needs resetDestCoordinates before it shows at the right
 * screen spot.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Point;

public class AmPoint implements IAmObj {
	private final Text symbol = new Text();
	/**
	 * Style and color defaults are read from the AmGlobal singleton when the object is built.
	 */
	private AM_POINT_STYLE pointStyle = AmGlobal.getInstance().getAmPointStyle();
	private Color color = AmGlobal.getInstance().getAmColor();
	private boolean selected = false;
	private String name = "";
	/**
	 * setFromIView and setSource each update both this flag and source together, so the two agree.
	 */
	private Boolean fromIView = false;  // 레거시 (하위 호환성)
	private AnnotationSource source = AnnotationSource.USER_DRAWN;  // 신규 출처 정보
	// screen coordinates 
	private char symbolChar = pointStyle.symbol();
	private double positionX = 0;
	private double positionY = 0;
	private double rotateDegree = 0;
	private Pane overlayPane = null;
	private boolean attached = false;
	// source coordinate bound
	private double sourceX = 0, sourceY = 0;
	// viewport scalers
	private double textUnitScale = 1;
	private double pixelSpaceScale = 1;
	private double aspectRatio = 1;
	
	/**
	 * constructor
	 */
	public AmPoint() {
	}
	
	@Override
	public AM_POINT_STYLE getPointStyle() {
		return pointStyle;
	}

	@Override
	public void setPointStyle(AM_POINT_STYLE ptstyle) {
		pointStyle = ptstyle;
		// The font must be set before resetTransform, because the centering offsets come from the
		// glyph's rendered bounds.
		symbol.setFont(pointStyle.font());
		symbolChar = pointStyle.symbol();
		symbol.setText(String.valueOf(symbolChar));
		resetTransform();
	}

	@Override
	public AM_SHAPE getShapeType() {
		return AM_SHAPE.POINT;
	}

	@Override
	public AM_LINE_STYLE getLineStyle() {
		// Point shape readonly
		return AmGlobal.getInstance().getAmLineStyle();
	}

	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle) {
		// Point shape readonly
		return;
	}

	@Override
	public double getLineWidth() {
		// Point shape readonly
		return 1.0;
	}

	@Override
	public void setLineWidth(double d) {
		// Point shape readonly
		return;
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		color = c;
		symbol.setFill(color);		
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
		this.fromIView = fromiview;
		// A null argument counts as false and maps to USER_DRAWN.
		if (fromiview != null && fromiview) {
			this.source = AnnotationSource.IVIEW_FILE;
		} else {
			this.source = AnnotationSource.USER_DRAWN;
		}
	}

	@Override
	public AnnotationSource getSource() {
		return source;
	}

	@Override
	public void setSource(AnnotationSource source) {
		this.source = source;
		this.fromIView = (source == AnnotationSource.IVIEW_FILE);
	}

	public Point getPt() {
		return new Point(this.positionX, this.positionY);
	}

	/**
     * 현재 X 좌표를 반환
     */
    public double getX() {
        return this.positionX;
    }
    
    /**
     * X 좌표를 설정
     */
    public void setX(double x) {
        // Going through move keeps the Y value and refreshes the node's transforms.
        this.move(x, this.positionY);
    }
    
    /**
     * 현재 Y 좌표를 반환
     */
    public double getY() {
        return this.positionY;
    }
    
    /**
     * Y 좌표를 설정
     */
    public void setY(double y) {
        this.move(this.positionX, y);
    }
	
	public Point getSourcePt() {
		return new Point(this.sourceX, this.sourceY);
	}
	
	/**
	 * This does not move the glyph; call resetDestCoordinates afterwards to place it on screen.
	 */
	public void setSourceData(double x, double y) {
		this.sourceX = x;
		this.sourceY = y;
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

	public void attach(Pane overlayPane, AM_POINT_STYLE pointStyle, double x, double y, Color color) {
		this.overlayPane = overlayPane;
		this.pointStyle = pointStyle;
		this.color = color;
		this.symbolChar = pointStyle.symbol();
		this.positionX = x;
		this.positionY = y;
		symbol.setText(String.valueOf(symbolChar));
		symbol.setFont(pointStyle.font());
		symbol.setFill(color);
		symbol.setWrappingWidth(0.0f);
		symbol.setLineSpacing(0.0f);
		overlayPane.getChildren().add(symbol);
		attached = true;
		resetTransform();
	}

	@Override
	public void reattach(Pane overlayPane) {
		// Moving to a different pane first removes the node from the old one.
		if (this.attached && this.overlayPane != overlayPane) {
			detach();
		}
		this.overlayPane = overlayPane;
		// reattaching logic
		if (!this.attached) {
			// If the node is already a child here but not marked attached, the flag is raised so
			// detach will remove it, and then it is added once, which avoids a duplicate child.
			if (overlayPane.getChildren().contains(symbol)) {
				this.attached = true;
				detach();
			}
			symbol.setText(String.valueOf(symbolChar));
			overlayPane.getChildren().add(symbol);
		}
	    this.attached = true;
	}
	
	public boolean isattached(Pane overlayPane) {
		if(overlayPane == null) return false;
		return overlayPane.getChildren().contains(symbol);
	}
	
	@Override
	public void detach() {
		// Removal happens only while attached, so detaching an object that was never attached does
		// not touch a null pane.
		if(attached) overlayPane.getChildren().remove(symbol);
	    attached = false;
	}

	/**
	 * Apply the latest rotation and translation factors
	 */
	public void resetTransform() {
		// The list is cleared first so repeated calls replace the transforms and do not stack
		// them.
		symbol.getTransforms().clear();
		double tw = symbol.getBoundsInLocal().getWidth();
		double th = symbol.getBoundsInLocal().getHeight();
		// px centers the glyph horizontally, and py shifts the baseline so the shape's visual
		// center sits on the point. For example, with tw=20, th=21 and BLACK_TRI at (100,50),
		// py=12 and the translate is (90,62).
		double px = -tw/2;
		double py = th/3;
		if(pointStyle.equals(AM_POINT_STYLE.BLACK_TRI)) {
			py = th * (double)4/(double)7;
		}else if(pointStyle.equals(AM_POINT_STYLE.BLACK_SQUARE)){
			py = th / (double)5;			
		}else if(pointStyle.equals(AM_POINT_STYLE.WHITE_SQUARE)){
			py = th / (double)5;			
		}else if(pointStyle.equals(AM_POINT_STYLE.BLACK_CIRCLE)){
			py = th / (double)4;			
		}else if(pointStyle.equals(AM_POINT_STYLE.WHITE_CIRCLE)){
			py = th / (double)4;			
		}
		Translate t = new Translate(positionX + px, positionY + py);
		// The pivot in local coordinates is (tw/2, -py), the spot the translate maps onto
		// (positionX, positionY), so the glyph rotates about its anchor point.
		double pivot_x = 0 - px;
		double pivot_y = 0 - py;
		Rotate r = new Rotate(rotateDegree);
		r.setPivotX(pivot_x);
		r.setPivotY(pivot_y);
		// Transforms apply in list order, so the rotation happens in the glyph's local space
		// inside the translation.
		symbol.getTransforms().addAll(t, r);
	}

	@Override
	public void move(double x, double y) {
		this.positionX = x;
		this.positionY = y;
		resetTransform();
	}

	public void rotate(double deg) {
		this.rotateDegree = deg;
		resetTransform();
	}
	
	public void transform(double x, double y, double deg) {
		this.positionX = x;
		this.positionY = y;
		this.rotateDegree = deg;
		resetTransform();
	}
	
	public void transform(double x, double y, double deg, double scale_rate) {
		this.positionX = x;
		this.positionY = y;
		this.rotateDegree = deg;
		resetTransform();
	}

	@Override
	public void show() {
		symbol.setVisible(true);
	}

	@Override
	public void hide() {
		symbol.setVisible(false);
	}

	@Override
	public void select() {
		// This only sets the flag; updateSelection applies or clears the visual effect.
		selected = true;
	}

	@Override
	public boolean select(double x, double y) {
		if (!attached) return false;
		// The hit test uses a 10-by-10 box in screen coordinates. For a point at (100,50), x in
		// [95,105] and y in [45,55] select it.
		boolean isSelected = (x >= positionX - 5 && x <= positionX + 5
				&& y >= positionY - 5 && y <= positionY + 5);
		if (isSelected) {
			this.selected = true;
		}
		return isSelected;
	}

	@Override
	public void deselect() {
		selected = false;
	}

	@Override
	public void updateSelection() {
		if(selected) {
			Effect effect =  AmGeometryUtil.getSelectionEffect();
			symbol.setEffect(effect);
		}else {
			symbol.setEffect(null);
		}
	}

	@Override
	public void resetSourceCoordinates(Viewport viewport) {
		// The current quarter-turn rotation count is passed so the image position stays right when
		// the view is rotated.
		Point pt = viewport.dst2src(positionX, positionY, viewport.getRotate90Count());
		this.sourceX = pt.x;
		this.sourceY = pt.y;
	}

	@Override
	public void resetDestCoordinates(Viewport viewport, double zoomRate) {
		// This is the inverse of resetSourceCoordinates, followed by a rebuild of the transforms
		// at the new screen spot.
		Point pt = viewport.src2dst(sourceX, sourceY, viewport.getRotate90Count());
		this.positionX = pt.x;
		this.positionY = pt.y;
		resetTransform();
	}

	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", this.getShapeType().toString());
		objData.addProperty("ptstyle", this.getPointStyle().name());
		// Color.toString gives a 0x-prefixed hex string, which fromJson turns back into # form
		// before parsing.
		objData.addProperty("color", this.getColor().toString());
		Point p = getSourcePt();
		// Only the source coordinates are saved; the screen position is derived again from the
		// viewport on load.
		objData.addProperty("sx", p.x);
		objData.addProperty("sy", p.y);

		// source 정보 추가 (기존 데이터 호환성 유지)
		objData.addProperty("source", this.source.getValue());
	
		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data) {
		if(data == null) return false;  

		if(!data.has("shape")) return false;
		try {
			// An unknown shape name or another shape type rejects the whole object before any
			// field is applied.
			AM_SHAPE shape = AM_SHAPE.valueOf(data.get("shape").getAsString());
			if(shape != this.getShapeType()) return false;
		}catch(Exception e) {
			return false;
		}

		if(data.has("ptstyle")) {
			AM_POINT_STYLE ptstyle = AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
			if(ptstyle != null) {
				// setPointStyle also updates the font and text and recalculates the transform.
				this.setPointStyle(ptstyle);
			}
		}

		if(data.has("color")) {
			String scolor = data.get("color").getAsString();
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if(color != null) {
				this.setColor(color);
			}
		}

		// Both coordinates must be present, or the existing source point is kept.
		if(data.has("sx") && data.has("sy")) {
			double sourceX = data.get("sx").getAsDouble();
			double sourceY = data.get("sy").getAsDouble();
			this.setSourceData(sourceX, sourceY);
		}

		// source 정보 로드 (유연한 호환성)
		if(data.has("source")) {
			String sourceStr = data.get("source").getAsString();
			this.source = AnnotationSource.fromString(sourceStr);
			this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
		} else {
			// source 필드가 없으면 USER_DRAWN으로 설정
			this.source = AnnotationSource.USER_DRAWN;
		}

		return true;
	}
}
