package elbelor.vm;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.fx.MyFxGui;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;

/**
 * MPR 셀 다시 그리기 전담 클래스: 슬라이스 이미지, 캡션, 섹션 라인, ruler, 테두리, 오버레이 버튼.
 */
class MprDrawHandler {
	/** plane type(0 XY, 1 YZ, 2 ZX) 별 색. 섹션 라인은 그 라인이 나타내는 plane 의 색으로 그린다. */
	static final Color[] PLANE_COLORS = { Color.rgb(255, 90, 90), Color.rgb(90, 160, 255), Color.rgb(90, 220, 90) };
	static final String[] PLANE_NAMES = { "XY", "YZ", "ZX" };
	/** 섹션 라인 교차점 주변을 비우는 거리 (px) */
	static final double SECTION_JUMP = 12d;

	private final LayoutCellMprBase cell;

	MprDrawHandler(LayoutCellMprBase cell) {
		this.cell = cell;
	}

	/**
	 * line 의 pt01 → pt02 구간(수직선이면 y, 수평선이면 x)을 pt11 주변 jumpDist 만큼 비운다.
	 * line 은 pt01 ~ pt11-jumpDist 로 줄이고, 나머지 pt11+jumpDist ~ pt02 를 새 Line 으로 반환한다.
	 */
	static Line lineJumpGenerator(Line line, double pt01, double pt02, double pt11, double jumpDist) {
		double lo = Math.min(pt01, pt02), hi = Math.max(pt01, pt02);
		double cut0 = Math.max(lo, Math.min(hi, pt11 - jumpDist));
		double cut1 = Math.max(lo, Math.min(hi, pt11 + jumpDist));
		Line second = new Line();
		second.setStroke(line.getStroke());
		second.setStrokeWidth(line.getStrokeWidth());
		if (line.getStartX() == line.getEndX()) {
			second.setStartX(line.getStartX());
			second.setEndX(line.getStartX());
			line.setStartY(lo);
			line.setEndY(cut0);
			second.setStartY(cut1);
			second.setEndY(hi);
		} else {
			second.setStartY(line.getStartY());
			second.setEndY(line.getStartY());
			line.setStartX(lo);
			line.setEndX(cut0);
			second.setStartX(cut1);
			second.setEndX(hi);
		}
		return second;
	}

	private Viewport vpOfOrder(ViewportMpr mvp, int order) {
		switch (cell.planeType(order)) {
		case 0: return mvp.getVpXy();
		case 1: return mvp.getVpYz();
		case 2: return mvp.getVpZx();
		default: return null;
		}
	}

	void onDraw(boolean img0, boolean img1, boolean img2, boolean img3) {
		boolean[] upd = { img0, img1, img2, img3 };
		ViewportMpr mvp = (ViewportMpr) cell.finalViewport;
		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		for (int n = 0; n < cell.planeRcs.size() && n < cell.imageViews.size(); n++) {
			ImageView iv = cell.imageViews.get(n);
			AnchorPane apn = cell.getApn(n);
			if (iv == null || apn == null || n == cell.threeDPlaneOrder)
				continue;
			apn.getChildren().clear();
			Viewport vp = (mvp == null) ? null : vpOfOrder(mvp, n);
			if (vp == null)
				continue;
			if (upd[n] || iv.getImage() == null)
				vp.setImg(iv);
			vp.setVp(iv);

			Rectangle rc = cell.planeRcs.get(n);
			Rectangle rect = new Rectangle(0d, 0d, rc.w, rc.h - CAPTION_HEIGHT);
			updateCaption(mvp, n);
			drawSectionLines(mvp, n, apn.getChildren());
			drawRuler(n, apn.getChildren(), rect);
			cell.drawOverlayText(n, apn.getChildren(), rect);
			if (n == cell.planeSel)
				drawOverlayControl(n, apn.getChildren(), rect);
		}
		drawIndicator();
		drawMprGrid();
	}

	/** 캡션: plane 이름/시리즈 설명, 현재 번호, 슬라이더 범위, 재생 상태. */
	private void updateCaption(ViewportMpr mvp, int order) {
		if (order >= cell.captions.size())
			return;
		LayoutCellCaption caption = cell.captions.get(order);
		if (caption == null)
			return;
		int type = cell.planeType(order);
		int pos, len;
		switch (type) {
		case 0: pos = mvp.getZpos(); len = mvp.getZlen(); break;
		case 1: pos = mvp.getXpos(); len = mvp.getXlen(); break;
		default: pos = mvp.getYpos(); len = mvp.getYlen(); break;
		}
		DcmDataSet ds = mvp.getDataSet();
		String desc = (ds == null) ? "" : ds.findValue("SeriesDescription", "");
		caption.setStackedCell(true);
		caption.setDescription(PLANE_NAMES[type] + (desc.isEmpty() ? "" : "  " + desc));
		caption.setImagenoColor(PLANE_COLORS[type]);
		caption.setImageno(String.format("%d/%d", pos + 1, len));
		caption.setSliderRange(0, pos, Math.max(0, len - 1));
		caption.setStackPlay(cell.isStackAniRun());
	}

	/** 원본(회전 전) 슬라이스 좌표 (x, y), 크기 w x h 를 화면 좌표로. */
	private static Point srcToDst(Viewport vp, double x, double y, double w, double h) {
		double rx = x, ry = y;
		switch (vp.getRotate90Count()) {
		case 1: rx = h - y; ry = x; break;
		case -1: rx = y; ry = w - x; break;
		case 2: case -2: rx = w - x; ry = h - y; break;
		default: break;
		}
		return vp.src2dst(rx, ry, 0);
	}

	/**
	 * plane 에 나머지 두 plane 의 위치를 섹션 라인으로 그린다 (교차점 주변은 비움).
	 * 좌우/앞뒤 반전 규칙은 MprSectionLineHandler 와 같다.
	 */
	private void drawSectionLines(ViewportMpr mvp, int order, List<Node> children) {
		Viewport vp = vpOfOrder(mvp, order);
		if (vp == null || vp.getOriginalWidth() <= 0)
			return;
		Enums.MGViewPosition type = mvp.getSegKey() == null ? Enums.MGViewPosition.Undefined : mvp.getSegKey().getType();
		boolean mirrorX = type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.RAP;
		double xlen = mvp.getXlen(), ylen = mvp.getYlen(), zlen = mvp.getZlen();
		double xpos = mvp.getXpos(), ypos = mvp.getYpos(), zpos = mvp.getZpos();
		// 가로축 값(hv), 세로축 값(vv), 슬라이스 크기(w, h), 세로선/가로선이 나타내는 plane type
		double hv, vv, w, h;
		int vType, hType;
		switch (cell.planeType(order)) {
		case 0:
			hv = mirrorX ? xlen - xpos : xpos; vv = ypos; w = xlen; h = ylen; vType = 1; hType = 2;
			break;
		case 1:
			hv = (type == Enums.MGViewPosition.RAP) ? zlen - zpos : zpos; vv = ypos; w = zlen; h = ylen; vType = 0; hType = 2;
			break;
		default:
			boolean mirrorZ = type == Enums.MGViewPosition.LCC || type == Enums.MGViewPosition.RAP || type == Enums.MGViewPosition.LMLO;
			hv = mirrorX ? xlen - xpos : xpos; vv = mirrorZ ? zlen - zpos : zpos; w = xlen; h = zlen; vType = 1; hType = 0;
			break;
		}
		Point v0 = srcToDst(vp, hv, 0, w, h), v1 = srcToDst(vp, hv, h, w, h);
		Point h0 = srcToDst(vp, 0, vv, w, h), h1 = srcToDst(vp, w, vv, w, h);
		Point c = srcToDst(vp, hv, vv, w, h);
		addSectionLine(children, v0, v1, c, PLANE_COLORS[vType]);
		addSectionLine(children, h0, h1, c, PLANE_COLORS[hType]);
	}

	private static void addSectionLine(List<Node> children, Point p0, Point p1, Point c, Color color) {
		Line line = new Line(p0.x, p0.y, p1.x, p1.y);
		line.setStroke(color);
		line.setStrokeWidth(1d);
		line.setMouseTransparent(true);
		// 회전 후 수직/수평이 바뀌어도 lineJumpGenerator 가 축을 고른다.
		boolean vertical = Math.abs(p0.x - p1.x) < Math.abs(p0.y - p1.y);
		if (vertical) {
			line.setEndX(p0.x);
		} else {
			line.setEndY(p0.y);
		}
		Line second = vertical ? lineJumpGenerator(line, p0.y, p1.y, c.y, SECTION_JUMP)
				: lineJumpGenerator(line, p0.x, p1.x, c.x, SECTION_JUMP);
		second.setMouseTransparent(true);
		children.add(line);
		children.add(second);
	}

	/** 각 plane 위쪽 가장자리에 plane 색 띠 표시. */
	void drawIndicator() {
		for (int n = 0; n < cell.planeRcs.size() && n < cell.anchorPanes.size(); n++) {
			AnchorPane apn = cell.getApn(n);
			int type = cell.planeType(n);
			if (apn == null || type < 0)
				continue;
			javafx.scene.shape.Rectangle mark = new javafx.scene.shape.Rectangle(0, 0, cell.planeRcs.get(n).w, 3);
			mark.setFill(PLANE_COLORS[type]);
			mark.setMouseTransparent(true);
			apn.getChildren().add(mark);
		}
	}

	/** Config mView/mpr/cell/showruler 일 때 plane 에 ruler 를 그린다. */
	void drawRuler(int planeOrder, List<Node> children, Rectangle rect) {
		if (!Config.getInstance().getBoolean("mView/mpr/cell/showruler", true))
			return;
		Ruler ruler = cell.rulerForPlaneIndex(planeOrder);
		ViewportMpr mvp = (ViewportMpr) cell.finalViewport;
		Viewport vp = (mvp == null) ? null : vpOfOrder(mvp, planeOrder);
		if (ruler == null || vp == null)
			return;
		ruler.resize(rect.w, rect.h);
		ruler.zoom(vp.getZoomRate());
		ruler.draw(children, cell.bRightAlign);
	}

	/**
	 * 스택 버튼 박스 (처음/재생/마지막). 위치는 onMouseLbDnOverlayControl 의 hit-test 박스와 같다.
	 */
	void drawOverlayControl(int planeOrder, List<Node> children, Rectangle rect) {
		Font font = Font.font("Arial", FontWeight.BOLD, 14);
		String[] glyphs = { "⏮", cell.isStackAniRun() ? "⏸" : "⏵", "⏭" };
		for (int i = 0; i < glyphs.length; i++) {
			MyFxGui.shadowText(children, font, LayoutCellCaption.COLOR, Color.BLACK,
					new MyFxGui.PosText(glyphs[i], 12 + i * 20, 40));
		}
	}

	/**
	 * plane 테두리: 선택/마우스 오버 상태별 색과 두께. 셀의 gridApn 은 다시 그릴 때 자식을 새 목록으로
	 * 바꾸므로, 테두리는 각 plane 의 anchor pane(영상 영역)에 그린다.
	 */
	void drawMprGrid() {
		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		for (int n = 0; n < cell.planeRcs.size() && n < cell.anchorPanes.size(); n++) {
			AnchorPane apn = cell.getApn(n);
			if (apn == null)
				continue;
			Rectangle rc = cell.planeRcs.get(n);
			boolean sel = n == cell.planeSel;
			boolean hover = n == cell.mouseOverPlaneIndex;
			Color col = (sel && hover) ? LayoutCellMprBase.BORDER_COLOR_SELECTED_AND_HOVER
					: hover ? LayoutCellMprBase.BORDER_COLOR_HOVER_ONLY
					: sel ? LayoutCellMprBase.BORDER_COLOR_SELECTED_ONLY : LayoutCellMprBase.BORDER_COLOR_NORMAL;
			double bw = sel ? LayoutCellMprBase.MPR_BORDER_WIDTH_ACTIVE : LayoutCellMprBase.MPR_BORDER_WIDTH_NORMAL;
			javafx.scene.shape.Rectangle border = new javafx.scene.shape.Rectangle(bw / 2, bw / 2,
					Math.max(0, rc.w - bw), Math.max(0, rc.h - CAPTION_HEIGHT - bw));
			border.setFill(null);
			border.setStroke(col);
			border.setStrokeWidth(bw);
			border.setMouseTransparent(true);
			apn.getChildren().add(border);
		}
	}
}
