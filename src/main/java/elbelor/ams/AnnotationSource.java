package elbelor.ams;

/**
 * 어노테이션 출처를 구분하기 위한 열거형
 */
public enum AnnotationSource {
    /** 사용자가 직접 그린 어노테이션 */
    USER_DRAWN("user-drawn"),
    
    /** IView 파일에서 로드된 어노테이션 */
    IVIEW_FILE("iview-file"),
    
    /** 서버에서 로드된 어노테이션 */
    SERVER("server"),
    
    /** Python JSON 파일에서 로드된 어노테이션 */
    PYTHON_JSON("python-json"),
    
    /** CD JSON에서 생성된 어노테이션 */
    CD_JSON("cd-json"),
    
    /** 로컬 파일에서 로드된 어노테이션 */
    LOCAL_FILE("local-file"),
    
    /** DICOM Presentation State (PR) 에서 파싱된 어노테이션 */
    DICOM_PR("dicom-pr"),
    
    /** DICOM Structured Report (SR) 에서 파싱된 어노테이션 */
    DICOM_SR("dicom-sr"),
    
    /** 알 수 없는 출처 */
    UNKNOWN("unknown");
    
    private final String value;
    
    AnnotationSource(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * 문자열로부터 AnnotationSource 생성
     * @param value 문자열 값
     * @return AnnotationSource, null이면 USER_DRAWN, 매칭되지 않으면 UNKNOWN 반환
     */
    public static AnnotationSource fromString(String value) {
        // Null means USER_DRAWN, but any unmatched string gives UNKNOWN, including one with
        // different case such as "Server".
        if (value == null) {
            return USER_DRAWN;
        }
        for (AnnotationSource source : values()) {
            // The match is against the lowercase value, not the constant name.
            if (source.value.equals(value)) {
                return source;
            }
        }
        return UNKNOWN;
    }
    
    /**
     * 레거시 코드와의 호환을 위해 fromIView Boolean 값으로부터 AnnotationSource 생성
     * @param fromIView IView에서 로드되었는지 여부
     * @return AnnotationSource
     */
    public static AnnotationSource fromLegacyIView(Boolean fromIView) {
        // Null and false both map to USER_DRAWN, and the null check guards the unboxing.
        if (fromIView != null && fromIView) {
            return IVIEW_FILE;
        }
        return USER_DRAWN;
    }
}
