package elbelor.ocr;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.jna.User32Extra;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BITDoctor OCR - 로컬 Windows API 기반 차트번호 추출
 * 
 * BITDoctor 프로그램의 Windows 컨트롤에서 직접 차트번호를 읽어옵니다.
 * 
 * <h3>특성</h3>
 * <ul>
 * <li>네트워크: 불필요 (로컬 Windows API)</li>
 * <li>전제조건: BITDoctor가 실행 중이어야 함</li>
 * </ul>
 * 
 * <h3>구현</h3>
 * 
 * ✅ 윈도우 검색 및 핸들 획득
 * ✅ EnumChildWindows를 이용한 하위 윈도우 열거
 * ✅ WM_GETTEXT로 EDIT 컨트롤에서 텍스트 읽기
 * ✅ 패턴 매칭으로 차트번호 식별
 * ✅ 필요시 fallback OCR로 전환 (선택적)
 * 
 * <h3>Config 기본값</h3>
 * 
 * <pre>
 * mView/ocr/bitdoctor/fallback = paddle  (BITDoctor 실패시)
 * mView/ocr/bitdoctor/useFallbackOnError = true
 * mView/ocr/bitdoctor/debug = false
 * mView/ocr/bitdoctor/chartNumberMinLength = 1
 * mView/ocr/bitdoctor/chartNumberMaxLength = 10
 * mView/ocr/bitdoctor/controlTopLimit = 200
 * </pre>
 * 
 * @see BITDoctorWindowHelper
 */
public class OCR_BITDoctor extends OCR_Base 
{
	private static final Logger log = LoggerFactory.getLogger(OCR_BITDoctor.class);
	
	private static final int WM_GETTEXT = 0x000D; // 텍스트 가져오기 메시지
	private static final int WM_GETTEXTLENGTH = 0x000E; // 텍스트 길이 가져오기 메시지
	
	@Override
	/**
	 * BITDoctor 윈도우에서 차트번호를 추출합니다
	 * 
	 * <b>구현 방식:</b>
	 * <ol>
	 *   <li>BITDoctor 윈도우 찾기 (findBitDoctorWindow)</li>
	 *   <li>자식 윈도우(컨트롤) 열거 (EnumChildWindows)</li>
	 *   <li>EDIT 컨트롤에서 텍스트 추출 (WM_GETTEXT)</li>
	 *   <li>패턴 매칭으로 차트번호 식별</li>
	 *   <li>실패시 fallback OCR 사용 (config: mView/ocr/bitdoctor/fallback)</li>
	 * </ol>
	 * 
	 * <b>Config:</b>
	 * <pre>
	 * mView/ocr/bitdoctor/debug = true          (상세 로그)
	 * mView/ocr/bitdoctor/fallback = paddle     (실패시 대체 OCR)
	 * mView/ocr/bitdoctor/useFallbackOnError = true
	 * mView/ocr/bitdoctor/chartNumberMinLength = 1
	 * mView/ocr/bitdoctor/chartNumberMaxLength = 10
	 * </pre>
	 * 
	 * @param user_id 사용자 ID
	 * @param source 전체 화면 영상 (fallback용)
	 * @param captured ROI 영상 리스트 (fallback용)
	 * @return {차트번호, DOB, 신체부위} 또는 fallback 결과, 실패시 null
	 */
	List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured)
	{
		long startTime = System.currentTimeMillis();
		Config cfg = Config.getInstance();
		boolean debugMode = cfg.getBoolean("mView/ocr/bitdoctor/debug", false);
		
		try {
			if (debugMode) {
				log.debug("[OCR] BITDoctor OCR 시작: user={}", user_id);
			} else {
				log.debug("[OCR] BITDoctor Windows API 차트번호 추출 시작: user={}", user_id);
			}
			
			// 1. BITDoctor 윈도우 찾기
			BITDoctorWindowHelper helper = BITDoctorWindowHelper.getInstance();
			WinDef.HWND bitdoctorWindow = helper.findBitDoctorWindow();
			
			if (bitdoctorWindow == null) {
				log.warn("[OCR] BITDoctor 윈도우를 찾을 수 없음 — BITDoctor가 실행 중인지 확인 필요");
				// The default is true, so fallback is used unless the key is set to false.
				if (Config.getInstance().getBoolean("mView/ocr/bitdoctor/useFallbackOnError", true)) {
					log.debug("[OCR] fallback OCR 시도 중...");
					return useFallbackOCRForSearch(user_id, source, captured);
				}
				return null;
			}
			
			if (debugMode) {
				log.debug("[OCR] BITDoctor 윈도우 발견: {}", bitdoctorWindow);
				logPatientInfoFromTitle(bitdoctorWindow);
			} else {
				log.debug("[OCR] BITDoctor 윈도우 발견: {}", bitdoctorWindow);
			}
			
			// 2. 윈도우 자식에서 차트번호 추출 (EDIT 컨트롤 기반, 300ms 간격으로 최대 3회 재조회)
			final WinDef.HWND target = bitdoctorWindow;
			// Makes up to four reads (the first plus CHART_RETRY_COUNT retries). When every read
			// is null, this waits about 3 × 300 = 900 ms before falling back.
			String chartNumber = retryUntilNonNull(
					() -> extractChartNumber(target), CHART_RETRY_COUNT, CHART_RETRY_INTERVAL_MS, Thread::sleep);
			
			// retryUntilNonNull returns null and sets the interrupt flag again when its sleep is
			// interrupted. This check keeps a cancelled search from starting a fallback OCR.
			if (chartNumber == null && Thread.currentThread().isInterrupted()) {
				log.debug("[OCR] BITDoctor 차트번호 재조회 중 취소됨 — fallback 생략");
				return null;
			}
			
			if (chartNumber == null) {
				log.warn("[OCR] BITDoctor 윈도우에서 유효한 차트번호를 찾지 못함 (재조회 {}회 포함)", CHART_RETRY_COUNT);
				if (Config.getInstance().getBoolean("mView/ocr/bitdoctor/useFallbackOnError", true)) {
					log.debug("[OCR] 차트번호 추출 실패 후 fallback OCR 시도 중...");
					return useFallbackOCRForSearch(user_id, source, captured);
				}
				return null;
			}
			
			long elapsedTime = System.currentTimeMillis() - startTime;
			log.debug("[OCR] BITDoctor 차트번호 추출 완료 ({}ms)", elapsedTime);

			String dob = null;
			String bodypart = null;

			if (cfg.getBoolean("mView/ocr/capturedob", false)) {
				dob = extractDOB(bitdoctorWindow);
				log.debug("[OCR] DOB 추출: {}", dob != null ? dob : "미발견");
			}
			if (cfg.getBoolean("mView/ocr/capturebodypart", false)) {
				bodypart = extractBodypart(bitdoctorWindow);
				log.debug("[OCR] 신체부위 추출: {}", bodypart != null ? bodypart : "미발견");
			}

			if (debugMode) {
				log.debug("[OCR] BITDoctor OCR 완료 ({}ms)", System.currentTimeMillis() - startTime);
			}

			// Always three entries, and dob and bodypart may be null. OCR_Base.doOCR4Search
			// rejects results whose size differs from the ROI image count, so this succeeds there
			// only with exactly three captured images.
			return Arrays.asList(new String[]{chartNumber, dob, bodypart});
			
		} catch (Exception e) {
			// Any exception in the steps above ends up here. When fallback is enabled, the
			// fallback engine gets the same inputs.
			log.error("[OCR] BITDoctor OCR 처리 실패: {}", user_id, e);
			
			if (Config.getInstance().getBoolean("mView/ocr/bitdoctor/useFallbackOnError", true)) {
				log.debug("[OCR] 오류 후 fallback OCR 시도 중...");
				return useFallbackOCRForSearch(user_id, source, captured);
			}
			return null;
		}
	}

	/**
	 * BITDoctor는 로컬 Windows API를 사용하므로 이미지 기반 batch OCR 미지원
	 */
	@Override
	List<String> doOCRBatched(String user_id, List<BufferedImage> list)
	{
		log.warn("[OCR] BITDoctor는 이미지 기반 batch OCR을 지원하지 않습니다. OCREngine 설정을 확인하세요.");
		return null;
	}

	@Override
	boolean checkConnection()
	{
		// BITDoctor가 Windows에서 실행 중이면 true
		boolean connected = BITDoctorWindowHelper.getInstance().isBitDoctorRunning();
		log.trace("[OCR] BITDoctor 연결 확인: {}", connected);
		return connected;
	}

	@Override
	String geturl()
	{
		return "local-windows-api://bitdoctor";
	}

	// ========== BITDoctor 전용 메서드 ==========

	/**
	 * 차트번호 재조회 최대 시도 횟수.
	 */
	static final int CHART_RETRY_COUNT = 3;

	/** 재조회 간 대기 시간 (ms). */
	static final long CHART_RETRY_INTERVAL_MS = 300L;

	/**
	 * {@code reader}를 반환값이 non-null일 때까지 최대 {@code retries}회 재시도한다
	 * (최초 1회 + 재시도 {@code retries}회). 최초 호출에서 non-null이
	 * 나오면 sleep 없이 즉시 반환한다.
	 *
	 * @param reader 값을 추출하는 함수 (실패 시 null 반환)
	 * @param retries 재시도 횟수 (최초 호출 제외)
	 * @param intervalMs 재시도 간 대기 시간 (ms)
	 * @param sleeper 대기 함수
	 * @return 성공한 값, 모두 null이면 null, sleep 중 인터럽트 시 null
	 */
	static <T> T retryUntilNonNull(Supplier<T> reader, int retries, long intervalMs, Sleeper sleeper) {
		// The first read happens without sleeping, so a value that is ready right away costs no
		// delay.
		T value = reader.get();
		for (int i = 0; value == null && i < retries; i++) {
			try {
				sleeper.sleep(intervalMs);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so the caller can tell a cancel apart from "not
				// found".
				Thread.currentThread().interrupt();
				return null;
			}
			value = reader.get();
			if (value != null)
				log.debug("[OCR] BITDoctor 차트번호 재조회 {}회째에 인식", i + 1);
		}
		return value;
	}

	/** {@link #retryUntilNonNull}의 대기 함수 (Thread::sleep과 호환). */
	@FunctionalInterface
	interface Sleeper {
		/**
		 * Thread::sleep matches this signature, and callers may pass any other wait.
		 */
		void sleep(long millis) throws InterruptedException;
	}

	/**
	 * BITDoctor 윈도우에서 차트번호 추출
	 * 
	 * <h3>추출 로직</h3>
	 * <ol>
	 * <li>부모 윈도우의 모든 자식 윈도우(컨트롤)를 열거</li>
	 * <li>각 EDIT 컨트롤의 텍스트 읽기</li>
	 * <li>차트번호 패턴 매칭 (숫자만, 기본 길이 1-10)</li>
	 * <li>위치 필터링 (기본 상단 200px 이내)</li>
	 * <li>최소 길이의 숫자열을 차트번호로 판단</li>
	 * </ol>
	 */
	public String extractChartNumber(WinDef.HWND parentWindow) {
		Config cfg = Config.getInstance();
        // Config is read on every call, so changed limits take effect on the next search.
        int minLength = cfg.getInt("mView/ocr/bitdoctor/chartNumberMinLength", 1);
        int maxLength = cfg.getInt("mView/ocr/bitdoctor/chartNumberMaxLength", 10);
		int topLimit = cfg.getInt("mView/ocr/bitdoctor/controlTopLimit", 200);
		WinDef.RECT parentRect = new WinDef.RECT();
		final int parentTop = User32Extra.INSTANCE.GetWindowRect(parentWindow, parentRect) ? parentRect.top : 0;
		
		
		// 수집된 숫자 컨트롤들
		List<String> editNumbers = new ArrayList<>();
		
		try {
			// 자식 윈도우 열거
			User32Extra.INSTANCE.EnumChildWindows(
				parentWindow, 
				(hwnd, data) -> {
					try {
						// 윈도우 클래스명 확인
						char[] className = new char[256];
						User32Extra.INSTANCE.GetClassName(hwnd, className, 256);
						// Native.toString stops at the first NUL, so the unused part of the
						// 256-char buffer is dropped.
						String classNameStr = Native.toString(className);
						
						// EDIT 컨트롤만 처리
						if (classNameStr.toUpperCase().contains("EDIT")) {
							// 텍스트 읽기
							String text = getWindowText(hwnd);
							
							// The whole text must be digits. With the defaults "\d{1,10}", "12345"
							// matches but "A12345" does not. If minLength is greater than
							// maxLength, the pattern is invalid and throws for every control. The
							// catch below absorbs this, so no candidate is collected.
							if (text != null && text.matches("\\d{" + minLength + "," + maxLength + "}")) {
								// 위치 확인
								WinDef.RECT rect = new WinDef.RECT();
								if (User32Extra.INSTANCE.GetWindowRect(hwnd, rect)) {
									// GetWindowRect gives screen coordinates, so the parent's top is
									// subtracted and topLimit is measured from the top of the
									// BITDoctor window.
									if (rect.top - parentTop < topLimit) {
										editNumbers.add(text);
										log.trace("[OCR] 차트번호 후보 발견: {} at ({}, {})", 
										         text, rect.left, rect.top);
									}
								} else {
									// If the rectangle cannot be read, the control is kept without
									// the position filter.
									editNumbers.add(text);  // 위치 확인 실패해도 추가
								}
							}
						}
					} catch (Exception e) {
						// A failure on one control is logged and enumeration still goes on to the
						// rest.
						log.trace("[OCR] 컨트롤 읽기 오류: ", e);
					}
					
					return true;  // 계속 열거
				},
				null
			);
			
		} catch (Exception e) {
			log.warn("[OCR] 자식 윈도우 열거 중 오류", e);
		}
		
		// 가장 짧은 후보를 차트번호로 반환하고, 후보가 없으면 null을 반환해
		// 호출측이 fallback OCR을 사용할 수 있게 한다.
		return editNumbers.stream()
			.min(Comparator.comparingInt(String::length))
			.orElse(null);
	}
	
	/**
	 * 윈도우의 텍스트 읽기 (WM_GETTEXT 메시지 사용)
	 */
	private String getWindowText(WinDef.HWND hwnd) {
		try {
			// 텍스트 길이 확인
			int length = User32Extra.INSTANCE.SendMessage(hwnd, WM_GETTEXTLENGTH, 0, 0);
			
			// Zero or 1024+ characters returns null. Callers treat null as "no candidate" or "no
			// title".
			if (length <= 0 || length >= 1024) {
				return null;  // 빈 텍스트 또는 너무 긴 텍스트 건너뜀
			}
			
			// 텍스트 읽기
			char[] buffer = new char[length + 1];
			// wParam is the buffer size including the terminating NUL. For example, length 7 gives
			// an 8-char buffer.
			User32Extra.INSTANCE.SendMessage(hwnd, WM_GETTEXT, buffer.length, buffer);
			
			// Trimming lets text such as " 12345 " still pass the all-digits check.
			return Native.toString(buffer).trim();
			
		} catch (Exception e) {
			log.trace("[OCR] 윈도우 텍스트 가져오기 실패: ", e);
			return null;
		}
	}
	
	/**
	 * BITDoctor 윈도우 제목에서 생년월일(DOB) 추출
	 * 
	 * <p>패턴: <code>(\d{6})[-]?\d{7}</code> 에서 앞 6자리(yyMMdd 형식) 추출
	 * 
	 * @param parentWindow BITDoctor 윈도우 핸들
	 * @return DOB (yyMMdd 형식) 또는 null
	 */
	private String extractDOB(WinDef.HWND parentWindow) {
		boolean debugMode = Config.getInstance().getBoolean("mView/ocr/bitdoctor/debug", false);
		
		// WM_GETTEXT on the top-level window returns its title bar text.
		String windowTitle = getWindowText(parentWindow);
		if (null == windowTitle || windowTitle.isEmpty()) {
			return null;
		}
		
		// 패턴: 6자리 숫자-7자리 숫자 검색 (DOB-개인번호, '-' 생략 가능)
		java.util.regex.Pattern idPattern = java.util.regex.Pattern.compile("(\\d{6})[-]?\\d{7}");
		// find() takes the first match. "123456-1234567" and "1234561234567" both yield "123456".
		// A longer run of digits yields its first six.
		java.util.regex.Matcher matcher = idPattern.matcher(windowTitle);
		
		if (matcher.find()) {
			String dob = matcher.group(1);  // 앞 6자리: yyMMdd 형식
			if (debugMode) {
				log.debug("[OCR] 윈도우 제목에서 DOB 추출 완료");
			}
			return dob;
		}
		
		return null;
	}

	/**
	 * DOB and body part slots stay null unless capture is enabled and a value is found.
	 */
	private String extractBodypart(WinDef.HWND parentWindow) {
		// Body part extraction is not supported; always returns null.
		return null;
	}
	
	/**
	 * 윈도우 제목에서 환자 정보 로그 기록 (디버그용)
	 */
	private void logPatientInfoFromTitle(WinDef.HWND parentWindow) {
		BITDoctorWindowHelper helper = BITDoctorWindowHelper.getInstance();
		String windowTitle = helper.getWindowText(parentWindow);
		
		if (null == windowTitle) {
			return;
		}
		
		String patientName = helper.extractPatientName(windowTitle);
		String phone = helper.extractPhone(windowTitle);
		
		if (patientName != null || phone != null) {
			// Only the presence of patient data is logged, never the values.
			log.debug("[OCR] BITDoctor 윈도우 제목에서 환자 정보 감지됨");
		}
	}

	// ========== Fallback OCR 사용 ==========
	
	/**
	 * 검색용 영상 기반 fallback OCR 호출
	 * 
	 * <b>설정 항목:</b>
	 * <pre>
	 * mView/ocr/bitdoctor/fallback          = paddle  (사용할 fallback OCR 엔진)
	 * mView/ocr/bitdoctor/useFallbackOnError = true   (true: 실패/오류 시 fallback 사용, false: 사용 안 함)
	 * </pre>
	 * 
	 * @param user_id 사용자 ID
	 * @param source 전체 화면 영상
	 * @param captured Search용 ROI 영상 리스트
	 * @return fallback OCR 결과, 실패시 null
	 */
	private List<String> useFallbackOCRForSearch(String user_id, BufferedImage source, List<BufferedImage> captured)
	{
		String fallbackType = Config.getInstance().getString("mView/ocr/bitdoctor/fallback", "paddle");
		log.debug("[OCR] Search fallback OCR 사용: {}", fallbackType);

		// An unresolvable type name, or an engine that is not in ocrlist, leaves fallbackOcr null,
		// and the search returns null.
		DicomEnums.OCRType type = OcrRules.resolveFallbackType(fallbackType);
		OCR_Base fallbackOcr = (type == null) ? null : OCREngine.ocrlist.get(type);

		if (fallbackOcr != null)
			return fallbackOcr.doOCR4Search_Process(user_id, source, captured);

		return null;
	}
}
