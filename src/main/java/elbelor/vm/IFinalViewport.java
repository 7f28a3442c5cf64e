/*
 * Defines the viewport contract a layout cell works through. It covers the study, series number
 * and UID, pixel spacing and slice thickness, vertical-only fit, segment key and image indices.
 * The finalImpl_ methods release, resize and fit the view.
 */
package elbelor.vm;

import elbelor.cmn.SegKey;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;

/**
 * 레이아웃 셀에 붙는 최종 viewport 인터페이스 (cmn.Viewport, vm.ViewportMpr 가 구현).
 */
public interface IFinalViewport {
	StudyModel getStudyModel();

	int getViewportNumber();

	void setViewportNumber(int n);

	int getSeriesNumber();

	void setSeriesNumber(int n);

	String getSeriesInstanceUID();

	void setSeriesInstanceUID(String uid);

	boolean getFitVertOnly();

	void setFitVertOnly(boolean b);

	double getPixelSpacingX();

	void setPixelSpacingX(double d);

	double getPixelSpacingY();

	void setPixelSpacingY(double d);

	double getSliceThickness();

	void setSliceThickness(double d);

	SegKey getSegKey();

	void setSegKey(SegKey key);

	boolean isMammous2Data();

	void addImageIndex(int n);

	int getImageIndex();

	int getImageIndex(int index);

	void finalImpl_release();

	void finalImpl_resize(double w, double h, boolean fit);

	void finalImpl_fit();

	SeriesImageModel getCurrentSi();
}
