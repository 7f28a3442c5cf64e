/*
 * Lays out one MPR cell as plane rectangles: three image planes backed by a ViewportMpr and a
 * fourth slot holding a 3D volume view. Mouse input first selects the plane under the pointer
 * (planeSel), then routes by stage and mouse mode to brightness, zoom, pan, annotation or
 * section-line handling. Pan, zoom, fit and invert are forwarded to the selected plane's Viewport
 * and followed by a redraw. resizeRelocate recomputes the plane rectangles and pushes them to
 * image views, panes, captions, the viewport and the volume handler. detach removes nodes but
 * keeps captions for reuse.
 */
package elbelor.vm;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import elbelor.cmn.Config;
import elbelor.cmn.Viewport;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;
import elbelor.ol.OverlayRenderer;
import elbelor.ol.OverlayText;

/**
 * MPR 레이아웃 셀 (XY/ZX/YZ 3 plane, 4번째 슬롯은 볼륨 3D).
 */
public class LayoutCellMpr extends LayoutCellMprBase {
	/** 4번째 슬롯 (threeDPlaneOrder): 시리즈 볼륨 3D. */
	private final MprVolumeHandler volumeHandler = new MprVolumeHandler();

	public LayoutCellMpr(LayoutViewModelBase vm, int layoutCellNumber, MPRCELL_TYPE cellType, boolean cellAlignRight) {
		super(vm, layoutCellNumber, cellType, cellAlignRight);
	}

	@Override
	public LayoutCellCaption getCaption() {
		// The caption follows the selected plane. It is null when the captions list has no entry
		// at planeSel.
		return (planeSel < captions.size()) ? captions.get(planeSel) : null;
	}

	@Override
	protected void updateSegEdit() {
		// 세그먼트 편집 없음
	}

	/** (x, y) 의 plane 을 선택하고 그 plane 기준 좌표를 반환. plane 밖이면 null. */
	@Override
	protected Point setCurPlane(double x, double y) {
		// IsPosOnCell gives the index of the plane under (x, y), or a negative value outside every
		// plane.
		int n = IsPosOnCell(x, y);
		if (n < 0)
			return null;
		// Redraws only when the selection actually changes. The returned point is in the selected
		// plane's viewport coordinates.
		if (n != planeSel) {
			planeSel = n;
			draw(false);
		}
		return posLy2VpDst(planeSel, x, y);
	}

	@Override
	public void onMouseLbDn(MouseEvent e) {
		// The raw cell coordinates of the press are stored first. The grabbed section line is
		// cleared so that a later drag only moves a line grabbed by this press.
		mouseclickX = e.getX();
		mouseclickY = e.getY();
		selectedSectionLine = SectionLine.NONE;
		Point pt = setCurPlane(e.getX(), e.getY());
		Viewport vp = getViewport();
		if (pt == null || vp == null)
			return;
		// mouseclkpt is indexed by plane, so each plane keeps its own last press point in viewport
		// coordinates.
		mouseclkpt[planeSel].x = pt.x;
		mouseclkpt[planeSel].y = pt.y;
		// A hit on an overlay control consumes the press before any mode handling.
		if (vm != null && onMouseLbDnOverlayControl(pt))
			return;

		StageModeMgr smm = StageModeMgr.getInstance();
		// Modifier keys pick the left-mouse mode, and resolveLbDragMode maps it to the effective
		// mode. onMouseLbDragged repeats the same resolution so press and drag agree.
		StageModeMgr.MouseMode mode = smm.resolveLbDragMode(smm.getLeftMouseMode(StageModeMgr.Modifier(e)));
		if (mode == StageModeMgr.MouseMode.BRT) {
			onMouseDnBrightness(e);
		} else if (mode == StageModeMgr.MouseMode.ZOOM) {
			dZoomRateDn = vp.getZoomRate();
		} else if (mode == StageModeMgr.MouseMode.PAN) {
			dPanX = vp.getPanX();
			dPanY = vp.getPanY();
		} else if (mode == StageModeMgr.MouseMode.DFT && smm.getStageMode() == StageModeMgr.StageMode.AMS) {
			amClick(pt.x, pt.y);
		} else if (mode == StageModeMgr.MouseMode.DFT && smm.getStageMode() == StageModeMgr.StageMode.SEL) {
			// 섹션 라인을 잡으면 드래그로 이동, 아니면 클릭 위치로 교차점 이동
			selectedSectionLine = checkSelectSectLn((ViewportMpr) finalViewport, pt.x, pt.y);
			if (selectedSectionLine == SectionLine.NONE)
				setSectionPos(e.getX(), e.getY(), true);
		}
	}

	@Override
	public void onMouseLbDragged(MouseEvent e) {
		StageModeMgr smm = StageModeMgr.getInstance();
		StageModeMgr.MouseMode mode = smm.resolveLbDragMode(smm.getLeftMouseMode(StageModeMgr.Modifier(e)));
		if (mode == StageModeMgr.MouseMode.PAN) {
			onMouseDraggedPan(e);
		} else if (mode == StageModeMgr.MouseMode.ZOOM) {
			onMouseDraggedZoom(e);
		} else if (mode == StageModeMgr.MouseMode.BRT) {
			onMouseDraggedBrightness(e);
		} else if (mode == StageModeMgr.MouseMode.DFT && smm.getStageMode() == StageModeMgr.StageMode.AMS) {
			// Annotation drags are mapped against the plane chosen at press time, not the plane
			// now under the pointer. A null point is ignored.
			Point pt = posLy2VpDst(planeSel, e.getX(), e.getY());
			if (pt != null)
				amDrag(pt.x, pt.y);
		} else if (mode == StageModeMgr.MouseMode.DFT && selectedSectionLine != SectionLine.NONE) {
			setSectionPos(e.getX(), e.getY(), false);
		}
	}

	@Override
	public void onMouseLbUp(MouseEvent e) {
		// Release always drops the grabbed section line. amUnclick runs only when
		// IsLeftMouseDefault reports true for AMS.
		selectedSectionLine = SectionLine.NONE;
		if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS))
			amUnclick();
	}

	@Override
	public void onMouseRbUp(MouseEvent e) {
	}

	@Override
	public void onMouseMbUp(MouseEvent e) {
	}

	@Override
	public void onMouseMove(MouseEvent e) {
		super.onMouseMove(e);
		// Redraws only when the hovered plane index changes, but updates the ruler caret on every
		// move.
		int n = getPlaneIndexAt(e.getX(), e.getY());
		if (n != mouseOverPlaneIndex) {
			mouseOverPlaneIndex = n;
			draw(false);
		}
		updateRulerCaret(e.getX(), e.getY());
	}

	@Override
	protected void drawOverlayText(int planeOrder, List<Node> listChildren, Rectangle rect) {
		ViewportMpr mvp = (ViewportMpr) finalViewport;
		if (mvp == null)
			return;
		// The xy and yz orders pick their own viewports, and any other order falls back to the ZX
		// viewport.
		Viewport vp = (planeOrder == xyPlaneOrder) ? mvp.getVpXy() : (planeOrder == yzPlaneOrder) ? mvp.getVpYz() : mvp.getVpZx();
		Config cfg = Config.getInstance();
		OverlayText overlayText = new OverlayText();
		// 저장된 설정이 없으면 생성자의 기본 오버레이를 쓴다
		String saved = cfg.getString("mView/overlay/save");
		if (saved != null && !saved.isBlank())
			overlayText.fromJsonString(saved);
		// Without a study model the overlay uses the "Default" modality entry.
		String modality = (mvp.getStudyModel() != null) ? mvp.getStudyModel().getModality() : "Default";
		Map<String, String> overlays = overlayText.getOverlayString(modality, vp, plane(planeType(planeOrder)));
		Font font = cfg.ui().getOverlayFont();
		Color color = cfg.getColor("mView/overlay/textcolor", Color.WHITE);
		OverlayRenderer.render(listChildren, font, color, Color.BLACK, overlays, rect);
	}

	@Override
	public void detach() {
		if (ownerPane != null) {
			// Nodes are removed only when ownerPane exists, but the local lists are emptied either
			// way.
			ownerPane.getChildren().removeAll(imageViews);
			ownerPane.getChildren().removeAll(anchorPanes);
			ownerPane.getChildren().removeAll(planePanes);
			ownerPane.getChildren().removeAll(captions);
			ownerPane.getChildren().remove(gridApn);
			volumeHandler.detach(ownerPane);
		}
		imageViews.clear();
		anchorPanes.clear();
		planePanes.clear();
		// 캡션은 재사용 (ownerPane 의 이벤트 필터가 캡션별로 한 번만 등록되므로).
		// 떼어낸 캡션의 필터가 그 자리의 이벤트를 가져가지 않도록 화면 밖으로 옮긴다.
		captions.removeIf(c -> c == null);
		for (LayoutCellCaption c : captions) c.setLayoutX(-100000);
	}

	@Override
	public void createContextMenu() {
		// 레이아웃 전환은 메인 창 툴바가 담당 (chageMprCellType)
	}

	@Override
	public void resizeRelocate(double x, double y, double w, double h) {
		// Each plane's image view and panes start below a caption strip inside the plane
		// rectangle. For example, a 400-high plane with a 20-high caption gets a 380-high image
		// placed at y + 20.
		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		sizepn.setLayoutX(x);
		sizepn.setLayoutY(y);
		sizepn.setPrefSize(w, h);
		sizepn.resize(w, h);
		displayRectangle.resize(x, y, w, h);
		planeRcs = genRcs(cellType, x, y, w, h, cellAlignRight);
		// The loop covers only indices that have both a rectangle and an image view. anchorPanes
		// and planePanes are read at the same index, so they must be at least as long as
		// imageViews.
		for (int n = 0; n < planeRcs.size() && n < imageViews.size(); n++) {
			ImageView iv = imageViews.get(n);
			if (iv == null)
				continue;
			Rectangle rc = planeRcs.get(n);
			iv.setLayoutX(rc.x);
			iv.setLayoutY(rc.y + CAPTION_HEIGHT);
			iv.setFitWidth(rc.w);
			iv.setFitHeight(rc.h - CAPTION_HEIGHT);
			for (Pane pn : new Pane[] { anchorPanes.get(n), planePanes.get(n) }) {
				pn.setLayoutX(rc.x);
				pn.setLayoutY(rc.y + CAPTION_HEIGHT);
				pn.setPrefSize(rc.w, rc.h - CAPTION_HEIGHT);
				// The clip keeps zoomed or panned content inside its plane's area.
				pn.setClip(new javafx.scene.shape.Rectangle(0, 0, rc.w, rc.h - CAPTION_HEIGHT));
			}
			updateCaptionLocation(n, rc);
		}
		gridApn.setLayoutX(x);
		gridApn.setLayoutY(y);
		gridApn.setPrefSize(w, h);
		// gridApn spans the whole cell but passes mouse events through to the planes beneath.
		gridApn.setMouseTransparent(true);
		if (finalViewport != null) {
			ViewportMpr mvp = (ViewportMpr) finalViewport;
			// The viewport receives rectangles in xy, yz, zx order, looked up through the plane
			// order fields. amReset then runs only when a viewport exists.
			mvp.resetVpsByRcs(planeRcs.get(xyPlaneOrder), planeRcs.get(yzPlaneOrder), planeRcs.get(zxPlaneOrder));
			amReset(); // the annotations follow the planes' new size
		}
		// The volume handler is attached and positioned on every call, and it is passed false only
		// for the MPR_FULL layout. draw(true) comes last so drawing uses the new geometry.
		volumeHandler.attach(ownerPane);
		volumeHandler.relocate(planeRcs.get(threeDPlaneOrder), cellType != MPRCELL_TYPE.MPR_FULL);
		if (finalViewport != null)
			volumeHandler.setVolume((ViewportMpr) finalViewport);
		draw(true);
	}

	@Override
	public void release() {
		// The volume view is released before the base class releases the rest.
		volumeHandler.release();
		super.release();
	}

	/** sizepn 크기 변경 또는 레이아웃 전환(chageMprCellType) 후: plane 배치와 viewport 크기를 다시 맞춘다. */
	@Override
	public void onResize(double w, double h) {
		// Ignores non-positive sizes and cells never laid out (no displayRectangle). The cell
		// keeps its last x and y.
		if (displayRectangle != null && w > 0 && h > 0)
			resizeRelocate(displayRectangle.x, displayRectangle.y, w, h);
	}

	@Override
	public void click(double x, double y) {
		// The view operations below act on getViewport(), the selected plane's viewport, and do
		// nothing when it is null. Those that change state then call draw(false).
		Viewport vp = getViewport();
		if (vp != null) vp.click(x, y);
	}

	@Override
	public void pan(double x, double y) {
		Viewport vp = getViewport();
		if (vp == null) return;
		vp.pan(x, y);
		draw(false);
	}

	@Override
	public void zoom(double delta) {
		Viewport vp = getViewport();
		if (vp == null) return;
		vp.zoom(delta);
		draw(false);
	}

	@Override
	public void setZoomRate(double z, double x, double y) {
		Viewport vp = getViewport();
		if (vp == null) return;
		vp.setZoomRate(z, x, y);
		draw(false);
	}

	@Override
	public double getZoomRate() {
		Viewport vp = getViewport();
		// Reports 1 when no viewport is present.
		return (vp == null) ? 1d : vp.getZoomRate();
	}

	@Override
	public void setZoomRate(double z) {
		Viewport vp = getViewport();
		if (vp == null) return;
		vp.setZoomRate(z);
		draw(false);
	}

	@Override
	public void setPan(double x, double y) {
		Viewport vp = getViewport();
		if (vp == null) return;
		vp.setPan(x, y);
		draw(false);
	}

	@Override
	public void setPanX(double x) {
		Viewport vp = getViewport();
		// setPanX and setPanY keep the other axis from the viewport and go through setPan, so they
		// redraw too.
		if (vp != null) setPan(x, vp.getPanY());
	}

	@Override
	public void setPanY(double y) {
		Viewport vp = getViewport();
		if (vp != null) setPan(vp.getPanX(), y);
	}

	@Override
	public void fitCur() {
		Viewport vp = getViewport();
		if (vp == null) return;
		// Fit reuses the viewport's own vertical-only flag.
		vp.fit(vp.getFitVertOnly());
		draw(false);
	}

	@Override
	public int getStackAniSpeed() {
		// The speed comes from the UI config, not from any per-cell state.
		return Config.getInstance().ui().getStackAnimationSpeed();
	}

	/** 현재 plane 의 밝기/대조 반전(영상 값 반전). */
	public void invert() {
		Viewport vp = getViewport();
		if (vp == null) return;
		// Unlike the other view operations, this redraws with draw(true).
		vp.invert();
		draw(true);
	}
}
