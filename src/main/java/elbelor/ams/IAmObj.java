package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;

/**
 * AnnMea's selection methods follow each select or deselect with updateSelection, and its move
 * follows move with resetSourceCoordinates.
 */
public interface IAmObj {
	public void move(double dx, double dy);
	public boolean select(double dx, double dy);
	
	public void select();
	public void show();
	public void hide();
	public void deselect();
	
	public void reattach(Pane pn);
	public void detach();
	public void updateSelection();
	
	public void resetSourceCoordinates(Viewport vp);
	/**
	 * AnnMea passes -1 for z when recomputing after zoom or pan, and passes the caller's z on
	 * attach.
	 */
	public void resetDestCoordinates(Viewport vp, double z);
	public double getZoomRate();
	public void setZoomRate(double zoomRate);
	
	public double getPixelSpaceScale();
	public void setPixelSpaceScale(double pixelSpaceScale);
	
	public double getAspectRatio();
	public void setAspectRatio(double aspectRatio);

	public AM_SHAPE getShapeType();
	
	public AM_LINE_STYLE getLineStyle();
	public void setLineStyle(AM_LINE_STYLE lineStyle);
	
	public double getLineWidth();
	public void setLineWidth(double w);
	
	public Color getColor();
	public void setColor(Color color);
	
	
	

	/**
	 * Width is set before style.
	 */
	default public void setLine(AM_LINE_STYLE is, double lw) {
		this.setLineWidth(lw);
		this.setLineStyle(is);
	}
	
	public String  getName();
	public void    setName(String s);

	/** 포인트 스타일. 기본값 null */
	default AmGlobal.AM_POINT_STYLE getPointStyle() { return null; }
	/**
	 * The default discards the style, so getPointStyle stays null unless both are overridden.
	 */
	default void setPointStyle(AmGlobal.AM_POINT_STYLE style) {}
	
	// Text 관련 속성 (텍스트를 가진 어노테이션에서 오버라이드)
	/** 텍스트 폰트 패밀리. 기본값은 글로벌 설정 */
	default String getFontFamily() { return AmGlobal.getInstance().getAmFontFamily(); }
	/**
	 * These default setters discard the value, so an implementation that keeps them leaves the
	 * getter returning the global setting.
	 */
	default void setFontFamily(String fontFamily) {}
	
	/** 텍스트 폰트 굵기. 기본값은 글로벌 설정 */
	default FontWeight getFontWeight() { return AmGlobal.getInstance().getAmFontWeight(); }
	default void setFontWeight(FontWeight fontWeight) {}
	
	/** 텍스트 크기 비율. 기본값은 글로벌 설정 */
	default double getTextSizeRatio() { return AmGlobal.getInstance().getAmTextSizeRatio(); }
	default void setTextSizeRatio(double ratio) {}
	
	/** @deprecated 하위 호환성을 위해 유지. {@link #getSource()} 사용 권장 */
	@Deprecated
	public Boolean fromIView();
	
	/** @deprecated 하위 호환성을 위해 유지. {@link #setSource(AnnotationSource)} 사용 권장 */
	@Deprecated
	public void setFromIView(Boolean b);
	
	// 어노테이션 출처 구분을 위한 메소드
	public AnnotationSource getSource();
	public void setSource(AnnotationSource source);
	
	default void updateMeasureVisibility(boolean visible) { /* no-op */ }
	
	public JsonObject toJson();
	public boolean fromJson(JsonObject jsoObj);
	
}
