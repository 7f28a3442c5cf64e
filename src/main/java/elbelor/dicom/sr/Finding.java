package elbelor.dicom.sr;

/**
 * Finding - Structured data holder for a single lesion finding.
 * 
 * This class encapsulates the key details of a detected lesion or finding
 * extracted from a DICOM SR document.
 */
public class Finding {
    
    private String type;             // 종양, 결절, 병변
    private String site;             // 유방, 갑상선
    private String laterality;       // 좌측, 우측
    private Double probability;      // AI 탐지 확률 (0.0 ~ 1.0)
    private String description;      // 상세 설명
    private String assessment;       // 평가 결과
    
    // 상세 위치 및 측정 정보
    private String assessmentCode;   // 평가 코드
    private SpatialCoordinate location;  // 위치 좌표
    private ImageReference relatedImage; // 연관 이미지
    
    // AI 관련 필드
    private Double measurementValue;     // 측정값
    private String measurementUnit;      // 측정 단위
    private String algorithmName;        // AI 알고리즘 이름
    private Integer segmentNumber;       // Segmentation 참조용 세그먼트 번호
    
    public Finding() {}
    
    public Finding(String type, String description) {
        this.type = type;
        this.description = description;
    }
    
    // --- Getter/Setter ---
    
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    
    public String getSite() { return site; }
    public void setSite(String site) { this.site = site; }
    
    public String getLaterality() { return laterality; }
    public void setLaterality(String laterality) { this.laterality = laterality; }
    
    public Double getProbability() { return probability; }
    public void setProbability(Double probability) { this.probability = probability; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    public String getAssessment() { return assessment; }
    public void setAssessment(String assessment) { this.assessment = assessment; }
    
    public String getAssessmentCode() { return assessmentCode; }
    public void setAssessmentCode(String assessmentCode) { this.assessmentCode = assessmentCode; }
    
    public SpatialCoordinate getLocation() { return location; }
    public void setLocation(SpatialCoordinate location) { this.location = location; }
    
    public ImageReference getRelatedImage() { return relatedImage; }
    public void setRelatedImage(ImageReference relatedImage) { this.relatedImage = relatedImage; }
    
    public Double getMeasurementValue() { return measurementValue; }
    public void setMeasurementValue(Double measurementValue) { this.measurementValue = measurementValue; }
    
    public String getMeasurementUnit() { return measurementUnit; }
    public void setMeasurementUnit(String measurementUnit) { this.measurementUnit = measurementUnit; }
    
    public String getAlgorithmName() { return algorithmName; }
    public void setAlgorithmName(String algorithmName) { this.algorithmName = algorithmName; }
    
    public Integer getSegmentNumber() { return segmentNumber; }
    public void setSegmentNumber(Integer segmentNumber) { this.segmentNumber = segmentNumber; }
    
    // --- Helper Methods ---
    
    /**
     * Check if this finding has location information
     */
    public boolean hasLocation() {
        // Defers to the location's own isValid(), so a location that is set but invalid counts as
        // absent. hasRelatedImage() works the same way.
        return location != null && location.isValid();
    }
    
    /**
     * Check if this finding has a related image
     */
    public boolean hasRelatedImage() {
        return relatedImage != null && relatedImage.isValid();
    }
    
    /**
     * Check if this finding has a probability score
     */
    public boolean hasProbability() {
        return probability != null;
    }
    
    /**
     * Check if this finding has a non-empty assessment
     */
    public boolean hasAssessment() {
        return assessment != null && !assessment.isEmpty();
    }
    
    /**
     * Check if measurement is available
     */
    public boolean hasMeasurement() {
        return measurementValue != null;
    }
    
    /**
     * Get BI-RADS assessment number (0-6) or -1 if not parseable
     */
    public int getBiradsNumber() {
        if (assessmentCode != null) {
            try {
                // Strips every non-digit and keeps only the first digit, so "BI-RADS 4A" gives 4
                // and "10" gives 1. A code with any digit takes priority over the assessment text.
                String numStr = assessmentCode.replaceAll("[^0-9]", "");
                if (!numStr.isEmpty()) {
                    return Integer.parseInt(numStr.substring(0, 1));
                }
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        
        if (assessment != null) {
            String lower = assessment.toLowerCase();
            // The fallback tries digits 0 to 6 in ascending order, so the lowest digit present
            // wins: "category 5, prior 3" gives 3. Digits 7 to 9 are never returned.
            for (int i = 0; i <= 6; i++) {
                if (lower.contains(String.valueOf(i))) {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Get full location string (Laterality + Site)
     */
    public String getFullLocationString() {
        StringBuilder sb = new StringBuilder();
        // Either part may be missing. The space is added only when both exist, e.g. "Left" and
        // "Breast" give "Left Breast".
        if (laterality != null && !laterality.isEmpty()) {
            sb.append(laterality);
        }
        if (site != null && !site.isEmpty()) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(site);
        }
        return sb.toString();
    }
    
    /**
     * Get summary string for display
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        
        if (type != null) {
            sb.append(type);
        }
        
        String loc = getFullLocationString();
        if (!loc.isEmpty()) {
            sb.append(" (").append(loc).append(")");
        }
        
        if (probability != null) {
            // The probability is read as a fraction and rounded to a whole percent, e.g. 0.873
            // prints as " [87%]".
            sb.append(String.format(" [%.0f%%]", probability * 100));
        }
        
        // An empty assessment still appends " - ", whereas hasAssessment() treats empty as absent.
        if (assessment != null) {
            sb.append(" - ").append(assessment);
        }
        
        return sb.toString();
    }
    
    @Override
    public String toString() {
        // The probability shows two decimals, e.g. 0.8765 as 0.88. Null text fields print as
        // "null".
        return String.format("Finding{type='%s', site='%s', probability=%s, assessment='%s'}",
            type, site, 
            probability != null ? String.format("%.2f", probability) : "null",
            assessment);
    }
}
