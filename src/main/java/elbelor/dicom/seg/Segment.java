package elbelor.dicom.seg;

/**
 * DICOM Segmentation IOD의 Segment Sequence 아이템을 나타내는 클래스
 */
public class Segment {
    
    // Required attributes
    private int segmentNumber;                    // (0062,0004) - Segment가 참조하는 pixel data 값
    private String label;                         // (0062,0005) - User defined label
    private String algorithmType;                 // (0062,0008) - AUTOMATIC, SEMIAUTOMATIC, MANUAL
    
    // Optional but commonly used attributes
    private String description;                   // (0062,0006) - 상세 설명
    private String algorithmName;                 // (0062,0009) - Algorithm Type이 AUTOMATIC/SEMIAUTOMATIC인 경우
    /**
     * This is packed RGB with red in the high byte: 0xFF0000 is red 255, green 0, blue 0.
     */
    private int displayColor = 0xFF0000;         // 기본값: 빨간색 (RGB)
    
    // Anatomic Region (optional)
    private String anatomicRegionCode;            // Anatomic Region Sequence의 Code Value
    private String anatomicRegionScheme;          // Coding Scheme Designator
    private String anatomicRegionMeaning;         // Code Meaning
    
    // Category and Type Codes (optional)
    private String categoryMeaning;               // Segmented Property Category
    private String typeMeaning;                   // Segmented Property Type
    
    /**
     * With this constructor segmentNumber stays 0 and the label stays null until set.
     */
    public Segment() {
        // 기본 생성자
    }
    
    public Segment(int segmentNumber, String label) {
        this.segmentNumber = segmentNumber;
        this.label = label;
    }
    
    // Getters and Setters
    public int getSegmentNumber() { return segmentNumber; }
    public void setSegmentNumber(int segmentNumber) { this.segmentNumber = segmentNumber; }
    
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    public String getAlgorithmType() { return algorithmType; }
    public void setAlgorithmType(String algorithmType) { this.algorithmType = algorithmType; }
    
    public String getAlgorithmName() { return algorithmName; }
    public void setAlgorithmName(String algorithmName) { this.algorithmName = algorithmName; }
    
    public int getDisplayColor() { return displayColor; }
    public void setDisplayColor(int displayColor) { this.displayColor = displayColor; }
    
    public String getAnatomicRegionCode() { return anatomicRegionCode; }
    public void setAnatomicRegionCode(String anatomicRegionCode) { this.anatomicRegionCode = anatomicRegionCode; }
    
    public String getAnatomicRegionScheme() { return anatomicRegionScheme; }
    public void setAnatomicRegionScheme(String anatomicRegionScheme) { this.anatomicRegionScheme = anatomicRegionScheme; }
    
    public String getAnatomicRegionMeaning() { return anatomicRegionMeaning; }
    public void setAnatomicRegionMeaning(String anatomicRegionMeaning) { this.anatomicRegionMeaning = anatomicRegionMeaning; }
    
    public String getCategoryMeaning() { return categoryMeaning; }
    public void setCategoryMeaning(String categoryMeaning) { this.categoryMeaning = categoryMeaning; }
    
    public String getTypeMeaning() { return typeMeaning; }
    public void setTypeMeaning(String typeMeaning) { this.typeMeaning = typeMeaning; }
    
    /**
     * Anatomic Region 설정 편의 메소드
     */
    public void setAnatomicRegion(String code, String scheme, String meaning) {
        // The three values are set together, but hasAnatomicRegion checks only the code.
        this.anatomicRegionCode = code;
        this.anatomicRegionScheme = scheme;
        this.anatomicRegionMeaning = meaning;
    }
    
    /**
     * Anatomic Region 정보가 설정되어 있는지 확인
     */
    public boolean hasAnatomicRegion() {
        // An empty code counts as not set, the same as null, even when scheme or meaning are
        // filled.
        return anatomicRegionCode != null && !anatomicRegionCode.isEmpty();
    }
    
    @Override
    public String toString() {
        // Null fields appear as the text null, and the segment number always prints as a decimal.
        return String.format("Segment{number=%d, label='%s', algorithm='%s', anatomicRegion='%s'}", 
                           segmentNumber, label, algorithmName, anatomicRegionMeaning);
    }
}
