package elbelor.fx;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 테마 색에 맞춘 아이콘 글리프 색 변경
 */
public class IconTheme {
	private static final Logger log = LoggerFactory.getLogger(IconTheme.class);

	/** 레거시 테마(글리프 색 없음)에서의 아이콘 처리 */
	public enum LegacyGlyph {
		/** 밝기 반전 */
		INVERT
	}

	/**
	 * 아이콘의 불투명 픽셀을 활성 테마의 글리프 색으로 바꾼 복사본 <br>
	 * 레거시 테마(글리프 색 없음)는 원본 그대로 복사
	 * @return 실패시 null
	 */
	public static WritableImage recolorGlyphToWritable(Image src) {
		return recolor(src, ThemeManager.getIconGlyphColor(), false);
	}

	/**
	 * ImageView의 아이콘을 활성 테마에 맞춤 <br>
	 * 레거시 테마에서는 legacy 처리(INVERT: 밝기 반전)
	 */
	public static void applyGlyph(ImageView iv, LegacyGlyph legacy) {
		if(iv==null || iv.getImage()==null)
			return;
		Color glyph = ThemeManager.getIconGlyphColor();
		WritableImage img = recolor(iv.getImage(), glyph, glyph==null && legacy==LegacyGlyph.INVERT);
		if(img!=null)
			iv.setImage(img);
	}

	private static WritableImage recolor(Image src, Color glyph, boolean invert) {
		try {
			if(src==null || src.isError() || src.getPixelReader()==null)
				return null;
			int w = (int)src.getWidth(), h = (int)src.getHeight();
			if(w<=0 || h<=0)
				return null;
			PixelReader pr = src.getPixelReader();
			WritableImage out = new WritableImage(w, h);
			PixelWriter pw = out.getPixelWriter();
			for(int y=0; y<h; y++) {
				for(int x=0; x<w; x++) {
					Color c = pr.getColor(x, y);
					if(glyph!=null)
						c = new Color(glyph.getRed(), glyph.getGreen(), glyph.getBlue(), c.getOpacity());
					else if(invert)
						c = c.invert();
					pw.setColor(x, y, c);
				}
			}
			return out;
		} catch (RuntimeException e) {
			log.warn("recolor failed: {}", e.getMessage());
			return null;
		}
	}
}
