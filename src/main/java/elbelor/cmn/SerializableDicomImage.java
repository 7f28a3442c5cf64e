/*
 * Converts a DicomImage into a form that can be serialized, and rebuilds it later. The main image
 * and the optional backup image are wrapped as SerializableBi. Each data element is stored as one
 * string of six separator-joined fields, except elements whose tag name contains "PixelData".
 * Region data types and the file path are copied as they are. getDcmImg reverses the steps,
 * parsing each string back into a DcmDataElement, and returns null unless both the main image and
 * a non-empty element list were stored.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmDataSet;
import elbelor.img.SerializableBi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DicomImage Serializable wrapper
 * <p>
 * DicomImage의 BufferedImage(SerializableBi 변환)와 DcmDataSet에 더해
 * 파일 경로(filepath)와 백업 이미지(sbiBack)를 보존하여
 * 역직렬화 시 DicomImage를 복원합니다.
 */
public class SerializableDicomImage implements Serializable {
	@Serial
	private static final long serialVersionUID = 4786586609656316465L;
	protected static Logger log = LoggerFactory.getLogger(SerializableDicomImage.class);
	
	/**
	 * A field value that contains this separator splits into more than six parts, and the restore
	 * step then drops that element.
	 */
	final String DS_SEPERATOR = "-DS_SEP-";
	
	private List<String> sdes = null;
	private SerializableBi sbi = null;
	private SerializableBi sbiBack = null;
	private String filepath = null;
	/** DcmDataSet의 REGION_DATA_TYPES 목록 */
	private List<Integer> regionDataTypes = null;
	
	public SerializableDicomImage(DicomImage dcmImg) {
		// Null or invalid input leaves every field null, so getDcmImg later returns null.
		if (dcmImg == null || !dcmImg.isValid()) return;
		
		this.sbi = new SerializableBi(dcmImg.getBufferedImage());
		
		// 백업 이미지 보존
		if (dcmImg.getBackupImage() != null) {
			this.sbiBack = new SerializableBi(dcmImg.getBackupImage());
		}
		
		DcmDataSet ds = dcmImg.getDataSet();
		if (ds != null) {
			this.sdes = new ArrayList<>();
			List<DcmDataElement> des = ds.getDataElements();
			for (DcmDataElement de : des) {
				try {
					// Pixel data is skipped because the image itself is carried by sbi.
					if (de.getTagName().contains("PixelData")) {
						log.trace("[DICOM] DS에 PixelData 포함 — 건너뜀");
						continue;
					}
					
					// Fields are written in a fixed order (tag name, group, element, VR, length,
					// value), and getDcmImg reads them by position.
					StringJoiner sj = new StringJoiner(DS_SEPERATOR);
					sj.add(de.getTagName());
					sj.add(de.getGroup());
					sj.add(de.getElement());
					sj.add(de.getVr());
					sj.add(Integer.toString(de.getVl()));
					sj.add(de.getValue());
					this.sdes.add(sj.toString());
				} catch (Exception e) {
					// A failing element is logged and skipped, and the remaining elements are
					// still stored.
					log.error("[DICOM] SerializableDicomImage DcmDataElement 직렬화 실패", e);
				}
			}
			
			// REGION_DATA_TYPES 보존
			List<Integer> srcRegions = ds.getRegionDataTypes();
			if (srcRegions != null && !srcRegions.isEmpty()) {
				this.regionDataTypes = new ArrayList<>(srcRegions);
			}
		}
		
		// 파일 경로 보존
		this.filepath = dcmImg.getFilePath();
	}
	
	/**
	 * DicomImage 복원
	 * <p>
	 * BufferedImage + DcmDataSet + filepath + backupImage를 모두 복원합니다.
	 */
	public DicomImage getDcmImg() {
		BufferedImage bi = null;
		BufferedImage biBack = null;
		
		if (this.sbi != null) {
			bi = this.sbi.getBufferedImage();
		}
		if (this.sbiBack != null) {
			biBack = this.sbiBack.getBufferedImage();
		}
		
		DcmDataSet ds = null;
		if (this.sdes != null && !this.sdes.isEmpty()) {
			List<DcmDataElement> des = new ArrayList<>();
			
			for (String onesdes : this.sdes) {
				if (onesdes.isBlank()) continue;
				
				// 빈 값(마지막 필드)도 유지
				String[] split = onesdes.split(DS_SEPERATOR, -1);
				if (split.length != 6) continue;
				
				try {
					DcmDataElement dde = new DcmDataElement();
					dde.setTagName(split[0]);
					// Group and element were stored as hexadecimal text (getGroup/getElement).
					dde.setGroup(Integer.parseInt(split[1], 16));
					dde.setElement(Integer.parseInt(split[2], 16));
					dde.setVr(split[3]);
					// The length is parsed as decimal, matching Integer.toString in the
					// constructor.
					dde.setVl(Integer.parseInt(split[4]));
					dde.setValue(split[5]);
					des.add(dde);
				} catch (Exception e) {
					log.error("[DICOM] SerializableDicomImage DcmDataElement 역직렬화 실패", e);
				}
			}
			
			ds = new DcmDataSet();
			ds.setDataElements(des);

			// REGION_DATA_TYPES 복원
			if (this.regionDataTypes != null && !this.regionDataTypes.isEmpty()) {
				ds.setRegionDataTypes(this.regionDataTypes);
			}
		}
		
		// Without both an image and a data set, no DicomImage is built.
		if (bi != null && ds != null) {
			DicomImage dcmImg = new DicomImage(bi, ds, this.filepath);
			
			if (biBack != null) {
				dcmImg.setBackupImage(biBack);
			}
			
			return dcmImg;
		}
		
		return null;
	}
}
