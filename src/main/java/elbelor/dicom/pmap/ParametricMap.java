/*
 * Holds the decoded contents of one parametric map object as plain mutable state: identifiers,
 * image geometry, display window, a global rescale pair, per-frame records, raw pixel bytes,
 * referenced instance UIDs and a map from image UID to frame indices. Setters only store values,
 * and nothing cross-checks them, so numberOfFrames, the frames list and the UID-to-frame map can
 * drift apart unless the loader fills them together. Pixel values become real values through
 * getParameterValue with the global slope and intercept; the per-frame mapping values in
 * ParametricMapFrame are only stored, and nothing in this class reads them. List getters return
 * the live lists, so callers share and can change this object's state.
 */
package elbelor.dicom.pmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DICOM Parametric Map IOD (Information Object Definition)
 * 
 * 정량적 수치 데이터를 저장하는 DICOM 객체
 * 
 * 프레임 구조:
 * - Real World Value Mapping으로 픽셀값 → 실제 측정값 변환
 */
public class ParametricMap {

    // DICOM SOP Class UIDs
    public static final String PMAP_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.30";
    public static final String RWV_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.67"; // Real World Value Mapping

    // Parametric Map 속성
    private String sopInstanceUID;
    private String seriesInstanceUID;
    private String studyInstanceUID;
    private String seriesDescription;
    private String contentLabel;
    private String quantityName;
    private String quantityUnit;

    // 영상 속성
    private int rows;
    private int columns;
    /**
     * Set separately from frames; adding frames does not change it, and toString reports this
     * field rather than frames.size().
     */
    private int numberOfFrames;
    private int bitsAllocated;
    private int bitsStored;
    private int highBit;
    private int pixelRepresentation;

    // Pixel Spacing
    private double[] pixelSpacing;
    private double sliceThickness;

    // Window/Level (표시용)
    private double windowCenter;
    private double windowWidth;

    // Rescale 정보 (pixel → real world value)
    private double rescaleIntercept;
    /**
     * Defaults to 1.0 while the intercept defaults to 0, so if neither is set getParameterValue
     * returns the pixel value unchanged.
     */
    private double rescaleSlope = 1.0;

    // 프레임 정보
    private final List<ParametricMapFrame> frames = new ArrayList<>();

    // Pixel Data
    private byte[] pixelData;

    // 참조 영상
    private final List<String> referencedSOPInstanceUIDs = new ArrayList<>();

    // SOP UID → Frame 인덱스 매핑 (특정 이미지에 해당하는 프레임 찾기용)
    private final Map<String, List<Integer>> sopToFrameMap = new HashMap<>();

    // Content 정보
    private String contentCreatorName;
    private String institutionName;

    // 파일 경로
    private String filePath;

    // ===================================================================
    // Getter/Setter
    // ===================================================================

    public String getSopInstanceUID() { return sopInstanceUID; }
    public void setSopInstanceUID(String sopInstanceUID) { this.sopInstanceUID = sopInstanceUID; }

    public String getSeriesInstanceUID() { return seriesInstanceUID; }
    public void setSeriesInstanceUID(String seriesInstanceUID) { this.seriesInstanceUID = seriesInstanceUID; }

    public String getStudyInstanceUID() { return studyInstanceUID; }
    public void setStudyInstanceUID(String studyInstanceUID) { this.studyInstanceUID = studyInstanceUID; }

    public String getSeriesDescription() { return seriesDescription; }
    public void setSeriesDescription(String seriesDescription) { this.seriesDescription = seriesDescription; }

    public String getContentLabel() { return contentLabel; }
    public void setContentLabel(String contentLabel) { this.contentLabel = contentLabel; }

    public String getQuantityName() { return quantityName; }
    public void setQuantityName(String quantityName) { this.quantityName = quantityName; }

    public String getQuantityUnit() { return quantityUnit; }
    public void setQuantityUnit(String quantityUnit) { this.quantityUnit = quantityUnit; }

    public int getRows() { return rows; }
    public void setRows(int rows) { this.rows = rows; }

    public int getColumns() { return columns; }
    public void setColumns(int columns) { this.columns = columns; }

    public int getNumberOfFrames() { return numberOfFrames; }
    public void setNumberOfFrames(int numberOfFrames) { this.numberOfFrames = numberOfFrames; }

    public int getBitsAllocated() { return bitsAllocated; }
    public void setBitsAllocated(int bitsAllocated) { this.bitsAllocated = bitsAllocated; }

    public int getBitsStored() { return bitsStored; }
    public void setBitsStored(int bitsStored) { this.bitsStored = bitsStored; }

    public int getHighBit() { return highBit; }
    public void setHighBit(int highBit) { this.highBit = highBit; }

    public int getPixelRepresentation() { return pixelRepresentation; }
    public void setPixelRepresentation(int pixelRepresentation) { this.pixelRepresentation = pixelRepresentation; }

    public double[] getPixelSpacing() { return pixelSpacing; }
    /**
     * Keeps the caller's array reference, so later writes to that array show through
     * getPixelSpacing.
     */
    public void setPixelSpacing(double[] pixelSpacing) { this.pixelSpacing = pixelSpacing; }

    public double getSliceThickness() { return sliceThickness; }
    public void setSliceThickness(double sliceThickness) { this.sliceThickness = sliceThickness; }

    public double getWindowCenter() { return windowCenter; }
    public void setWindowCenter(double windowCenter) { this.windowCenter = windowCenter; }

    public double getWindowWidth() { return windowWidth; }
    public void setWindowWidth(double windowWidth) { this.windowWidth = windowWidth; }

    public double getRescaleIntercept() { return rescaleIntercept; }
    public void setRescaleIntercept(double rescaleIntercept) { this.rescaleIntercept = rescaleIntercept; }

    public double getRescaleSlope() { return rescaleSlope; }
    public void setRescaleSlope(double rescaleSlope) { this.rescaleSlope = rescaleSlope; }

    /**
     * addFrame does not set the frame's index, update numberOfFrames or register the frame in
     * sopToFrameMap; callers must call addSopToFrameMapping themselves.
     */
    public List<ParametricMapFrame> getFrames() { return frames; }
    public void addFrame(ParametricMapFrame frame) { this.frames.add(frame); }

    public byte[] getPixelData() { return pixelData; }
    /**
     * Stores the array reference as given; no length check against rows, columns, frames or bits
     * allocated is made.
     */
    public void setPixelData(byte[] pixelData) { this.pixelData = pixelData; }

    public List<String> getReferencedSOPInstanceUIDs() { return referencedSOPInstanceUIDs; }
    /**
     * Null and empty UIDs are dropped silently; duplicates are kept, so the list can hold the same
     * UID twice.
     */
    public void addReferencedSOPInstanceUID(String uid) {
        if (uid != null && !uid.isEmpty()) {
            this.referencedSOPInstanceUIDs.add(uid);
        }
    }

    public String getContentCreatorName() { return contentCreatorName; }
    public void setContentCreatorName(String contentCreatorName) { this.contentCreatorName = contentCreatorName; }

    public String getInstitutionName() { return institutionName; }
    public void setInstitutionName(String institutionName) { this.institutionName = institutionName; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    /**
     * 특정 영상 SOP UID에 해당하는 프레임 인덱스 목록 반환
     */
    public List<Integer> getFrameIndicesForImage(String sopInstanceUID) {
        // An unknown UID gets a fresh empty list that is not stored, so adding to it registers
        // nothing; a known UID returns the live list held in the map.
        return sopToFrameMap.getOrDefault(sopInstanceUID, new ArrayList<>());
    }

    public void addSopToFrameMapping(String sopInstanceUID, int frameIndex) {
        // The first mapping for a UID creates its list, and later calls append in call order, so
        // one image can map to several frames and a repeated index is stored twice.
        sopToFrameMap.computeIfAbsent(sopInstanceUID, k -> new ArrayList<>()).add(frameIndex);
    }

    /**
     * 픽셀값을 실제 파라미터 값으로 변환
     */
    public double getParameterValue(int pixelValue) {
        // Uses only the global rescale pair, not any frame's own values; for example slope 0.5,
        // intercept -10 and pixel 100 give 100 * 0.5 - 10 = 40.0.
        return pixelValue * rescaleSlope + rescaleIntercept;
    }

    /**
     * Content Label 또는 Quantity Name 기반 표시명
     */
    public String getDisplayDescription() {
        // Picks the first non-empty source in order: content label, quantity name, series
        // description, then a fixed fallback.
        if (contentLabel != null && !contentLabel.isEmpty()) {
            return contentLabel;
        }
        if (quantityName != null && !quantityName.isEmpty()) {
            // The unit is added in parentheses whenever it is not null, so name "ADC" with unit
            // "mm2/s" gives "ADC (mm2/s)", and a null unit gives just "ADC".
            return quantityName + (quantityUnit != null ? " (" + quantityUnit + ")" : "");
        }
        if (seriesDescription != null && !seriesDescription.isEmpty()) {
            return seriesDescription;
        }
        return "Parametric Map";
    }

    @Override
    public String toString() {
        // Columns come before rows, so 256 columns and 128 rows print as 256x128; unset string
        // fields print as null.
        return String.format("ParametricMap{sopUID='%s', quantity='%s', frames=%d, size=%dx%d}",
                sopInstanceUID, quantityName, numberOfFrames, columns, rows);
    }

    // ===================================================================
    // ParametricMapFrame Inner Class
    // ===================================================================

    /**
     * Parametric Map의 개별 프레임 정보
     */
    public static class ParametricMapFrame {
        /**
         * Stored as given and not kept in step with the frame's position in the parent's frames
         * list.
         */
        private int frameIndex;
        private String referencedSOPInstanceUID;
        /**
         * Defaults to 1 so a frame that points at a single-frame image needs no explicit setting.
         */
        private int referencedFrameNumber = 1;
        /**
         * Kept as the caller's array reference; its length is not checked.
         */
        private double[] imagePositionPatient;

        // Real World Value Mapping (프레임별)
        private double realWorldValueIntercept;
        /**
         * The 1.0 default with a 0 intercept leaves values unchanged if a frame carries no mapping
         * of its own.
         */
        private double realWorldValueSlope = 1.0;
        private String realWorldValueUnit;

        public int getFrameIndex() { return frameIndex; }
        public void setFrameIndex(int frameIndex) { this.frameIndex = frameIndex; }

        public String getReferencedSOPInstanceUID() { return referencedSOPInstanceUID; }
        public void setReferencedSOPInstanceUID(String referencedSOPInstanceUID) {
            this.referencedSOPInstanceUID = referencedSOPInstanceUID;
        }

        public int getReferencedFrameNumber() { return referencedFrameNumber; }
        public void setReferencedFrameNumber(int referencedFrameNumber) {
            this.referencedFrameNumber = referencedFrameNumber;
        }

        public double[] getImagePositionPatient() { return imagePositionPatient; }
        /**
         * Stores the reference, so later changes to the caller's array change this frame's
         * position.
         */
        public void setImagePositionPatient(double[] imagePositionPatient) {
            this.imagePositionPatient = imagePositionPatient;
        }

        public double getRealWorldValueIntercept() { return realWorldValueIntercept; }
        public void setRealWorldValueIntercept(double realWorldValueIntercept) {
            this.realWorldValueIntercept = realWorldValueIntercept;
        }

        public double getRealWorldValueSlope() { return realWorldValueSlope; }
        public void setRealWorldValueSlope(double realWorldValueSlope) {
            this.realWorldValueSlope = realWorldValueSlope;
        }

        public String getRealWorldValueUnit() { return realWorldValueUnit; }
        public void setRealWorldValueUnit(String realWorldValueUnit) {
            this.realWorldValueUnit = realWorldValueUnit;
        }

        @Override
        public String toString() {
            // Only the index and referenced UID are printed; mapping values and position are left
            // out.
            return String.format("ParametricMapFrame{index=%d, refSOP='%s'}",
                    frameIndex, referencedSOPInstanceUID);
        }
    }
}
