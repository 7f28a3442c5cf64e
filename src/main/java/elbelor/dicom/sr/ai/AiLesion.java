/*
 * Holds one lesion's AI readings as an immutable value object. AiLesionReader's builder gathers
 * the numbers from a measurement group and passes them all to the constructor in a single call.
 * Each measurement is a nullable boxed value that is stored as given, while the descriptor map and
 * contour list are copied and wrapped read-only. Equality and hashing cover every field, and
 * toShortLabel builds the human-readable text that toString also embeds.
 */
package elbelor.dicom.sr.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * 단일 병변(Measurement group) 한 개의 자동 판독 정보를 담는 불변 어그리게이트.
 *
 * 동일 Tracking UID 로 묶여있는 NUM들(중심좌표·치수·체적·BI-RADS 등)을 한 객체로 평탄화한다.
 *
 * <p>모든 측정 필드는 Nullable — 코드가 누락된 경우 null.
 *
 */
public final class AiLesion {

    /** SR Measurement group의 Tracking Unique Identifier (또는 누락 시 합성 UID). */
    private final String trackingUniqueIdentifier;

    /** 병변 index (1..N). CORNERSTONEFREETEXT "N (...)" 패턴에서 파생. -1이면 unknown. */
    private final int lesionIndex;

    /**
     * Cornerstone3D가 기록한 free-text summary label. null 가능.
     */
    private final String summaryLabel;

    /** BI-RADS 카테고리 (0, 1, 2, 3, 4, 5, 6). null 가능. */
    private final Integer biRads;

    /** 악성도 평균 (%). */
    private final Double malignancyMean;

    /** 악성도 최대 (%). */
    private final Double malignancyMax;

    /** 최대 지름 (mm). 코드 33001003. */
    private final Double maxLength;

    // ─── 치수 (mm) ───────────────────────────────────────

    private final Double width;
    private final Double height;
    private final Double thickness;

    // ─── 체적 / 표면적 ──────────────────────────────────

    private final Double volume;
    private final Double surfaceArea;

    // ─── 중심좌표 (mm) ──────────────────────────────────

    private final Double centerX;
    private final Double centerY;
    private final Double centerZ;

    // ─── 유두 기준 거리 ────────────────────────────────

    private final Double nippleDistanceX;
    private final Double nippleDistanceY;

    // ─── 슬라이스 범위 ────────────────────────────────

    private final Integer startSlice;
    /**
     * Both slice bounds arrive already rounded to int by the reader; nothing here requires
     * startSlice to be at most endSlice.
     */
    private final Integer endSlice;

    // ─── 형태 코딩 도메인 (AI SR 자체 도메인 숫자) ─────────

    /** AI SR이 쓰는 정수 descriptor 맵. */
    private final Map<String, Integer> descriptors;

    // ─── ROI 윤곽 (slice별) ─────────────────────────────

    /** 슬라이스별 윤곽. 빈 리스트면 측정 값만 있음. */
    private final List<AiContourSlice> contours;

    /**
     * The parameter order must match LesionBuilder.build exactly, because several neighbouring
     * parameters share the type Double and a swap would still compile.
     */
    public AiLesion(String trackingUniqueIdentifier,
                    int lesionIndex,
                    String summaryLabel,
                    Integer biRads,
                    Double malignancyMean,
                    Double malignancyMax,
                    Double maxLength,
                    Double width,
                    Double height,
                    Double thickness,
                    Double volume,
                    Double surfaceArea,
                    Double centerX,
                    Double centerY,
                    Double centerZ,
                    Double nippleDistanceX,
                    Double nippleDistanceY,
                    Integer startSlice,
                    Integer endSlice,
                    Map<String, Integer> descriptors,
                    List<AiContourSlice> contours) {
        // The boxed Integer and Double values are immutable, so storing the references directly is
        // enough; only the two collections below need copying.
        this.trackingUniqueIdentifier = trackingUniqueIdentifier;
        this.lesionIndex = lesionIndex;
        this.summaryLabel = summaryLabel;
        this.biRads = biRads;
        this.malignancyMean = malignancyMean;
        this.malignancyMax = malignancyMax;
        this.maxLength = maxLength;
        this.width = width;
        this.height = height;
        this.thickness = thickness;
        this.volume = volume;
        this.surfaceArea = surfaceArea;
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        this.nippleDistanceX = nippleDistanceX;
        this.nippleDistanceY = nippleDistanceY;
        this.startSlice = startSlice;
        this.endSlice = endSlice;
        // Copying into a new LinkedHashMap keeps the order in which the reader first saw each
        // descriptor and detaches this map from the builder's map, which stays mutable; a null map
        // becomes an empty map.
        this.descriptors = descriptors != null
            ? Collections.unmodifiableMap(new LinkedHashMap<>(descriptors))
            : Collections.emptyMap();
        // A null list becomes an empty list, so getContours never returns null; each
        // AiContourSlice clones its own points, so the copied list holds no shared mutable arrays.
        this.contours = contours != null
            ? Collections.unmodifiableList(new ArrayList<>(contours))
            : Collections.emptyList();
    }

    public String getTrackingUniqueIdentifier() { return trackingUniqueIdentifier; }
    public int getLesionIndex() { return lesionIndex; }
    public String getSummaryLabel() { return summaryLabel; }
    public Integer getBiRads() { return biRads; }
    public Double getMalignancyMean() { return malignancyMean; }
    public Double getMalignancyMax() { return malignancyMax; }
    public Double getMaxLength() { return maxLength; }
    public Double getWidth() { return width; }
    public Double getHeight() { return height; }
    public Double getThickness() { return thickness; }
    public Double getVolume() { return volume; }
    public Double getSurfaceArea() { return surfaceArea; }
    public Double getCenterX() { return centerX; }
    public Double getCenterY() { return centerY; }
    public Double getCenterZ() { return centerZ; }
    public Double getNippleDistanceX() { return nippleDistanceX; }
    public Double getNippleDistanceY() { return nippleDistanceY; }
    public Integer getStartSlice() { return startSlice; }
    public Integer getEndSlice() { return endSlice; }

    /**
     * 형태 코딩 도메인 정수 descriptor 맵 (key: "echoPattern"/"shape"/"orientation"/"margin").
     * 수정 불가 맵이며 누락된 descriptor는 key가 없다.
     */
    public Map<String, Integer> getDescriptors() { return descriptors; }

    /**
     * The returned list is unmodifiable, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<AiContourSlice> getContours() { return contours; }

    /**
     * 사람이 읽을 요약 라벨.
     * 예: "Lesion 2 [B-R 5] 15.2mm M:85%".
     */
    public String toShortLabel() {
        StringBuilder sb = new StringBuilder();
        // An index of 0 or -1 (the reader's unknown value) prints as "?", giving for example
        // "Lesion ? [B-R 3]".
        sb.append("Lesion ").append(lesionIndex > 0 ? lesionIndex : "?");
        if (biRads != null) {
            sb.append(" [B-R ").append(biRads).append("]");
        }
        if (maxLength != null) {
            // Locale.ROOT keeps the decimal point a dot whatever the default locale is; for
            // example, 15.24 becomes " 15.2mm".
            sb.append(' ').append(String.format(Locale.ROOT, "%.1f", maxLength)).append("mm");
        }
        if (malignancyMean != null) {
            // The mean is printed as a whole number with the percent sign appended, so 84.6
            // becomes " M:85%".
            sb.append(" M:").append(String.format(Locale.ROOT, "%.0f", malignancyMean)).append('%');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The slice count is the number of contours, and only the last ten characters of the
        // tracking UID are shown, which keeps log lines short.
        return "AiLesion{"
            + toShortLabel()
            + ", slices=" + (contours != null ? contours.size() : 0)
            + ", uid=..." + tail(trackingUniqueIdentifier, 10)
            + "}";
    }

    /**
     * Returns the last n characters, the whole string when it is no longer than n, or the text
     * "null"; for example, a 12-character UID with n = 10 loses its first two characters.
     */
    private static String tail(String s, int n) {
        if (s == null) return "null";
        int len = s.length();
        return len <= n ? s : s.substring(len - n);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AiLesion)) return false;
        AiLesion that = (AiLesion) o;
        // Every field takes part in equality. Double.equals treats NaN as equal to NaN but 0.0 as
        // different from -0.0, and contour lists are compared element by element through
        // AiContourSlice.equals, which compares the point arrays by content.
        return lesionIndex == that.lesionIndex &&
               Objects.equals(trackingUniqueIdentifier, that.trackingUniqueIdentifier) &&
               Objects.equals(summaryLabel, that.summaryLabel) &&
               Objects.equals(biRads, that.biRads) &&
               Objects.equals(malignancyMean, that.malignancyMean) &&
               Objects.equals(malignancyMax, that.malignancyMax) &&
               Objects.equals(maxLength, that.maxLength) &&
               Objects.equals(width, that.width) &&
               Objects.equals(height, that.height) &&
               Objects.equals(thickness, that.thickness) &&
               Objects.equals(volume, that.volume) &&
               Objects.equals(surfaceArea, that.surfaceArea) &&
               Objects.equals(centerX, that.centerX) &&
               Objects.equals(centerY, that.centerY) &&
               Objects.equals(centerZ, that.centerZ) &&
               Objects.equals(nippleDistanceX, that.nippleDistanceX) &&
               Objects.equals(nippleDistanceY, that.nippleDistanceY) &&
               Objects.equals(startSlice, that.startSlice) &&
               Objects.equals(endSlice, that.endSlice) &&
               Objects.equals(descriptors, that.descriptors) &&
               Objects.equals(contours, that.contours);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals, so lesions that are equal always hash alike.
        return Objects.hash(trackingUniqueIdentifier, lesionIndex, summaryLabel,
            biRads, malignancyMean, malignancyMax, maxLength,
            width, height, thickness, volume, surfaceArea,
            centerX, centerY, centerZ,
            nippleDistanceX, nippleDistanceY,
            startSlice, endSlice,
            descriptors, contours);
    }
}
