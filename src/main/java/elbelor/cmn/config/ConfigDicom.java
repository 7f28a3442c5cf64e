package elbelor.cmn.config;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import elbelor.cmn.Config;
import elbelor.ocr.BodypartCategoryMapper;

/**
 * DICOM, QR Service, 이미지 처리 설정 관리
 * 
 * 설정 항목:
 * - DICOM Modality/BodyPart 타입 목록
 * - QR Service 로컬 정보
 * - 이미지 정렬 설정
 */
public class ConfigDicom extends ConfigBase {
    // DICOM 설정 키
    private static final String KEY_DICOM_TYPE_MODALITY = "common/dicom/type/modality";
    private static final String KEY_DICOM_TYPE_BODYPART = "common/dicom/type/bodypart";
    private static final String KEY_DICOM_MG_MODALITIES = "common/dicom/mg/modalities";
    private static final String KEY_DICOM_US_MODALITIES = "common/dicom/us/modalities";
    private static final String KEY_OCR_BODYPART_ROUTING = "common/ocr/bodypart_routing";
    private static final String KEY_SENDSCU_LAST_QRN = "common/sendscu/lastqrn";
    
    // QR Service 설정 키
    private static final String KEY_QR_LOCAL_AET = "mView/qrservice/localaet";
    private static final String KEY_QR_LOCAL_PORT = "mView/qrservice/localport";
    private static final String KEY_QR_LAST_SCP = "mView/qrscp/lastqrn";
    
    // 이미지 설정 키
    private static final String KEY_DCM_SORT_TYPE = "mView/dcm/sorttype";
    private static final String KEY_DCM_MG_SORT_TYPE = "mView/dcm/mgsorttype";
    private static final String KEY_DCM_DEFAULT_LAYOUT = "mView/dcm/defaultlayout";
    private static final String KEY_DCM_CELL_SHOW_RULER = "mView/dcm/cell/showruler";
    private static final String KEY_DCM_CELL_RULER_INDICATOR = "mView/dcm/cell/ruler/indicator";
    
    // MPR 설정 키
    private static final String KEY_MPR_3D_DEFAULT_CAMERA = "mView/mpr/3d/defaultcamera";
    private static final String KEY_MPR_CELL_SHOW_RULER = "mView/mpr/cell/showruler";
    private static final String KEY_MPR_CELL_RULER_INDICATOR = "mView/mpr/cell/ruler/indicator";
    
    // 기본값 상수
    private static final String DEFAULT_MODALITY_TYPES = "All,US,MG,CT,MR,OT";
    /**
     * Tokens are trimmed only at the ends, so "외부MG" and "외부 MG" are different entries and both
     * must be listed to match.
     */
    private static final String DEFAULT_MG_MODALITIES = "MG,외부MG,외부 MG";
    private static final String DEFAULT_US_MODALITIES = "US,외부US";
    /**
     * Comma-separated entries. Each is either a bare name such as "chest" or name=alias|alias|
     * with a pipe after the last alias.
     */
    private static final String DEFAULT_BODYPART_TYPES = "All,breast=breast|mammography|,abdomen=abdomen|liver|,thyroid=thyroid|neck|,chest=chest|흉부|,neck=thyroid|neck|,head";
    /**
     * Entries are separated by ';' because each entry itself holds a comma:
     * CODE=CATEGORY,MODALITY. "null" is written out as text in the modality position.
     */
    private static final String DEFAULT_OCR_BODYPART_ROUTING =
            "BRE=breast,null;THY=thyroid,US;HYR=thyroid,US;ABD=abdomen,US;NEC=neck,US";
    private static final String DEFAULT_IMAGE_SORT_TYPE = "ins_asc";
    private static final String DEFAULT_MG_SORT_TYPE = "mg_order";
    private static final String DEFAULT_QR_LOCAL_AET = "MP_VCAD";
    /**
     * hasQrServiceConfiguration accepts only ports 1 to 65535.
     */
    private static final int DEFAULT_QR_LOCAL_PORT = 13485;

    public ConfigDicom(Config config) {
        super(config);
    }

    // ===== Modality Types =====

    /**
     * Modality Types 조회
     * @return Modality 타입 목록 (콤마 구분)
     */
    public String getModalityTypes() {
        return getString(KEY_DICOM_TYPE_MODALITY, DEFAULT_MODALITY_TYPES);
    }

    /**
     * Modality Types 설정
     * @param types Modality 타입 목록
     * @return 성공 여부
     */
    public boolean setModalityTypes(String types) {
        // The string is stored as given, with no format check.
        return setString(KEY_DICOM_TYPE_MODALITY, types);
    }

    // ===== MG/US Modality 분류 =====

    /**
     * MG modality 명칭 목록 조회
     * <p>DICOM Modality (0008,0060) 값과 비교되는 콤마 구분 목록.</p>
     *
     * @return MG 계열 modality 명칭 목록 (콤마 구분)
     */
    public String getMgModalities() {
        return getString(KEY_DICOM_MG_MODALITIES, DEFAULT_MG_MODALITIES);
    }

    /**
     * MG modality 명칭 목록 설정
     *
     * @param modalities MG 계열 modality 명칭 목록 (콤마 구분)
     * @return 성공 여부
     */
    public boolean setMgModalities(String modalities) {
        return setString(KEY_DICOM_MG_MODALITIES, modalities);
    }

    /**
     * US modality 명칭 목록 조회
     *
     * @return US 계열 modality 명칭 목록 (콤마 구분)
     */
    public String getUsModalities() {
        return getString(KEY_DICOM_US_MODALITIES, DEFAULT_US_MODALITIES);
    }

    /**
     * US modality 명칭 목록 설정
     *
     * @param modalities US 계열 modality 명칭 목록 (콤마 구분)
     * @return 성공 여부
     */
    public boolean setUsModalities(String modalities) {
        return setString(KEY_DICOM_US_MODALITIES, modalities);
    }

    /**
     * 주어진 modality가 설정된 MG 목록에 속하는지 판별 (대소문자 무시, 공백 trim)
     *
     * @param modality DICOM Modality (0008,0060)
     * @return MG 계열이면 true, 아니면 false (null/빈값은 false)
     */
    public boolean isMgModality(String modality) {
        // The list is read on every call, so a changed setting takes effect on the next check with
        // no explicit invalidation.
        return matchesModalityList(getMgModalities(), modality);
    }

    /**
     * 주어진 modality가 설정된 US 목록에 속하는지 판별 (대소문자 무시, 공백 trim)
     *
     * @param modality DICOM Modality (0008,0060)
     * @return US 계열이면 true, 아니면 false (null/빈값은 false)
     */
    public boolean isUsModality(String modality) {
        return matchesModalityList(getUsModalities(), modality);
    }

    /** 파싱된 modality Set 캐시 (목록 문자열 → Set). 목록이 바뀌면 자동 miss → 재파싱. */
    private final Map<String, Set<String>> modalityListCache = new ConcurrentHashMap<>();

    /** CSV 목록 안에 modality가 포함되는지 판별. 파싱 결과를 캐시해 호출마다 재파싱하지 않음. */
    private boolean matchesModalityList(String csvList, String modality) {
        if (modality == null) {
            return false;
        }
        // Both sides are compared trimmed and lowercased, so " mg " matches the default list
        // "MG,외부MG,외부 MG". Null or blank input is never looked up.
        String target = modality.trim();
        if (target.isEmpty()) {
            return false;
        }
        // The cached set is shared between threads and is only ever queried with contains after it
        // is built.
        return modalityListCache.computeIfAbsent(csvList, ConfigDicom::parseModalitySet)
                .contains(target.toLowerCase());
    }

    private static Set<String> parseModalitySet(String csvList) {
        Set<String> set = new HashSet<>();
        // Empty tokens from doubled or trailing commas are skipped, so "MG,,US," gives {mg, us}.
        for (String token : csvList.split(",")) {
            String t = token.trim();
            if (!t.isEmpty()) {
                set.add(t.toLowerCase());
            }
        }
        return set;
    }

    // ===== Body Part Types =====

    /**
     * Body Part Types 조회
     * @return BodyPart 타입 목록 (콤마 구분, key=별칭1|별칭2| 형식)
     */
    public String getBodyPartTypes() {
        return getString(KEY_DICOM_TYPE_BODYPART, DEFAULT_BODYPART_TYPES);
    }

    /**
     * Body Part Types 설정
     * @param types BodyPart 타입 목록
     * @return 성공 여부
     */
    public boolean setBodyPartTypes(String types) {
        return setString(KEY_DICOM_TYPE_BODYPART, types);
    }

    // ===== OCR Body Part Routing =====

    /**
     * OCR Body Part 라우팅 목록 조회
     * 형식: {@code CODE=CATEGORY,MODALITY;...} (예: {@code BRE=breast,null;THY=thyroid,US})
     * @return OCR 부위 라우팅 목록
     */
    public String getOcrBodyPartRouting() {
        return getString(KEY_OCR_BODYPART_ROUTING, DEFAULT_OCR_BODYPART_ROUTING);
    }

    /**
     * OCR Body Part 라우팅 목록 설정
     * 저장 성공 시 캐시를 무효화하여 즉시 반영됩니다.
     * @param routing OCR 부위 라우팅 목록
     * @return 성공 여부
     */
    public boolean setOcrBodyPartRouting(String routing) {
        // Only a successful save clears the mapper cache, and a failed save leaves it untouched.
        // No other setter in this class touches that cache.
        boolean saved = setString(KEY_OCR_BODYPART_ROUTING, routing);
        if (saved) {
            BodypartCategoryMapper.invalidateCache();
        }
        return saved;
    }

    // ===== Send SCU 설정 =====

    /**
     * Send SCU 마지막 QRN 조회
     * @return 마지막 QRN
     */
    public String getSendScuLastQrn() {
        // Returns an empty string when nothing is stored, unlike getQrLastScp, which falls back to
        // "Unknown".
        return getString(KEY_SENDSCU_LAST_QRN, "");
    }

    /**
     * Send SCU 마지막 QRN 저장
     * @param qrn QRN
     * @return 성공 여부
     */
    public boolean setSendScuLastQrn(String qrn) {
        return setString(KEY_SENDSCU_LAST_QRN, qrn);
    }

    // ===== QR Service 설정 =====

    /**
     * QR Service 로컬 AE Title 조회
     * @return Local AE Title
     */
    public String getQrLocalAeTitle() {
        return getString(KEY_QR_LOCAL_AET, DEFAULT_QR_LOCAL_AET);
    }

    /**
     * QR Service 로컬 AE Title 설정
     * @param aeTitle Local AE Title
     * @return 성공 여부
     */
    public boolean setQrLocalAeTitle(String aeTitle) {
        return setString(KEY_QR_LOCAL_AET, aeTitle);
    }

    /**
     * QR Service 로컬 Port 조회
     * @return Local Port
     */
    public int getQrLocalPort() {
        return getInt(KEY_QR_LOCAL_PORT, DEFAULT_QR_LOCAL_PORT);
    }

    /**
     * QR Service 로컬 Port 설정
     * @param port Local Port
     * @return 성공 여부
     */
    public boolean setQrLocalPort(int port) {
        return setInt(KEY_QR_LOCAL_PORT, port);
    }

    /**
     * 마지막 QR SCP 조회
     * @return 마지막 QR SCP
     */
    public String getQrLastScp() {
        return getString(KEY_QR_LAST_SCP, "Unknown");
    }

    /**
     * 마지막 QR SCP 저장
     * @param scp QR SCP
     * @return 성공 여부
     */
    public boolean setQrLastScp(String scp) {
        return setString(KEY_QR_LAST_SCP, scp);
    }

    // ===== 이미지 정렬/레이아웃 설정 =====

    /**
     * 영상 정렬 타입 조회
     * @return 정렬 타입 (기본 ins_asc)
     */
    public String getImageSortType() {
        return getString(KEY_DCM_SORT_TYPE, DEFAULT_IMAGE_SORT_TYPE);
    }

    /**
     * 영상 정렬 타입 설정
     * @param sortType 정렬 타입
     * @return 성공 여부
     */
    public boolean setImageSortType(String sortType) {
        return setString(KEY_DCM_SORT_TYPE, sortType);
    }

    /**
     * Mammography 영상 정렬 타입 조회
     * @return MG 정렬 타입 (기본 mg_order)
     */
    public String getMgSortType() {
        return getString(KEY_DCM_MG_SORT_TYPE, DEFAULT_MG_SORT_TYPE);
    }

    /**
     * Mammography 영상 정렬 타입 설정
     * @param sortType MG 정렬 타입
     * @return 성공 여부
     */
    public boolean setMgSortType(String sortType) {
        return setString(KEY_DCM_MG_SORT_TYPE, sortType);
    }

    /**
     * 기본 레이아웃 정보 조회
     * @return 레이아웃 정보
     */
    public String getDefaultLayout() {
        return getString(KEY_DCM_DEFAULT_LAYOUT, "");
    }

    /**
     * 기본 레이아웃 정보 설정
     * @param layout 레이아웃 정보
     * @return 성공 여부
     */
    public boolean setDefaultLayout(String layout) {
        return setString(KEY_DCM_DEFAULT_LAYOUT, layout);
    }

    /**
     * DCM View Cell 영역 눈금자 표시 여부
     * @return Cell 영역 눈금자 표시 여부
     */
    public boolean isDcmCellShowRuler() {
        return getBoolean(KEY_DCM_CELL_SHOW_RULER, false);
    }

    /**
     * DCM View Cell 영역 눈금자 표시 여부 설정
     * @param show 표시 여부
     * @return 성공 여부
     */
    public boolean setDcmCellShowRuler(boolean show) {
        return setBoolean(KEY_DCM_CELL_SHOW_RULER, show);
    }

    /**
     * DCM View Cell 영역 눈금자 포인터/인디케이터 표시 여부
     * @return 눈금자 포인터/인디케이터 표시 여부
     */
    public boolean isDcmCellRulerIndicator() {
        return getBoolean(KEY_DCM_CELL_RULER_INDICATOR, false);
    }

    /**
     * DCM View Cell 영역 눈금자 포인터/인디케이터 표시 여부 설정
     * @param on 표시 여부
     * @return 성공 여부
     */
    public boolean setDcmCellRulerIndicator(boolean on) {
        return setBoolean(KEY_DCM_CELL_RULER_INDICATOR, on);
    }

    // ===== MPR 설정 =====

    /**
     * MPR 3D 영역 기본 카메라 방향 조회
     * @return 카메라 방향
     */
    public String getMpr3dDefaultCamera() {
        return getString(KEY_MPR_3D_DEFAULT_CAMERA, "");
    }

    /**
     * MPR 3D 영역 기본 카메라 방향 설정
     * @param camera 카메라 방향
     * @return 성공 여부
     */
    public boolean setMpr3dDefaultCamera(String camera) {
        return setString(KEY_MPR_3D_DEFAULT_CAMERA, camera);
    }

    /**
     * MPR Cell 영역 눈금자 표시 여부
     * @return Cell 영역 눈금자 표시 여부
     */
    public boolean isMprCellShowRuler() {
        // Defaults to shown, unlike the DCM cell ruler, which defaults to hidden.
        return getBoolean(KEY_MPR_CELL_SHOW_RULER, true);
    }

    /**
     * MPR Cell 영역 눈금자 표시 여부 설정
     * @param show 표시 여부
     * @return 성공 여부
     */
    public boolean setMprCellShowRuler(boolean show) {
        return setBoolean(KEY_MPR_CELL_SHOW_RULER, show);
    }

    /**
     * MPR Cell 영역 눈금자 포인터/인디케이터 표시 여부
     * @return 눈금자 포인터/인디케이터 표시 여부
     */
    public boolean isMprCellRulerIndicator() {
        return getBoolean(KEY_MPR_CELL_RULER_INDICATOR, false);
    }

    /**
     * MPR Cell 영역 눈금자 포인터/인디케이터 표시 여부 설정
     * @param on 표시 여부
     * @return 성공 여부
     */
    public boolean setMprCellRulerIndicator(boolean on) {
        return setBoolean(KEY_MPR_CELL_RULER_INDICATOR, on);
    }

    // ===== 검증 메서드 =====

    /**
     * QR Service 설정 확인
     * @return 설정 완료 여부
     */
    public boolean hasQrServiceConfiguration() {
        String aeTitle = getQrLocalAeTitle();
        int port = getQrLocalPort();
        // Checks the values as read, so the default AE title and port pass unless a stored value
        // is empty or outside 1 to 65535.
        return aeTitle != null && !aeTitle.isEmpty() && port > 0 && port <= 65535;
    }

    /**
     * DICOM 설정 정보 로깅
     */
    public void logDicomConfiguration() {
        log.debug("[Config] === DICOM 설정 ===");
        log.debug("[Config] Modality Types: {}", getModalityTypes());
        log.debug("[Config] Body Part Types: {}", getBodyPartTypes());
        log.debug("[Config] OCR Body Part Routing: {}", getOcrBodyPartRouting());
        log.debug("[Config] Send SCU Last QRN: {}", getSendScuLastQrn());
        log.debug("[Config] QR Local AET: {}", getQrLocalAeTitle());
        log.debug("[Config] QR Local Port: {}", getQrLocalPort());
        log.debug("[Config] QR Last SCP: {}", getQrLastScp());
        log.debug("[Config] Image Sort Type: {}", getImageSortType());
        log.debug("[Config] MG Sort Type: {}", getMgSortType());
        log.debug("[Config] Default Layout: {}", getDefaultLayout());
        log.debug("[Config] DCM Cell Show Ruler: {}", isDcmCellShowRuler());
        log.debug("[Config] MPR 3D Default Camera: {}", getMpr3dDefaultCamera());
        log.debug("[Config] MPR Cell Show Ruler: {}", isMprCellShowRuler());
        log.debug("[Config] QR Service Configured: {}", hasQrServiceConfiguration());
        log.debug("[Config] =====================");
    }
}
