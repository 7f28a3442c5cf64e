package elbelor.ol;

import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import elbelor.fx.MyFxGui;
import elbelor.geom.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * position별 오버레이 텍스트 맵을 화면 Node 로 그리는 유틸리티.
 *
 * {@code OverlayText.getOverlayString} 이 만든 {@code Map<String,String>(positionKey → text)} 을 받아,
 * 파라미터로 받은 폰트/색상에 따라 각 텍스트를 해당 위치에 맞춰
 * {@code MyFxGui.shadowMultilineText} 로 그린다.
 *
 * Ex)
 *  List<javafx.scene.Node> listNode = ...;
 *  OverlayRenderer.render(listNode, font, Color.WHITE, Color.BLACK, overlayTextMap, boundsRect);
 */
public final class OverlayRenderer {
	private static final Logger log = LoggerFactory.getLogger(OverlayRenderer.class);

	/** 텍스트 좌우 여백 (폭 감소용) */
	private static final double EDGE_MARGIN = 10.0;

	private OverlayRenderer() {
	}

	/**
	 * overlay 텍스트들을 좌표에 맞춰 listNode 에 append 한다.
	 *
	 * @param listNode  Shadow text Node 들을 담을 리스트 (append)
	 * @param font      Shadow text 폰트
	 * @param fgColor   텍스트 색. null 이면 호출 스킵
	 * @param bgColor   Shadow 색. null 이면 호출 스킵
	 * @param overlays  {@code OverlayText.getOverlayString} 반환 맵 (position 이름 키)
	 * @param rect      뷰포트 사각형 (텍스트 배치 기준)
	 */
	public static void render(List<Node> listNode, Font font, Color fgColor, Color bgColor,
							  Map<String, String> overlays, Rectangle rect) {
		// If any argument is null, nothing is appended to listNode.
		if (listNode == null || overlays == null || rect == null || font == null
				|| fgColor == null || bgColor == null) {
			log.debug("[Overlay] render: 필수 파라미터 null - 렌더 생략");
			return;
		}
		// Each entry becomes one multi-line text block anchored at its Pos inside the narrowed
		// rect.
		for (Map.Entry<String, String> entry : overlays.entrySet()) {
			Pos position = parsePos(entry.getKey());
			if (position == null)
				continue;
			String text = entry.getValue();
			// 여백을 두기 위해 rect 를 좌우로 EDGE_MARGIN 만큼 줄여 전달
			MyFxGui.shadowMultilineText(listNode, font, fgColor, bgColor, text, Rectangle.Inflate(rect, -EDGE_MARGIN, 0), position);
		}
	}

	/** Position 키 문자열을 Pos 로 변환. 알 수 없으면 null. */
	static Pos parsePos(String key) {
		if (key == null || key.isBlank())
			return null;
		try {
			// Keys must be exact Pos constant names such as "TOP_LEFT". valueOf is case-sensitive
			// and throws IllegalArgumentException for anything else, which maps to null so the
			// entry is skipped.
			return Pos.valueOf(key);
		} catch (IllegalArgumentException e) {
			log.debug("[Overlay] 알 수 없는 Position 키 무시: {}", key);
			return null;
		}
	}
}
