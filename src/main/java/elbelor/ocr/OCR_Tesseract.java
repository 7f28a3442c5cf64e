/*
 * Runs local Tesseract OCR on captured image crops through two entry points: a search path that
 * reads each crop as a single line, and a batched path that uses automatic page layout on one crop
 * at a time. When the "mView/ocr/preprocess" flag is set, preProcess first trims each crop to its
 * text by scanning pixel gradients, then doubles it and pads it with 50 pixels. Each recognition
 * tries one form of the image and retries with another if the text comes back blank, then strips
 * whitespace. Config flags are read on every call, and a fresh Tesseract instance is built for
 * each image.
 */
package elbelor.ocr;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;

import net.sourceforge.tess4j.Tesseract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Tesseract extends OCR_Base {
	protected static Logger log = LoggerFactory.getLogger(OCR_Tesseract.class);

	/**
	 * OCR 인식률 향상을 위한 이미지 전처리. <br>
	 * 1. 불필요한 주변 배경 제거. <br>
	 * 2. 이미지 2배 확대 및 주변을 50픽셀씩 확장. <br>
	 */
	//-----------------------------------------------------------------------------------------------------------------------
	private static BufferedImage preProcess(BufferedImage bi) {
		// A null image, or one with zero width or height, is returned as given so the caller can
		// still detect it.
		if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
			return bi;
		}

		// 빈 영역 제거
		try {
			// If trimming throws, the failure is logged and the untrimmed image is kept; a null
			// result also keeps the original.
			BufferedImage biArea = getTextArea(bi);
			if (biArea != null) {
				bi = biArea;
			}
		} catch (Exception e) {
			log.warn("[OCR] 이미지 전처리 실패", e);
		}

		if (bi == null) {
			return null;
		}

		// Example: a trimmed 100x30 crop becomes 200x60 here and 300x160 after the 50-pixel
		// border.
		bi = ImgProc.resize(bi, bi.getWidth() * 2, bi.getHeight() * 2);

		// Border를 50픽셀씩 넓히기
		bi = expandBorder(bi, 50);

		return bi;
	}

	/**
	 * A row or column counts as flat when the sum of absolute differences between its neighbouring
	 * pixels is zero. The method cuts off everything above the first flat row. It then keeps at
	 * most one flat line before the first non-flat row and column, and at most one flat line after
	 * the last non-flat row and column. The result is a grayscale view of the input.
	 */
	private static BufferedImage getTextArea(BufferedImage bi) {
		log.trace("[OCR] getTextArea");
		if (bi == null) {
			log.warn("[OCR] getTextArea: 입력 이미지가 null");
			return null;
		}

		// getPixel fills the one-element arrays below with a single band, so the raster must be
		// single-band gray.
		if (bi.getType() != BufferedImage.TYPE_BYTE_GRAY)
			bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);

		Raster raster = bi.getRaster();

		int width = bi.getWidth();
		int height = bi.getHeight();

		// These arrays are handed back to getPixel on every read, so no new array is made per
		// pixel.
		int arrColorPrev[] = { 0 };
		int arrColor[] = { 0 };

		// --horizontal edge up
		int iFlatY = 0;
		// If no row is flat, iFlatY stays 0 and nothing is cut; if rows 0-2 vary and row 3 is
		// flat, the crop starts at row 3.
		for (int y = 0; y < height; y++) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}

			if (gradSum == 0) {
				iFlatY = y;
				break;
			}
		}

		BufferedImage biResult = bi.getSubimage(0, iFlatY, width, height - iFlatY);
		raster = biResult.getRaster();

		width = biResult.getWidth();
		height = biResult.getHeight();

		// --horizontal edge up, point
		int iTextY = 0;
		// Example: rows 0-4 flat and text at row 5 gives iTextY 4. A non-flat row 0 is passed
		// over, so the next non-flat row sets the value instead.
		for (int y = 0; y < height; y++) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}

			if (gradSum != 0) {
				if (y > 0) {
					iTextY = y - 1;
					break;
				}
			}
		}

		// vertical edge left
		int iTextX = 0;
		// Columns are scanned top to bottom, so flatness here means no vertical change down the
		// column.
		for (int x = 0; x < width; x++) {
			int gradSum = 0;
			for (int y = 1; y < height; y++) {
				arrColorPrev = raster.getPixel(x, y - 1, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}

			if (gradSum != 0) {
				if (x > 0) {
					iTextX = x - 1;
					break;
				}
			}
		}

		// Only the top and left are cut here, so the size shrinks by iTextY rows and iTextX
		// columns.
		biResult = biResult.getSubimage(iTextX, iTextY, width - iTextX, height - iTextY);
		raster = biResult.getRaster();

		width = biResult.getWidth();
		height = biResult.getHeight();

		// --horizontal edge down
		int iTextBottom = height - 1;
		// Example: height 40 with the last text row at 30 gives iTextBottom 32, keeping rows 0-31.
		// If no row has text, the bottom stays height-1 and the last row is dropped.
		for (int y = height - 1; y >= 0; y--) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}

			if (gradSum != 0) {
				if (y < height - 1) {
					iTextBottom = y + 2;
					break;
				}
			}
		}

		// --vertical edge right
		int iTextRight = width - 1;
		// As with the bottom scan, x+2 is used as a width, so one flat column after the text is
		// kept.
		for (int x = width - 1; x >= 0; x--) {
			int gradSum = 0;
			for (int y = 1; y < height; y++) {
				arrColorPrev = raster.getPixel(x, y - 1, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}

			if (gradSum != 0) {
				if (x < width - 1) {
					iTextRight = x + 2;
					break;
				}
			}
		}

		// A zero width or height makes getSubimage throw; preProcess catches that and keeps the
		// untrimmed image.
		biResult = biResult.getSubimage(0, 0, iTextRight, iTextBottom);

		return biResult;
	}

	/**
	 * 이미지를 그레이스케일로 변환 후 이진화
	 * 
	 * @param img_param 원본 이미지
	 * @return 이진화된 이미지
	 */
	public static BufferedImage binarizeImage(BufferedImage img_param) {
		// Drawing into a gray image converts colour to gray, and drawing that into a one-bit
		// binary image maps each pixel to black or white.
		if (img_param == null)
			return null;

		BufferedImage img_grey = new BufferedImage(img_param.getWidth(), img_param.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g1 = img_grey.createGraphics();
		g1.drawImage(img_param, 0, 0, null);
		g1.dispose();

		BufferedImage image = new BufferedImage(img_grey.getWidth(), img_grey.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(img_grey, 0, 0, null);
		g2.dispose();

		return image;
	}

    /**
     * Bicubic scaling makes the output scaleFactor times larger in gray. RescaleOp with scale -1
     * and offset 255 maps each value v to 255-v, so 0 becomes 255 and 200 becomes 55.
     */
    public static BufferedImage upscaleAndInvert(BufferedImage src, int scaleFactor) {
        if (src == null) return null;

        // 1. 업스케일(확대)
        int w = src.getWidth() * scaleFactor;
        int h = src.getHeight() * scaleFactor;
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);

        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();

        // 2. 색상 반전
        RescaleOp invertOp = new RescaleOp(-1.0f, 255f, null);
        invertOp.filter(result, result);

        return result;
    }

	/**
	 * 이미지 주변을 thickness 픽셀만큼 (0,0) 픽셀 색으로 확장
	 */
	private static BufferedImage expandBorder(BufferedImage img, int thickness) {
		// The padding takes the colour of pixel (0,0) and keeps the input's image type. Example:
		// 200x60 with thickness 50 gives 300x160, with the original drawn at (50,50).
		BufferedImage biResult = new BufferedImage(img.getWidth() + (thickness * 2), img.getHeight() + (thickness * 2), img.getType());

		Graphics graphics = biResult.getGraphics();
		graphics.setColor(new Color(img.getRGB(0, 0)));
		graphics.fillRect(0, 0, biResult.getWidth(), biResult.getHeight());
		graphics.drawImage(img, thickness, thickness, null);
		graphics.dispose();

		return biResult;
	}
	//-----------------------------------------------------------------------------------------------------------------------

	/**
	 * OCR 결과를 trim하고, 숫자 전용 설정이면 숫자 이외의 문자를 제거한다.
	 */
	//-----------------------------------------------------------------------------------------------------------------------
	protected String postProcess(String result, boolean bNumberOnly) {
		// Digits are filtered only when both the argument and the "mView/ocr/numberonly" flag are
		// true. Example: " A12 3 " becomes "123".
		if (result == null || result.isBlank())
			return "";

		result = result.trim();

		if(bNumberOnly && Config.getInstance().getBoolean("mView/ocr/numberonly", false))
			result = result.replaceAll("[^0-9]", "");

		return result;
	}
	//-----------------------------------------------------------------------------------------------------------------------

	@Override
	public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
		Config cfg = Config.getInstance();
		// The list keeps the same order and size as captured, with null crops kept as null, so idx
		// refers to the same crop in both lists.
		List<BufferedImage> preProcessed = new ArrayList<>(captured.size());

		if (Config.getInstance().getBoolean("mView/ocr/preprocess", false)) {
			for (BufferedImage bufferedImage : captured) {
				if (bufferedImage == null) {
					preProcessed.add(null);
					continue;
				}
				preProcessed.add(preProcess(bufferedImage));
			}
		} else {
			preProcessed = captured;
		}

		if (preProcessed == null || preProcessed.isEmpty()) {
			return new ArrayList<>();
		}
		// process4Search returns one entry per input image, so each idx below is valid in all
		// three lists.
		List<String> strRecogText = process4Search(preProcessed, Config.getInstance().getBoolean("mView/ocr/numberonly", false));
		for (int idx = 0; idx < strRecogText.size(); idx++) {
			// Only the first result (idx 0) may be reduced to digits, matching the whitelist set
			// on the first image.
			strRecogText.set(idx, postProcess(strRecogText.get(idx), (idx == 0)));

			// Both branches store the same images and differ only in the label; the label embeds
			// the recognized text.
			if (strRecogText.get(idx).isEmpty()) {
				if (cfg.getBoolean("mView/ocr/storecapture", false))
					OCR_Base.storeCaptured("tesseract(" + strRecogText.get(idx) + ")_doOCR4Search_OCRfailed", strRecogText.get(idx), source,
							captured.get(idx), preProcessed.get(idx), binarizeImage(preProcessed.get(idx)));
			} else {
				if (cfg.getBoolean("mView/ocr/storecapture", false))
					OCR_Base.storeCaptured("tesseract(" + strRecogText.get(idx) + ")_doOCR4Search", strRecogText.get(idx), source,
							captured.get(idx), preProcessed.get(idx), binarizeImage(preProcessed.get(idx)));
			}
		}

		return strRecogText;
	}
	//-----------------------------------------------------------------------------------------------------------------------

	public List<String> process4Search(List<BufferedImage> bis, boolean bNumberOnly) {
		if (bis == null || bis.isEmpty()) {
			log.warn("[OCR] Tesseract OCR 실패 - 이미지 목록이 비어있음");
			return new ArrayList<>();
		}

		List<String> result = new ArrayList<>();
		for (BufferedImage bi : bis) {
			final Tesseract tesseract = initTesseract("eng", OCRTYPE.singleLine);

			// The first image is matched by reference, so a later entry that is the same object as
			// the first also gets the digit whitelist.
			if(bNumberOnly && bi == bis.getFirst())
				tesseract.setVariable("tessedit_char_whitelist", "0123456789");

			if (bi == null || bi.getWidth() == 0 || bi.getHeight() == 0) {
				result.add("");
				continue;
			}

			String strResult = "";
			try {
				// The original image is read first, and the binarized copy is tried only if the
				// result is blank; an exception leaves the result blank.
				strResult = tesseract.doOCR(bi);

				if (strResult == null || strResult.isBlank()) {
					BufferedImage data = binarizeImage(bi);
					if (data != null) {
						strResult = tesseract.doOCR(data);

						log.trace("[OCR] Tesseract 이진화 결과: {}", strResult);
					}
				}
			} catch (Exception e) {
				log.warn("[OCR] Tesseract OCR 실패", e);
			}
			if (strResult == null)
				strResult = "";

			// If the result is still blank, OCR runs once more on the unmodified image.
			if (strResult.isBlank()) {
				if (bi != null) {
					try {
						strResult = tesseract.doOCR(bi);

						log.trace("[OCR] Tesseract 결과: {}", strResult);
					} catch (Exception e) {
						log.warn("[OCR] Tesseract OCR 실패(이진화)", e);
					}
				}
			}
			if (strResult == null)
				strResult = "";

			// Every space and newline is removed, e.g. "12 34\n" becomes "1234".
			String strTrim = strResult.replace(" ", "");
			strTrim = strTrim.replace("\n", "");

			log.trace("[OCR] Tesseract 정제 결과: {}", strTrim);

			result.add(strTrim);
		}

		return result;
	}
	//-----------------------------------------------------------------------------------------------------------------------

	private String process4Batched(BufferedImage bi) {
		if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
			log.warn("[OCR] Tesseract OCR 실패 - 이미지가 null 또는 크기 0");
			return "";
		}

		final Tesseract tesseract = initTesseract("eng", OCRTYPE.fullAuto);

		String strResult = "";

		try {
			// 이진화
			BufferedImage data = binarizeImage(bi);
			if (data != null) {
				// 업스케일(3배) & 색상 반전
				BufferedImage processed = upscaleAndInvert(data, 3); // scaleFactor=3 (3배 확대)
				// upscaleAndInvert returns null only for null input, so the fallback to data
				// applies only if that ever happens.
				strResult = tesseract.doOCR(processed != null ? processed : data);

				log.trace("tesseract binarized result = {}", strResult);
			}
		} catch (Exception e) {
			log.warn("OCR_Tesseract doOCR failed.", e);
		}
		if (strResult == null) 
			strResult = "";
		if (strResult.isBlank()) {
			try {
				strResult = tesseract.doOCR(bi); // 원본 이미지로 재시도

				log.trace("tesseract result = {}", strResult);
			} catch (Exception e) {
				log.warn("OCR_Tesseract doOCR (binarized) failed.", e);
			}
		}
		if (strResult == null) 
			strResult = "";

		// 줄바꿈 제거
		String strTrim = strResult.replace("\n", "");
		
		log.trace("tesseract trimmed result = {}", strTrim);

		return strTrim;
	}
	//-----------------------------------------------------------------------------------------------------------------------

	/** Debian/Ubuntu tesseract-ocr-eng 의 tessdata 위치. */
	static final String TESSDATA_PACKAGE = "/usr/share/tesseract-ocr/5/tessdata";

	/**
	 * Page segmentation modes follow Tesseract's numbering: 7 is a single text line, 8 a single
	 * word, and 3 fully automatic. Turning off the system and frequency word lists keeps
	 * dictionary words from steering the recognition of codes and numbers.
	 */
	private Tesseract initTesseract(String strLeng, OCRTYPE type) {
		Tesseract tesseract = new Tesseract();

		// tessdata는 실행 위치(user.dir) 아래에서 찾고, 없으면 설치된 패키지(tesseract-ocr-eng)의 것을 쓴다
		java.io.File tessdata = new java.io.File(System.getProperty("user.dir"), "tessdata");
		// A tessdata directory under the working directory takes precedence over the system
		// package path.
		if (!tessdata.isDirectory()) {
			tessdata = new java.io.File(TESSDATA_PACKAGE);
		}
		log.trace("[OCR] Tesseract 초기화 - tessdata 경로: {}", tessdata);
		tesseract.setDatapath(tessdata.getPath());
		tesseract.setLanguage(strLeng);

		final OCRTYPE inner = type;

		switch (inner) {
		case singleLine: // single_line
			tesseract.setPageSegMode(7);
			break;
		case singleWord:
			tesseract.setPageSegMode(8); // 'single_word'
			break;
		default:
			tesseract.setPageSegMode(3); // 'psm'
			break;

		}

		tesseract.setTessVariable("load_system_dawg", "F");
		tesseract.setTessVariable("load_freq_dawg", "F");

		return tesseract;
	}
	//-----------------------------------------------------------------------------------------------------------------------

	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {

		// One entry is added per input in order, with "" for any failure, so results line up with
		// the list.
		List<String> results = new ArrayList<>();

		Config cfg = Config.getInstance();
		for (BufferedImage captured : list) {
			try {
				BufferedImage preProcessed;

				if (Config.getInstance().getBoolean("mView/ocr/preprocess", false)) {
					preProcessed = preProcess(captured);
				} else {
					preProcessed = captured;
				}

				// This is null when the input is null or preprocessing produced null.
				if (preProcessed == null) {
					log.warn("[OCR] OCR 전처리 실패");
					results.add("");
					continue;
				}

				String strRecogText = process4Batched(preProcessed);

				if (strRecogText == null || strRecogText.isBlank()) {
					if (cfg.getBoolean("mView/ocr/storecapture", false))
						OCR_Base.storeCaptured("Tesseract(subimage)_doOCRBatched_OCRfailed", strRecogText, null, captured, preProcessed, binarizeImage(preProcessed));

					log.warn("[OCR] OCR 인식 실패");
					results.add("");
				} else {
					results.add(strRecogText);
				}
			} catch (Exception e) {
				log.warn("[OCR] batch OCR 처리 실패", e);
				results.add("");
			}
		}

		return results;
	}
	//-----------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean checkConnection() {
		// Recognition runs in-process through the Tesseract library, so there is no remote
		// endpoint to check and "local" stands in place of a URL.
		return true;
	}

	@Override
	public String geturl() {
		return "local";
	}
//-----------------------------------------------------------------------------------------------------------------------

	public enum OCRTYPE {
		/**
		 * Each value maps to a page segmentation mode in initTesseract: 7, 8, and 3 for any other
		 * value.
		 */
		singleLine, singleWord, fullAuto
	}
}
