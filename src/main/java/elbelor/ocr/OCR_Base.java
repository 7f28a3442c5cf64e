package elbelor.ocr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.etc.Triple;
import elbelor.img.ImgProc;
import elbelor.util.system.FileUtil;
import elbelor.util.system.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OCR_Base 
{
	static Logger log = LoggerFactory.getLogger(OCR_Base.class);
	/**
	 * volatile so a flag set on one thread is seen by the others without locking.
	 */
	static volatile boolean enginesCreated = false;
	
	public static boolean isEngineCreated()
	{
		return enginesCreated;
	}

	static void storeCaptured(String prefix, String strRecogText, BufferedImage source, BufferedImage captured, BufferedImage preProcessed, BufferedImage binarized)
	{
		try {
		String storedir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + File.separator + "OcrCapture"; 
		// The name has one-second resolution. Two captures in the same second with the same prefix
		// and text overwrite each other.
		String curdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")); 

		String pre = SysUtil.validPathname(prefix);
		String ocr = SysUtil.validPathname(strRecogText);

		File theDir = new File(storedir); 
		theDir.mkdirs();
		
		if (source != null) { 
			String storeFile = storedir + File.separator + curdate + "_" + pre + "_" + ocr + "_source.jpg"; 
			ImgProc.save(source, storeFile); 
		} 
		
		if (captured != null) { 
			String storeFile = storedir + File.separator + curdate + "_" + pre + "_" + ocr + "_captured.png"; 
			ImgProc.save(captured, storeFile); 
		} 
		
		if (binarized != null) { 
			String storeFile = storedir + File.separator + curdate + "_" + pre + "_" + ocr + "_binarized.png"; 
			ImgProc.save(binarized, storeFile); 
		} 
		
		// The preprocessed image is saved only when preprocessing is enabled in config.
		if (Config.getInstance().getBoolean("mView/ocr/preprocess", false) && preProcessed != null) {

			String storeFile = storedir + File.separator + curdate + "_" + pre + "_" + ocr + "_preprocessed.png"; 
			ImgProc.save(preProcessed, storeFile); 
		} 

		// Pruning runs on every call, even when no image was passed.
		FileUtil.removeOldDateFiles(storedir + File.separator, 30);  
		} catch (Exception e) {
			// Storage errors are logged only and never reach the caller.
			log.warn("[OCR] 캡처 저장 실패", e);
		}
	}

	static String trimString(String org)
	{
		// Each wrapper is removed at most once, brackets before quotes. "[\"123\"]" becomes "123",
		// but "\"[123]\"" becomes "[123]".
		String result = org.strip();
		if (result.startsWith("[")) result = result.substring(1);
		if (result.endsWith("]"))   result = result.substring(0, result.length()-1);
		if (result.startsWith("\"")) result = result.substring(1);
		if (result.endsWith("\""))   result = result.substring(0, result.length()-1); 
		return result;
	}

	/**
	 * 화면 영상을 OCR하여 검색을 위한 차트번호, DOB, 신체부위를 추출
	 * <br>
	 * 
	 * <b>처리 흐름:</b>
	 * <ol>
	 *   <li>입력 캡처(전체 화면, ROI 영상 리스트) 검증</li>
	 *   <li>엔진별 구현(doOCR4Search_Process)으로 OCR 수행</li>
	 *   <li>OCR 결과 개수가 ROI 영상 개수와 같은지 검증</li>
	 *   <li>첫 번째 결과(차트번호)를 Config "mView/search/patientid"에 저장</li>
	 *   <li>결과를 OCRargument로 반환</li>
	 * </ol>
	 * 
	 * <br>
	 * 
	 * @param type     OCR 엔진 타입
	 * @param user_id  사용자 ID
	 * @param captured Triple 형식 화면 캡처 (전체 화면 + 추출 영상 리스트)
	 * 
	 * @return OCRargument (먼저 추출된 차트번호, DOB, 신체부위 정보 포함)<br>
	 *         실패시 null
	 */
	public OCREngine.OCRargument doOCR4Search(DicomEnums.OCRType type, String user_id, Triple<BufferedImage, String, List<BufferedImage>> captured)
	{
		Config cfg = Config.getInstance();
		try {
			// Extract ROI images from input Triple
			if (captured == null || captured.getFirst() == null || captured.getThird() == null || captured.getThird().isEmpty()) {
				log.warn("[OCR] OCR용 화면 캡처 실패");
				return null;
			}

			List<BufferedImage> capturedImages = captured.getThird();
			BufferedImage source = captured.getFirst();

			// Delegate actual captured-based OCR to engine-specific implementation
			List<String> strRecogText = doOCR4Search_Process(user_id, source, capturedImages);

			if (strRecogText == null || strRecogText.isEmpty()) {
				log.warn("[OCR] OCR 검색 실패");
				return null;
			}

			// Validate result count matches ROI image count
			if (strRecogText.size() != capturedImages.size()) {
				log.warn("[OCR] OCR 결과 개수가 이미지 개수와 불일치");
				return null;
			}
			
			log.trace("[OCR] {} OCR 결과 수신 ({}건)", type.toString(), strRecogText.size());

			String lastPid = strRecogText.getFirst();
			// Config is written on the FX thread: saved immediately when already on it, otherwise
			// queued with an asynchronous save that may finish after this method returns.
			if (lastPid != null && !lastPid.isBlank() && Platform.isFxApplicationThread()) {
				cfg.setString("mView/search/patientid", lastPid);
				cfg.Save(null);
			} else if (lastPid != null && !lastPid.isBlank()) {
				Platform.runLater(() -> {
					cfg.setString("mView/search/patientid", lastPid);
					cfg.SaveAsync();
				});
			}

			return OCREngine.OCRargument.from(type, strRecogText);
			
		} catch (Exception e) {
			log.warn("[OCR] OCR 검색 처리 실패", e);
			return null;
		}
	}

	abstract List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured);

	abstract List<String> doOCRBatched(String user_id, List<BufferedImage> slist);

	abstract boolean checkConnection();

	abstract String geturl();
}
