package elbelor.vm;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

import elbelor.cmn.Viewport;
import elbelor.geom.Rectangle;

public interface IBaseLayoutCell {
	/**
	 * These constants are reciprocals: 1/200 is 0.005 per unit of mouse movement, so 200 units
	 * give a change of 1.0.
	 */
	double ZOOM_SENSITIVITY = 1 / 200D;		// 마우스 이동에 대한 확대 배율
	double ZOOM_WHEEL_SENSITIVITY = 1 / 400D;	// 마우스 휠의 줌 확대 배율 조정값
	double CANVAS_ZOOM_SENSITIVITY = 1 / 500D;	// 캔버스 확대시 민감도
	double BRIGHTNESS_CONTRAST_SENSITIVITY = 1 / 800D;	// 밝기, 대조값 마우스 이동에 대한 민감도
	double BRIGHTNESS_BRIGHT_SENSITIVITY = 1 / 800D;	// 밝기, 밝기값 마우스 이동에 대한 민감도
	double GAP_3D = 5.0;					// 영상간 보정 3D 이동 거리

	Rectangle getDisplayRectangle();

	// LayoutCell 고유번호
	int getLayoutCellNumber();

	// 영상 정렬
	void setAlign(boolean bAlign);

	// 영상 정렬값
	boolean getAlign(boolean def);

	LayoutCellCaption getCaption();
	
	boolean attach(Pane pane, double anchorLeft, double anchorTop, double width, double height);

	void detach();

	void createContextMenu();

	void setFinalViewport(IFinalViewport finalViewport, boolean isCallSetSelectedOwnerCell);

	IFinalViewport getFinalViewport();

	void removeFinalViewport();
	
	Viewport getViewport();
	
	void release();

	void clearEffect();
	
	void clearImage();
	
	void amReset();

	// Layout이 그려질때 호출됨.
	void draw(boolean bResetZoomRate);

	void onDraw(Node node, boolean bResetZoomRate);

	void resizeRelocate(double x, double y, double width, double height);

	void onResize(double width, double height);

	void onMouseLbDn(MouseEvent e);

	void onMouseMbDn(MouseEvent e);

	void onMouseRbDn(MouseEvent e);

	void onMouseLbUp(MouseEvent e);

	void onMouseMbUp(MouseEvent e);

	void onMouseRbUp(MouseEvent e);

	void onMouseLbDragged(MouseEvent e);

	void onMouseMbDragged(MouseEvent e);

	void onMouseRbDragged(MouseEvent e);

	void onMouseMove(MouseEvent e);

	void onMouseDblClick(MouseEvent e);

	boolean onMouseWheel(ScrollEvent e);

	boolean onKeyDn(KeyEvent e);

	void click(double x, double y);
	
	void pan(double dX, double dY);

	void zoom(double deltaZoom);

	void rotateCW();

	void rotateCCW();

	void setZoomRate(double zoomRate, double mouseX, double mouseY);

	double getZoomRate();

	void setZoomRate(double zoomRate);

	void setPan(double panX, double panY);

	double getPanX();

	void setPanX(double panX);

	double getPanY();

	void setPanY(double panY);

	void fitCur();

	void first();

	void last();

	Boolean prev();

	Boolean next();

	/**
	 * This returns true if at least one step moved and stops at the first step that fails. A move
	 * of zero or less returns false without calling prev(). prev() must not return null, because
	 * the if statement unboxes it.
	 */
	default Boolean prev(int move) {
		Boolean ret = false;
		
		for (int pos = 0; pos < move; pos++) {
			if (prev()) ret = true;
			else break;
		}
		
		return ret;
	}

	/**
	 * This follows the same rules as prev(int): true if any step succeeded, it stops at the first
	 * failure, and next() must not return null.
	 */
	default Boolean next(int move) {
		Boolean ret = false;
		
		for (int pos = 0; pos < move; pos++) {
			if (next()) ret = true;
			else break;
		}
		
		return ret;
	}

	Boolean pos(double x, int y);

	boolean isSyncCell();

	void setSyncCell(boolean syncCell);

	// 스택 영상 애니메이션 속도
	int getStackAniSpeed();

	// 스택 영상 애니메이션 작동 여부
	boolean isStackAniRun();

	// 스택 영상 애니메이션 구동
	void stackAniRun();

	// 스택 영상 애니메이션 일시정지
	void stackAniPause();

	// 스택 영상 전체 개수
	int getStackImgCnt();

	// 스택 영상 현재 위치
	int getStackImgPos();
}
