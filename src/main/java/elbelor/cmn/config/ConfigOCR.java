package elbelor.cmn.config;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Rectangle2D;

import elbelor.cmn.Config;

/**
 * OCR 설정 관리 클래스
 * mView/ocr/* 설정 관리
 * ConfigBase를 상속받아 Config 사용
 * BITDoctor OCR 설정 포함
 */
public class ConfigOCR extends ConfigBase {
	
	// OCR 기본 타입 설정
	private static final String KEY_TYPE = "mView/ocr/type";
	private static final String KEY_NUMBER_ONLY = "mView/ocr/numberonly";
	private static final String KEY_PREPROCESS = "mView/ocr/preprocess";
	private static final String KEY_STORE_CAPTURE = "mView/ocr/storecapture";
	private static final String KEY_CAPTURE_DOB = "mView/ocr/capturedob";
	private static final String KEY_CAPTURE_BODYPART = "mView/ocr/capturebodypart";
	private static final String KEY_WATCH_INTERVAL = "mView/ocr/watch/interval";
	
	// 캡처 영역 설정
	private static final String KEY_CAPTURE_PID_X = "mView/ocr/capture/pid/x";
	private static final String KEY_CAPTURE_PID_Y = "mView/ocr/capture/pid/y";
	private static final String KEY_CAPTURE_PID_W = "mView/ocr/capture/pid/w";
	private static final String KEY_CAPTURE_PID_H = "mView/ocr/capture/pid/h";
	private static final String KEY_CAPTURE_PID_TARGET_PROGRAM = "mView/ocr/capture/pid/targetprogram";
	private static final String KEY_CAPTURE_PID_TARGET_PROCESS = "mView/ocr/capture/pid/targetprocess";
	private static final String KEY_CAPTURE_DOB_X = "mView/ocr/capture/dob/x";
	private static final String KEY_CAPTURE_DOB_Y = "mView/ocr/capture/dob/y";
	private static final String KEY_CAPTURE_DOB_W = "mView/ocr/capture/dob/w";
	private static final String KEY_CAPTURE_DOB_H = "mView/ocr/capture/dob/h";
	private static final String KEY_CAPTURE_BODYPART_X = "mView/ocr/capture/bodypart/x";
	private static final String KEY_CAPTURE_BODYPART_Y = "mView/ocr/capture/bodypart/y";
	private static final String KEY_CAPTURE_BODYPART_W = "mView/ocr/capture/bodypart/w";
	private static final String KEY_CAPTURE_BODYPART_H = "mView/ocr/capture/bodypart/h";
	
	// BITDoctor 전용 설정
	private static final String KEY_BITDOCTOR_FALLBACK = "mView/ocr/bitdoctor/fallback";
	private static final String KEY_BITDOCTOR_USE_FALLBACK_ON_ERROR = "mView/ocr/bitdoctor/useFallbackOnError";
	private static final String KEY_BITDOCTOR_CHART_NUMBER_MIN_LENGTH = "mView/ocr/bitdoctor/chartNumberMinLength";
	private static final String KEY_BITDOCTOR_CHART_NUMBER_MAX_LENGTH = "mView/ocr/bitdoctor/chartNumberMaxLength";
	private static final String KEY_BITDOCTOR_CHART_NUMBER_MIN = "mView/ocr/bitdoctor/chartNumberMin";
	private static final String KEY_BITDOCTOR_CHART_NUMBER_MAX = "mView/ocr/bitdoctor/chartNumberMax";
	private static final String KEY_BITDOCTOR_CONTROL_TOP_LIMIT = "mView/ocr/bitdoctor/controlTopLimit";
	
	// 화이트리스트 설정
	private static final String KEY_WHITELIST = "mView/ocr/whitelist";
	private static final String KEY_WHITELIST_ENABLED = "mView/ocr/whitelist/enabled";
	
	// 기본값
	private static final String DEFAULT_TYPE = "tesseract";
	/**
	 * The watch interval is in milliseconds, so 2000 is two seconds. setWatchInterval stores any
	 * int as given.
	 */
	private static final int DEFAULT_WATCH_INTERVAL = 2000;
	private static final int DEFAULT_CAPTURE_X = 0;
	private static final int DEFAULT_CAPTURE_Y = 0;
	/**
	 * The default area spans 0,0 at 1920 by 1080, and the PID, DOB and body part areas all share
	 * it until each is stored.
	 */
	private static final int DEFAULT_CAPTURE_WIDTH = 1920;
	private static final int DEFAULT_CAPTURE_HEIGHT = 1080;
	
	// BITDoctor 기본값
	private static final String DEFAULT_BITDOCTOR_FALLBACK = "paddle";
	private static final int DEFAULT_CHART_NUMBER_MIN_LENGTH = 5;
	private static final int DEFAULT_CHART_NUMBER_MAX_LENGTH = 7;
	/**
	 * These defaults agree with the digit limits: 10000 is the smallest 5-digit number and 9999999
	 * is the largest 7-digit one. Each setter stores its limit alone, so nothing keeps a minimum
	 * at or below its maximum.
	 */
	private static final int DEFAULT_CHART_NUMBER_MIN = 10000;
	private static final int DEFAULT_CHART_NUMBER_MAX = 9999999;
	private static final int DEFAULT_CONTROL_TOP_LIMIT = 200;
	
	public ConfigOCR(Config config) {
		super(config);
	}

	/**
	 * OCR 타입 반환
	 * @return OCR 타입
	 */
	public String getType() {
		return getString(KEY_TYPE, DEFAULT_TYPE);
	}
	
	/**
	 * OCR 타입 설정
	 * @param type OCR 타입
	 * @return 설정 성공 여부
	 */
	public boolean setType(String type) {
		// Any string is stored as given; isOcrEnabled and the engine checks below decide what it
		// means.
		return setString(KEY_TYPE, type);
	}
	
	/**
	 * 숫자만 인식할지 여부 반환
	 * @return 숫자만 인식 여부
	 */
	public boolean isNumberOnly() {
		// Number-only and preprocessing default to true when the key is absent, while storing
		// captures and capturing DOB and body part default to false.
		return getBoolean(KEY_NUMBER_ONLY, true);
	}
	
	/**
	 * 숫자만 인식 설정
	 * @param numberOnly 숫자만 인식 여부
	 * @return 설정 성공 여부
	 */
	public boolean setNumberOnly(boolean numberOnly) {
		return setBoolean(KEY_NUMBER_ONLY, numberOnly);
	}
	
	/**
	 * 이미지 전처리 여부 반환
	 * @return 전처리 수행 여부
	 */
	public boolean isPreprocess() {
		return getBoolean(KEY_PREPROCESS, true);
	}
	
	/**
	 * 이미지 전처리 설정
	 * @param preprocess 전처리 수행 여부
	 * @return 설정 성공 여부
	 */
	public boolean setPreprocess(boolean preprocess) {
		return setBoolean(KEY_PREPROCESS, preprocess);
	}

	/**
	 * 캡처한 이미지 저장 여부 반환
	 * @return 캡처 이미지 저장 여부
	 */
	public boolean isStoreCapture() {
		return getBoolean(KEY_STORE_CAPTURE, false);
	}
	
	/**
	 * 캡처한 이미지 저장 설정
	 * @param storeCapture 캡처 이미지 저장 여부
	 * @return 설정 성공 여부
	 */
	public boolean setStoreCapture(boolean storeCapture) {
		return setBoolean(KEY_STORE_CAPTURE, storeCapture);
	}
	
	/**
	 * 생년월일 캡처 여부 반환
	 * @return 생년월일 캡처 여부
	 */
	public boolean isCaptureDob() {
		return getBoolean(KEY_CAPTURE_DOB, false);
	}
	
	/**
	 * 생년월일 캡처 설정
	 * @param captureDob 생년월일 캡처 여부
	 * @return 설정 성공 여부
	 */
	public boolean setCaptureDob(boolean captureDob) {
		return setBoolean(KEY_CAPTURE_DOB, captureDob);
	}

	/**
	 * 신체부위 캡처 여부 반환
	 * @return 신체부위 캡처 여부
	 */
	public boolean isCaptureBodypart() {
		return getBoolean(KEY_CAPTURE_BODYPART, false);
	}
	
	/**
	 * 신체부위 캡처 설정
	 * @param captureBodypart 신체부위 캡처 여부
	 * @return 설정 성공 여부
	 */
	public boolean setCaptureBodypart(boolean captureBodypart) {
		return setBoolean(KEY_CAPTURE_BODYPART, captureBodypart);
	}

	/**
	 * 화면 감시 간격 반환 (ms)
	 * @return 감시 간격 (밀리초)
	 */
	public int getWatchInterval() {
		return getInt(KEY_WATCH_INTERVAL, DEFAULT_WATCH_INTERVAL);
	}
	
	/**
	 * 화면 감시 간격 설정
	 * @param interval 감시 간격 (밀리초)
	 * @return 설정 성공 여부
	 */
	public boolean setWatchInterval(int interval) {
		return setInt(KEY_WATCH_INTERVAL, interval);
	}

	/**
	 * PID 캡처 영역 반환
	 * @return PID 캡처 영역
	 */
	public Rectangle2D getAreaPatientID() {
		// Each missing key falls back on its own, so an area with only x and y stored reads back
		// as that corner with the full 1920 by 1080 default size.
		int x = getInt(KEY_CAPTURE_PID_X, DEFAULT_CAPTURE_X);
		int y = getInt(KEY_CAPTURE_PID_Y, DEFAULT_CAPTURE_Y);
		int w = getInt(KEY_CAPTURE_PID_W, DEFAULT_CAPTURE_WIDTH);
		int h = getInt(KEY_CAPTURE_PID_H, DEFAULT_CAPTURE_HEIGHT);
		
		log.trace("[OCR] PID 캡처 영역 조회: x{},y{} ~ w{},h{}", x, y, w, h);
		return new Rectangle2D(x, y, w, h);
	}
	
	/**
	 * PID 캡처 영역 설정
	 * @param rc PID 캡처 영역
	 * @return 설정 성공 여부
	 */
	public boolean setAreaPatientID(Rectangle2D rc) {
        // A zero or negative width or height is rejected before anything is written, so the stored
        // area keeps its previous values. X and Y are not checked and may be negative.
        if (rc.getWidth() <= 0 || rc.getHeight() <= 0) {
            log.warn("[OCR] PID 캡처 영역 유효하지 않음: width={}, height={}", rc.getWidth(), rc.getHeight());
            return false;
        }
        
		// The casts truncate toward zero, so a rectangle at 10.7,20.2 sized 300.9 by 40.5 is
		// stored as 10,20 and 300 by 40. The four values are written one key at a time and their
		// results are not checked; the method returns true once the size check passes.
		setInt(KEY_CAPTURE_PID_X, (int)rc.getMinX());
		setInt(KEY_CAPTURE_PID_Y, (int)rc.getMinY());
		setInt(KEY_CAPTURE_PID_W, (int)rc.getWidth());
		setInt(KEY_CAPTURE_PID_H, (int)rc.getHeight());
		
		log.debug("[OCR] PID 캡처 영역 설정: x{},y{} ~ w{},h{}", 
				(int)rc.getMinX(), (int)rc.getMinY(), (int)rc.getWidth(), (int)rc.getHeight());
		return true;
	}

	/**
	 * 캡처 대상 프로그램 반환
	 * @return 대상 프로그램
	 */
	public String getCaptureTargetProgram() {
		return getString(KEY_CAPTURE_PID_TARGET_PROGRAM, "");
	}
	
	/**
	 * 캡처 대상 프로그램 설정
	 * @param program 대상 프로그램
	 * @return 설정 성공 여부
	 */
	public boolean setCaptureTargetProgram(String program) {
		return setString(KEY_CAPTURE_PID_TARGET_PROGRAM, program);
	}

	/**
	 * 캡처 대상 프로세스 반환
	 * @return 대상 프로세스
	 */
	public String getCaptureTargetProcess() {
		return getString(KEY_CAPTURE_PID_TARGET_PROCESS, "");
	}
	
	/**
	 * 캡처 대상 프로세스 설정
	 * @param process 대상 프로세스
	 * @return 설정 성공 여부
	 */
	public boolean setCaptureTargetProcess(String process) {
		return setString(KEY_CAPTURE_PID_TARGET_PROCESS, process);
	}

    /**
     * 환자 생년월일 캡처 영역 반환
     * @return 환자 생년월일 캡처 영역
     */
    public Rectangle2D getAreaPatientDOB() {
		int x = getInt(KEY_CAPTURE_DOB_X, DEFAULT_CAPTURE_X);
		int y = getInt(KEY_CAPTURE_DOB_Y, DEFAULT_CAPTURE_Y);
		int w = getInt(KEY_CAPTURE_DOB_W, DEFAULT_CAPTURE_WIDTH);
		int h = getInt(KEY_CAPTURE_DOB_H, DEFAULT_CAPTURE_HEIGHT);
		
		log.debug("[OCR] PatientDOB 캡처 영역 조회: x{},y{} ~ w{},h{}", x, y, w, h);
		return new Rectangle2D(x, y, w, h);
    }

    /**
     * 환자 생년월일 캡처 영역 설정
     * @param rc 환자 생년월일 캡처 영역
     * @return 설정 성공 여부
     */
    public boolean setAreaPatientDOB(Rectangle2D rc) {
        // Same rule as the PID area: a non-positive width or height returns false and leaves the
        // stored values untouched.
        if (rc.getWidth() <= 0 || rc.getHeight() <= 0) {
            log.warn("[OCR] PatientDOB 캡처 영역 유효하지 않음: width={}, height={}", rc.getWidth(), rc.getHeight());
            return false;
        }
        
        // Fractions are truncated by the int casts, as in setAreaPatientID.
        setInt(KEY_CAPTURE_DOB_X, (int)rc.getMinX());
        setInt(KEY_CAPTURE_DOB_Y, (int)rc.getMinY());
        setInt(KEY_CAPTURE_DOB_W, (int)rc.getWidth());
        setInt(KEY_CAPTURE_DOB_H, (int)rc.getHeight());
		
		log.debug("[OCR] PatientDOB 캡처 영역 설정: x{},y{} ~ w{},h{}", 
				(int)rc.getMinX(), (int)rc.getMinY(), (int)rc.getWidth(), (int)rc.getHeight());
		return true;
    }

    /**
     * 신체부위 캡처 영역 반환
     * @return 신체부위 캡처 영역
     */
    public Rectangle2D getAreaBodypart() {
		int x = getInt(KEY_CAPTURE_BODYPART_X, DEFAULT_CAPTURE_X);
		int y = getInt(KEY_CAPTURE_BODYPART_Y, DEFAULT_CAPTURE_Y);
		int w = getInt(KEY_CAPTURE_BODYPART_W, DEFAULT_CAPTURE_WIDTH);
		int h = getInt(KEY_CAPTURE_BODYPART_H, DEFAULT_CAPTURE_HEIGHT);
		
		log.debug("[OCR] Bodypart 캡처 영역 조회: x{},y{} ~ w{},h{}", x, y, w, h);
		return new Rectangle2D(x, y, w, h);
    }

    /**
     * 신체부위 캡처 영역 설정
     * @param rc 신체부위 캡처 영역
     * @return 설정 성공 여부
     */
    public boolean setAreaBodypart(Rectangle2D rc) {
        // Same rule as the PID area: a non-positive width or height returns false and writes
        // nothing.
        if (rc.getWidth() <= 0 || rc.getHeight() <= 0) {
            log.warn("[OCR] Bodypart 캡처 영역 유효하지 않음: width={}, height={}", rc.getWidth(), rc.getHeight());
            return false;
        }
        
        // Fractions are truncated by the int casts, as in setAreaPatientID.
        setInt(KEY_CAPTURE_BODYPART_X, (int)rc.getMinX());
        setInt(KEY_CAPTURE_BODYPART_Y, (int)rc.getMinY());
        setInt(KEY_CAPTURE_BODYPART_W, (int)rc.getWidth());
        setInt(KEY_CAPTURE_BODYPART_H, (int)rc.getHeight());
		
		log.debug("[OCR] Bodypart 캡처 영역 설정: x{},y{} ~ w{},h{}", 
				(int)rc.getMinX(), (int)rc.getMinY(), (int)rc.getWidth(), (int)rc.getHeight());
        return true;
    }

    // ========== BITDoctor 전용 설정 ==========
    
    /**
     * BITDoctor 폴백 OCR 타입 반환
     * @return 폴백 OCR 타입
     */
    public String getBitdoctorFallback() {
        return getString(KEY_BITDOCTOR_FALLBACK, DEFAULT_BITDOCTOR_FALLBACK);
    }
    
    /**
     * BITDoctor 폴백 OCR 타입 설정
     * @param fallback 폴백 OCR 타입
     * @return 설정 성공 여부
     */
    public boolean setBitdoctorFallback(String fallback) {
        return setString(KEY_BITDOCTOR_FALLBACK, fallback);
    }
    
    /**
     * BITDoctor 오류 시 폴백 사용 여부 반환
     * @return 폴백 사용 여부
     */
    public boolean isBitdoctorUseFallbackOnError() {
        return getBoolean(KEY_BITDOCTOR_USE_FALLBACK_ON_ERROR, true);
    }
    
    /**
     * BITDoctor 오류 시 폴백 사용 설정
     * @param useFallback 폴백 사용 여부
     * @return 설정 성공 여부
     */
    public boolean setBitdoctorUseFallbackOnError(boolean useFallback) {
        return setBoolean(KEY_BITDOCTOR_USE_FALLBACK_ON_ERROR, useFallback);
    }
    
    /**
     * BITDoctor 차트번호 최소 자릿수 반환
     * @return 최소 자릿수
     */
    public int getBitdoctorChartNumberMinLength() {
        return getInt(KEY_BITDOCTOR_CHART_NUMBER_MIN_LENGTH, DEFAULT_CHART_NUMBER_MIN_LENGTH);
    }
    
    /**
     * BITDoctor 차트번호 최소 자릿수 설정
     * @param minLength 최소 자릿수
     * @return 설정 성공 여부
     */
    public boolean setBitdoctorChartNumberMinLength(int minLength) {
        return setInt(KEY_BITDOCTOR_CHART_NUMBER_MIN_LENGTH, minLength);
    }
    
    /**
     * BITDoctor 차트번호 최대 자릿수 반환
     * @return 최대 자릿수
     */
    public int getBitdoctorChartNumberMaxLength() {
        return getInt(KEY_BITDOCTOR_CHART_NUMBER_MAX_LENGTH, DEFAULT_CHART_NUMBER_MAX_LENGTH);
    }
    
    /**
     * BITDoctor 차트번호 최대 자릿수 설정
     * @param maxLength 최대 자릿수
     * @return 설정 성공 여부
     */
    public boolean setBitdoctorChartNumberMaxLength(int maxLength) {
        return setInt(KEY_BITDOCTOR_CHART_NUMBER_MAX_LENGTH, maxLength);
    }
    
    /**
     * BITDoctor 차트번호 최소값 반환
     * @return 최소값
     */
    public int getBitdoctorChartNumberMin() {
        return getInt(KEY_BITDOCTOR_CHART_NUMBER_MIN, DEFAULT_CHART_NUMBER_MIN);
    }
    
    /**
     * BITDoctor 차트번호 최소값 설정
     * @param min 최소값
     * @return 설정 성공 여부
     */
    public boolean setBitdoctorChartNumberMin(int min) {
        return setInt(KEY_BITDOCTOR_CHART_NUMBER_MIN, min);
    }
    
    /**
     * BITDoctor 차트번호 최대값 반환
     * @return 최대값
     */
    public int getBitdoctorChartNumberMax() {
        return getInt(KEY_BITDOCTOR_CHART_NUMBER_MAX, DEFAULT_CHART_NUMBER_MAX);
    }
    
    /**
     * BITDoctor 차트번호 최대값 설정
     * @param max 최대값
     * @return 설정 성공 여부
     */
    public boolean setBitdoctorChartNumberMax(int max) {
        return setInt(KEY_BITDOCTOR_CHART_NUMBER_MAX, max);
    }
    
    /**
     * BITDoctor 컨트롤 영역 상단 제한 반환
     * @return 상단 제한 픽셀
     */
    public int getBitdoctorControlTopLimit() {
        return getInt(KEY_BITDOCTOR_CONTROL_TOP_LIMIT, DEFAULT_CONTROL_TOP_LIMIT);
    }
    
    /**
     * BITDoctor 컨트롤 영역 상단 제한 설정
     * @param topLimit 상단 제한 픽셀
     * @return 설정 성공 여부
     */
    public boolean setBitdoctorControlTopLimit(int topLimit) {
        return setInt(KEY_BITDOCTOR_CONTROL_TOP_LIMIT, topLimit);
    }
    
    // ========== 화이트리스트 설정 ==========
    
    /**
     * 화이트리스트된 프로세스 목록 반환
     * @return 화이트리스트된 프로세스 목록
     */
    public List<String> getWhitelist() {
        // The whitelist is stored as one comma-separated string. Entries are trimmed and blanks
        // are dropped, so " a.exe, ,b.exe " reads back as [a.exe, b.exe]. A name containing a
        // comma comes back as two entries.
        String whitelistStr = getString(KEY_WHITELIST, "");
        if (whitelistStr.isEmpty()) {
            return new ArrayList<String>();
        }
        // A fresh list is built on every call, so callers may change it without affecting the
        // stored value until they pass it to setWhitelist.
        List<String> result = new ArrayList<>();
        for (String item : whitelistStr.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
    
    /**
     * 화이트리스트 설정
     * @param whitelist 화이트리스트 프로세스 목록
     * @return 설정 성공 여부
     */
    public boolean setWhitelist(List<String> whitelist) {
        // Entries are joined as given, without trimming. An empty list stores an empty string,
        // which reads back as an empty list.
        return setString(KEY_WHITELIST, String.join(",", whitelist));
    }
    
    /**
     * 화이트리스트 사용 여부 반환
     * @return 화이트리스트 사용 여부
     */
    public boolean isWhitelistEnabled() {
        return getBoolean(KEY_WHITELIST_ENABLED, false);
    }
    
    /**
     * 화이트리스트 사용 설정
     * @param enabled 화이트리스트 사용 여부
     * @return 설정 성공 여부
     */
    public boolean setWhitelistEnabled(boolean enabled) {
        return setBoolean(KEY_WHITELIST_ENABLED, enabled);
    }
    
    /**
     * 화이트리스트에 프로세스 추가
     * @param processName 프로세스 이름
     * @return 추가 성공 여부
     */
    public boolean addToWhitelist(String processName) {
        // Matching is exact and case-sensitive against the trimmed stored entries. A name already
        // present returns true without writing, so duplicates are never added here.
        List<String> whitelist = getWhitelist();
        if (!whitelist.contains(processName)) {
            whitelist.add(processName);
            return setWhitelist(whitelist);
        }
        return true;
    }
    
    /**
     * 화이트리스트에서 프로세스 제거
     * @param processName 프로세스 이름
     * @return 제거 성공 여부
     */
    public boolean removeFromWhitelist(String processName) {
        List<String> whitelist = getWhitelist();
        // List.remove drops only the first match. An absent name returns true without writing.
        if (whitelist.remove(processName)) {
            return setWhitelist(whitelist);
        }
        return true;
    }
    
    /**
     * 프로세스가 화이트리스트에 포함되어 있는지 확인
     * @param processName 프로세스 이름
     * @return 화이트리스트 포함 여부
     */
    public boolean isWhitelisted(String processName) {
        // This reads the stored string on every call and does not consult isWhitelistEnabled, so
        // callers check that flag themselves.
        List<String> whitelist = getWhitelist();
        return whitelist.contains(processName);
    }
    
    // ========== 유틸리티 메서드 ==========
    
    /**
     * OCR 활성화 상태 확인
     * @return OCR 활성화 여부
     */
    public boolean isOcrEnabled() {
        String type = getType();
        // Null, empty or "none" in any letter case means OCR is off. Any other value, including
        // the "tesseract" default, means it is on.
        return type != null && !type.isEmpty() && !"none".equalsIgnoreCase(type);
    }
    
    /**
     * BITDoctor OCR 사용 여부 확인
     * @return BITDoctor OCR 사용 여부
     */
    public boolean isBitdoctorEnabled() {
        String type = getType();
        // This is a case-insensitive substring match, so any type containing the word counts. A
        // type containing both this word and "tesseract" makes both engine checks true.
        return type != null && type.toLowerCase().contains("bitdoctor");
    }
    
    /**
     * Tesseract OCR 사용 여부 확인
     * @return Tesseract OCR 사용 여부
     */
    public boolean isTesseractEnabled() {
        String type = getType();
        return type != null && type.toLowerCase().contains("tesseract");
    }
    
    /**
     * OCR 설정 정보 로그 출력
     */
    public void logOcrConfiguration() {
        // Every line re-reads the config, and the three area getters also log their own lookup, so
        // one call writes extra entries for each area.
        log.debug("[OCR] === OCR 설정 ===");
        log.debug("[OCR] Type: {}", getType());
        log.debug("[OCR] Number Only: {}", isNumberOnly());
        log.debug("[OCR] Preprocess: {}", isPreprocess());
        log.debug("[OCR] Store Capture: {}", isStoreCapture());
        log.debug("[OCR] Capture DOB: {}", isCaptureDob());
        log.debug("[OCR] Capture Bodypart: {}", isCaptureBodypart());
        log.debug("[OCR] Watch Interval: {}ms", getWatchInterval());
        log.debug("[OCR] PID Area: {}", getAreaPatientID());
        log.debug("[OCR] DOB Area: {}", getAreaPatientDOB());
        log.debug("[OCR] Bodypart Area: {}", getAreaBodypart());
        log.debug("[OCR] BITDoctor Fallback: {}", getBitdoctorFallback());
        log.debug("[OCR] BITDoctor Use Fallback On Error: {}", isBitdoctorUseFallbackOnError());
        log.debug("[OCR] BITDoctor Chart Number Range: {} - {}", getBitdoctorChartNumberMin(), getBitdoctorChartNumberMax());
        log.debug("[OCR] BITDoctor Chart Number Length: {} - {}", getBitdoctorChartNumberMinLength(), getBitdoctorChartNumberMaxLength());
        log.debug("[OCR] BITDoctor Control Top Limit: {}px", getBitdoctorControlTopLimit());
        log.debug("[OCR] Whitelist Enabled: {}", isWhitelistEnabled());
        log.debug("[OCR] Whitelist: {}", getWhitelist());
        log.debug("[OCR] ===================");
    }
}
