/*
 * Immutable record of one theme, filled once by the constructor; ThemeManager caches the active
 * instance and serves its fields, and ThemeColors picks light or dark role colors from isLight.
 */
package elbelor.fx;

import java.net.URL;

import javafx.scene.paint.Color;

/**
 * 하나의 테마 정의. id/이름/CSS URL/라이트 여부와 캔버스·아이콘 대비색을 담는다.
 */
public final class ThemeInfo {

	/**
	 * ThemeManager.isLegacy compares this with "legacy", so the legacy theme needs exactly that
	 * id.
	 */
	private final String id;
	private final String name;
	private final URL cssUrl;
	private final boolean light;

	// 캔버스/아이콘 대비색
	private final Color iconGlyph;
	private final Color canvasText;
	private final Color canvasTextShadow;

	/**
	 * Nothing is checked; a null cssUrl makes ThemeManager.applyTheme add no stylesheet.
	 */
	public ThemeInfo(String id, String name, URL cssUrl, boolean light,
			Color iconGlyph, Color canvasText, Color canvasTextShadow) {
		this.id = id;
		this.name = name;
		this.cssUrl = cssUrl;
		this.light = light;
		this.iconGlyph = iconGlyph;
		this.canvasText = canvasText;
		this.canvasTextShadow = canvasTextShadow;
	}

	public String  getId()        { return id; }
	public String  getName()      { return name; }
	public URL     getCssUrl()    { return cssUrl; }
	public boolean isLight()      { return light; }

	public Color getIconGlyph()        { return iconGlyph; }
	public Color getCanvasText()       { return canvasText; }
	public Color getCanvasTextShadow() { return canvasTextShadow; }
}
