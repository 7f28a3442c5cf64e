package elbelor.dicom.seg;

/**
 * SEG 프레임 정보 클래스
 *
 * DICOM SEG에서 각 프레임의 참조 정보를 담는 DTO
 *
 */
public class FrameInfo {

    /** 프레임 번호 */
    private int frameIndex;

    /** 세그먼트 번호 */
    private int segmentNumber;

    /** 참조 SOP Class UID */
    private String referencedSOPClassUID;

    /** 참조 SOP Instance UID */
    private String referencedSOPInstanceUID;

    /** 이미지 위치 (x, y, z) */
    private double[] imagePosition;

    /** 치수 인덱스 값들 */
    private int[] dimensionIndexValues;

    /**
     * 기본 생성자
     */
    public FrameInfo() {
    }

    /**
     * 프레임 생성자
     *
     * @param frameIndex 프레임 번호
     */
    public FrameInfo(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    // ═══════════════════════════════════════════════════════════
    // Getters and Setters
    // ═══════════════════════════════════════════════════════════

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getSegmentNumber() {
        return segmentNumber;
    }

    public void setSegmentNumber(int segmentNumber) {
        this.segmentNumber = segmentNumber;
    }

    public String getReferencedSOPClassUID() {
        return referencedSOPClassUID;
    }

    public void setReferencedSOPClassUID(String referencedSOPClassUID) {
        this.referencedSOPClassUID = referencedSOPClassUID;
    }

    public String getReferencedSOPInstanceUID() {
        return referencedSOPInstanceUID;
    }

    public void setReferencedSOPInstanceUID(String referencedSOPInstanceUID) {
        this.referencedSOPInstanceUID = referencedSOPInstanceUID;
    }

    public double[] getImagePosition() {
        return imagePosition;
    }

    public void setImagePosition(double[] imagePosition) {
        // Stores the caller's array itself, not a copy, so later changes by the caller show
        // through.
        this.imagePosition = imagePosition;
    }

    public int[] getDimensionIndexValues() {
        return dimensionIndexValues;
    }

    public void setDimensionIndexValues(int[] dimensionIndexValues) {
        // Stored without copying, like imagePosition.
        this.dimensionIndexValues = dimensionIndexValues;
    }

    // ═══════════════════════════════════════════════════════════
    // 유틸리티 메서드
    // ═══════════════════════════════════════════════════════════

    /**
     * 참조 이미지 정보가 있는지 확인
     *
     * @return 참조 정보 존재 여부
     */
    public boolean hasReferencedImage() {
        // Only the instance UID is checked; the class UID may still be null.
        return referencedSOPInstanceUID != null && !referencedSOPInstanceUID.isEmpty();
    }

    /**
     * 이미지 위치 정보가 있는지 확인
     *
     * @return 위치 정보 존재 여부
     */
    public boolean hasImagePosition() {
        // Needs at least three values, x, y and z. A shorter array counts as no position.
        return imagePosition != null && imagePosition.length >= 3;
    }

    @Override
    public String toString() {
        // Shows only the last 20 characters of the UID. For a 30-character UID that is characters
        // 10 to 29; shorter UIDs appear whole.
        return String.format("FrameInfo{frame=%d, segment=%d, refSOP='%s'}",
            frameIndex, segmentNumber,
            referencedSOPInstanceUID != null ?
                referencedSOPInstanceUID.substring(Math.max(0, referencedSOPInstanceUID.length() - 20)) : "null");
    }
}
