/*
 * Draws and edits one closed polygon annotation on a JavaFX overlay pane, keeping two copies of
 * its vertices: screen points held flat as x,y pairs in the Polygon shape, and image (source)
 * points in sourcePoints. The screen points are edited by select/move, then converted back with
 * resetSourceCoordinates, and rebuilt from source with resetDestCoordinates after the viewport
 * changes. A square handle marks the first vertex. toJson and fromJson persist style, source
 * points and origin, so only source coordinates survive a save and load.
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
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;

public class AmPolygon implements IAmObj {
	/**
	 * Side length of the square handle; it is centred on the first vertex, so it starts
	 * handleWidth/2 (5) left of and above it.
	 */
	private final double handleWidth = 10;
	private final Polygon polygonShape = new Polygon();
	private final Rectangle handlePoint = new Rectangle();		// point marker
	private final List<Point> sourcePoints = new ArrayList<>();			// 원본(source) 좌표
	/**
	 * One click-minus-vertex offset per flat coordinate, filled by select(x, y) and read by move;
	 * move needs it to be as long as the current point list.
	 */
	List<Double> moveOffsets = new ArrayList<>();
	
	private Color color = AmGlobal.getInstance().getAmColor();
	private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	private double lineWidth = AmGlobal.getInstance().getAmLineWidth();
	private boolean selected = false;
	private String name = "";
	private Boolean fromIView = false;  // [Annot] 레거시 호환 플래그 (deprecated, source 사용 권장)
	private AnnotationSource source = AnnotationSource.USER_DRAWN;  // [Annot] 출처 열거형

	private Pane overlayPane = null;
	private boolean attached = false;

	private double textUnitScale = 1.0;		// 현재의 배율값
	private double pixelSpaceScale = 1.0;	// 현재의 배율값
	private double aspectRatio = 1.0;		// aspect ratio 값

	public AmPolygon() {
		handlePoint.setWidth(handleWidth);
		handlePoint.setHeight(handleWidth);
	}

	@Override
	public AmGlobal.AM_SHAPE getShapeType() { return AmGlobal.AM_SHAPE.POLYGON; }

	@Override
	public AmGlobal.AM_LINE_STYLE getLineStyle() { return lineStyle; }

	@Override
	public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle) {
		lineStyle = lnstyle;
		// Dash lengths are derived from lineWidth, so a width change must call this again to
		// rescale them.
		if (lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID))
			polygonShape.getStrokeDashArray().clear();
		else
			polygonShape.getStrokeDashArray().setAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
	}

	@Override
	public double getLineWidth() { return lineWidth; }

	@Override
	public void setLineWidth(double width) {
		lineWidth = width;
		polygonShape.setStrokeWidth(lineWidth);
		// The handle keeps a 1px outline whatever the polygon line width is.
		handlePoint.setStrokeWidth(1.0);
	}

	@Override
	public Color getColor() { return color; }

	@Override
	public void setColor(Color c) {
		color = c;
		polygonShape.setStroke(color);
		// Fill is cleared so only the outline is drawn and the image underneath stays visible.
		polygonShape.setFill(null);
		handlePoint.setStroke(color);
		handlePoint.setFill(null);
	}

	@Override
	public String getName() { return name; }

	@Override
	public void setName(String name) { this.name = name; }

	@Override
	@Deprecated
	public Boolean fromIView() { return fromIView; }

	@Override
	@Deprecated
	public void setFromIView(Boolean fromiview) {
		// [Annot] 레거시 호환: source와 동기화
		fromIView = fromiview;
		// A null flag is handled like false, giving USER_DRAWN.
		if (fromiview != null && fromiview) {
			source = AnnotationSource.IVIEW_FILE;
		} else {
			source = AnnotationSource.USER_DRAWN;
		}
	}

	/** [Annot] 주석 출처 조회 */
	@Override
	public AnnotationSource getSource() { return source; }

	/** [Annot] 주석 출처 설정 */
	@Override
	public void setSource(AnnotationSource source) {
		this.source = source;
		// 레거시 호환
		this.fromIView = (source == AnnotationSource.IVIEW_FILE);
	}

	public List<Point> getSourcePoints() { return sourcePoints; }
	public void setSourceData(List<Point> pts) {
		sourcePoints.clear();
		// The list is copied into the owned list, so later changes to pts are not reflected here.
		sourcePoints.addAll(pts);
	}

	@Override
	public double getZoomRate() { return textUnitScale; }

	@Override
	public void setZoomRate(double scaleMult) {
		textUnitScale = scaleMult;
	}

	@Override
	public double getPixelSpaceScale() { return pixelSpaceScale; }

	@Override
	public void setPixelSpaceScale(double pixelSpaceScale) { this.pixelSpaceScale = pixelSpaceScale; }

	@Override
	public double getAspectRatio() { return aspectRatio; }

	@Override
	public void setAspectRatio(double ratio) {
		aspectRatio = ratio;
	}

	/**
	 * ps is a flat x,y list and needs at least one pair, because the handle is placed from entries
	 * 0 and 1.
	 */
	public void attach(Pane overlayPane, List<Double> ps) {
		this.overlayPane = overlayPane;
		polygonShape.setStrokeWidth(lineWidth);
		if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
			polygonShape.getStrokeDashArray().addAll(AmGeometryUtil.getType2DashArray(lineStyle, lineWidth));
		}
		polygonShape.setStroke(color);
		polygonShape.setFill(null);
		polygonShape.getPoints().addAll(ps);
		overlayPane.getChildren().add(polygonShape);

		handlePoint.setStrokeWidth(1.0);
		handlePoint.setStroke(color);
		handlePoint.setFill(null);

		double sx = polygonShape.getPoints().get(0);
		double sy = polygonShape.getPoints().get(1);
		double handleSize = this.handleWidth;
		handlePoint.setX(sx - handleSize / 2);
		handlePoint.setY(sy - handleSize / 2);
		handlePoint.setWidth(handleSize);
		handlePoint.setHeight(handleSize);
		overlayPane.getChildren().add(handlePoint);
		
		attached = true;
	}

	@Override
	public void reattach(Pane overlayPane) {
		// When moved to a different pane, the nodes are first removed from the old pane, which
		// detach finds through this.overlayPane before it is replaced.
		if (attached && this.overlayPane != overlayPane) {
			detach();
		}
		this.overlayPane = overlayPane;

		// Marking attached before detach lets detach remove nodes already in the new pane, so the
		// add below leaves exactly one copy of each.
		if (!attached) {
			// 중복 add 방지
			if (overlayPane.getChildren().contains(polygonShape) || overlayPane.getChildren().contains(handlePoint)) {
				attached = true;
				detach();
			}
			overlayPane.getChildren().add(polygonShape);
			overlayPane.getChildren().add(handlePoint);
		}
		attached = true;
	}

	@Override
	public void detach() {
		// Without the attached check, overlayPane could still be null for a shape never attached.
		if (attached) {
			overlayPane.getChildren().remove(polygonShape);
			overlayPane.getChildren().remove(handlePoint);
		}		
		attached = false;
	}
	
	@Override
	public void move(double x, double y) {
		int pcnt = polygonShape.getPoints().size();
		// Each new vertex is the drag point minus its stored offset, so the whole shape shifts by
		// the drag delta; e.g. vertex x 10 clicked at 15 stores 5, and dragging to 25 gives 20.
		for(int i=0; i<pcnt-1; i+=2) {
			double dx = x - moveOffsets.get(i);
			double dy = y - moveOffsets.get(i+1);
			polygonShape.getPoints().set(i, dx);
			polygonShape.getPoints().set(i+1, dy);
		}

		// Only screen points change here; sourcePoints stay stale until resetSourceCoordinates
		// runs.
		double sx = polygonShape.getPoints().get(0);
		double sy = polygonShape.getPoints().get(1);
		double handleSize = this.handleWidth;
		handlePoint.setX(sx - handleSize / 2);
		handlePoint.setY(sy - handleSize / 2);
	}

	@Override
	public void select() { selected = true; }

	/**
	 * x,y : dst coordinate pos
	 * return : true = if selected
	 */
	@Override
	public boolean select(double x, double y) {
		// Cleared first so a miss returns false even if the shape was selected before.
		selected = false;

		// Shape 가 화면상에 부착되므로 위치를 알 수 있는 상태여야 함
		if (!attached) return false;

		// Shape이 그려져 있지 않은 상태면 선택하지 않음
		int cnt = polygonShape.getPoints().size();
		if (cnt < 2) return false;

		// Offsets are rebuilt for every vertex on each call, so a later move uses this click as
		// its anchor.
		moveOffsets.clear();
		
		int i = 0;
		double tolerance = 5.0;					// <= 클릭으로 선을 선택할 때, 선에서 떨어질 수 있는 거리
		double px, py, prevx, prevy;
		// Seeding prev with the first vertex makes the first segment zero length, so the length
		// check skips it.
		prevx = polygonShape.getPoints().get(0);
		prevy = polygonShape.getPoints().get(1);
		double dsquare = Math.pow(tolerance, 2.0);
		while(i < cnt-1) {
			px = polygonShape.getPoints().get(i);
			py = polygonShape.getPoints().get(i+1);
			
			// Offsets are recorded for all vertices even after a hit, because move needs a full
			// set.
			moveOffsets.add(x-px);
			moveOffsets.add(y-py);

			if (!selected) {
				// solid/dash/dot 을 클릭으로 선택 가능하도록:
				// 1.	handle point 선택
				// 2.	prev, current 를 이은 선분의 tolerance 범위 내에 있는가?
				// 클릭한 좌표가 꼭짓점 사각형 안에 있는지 체크
				if(x >= px-tolerance && y >= py-tolerance
						&& x <= px+tolerance && y <= py+tolerance) {
					select();
				}
				
				// check if the line is choosed
				// 출발점/끝점 사이가 tolerance 범위보다 넓은지
				if (dsquare < AmGeometryUtil.distanceSquare(px, py, prevx, prevy)) {
					double distance = AmGeometryUtil.distanceSquareToLineSegment(x, y, px, py, prevx, prevy);
					if (distance < dsquare) {
						select();
					}
				}
			}

			i+=2;
			prevx = px;
			prevy = py;
		}
		// 마지막 라인
		px = polygonShape.getPoints().get(0);
		py = polygonShape.getPoints().get(1);
		if (!selected) {
			if(x >= px-tolerance && y >= py-tolerance
				&& x <= px+tolerance && y <= py+tolerance) {
				select();
			}

			if (dsquare < AmGeometryUtil.distanceSquare(px, py, prevx, prevy)) {
				double distance = AmGeometryUtil.distanceSquareToLineSegment(x, y, px, py, prevx, prevy);
				if (distance < dsquare)
					select();
			}
		}

		return selected;
	}

	@Override
	public void deselect() {
		handlePoint.setVisible(false);
		selected = false;
	}

	@Override
	public void updateSelection() {
		if (selected) {
			// A selected shape is drawn at twice its line width with the shared selection effect.
			polygonShape.setStrokeWidth(this.lineWidth*2);
			Effect effect = AmGeometryUtil.getSelectionEffect();
			polygonShape.setEffect(effect);
			handlePoint.setEffect(effect);
		} else {
			polygonShape.setStrokeWidth(this.lineWidth);
			polygonShape.setEffect(null);
			handlePoint.setEffect(null);
		}
	}

	@Override
	public void show() {
		polygonShape.setVisible(true);
	}

	@Override
	public void hide() {
		polygonShape.setVisible(false);
		handlePoint.setVisible(false);
	}

	// 화면(dst) 좌표로부터 Source 좌표를 다시 계산함
	@Override
	public void resetSourceCoordinates(final Viewport viewport) {
		Point pt;

		sourcePoints.clear();
		int i, cnt = polygonShape.getPoints().size();
		double dx, dy;
		// The index advances twice per pass (++i and i++), reading one x,y pair; a trailing
		// unpaired value is ignored by the cnt-1 bound.
		for(i=0; i<cnt-1; i++) {
			dx = polygonShape.getPoints().get(i);
			dy = polygonShape.getPoints().get(++i);
			// The current quarter-turn rotation count is passed so points are mapped back through
			// the same rotation used for display.
			pt = viewport.dst2src(dx, dy, viewport.getRotate90Count());
			sourcePoints.add(pt);
		}
	}

	@Override
	public void resetDestCoordinates(final Viewport viewport, final double zoomRate) {
		polygonShape.getPoints().clear();

		for (Point spt : sourcePoints) {
			Point dpt = viewport.src2dst(spt.x, spt.y, viewport.getRotate90Count());
			polygonShape.getPoints().add(dpt.x);
			polygonShape.getPoints().add(dpt.y);
		}

		List<Double> listPoints = polygonShape.getPoints();
		// With no source points the handle keeps its last position, and the get calls below would
		// otherwise fail.
		if (listPoints.isEmpty()) return;
		double sx = listPoints.get(0);
		double sy = listPoints.get(1);
		double handleSize = this.handleWidth;
		handlePoint.setX(sx - handleSize / 2);
		handlePoint.setY(sy - handleSize / 2);
	}

	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();

		objData.addProperty("shape", this.getShapeType().toString());
		objData.addProperty("lnstyle", this.getLineStyle().name());
		objData.addProperty("lnwidth", this.getLineWidth());
		// JavaFX Color.toString gives a 0x-prefixed hex string, which fromJson turns back into #
		// form.
		objData.addProperty("color", this.getColor().toString());

		JsonArray jsaPoints = new JsonArray();
		List<Point> ps = this.getSourcePoints();
		for(Point p : ps) {
			JsonObject objPoint = new JsonObject();
			objPoint.addProperty("x", p.x);
			objPoint.addProperty("y", p.y);
			jsaPoints.add(objPoint);
		}
		objData.add("points", jsaPoints);

		// [Annot] 주석 출처 저장
		objData.addProperty("source", this.source.getValue());
		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data) {
		if (data == null) return false;

		// 반드시 있어야 함.
		if (!data.has("shape")) return false;
		try {
			AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
			// A record for a different shape type is rejected, so the caller can try another shape
			// class.
			if (shape != this.getShapeType()) return false;
		} catch(Exception e) {
			return false;
		}

		if (data.has("ptstyle")) {
			AmGlobal.AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
			if (ptstyle != null) this.setPointStyle(ptstyle);
		}

		if (data.has("lnstyle")) {
			AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
			if (linestyle != null) this.setLineStyle(linestyle);
		}

		if (data.has("lnwidth")) {
			try {
				this.setLineWidth(data.get("lnwidth").getAsDouble());
				// The dash array is rebuilt because its lengths depend on the width just set.
				this.setLineStyle(lineStyle);
			} catch (NumberFormatException | UnsupportedOperationException ee) {}
		}

		if (data.has("color")) {
			String scolor = data.get("color").getAsString();
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null) this.setColor(color);
		}

		if (data.has("points")) {
			JsonArray jsaPoints = data.get("points").getAsJsonArray();
			if (jsaPoints != null) {
				List<Point> ps = new ArrayList<>();
				for(JsonElement jsePoint : jsaPoints) {
					JsonObject jsoPoint = jsePoint.getAsJsonObject();
					if (jsoPoint.has("x") && jsoPoint.has("y")) {
						double x = jsoPoint.get("x").getAsDouble();
						double y = jsoPoint.get("y").getAsDouble();
						ps.add(new Point(x,y));
					}
				}
				this.setSourceData(ps);
			}
		}

		// [Annot] source 로드 — source 문자열 → fromIView boolean 동기화
		if (data.has("source")) {
			String sourceStr = data.get("source").getAsString();
			// The string is mapped to the enum and the legacy fromIView flag is kept in step.
			this.source = AnnotationSource.fromString(sourceStr);
			this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
		} else {
			// source 정보가 없으면 사용자 작성 주석으로 처리
			this.source = AnnotationSource.USER_DRAWN;
		}

		return true;
	}
}
