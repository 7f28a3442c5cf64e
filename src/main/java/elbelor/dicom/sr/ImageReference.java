package elbelor.dicom.sr;

import java.util.Arrays;

/**
 * SR 이미지 참조 정보
 *
 * DICOM SR에서 분석된 이미지를 참조하기 위한 정보를 저장합니다.
 *
 * @see StructuredReport
 */
public class ImageReference {

    /** 참조된 이미지의 SOP Class UID */
    private String referencedSOPClassUID;

    /** 참조된 이미지의 SOP Instance UID */
    private String referencedSOPInstanceUID;

    /** 참조된 프레임 번호 (멀티프레임인 경우) - null이면 전체 또는 단일 프레임 */
    private int[] referencedFrameNumbers;

    /** 참조된 세그먼트 번호 (Segmentation인 경우) - 0이면 전체 또는 미사용 */
    private int referencedSegmentNumber;

    /**
     * 기본 생성자
     */
    public ImageReference() {
    }

    /**
     * SOP UID 지정 생성자
     *
     * @param sopClassUID SOP Class UID
     * @param sopInstanceUID SOP Instance UID
     */
    public ImageReference(String sopClassUID, String sopInstanceUID) {
        this.referencedSOPClassUID = sopClassUID;
        this.referencedSOPInstanceUID = sopInstanceUID;
    }

    // Getters and Setters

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

    /**
     * Returns the stored array itself, so changes the caller makes to it are visible here.
     */
    public int[] getReferencedFrameNumbers() {
        return referencedFrameNumbers;
    }

    public void setReferencedFrameNumbers(int[] referencedFrameNumbers) {
        this.referencedFrameNumbers = referencedFrameNumbers;
    }

    public int getReferencedSegmentNumber() {
        return referencedSegmentNumber;
    }

    public void setReferencedSegmentNumber(int referencedSegmentNumber) {
        this.referencedSegmentNumber = referencedSegmentNumber;
    }

    /**
     * 유효한 참조인지 확인
     * 최소한 SOP Instance UID가 있어야 함
     *
     * @return true if valid reference
     */
    public boolean isValid() {
        // Only the instance UID decides validity. A reference with a null class UID, no frames and
        // no segment still counts as valid.
        return referencedSOPInstanceUID != null && !referencedSOPInstanceUID.isEmpty();
    }

    /**
     * 프레임 참조가 있는지 확인
     *
     * @return true if frame reference exists
     */
    public boolean hasFrameReference() {
        return referencedFrameNumbers != null && referencedFrameNumbers.length > 0;
    }

    /**
     * 세그먼트 참조가 있는지 확인
     *
     * @return true if segment reference exists
     */
    public boolean hasSegmentReference() {
        // Any value of zero or below counts as no segment.
        return referencedSegmentNumber > 0;
    }

    /**
     * 첫 번째 프레임 번호 반환 (없으면 -1)
     *
     * @return 첫 번째 프레임 번호 또는 -1
     */
    public int getFirstFrameNumber() {
        if (referencedFrameNumbers != null && referencedFrameNumbers.length > 0) {
            return referencedFrameNumbers[0];
        }
        // -1 means no frame reference. This covers both a null array and an empty one.
        return -1;
    }

    /**
     * 지정된 프레임을 참조하는지 확인
     *
     * @param frameNumber 프레임 번호
     * @return true if frame is referenced
     */
    public boolean referencesFrame(int frameNumber) {
        // A null array references no frame, and an empty array also falls through to false.
        if (referencedFrameNumbers == null) {
            return false;
        }
        for (int fn : referencedFrameNumbers) {
            if (fn == frameNumber) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ImageReference{");
        // Prints at most the last 20 characters of the UID. A 30-character UID shows characters 10
        // to 29; Math.max keeps shorter UIDs whole instead of using a negative start index.
        sb.append("SOP=").append(referencedSOPInstanceUID != null
                ? referencedSOPInstanceUID.substring(Math.max(0, referencedSOPInstanceUID.length() - 20))
                : "null");
        if (hasFrameReference()) {
            sb.append(", frames=").append(java.util.Arrays.toString(referencedFrameNumbers));
        }
        if (hasSegmentReference()) {
            sb.append(", segment=").append(referencedSegmentNumber);
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ImageReference that = (ImageReference) obj;
        // Equality uses only the instance UID and the frame numbers. The class UID and segment
        // number are ignored, and hashCode below follows the same two fields so equal objects hash
        // alike.
        if (referencedSOPInstanceUID != null ? !referencedSOPInstanceUID.equals(that.referencedSOPInstanceUID) : that.referencedSOPInstanceUID != null)
            return false;
        return java.util.Arrays.equals(referencedFrameNumbers, that.referencedFrameNumbers);
    }

    @Override
    public int hashCode() {
        int result = referencedSOPInstanceUID != null ? referencedSOPInstanceUID.hashCode() : 0;
        result = 31 * result + java.util.Arrays.hashCode(referencedFrameNumbers);
        return result;
    }
}
