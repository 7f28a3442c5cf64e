/*
 * Holds a list of DICOM frames, the index of the one on screen, and the display state read from
 * the frame's data set: pixel spacing, slice thickness, rescale slope and intercept, window center
 * and width, bits stored and an optional VOI table. Every set or add of images runs updateFromDS
 * to refresh that state, and each navigation method moves imageNumber and pushes a newly rendered
 * frame into a JavaFX ImageView. Rendering maps 16-bit raw rasters to 8-bit gray through either
 * the VOI table or a linear window. The first window known for a 16-bit frame is kept as the
 * baseline for the percent brightness and contrast conversions. Window setters reject non-finite
 * or huge values and clamp the rest to the stored value range. Zoom, pan and fit geometry comes
 * from Coordinate, and two caches sit on top: a weakly held transformed image keyed by zoom and
 * pan, and an image pyramid built asynchronously for reduced-detail drawing.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

import elbelor.dcm.DcmDataSet;
import elbelor.geom.Coordinate;
import elbelor.geom.Point;
import elbelor.img.ImgProc;
import elbelor.img.MgTissuePairing;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.SeriesImages;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.stat.UsageStatistics;
import elbelor.util.core.NumberUtil;
import elbelor.vm.IFinalViewport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds on the inherited zoom, pan and fit calls, overriding pan so it takes absolute pointer
 * positions, and supplying a tissue-based fit zoom through getFitZoomOverride.
 */
public class Viewport extends Coordinate implements IFinalViewport {
	/**
	 * Built from pyramidSourceBi by initializePyramid and dropped by clearLODCache;
	 * getOptimalImage compares pyramidSourceBi with the current raster by reference to decide
	 * whether the pyramid is stale.
	 */
	private ImagePyramid imagePyramid = null;

	/**
	 * Volatile because the asynchronous pyramid build clears it from its completion callback,
	 * while getLODImage reads it to decide whether the pyramid can be used yet.
	 */
	private volatile boolean pyramidBuilding = false;

	private BufferedImage pyramidSourceBi = null;

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	protected StudyModel studyModel = null;
	protected List<DicomImage> dcmImages = new ArrayList<DicomImage>();

	protected int viewportNumber = -1;

	protected int seriesNumber = -1;

	protected String seriesInstanceUID = null;


	/**
	 * Index into dcmImages of the frame on screen; the navigation methods keep it within
	 * 0..size-1, and every replacement of the list resets it to 0.
	 */
	protected int imageNumber = 0;

	protected SegKey key = SegKey.EMPTY;
	
	/**
	 * Set by updateFromDS when BodyPartExamined equals "BREAST-MAMMOUS", ignoring case; while it
	 * is true, setFitVertOnly forces vertical-only fitting off.
	 */
	protected boolean bIsMammous2Data = false;

	/**
	 * Brightness and contrast for the JavaFX ColorAdjust effect, kept in -1..1 by their setters;
	 * the backup pair below is restored only after hasBackupBrightnessContrast has been set.
	 */
	protected double caBrightness = 0;
	protected double caContrast = 0;
	protected boolean hasBackupBrightnessContrast = false;
	protected double caBrightness_backup = 0;
	protected double caContrast_backup = 0;
	static public enum PixelSpacingSource {
		PIXEL_SPACING,
		IMAGER_PIXEL_SPACING,
		PHYSICAL_DELTA,
		ASPECT_RATIO,
		UNKNOWN
	}

	static public enum SliceSpacingSource {
		TAG,
		DERIVED_FROM_XY,
		DEFAULT
	}

	/**
	 * Defaults of 0.1 for spacing and 1.0 for thickness apply until updateFromDS finds usable
	 * tags, and again whenever a tag parses to zero.
	 */
	protected double pixelSpacingX = 0.1;
	protected double pixelSpacingY = 0.1;
	protected PixelSpacingSource pixelSpacingSource = PixelSpacingSource.UNKNOWN;
	protected double thickness = 1.0;
	protected SliceSpacingSource sliceSpacingSource = SliceSpacingSource.DEFAULT;

	protected double rescaleSlope = 1.0;
	protected double rescaleIntercept = 0.0;
	/**
	 * NaN means no window is known yet; toDisplayBi then derives one from the frame's pixel range
	 * when there is no VOI table.
	 */
	protected double dicomWindowCenter = Double.NaN;
	protected double dicomWindowWidth = Double.NaN;
	protected int bitsStored = 0;
	protected DcmDataSet.VoiLutTable voiLutTable = null;

	/**
	 * Snapshot taken by backupWindowLevel and read back through getBackupWindowCenter and
	 * getBackupWindowWidth.
	 */
	private double dicomWcBackup = Double.NaN;
	private double dicomWwBackup = Double.NaN;

	/**
	 * Baseline window: cleared by updateFromDS, captured once from the first known window of a
	 * 16-bit frame, and used as the reference for every percent brightness and contrast
	 * conversion.
	 */
	private double dicomWcOrig = Double.NaN;
	private double dicomWwOrig = Double.NaN;

	protected boolean fitVertOnly = false;

	protected boolean backuped = false;
	
	/**
	 * Last pointer position, recorded by click and setPan; pan measures its offset from this
	 * point.
	 */
	protected double mx=0, my=0;
	protected Enums.MgLaterality mgLaterality = Enums.MgLaterality.DEFAULT;
	
	protected BufferedImage temp = null;
	
	/**
	 * Number of quarter turns applied to the rasters, always normalized into -2..1.
	 */
	private int rotate90Count = 0;

	/**
	 * Tissue data used by getFitZoomOverride; volatile, so a value set from any thread is visible
	 * to later reads.
	 */
	private volatile double[] tissueExtent = null;
	private volatile boolean tissueDetectAttempted = false;

	private volatile MgTissuePairing.TissuePair tissuePair = null;

	/**
	 * Makes warnWlInsaneOnce log at most once for the life of the viewport, since nothing here
	 * sets it back to false.
	 */
	private boolean wlInsaneLogged = false;


	
	/**
	 * Sizes the inherited geometry to w by h with fitting enabled and vertical-only fitting off.
	 */
	public Viewport(StudyModel smo, double w, double h) {
		super();
		studyModel = smo;
		
		super.resize(w, h, true, false);
	}

	@Override
	public StudyModel getStudyModel() {
		return studyModel;
	}

	@Override
	public int getViewportNumber() {
		return viewportNumber;
	}

	@Override
	public void setViewportNumber(int n) {
		this.viewportNumber = n;
	}

	@Override
	public int getSeriesNumber() {
		return seriesNumber;
	}

	@Override
	public void setSeriesNumber(int n) {
		this.seriesNumber = n;
	}

	@Override
	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	@Override
	public void setSeriesInstanceUID(String uid) {
		this.seriesInstanceUID = uid;
	}

	@Override
	public boolean getFitVertOnly() {
		return fitVertOnly;
	}

	/**
	 * Mammography data always fits both axes, whatever the caller asks for.
	 */
	@Override
	public void setFitVertOnly(boolean b) {
		if(bIsMammous2Data) {
			fitVertOnly = false;
		}else {
			fitVertOnly = b;
		}
	}

	@Override
	public double getPixelSpacingX() {
		return pixelSpacingX;
	}

	@Override
	public void setPixelSpacingX(double d) {
		pixelSpacingX = d;
	}

	@Override
	public double getPixelSpacingY() {
		return pixelSpacingY;
	}

	@Override
	public void setPixelSpacingY(double d) {
		pixelSpacingY = d;
	}

	public PixelSpacingSource getPixelSpacingSource() {
		return pixelSpacingSource;
	}

	public SliceSpacingSource getSliceSpacingSource() {
		return sliceSpacingSource;
	}

	public double getRescaleSlope() {
		return rescaleSlope;
	}
	public double getRescaleIntercept() {
		return rescaleIntercept;
	}
	public double getDicomWcOrig() {
		return dicomWcOrig;
	}
	public double getDicomWwOrig() {
		return dicomWwOrig;
	}
	public double getDicomWindowCenter() {
		return dicomWindowCenter;
	}
	public double getDicomWindowWidth() {
		return dicomWindowWidth;
	}
	public double getRelativeBrightnessPercent() {
		return getRelativeBrightnessPercent(dicomWindowCenter);
	}

	/**
	 * Brightness as the shift of a center from the baseline center, in percent of the baseline
	 * width, with the current width used when the baseline width is missing or below 1. Example:
	 * baseline 40/400 and wc 0 give (40-0)/400*100 = 10, so a lower center reads as brighter.
	 */
	public double getRelativeBrightnessPercent(double wc) {
		if(Double.isNaN(wc) || Double.isNaN(dicomWcOrig)) {
			return Double.NaN;
		}
		double wc0 = dicomWcOrig;
		double ww0 = (!Double.isNaN(dicomWwOrig) && dicomWwOrig >= 1.0) ? dicomWwOrig : Math.max(dicomWindowWidth, 1.0);
		if(Double.isNaN(ww0) || ww0 < 1.0) {
			return Double.NaN;
		}
		return (wc0 - wc) / ww0 * 100.0;
	}

	public double getRelativeContrastPercent() {
		return getRelativeContrastPercent(dicomWindowWidth);
	}

	/**
	 * Contrast as the percent by which the baseline width exceeds ww. Example: baseline width 400
	 * and ww 200 give (400/200-1)*100 = 100, and ww 800 gives -50.
	 */
	public double getRelativeContrastPercent(double ww) {
		if(Double.isNaN(ww) || ww < 1.0 || Double.isNaN(dicomWwOrig) || dicomWwOrig < 1.0) {
			return Double.NaN;
		}
		return (dicomWwOrig / ww - 1.0) * 100.0;
	}

	/**
	 * Inverse of getRelativeBrightnessPercent using only the baseline. Example: baseline 40/400
	 * and 10 percent give 40 - 0.1*400 = 0.
	 */
	public double brightnessPercentToWc(double brightPct) {
		if(Double.isNaN(brightPct) || Double.isNaN(dicomWcOrig) || Double.isNaN(dicomWwOrig) || dicomWwOrig < 1.0) {
			return Double.NaN;
		}
		return dicomWcOrig - (brightPct / 100.0) * dicomWwOrig;
	}

	/**
	 * Inverse of getRelativeContrastPercent. Example: baseline width 400 and 100 percent give
	 * 400/2 = 200; -100 percent or lower makes the divisor zero or negative and yields NaN.
	 */
	public double contrastPercentToWw(double contrastPct) {
		if(Double.isNaN(contrastPct) || Double.isNaN(dicomWwOrig) || dicomWwOrig < 1.0) {
			return Double.NaN;
		}
		double denom = 1.0 + contrastPct / 100.0;
		if(denom <= 0.0) return Double.NaN;

		double ww = dicomWwOrig / denom;
		return (Double.isNaN(ww) || Double.isInfinite(ww)) ? Double.NaN : ww;
	}

	/**
	 * Fills the baseline from the current window only when no baseline exists yet, so an
	 * established baseline is never moved.
	 */
	public void captureOrigFromTagsIfNeeded() {
		if(Double.isNaN(dicomWcOrig) && !Double.isNaN(dicomWindowCenter) && !Double.isNaN(dicomWindowWidth)) {
			dicomWcOrig = dicomWindowCenter;
			dicomWwOrig = dicomWindowWidth;
		}
	}

	public int getBitsStored() {
		return bitsStored;
	}

	/**
	 * Insane input leaves the window unchanged; otherwise the pair is clamped to the stored range
	 * and the width is held at 1 or more.
	 */
	public void setDicomWindowLevel(double wc, double ww) {
		if(isWlInsane(wc, ww)) {
			warnWlInsaneOnce("setDicomWindowLevel", wc, ww);
			return;
		}

		double[] c = clampToStoredRange("setDicomWindowLevel", wc, ww);
		dicomWindowCenter = c[0];
		dicomWindowWidth = Math.max(c[1], 1.0);
	}


	/**
	 * Maps the smallest and largest stored values through the rescale. Example: bitsStored 12,
	 * slope 1 and intercept -1024 give 4095 as the top stored value and a range of [-1024, 3071];
	 * bitsStored 0 or 16 and above uses 65535. A negative slope still yields low before high
	 * because of the min and max.
	 */
	public double[] getStoredValueRange() {
		syncBitsStoredToCurrentFrame();

		int maxStored = (bitsStored > 0 && bitsStored < 16) ? ((1 << bitsStored) - 1) : 0xffff;
		double v0 = rescaleIntercept;
		double v1 = maxStored * rescaleSlope + rescaleIntercept;
		return new double[] { Math.min(v0, v1), Math.max(v0, v1) };
	}

	public double getWindowWidthMax() {
		double[] r = getStoredValueRange();
		return windowWidthMaxOf(r[0], r[1]);
	}

	/**
	 * Upper width bound: twice the larger of the stored range and the baseline width. Example:
	 * range 4095 with baseline width 400 gives 8190.
	 */
	private double windowWidthMaxOf(double lo, double hi) {
		double range = Math.max(1.0, hi - lo);
		double orig = (!Double.isNaN(dicomWwOrig) && dicomWwOrig >= 1.0) ? dicomWwOrig : range;
		return 2.0 * Math.max(range, orig);
	}

	/**
	 * Largest absolute center, and largest width, that isWlInsane accepts.
	 */
	private static final double WL_SANE_ABS = 1e7;

	/**
	 * Holds the width in [1, max(wwMax, 1)] and the center in [lo - half, hi + half], so the
	 * window still reaches the stored range at its edge. Example: lo -1024, hi 3071, wc 5000 and
	 * ww 400 give half 200 and center 3271. Non-finite bounds return the inputs untouched.
	 */
	public static double[] clampWindowLevel(double wc, double ww, double lo, double hi, double wwMax) {
		if(!Double.isFinite(lo) || !Double.isFinite(hi) || !Double.isFinite(wwMax)) {
			return new double[] { wc, ww };
		}
		double cw = Math.min(Math.max(ww, 1.0), Math.max(wwMax, 1.0));
		double half = cw / 2.0;
		double cc = Math.min(Math.max(wc, lo - half), hi + half);
		return new double[] { cc, cw };
	}

	private boolean wlClampLogged = false;

	/**
	 * Logs only the first call in a run of clamped calls; a call that needs no clamping re-arms
	 * the log.
	 */
	private double[] clampToStoredRange(String where, double wc, double ww) {
		double[] r = getStoredValueRange();
		double wwMax = windowWidthMaxOf(r[0], r[1]);
		double[] c = clampWindowLevel(wc, ww, r[0], r[1], wwMax);
		double wc2 = c[0], ww2 = c[1];
		if(wc2 != wc || ww2 != ww) {
			if(!wlClampLogged) {
				wlClampLogged = true;
				log.info("[WL-DIAG] W/L 범위 제한 ({}): 입력 wc={}, ww={} -> 적용 wc={}, ww={} (lo={}, hi={}, wwMax={}, bitsStored={})",
						new Object[] { where, wc, ww, wc2, ww2, r[0], r[1], wwMax, bitsStored });
			}
		}else {
			wlClampLogged = false;
		}
		return new double[] { wc2, ww2 };
	}

	private boolean wlDegenerateLogged = false;

	/**
	 * A negative width passes this test; the later clamping raises it to 1.
	 */
	protected boolean isWlInsane(double wc, double ww) {
		return !Double.isFinite(wc) || !Double.isFinite(ww)
				|| Math.abs(wc) > WL_SANE_ABS || ww > WL_SANE_ABS;
	}

	/**
	 * The Throwable passed as the last log argument makes the logger print the caller's stack
	 * trace.
	 */
	protected void warnWlInsaneOnce(String where, double wc, double ww) {
		if(wlInsaneLogged) return;
		wlInsaneLogged = true;
		log.warn("[WL-DIAG] 비정상 WC/WW 거부 ({}): wc={}, ww={} (orig wc={}, ww={}, bitsStored={}). 호출 추적:",
				where, wc, ww, dicomWcOrig, dicomWwOrig, bitsStored, new Throwable("WL insane caller"));
	}
	
	private boolean bcOriginalToggle = false;

	public boolean isBcOriginalToggle() { return bcOriginalToggle; }
	public void setBcOriginalToggle(boolean on) { bcOriginalToggle = on; }

	/**
	 * When no window exists yet and the current frame is 16-bit, renders it once only for the side
	 * effect of toDisplayBi deriving the window from the pixel range, so the backup holds real
	 * numbers; the rendered image is discarded.
	 */
	public void backupWindowLevel() {
		if(Double.isNaN(dicomWindowWidth) && imageNumber < dcmImages.size()) {
			DicomImage dcmImg = dcmImages.get(imageNumber);
			if(dcmImg != null) {
				BufferedImage rawBi = dcmImg.getBufferedImage();
				if(rawBi != null && rawBi.getType() == BufferedImage.TYPE_USHORT_GRAY) {
					toDisplayBi(rawBi);
				}
			}
		}
		dicomWcBackup = dicomWindowCenter;
		dicomWwBackup = dicomWindowWidth;
	}
	/**
	 * Falls back to the live values when no backup has been taken.
	 */
	public double getBackupWindowCenter() {
		return Double.isNaN(dicomWcBackup) ? dicomWindowCenter : dicomWcBackup;
	}
	public double getBackupWindowWidth() {
		return Double.isNaN(dicomWwBackup) ? dicomWindowWidth : dicomWwBackup;
	}

	/**
	 * Leaves the window unchanged while no baseline is known; the baseline is applied without
	 * clamping.
	 */
	public void restoreDicomOriginalWindowLevel() {
		if (!Double.isNaN(dicomWcOrig) && !Double.isNaN(dicomWwOrig)) {
			dicomWindowCenter = dicomWcOrig;
			dicomWindowWidth = dicomWwOrig;
		}
	}

	@Override
	public double getSliceThickness() {
		return thickness;
	}

	@Override
	public void setSliceThickness(double d) {
		thickness = d;
	}

	/**
	 * An odd quarter-turn count (-1 or 1) swaps the axes; -1 % 2 is -1 in Java, so the test
	 * against 0 covers both signs.
	 */
	public double getDisplayPixelSpacingX() {
		return (rotate90Count % 2 == 0) ? getPixelSpacingX() : getPixelSpacingY();
	}

	public double getDisplayPixelSpacingY() {
		return (rotate90Count % 2 == 0) ? getPixelSpacingY() : getPixelSpacingX();
	}

	public int getRotate90Count() {
		return rotate90Count;
	}

	/**
	 * Example: count 3 gives (3+6)%4-2 = -1, and count -5 gives (-1+6)%4-2 = -1.
	 */
	public void setRotate90Count(int count) {
		// normalized to the range -2..1
		rotate90Count = ((count % 4) + 6) % 4 - 2;
	}

	public int getImageCount() {
		return dcmImages.size();
	}

	public boolean hasImg() {
		return (dcmImages.isEmpty() == false);
	}

	public boolean isStack() {
		return dcmImages.size() > 1;
	}

	public List<DicomImage> getDicomImages() {
		return dcmImages;
	}

	public DicomImage getFirstImage() {
		if (dcmImages.isEmpty() == false) {
			return dcmImages.getFirst();
		}
		return null;
	}

	/**
	 * Returns null only for an index at or past the end of the list.
	 */
	public DicomImage getImg(int n) {
		if (n < dcmImages.size()) {
			return dcmImages.get(n);
		}
		return null;
	}

	public DicomImage getCurrentImage() {
		if (imageNumber >= 0 && imageNumber < dcmImages.size()) {
			return dcmImages.get(imageNumber);
		}
		return null;
	}

	public int getImageNumber() {
		return imageNumber;
	}

	@Override
	public SegKey getSegKey() {
		return key;
	}

	@Override
	public void setSegKey(SegKey key) {
		this.key = key;
	}

	@Override
	public boolean isMammous2Data() {
		return this.bIsMammous2Data;
	}
	
	
	/**
	 * Replaces the list with a single image while trying to keep the current zoom and pan: fit is
	 * skipped only when an image was already shown and the new raster has the same width and
	 * height as the inherited ow and oh. A null or invalid image leaves the viewport empty at
	 * index 0; the transformed cache is cleared only when something was replaced.
	 */
	public void changeDcmImage(DicomImage dcmImg) {
		boolean bExitBis = (dcmImages.isEmpty() == false);
		if (bExitBis) {
			invalidateTransformedImageCache();
		}
		dcmImages.clear();
		imageNumber = 0;

		if (dcmImg == null) {
			return;
		}
		
		if(dcmImg.isValid() == false) {
			return;
		}

		dcmImages.add(dcmImg);
		updateFromDS(dcmImg.getDataSet());

		int nw = dcmImg.getBufferedImage().getWidth(), nh = dcmImg.getBufferedImage().getHeight();
		if(ow != nw) bExitBis = false;
		if(oh != nh) bExitBis = false;
		ow = nw;
		oh = nh;
		shpw = ow == 0 ? 0 : oh/ow;
		
		if(!bExitBis) fit(false);
	}

	/**
	 * The list is emptied before the null and validity checks, so a rejected image still leaves
	 * the viewport empty; fit follows the caller's flag.
	 */
	public void setDcmImg(DicomImage dcmImg, boolean fit) {
		dcmImages.clear();
		imageNumber = 0;

		if (dcmImg == null) {
			return;
		}
		if(dcmImg.isValid() == false) {
			return;
		}

		dcmImages.add(dcmImg);
		updateFromDS(dcmImg.getDataSet());
		setSourceDimension(dcmImg.getBufferedImage().getWidth(), dcmImg.getBufferedImage().getHeight(), fit);
	}

	/**
	 * Tags and source size come from the first image only, and the view always refits; a null list
	 * leaves the viewport empty.
	 */
	public void setDcmImgs(List<DicomImage> dcmImgs) {
		dcmImages.clear();
		imageNumber = 0;

		if(dcmImgs == null) return;
		dcmImages.addAll(dcmImgs);

		if (dcmImages.isEmpty() == false) {
			updateFromDS(dcmImages.getFirst().getDataSet());
			setSourceDimension(dcmImages.getFirst().getBufferedImage().getWidth(),
					dcmImages.getFirst().getBufferedImage().getHeight(), true);
		}
	}

	/**
	 * The appended image's tags overwrite the shared display state and its size becomes the source
	 * size, while imageNumber stays where it was.
	 */
	public void addDcmImg(DicomImage dcmImg) {
		if(dcmImg == null) return;

		if(dcmImg.isValid() == false) {
			return;
		}

		dcmImages.add(dcmImg);
		updateFromDS(dcmImg.getDataSet());

		setSourceDimension(dcmImg.getBufferedImage().getWidth(), dcmImg.getBufferedImage().getHeight(), true);
	}

	/**
	 * Only appends when images are already present; on an empty viewport the call does nothing.
	 * Tags are re-read from the first image.
	 */
	public void addDcmImgs(List<DicomImage> dcmImgs) {
		if (dcmImages.isEmpty() == false) {
			dcmImages.addAll(dcmImgs);
			updateFromDS(dcmImages.getFirst().getDataSet());
			setSourceDimension(dcmImages.getFirst().getBufferedImage().getWidth(),
					dcmImages.getFirst().getBufferedImage().getHeight(), true);
		}
	}
	
	/**
	 * Negative sizes are raised to 0 because a JavaFX Rectangle2D rejects a negative width or
	 * height; the brightness and contrast effect is reapplied as well.
	 */
	public void setVp(ImageView iv) {
		if(iv == null) return;
		
		double x = getViewportX();
		double y = getViewportY();
		double w = Math.max(0, getViewportWidth());
		double h = Math.max(0, getViewportHeight());
		
		iv.setPreserveRatio(true);
		iv.setViewport(new Rectangle2D(x, y, w, h));
		setColorAdjust(iv);
	}

	public void setImg(ImageView iv) {
		if(iv == null) return;
		
		if(imageNumber < dcmImages.size()) {
			iv.setImage(toDisplayImage(dcmImages.get(imageNumber).getBufferedImage()));
		}else {
			iv.setImage(null);
		}
	}

	/**
	 * The index is reset even when iv is null; with images present the source size is refitted to
	 * the first frame.
	 */
	public void firstImg(ImageView iv) {
		imageNumber = 0;
		if(iv == null) return;

		if (hasImg()) {
			BufferedImage firstBi = dcmImages.getFirst().getBufferedImage();
			iv.setImage(toDisplayImage(firstBi));
			if (firstBi != null) {
				setSourceDimension(firstBi.getWidth(), firstBi.getHeight(), true);
			}
		} else {
			iv.setImage(null);
		}
	}

	/**
	 * Moves back one frame; returns true only when the index changed, and a null view means no
	 * move.
	 */
	public boolean prevImg(ImageView iv) {
		boolean result = false;
		
		if(iv == null) return result;

		if (imageNumber > 0) {
			result = true;
			--imageNumber;

			iv.setImage(toDisplayImage(dcmImages.get(imageNumber).getBufferedImage()));
		}
		return result;
	}

	/**
	 * Moves forward one frame; returns true only when the index changed, and a null view means no
	 * move.
	 */
	public boolean nextImg(ImageView iv) {
		boolean result = false;
		
		if(iv == null) return result;

		if (imageNumber < dcmImages.size() - 1) {
			result = true;
			++imageNumber;

			iv.setImage(toDisplayImage(dcmImages.get(imageNumber).getBufferedImage()));
		}
		
		return result;
	}

	/**
	 * Steps back count frames, stopping at 0. Example: index 2 and count 5 land on 0; a count of 0
	 * or less does nothing.
	 */
	public boolean prevImg(ImageView iv, int count) {
		boolean result = false;
		
		if(iv == null) return result;

		if(count > 0 && imageNumber > 0) {
			int newImageNumber = Math.max(0, imageNumber - count);
			if(newImageNumber != imageNumber) {
				result = true;
				imageNumber = newImageNumber;
				iv.setImage(toDisplayImage(dcmImages.get(imageNumber).getBufferedImage()));
			}
		}
		
		return result;
	}

	/**
	 * Steps forward count frames, stopping at the last index; a count of 0 or less does nothing.
	 */
	public boolean nextImg(ImageView iv, int count) {
		boolean result = false;
		
		if(iv == null) return result;

		if(count > 0 && imageNumber < dcmImages.size() - 1){
			int newImageNumber = Math.min(dcmImages.size() - 1, imageNumber + count);
			if(newImageNumber != imageNumber) {
				result = true;
				imageNumber = newImageNumber;
				iv.setImage(toDisplayImage(dcmImages.get(imageNumber).getBufferedImage()));
			}
		}
		
		return result;
	}

	/**
	 * percent is a 0..1 fraction of the stack. Example: 10 frames and 0.37 give round(3.7) = 4;
	 * 1.0 gives 10, clamped to 9.
	 */
	public boolean posImg(ImageView iv, double percent) {
		boolean result = false;
		
		if(iv == null) return result;
		
		if(dcmImages.isEmpty()) return result;
		int newImageNumber = (int)Math.round(percent * (double)(dcmImages.size()));
		
		if(newImageNumber < 0) newImageNumber = 0;
		else if(newImageNumber >= dcmImages.size()) newImageNumber = dcmImages.size() - 1;
		
		if(imageNumber != newImageNumber){
			result = true;
			imageNumber = newImageNumber;

			iv.setImage(toDisplayImage(dcmImages.get(imageNumber).getBufferedImage()));
		}
		
		return result;
	}

	/**
	 * Unlike the other navigation methods, the index moves even when iv is null; only the redraw
	 * is skipped.
	 */
	public boolean setImageNumber(ImageView iv, int idx) {
		int size = dcmImages.size();
		if(size == 0) {
			return false;
		}

		int target = clampStackIndex(idx, size);

		if(target == imageNumber) {
			return false;
		}

		imageNumber = target;

		if(iv != null) {
			iv.setImage(toDisplayImage(dcmImages.get(imageNumber).getBufferedImage()));
		}

		return true;
	}

	/**
	 * Example: idx 12 with size 10 gives 9, idx -3 gives 0, and size 0 gives 0.
	 */
	public static int clampStackIndex(int idx, int size) {
		if(size <= 0) return 0;
		return Math.max(0, Math.min(idx, size - 1));
	}

	public void lastImg(ImageView iv) {
		if (iv == null) {
			return;
		}

		int imgCnt = dcmImages.size();
		if (imgCnt > 0) {
			imageNumber = imgCnt - 1;
			iv.setImage(toDisplayImage(dcmImages.get(imageNumber).getBufferedImage()));
		}
	}

	/**
	 * Empties the list before closing from a snapshot, and logs each close failure so the
	 * remaining images are still closed. The display and LOD caches are left as they are.
	 */
	public void release() {
		List<DicomImage> snapshot = new ArrayList<DicomImage>(dcmImages);
		dcmImages.clear();
		for (DicomImage dcmImg : snapshot) {
			if (dcmImg != null) {
				try {
					dcmImg.close();
				} catch (Exception e) {
					log.warn("[DICOM] DicomImage.close() 실패", e);
				}
			}
		}
	}

	/**
	 * Full teardown: closes every image with no guard around the close calls, then drops the temp
	 * buffer, both display caches, the transformed cache and the pyramid, and finally calls
	 * finalImpl_release.
	 */
	public void close() {
		if(dcmImages != null) {
			for(DicomImage dcmImg : dcmImages) {
				if(dcmImg != null) {
					dcmImg.close();
				}
			}
			dcmImages.clear();
		}
		if(temp != null) {
			temp.flush();
			temp = null;
		}
		cachedDisplayBi = null;
		cachedWritableImage = null;
		invalidateTransformedImageCache();
		clearLODCache();
		finalImpl_release();
		log.debug("[UI] Viewport 리소스 정리 완료");
	}

	
	/**
	 * Records the anchor for the next pan.
	 */
	public void click(double x, double y) {
		mx = x;
		my = y;
	}
	@Override
	public void pan(double x, double y) {
		double offsx = x - mx;
		double offsy = y - my;
		super.pan(offsx, offsy);
		mx = x; my = y;
	}
	
	@Override
	public void setPan(double x, double y) {
		super.setPan(x, y);
		mx = x; my = y;
	}
	
	@Override
	public void fit(boolean fitVertOnly) {
		super.fit(fitVertOnly);
	}

	@Override
	protected boolean isFitContainOnOverflow() {
		return Config.getInstance().ui().isMgFitContain();
	}

	protected boolean isTissueFitMode() {
		return Config.getInstance().ui().isMgFitTissue();
	}

	/**
	 * Returns 0.0 whenever no tissue-based zoom applies: tissue fit off, any rotation, or a failed
	 * pair. A pair takes precedence over a single extent; a single extent needs at least two
	 * values, which are passed with the rounded original height.
	 */
	@Override
	protected double getFitZoomOverride() {
		if (!isTissueFitMode()) return 0.0;
		if (rotate90Count != 0) return 0.0;
		MgTissuePairing.TissuePair p = tissuePair;
		if (p != null) {
			if (p.failed()) return 0.0;
			return MgTissuePairing.zoomPair(getDestWidth(), getDestHeight(), p, getMinZoom(), getMaxZoom());
		}
		double[] e = tissueExtent;
		if (e == null || e.length < 2) return 0.0;
		return MgTissuePairing.zoomSingle(getDestWidth(), getDestHeight(),
				e[0], e[1], (int) Math.round(getOriginalHeight()), getMinZoom(), getMaxZoom());
	}

	public double[] getTissueExtent() {
		return tissueExtent;
	}

	public void setTissueExtent(double[] extent) {
		tissueExtent = extent;
	}

	public boolean isTissueDetectAttempted() {
		return tissueDetectAttempted;
	}

	public void setTissueDetectAttempted(boolean attempted) {
		this.tissueDetectAttempted = attempted;
	}

	public MgTissuePairing.TissuePair getTissuePair() {
		return tissuePair;
	}

	public void setTissuePair(MgTissuePairing.TissuePair pair) {
		this.tissuePair = pair;
	}

	/**
	 * delta is an exponent on 1.001 applied to the current rate. Example: delta 100 multiplies the
	 * zoom by about 1.105, a negative delta shrinks it, and 0 leaves it unchanged.
	 */
	@Override
	public void zoom(double delta) {
		double zoffs = Math.pow(1.001, delta);
		double z = super.getZoomRate() * zoffs;
		super.zoom(z);
	}

	/**
	 * Despite the parameter name, the value is passed on as the zoom rate itself.
	 */
	public void setZoomRate(double delta) {
		super.zoom(delta);
	}
	
	/**
	 * With a left or right anchor, zooms without holding the point; otherwise maps (dx, dy) to a
	 * source point, zooms, maps that point back, and pans by the drift. Calling pan with mx plus
	 * the drift makes the net offset equal the drift. Example: a point under (200, 150) landing at
	 * (210, 150) pans by (-10, 0).
	 */
	public void setZoomRate(double delta, double dx, double dy){
		if(getCoordinateAnchor() == DicomEnums.COORD_ANCHOR.Right || getCoordinateAnchor() == DicomEnums.COORD_ANCHOR.Left) {
			setZoomRate(delta);
		}else {
			// keep the source point under (dx, dy) fixed while zooming
			Point src = dst2src(dx, dy, getRotate90Count());

			super.zoom(delta);

			Point nd = src2dst(src.x, src.y, getRotate90Count());

			double diffx = dx - nd.x;
			double diffy = dy - nd.y;

			pan(this.mx + diffx, this.my + diffy);
		}
	}

	/**
	 * The new rate is the larger ratio of the rectangle size to the inherited dw and dh, and the
	 * zoom holds the rectangle's center. Example: dw 800, dh 600 and a 400 by 200 rectangle give
	 * max(0.5, 0.333) = 0.5.
	 */
	public void setZoomArea(double dx, double dy, double dw, double dh) {
		if (this.dw <= 0.0 || this.dh <= 0.0) {
			return;
		}

		double deltaw = dw / this.dw;
		double deltah = dh / this.dh;
		
		double delta = Math.max(deltaw, deltah);
		
		setZoomRate(delta, dx + dw * 0.5, dy + dh * 0.5);
	}
	
	/**
	 * Replaces every frame's raster with a rotated copy, refits to the current frame's new size,
	 * then wraps the counter. Example: 1 + 1 = 2 wraps to (8%4)-2 = -2. Usage tracking errors are
	 * swallowed so the rotation is never undone by statistics.
	 */
	public void rotateCW() {
		for(DicomImage dcmImage : dcmImages) {
			dcmImage.setBufferedImage(ImgProc.rotate_90cw(dcmImage.getBufferedImage()));
		}
		setSourceDimension(dcmImages.get(imageNumber).getBufferedImage().getWidth(),
				dcmImages.get(imageNumber).getBufferedImage().getHeight(), true);
		
		++rotate90Count;
		rotate90Count = ((rotate90Count + 6)%4)-2;
		
		try {
			UserModel user = Global.getInstance().getLoginUsr();
			if (user != null) {
				Map<String, Object> metadata = new HashMap<String, Object>();
				metadata.put("direction", "CW");
				metadata.put("rotate_count", rotate90Count);
				
				UsageStatistics.trackUIInteraction(user, "mview", "rotate", metadata);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same as rotateCW in the other direction. Example: -2 - 1 = -3 wraps to (3%4)-2 = 1.
	 */
	public void rotateCCW() {
		for(DicomImage dcmImage : dcmImages) {
			dcmImage.setBufferedImage(ImgProc.rotate_90ccw(dcmImage.getBufferedImage()));
		}
		setSourceDimension(dcmImages.get(imageNumber).getBufferedImage().getWidth(),
				dcmImages.get(imageNumber).getBufferedImage().getHeight(), true);
		
		--rotate90Count;
		rotate90Count = ((rotate90Count + 6)%4)-2;
		
		try {
			UserModel user = Global.getInstance().getLoginUsr();
			if (user != null) {
				Map<String, Object> metadata = new HashMap<String, Object>();
				metadata.put("direction", "CCW");
				metadata.put("rotate_count", rotate90Count);
				
				UsageStatistics.trackUIInteraction(user, "mview", "rotate", metadata);
			}
		} catch (Exception e) {
		}


	}


	public double getBrightness() {
		return caBrightness;
	}

	/**
	 * Values outside -1..1 are clamped to the nearest bound.
	 */
	public void setBrightness(double d) {
		d = Math.min(Math.max(d, -1.0), 1.0);
		caBrightness = d;
	}

	public double getContrast() {
		return caContrast;
	}

	public void setContrast(double d) {
		d = Math.min(Math.max(d, -1.0), 1.0);
		caContrast = d;
	}

	public void backupBrightnessContrast() {
		caBrightness_backup = caBrightness;
		caContrast_backup = caContrast;

		hasBackupBrightnessContrast = true;
	}

	/**
	 * Does nothing until backupBrightnessContrast has run at least once.
	 */
	public void restoreBrightnessContrast() {
		if (hasBackupBrightnessContrast == false) {
			return;
		}

		caBrightness = caBrightness_backup;
		caContrast = caContrast_backup;
	}

	/**
	 * Reuses the existing target while its size matches bi, otherwise allocates a new one; a null
	 * bi returns the existing one.
	 */
	private static WritableImage ensureWritableImage(WritableImage existing, BufferedImage bi) {
		if (bi == null) return existing;
		int w = bi.getWidth();
		int h = bi.getHeight();
		if (existing == null || (int) existing.getWidth() != w || (int) existing.getHeight() != h) {
			return new WritableImage(w, h);
		}
		return existing;
	}

	private ColorAdjust cachedColorAdjust = null;
	private double cachedCaBrightness = Double.NaN;
	private double cachedCaContrast = Double.NaN;

	/**
	 * Reuses the previous ColorAdjust while brightness and contrast are unchanged; a zero value
	 * leaves that property of the new effect at its JavaFX default.
	 */
	protected void setColorAdjust(ImageView iv) {
		if (cachedColorAdjust != null
				&& cachedCaBrightness == caBrightness
				&& cachedCaContrast == caContrast) {
			iv.setEffect(cachedColorAdjust);
			return;
		}
		ColorAdjust ca = new ColorAdjust();
		if (caBrightness != 0) {
			ca.setBrightness(caBrightness);
		}
		if (caContrast != 0) {
			ca.setContrast(caContrast);
		}
		cachedColorAdjust = ca;
		cachedCaBrightness = caBrightness;
		cachedCaContrast = caContrast;
		iv.setEffect(ca);
	}

	
	/**
	 * Marks the viewport as backed up; restore refuses to run until this has happened, and nothing
	 * here clears the mark again.
	 */
	public void backup() {
		for(DicomImage dcmImg : dcmImages) {
			dcmImg.backup();
		}
		backuped = true;
	}

	/**
	 * Resets brightness and contrast and clears the window so the next render derives a fresh
	 * window from the restored pixels; the baseline window stays as it was.
	 */
	public void restore() {
		if(backuped == false) {
			return;
		}

		caBrightness = 0;
		caContrast = 0;
		
		dicomWindowCenter = Double.NaN;
		dicomWindowWidth = Double.NaN;

		for(DicomImage dcmImg : dcmImages) {
			dcmImg.restore();
		}
	}

	/**
	 * Clearing the window makes the next render without a VOI table derive a window from the
	 * inverted pixel range.
	 */
	public void invert() {
		dicomWindowCenter = Double.NaN;
		dicomWindowWidth  = Double.NaN;

		for(DicomImage dcmImg : dcmImages) {
			dcmImg.invert();
		}
	}

	/**
	 * Clearing the window makes the next render without a VOI table derive a window from the
	 * equalized pixel range.
	 */
	public void histoEqual() {
		dicomWindowCenter = Double.NaN;
		dicomWindowWidth  = Double.NaN;

		for(DicomImage dcmImg : dcmImages) {
			dcmImg.histoEqual();
		}
	}


	/**
	 * Spacing is taken from the first source present: PixelSpacing or its frame-level value, then
	 * ImagerPixelSpacing, then the physical deltas (falling back to ultrasound region values per
	 * axis), then PixelAspectRatio. The later blocks read thickness, rescale, window, bits stored,
	 * the VOI table, the mammography flag and the seg key.
	 */
	public void updateFromDS(DcmDataSet ds) {
		if (ds == null) {
			log.debug("[DICOM] updateFromDS 건너뜀 - ds가 null");
			return;
		}
		String pxlspc = ds.findValue("PixelSpacing", "");
		if(pxlspc.isEmpty()) pxlspc = ds.getFrameLevelPixelSpacing();

		String imgPxlspc = ds.findValue("ImagerPixelSpacing", "");
		double dThickness = 0.0;
		pixelSpacingSource = PixelSpacingSource.UNKNOWN;
		pixelSpacingX = 0.1;
		pixelSpacingY = 0.1;

		if (pxlspc.isEmpty() == false) {
			pixelSpacingSource = PixelSpacingSource.PIXEL_SPACING;
			// The delimiter string holds a backslash and a comma, so both separators split the
			// value. Example: "0.7\0.6" gives X 0.7 and Y 0.6; a third value, when present,
			// becomes a thickness candidate.
			StringTokenizer st = new StringTokenizer(pxlspc, "\\,");
			int stCnt = st.countTokens();
			if(stCnt > 1) {
				String sx = null, sy = null, tk = null;
				if(st.hasMoreTokens()) sx = st.nextToken();
				if(st.hasMoreTokens()) sy = st.nextToken();
				if(st.hasMoreTokens()) tk = st.nextToken();

				pixelSpacingX = NumberUtil.safeCastDouble(sx);
				pixelSpacingY = NumberUtil.safeCastDouble(sy);
				pixelSpacingX = (pixelSpacingX == 0) ? 0.1 : pixelSpacingX;
				pixelSpacingY = (pixelSpacingY == 0) ? 0.1 : pixelSpacingY;
				if(tk != null) {
					dThickness = NumberUtil.safeCastDouble(tk);
					dThickness = Math.max(dThickness, 0);
				}
			}else {
				pixelSpacingX = 0.1;
				pixelSpacingY = 0.1;
			}
		} else if (imgPxlspc.isEmpty() == false) {
			pixelSpacingSource = PixelSpacingSource.IMAGER_PIXEL_SPACING;
			StringTokenizer st = new StringTokenizer(imgPxlspc, "\\,");
			if(st.countTokens() > 1) {
				String sx = st.nextToken(), sy = st.nextToken();
				pixelSpacingX = NumberUtil.safeCastDouble(sx);
				pixelSpacingY = NumberUtil.safeCastDouble(sy);

				pixelSpacingX = (pixelSpacingX == 0) ? 0.1 : pixelSpacingX;
				pixelSpacingY = (pixelSpacingY == 0) ? 0.1 : pixelSpacingY;
			}else {
				pixelSpacingX = 0.1;
				pixelSpacingY = 0.1;
			}
		} else {
			String strPhysicalDeltaX = ds.findValue("PhysicalDeltaX", "");
			String strPhysicalUnitsX = ds.findValue("PhysicalUnitsXDirection", "");
			String strPhysicalDeltaY = ds.findValue("PhysicalDeltaY", "");
			String strPhysicalUnitsY = ds.findValue("PhysicalUnitsYDirection", "");
			if(strPhysicalDeltaX.isEmpty()) {
				strPhysicalDeltaX = ds.getUsRegionPhysicalDeltaX();
				strPhysicalUnitsX = ds.getUsRegionPhysicalUnitsX();
			}
			if(strPhysicalDeltaY.isEmpty()) {
				strPhysicalDeltaY = ds.getUsRegionPhysicalDeltaY();
				strPhysicalUnitsY = ds.getUsRegionPhysicalUnitsY();
			}

			// unit code "3" is centimetres; convert to millimetres
			double dUnitMultX = 1.0;
			double dUnitMultY = 1.0;
			if(strPhysicalUnitsX.isEmpty() == false) {
				if(strPhysicalUnitsX.equals("3")) dUnitMultX = 10.0;
			}
			if(strPhysicalUnitsY.isEmpty() == false) {
				if(strPhysicalUnitsY.equals("3")) dUnitMultY = 10.0;
			}

			if(strPhysicalDeltaX.isEmpty() == false) {
				pixelSpacingSource = PixelSpacingSource.PHYSICAL_DELTA;
				pixelSpacingX = NumberUtil.safeCastDouble(strPhysicalDeltaX) * dUnitMultX;
				pixelSpacingX = (pixelSpacingX == 0) ? 0.1 : pixelSpacingX;
			}

			if(strPhysicalDeltaY.isEmpty() == false) {
				pixelSpacingSource = PixelSpacingSource.PHYSICAL_DELTA;
				pixelSpacingY = NumberUtil.safeCastDouble(strPhysicalDeltaY) * dUnitMultY;
				pixelSpacingY = (pixelSpacingY == 0) ? 0.1 : pixelSpacingY;
			}

			// A pixel aspect ratio gives relative spacing only. Example: "4\3" sets X to 1.0 and Y
			// to 4/3, about 1.333.
			if (pixelSpacingSource == PixelSpacingSource.UNKNOWN) {
				String aspectStr = ds.findValue("PixelAspectRatio", "");
				if(!aspectStr.isEmpty()) {
					StringTokenizer stAr = new StringTokenizer(aspectStr, "\\,");
					if(stAr.countTokens() > 1) {
						double arVert = NumberUtil.safeCastDouble(stAr.nextToken());
						double arHoriz = NumberUtil.safeCastDouble(stAr.nextToken());
						if(arVert > 0 && arHoriz > 0) {
							pixelSpacingSource = PixelSpacingSource.ASPECT_RATIO;
							pixelSpacingX = 1.0;
							pixelSpacingY = arVert / arHoriz;
						}
					}
				}
			}
		}
		// Thickness order: SliceThickness, SpacingBetweenSlices, the frame-level value, the third
		// PixelSpacing value, then the mean of a measured X and Y spacing, else 1.0. Example:
		// spacing 0.5 and 0.7 with no thickness tag gives 0.6.
		String slicethk = ds.findValue("SliceThickness", "");
		if(slicethk.isEmpty()) slicethk = ds.findValue("SpacingBetweenSlices", "");
		if(slicethk.isEmpty()) slicethk = ds.getFrameLevelSliceThickness();

		if (slicethk.isEmpty() == false) {
			thickness = NumberUtil.safeCastDouble(slicethk);
			thickness = (thickness == 0) ? 1.0 : thickness;
			sliceSpacingSource = SliceSpacingSource.TAG;
		}else if (dThickness > 0.0) {
			thickness = dThickness;
			sliceSpacingSource = SliceSpacingSource.TAG;
		}else {
			if (pixelSpacingSource == PixelSpacingSource.PIXEL_SPACING
					|| pixelSpacingSource == PixelSpacingSource.IMAGER_PIXEL_SPACING
					|| pixelSpacingSource == PixelSpacingSource.PHYSICAL_DELTA) {
				thickness = (pixelSpacingX + pixelSpacingY) / 2.0;
				sliceSpacingSource = SliceSpacingSource.DERIVED_FROM_XY;
			}else {
				thickness = 1.0;
				sliceSpacingSource = SliceSpacingSource.DEFAULT;
			}
		}


		String slopeStr = ds.findValue("RescaleSlope", "");
		String interceptStr = ds.findValue("RescaleIntercept", "");
		if(slopeStr.isEmpty()) slopeStr = ds.getFrameRescaleSlope();
		if(interceptStr.isEmpty()) interceptStr = ds.getFrameRescaleIntercept();
		// A slope that parses to zero becomes 1.0 so the rescale never collapses every pixel to
		// the intercept.
		rescaleSlope = 1.0;
		rescaleIntercept = 0.0;
		if (slopeStr.isEmpty() == false) {
			double slope = NumberUtil.safeCastDouble(slopeStr);
			rescaleSlope = (slope == 0.0) ? 1.0 : slope;
		}
		if (interceptStr.isEmpty() == false) {
			rescaleIntercept = NumberUtil.safeCastDouble(interceptStr);
		}


		// Clearing the baseline here lets the next 16-bit render capture it again from this data
		// set's window.
		dicomWcOrig = Double.NaN;
		dicomWwOrig = Double.NaN;
		dicomWindowCenter = Double.NaN;
		dicomWindowWidth = Double.NaN;
		String wcStr = ds.findValue("WindowCenter", "");
		String wwStr = ds.findValue("WindowWidth", "");
		if(wcStr.isEmpty()) wcStr = ds.getFrameWindowCenter();
		if(wwStr.isEmpty()) wwStr = ds.getFrameWindowWidth();
		if (wcStr.isEmpty() == false) {
			// Only the first of several window values, split on backslash or comma, is used.
			String firstWc = wcStr.split("[\\\\,]")[0].trim();
			dicomWindowCenter = NumberUtil.safeCastDouble(firstWc);

		}
		if (wwStr.isEmpty() == false) {
			String firstWw = wwStr.split("[\\\\,]")[0].trim();
			dicomWindowWidth = NumberUtil.safeCastDouble(firstWw);
			// Widths below 1 are raised to 1 so the linear mapping never divides by zero.
			if (dicomWindowWidth < 1.0) {
				dicomWindowWidth = 1.0;
			}
		}



		voiLutTable = ds.getVoiLutTable();

		// Without a BitsStored tag the earlier value stays.
		String bitsStr = ds.findValue("BitsStored", "");
		if (bitsStr.isEmpty() == false) {
			bitsStored = (NumberUtil.safeCastDouble(bitsStr)).intValue();
		}
		String strBodypart = ds.findValue("BodyPartExamined", "");
		bIsMammous2Data = strBodypart.compareToIgnoreCase("BREAST-MAMMOUS") == 0;

		setSegKey(SegKey.fromDS(ds));
	}

	/**
	 * Snapshot of every parameter the renderer needs, so a frame can be rendered without touching
	 * viewport state.
	 */
	public record DisplayLut(double windowCenter, double windowWidth, double rescaleSlope,
							 double rescaleIntercept, int bitsStored, DcmDataSet.VoiLutTable voiLutTable) {
	}

	/**
	 * Re-reads bits stored from the current frame before taking the snapshot.
	 */
	public DisplayLut currentDisplayLut() {
		syncBitsStoredToCurrentFrame();
		return new DisplayLut(dicomWindowCenter, dicomWindowWidth, rescaleSlope, rescaleIntercept, bitsStored,
				voiLutTable);
	}

	/**
	 * A null raw or lut returns raw unchanged.
	 */
	public static BufferedImage applyDisplayLut(BufferedImage raw, DisplayLut lut) {
		if (raw == null || lut == null)
			return raw;
		return applyDicomLut(raw, lut.rescaleSlope(), lut.rescaleIntercept(),
				lut.windowCenter(), lut.windowWidth(), lut.bitsStored(), lut.voiLutTable());
	}

	/**
	 * Renders from the data set's own tags, with none of the viewport's state involved. A null
	 * data set means identity rescale, no bit shift and a window derived from the pixels; a zero
	 * or non-finite slope becomes 1 and a non-finite intercept 0.
	 */
	public static BufferedImage renderWithDicomDefaults(BufferedImage raw, DcmDataSet ds) {
		if(raw == null) return null;

		double wc = Double.NaN;
		double ww = Double.NaN;
		double slope = 1.0;
		double intercept = 0.0;
		int bits = 0;
		DcmDataSet.VoiLutTable lut = null;
		if(ds != null) {
			String wcStr = ds.findValue("WindowCenter", "");
			String wwStr = ds.findValue("WindowWidth", "");
			if(wcStr.isEmpty()) wcStr = ds.getFrameWindowCenter();
			if(wwStr.isEmpty()) wwStr = ds.getFrameWindowWidth();
			if(wcStr != null && !wcStr.isEmpty()) {
				wc = NumberUtil.safeCastDouble(wcStr.split("[\\\\,]")[0].trim());
			}
			if(wwStr != null && !wwStr.isEmpty()) {
				ww = Math.max(1.0, NumberUtil.safeCastDouble(wwStr.split("[\\\\,]")[0].trim()).doubleValue());
			}
			String s = ds.findValue("RescaleSlope", "");
			if(!s.isEmpty()) slope = NumberUtil.safeCastDouble(s.split("[\\\\,]")[0].trim());
			String i = ds.findValue("RescaleIntercept", "");
			if(!i.isEmpty()) intercept = NumberUtil.safeCastDouble(i.split("[\\\\,]")[0].trim());
			String b = ds.findValue("BitsStored", "");
			if(!b.isEmpty()) bits = (NumberUtil.safeCastDouble(b)).intValue();
			lut = ds.getVoiLutTable();
		}
		if(slope == 0.0 || !Double.isFinite(slope)) slope = 1.0;
		if(!Double.isFinite(intercept)) intercept = 0.0;
		return applyDicomLut(raw, slope, intercept, wc, ww, bits, lut);
	}

	/**
	 * intsliding is the stored bit count: when it lies in 1..15, each 16-bit sample is shifted
	 * right by 16 minus that count. Example: 12 bits shift by 4, so 0xFFF0 becomes 4095. A raster
	 * that is not TYPE_USHORT_GRAY comes back as the same object.
	 */
	protected static BufferedImage applyDicomLut(BufferedImage src, double slope, double intercept,
			double wc, double ww, int intsliding, DcmDataSet.VoiLutTable vt) {
		if (src == null)
			return null;
		if (src.getType() != BufferedImage.TYPE_USHORT_GRAY)
			return src;

		int w = src.getWidth(), h = src.getHeight();
		short[] data = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();
		boolean shifted = intsliding > 0 && intsliding < 16;
		int shift = shifted ? (16 - intsliding) : 0;

		// without a window, span the full modality range of the image
		double winCenter, winWidth;
		// With no window, the window spans the full modality range. Example: values 100..900 give
		// center 500 and width 800.
		if(!Double.isNaN(wc) && !Double.isNaN(ww)) {
			winCenter = wc;
			winWidth = Math.max(ww, 1.0);
		} else {
			double minVal = Double.MAX_VALUE, maxVal = -Double.MAX_VALUE;
			for(short pv : data) {
				int v = shifted ? ((pv & 0xffff) >> shift) : (pv & 0xffff);
				double modality = v * slope + intercept;
				if(modality < minVal) minVal = modality;
				if(modality > maxVal) maxVal = modality;
			}
			winCenter = (minVal + maxVal) / 2.0;
			winWidth = Math.max(maxVal - minVal, 1.0);
		}

		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		byte[] dstData = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();

		// A non-empty VOI table overrides the window. The index is the rounded modality minus the
		// first mapped value, held to the first or last entry, and the entry is scaled to 0..255
		// by the entry bit depth. Example: 12-bit entries give a maximum of 4095, so entry 2048
		// becomes 2048*255/4095 = 127.
		if(vt != null && vt.data != null && vt.data.length > 0) {
			int numEntries = vt.numberOfEntries;
			int firstMapped = vt.firstMappedValue;
			int maxLut = (1 << vt.bitsPerEntry) - 1;
			if(maxLut <= 0) maxLut = 255;
			for(int ap=0; ap<data.length; ++ap) {
				int v = shifted ? ((data[ap] & 0xffff) >> shift) : (data[ap] & 0xffff);
				double modality = v * slope + intercept;
				int idx = (int)Math.round(modality) - firstMapped;
				int lutVal;
				if(idx < 0) lutVal = vt.data[0];
				else if(idx >= numEntries) lutVal = vt.data[numEntries-1];
				else lutVal = vt.data[idx];
				int dval = (lutVal * 255) / maxLut;
				if(dval < 0) dval = 0; else if(dval > 255) dval = 255;
				dstData[ap] = (byte)dval;
			}
			return dst;
		}

		// A width of 1 or less becomes a hard threshold at center - 0.5: values at or below it
		// turn black, everything above turns white.
		if(winWidth <= 1){
			double th = winCenter - 0.5;
			for (int ap = 0; ap < data.length; ++ap) {
				int v = shifted ? ((data[ap] & 0xffff) >> shift) : (data[ap] & 0xffff);
				double modality = v * slope + intercept;
				dstData[ap] = (byte) ((modality <= th) ? 0 : 255);
			}
		} else {
			// Linear ramp from lower = wc - 0.5 - (ww-1)/2 with slope 255/(ww-1). Example: wc 40
			// and ww 400 give lower -160, so modality 40 maps to 127 and 239 or above to 255.
			double half = (winWidth - 1.0) / 2.0;
			double lower = winCenter - 0.5 - half;
			double scale = 255.0 / (winWidth - 1.0);
			for (int ap = 0; ap < data.length; ++ap) {
				int v = shifted ? ((data[ap] & 0xffff) >> shift) : (data[ap] & 0xffff);
				double modality = v * slope + intercept;
				int b;
				if (modality <= lower) {
					b = 0;
				} else {
					b = (int) ((modality - lower) * scale);
					if (b > 255)
						b = 255;
				}
				dstData[ap] = (byte) b;
			}
		}
		return dst;
	}

	/**
	 * Frames can carry different BitsStored values, so the count is refreshed from the current
	 * frame; without an image, data set or tag the old value stays.
	 */
	private void syncBitsStoredToCurrentFrame() {
		DicomImage cur = getCurrentImage();
		if (cur == null) return;
		DcmDataSet ds = cur.getDataSet();
		if (ds == null) return;
		String bitsStr = ds.findValue("BitsStored", "");
		if (!bitsStr.isEmpty())
			bitsStored = (NumberUtil.safeCastDouble(bitsStr)).intValue();
	}

	/**
	 * Three steps, in order: derive a window from the pixel range when none exists (16-bit only,
	 * no VOI table), capture the baseline once, then render. The table-driven fast path is used
	 * when there is no VOI table and a window is known; every other case goes to applyDicomLut.
	 * The fast path returns the shared cachedDisplayBi, which the next fast render overwrites.
	 */
	protected BufferedImage toDisplayBi(BufferedImage rawBi) {
		syncBitsStoredToCurrentFrame();
		if(rawBi != null && rawBi.getType() == BufferedImage.TYPE_USHORT_GRAY
				&& voiLutTable == null
				&& (Double.isNaN(dicomWindowCenter) || Double.isNaN(dicomWindowWidth))) {
			short[] src = ((DataBufferUShort) rawBi.getRaster().getDataBuffer()).getData();
			boolean shifted = bitsStored > 0 && bitsStored < 16;
			int shift = shifted ? (16 - bitsStored) : 0;
			double minVal = Double.MAX_VALUE, maxVal = -Double.MAX_VALUE;
			for(short pv : src) {
				int v = shifted ? ((pv & 0xffff) >> shift) : (pv & 0xffff);
				double modality = v * rescaleSlope + rescaleIntercept;
				if(modality < minVal) minVal = modality;
				if(modality > maxVal) maxVal = modality;
			}
			dicomWindowCenter = (minVal + maxVal) / 2.0;
			dicomWindowWidth = Math.max(maxVal - minVal, 1.0);
		}

		if (Double.isNaN(dicomWcOrig) && !Double.isNaN(dicomWindowCenter) && !Double.isNaN(dicomWindowWidth)
				&& rawBi != null && rawBi.getType() == BufferedImage.TYPE_USHORT_GRAY) {
			dicomWcOrig = dicomWindowCenter;
			dicomWwOrig = dicomWindowWidth;
		}

		if(voiLutTable == null && !Double.isNaN(dicomWindowCenter) && !Double.isNaN(dicomWindowWidth)
				&& rawBi != null && rawBi.getType() == BufferedImage.TYPE_USHORT_GRAY) {
			return applyDicomLutFast(rawBi, rescaleSlope, rescaleIntercept, dicomWindowCenter, dicomWindowWidth, bitsStored);
		}
		return applyDicomLut(rawBi, rescaleSlope, rescaleIntercept, dicomWindowCenter, dicomWindowWidth, bitsStored, voiLutTable);
	}

	/**
	 * SwingFXUtils writes into the reused cachedWritableImage when its size fits, so successive
	 * calls can return the same JavaFX image and replace pixels already on screen.
	 */
	protected Image toDisplayImage(BufferedImage rawBi) {
		if(rawBi == null) {
			log.warn("[DICOM] toDisplayImage: rawBi=null — 프레임 렌더 건너뜀(blank)");
			return null;
		}
		BufferedImage displayBi = toDisplayBi(rawBi);
		if(displayBi == null) {
			log.warn("[DICOM] toDisplayImage: displayBi=null(LUT 결과 없음) — 프레임 렌더 건너뜀(blank)");
			return null;
		}
		cachedWritableImage = ensureWritableImage(cachedWritableImage, displayBi);
		return SwingFXUtils.toFXImage(displayBi, cachedWritableImage);
	}

	/**
	 * Works only for a 16-bit current frame and returns false, changing nothing, for any other
	 * frame or insane input. The input is clamped, stored as the live window and rendered through
	 * applyDicomLutFast, which takes no VOI table; widths of 2 or less are logged once per run.
	 */
	public boolean applyWindowLevel(ImageView iv, double newWc, double newWw) {
		if(imageNumber >= dcmImages.size()) return false;

		DicomImage dcmImg = dcmImages.get(imageNumber);
		if(dcmImg == null) return false;

		if(isWlInsane(newWc, newWw)) {
			warnWlInsaneOnce("applyWindowLevel", newWc, newWw);
			return false;
		}

		BufferedImage rawBi = dcmImg.getBufferedImage();
		if(rawBi != null && rawBi.getType() == BufferedImage.TYPE_USHORT_GRAY) {
			double[] clamped = clampToStoredRange("applyWindowLevel", newWc, newWw);
			newWc = clamped[0];
			newWw = clamped[1];
			dicomWindowCenter = newWc;
			dicomWindowWidth = Math.max(newWw, 1.0);
			if(dicomWindowWidth <= 2) {
				if(!wlDegenerateLogged) {
					wlDegenerateLogged = true;
					log.info("[WL-DIAG] 퇴화 윈도우 적용(전면 검정 위험): wc={}, ww={} (origWc={}, origWw={}, bitsStored={})",
							newWc, dicomWindowWidth, dicomWcOrig, dicomWwOrig, bitsStored);
				}
			} else {
				wlDegenerateLogged = false;
			}
			BufferedImage displayBi = applyDicomLutFast(rawBi, rescaleSlope, rescaleIntercept, newWc,
					dicomWindowWidth, bitsStored);
			if(iv != null) {
				cachedWritableImage = ensureWritableImage(cachedWritableImage, displayBi);
				iv.setImage(SwingFXUtils.toFXImage(displayBi, cachedWritableImage));
			}
			return true;
		}
		return false;
	}

	/**
	 * Precomputes one display byte for every possible stored value (4096 entries for 12 bits,
	 * 65536 when no shift applies), using the same threshold and ramp formulas as applyDicomLut,
	 * so each pixel then costs one table lookup.
	 */
	private BufferedImage applyDicomLutFast(BufferedImage src, double slope, double intercept, double wc, double ww,
											int intsliding) {
		if(src == null || src.getType() != BufferedImage.TYPE_USHORT_GRAY) return src;
		int w = src.getWidth(), h = src.getHeight();
		short[] data = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();

		// precompute the display value for every possible stored value
		boolean shifted = intsliding > 0 && intsliding < 16;
		int shift = shifted ? (16 - intsliding) : 0;
		int lutSize = (intsliding > 0 && intsliding < 16) ? (1 << intsliding) : 65536;
		byte[] lut = new byte[lutSize];
		if(ww <= 1) {
			double th = wc - 0.5;
			for(int v = 0; v < lutSize; v++) {
				double modality = v * slope + intercept;
				lut[v] = (byte) ((modality <= th) ? 0 : 255);
			}
		} else {
			double half = (ww - 1.0) / 2.0;
			double lower = wc - 0.5 - half;
			double scale = 255.0 / (ww - 1.0);
			for(int v = 0; v < lutSize; v++) {
				double modality = v * slope + intercept;
				int b;
				if(modality <= lower) {
					b = 0;
				} else {
					b = (int) ((modality - lower) * scale);
					if(b > 255) b = 255;
				}
				lut[v] = (byte) b;
			}
		}

		// The output buffer is reallocated only when the frame size changes.
		if(cachedDisplayBi == null || cachedDisplayBi.getWidth() != w || cachedDisplayBi.getHeight() != h) {
			cachedDisplayBi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		}
		byte[] dstData = ((DataBufferByte) cachedDisplayBi.getRaster().getDataBuffer()).getData();
		for(int ap = 0; ap < data.length; ap++) {
			int v = shifted ? ((data[ap] & 0xffff) >> shift) : (data[ap] & 0xffff);
			if(v >= lutSize) v = lutSize - 1;
			dstData[ap] = lut[v];
		}
		return cachedDisplayBi;
	}

	/**
	 * Shared output of applyDicomLutFast; callers must use a result before the next fast render
	 * overwrites it.
	 */
	private BufferedImage cachedDisplayBi;

	/**
	 * JavaFX target reused by toDisplayImage and applyWindowLevel; close drops it.
	 */
	private WritableImage cachedWritableImage;

	public boolean is16BitImage() {
		if(imageNumber >= dcmImages.size()) return false;
		DicomImage dcmImg = dcmImages.get(imageNumber);
		if(dcmImg == null) return false;
		BufferedImage bi = dcmImg.getBufferedImage();
		return bi != null && bi.getType() == BufferedImage.TYPE_USHORT_GRAY;
	}

	
	@Override
	public void addImageIndex(int n) {
	}

	@Override
	public int getImageIndex() {
		return 0;
	}

	@Override
	public int getImageIndex(int index) {
		return 0;
	}

	@Override
	public void finalImpl_release() {
		log.warn("[UI] finalImpl_release 미구현 — 하위 클래스에서 반드시 구현해야 합니다.");
	}

	/**
	 * Passes the viewport's current vertical-only setting along with the new size.
	 */
	@Override
	public void finalImpl_resize(double w, double h, boolean fit) {
		super.resize(w, h, fit, fitVertOnly);
	}

	@Override
	public void finalImpl_fit() {
		super.fit(getFitVertOnly());
	}

	public Enums.MgLaterality getMgLaterality() {
		return mgLaterality;
	}

	public void setMgLaterality(Enums.MgLaterality mgLaterality) {
		this.mgLaterality = mgLaterality;
	}

	/**
	 * Returns the first series image with the same series number, an instance number equal to
	 * getImageIndex(), and a view position equal to the seg key's type. When the key is not EMPTY
	 * and both series UIDs are known, a UID mismatch skips that candidate.
	 */
	@Override
	public SeriesImageModel getCurrentSi() {
		if(getStudyModel() == null) return null;

		SeriesImages sis = getStudyModel().getSeriesImages();
		if(sis == null) return null;

		SegKey segKey = getSegKey();
		for(SeriesImageModel si : sis.getSims()) {
			if(getSeriesNumber() == si.getSeriesNumber() && getImageIndex() == si.getInstanceNumber()) {
				if(segKey != null && segKey.getType() == si.getmgViewPosition()) {
					if(segKey != SegKey.EMPTY) {
						String segSrsUid = segKey.getSrsInstUID();
						String siSrsUid = si.getSeriesInstanceUID();
						if(segSrsUid != null && siSrsUid != null && !segSrsUid.equals(siSrsUid)) {
							continue;
						}
					}
					return si;
				}
			}
		}
		return null;
	}

	/**
	 * Held weakly so the collector can reclaim the image under memory pressure; the -1 values mark
	 * an empty cache.
	 */
	private WeakReference<BufferedImage> cachedTransformedImageRef = null;
	private double cachedZoom = -1;
	private double cachedPanX = -1;
	private double cachedPanY = -1;

	/**
	 * A hit needs the image to be still reachable, the zoom within 0.001 and each pan axis within
	 * 1.0 of the values recorded with it.
	 */
	public BufferedImage getCachedTransformedImage() {
		double currentZoom = getZoomRate();
		double currentPanX = getPanX();
		double currentPanY = getPanY();

		BufferedImage cachedImage = (cachedTransformedImageRef != null) ? cachedTransformedImageRef.get() : null;
		if(cachedImage != null &&
		   Math.abs(cachedZoom - currentZoom) < 0.001 &&
		   Math.abs(cachedPanX - currentPanX) < 1.0 &&
		   Math.abs(cachedPanY - currentPanY) < 1.0) {
			return cachedImage;
		}
		return null;
	}
	
	/**
	 * The memory check runs first because it may invalidate the cache; the new entry is stored
	 * afterwards and survives it.
	 */
	public void updateTransformedImageCache(BufferedImage transformedImage) {
		checkMemoryAndCleanup();

		cachedTransformedImageRef = new WeakReference<>(transformedImage);
		cachedZoom = getZoomRate();
		cachedPanX = getPanX();
		cachedPanY = getPanY();
	}
	
	public void invalidateTransformedImageCache() {
		cachedTransformedImageRef = null;
		cachedZoom = -1;
		cachedPanX = -1;
		cachedPanY = -1;
	}
	
	
	/**
	 * Creates a pyramid only when ImagePyramid.shouldCreatePyramid accepts the frame size, records
	 * the source raster for the staleness check, and marks the build in progress until its
	 * completion callback runs.
	 */
	private void initializePyramid() {
		DicomImage currentImg = getCurrentImage();
		if (currentImg != null && currentImg.getBufferedImage() != null) {
			BufferedImage sourceImage = currentImg.getBufferedImage();
			
			if (ImagePyramid.shouldCreatePyramid(sourceImage.getWidth(), sourceImage.getHeight())) {
				imagePyramid = new ImagePyramid(sourceImage);
				pyramidSourceBi = sourceImage;

				pyramidBuilding = true;
				imagePyramid.buildAsync().thenRun(() -> pyramidBuilding = false);
			}
		}
	}
	
	/**
	 * Returns one scale per pyramid level, or just 1.0 when no pyramid exists.
	 */
	public double[] getLODLevels() {
		if (imagePyramid != null) {
			int levelCount = imagePyramid.getLevelCount();
			double[] levels = new double[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levels[i] = imagePyramid.getLevelScale(i);
			}
			return levels;
		}
		return new double[] { 1.0 };
	}
	
	/**
	 * Falls back to the current full-size raster while no pyramid exists or one is still building.
	 */
	public BufferedImage getLODImage(double scale) {
		if (imagePyramid != null && !pyramidBuilding) {
			return imagePyramid.getBestLevel(scale);
		} else {
			DicomImage currentImg = getCurrentImage();
			return currentImg != null ? currentImg.getBufferedImage() : null;
		}
	}
	
	/**
	 * Drops the pyramid when the current raster is a different object from its source, as after
	 * moving to another frame or rotating, then starts a new build; until that build finishes, the
	 * full raster is returned.
	 */
	public BufferedImage getOptimalImage() {
		DicomImage curImg = getCurrentImage();
		BufferedImage curBi = (curImg != null) ? curImg.getBufferedImage() : null;
		if (imagePyramid != null && pyramidSourceBi != curBi) {
			clearLODCache();
		}
		if (imagePyramid == null && !pyramidBuilding) {
			initializePyramid();
		}
		
		double currentZoom = getZoomRate();
		return getLODImage(currentZoom);
	}
	
	/**
	 * Also resets the build flag, so a new pyramid can be started right away.
	 */
	public void clearLODCache() {
		if (imagePyramid != null) {
			imagePyramid.dispose();
			imagePyramid = null;
			pyramidSourceBi = null;
		}
		pyramidBuilding = false;
	}
	
	public BufferedImage getFastLODImage() {
		return getLODImage(0.25);
	}
	
	public String getLODCacheInfo() {
		if (imagePyramid != null) {
			return String.format("ImagePyramid: %s", imagePyramid.toString());
		}
		return "ImagePyramid: Not initialized";
	}
	
	/**
	 * Estimates 4 bytes per pixel whatever the raster type. Example: a 2000 by 1500 frame counts
	 * 12,000,000 bytes, about 11.4 MB. The pyramid contributes only its description, not bytes.
	 */
	public String getMemoryUsageInfo() {
		long totalMemory = 0;
		int imageCount = 0;
		
		if (dcmImages != null) {
			for (DicomImage dcmImg : dcmImages) {
				if (dcmImg != null && dcmImg.getBufferedImage() != null) {
					BufferedImage bi = dcmImg.getBufferedImage();
					long imageMemory = (long) bi.getWidth() * bi.getHeight() * 4;
					totalMemory += imageMemory;
					imageCount++;
				}
			}
		}
		
		if (temp != null) {
			long tempMemory = (long) temp.getWidth() * temp.getHeight() * 4;
			totalMemory += tempMemory;
		}
		
		boolean hasCachedImage = false;
		if (cachedTransformedImageRef != null) {
			BufferedImage cached = cachedTransformedImageRef.get();
			if (cached != null) {
				long cachedMemory = (long) cached.getWidth() * cached.getHeight() * 4;
				totalMemory += cachedMemory;
				hasCachedImage = true;
			}
		}
		
		String pyramidInfo = "";
		if (imagePyramid != null) {
			pyramidInfo = " | " + getLODCacheInfo();
		}
		
		return String.format("Memory: %.1f MB (%d images) | Cache: %s%s", 
			totalMemory / 1024.0 / 1024.0, imageCount, 
			hasCachedImage ? "Active" : "Empty", pyramidInfo);
	}
	
	/**
	 * System.gc only requests a collection; after the references are dropped, the weakly held
	 * transformed image and the released buffers become collectable.
	 */
	public void forceMemoryCleanup() {
		invalidateTransformedImageCache();
		clearLODCache();
		
		if (temp != null) {
			temp.flush();
			temp = null;
		}
		
		System.gc();
	}
	
	/**
	 * Compares used heap with the maximum heap: above 80% it runs the full cleanup, above 70% it
	 * drops only the transformed cache. Example: 3000 MB used of 4096 MB is about 73%, so only the
	 * cache goes.
	 */
	private void checkMemoryAndCleanup() {
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long usedMemory = totalMemory - freeMemory;
		
		double memoryUsageRatio = (double) usedMemory / maxMemory;
		if (memoryUsageRatio > 0.8) {
			log.warn("[Render] 메모리 사용률 높음 ({}%) - 자동 정리 실행", String.format("%.1f", memoryUsageRatio * 100));
			forceMemoryCleanup();
		} else if (memoryUsageRatio > 0.7) {
			invalidateTransformedImageCache();
		}
	}
}
