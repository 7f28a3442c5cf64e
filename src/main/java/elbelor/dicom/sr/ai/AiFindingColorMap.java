package elbelor.dicom.sr.ai;

/**
 * BI-RADS 카테고리 → 색상 매핑.
 *
 * 컬러 매핑:
 * <ul>
 *   <li>2(Benign)/1(Negative) → 녹색</li>
 *   <li>3(Probably Benign) → 노란색</li>
 *   <li>4(Suspicious) → 주황색</li>
 *   <li>5(Highly Suspicious Malignancy), 6(Known Malignancy) → 붉은색</li>
 *   <li>0, null, 그 외 → 회색</li>
 * </ul>
 *
 * <p>"#RRGGBB" 포맷 hex 문자열을 반환.</p>
 *
 */
public final class AiFindingColorMap {

    private AiFindingColorMap() { }

    /** Suspicious(BI-RADS 4) — 주황. */
    public static final String COLOR_SUSPICIOUS  = "#FFA500";
    /** Malignant(BI-RADS 5, 6) — 붉은색. */
    public static final String COLOR_MALIGNANT   = "#FF0000";
    /** Probably Benign(BI-RADS 3) — 노란색. */
    public static final String COLOR_PROBABLY_BENIGN = "#FFFF00";
    /** Benign(BI-RADS 2) / Negative(BI-RADS 1) — 녹색. */
    public static final String COLOR_BENIGN      = "#00FF00";
    /** 미정/누락(BI-RADS unknown/0) — 회색. */
    public static final String COLOR_UNKNOWN     = "#808080";

    /**
     * BI-RADS 카테고리 → hex color.
     *
     * @param biRads 0/1/2/3/4/5/6 또는 null
     * @return "#RRGGBB"
     */
    public static String colorOf(Integer biRads) {
        if (biRads == null) {
            return COLOR_UNKNOWN;
        }
        // Unboxing cannot throw here because null returned above. Category 0 and any value outside
        // 1..6, such as 7 or -1, fall to grey just like null.
        switch (biRads) {
            case 0:  return COLOR_UNKNOWN;
            case 1:
            case 2:  return COLOR_BENIGN;
            case 3:  return COLOR_PROBABLY_BENIGN;
            case 4:  return COLOR_SUSPICIOUS;
            case 5:
            case 6:  return COLOR_MALIGNANT;
            default: return COLOR_UNKNOWN;
        }
    }

    /** {@link AiLesion} 편의 오버로드. */
    public static String colorOf(AiLesion lesion) {
        // A null lesion and a lesion without a BI-RADS value both give grey.
        return colorOf(lesion != null ? lesion.getBiRads() : null);
    }
}
