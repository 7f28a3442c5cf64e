package elbelor.cmn;

/**
 * DICOM 애플리케이션 전역 상수 정의
 */
public final class DicomConstants {
    
    private DicomConstants() {
        // Throwing also blocks instantiation through reflection, not only through the private
        // constructor.
        throw new UnsupportedOperationException("Constants class");
    }
    
    // =====================================
    // DICOM 모달리티 상수
    // =====================================
    public static final String MODALITY_US = "US";
    public static final String MODALITY_MG = "MG";
    public static final String MODALITY_CT = "CT";
    public static final String MODALITY_MR = "MR";
    public static final String MODALITY_CR = "CR";
    public static final String MODALITY_DX = "DX";
    public static final String MODALITY_BM = "BM";
    public static final String MODALITY_ECG = "ECG";
    public static final String MODALITY_SPIRO = "SPIRO";
    public static final String MODALITY_ES = "ES";
    public static final String MODALITY_OP = "OP";
    public static final String MODALITY_BT = "BT";
    public static final String MODALITY_SC = "SC"; // Secondary Capture
    
    // =====================================
    // 촬영 부위 상수
    // =====================================
    public static final String BODYPART_BREAST = "BREAST";
    public static final String BODYPART_THYROID = "THYROID";
    public static final String BODYPART_NECK = "NECK";
    public static final String BODYPART_ABDOMEN = "ABDOMEN";
    public static final String BODYPART_CHEST = "CHEST";
    public static final String BODYPART_HEAD = "HEAD";
    public static final String BODYPART_SPINE = "SPINE";
    public static final String BODYPART_PELVIS = "PELVIS";
    
    // 좌우 구분
    public static final String LATERALITY_LEFT = "L";
    public static final String LATERALITY_RIGHT = "R";
    public static final String LATERALITY_BOTH = "B";
    
    // =====================================
    // 촬영 각도/방향 (기본값)
    // =====================================
    public static final String VIEW_CC = "CC";  // Craniocaudal
    public static final String VIEW_MLO = "MLO"; // Mediolateral Oblique
    public static final String VIEW_ML = "ML";   // Mediolateral
    public static final String VIEW_LM = "LM";   // Lateromedial
    public static final String VIEW_AT = "AT";   // Axillary Tail
    
    // =====================================
    // 뷰포트 및 타일 설정
    // =====================================
    /** 기본 타일 행 수 */
    public static final int DEFAULT_TILE_ROWS = 2;
    
    /** 기본 타일 열 수 */
    public static final int DEFAULT_TILE_COLS = 2;
    
    /** 최대 뷰포트 수 */
    public static final int MAX_VIEWPORTS = 25;
    
    /** 최대 비교 뷰포트 수 */
    public static final int MAX_COMPARE_VIEWPORTS = 10;

    /** US 비교 화면 기본 레이아웃 (1X3) */
    public static final String LAYOUT_US_COMPARE_DEFAULT = "TILE_1X3";

    /**
     * MG 비교 화면 기본 레이아웃 (2X4).
     */
    public static final String LAYOUT_MG_COMPARE_DEFAULT = "TILE_2X4";
    
    // =====================================
    // DICOM 윈도우 레벨/센터
    // =====================================
    /** 기본 윈도우 폭 (Soft tissue) */
    public static final int DEFAULT_WINDOW_WIDTH = 400;
    
    /** 기본 윈도우 중심 (Soft tissue) */
    public static final int DEFAULT_WINDOW_CENTER = 200;
    
    /** CT 기본 윈도우 폭 */
    public static final int CT_DEFAULT_WINDOW_WIDTH = 1500;
    
    /** CT 기본 윈도우 중심 */
    public static final int CT_DEFAULT_WINDOW_CENTER = -500;
    
    // =====================================
    // 줌 레벨
    // =====================================
    /** 최소 줌 레벨 */
    public static final double MIN_ZOOM = 0.1;
    
    /** 최대 줌 레벨 */
    public static final double MAX_ZOOM = 10.0;
    
    /** 기본 줌 레벨 */
    public static final double DEFAULT_ZOOM = 1.0;
    
    /** 줌 변화 스텝 */
    public static final double ZOOM_STEP = 0.1;
    
    // =====================================
    // 회전 설정
    // =====================================
    /** 회전 각도 단위 (90도) */
    public static final int ROTATION_STEP_DEGREES = 90;
    
    // =====================================
    // 파일 처리 상수
    // =====================================
    /** DICOM 파일 확장자 */
    public static final String DICOM_EXTENSION = ".dcm";
    
    /** DICOM 파일 시작 오프셋 */
    public static final int DICOM_MAGIC_OFFSET = 128;
    
    /** DICOM 파일 매직 넘버 */
    public static final String DICOM_MAGIC = "DICM";
    
    /** 최대 파일 크기 (500MB) */
    public static final long MAX_FILE_SIZE_BYTES = 500L * 1024 * 1024;
    
    // =====================================
    // 캐시 설정
    // =====================================
    /** DICOM 이미지 캐시 기본 크기 */
    public static final int DICOM_CACHE_MAX_SIZE = 1000;
    
    /** 이미지 캐시 기본 크기 */
    public static final int IMAGE_CACHE_MAX_SIZE = 500;
    
    /** 캐시 만료 시간 (1시간) */
    public static final long CACHE_EXPIRY_MS = 3600000L;
    
    // =====================================
    // 네트워크 설정
    // =====================================
    /** DICOM 기본 포트 */
    public static final int DICOM_DEFAULT_PORT = 104;
    
    /** DICOM TLS 포트 */
    public static final int DICOM_TLS_PORT = 2762;
    
    /** 최대 재시도 횟수 */
    public static final int MAX_RETRY_COUNT = 3;
    
    /** 재시도 지연 시간 (밀리초) */
    public static final int RETRY_DELAY_MS = 1000;
    
    // =====================================
    // BI-RADS 상수
    // =====================================
    public static final int BIRADS_0 = 0; // 미평가
    /**
     * Each value equals its category number, so BIRADS_n == n for n from 0 to 6.
     */
    public static final int BIRADS_1 = 1; // 정상
    public static final int BIRADS_2 = 2; // 양성
    public static final int BIRADS_3 = 3; // 양성 가능
    public static final int BIRADS_4 = 4; // 악성 의심
    public static final int BIRADS_5 = 5; // 악성 가능성 높음
    public static final int BIRADS_6 = 6; // 악성 확진
    
    // =====================================
    // VTK/3D 렌더링 상수
    // =====================================
    /** 기본 LOD 레벨 */
    public static final int VTK_DEFAULT_LOD_LEVEL = 2;
    
    /** 최대 LOD 레벨 */
    public static final int VTK_MAX_LOD_LEVEL = 5;
    
    /** 볼륨 캐시 기본 크기 */
    public static final int VOLUME_CACHE_MAX_SIZE = 10;
    
    // =====================================
    // MPR 설정
    // =====================================
    /** 기본 슬라이스 두께 */
    public static final double MPR_DEFAULT_SLICE_THICKNESS = 1.0;
    
    // =====================================
    // OCR 설정
    // =====================================
    /** OCR 기본 DPI */
    public static final int OCR_DEFAULT_DPI = 300;
    
    /** OCR 최소 신뢰도 */
    public static final double OCR_MIN_CONFIDENCE = 0.6;
    
    /** OCR 최대 처리 시간 (밀리초) */
    public static final int OCR_MAX_PROCESSING_TIME_MS = 5000;
    
    // =====================================
    // 마스킹 설정
    // =====================================
    /** 기본 마스킹 문자 */
    public static final String PATIENT_ID_MASK = "****";
    public static final String PATIENT_NAME_MASK = "***";
    public static final String BIRTH_DATE_MASK = "****-**-**";

    // =====================================
    // 뷰 포지션 → 단축 키
    // =====================================
    /**
     * DICOM ViewPosition 을 단축 키("MLO" / "CC")로 환원한다.
     *
     * <p>대문자 변환 후 "MLO" 포함 여부를 먼저, 그다음 "CC" 포함 여부를 검사한다.
     * 둘 다 아니면 null 반환.</p>
     *
     * @param viewPosition DICOM ViewPosition (null 허용)
     * @return "MLO" / "CC" 또는 null (null·빈 값 / MLO·CC 외)
     */
    public static String viewKey(String viewPosition) {
        if (viewPosition == null) {
            return null;
        }
        // The input is trimmed first, so whitespace-only input returns null. Matching ignores
        // case, so "lmlo" becomes "LMLO".
        String up = viewPosition.trim().toUpperCase();
        if (up.isEmpty()) {
            return null;
        }
        // This is a substring match with MLO checked first. "LMLO" gives "MLO", "RCC" gives "CC",
        // and a value containing both gives "MLO". "ML", "LM" and "AT" give null even though
        // VIEW_ML, VIEW_LM and VIEW_AT exist.
        if (up.contains("MLO")) {
            return "MLO";
        }
        if (up.contains("CC")) {
            return "CC";
        }
        return null;
    }
}
