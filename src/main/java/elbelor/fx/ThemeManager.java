package elbelor.fx;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import javafx.scene.Scene;
import javafx.scene.paint.Color;

import elbelor.cmn.Config;

/**
 * 그래픽 테마 관리(정적). 활성 테마는 {@code mView/ui/theme} 설정값으로 선택된다.
 * <p>
 * 테마 카탈로그·css URL·라이트 판단은 전부 {@link ThemeRegistry} 가 제공하는
 * {@link ThemeInfo} 를 따른다.
 */
public final class ThemeManager {

	public static final String CONFIG_KEY  = "mView/ui/theme";
	/** 레거시 스타일 테마 id. */
	public static final String LEGACY_ID   = "legacy";

	/** 활성 테마 카탈로그 항목 캐시. setActiveThemeId() 로 무효화된다. */
	private static volatile ThemeInfo activeCache;

	private ThemeManager() {
	}

	// ---- 테마 선택/조회 ----

	/** 현재 선택된 테마 id(소문자). 미설정/빈값 → legacy. */
	public static String getActiveThemeId() {
		// A missing or blank value means legacy. Ids are lower-cased with Locale.ROOT so a user
		// locale cannot change letters such as 'I'.
		String v = Config.getInstance().getString(CONFIG_KEY, LEGACY_ID);
		if (v == null || v.isBlank()) return LEGACY_ID;
		return v.trim().toLowerCase(Locale.ROOT);
	}

	/** 테마를 선택한다(소문자 정규화). null/빈 값은 무시. */
	public static void setActiveThemeId(String id) {
		if (id == null || id.isBlank()) return;
		Config.getInstance().setString(CONFIG_KEY, id.trim().toLowerCase(Locale.ROOT));
		// The cache is cleared after the write, so the next lookup uses the new id. A config
		// change made elsewhere is not seen until this runs.
		activeCache = null;
	}

	public static ThemeInfo getActiveThemeInfo() {
		// The volatile field is read only once into a local. Two threads calling at the same time
		// may both call ThemeRegistry.get, and the last store wins.
		ThemeInfo c = activeCache;
		if (c == null) {
			c = ThemeRegistry.get(getActiveThemeId());
			activeCache = c;
		}
		return c;
	}

	public static List<ThemeInfo> getThemeInfos() {
		return ThemeRegistry.list();
	}

	/** 활성 테마가 레거시 스타일인지 여부. */
	public static boolean isLegacy() {
		return LEGACY_ID.equals(getActiveThemeInfo().getId());
	}

	/** 활성 테마가 어두운 배경 테마인지. legacy 는 false. */
	public static boolean isDark() {
		ThemeInfo t = getActiveThemeInfo();
		// Legacy is excluded explicitly, so a legacy entry with light=false does not count as
		// dark.
		return !t.isLight() && !LEGACY_ID.equals(t.getId());
	}

	/** 활성 테마의 라이트 여부. */
	public static boolean isLightBackground() {
		return getActiveThemeInfo().isLight();
	}

	/** 활성 테마가 가리키는 CSS URL. */
	public static URL getThemeCssResource() {
		return getActiveThemeInfo().getCssUrl();
	}

	/** 활성 테마의 아이콘 글리프 색. */
	public static Color getIconGlyphColor() {
		return getActiveThemeInfo().getIconGlyph();
	}

	/** 활성 테마의 캔버스 글씨 색. */
	public static Color getCanvasTextColor() {
		return getActiveThemeInfo().getCanvasText();
	}

	/** 활성 테마의 캔버스 글씨 그림자색. */
	public static Color getCanvasTextShadowColor() {
		return getActiveThemeInfo().getCanvasTextShadow();
	}

	// ---- 적용 ----

	/**
	 * 테마 CSS를 해당 Scene 의 stylesheets 에 추가한다(중복 방지).
	 */
	public static void applyTheme(Scene scn) {
		if (scn == null) return;
		URL themeCss = getThemeCssResource();
		if (themeCss == null) return;
		final String ext = themeCss.toExternalForm();
		// Matched by external form, so calling this again adds nothing. It only adds; stylesheets
		// from other themes already on the scene stay there.
		if (!scn.getStylesheets().contains(ext))
			scn.getStylesheets().add(ext);
	}
}
