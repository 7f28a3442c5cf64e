package elbelor.dicom.sr.ai;

import java.util.Arrays;
import java.util.Objects;

/**
 * AI SR의 한 병변 윤곽(contour)을 이루는 단일 슬라이스의 기하 정보 DTO.
 *
 * 윤곽 포인트열과 그 포인트들이 가리키는 SOP Instance UID를 함께 묶는다.
 *
 * <p>불변(immutable) POJO이며 {@code points}는 호출자에게 방어적으로 복제해 노출한다.
 *
 */
public final class AiContourSlice {

    /** 윤곽이 참조하는 이미지의 SOP Instance UID. null 가능. */
    private final String referencedSopInstanceUID;

    /** 윤곽의 Frame of Reference UID. null 가능. */
    private final String frameOfReferenceUID;

    /**
     * 폴리곤 포인트열. flat layout: [x, y, z] 반복.
     */
    private final float[] points;

    public AiContourSlice(String referencedSopInstanceUID,
                          String frameOfReferenceUID,
                          float[] points) {
        this.referencedSopInstanceUID = referencedSopInstanceUID;
        this.frameOfReferenceUID = frameOfReferenceUID;
        // Cloned so that later writes to the caller's array cannot change this slice. A null array
        // stays null, and an empty array is kept as it is.
        this.points = points != null ? points.clone() : null;
    }

    public String getReferencedSopInstanceUID() {
        return referencedSopInstanceUID;
    }

    public String getFrameOfReferenceUID() {
        return frameOfReferenceUID;
    }

    /** 폴리곤 포인트열. flat [x,y,z] 반복. null 일 수 있음. defensive copy. */
    public float[] getPoints() {
        return points != null ? points.clone() : null;
    }

    /** 포인트 개수 (배열 길이 / 3). null 포인트면 0. */
    public int getPointCount() {
        // Integer division drops a trailing partial triple, so 10 values give 3 points.
        return points != null ? points.length / 3 : 0;
    }

    @Override
    public String toString() {
        return "AiContourSlice{sop=..." + tail(referencedSopInstanceUID, 10)
            + ", points=" + getPointCount() + "}";
    }

    /**
     * Keeps the last n characters, or the whole string if it is shorter. For example, a
     * 20-character UID with n=10 keeps its last 10 characters.
     */
    private static String tail(String s, int n) {
        if (s == null) return "null";
        int len = s.length();
        return len <= n ? s : s.substring(len - n);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AiContourSlice)) return false;
        AiContourSlice that = (AiContourSlice) o;
        return Objects.equals(referencedSopInstanceUID, that.referencedSopInstanceUID) &&
               Objects.equals(frameOfReferenceUID, that.frameOfReferenceUID) &&
               Arrays.equals(points, that.points);
    }

    @Override
    public int hashCode() {
        // The points are hashed by content to stay consistent with Arrays.equals in equals.
        int result = Objects.hash(referencedSopInstanceUID, frameOfReferenceUID);
        result = 31 * result + Arrays.hashCode(points);
        return result;
    }
}
