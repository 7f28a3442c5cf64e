package elbelor.fx;

import javafx.scene.layout.Pane;

/**
 * Pane의 크기 변경을 추적하여 콜백
 */
public class MyFxResizingTracker {

	/** 크기 변경 콜백 */
	public interface IResizingTracker {
		void onResizing(double w, double h);
	}

	private final Pane pane;
	private IResizingTracker tracker = null;

	public MyFxResizingTracker(Pane pane) {
		this.pane = pane;
		pane.widthProperty().addListener((o, ov, nv) -> refresh());
		pane.heightProperty().addListener((o, ov, nv) -> refresh());
	}

	/** 콜백 지정 (기존 콜백 대체) */
	public void tracking(IResizingTracker tracker) {
		this.tracker = tracker;
	}

	/** 현재 크기로 콜백을 다시 호출 */
	public void refresh() {
		if(tracker!=null)
			tracker.onResizing(pane.getWidth(), pane.getHeight());
	}
}
