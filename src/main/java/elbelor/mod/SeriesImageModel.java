/*
 * Represents one DICOM image entry: its study, series and SOP instance UIDs, series and instance
 * numbers, a mammography view position, one or two file paths and the loaded DicomImage. The
 * constructor trims the UID and path strings, and the UID setters trim too. The derived getters
 * for the image, dataset, study date-time and slice location read through dicomImage only when it
 * is non-null and valid, and otherwise return null, "" or 0.0. makeBlank derives a copy flagged as
 * blank that shows a shared placeholder image, loaded once from the classpath.
 */
package elbelor.mod;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesImageModel {
	protected static Logger log = LoggerFactory.getLogger(SeriesImageModel.class);
	/**
	 * Shared by every blank model; if ImageIO.read throws IOException the error is logged and this
	 * stays null.
	 */
	private static final BufferedImage blankImage = getBlankImage();
	/**
	 * Observable JavaFX property; setExternalPath stores "" in place of null, so the getter
	 * returns "" rather than null when a null path was set.
	 */
	final private StringProperty pathExternal = new SimpleStringProperty("");
	private String studyInstanceUID; // 0020, 000D
	private String seriesInstanceUID; // 0020, 000E
	private String sopInstanceUID; // 0008, 0018
	private int seriesNumber; // 0020, 0011
	private int instanceNumber; // 0020, 0013
	private Enums.MGViewPosition mgViewPosition;
	private String filePath;
	private String filePath2;
	private DicomImage dicomImage;
	/**
	 * True only for placeholders built by makeBlank or flagged through setIsBlank.
	 */
	private boolean isBlank;

	/**
	 * View position starts as Undefined rather than null; all identifiers and the image stay unset
	 * until the setters are called.
	 */
	public SeriesImageModel() {
		this.studyInstanceUID = null;
		this.seriesInstanceUID = null;
		this.sopInstanceUID = null;
		this.seriesNumber = 0;
		this.instanceNumber = 0;
		this.mgViewPosition = Enums.MGViewPosition.Undefined;
		this.filePath = null;
		this.filePath2 = null;
		this.dicomImage = null;
		this.isBlank = false;
	}

	/**
	 * filePath2 and dicomImage are left null here and must be set separately.
	 */
	public SeriesImageModel(String studyInstanceUID, String seriesInstanceUID, String sopInstanceUID, int seriesNumber,
			int instanceNumber, Enums.MGViewPosition mgViewPosition, String filePath) {
		this.studyInstanceUID = studyInstanceUID != null ? studyInstanceUID.trim() : null;
		this.seriesInstanceUID = seriesInstanceUID != null ? seriesInstanceUID.trim() : null;
		this.sopInstanceUID = sopInstanceUID != null ? sopInstanceUID.trim() : null;
		this.seriesNumber = seriesNumber;
		this.instanceNumber = instanceNumber;
		this.mgViewPosition = mgViewPosition;
		this.filePath = filePath != null ? filePath.trim() : null;
		this.filePath2 = null;
		this.dicomImage = null;
		this.isBlank = false;
	}

	private static BufferedImage getBlankImage() {
		BufferedImage image = null;
		try {
			URL urlImage = SeriesImageModel.class.getResource("/img/blank.png");
			image = ImageIO.read(Objects.requireNonNull(urlImage));
		} catch (IOException e) {
			log.error("getBlankImage failed", e);
		}
		return image;
	}

	/**
	 * The source model is not changed; a null viewPosition keeps the source's position. The
	 * dataset comes from sim.getDataSet(), so it is null when the source has no valid image.
	 */
	public static SeriesImageModel makeBlank(SeriesImageModel sim, Enums.MGViewPosition viewPosition) {

		SeriesImageModel newSim = new SeriesImageModel(sim.getStudyInstanceUID(), sim.getSeriesInstanceUID(),
				sim.getSopInstanceUID(), sim.getSeriesNumber(), sim.getInstanceNumber(),
				viewPosition == null ? sim.getmgViewPosition() : viewPosition, sim.getFilePath());
		newSim.setIsBlank(true);
		DicomImage di = new DicomImage(blankImage, sim.getDataSet(), sim.getFilePath());
		newSim.setDicomImage(di);
		return newSim;
	}

	public String getStudyInstanceUID() {
		return this.studyInstanceUID;
	}

	public void setStudyInstanceUID(String studyInstanceUID) {
		this.studyInstanceUID = studyInstanceUID != null ? studyInstanceUID.trim() : null;
	}

	public String getSeriesInstanceUID() {
		return this.seriesInstanceUID;
	}

	public void setSeriesInstanceUID(String seriesInstanceUID) {
		this.seriesInstanceUID = seriesInstanceUID != null ? seriesInstanceUID.trim() : null;
	}

	public String getSopInstanceUID() {
		return this.sopInstanceUID;
	}

	public void setSopInstanceUID(String sopInstanceUID) {
		this.sopInstanceUID = sopInstanceUID != null ? sopInstanceUID.trim() : null;
	}

	public int getSeriesNumber() {
		return this.seriesNumber;
	}

	public void setSeriesNumber(int seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

	public int getInstanceNumber() {
		return this.instanceNumber;
	}

	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	public String getFilePath() {
		return this.filePath;
	}

	/**
	 * Unlike the constructor and the UID setters, this stores the path without trimming.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath2() {
		return this.filePath2;
	}

	public void setFilePath2(String filePath) {
		this.filePath2 = filePath;
	}

	public DicomImage getDicomImage() {
		return dicomImage;
	}

	public void setDicomImage(DicomImage dicomImage) {
		this.dicomImage = dicomImage;
	}

	/**
	 * Returns null both when no image is set and when the image reports itself invalid, so callers
	 * must check for null.
	 */
	public BufferedImage getBufferedImage() {
		if (this.dicomImage != null && this.dicomImage.isValid()) {
			return this.dicomImage.getBufferedImage();
		}
		return null;
	}

	public DcmDataSet getDataSet() {
		if (this.dicomImage != null && this.dicomImage.isValid()) {
			return this.dicomImage.getDataSet();
		}
		return null;
	}

	public Enums.MGViewPosition getmgViewPosition() {
		return this.mgViewPosition;
	}

	public String getExternalPath() {
		return this.pathExternal.get();
	}

	public void setExternalPath(String path) {
		this.pathExternal.set(path != null ? path : "");
	}

	/**
	 * Joins StudyDate and StudyTime with one space, using "" for a missing tag; returns "" with no
	 * valid dataset. The sorter compares this text directly.
	 */
	public String getStudydatetime() {
		DcmDataSet ds = getDataSet();
		if (ds == null)
			return "";

		return ds.findValue("StudyDate", "") + " " + ds.findValue("StudyTime", "");
	}

	/**
	 * A missing SliceLocation tag is read as the text "0.0" before conversion, and a missing
	 * dataset gives 0.0, so both sort as location zero.
	 */
	public double getSliceLocation() {
		DcmDataSet ds = getDataSet();
		if (ds == null)
			return 0.0;

		return NumberUtil.safeCastDouble(ds.findValue("SliceLocation", "0.0"));
	}

	/**
	 * Replaces any earlier image with a new DicomImage built from the given buffer, dataset and
	 * path.
	 */
	public void setDicomImage(BufferedImage bi, DcmDataSet ds, String filepath) {
		this.dicomImage = new DicomImage(bi, ds, filepath);
	}

	public boolean getIsBlank() {
		return this.isBlank;
	}

	public void setIsBlank(boolean isBlank) {
		this.isBlank = isBlank;
	}

	public void setmgViewPosition(Enums.MGViewPosition mgViewPosition) {
		this.mgViewPosition = mgViewPosition;
	}
}
