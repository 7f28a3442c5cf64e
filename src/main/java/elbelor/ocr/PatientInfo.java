package elbelor.ocr;

/**
 * 환자 정보를 저장하는 데이터 클래스
 * OCR로 추출된 환자 정보를 구조화하여 관리
 */
public class PatientInfo {
    private String chartNumber;     // 차트 번호
    private String name;            // 환자 이름  
    private String phone;           // 전화번호
    private String idNumber;        // 주민등록번호
    
    /**
     * 기본 생성자
     */
    public PatientInfo() {
    }
    
    /**
     * 차트번호만으로 생성하는 생성자
     */
    public PatientInfo(String chartNumber) {
        this.chartNumber = chartNumber;
    }
    
    /**
     * 전체 필드로 생성하는 생성자
     */
    public PatientInfo(String chartNumber, String name, String phone, String idNumber) {
        this.chartNumber = chartNumber;
        this.name = name;
        this.phone = phone;
        this.idNumber = idNumber;
    }
    
    // Getter/Setter 메소드
    public String getChartNumber() {
        return chartNumber;
    }
    
    public void setChartNumber(String chartNumber) {
        this.chartNumber = chartNumber;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getPhone() {
        return phone;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    public String getIdNumber() {
        return idNumber;
    }
    
    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }
    
    // Validation 메소드
    /**
     * 유효한 차트번호가 있는지 확인
     * @return 차트번호가 유효하면 true
     */
    public boolean hasValidChartNumber() {
        // A whitespace-only value counts as missing.
        return chartNumber != null && !chartNumber.isBlank();
    }
    
    /**
     * 이름이 있는지 확인
     * @return 이름이 있으면 true
     */
    public boolean hasValidName() {
        return name != null && !name.isBlank();
    }
    
    /**
     * 유효한 전화번호가 있는지 확인
     * @return 전화번호가 유효하면 true
     */
    public boolean hasValidPhone() {
        return phone != null && !phone.isBlank();
    }
    
    /**
     * 모든 필드가 비어있는지 확인
     * 차트번호, 이름, 전화번호, 주민등록번호가 모두 비어있으면 true
     * @return 모든 필드가 비어있으면 true
     */
    public boolean isEmpty() {
        // idNumber has no hasValid method, so it is tested inline with the same blank rule.
        return !hasValidChartNumber() && !hasValidName() && !hasValidPhone()
                && (idNumber == null || idNumber.isBlank());
    }
    
    // Status 및 디버깅 메소드
    @Override
    public String toString() {
        // ID 번호는 값 대신 마스킹 문자만 표시
        return String.format("PatientInfo{chartNumber='%s', name='%s', phone='%s', idNumber='%s'}",
            chartNumber != null ? chartNumber : "",
            name != null ? name : "",
            phone != null ? phone : "",
            idNumber != null ? "***" : "");
    }
    
    /**
     * 안전한 로깅을 위한 문자열 표현
     * ID 번호는 로그 보안을 위해 포함하지 않음
     * @return 민감한 정보가 제외된 로그용 문자열
     */
    public String toLogString() {
        // idNumber is never included, and the name is shown only as "set".
        StringBuilder sb = new StringBuilder();
        sb.append("PatientInfo{");
        
        if (hasValidChartNumber()) {
            // The chart number is logged in full.
            sb.append("chart=").append(chartNumber);
        }
        
        if (hasValidName()) {
            // 12 is the length of "PatientInfo{", so a longer buffer already holds a field and
            // needs a separator.
            if (sb.length() > 12) sb.append(", "); // "PatientInfo{" 뒤에 이미 필드가 있으면 구분자 추가
            sb.append("name=").append("set");
        }
        
        if (hasValidPhone()) {
            if (sb.length() > 12) sb.append(", "); // "PatientInfo{" 뒤에 이미 필드가 있으면 구분자 추가
            // 전화번호는 마지막 4자리만 표시
            String maskedPhone = phone.length() > 4 ? 
                "***-" + phone.substring(phone.length() - 4) : "****";
            // A phone of "01012345678" logs as "***-5678". Four characters or fewer log as "****".
            sb.append("phone=").append(maskedPhone);
        }
        
        sb.append("}");
        return sb.toString();
    }
}
