package elbelor.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * 크기가 바뀌거나 redraw() 시 자식 노드를 콜백으로 다시 그리는 AnchorPane <br>
 * 빈 영역은 마우스를 받지 않음(아래 노드로 전달)
 */
public class MyFxAnchorPane extends AnchorPane {

	/** 그리기 콜백 */
	public interface IAnchorPaneReact {
		/**
		 * @param listNode 그릴 노드를 추가할 목록
		 * @param cw 현재 가로크기
		 * @param ch 현재 세로크기
		 */
		void onDraw(List<Node> listNode, double cw, double ch);
	}

	private IAnchorPaneReact react = null;

	public MyFxAnchorPane() {
		setPickOnBounds(false);
		widthProperty().addListener((o, ov, nv) -> redraw());
		heightProperty().addListener((o, ov, nv) -> redraw());
	}

	/** 그리기 콜백 지정 (기존 콜백 대체) */
	public void react(IAnchorPaneReact react) {
		this.react = react;
	}

	/** 자식 노드를 지우고 콜백으로 다시 그림 */
	public void redraw() {
		if(react==null)
			return;
		List<Node> list = new ArrayList<>();
		react.onDraw(list, getWidth(), getHeight());
		getChildren().setAll(list);
	}
}
