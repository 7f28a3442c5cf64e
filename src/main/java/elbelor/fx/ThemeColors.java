package elbelor.fx;

import javafx.scene.paint.Color;

/**
 * Dark / Light 테마 기본색을 한 곳에서 관리한다.
 * {@link #of} 로 현재 모드에 맞는 색을 받으며, 레거시 모드에서는 호출자가 준 fallback 색을 쓴다.
 */
public final class ThemeColors {

	private ThemeColors() {}

	public enum Role {
		// role                       Dark                 Light
		DIALOG_BG    (Color.web("#111317"), Color.web("#FFFFFF")),  // 다이얼로그 본문
		CARD_BG      (Color.web("#171A1F"), Color.web("#F8F9FC")),  // 카드/섹션 배경
		BORDER       (Color.web("#2A2F36"), Color.web("#E6E9F2")),  // 카드 테두리
		FOOTER_BG    (Color.web("#171A1F"), Color.web("#E0E0E0")),  // 푸터(버튼영역) 배경
		TITLE_TEXT   (Color.web("#E8EAED"), Color.web("#1F2937")),  // 제목
		LABEL_TEXT   (Color.web("#B8BFC9"), Color.web("#6B7280")),  // 라벨
		VALUE_TEXT   (Color.web("#F3F4F6"), Color.web("#111827")),  // 값
		SUB_TEXT     (Color.web("#9CA3AF"), Color.web("#6B7280")),  // 부가설명
		VIEWER_BG    (Color.web("#101010"), Color.web("#ECECEC")),  // 뷰어 캔버스
		PANEL_BG     (Color.web("#202020"), Color.web("#FAFAFA")),  // 바/패널 배경
		ACCENT       (Color.web("#00C8EE"), Color.web("#2563EB"));  // 포커스/액션 강조

		private final Color dark;
		private final Color light;

		Role(Color dark, Color light) {
			this.dark = dark;
			this.light = light;
		}

		public Color dark()  { return dark; }
		public Color light() { return light; }
	}

	/** 레거시 모드면 fallback 색, Dark/Light 모드면 {@link Role} 색. */
	public static Color of(Role role, Color legacyFallback) {
		// The legacy check comes first, and the fallback is returned unchanged, even if null.
		if (ThemeManager.isLegacy()) return legacyFallback;
		// Any non-legacy theme that is not light gets the dark colour.
		return ThemeManager.isLightBackground() ? role.light() : role.dark();
	}

	/** 인라인 스타일용 — hex 문자열(#RRGGBB) 반환. */
	public static String css(Role role, String legacyFallbackCss) {
		if (ThemeManager.isLegacy()) return legacyFallbackCss;
		return toHex(ThemeManager.isLightBackground() ? role.light() : role.dark());
	}

	/** Color → "#RRGGBB". */
	public static String toHex(Color c) {
		// Alpha is dropped. Each channel from 0..1 is scaled and rounded, e.g. 0.5 → 127.5 → 128 →
		// "80".
		return String.format("#%02X%02X%02X",
				(int) Math.round(c.getRed() * 255.0),
				(int) Math.round(c.getGreen() * 255.0),
				(int) Math.round(c.getBlue() * 255.0));
	}
}
