package elbelor.cmn.config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import elbelor.cmn.Config;
import elbelor.etc.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 검색조건 관련 설정 관리
 * 
 * 기본 검색조건과 인스턴스별 검색조건 값들을 저장하고 관리합니다.
 * 
 * 관리하는 검색조건:
 * - Modality: CT, MR, DX 등
 * - Body Part: CHEST, ABDOMEN 등  
 * - Physician Name: 의사명
 * - Patient Name: 환자명
 * - Patient ID: 환자 ID
 * - Operator Name: 검사자명
 * - From/To: 검색 날짜 범위
 */
public class ConfigSearch extends ConfigBase {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigSearch.class);
    
    // 검색조건 관련 설정 키
    private static final String KEY_MODALITY = "mView/search/modality";
    private static final String KEY_BODYPART = "mView/search/bodypart";
    private static final String KEY_PHYSICIAN_NAME = "mView/search/physicianname";
    private static final String KEY_PATIENT_NAME = "mView/search/patientname";
    private static final String KEY_PATIENT_ID = "mView/search/patientid";
    private static final String KEY_OPERATOR_NAME = "mView/search/operatorname";
    private static final String KEY_FROM_TO = "mView/search/fromto";
    
    // 검색조건 사용 여부 설정
    private static final String KEY_FILL_MODALITY = "mView/search/fill modality";
    private static final String KEY_FILL_BODYPART = "mView/search/fill bodypart";
    
    // 기본값
    private static final String DEFAULT_MODALITY = "All";
    private static final String DEFAULT_BODYPART = "All";
    private static final String DEFAULT_EMPTY = "";
    private static final boolean DEFAULT_FILL_ENABLED = true;
    
    public ConfigSearch(Config config) {
        super(config);
    }
    
    // ================================================================
    // 기본 검색조건 관리
    // ================================================================
    
    /**
     * Modality 검색조건 조회
     * 
     * @return Modality 값 (기본값: "All")
     */
    public String getModality() {
        return getString(KEY_MODALITY, DEFAULT_MODALITY);
    }
    
    /**
     * Modality 검색조건 설정
     * 
     * @param modality Modality 값 (예: "CT", "MR", "DX")
     * @return 성공 시 true
     */
    public boolean setModality(String modality) {
        return setString(KEY_MODALITY, modality);
    }
    
    /**
     * Body Part 검색조건 조회
     * 
     * @return Body Part 값 (기본값: "All")
     */
    public String getBodyPart() {
        return getString(KEY_BODYPART, DEFAULT_BODYPART);
    }
    
    /**
     * Body Part 검색조건 설정
     * 
     * @param bodyPart Body Part 값 (예: "CHEST", "ABDOMEN")
     * @return 성공 시 true
     */
    public boolean setBodyPart(String bodyPart) {
        return setString(KEY_BODYPART, bodyPart);
    }
    
    /**
     * Physician Name 검색조건 조회
     * 
     * @return Physician Name 값 (기본값: 빈 문자열)
     */
    public String getPhysicianName() {
        return getString(KEY_PHYSICIAN_NAME, DEFAULT_EMPTY);
    }
    
    /**
     * Physician Name 검색조건 설정
     * 
     * @param physicianName 의사 이름
     * @return 성공 시 true
     */
    public boolean setPhysicianName(String physicianName) {
        return setString(KEY_PHYSICIAN_NAME, physicianName);
    }
    
    /**
     * Patient Name 검색조건 조회
     * 
     * @return Patient Name 값 (기본값: 빈 문자열)
     */
    public String getPatientName() {
        return getString(KEY_PATIENT_NAME, DEFAULT_EMPTY);
    }
    
    /**
     * Patient Name 검색조건 설정
     * 
     * @param patientName 환자 이름
     * @return 성공 시 true
     */
    public boolean setPatientName(String patientName) {
        return setString(KEY_PATIENT_NAME, patientName);
    }
    
    /**
     * Patient ID 검색조건 조회
     * 
     * @return Patient ID 값 (기본값: 빈 문자열)
     */
    public String getPatientId() {
        return getString(KEY_PATIENT_ID, DEFAULT_EMPTY);
    }
    
    /**
     * Patient ID 검색조건 설정
     * 
     * @param patientId 환자 ID
     * @return 성공 시 true
     */
    public boolean setPatientId(String patientId) {
        return setString(KEY_PATIENT_ID, patientId);
    }
    
    /**
     * Operator Name 검색조건 조회
     * 
     * @return Operator Name 값 (기본값: 빈 문자열)
     */
    public String getOperatorName() {
        return getString(KEY_OPERATOR_NAME, DEFAULT_EMPTY);
    }
    
    /**
     * Operator Name 검색조건 설정
     * 
     * @param operatorName 검사자 이름
     * @return 성공 시 true
     */
    public boolean setOperatorName(String operatorName) {
        return setString(KEY_OPERATOR_NAME, operatorName);
    }
    
    /**
     * From/To 날짜 범위 조회
     * 
     * @return From/To 값 (기본값: 빈 문자열)
     */
    public String getFromTo() {
        return getString(KEY_FROM_TO, DEFAULT_EMPTY);
    }
    
    /**
     * From/To 날짜 범위 설정
     * 
     * @param fromTo 날짜 범위 (예: "2024-01-01~2024-01-31")
     * @return 성공 시 true
     */
    public boolean setFromTo(String fromTo) {
        return setString(KEY_FROM_TO, fromTo);
    }
    
    // ================================================================
    // 날짜 범위 관리
    // ================================================================
    
    /**
     * 기본 날짜 범위 콤보 문자열 조회
     * 
     * @return 콤보 문자열 (저장된 값이 없으면 ALL 기간의 표시명 반환)
     */
    public String getStudyDateComboString() {
        // The raw key is read directly, so the "_NOT_FOUND_" and "_NO_VALUE_" marker strings are
        // checked along with null and blank. Any of these shows the ALL period's display name.
        String strValue = config.getString("mView/search/fromto");
        if (strValue == null || strValue.isBlank() || 
            strValue.compareTo("_NOT_FOUND_") == 0 || strValue.compareTo("_NO_VALUE_") == 0) {
            return Config.StudyDatePeriod.ALL.getDisplayName();
        }
        return Config.StudyDatePeriod.fromString(strValue).getDisplayName();
    }
    
    /**
     * 기본 날짜 범위 조회
     * 
     * @return Pair<LocalDate, LocalDate> 시작날짜, 종료날짜
     */
    public Pair<LocalDate, LocalDate> getStudyDate() {
        String strValue = config.getString("mView/search/fromto");
        if (strValue == null || strValue.isBlank() || 
            strValue.compareTo("_NOT_FOUND_") == 0 || strValue.compareTo("_NO_VALUE_") == 0) {
            return new Pair<>(null, null);
        }
        
        // The limit of -1 keeps trailing empty parts. "2024-01-01~" splits into ["2024-01-01", ""]
        // and stays a two-part range with an open end. Without it, that value would have one part
        // and be read as a period name.
        String[] strValues = strValue.split("~", -1);
        // Any value without exactly one "~" is treated as a period name. Only ALL gets a null end
        // date; every other period ends today.
        if (strValues.length != 2) {
            // 사전 정의된 기간인지 확인
            Config.StudyDatePeriod period = Config.StudyDatePeriod.fromString(strValue);
            LocalDate from = period.calculateFromDate();
            LocalDate to = (period == Config.StudyDatePeriod.ALL) ? null : LocalDate.now();
            return new Pair<>(from, to);
        }

        LocalDate from = parseStudyDateString(strValues[0]);
        LocalDate to = parseStudyDateString(strValues[1]);
        
        log.trace("[Config] 날짜 범위 조회: {} ~ {}", from, to);
        return new Pair<>(from, to);
    }
    
    /**
     * 날짜 문자열 파싱 (내부 헬퍼 메서드)
     */
    private LocalDate parseStudyDateString(String dateStr) {
        try {
            // MM and dd are two-digit fields here, so "2024-1-5" fails to parse. A failed or empty
            // side becomes null, which callers treat as an open bound.
            return LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
    
    /**
     * 기본 검색 기간 업데이트
     * 
     * @param fromDate 시작 날짜 (null 가능)
     * @param toDate 종료 날짜 (null 가능)
     * @param newDuration 새로운 기간 문자열
     * @param bChangeDuration true: 기간만 변경, false: 날짜만 변경
     * @return 변경됨 여부
     */
    public boolean updateStudyDate(LocalDate fromDate, LocalDate toDate,
                                   String newDuration, boolean bChangeDuration) {
        // This guard keeps the compareToIgnoreCase call below from running on a null duration.
        if (bChangeDuration && newDuration == null) return false;
        
        boolean bchange = false;
        // The current period and dates are read before anything is written, so the comparisons
        // below are made against the stored state.
        String studyduration = getStudyDateComboString();
        Pair<LocalDate, LocalDate> studydates = getStudyDate();

        log.trace("[Config] 날짜 범위 업데이트 - {} -> {}, {}", fromDate, toDate, studyduration);

        if (bChangeDuration) {
            // The new duration is compared with the display name, ignoring case. When they match,
            // bchange stays false and the method returns false without saving.
            if (newDuration.compareToIgnoreCase(studyduration) != 0) {
                setString(KEY_FROM_TO, newDuration);
                config.SaveAsync();
                return true;
            }
        } else {
            // 시작 날짜 비교
            if ((fromDate != null || studydates.getFirst() != null) && 
                (fromDate == null || studydates.getFirst() == null || !fromDate.isEqual(studydates.getFirst()))) {
                studydates.setFirst(fromDate);
                studyduration = "All";
                newDuration = "All";
                bchange = true;
            }
            
            // 종료 날짜 비교
            if ((toDate != null || studydates.getSecond() != null) && 
                (toDate == null || studydates.getSecond() == null || !toDate.isEqual(studydates.getSecond()))) {
                studydates.setSecond(toDate);
                studyduration = "All";
                newDuration = "All";
                bchange = true;
            }
        }

        log.trace("[Config] 날짜 범위 변경 여부: {} - {} ~ {}", bchange, 
                  studydates.getFirst(), studydates.getSecond());

        // The dates passed in are written, not the stored ones. A null side is written as empty,
        // e.g. (2024-01-01, null) becomes "2024-01-01~" and (null, null) becomes "~". getStudyDate
        // reads both of these back with null for the empty sides.
        if (bchange) {
            String strFrom = "";
            String strTo = "";
            
            if (fromDate != null) {
                strFrom = fromDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            if (toDate != null) {
                strTo = toDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            
            log.trace("[Config] 날짜 범위 저장: {} ~ {}", strFrom, strTo);
            setString(KEY_FROM_TO, strFrom + "~" + strTo);
            // Only this method and the instance update persist changes. The plain setters change
            // the value without calling SaveAsync.
            config.SaveAsync();
            return true;
        }
        
        return false;
    }

    
    // ================================================================
    // 검색조건 사용 여부 관리
    // ================================================================
    
    /**
     * Modality 검색조건 사용 여부 조회
     * 
     * @return true이면 검색조건에서 Modality 사용
     */
    public boolean isFillModalityEnabled() {
        return getBoolean(KEY_FILL_MODALITY, DEFAULT_FILL_ENABLED);
    }
    
    /**
     * Modality 검색조건 사용 여부 설정
     * 
     * @param enabled true이면 검색조건에서 Modality 사용
     * @return 성공 시 true
     */
    public boolean setFillModalityEnabled(boolean enabled) {
        return setBoolean(KEY_FILL_MODALITY, enabled);
    }
    
    /**
     * Body Part 검색조건 사용 여부 조회
     * 
     * @return true이면 검색조건에서 Body Part 사용
     */
    public boolean isFillBodyPartEnabled() {
        return getBoolean(KEY_FILL_BODYPART, DEFAULT_FILL_ENABLED);
    }
    
    /**
     * Body Part 검색조건 사용 여부 설정
     * 
     * @param enabled true이면 검색조건에서 Body Part 사용
     * @return 성공 시 true
     */
    public boolean setFillBodyPartEnabled(boolean enabled) {
        return setBoolean(KEY_FILL_BODYPART, enabled);
    }
    
    // ================================================================
    // 편의 메서드
    // ================================================================
    
    /**
     * 모든 검색조건 초기화 (기본값으로 복원)
     */
    public void clearSearchConditions() {
        // From/To and the fill flags are not reset here, and nothing is saved.
        setModality(DEFAULT_MODALITY);
        setBodyPart(DEFAULT_BODYPART);
        setPhysicianName(DEFAULT_EMPTY);
        setPatientName(DEFAULT_EMPTY);
        setPatientId(DEFAULT_EMPTY);
        setOperatorName(DEFAULT_EMPTY);

    }
    
    /**
     * 기본 검색조건이 모두 기본값인지 확인
     * 
     * @return true이면 모든 검색조건이 기본값
     */
    public boolean hasDefaultSearchConditions() {
        // equals is case-sensitive, so a stored "all" does not count as the default. From/To is
        // not checked.
        return DEFAULT_MODALITY.equals(getModality()) &&
               DEFAULT_BODYPART.equals(getBodyPart()) &&
               DEFAULT_EMPTY.equals(getPhysicianName()) &&
               DEFAULT_EMPTY.equals(getPatientName()) &&
               DEFAULT_EMPTY.equals(getPatientId()) &&
               DEFAULT_EMPTY.equals(getOperatorName());
    }
    
    /**
     * 검색조건 로그 출력 (디버깅용)
     */
    public void logSearchConfiguration() {
        log.debug("[Config] === 검색 설정 ===");
        log.debug("[Config] Modality: {}", getModality());
        log.debug("[Config] Body Part: {}", getBodyPart());
        log.debug("[Config] Physician Name: {}", getPhysicianName());
        log.debug("[Config] Patient Name: {}", getPatientName());
        log.debug("[Config] Patient ID: {}", getPatientId());
        log.debug("[Config] Operator Name: {}", getOperatorName());
        log.debug("[Config] From/To: {}", getFromTo());
        log.debug("[Config] Fill Modality: {}", isFillModalityEnabled());
        log.debug("[Config] Fill Body Part: {}", isFillBodyPartEnabled());
        log.debug("[Config] ===================");
    }
    
    // ================================================================
    // 인스턴스별 검색 설정 (멀티 인스턴스 지원)
    // ================================================================
    
    /**
     * 인스턴스별 검색 조건 키 생성
     * @param instanceNo 인스턴스 번호
     * @param searchType 검색 타입 (fromto, modality, bodypart 등)
     * @return 생성된 키
     */
    private String getInstanceSearchKey(int instanceNo, String searchType) {
        // For example, instance 3 and "fromto" give "mView/search/instance3/fromto". Instance
        // values live apart from the global keys, and a missing one reads as the default passed
        // in, not the global value.
        return String.format("mView/search/instance%d/%s", instanceNo, searchType);
    }
    
    /**
     * 인스턴스별 검색 조건 설정
     * @param instanceNo 인스턴스 번호
     * @param searchType 검색 타입
     * @param value 값
     */
    public void setInstanceSearchValue(int instanceNo, String searchType, String value) {
        setString(getInstanceSearchKey(instanceNo, searchType), value);
    }
    
    /**
     * 인스턴스별 검색 조건 조회
     * @param instanceNo 인스턴스 번호
     * @param searchType 검색 타입
     * @param defaultValue 기본값
     * @return 저장된 값 또는 기본값
     */
    public String getInstanceSearchValue(int instanceNo, String searchType, String defaultValue) {
        return getString(getInstanceSearchKey(instanceNo, searchType), defaultValue);
    }
    
    /**
     * 인스턴스별 검색 기간 콤보 문자열 조회
     * 
     * @param instanceNo 인스턴스 번호
     * @return 검색 기간 문자열
     */
    public String getInstanceStudyDateComboString(int instanceNo) {
        // The "" default makes a missing key read as blank, so this check has no separate null
        // test.
        String strValue = getInstanceSearchValue(instanceNo, "fromto", "");
        if (strValue.isBlank() || 
            strValue.compareTo("_NOT_FOUND_") == 0 || strValue.compareTo("_NO_VALUE_") == 0) {
            return Config.StudyDatePeriod.ALL.getDisplayName();
        }
        return Config.StudyDatePeriod.fromString(strValue).getDisplayName();
    }
    
    /**
     * 인스턴스별 검색 기간 설정
     * 
     * @param instanceNo 인스턴스 번호
     * @param studyduration 검색 기간 문자열
     * @return 성공 시 true
     */
    public boolean setInstanceStudyDate(int instanceNo, String studyduration) {
        log.trace("[Config] 인스턴스 {} 날짜 설정: {}", instanceNo, studyduration);
        
        Config.StudyDatePeriod period = Config.StudyDatePeriod.fromString(studyduration);
        // ALL is stored as an empty string. Input that resolves to ALL without being the word
        // "All" returns false and writes nothing.
        if (period == Config.StudyDatePeriod.ALL) {
            // ALL은 빈 문자열로 저장
            if (studyduration != null && studyduration.equalsIgnoreCase("All")) {
                setInstanceSearchValue(instanceNo, "fromto", "");
                return true;
            }
            else
                return false;
        }
        // Periods are stored by display name, which getInstanceStudyDate and
        // getInstanceStudyDateComboString read back through fromString.
        setInstanceSearchValue(instanceNo, "fromto", period.getDisplayName());
        return true;
    }
    
    /**
     * 인스턴스별 검색 기간 설정 (LocalDate 버전)
     * 
     * @param instanceNo 인스턴스 번호
     * @param from 시작 날짜
     * @param to 종료 날짜
     */
    public void setInstanceStudyDate(int instanceNo, LocalDate from, LocalDate to) {
        // Both dates null is stored the same way as ALL. One null side gives an open range such as
        // "2024-01-01~". Nothing is saved here.
        if (from == null && to == null) {
            // null이면 ALL로 저장
            setInstanceSearchValue(instanceNo, "fromto", "");
        } else {
            String strFrom = "";
            String strTo = "";
            
            if (from != null) {
                strFrom = from.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            if (to != null) {
                strTo = to.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            
            log.trace("[Config] 인스턴스 날짜 범위 저장: {} ~ {}", strFrom, strTo);
            setInstanceSearchValue(instanceNo, "fromto", strFrom + "~" + strTo);
        }
    }
    
    /**
     * 인스턴스별 검색 기간 조회
     * 
     * @param instanceNo 인스턴스 번호
     * @return Pair<LocalDate, LocalDate> 시작날짜, 종료날짜
     */
    public Pair<LocalDate, LocalDate> getInstanceStudyDate(int instanceNo) {
        LocalDate from = null;
        LocalDate to = null;
        String strValue = getInstanceSearchValue(instanceNo, "fromto", "");
        
        if (strValue.isBlank() || 
            strValue.compareTo("_NOT_FOUND_") == 0 || strValue.compareTo("_NO_VALUE_") == 0) {
            return new Pair<>(from, to);
        }
        
        String[] strValues = strValue.split("~", -1);
        // Each side is parsed on its own, so a bad or empty side becomes null without discarding
        // the other.
        if (strValues.length == 2) {
            try {
                from = LocalDate.parse(strValues[0], DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            } catch (Exception e) {
                from = null;
            }
            try {
                to = LocalDate.parse(strValues[1], DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            } catch (Exception e) {
                to = null;
            }
        }
        else {
            // 사전 정의된 기간인지 확인
            Config.StudyDatePeriod period = Config.StudyDatePeriod.fromString(strValue);
            if (period == Config.StudyDatePeriod.ALL) {
                return new Pair<>(null, null);
            }
            // A predefined period always ends today, so the range moves forward with the current
            // date.
            return new Pair<>(period.calculateFromDate(), LocalDate.now());
        }
        return new Pair<>(from, to);
    }
    
    /**
     * 인스턴스별 검색 기간 업데이트
     * 
     * @param instanceNo 인스턴스 번호
     * @param fromDate 시작 날짜 (null 가능)
     * @param toDate 종료 날짜 (null 가능)
     * @param newDuration 새로운 기간 문자열
     * @param bChangeDuration true: 기간만 변경, false: 날짜만 변경
     * @return 변경됨 여부
     */
    public boolean updateInstanceStudyDate(int instanceNo, LocalDate fromDate, LocalDate toDate,
                                          String newDuration, boolean bChangeDuration) {
        if (bChangeDuration && newDuration == null) return false;
        
        if (bChangeDuration) {
            // Duration 비교 및 업데이트
            String currentDuration = getInstanceSearchValue(instanceNo, "fromto", "");
            // This compares against the raw stored string, not a display name. A stored ALL ("")
            // or a date range never matches a period name, so the new duration is written.
            if (newDuration.compareToIgnoreCase(currentDuration) != 0) {
                setInstanceSearchValue(instanceNo, "fromto", newDuration);
                config.SaveAsync();
                return true;
            }
        } else {
            // 날짜 업데이트
            if (fromDate != null || toDate != null) {
                String strFrom = "";
                String strTo = "";
                
                if (fromDate != null) {
                    strFrom = fromDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                }
                if (toDate != null) {
                    strTo = toDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                }
                
                log.trace("[Config] 인스턴스 날짜 범위 업데이트: {} ~ {}", strFrom, strTo);
                setInstanceSearchValue(instanceNo, "fromto", strFrom + "~" + strTo);
                config.SaveAsync();
                return true;
            } else {
                Pair<LocalDate, LocalDate> current = getInstanceStudyDate(instanceNo);
                if (current.getFirst() != null || current.getSecond() != null) {
                    // 날짜가 모두 null이면 ALL로 저장
                    setInstanceSearchValue(instanceNo, "fromto", "");
                    config.SaveAsync();
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 인스턴스별 Modality 설정
     * 
     * @param instanceNo 인스턴스 번호
     * @param modality 모달리티
     */
    public void setInstanceSearchModality(int instanceNo, String modality) {
        setInstanceSearchValue(instanceNo, "modality", modality);
    }
    
    /**
     * 인스턴스별 Modality 조회
     * 
     * @param instanceNo 인스턴스 번호
     * @return 저장된 모달리티 또는 기본값
     */
    public String getInstanceSearchModality(int instanceNo) {
        return getInstanceSearchValue(instanceNo, "modality", DEFAULT_MODALITY);
    }
    
    /**
     * 인스턴스별 BodyPart 설정
     * 
     * @param instanceNo 인스턴스 번호
     * @param bodypart 바디파트
     */
    public void setInstanceSearchBodyPart(int instanceNo, String bodypart) {
        setInstanceSearchValue(instanceNo, "bodypart", bodypart);
    }
    
    /**
     * 인스턴스별 BodyPart 조회
     * 
     * @param instanceNo 인스턴스 번호
     * @return 저장된 바디파트 또는 기본값
     */
    public String getInstanceSearchBodyPart(int instanceNo) {
        return getInstanceSearchValue(instanceNo, "bodypart", DEFAULT_BODYPART);
    }
    
    /**
     * 인스턴스별 Physician Name 설정
     */
    public void setInstanceSearchPhysicianName(int instanceNo, String physicianName) {
        setInstanceSearchValue(instanceNo, "physicianname", physicianName);
    }
    
    /**
     * 인스턴스별 Physician Name 조회
     */
    public String getInstanceSearchPhysicianName(int instanceNo) {
        return getInstanceSearchValue(instanceNo, "physicianname", DEFAULT_EMPTY);
    }
    
    /**
     * 인스턴스별 Patient Name 설정
     */
    public void setInstanceSearchPatientName(int instanceNo, String patientName) {
        setInstanceSearchValue(instanceNo, "patientname", patientName);
    }
    
    /**
     * 인스턴스별 Patient Name 조회
     */
    public String getInstanceSearchPatientName(int instanceNo) {
        return getInstanceSearchValue(instanceNo, "patientname", DEFAULT_EMPTY);
    }
    
    /**
     * 인스턴스별 Patient ID 설정
     */
    public void setInstanceSearchPatientId(int instanceNo, String patientId) {
        setInstanceSearchValue(instanceNo, "patientid", patientId);
    }
    
    /**
     * 인스턴스별 Patient ID 조회
     */
    public String getInstanceSearchPatientId(int instanceNo) {
        return getInstanceSearchValue(instanceNo, "patientid", DEFAULT_EMPTY);
    }
    
    /**
     * 인스턴스별 Operator Name 설정
     */
    public void setInstanceSearchOperatorName(int instanceNo, String operatorName) {
        setInstanceSearchValue(instanceNo, "operatorname", operatorName);
    }
    
    /**
     * 인스턴스별 Operator Name 조회
     */
    public String getInstanceSearchOperatorName(int instanceNo) {
        return getInstanceSearchValue(instanceNo, "operatorname", DEFAULT_EMPTY);
    }
}
