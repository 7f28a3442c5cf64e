package elbelor.dicom.sr.cornerstone;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import elbelor.dicom.sr.CodedEntry;
import elbelor.dicom.sr.ImageReference;
import elbelor.dicom.sr.SpatialCoordinate;

/**
 * Cornerstone3DTools 가 작성한 단일 측정 1 개를 표현하는 불변 객체.
 *
 * <h3>구조 (Cornerstone3D SR export 기준)</h3>
 * <pre>
 * Measurement Group (코드 125007)
 * ├─ TEXT, 112039, "Cornerstone3DTools@2.5.3:CircleROI"    ← Tracking Identifier
 * ├─ UIDREF, 112040, 1.2.840...                            ← Tracking UID
 * ├─ NUM, &lt;concept&gt;, &lt;value&gt;, &lt;unit&gt; (root 측정)
 * ├─ TEXT, 121106, &lt;label&gt;                                 ← Comment (optional)
 * ├─ SCOORD3D, POINT/POLYLINE/POLYGON/ELLIPSE/CIRCLE       ← Shape
 * │   └─ IMAGE, ReferencedSOPInstanceUID
 * └─ (optional) HAS PROPERTIES
 *     ├─ NUM (추가 측정)
 *     ├─ CODE (area unit, length-unit 등)
 *     └─ ...
 * </pre>
 *
 * <p>{@link CornerstoneSRReader#extract(elbelor.dicom.sr.StructuredReport)} 가
 * 본 객체들을 채운다.
 *
 * <p>불변 — 컬렉션은 unmodifiable 로 방어.
 */
public final class CornerstoneMeasurement {

    /** Cornerstone3DTools tracking prefix. */
    public static final String CORNERSTONE_TRACKING_PREFIX = "Cornerstone3DTools@";

    /** 측정 식별자. {@code "Cornerstone3DTools@2.5.3:CircleROI"} 같은 형식. 누락 시 null. */
    private final String trackingIdentifier;

    /** 측정 인스턴스 UID. 누락 시 null. */
    private final String trackingUniqueIdentifier;

    /** root 측정 concept. NUM content item 이 있으면 채워짐. */
    private final CodedEntry measurementConcept;

    /** root 측정값. 없으면 null. */
    private final Double measuredValue;

    /** 측정 단위 (예: mm, cm2). */
    private final CodedEntry measuredUnit;

    /** Comment 텍스트 (선택). */
    private final String comment;

    /** 측정이 그려진 spatial shape (SCOORD3D/SCOORD). null 일 수 있다. */
    private final SpatialCoordinate coordinate;

    /**
     * 측정이 그려진 1 차 image reference. SCOORD3D 또는 SCOORD 양쪽에서 추출.
     */
    private final ImageReference referencedImage;

    /** 추가 측정 (group 안의 root 이후 NUM). 누락 시 빈 리스트. */
    private final List<NumericMeasurement> additionalMeasurements;

    public CornerstoneMeasurement(String trackingIdentifier,
                                  String trackingUniqueIdentifier,
                                  CodedEntry measurementConcept,
                                  Double measuredValue,
                                  CodedEntry measuredUnit,
                                  String comment,
                                  SpatialCoordinate coordinate,
                                  ImageReference referencedImage) {
        // Builds a measurement with no additional NUM values.
        this(trackingIdentifier, trackingUniqueIdentifier, measurementConcept,
             measuredValue, measuredUnit, comment, coordinate, referencedImage,
             Collections.emptyList());
    }

    public CornerstoneMeasurement(String trackingIdentifier,
                                  String trackingUniqueIdentifier,
                                  CodedEntry measurementConcept,
                                  Double measuredValue,
                                  CodedEntry measuredUnit,
                                  String comment,
                                  SpatialCoordinate coordinate,
                                  ImageReference referencedImage,
                                  List<NumericMeasurement> additionalMeasurements) {
        this.trackingIdentifier = trackingIdentifier;
        this.trackingUniqueIdentifier = trackingUniqueIdentifier;
        this.measurementConcept = measurementConcept;
        this.measuredValue = measuredValue;
        this.measuredUnit = measuredUnit;
        this.comment = comment;
        this.coordinate = coordinate;
        this.referencedImage = referencedImage;
        // The list is wrapped, not copied. Later changes the caller makes to it still show here,
        // so callers must not modify it after passing it in. A null argument becomes an empty
        // list.
        this.additionalMeasurements = additionalMeasurements == null
            ? Collections.emptyList()
            : Collections.unmodifiableList(additionalMeasurements);
    }

    public String getTrackingIdentifier() { return trackingIdentifier; }
    public String getTrackingUniqueIdentifier() { return trackingUniqueIdentifier; }
    public CodedEntry getMeasurementConcept() { return measurementConcept; }
    public Double getMeasuredValue() { return measuredValue; }
    public CodedEntry getMeasuredUnit() { return measuredUnit; }
    public String getComment() { return comment; }
    public SpatialCoordinate getCoordinate() { return coordinate; }
    public ImageReference getReferencedImage() { return referencedImage; }
    public List<NumericMeasurement> getAdditionalMeasurements() { return additionalMeasurements; }

    /**
     * tracking identifier 가 {@code Cornerstone3DTools@} 로 시작하는지.
     */
    public boolean hasCornerstonePrefix() {
        // A null identifier counts as no prefix. The match is case-sensitive.
        return trackingIdentifier != null
            && trackingIdentifier.startsWith(CORNERSTONE_TRACKING_PREFIX);
    }

    /**
     * tracking identifier 에서 첫 콜론 뒤 부분을 반환.
     * 예: {@code "Cornerstone3DTools@2.5.3:Polygon3D"} → {@code "Polygon3D"}.
     * prefix 가 없거나, 콜론이 없거나 콜론 뒤가 비어 있으면 null.
     */
    public String getCornerstoneShapeSuffix() {
        // Shapes are only read from identifiers that carry the Cornerstone prefix.
        if (!hasCornerstonePrefix()) return null;
        int colonIdx = trackingIdentifier.indexOf(':');
        if (colonIdx < 0 || colonIdx + 1 >= trackingIdentifier.length()) return null;
        return trackingIdentifier.substring(colonIdx + 1);
    }

    /**
     * 측정값을 사람 친화 문자열로 (예: {@code "12.50 mm"}). measured 없으면 빈 문자열.
     */
    public String formatMeasurement() {
        if (measuredValue == null) return "";
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is. %.2f
        // rounds to two places, so 12.5 becomes "12.50".
        String valueStr = String.format(Locale.ROOT, "%.2f", measuredValue);
        // The unit shown is the code value itself, with no display meaning. For example, "mm".
        String unitStr = (measuredUnit != null && measuredUnit.getCodeValue() != null)
            ? measuredUnit.getCodeValue() : "";
        // Without a unit, no trailing space is added.
        return unitStr.isEmpty() ? valueStr : valueStr + " " + unitStr;
    }

    @Override
    public String toString() {
        return "CornerstoneMeasurement{tracking=" + trackingIdentifier
            + ", measure=" + formatMeasurement() + ", points="
            + (coordinate != null ? coordinate.getPointCount() : 0) + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CornerstoneMeasurement)) return false;
        CornerstoneMeasurement that = (CornerstoneMeasurement) o;
        // Every field takes part, including the additional-measurement list in order.
        // Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0.
        return Objects.equals(trackingIdentifier, that.trackingIdentifier)
            && Objects.equals(trackingUniqueIdentifier, that.trackingUniqueIdentifier)
            && Objects.equals(measurementConcept, that.measurementConcept)
            && Objects.equals(measuredValue, that.measuredValue)
            && Objects.equals(measuredUnit, that.measuredUnit)
            && Objects.equals(comment, that.comment)
            && Objects.equals(coordinate, that.coordinate)
            && Objects.equals(referencedImage, that.referencedImage)
            && Objects.equals(additionalMeasurements, that.additionalMeasurements);
    }

    @Override
    public int hashCode() {
        // Must cover the same fields as equals, or hash-based collections will disagree with it.
        return Objects.hash(trackingIdentifier, trackingUniqueIdentifier,
            measurementConcept, measuredValue, measuredUnit, comment,
            coordinate, referencedImage, additionalMeasurements);
    }

    /**
     * 보조 측정 (group 안의 NUM content item).
     */
    public static final class NumericMeasurement {
        private final CodedEntry concept;
        private final Double value;
        private final CodedEntry unit;

        public NumericMeasurement(CodedEntry concept, Double value, CodedEntry unit) {
            this.concept = concept;
            this.value = value;
            this.unit = unit;
        }

        public CodedEntry getConcept() { return concept; }
        public Double getValue() { return value; }
        public CodedEntry getUnit() { return unit; }

        /**
         * Same formatting rules as formatMeasurement: two decimals in Locale.ROOT, an optional
         * unit code value, and an empty string when there is no value.
         */
        public String format() {
            if (value == null) return "";
            String v = String.format(Locale.ROOT, "%.2f", value);
            String u = (unit != null && unit.getCodeValue() != null)
                ? unit.getCodeValue() : "";
            return u.isEmpty() ? v : v + " " + u;
        }

        @Override
        public String toString() {
            return "NumericMeasurement{concept="
                + (concept != null ? concept.getCodeValue() : "null")
                + ", " + format() + "}";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NumericMeasurement)) return false;
            NumericMeasurement that = (NumericMeasurement) o;
            return Objects.equals(concept, that.concept)
                && Objects.equals(value, that.value)
                && Objects.equals(unit, that.unit);
        }

        @Override
        public int hashCode() {
            return Objects.hash(concept, value, unit);
        }
    }
}
