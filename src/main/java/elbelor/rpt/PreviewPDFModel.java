/*
 * Turns a PDF report into a DICOM Encapsulated PDF file, and renders PDF pages for on-screen
 * preview. The static Pdf2dcm fills DICOM attributes from a StudyModel and embeds the raw PDF
 * bytes. It then calls one of three rasterizing helpers, picked by the fixed pixelDataType
 * constant, to add RGB pixel data, and writes the result with file meta information. Each instance
 * holds a PDDocument and its PDFRenderer. loadPDF, or the path constructor, must run first: the
 * rendering getters return null while renderer is null, and close releases both. Render failures
 * in instance methods surface as UncheckedIOException.
 */
package elbelor.rpt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import elbelor.dcm.DcmDataSet;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.util.core.VideoUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewPDFModel {
	/**
	 * Resolution for rasterizing pages into DICOM pixel data; one point is 1/72 inch, so an 8.5 by
	 * 11 inch page renders at 2550 by 3300 pixels.
	 */
	static final float DEFAULT_CAPTURE_DPI=300.0f;
	protected static Logger log = LoggerFactory.getLogger(PreviewPDFModel.class);

	/**
	 * PDF units are points, so getImage at zoom 1.0 renders one pixel per point, and zoom 2.0
	 * renders at 144 DPI.
	 */
	final float DEFAULT_DPI = 72.0f;
	/**
	 * Set true only after loadPDF succeeds and false by close; within this class it is only
	 * written, never read.
	 */
	boolean bLoaded = false;
	/**
	 * document and renderer are set together by loadPDF and cleared together by close; the getters
	 * test renderer for null.
	 */
	private PDDocument document = null;
	private PDFRenderer renderer = null;

	/**
	 * Layouts for pixel data stored beside the embedded PDF: the first page only, all pages
	 * stacked into one tall frame, or one frame per page.
	 */
	enum PIXEL_DATA_TYPE { firstPageSingleFrame, verticalSingleFrame, MultiFrame }
	/**
	 * A compile-time constant, so Pdf2dcm always takes the vertical stacking path; the other two
	 * helpers run only if this value is changed.
	 */
	private static final PIXEL_DATA_TYPE pixelDataType = PIXEL_DATA_TYPE.verticalSingleFrame;


	/**
	 * Renders page 0 at 300 DPI and stores it in dcm as one 8-bit RGB frame. It returns false for
	 * a null dcm or an IOException, and then dcm gets no pixel attributes at all.
	 */
	private static boolean Pdf2BufferdImage_firstPage(String strPDFpath, Attributes dcm ) {
		if(dcm == null) return false;

		BufferedImage img = null;
		try (PDDocument pdf = PDDocument.load(new File(strPDFpath))) {
				PDFRenderer renderer = new PDFRenderer(pdf);
				img = renderer.renderImageWithDPI(0, DEFAULT_CAPTURE_DPI);
		} catch (IOException e) {
			return false;
		}	

		if(img == null) return false;
		int rows = img.getHeight();
		int cols = img.getWidth();
		// Samples are interleaved R, G, B per pixel, rows top to bottom; a 2550 by 3300 page needs
		// 25,245,000 bytes.
		byte[] pixels = new byte[rows * cols * 3];
		int p = 0;
		
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// getRGB returns packed ARGB in sRGB; the shifts below keep the three colour bytes
				// and drop alpha.
				int rgb = img.getRGB(x, y); // 0xAARRGGBB
				pixels[p++] = (byte) ((rgb >> 16) & 0xFF); // R
				pixels[p++] = (byte) ((rgb >> 8) & 0xFF); // G
				pixels[p++] = (byte) (rgb & 0xFF); // B
			}
		}

		// BitsAllocated and BitsStored of 8 with HighBit 7 declare one full byte per sample.
		dcm.setInt(Tag.Rows, VR.US, rows);
		dcm.setInt(Tag.Columns, VR.US, cols);
		dcm.setInt(Tag.SamplesPerPixel, VR.US, 3); // RGB
		dcm.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
		dcm.setInt(Tag.BitsAllocated, VR.US, 8);
		dcm.setInt(Tag.BitsStored, VR.US, 8);
		dcm.setInt(Tag.HighBit, VR.US, 7);
		dcm.setBytes(Tag.PixelData, VR.OB, pixels);

		return true;
	}	

	/**
	 * Renders every page at 300 DPI as a separate frame of one multi-frame RGB image, and replaces
	 * SOPClassUID with the multi-frame true color secondary capture class. A PDF with zero pages
	 * leaves rows, columns and NumberOfFrames at 0, stores empty pixel data, and still returns
	 * true.
	 */
	private static boolean Pdf2BufferdImage_multiframe(String strPDFpath, Attributes dcm) {
		if (dcm == null) return false;

		try (PDDocument pdf = PDDocument.load(new File(strPDFpath))) {
			int numPages = pdf.getNumberOfPages();
			PDFRenderer renderer = new PDFRenderer(pdf);
			List<byte[]> frames = new ArrayList<>();
			int rows = 0, cols = 0;
			for (int i = 0; i < numPages; i++) {
				BufferedImage img = null;
				try {
					img = renderer.renderImageWithDPI(i, DEFAULT_CAPTURE_DPI);
				} catch (IOException e) {
					return false;
				}
				// The frame size comes from page 0 alone, and every later page is copied through
				// that rows by cols window. Any area of a larger later page falls outside the
				// window and is dropped. A smaller later page can make getRGB throw, which the
				// outer catch turns into false.
				if (i == 0) {
					rows = img.getHeight();
					cols = img.getWidth();
				}
				byte[] pixels = new byte[rows * cols * 3];
				int p = 0;
				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < cols; x++) {
						int rgb = img.getRGB(x, y);
						pixels[p++] = (byte) ((rgb >> 16) & 0xFF); // R
						pixels[p++] = (byte) ((rgb >> 8) & 0xFF); // G
						pixels[p++] = (byte) (rgb & 0xFF); // B
					}
				}
				frames.add(pixels);
			}

			dcm.setInt(Tag.Rows, VR.US, rows);
			dcm.setInt(Tag.Columns, VR.US, cols);
			dcm.setInt(Tag.SamplesPerPixel, VR.US, 3);
			dcm.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
			dcm.setInt(Tag.BitsAllocated, VR.US, 8);
			dcm.setInt(Tag.BitsStored, VR.US, 8);
			dcm.setInt(Tag.HighBit, VR.US, 7);
			dcm.setInt(Tag.NumberOfFrames, VR.IS, numPages);

			// Multi-frame True Color Secondary Capture Image Storage SOP Class UID
			dcm.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7.4");

			// Concatenate frame pixel data
			int frameSize = rows * cols * 3;
			// Frame i starts at byte i times frameSize; with 2550 by 3300 pages, the second frame
			// starts at byte 25,245,000.
			byte[] allFrames = new byte[frameSize * numPages];
			for (int i = 0; i < numPages; i++) {
				System.arraycopy(frames.get(i), 0, allFrames, i * frameSize, frameSize);
			}
			dcm.setBytes(Tag.PixelData, VR.OB, allFrames);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Renders all pages at 300 DPI and draws them top to bottom into one TYPE_INT_RGB image as
	 * wide as the widest page. The result is stored as a single frame.
	 */
	private static boolean Pdf2BufferdImage_verticalimage(String strPDFpath, Attributes dcm) {
		if (dcm == null)
			return false;

		try (PDDocument pdf = PDDocument.load(new File(strPDFpath))) {
			PDFRenderer renderer = new PDFRenderer(pdf);
			int numPages = pdf.getNumberOfPages();
			List<BufferedImage> pages = new ArrayList<>(numPages);
			int width = 0;
			int totalHeight = 0;

			// 1. 모든 페이지 이미지 렌더링 및 크기 계산
			for (int i = 0; i < numPages; i++) {
				BufferedImage img = null;
				try {
					img = renderer.renderImageWithDPI(i, DEFAULT_CAPTURE_DPI);
				} catch (IOException e) {
					return false;
				}
				pages.add(img);
				// Width is the maximum and height is the sum: pages of 2550 by 3300 and 3300 by
				// 2550 give an image 3300 wide and 5850 tall.
				width = Math.max(width, img.getWidth());
				totalHeight += img.getHeight();
			}
			// Area to the right of a narrower page keeps the new image's zero pixels, which is
			// black. With no pages the width is 0, and this constructor throws
			// IllegalArgumentException, which is not caught here.
			BufferedImage longImage = new BufferedImage(width, totalHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = longImage.createGraphics();
			int yOffset = 0;
			for (BufferedImage pageImg : pages) {
				g.drawImage(pageImg, 0, yOffset, null);
				yOffset += pageImg.getHeight();
			}
			// Graphics are released before the pixels are read back from longImage.
			g.dispose();
			int rows = longImage.getHeight();
			int cols = longImage.getWidth();
			byte[] pixels = new byte[rows * cols * 3];
			int idx = 0;
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					int rgb = longImage.getRGB(x, y);
					pixels[idx++] = (byte) ((rgb >> 16) & 0xFF); // R
					pixels[idx++] = (byte) ((rgb >> 8) & 0xFF); // G
					pixels[idx++] = (byte) (rgb & 0xFF); // B
				}
			}
			// Rows is a 16-bit US value. At 300 DPI a letter page is 3300 rows, so the stacked
			// height passes 65535 at 20 pages; such a stack gets no pixel data.
			if (rows > 0xFFFF) return false;
			dcm.setInt(Tag.Rows, VR.US, rows);
			dcm.setInt(Tag.Columns, VR.US, cols);
			dcm.setInt(Tag.SamplesPerPixel, VR.US, 3);
			dcm.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
			dcm.setInt(Tag.BitsAllocated, VR.US, 8);
			dcm.setInt(Tag.BitsStored, VR.US, 8);
			dcm.setInt(Tag.HighBit, VR.US, 7);
			dcm.setBytes(Tag.PixelData, VR.OB, pixels);
		} catch (IOException e) {
			return false;
		}
		return true;
	}	
	
	/**
	 * Writes strPDFpath as a DICOM Encapsulated PDF at strDCMpath, with patient and study
	 * attributes from smo. It returns false on a null smo, a blank or missing PDF path, or any
	 * exception while building or writing. The rasterizing helper's result is ignored, so a
	 * rasterizing failure still writes the file, only without pixel data.
	 */
	public static boolean Pdf2dcm(StudyModel smo,String strSeriesUid, int maxSeriesNo, String strPDFpath, String strDCMpath) {
		//Encapsulated PDF storage
		if(smo == null) {
			log.warn("[Report] pdf2dcm: smo가 null입니다");
			return false;
		}
        
		// The given Series UID is used; a new one is made only when none is given.
		String pdfSeriesUid = (strSeriesUid != null && !strSeriesUid.isBlank()) ? strSeriesUid : UIDUtils.createUID();
		log.debug("[Report] pdf2dcm: Series UID: {}", pdfSeriesUid);
        
		if (strPDFpath == null || strPDFpath.isBlank()) {
			log.debug("[Report] pdf2dcm: PDF 파일 경로가 비어있음");
			return false;
		}
		
		File srcFile = new File(strPDFpath);
		if (!srcFile.exists()) {
			log.debug("[Report] pdf2dcm: PDF 파일이 존재하지 않음: {}", strPDFpath);
			return false;
		}
		
		File destFile = new File(strDCMpath);
		// Creates the parent folders and deletes any existing file so the stream starts empty; the
		// results of mkdirs and delete are not checked.
		destFile.getAbsoluteFile().getParentFile().mkdirs();
		if (destFile.exists()) destFile.delete();

		try (DicomOutputStream dos = new DicomOutputStream(destFile)) {
			Attributes dcm= new Attributes();
			// "ISO_IR 192" declares UTF-8 for text values such as PatientName.
			dcm.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192"); //DICM_TAG_CHARACTER_SET
			dcm.setString(Tag.PatientID, VR.LO, smo.getPatientId()); //DICM_TAG_MRN
			dcm.setString(Tag.PatientName, VR.PN, smo.getPatientName()); //DICM_TAG_PATIENT_NAME
			dcm.setString(Tag.PatientBirthDate, VR.DA, smo.getBirthdate());
			dcm.setString(Tag.PatientSex, VR.CS, smo.getSex());
				
			String sdate = smo.getStudyDate(); // e.g., "2024-06-25"
			String stime = smo.getStudyTime(); // e.g., "14:30"

			// 날짜/시간을 DICOM 형식으로 변환
			DateTimeFormatter dateParseFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd");
			try {
				// yyyy-MM-dd text becomes eight digits in yyyyMMdd form. Any parse failure,
				// including a null value, stores the original value unchanged.
				LocalDate date = LocalDate.parse(sdate, dateParseFormat);
				dcm.setString(Tag.StudyDate, VR.DA, date.format(dateFormat));
			} catch (Exception e) {
				// 파싱 실패 시 원본 그대로 저장
				log.warn("[Report] StudyDate 파싱 실패, 원본 값 사용: {}", sdate, e);
				dcm.setString(Tag.StudyDate, VR.DA, sdate);
			}

			DateTimeFormatter timeParseFormat = DateTimeFormatter.ofPattern("HH:mm");
			DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HHmmss.000000");
			try {
				// "09:05" becomes "090500.000000"; on failure the raw value is stored, as with the
				// date.
				LocalTime time = LocalTime.parse(stime, timeParseFormat);
				dcm.setString(Tag.StudyTime, VR.TM, time.format(timeFormat));
			} catch (Exception e) {
				log.warn("[Report] StudyTime 파싱 실패, 원본 값 사용: {}", stime, e);
				dcm.setString(Tag.StudyTime, VR.TM, stime);
			}
					
			//Study Information
			dcm.setString(Tag.ReferringPhysicianName, VR.PN,smo.getRefPhysicianName());
			dcm.setString(Tag.AccessionNumber, VR.SH, smo.getAccessionNumber());
			// StudyID reuses the patient ID and is set only when that ID is non-null.
			if(smo.getPatientId() != null) dcm.setString(Tag.StudyID, VR.SH, smo.getPatientId());
			dcm.setString(Tag.StudyInstanceUID, VR.UI, smo.getStudyInstanceUID());
			if((smo.getStudyDescription()!=null)&&(!smo.getStudyDescription().isBlank())) dcm.setString(Tag.StudyDescription, VR.LO, smo.getStudyDescription());
			
			dcm.setString(Tag.SeriesInstanceUID, VR.UI, pdfSeriesUid); // 주어진 Series UID (없으면 새로 생성)
			
			// SeriesDate와 SeriesTime 설정
			java.time.LocalDateTime now = java.time.LocalDateTime.now();
			String nowDate = now.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd"));
			String nowTime = now.format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
			dcm.setString(Tag.SeriesDate, VR.DA, nowDate);
			dcm.setString(Tag.SeriesTime, VR.TM, nowTime);
					
			String strSeriesDesc=smo.getSeriesDescription();
			if((strSeriesDesc!=null)&&(!strSeriesDesc.isBlank())) dcm.setString(Tag.SeriesDescription, VR.LO, strSeriesDesc);
					
			String instName = smo.getInstitutionName();
			if ((instName != null) && (!instName.isBlank())) dcm.setString(Tag.InstitutionName, VR.LO, instName); //DICM_TAG_INSTITUTION_NAME
					
			String manufacturer = smo.getManufacturer();
			if ((manufacturer != null) && (!manufacturer.isBlank())) dcm.setString(Tag.Manufacturer, VR.LO, manufacturer); //DICM_TAG_MANUFACTURER
					
			String modelName = smo.getManufacturerModelName();
			if ((modelName != null) && (!modelName.isBlank())) dcm.setString(Tag.ManufacturerModelName, VR.LO, modelName); //DICM_TAG_MANUFACTURERS_MODEL_NAME

			//Encapsulated PDF
			String strSopIUid=UIDUtils.createUID();
			dcm.setString(Tag.SOPInstanceUID, VR.UI, strSopIUid);	//DICM_TAG_SOP_INSTANCE_UID
			// One past maxSeriesNo, never below 1: 4 gives "5", while 0 or -1 give "1".
			dcm.setString(Tag.SeriesNumber, VR.IS, Integer.toString(Math.max(maxSeriesNo + 1, 1)));	//DICM_TAG_SERIES_NUMBER
			dcm.setString(Tag.Modality, VR.CS, "DOC"); //DICM_TAG_MODALITY
			dcm.setString(Tag.OperatorsName, VR.PN, smo.getOperatorName());
			dcm.setString(Tag.Manufacturer, VR.LO, smo.getManufacturer());
			dcm.setString(Tag.ConversionType, VR.CS, "SD");
					
			dcm.setString(Tag.MIMETypeOfEncapsulatedDocument, VR.LO, "application/pdf");
			// Set before the rasterizing switch, so the MultiFrame layout, which writes its own
			// SOPClassUID, would replace this value.
			dcm.setString(Tag.SOPClassUID, VR.UI, UID.EncapsulatedPDFStorage);
			dcm.setString(Tag.InstanceNumber, VR.IS, "1");
					
			// ContentDate와 ContentTime 설정
			dcm.setString(Tag.ContentDate, VR.DA, nowDate);
			dcm.setString(Tag.ContentTime, VR.TM, nowTime);

			// PDF 생성 시간 포함 Title
			String timeStamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
			// String concatenation writes a null patient ID or name as the text "null".
			String strTitle = "BUS Report " + smo.getPatientId() + " " + smo.getPatientName() + " " + timeStamp;
			dcm.setString(Tag.DocumentTitle, VR.ST, strTitle);
					
			dcm.setString(Tag.BurnedInAnnotation, VR.CS, "YES");
			// The reference sequences are built only when smo has series images and their list is
			// non-null.
			if (smo.getSeriesImages() != null) if (smo.getSeriesImages().getSims() != null) {
				// A sentinel value, so the first image opens a new series item unless its
				// SeriesInstanceUID is literally "Undefined".
				String prevSrsUID = "Undefined";
				//Sequence ReferencedSeriesSequence
				Sequence seqRefSrs = dcm.newSequence(Tag.ReferencedSeriesSequence, 0);
				//Sequence ReferencedImageSequence
				Sequence seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
						
				//Create ReferencedSeriesSequence items
				Attributes attRefSrsItem = new Attributes();
				// Groups consecutive images by SeriesInstanceUID. Each change of UID opens a new
				// ReferencedSeriesSequence item with its own nested ReferencedImageSequence.
				// Grouping follows list order, so series A, B, A yields three items, two of them
				// for A.
				for (SeriesImageModel sim : smo.getSeriesImages().getSims()) {
					DcmDataSet ds = sim.getDataSet();
							
					String srsUID = ds.findValue("SeriesInstanceUID", "");
					if (!srsUID.equals(prevSrsUID)) {
						prevSrsUID = srsUID;
						attRefSrsItem = new Attributes();
						attRefSrsItem.setString(Tag.SeriesInstanceUID, VR.UI, srsUID);
						// seqRefImg now points at the nested sequence, so the top-level
						// ReferencedImageSequence created above gets no items during this loop.
						seqRefImg = attRefSrsItem.newSequence(Tag.ReferencedImageSequence, 0);
						seqRefSrs.add(attRefSrsItem);
					}
							
					Attributes attRefImgItem = new Attributes();
					attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID", ""));
					attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID", ""));
					seqRefImg.add(attRefImgItem);
				}
						
				//Create ReferencedImageSequence items
				seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
				for (SeriesImageModel sim : smo.getSeriesImages().getSims()) {
					DcmDataSet ds = sim.getDataSet();
					Attributes attRefImgItem = new Attributes();
					attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID", ""));
					attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID", ""));
					seqRefImg.add(attRefImgItem);
				}
			}
			// The whole PDF is read into memory here, and the rasterizing helper loads the same
			// file again from its path.
			byte[] pdfBytes = Files.readAllBytes(srcFile.toPath());
			dcm.setBytes(Tag.EncapsulatedDocument, VR.OB, pdfBytes);//단순 인캡슐레이션.

			// The boolean result is discarded. Each helper sets pixel attributes only after all
			// its rendering succeeds, so a failure leaves the PDF embedded with no image.
			switch(pixelDataType) {
			case firstPageSingleFrame:
				Pdf2BufferdImage_firstPage(strPDFpath, dcm);
				break;
			case verticalSingleFrame:
				Pdf2BufferdImage_verticalimage(strPDFpath, dcm);
				break;
			case MultiFrame:
				Pdf2BufferdImage_multiframe(strPDFpath, dcm);
				break;
			}
			
			String tsuid= UID.ExplicitVRLittleEndian;

			// Must come after every attribute is set, because the file meta information is built
			// from the dataset's SOP Class and SOP Instance UIDs, using Explicit VR Little Endian.
			Attributes fmi = dcm.createFileMetaInformation(tsuid);
			dos.writeDataset(fmi, dcm);
			dos.close();
		} catch (Exception e) {
			log.error("[Report] pdf2dcm: DICOM 출력 스트림 오류", e);
			return false;
		}

		return true;
	}	



	
	/**
	 * Nothing is loaded yet: numPages returns 0 and the rendering getters return null until
	 * loadPDF runs.
	 */
	public PreviewPDFModel() {}
	/**
	 * Throws UncheckedIOException if the file cannot be loaded.
	 */
	public PreviewPDFModel(String path)	{loadPDF(path);}	

	public int numPages() {
		if (document == null)  return 0;
		return document.getPages().getCount();
	}
		
	/**
	 * pageNumber is zero-based; the result is the MediaBox width in points, 612 for US Letter. An
	 * unloaded document or an invalid index makes getPage fail, which returns 0.
	 */
	public float getPageWidthPt(int pageNumber) {
		if (document == null) return 0;

		try {
            PDPage page = document.getPage(pageNumber);
            return page.getMediaBox().getWidth(); // 'pt' 단위입니다.
		} catch(Exception e) {
			return 0;
		}
	}	
	
	/**
	 * Can be called repeatedly; later calls find both fields null and only reset bLoaded. If
	 * closing the document fails, the failure is logged and the field is still cleared.
	 */
	public void close() {
		if(renderer != null) renderer = null;
		if(document != null) {
			try {
				document.close();
			} catch(IOException iex) {
				log.error("[Report] PDF 문서 닫기 실패", iex);
			}
			document = null;
		}

		bLoaded = false;
	}
	
	/**
	 * renderImage uses scale 1, so one pixel per point; returns null when nothing is loaded, and
	 * wraps an IOException as unchecked.
	 */
	public BufferedImage getBufferedImage(int pageNumber) {
		if(renderer == null) return null;
		try {
			return renderer.renderImage(pageNumber);
		} catch(IOException iex) {
			throw new UncheckedIOException("PreviewPDFModel throws IOException : " + iex.getMessage(), iex);
		}
	}
	/**
	 * Renders page 0 at one pixel per point, draws the pdf.png resource centred, and then draws a
	 * hint text below it. The colour is set to black before the text call.
	 */
	public BufferedImage getFirstpageBufferedImage() {
		if(renderer == null) return null;
		int pageNumber=0;
		try {
			BufferedImage pageImage = renderer.renderImage(pageNumber);
			Graphics2D g=(Graphics2D)pageImage.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.black );
			//Load PDF icon from the image resource
			URL urlImage = this.getClass().getResource("/img/pdf.png");
			// If the resource is absent, getResource returns null and ImageIO.read throws
			// IllegalArgumentException, which is not wrapped here.
			BufferedImage imgPlayIcon=(BufferedImage)ImageIO.read(urlImage);
			// A 612 by 792 page with a 64 by 64 icon centres it at (274, 364).
			int centerx = (int)((pageImage.getWidth() - imgPlayIcon.getWidth(null)) / 2.0); 
			int centery = (int)((pageImage.getHeight() - imgPlayIcon.getHeight(null)) / 2.0);			
			g.drawImage(imgPlayIcon,centerx,centery,null);

			// The text area spans the full width and starts at twice the icon height; with a
			// 64-pixel icon on a 792-pixel page it starts at y 128 and is 664 tall.
			VideoUtil.drawCenteredString(g,"Use the right-click menu \nto open with external viewer",
					new Rectangle(0,imgPlayIcon.getHeight(null)*2,pageImage.getWidth(),pageImage.getHeight()-imgPlayIcon.getHeight(null)*2)
					,new Font("Arial",Font.PLAIN,24));
			g.dispose();
			return pageImage;
		} catch(IOException iex) {
			throw new UncheckedIOException("PreviewPDFModel throws IOException : " + iex.getMessage(), iex);
		}
	}
	
	/**
	 * DPI is 72 times zoom, so zoom 1.5 renders at 108 DPI. The Swing image is then converted into
	 * a new JavaFX image.
	 */
	public Image getImage(int pageNumber, float zoom) {
		if(renderer == null) return null;
		BufferedImage pageImage;
		try {
			pageImage = renderer.renderImageWithDPI(pageNumber, DEFAULT_DPI * zoom);
		} catch(IOException iex) {
			throw new UncheckedIOException("PreviewPDFModel throws IOException : " + iex.getMessage(), iex);
		}
		return SwingFXUtils.toFXImage(pageImage, null);
	}	
	
	/**
	 * The fit size equals the rendered size, so the page shows at its pixel size. With nothing
	 * loaded, the VBox holds an empty ImageView; render errors from getImage propagate.
	 */
	public VBox getImageViewer(int pageNumber, float zoom) {
		ImageView imageView = new ImageView();
		imageView.setPreserveRatio(true);
		
		Image image = getImage(pageNumber, zoom);
		
		if(image != null) {
			imageView.setImage(image);
			imageView.setFitWidth(image.getWidth());
			imageView.setFitHeight(image.getHeight());
		}
		
		VBox vbox = new VBox();
		vbox.getChildren().add(imageView);
		return vbox;
	}
	
	/**
	 * On failure, close() clears all state, including any earlier document, before rethrowing with
	 * the path in the message.
	 */
	public void loadPDF(String path)  {
		try {
			document = PDDocument.load(new File(path));
			renderer = new PDFRenderer(document);
			bLoaded = true;
		} catch(IOException ex) {
			close();
			throw new UncheckedIOException(String.format("PreviewPDFModel throws IOException. path = %s", path), ex);
		}
	}
}
