package elbelor.dicom.seg;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3D 볼륨 마스크를 SEG pixel data로 변환하는 컨버터
 * ABUS 3D 세그멘테이션 결과를 SEG 형식으로 변환
 */
public class Seg3DToSEGConverter {
    
    private static final Logger log = LoggerFactory.getLogger(Seg3DToSEGConverter.class);
    
    // SEG SOP Class UID (표준 UID)
    private static final String SEG_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.66.4";
    
    /**
     * 3D 볼륨 마스크 변환을 위한 볼륨 정보
     */
    public static class VolumeInfo {
        /**
         * The output always gets a newly generated Series Instance UID and SOP Instance UID; see
         * setupBasicInfo.
         */
        private String studyInstanceUID;      // 기존 스터디의 UID를 사용
        private String seriesInstanceUID;     // 기존 시리즈의 UID
        private String frameOfReferenceUID;   // 좌표계 기준 UID
        private String patientName;           // 환자 이름
        private String patientID;             // 환자 ID
        private String patientBirthDate;      // 환자 생년월일
        private String patientSex;            // 환자 성별
        private String studyDate;             // 검사 날짜
        private String studyTime;             // 검사 시간
        private String accessionNumber;       // 접수 번호
        
        /**
         * These size the mask only in convertSeg3DItems. convertVolumeMask takes its dimensions
         * from the mask array itself, and convertSliceContours takes the slice count from its list
         * length.
         */
        private int columns;                  // 볼륨 너비
        private int rows;                     // 볼륨 높이  
        private int slices;                   // 슬라이스 수
        private double[] pixelSpacing;        // pixel spacing [row, column]
        /**
         * A value of zero or below is treated as unset and replaced by 1.0 mm, both for Slice
         * Thickness and for the per-frame z step.
         */
        private double sliceThickness;        // 슬라이스 간격
        /**
         * Null is written as origin (0, 0, 0) in the per-frame positions.
         */
        private double[] imagePosition;       // 볼륨 원점 [x, y, z]
        private double[] imageOrientation;    // 볼륨 방향
        
        // 각 슬라이스별 SOP Instance UID (필요한 경우)
        private List<String> sliceSOPInstanceUIDs;
        
        // Getter와 Setter 메소드들
        public String getStudyInstanceUID() { return studyInstanceUID; }
        public void setStudyInstanceUID(String studyInstanceUID) { this.studyInstanceUID = studyInstanceUID; }
        
        public String getSeriesInstanceUID() { return seriesInstanceUID; }
        public void setSeriesInstanceUID(String seriesInstanceUID) { this.seriesInstanceUID = seriesInstanceUID; }
        
        public String getFrameOfReferenceUID() { return frameOfReferenceUID; }
        public void setFrameOfReferenceUID(String frameOfReferenceUID) { this.frameOfReferenceUID = frameOfReferenceUID; }
        
        public String getPatientName() { return patientName; }
        public void setPatientName(String patientName) { this.patientName = patientName; }
        
        public String getPatientID() { return patientID; }
        public void setPatientID(String patientID) { this.patientID = patientID; }
        
        public String getPatientBirthDate() { return patientBirthDate; }
        public void setPatientBirthDate(String patientBirthDate) { this.patientBirthDate = patientBirthDate; }
        
        public String getPatientSex() { return patientSex; }
        public void setPatientSex(String patientSex) { this.patientSex = patientSex; }
        
        public String getStudyDate() { return studyDate; }
        public void setStudyDate(String studyDate) { this.studyDate = studyDate; }
        
        public String getStudyTime() { return studyTime; }
        public void setStudyTime(String studyTime) { this.studyTime = studyTime; }
        
        public String getAccessionNumber() { return accessionNumber; }
        public void setAccessionNumber(String accessionNumber) { this.accessionNumber = accessionNumber; }
        
        public int getColumns() { return columns; }
        public void setColumns(int columns) { this.columns = columns; }
        
        public int getRows() { return rows; }
        public void setRows(int rows) { this.rows = rows; }
        
        public int getSlices() { return slices; }
        public void setSlices(int slices) { this.slices = slices; }
        
        public double[] getPixelSpacing() { return pixelSpacing; }
        public void setPixelSpacing(double[] pixelSpacing) { this.pixelSpacing = pixelSpacing; }
        
        public double getSliceThickness() { return sliceThickness; }
        public void setSliceThickness(double sliceThickness) { this.sliceThickness = sliceThickness; }
        
        public double[] getImagePosition() { return imagePosition; }
        public void setImagePosition(double[] imagePosition) { this.imagePosition = imagePosition; }
        
        public double[] getImageOrientation() { return imageOrientation; }
        public void setImageOrientation(double[] imageOrientation) { this.imageOrientation = imageOrientation; }
        
        /**
         * The list is indexed by original slice index, not by output frame number. Slices past the
         * end of the list get no Derivation Image Sequence.
         */
        public List<String> getSliceSOPInstanceUIDs() { return sliceSOPInstanceUIDs; }
        public void setSliceSOPInstanceUIDs(List<String> sliceSOPInstanceUIDs) { this.sliceSOPInstanceUIDs = sliceSOPInstanceUIDs; }
    }
    
    /**
     * 3D 라인 세그먼트 묶음
     */
    public static class Seg3DItem {
        /**
         * Each entry holds the start and then the end as voxel coordinates: x is the column, y the
         * row and z the slice index.
         */
        private List<double[]> segments = new ArrayList<>();  // [x1,y1,z1,x2,y2,z2]
        private String label;
        private int color;
        
        public List<double[]> getSegments() { return segments; }
        public void addSegment(double[] start, double[] end) {
            // start and end must each have at least three elements. Only the first three of each
            // are copied, so later changes to the caller's arrays do not alter stored segments.
            segments.add(new double[]{start[0], start[1], start[2], end[0], end[1], end[2]});
        }
        
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        
        public int getColor() { return color; }
        public void setColor(int color) { this.color = color; }
    }
    
    /**
     * 3D 볼륨 마스크를 SEG Attributes로 변환
     * 볼륨 전체를 하나의 통합된 레이블로 처리 (Segment 1개)
     * 
     * @param volumeInfo 볼륨의 기본 정보
     * @param volumeMask 3D 마스크 데이터 [slice][row][col]
     * @param segmentLabel 모든 슬라이스에 적용할 통합 레이블 (예: "3D Segmentation")
     * @param algorithmName 사용된 알고리즘 이름
     * @return SEG Attributes, 모든 슬라이스가 비어 있으면 null
     */
    public Attributes convertVolumeMask(VolumeInfo volumeInfo, byte[][][] volumeMask, 
                                      String segmentLabel, String algorithmName) {
        
        // The mask needs at least one slice with at least one row. Rows and columns come from
        // slice 0, and every slice must be at least that large, because packVolumeMask indexes all
        // slices with these bounds.
        int slices = volumeMask.length;
        int rows = volumeMask[0].length;
        int cols = volumeMask[0][0].length;
        
        log.info("[SEG] 3D 볼륨 마스크를 SEG로 변환: {}x{}x{}", cols, rows, slices);
        
        // 1. 비어있지 않은 슬라이스 필터링
        List<Integer> nonEmptySlices = new ArrayList<>();
        // Empty slices are dropped, so output frame i is the slice at nonEmptySlices.get(i), not
        // slice i. NumberOfFrames, the per-frame groups and the pixel data all iterate this same
        // list, which keeps their counts and order aligned.
        for (int z = 0; z < slices; z++) {
            if (hasNonZeroPixels(volumeMask[z])) {
                nonEmptySlices.add(z);
            }
        }
        
        // A fully empty mask yields null rather than a zero-frame object, and callers must handle
        // null.
        if (nonEmptySlices.isEmpty()) {
            log.warn("[SEG] 모든 슬라이스가 비어 있습니다.");
            return null;
        }
        
        log.debug("[SEG] 비어있지 않은 슬라이스: {} / {}", nonEmptySlices.size(), slices);
        
        // 2. SEG Attributes 생성
        Attributes attrs = new Attributes();
        setupBasicInfo(volumeInfo, attrs);
        setupSegmentationInfo(attrs, rows, cols);
        createSegmentSequence(attrs, segmentLabel, algorithmName);
        
        attrs.setInt(Tag.NumberOfFrames, VR.IS, nonEmptySlices.size());
        createSharedFunctionalGroups(attrs, volumeInfo);
        createPerFrameFunctionalGroups(attrs, volumeInfo, nonEmptySlices);
        
        // 3. Pixel Data 생성 (비어있지 않은 슬라이스만)
        byte[] pixelData = packVolumeMask(volumeMask, nonEmptySlices, rows, cols);
        attrs.setBytes(Tag.PixelData, VR.OW, pixelData);
        
        log.info("[SEG] 3D SEG 생성 완료: {} 프레임, SOP Instance UID={}", 
                nonEmptySlices.size(), attrs.getString(Tag.SOPInstanceUID));
        return attrs;
    }
    
    /**
     * Seg3DItem 리스트를 SEG로 변환
     * 모든 Item의 라인을 하나의 볼륨 마스크에 통합된 레이블로 래스터화
     * 
     * @param volumeInfo 볼륨 정보
     * @param seg3DItems 3D 라인/세그먼트 리스트
     * @param segmentLabel 볼륨 전체에 적용할 통합 레이블
     * @param algorithmName 사용된 알고리즘
     * @return SEG Attributes
     */
    public Attributes convertSeg3DItems(VolumeInfo volumeInfo, List<Seg3DItem> seg3DItems, 
                                       String segmentLabel, String algorithmName) {
        
        log.info("[SEG] Seg3DItem {} 개를 SEG로 변환", seg3DItems.size());
        
        // 1. volumn 마스크 생성
        int cols = volumeInfo.getColumns();
        int rows = volumeInfo.getRows();
        int slices = volumeInfo.getSlices();
        
        // The mask is sized from volumeInfo. Columns, rows and slices must all be positive,
        // because convertVolumeMask reads volumeMask[0][0].
        byte[][][] volumeMask = new byte[slices][rows][cols];
        
        // 2. Seg3DItem의 라인들을 volumn 마스크에 래스터화 (통합된 레이블로)
        for (Seg3DItem item : seg3DItems) {
            // Every segment of every item is drawn as value 1, so the output has a single segment
            // and the labels and colours of individual items are not carried over.
            for (double[] segment : item.getSegments()) {
                rasterizeLine3D(volumeMask, segment[0], segment[1], segment[2], 
                              segment[3], segment[4], segment[5], cols, rows, slices);
            }
        }
        
        // 3. volumn 마스크를 SEG Attributes로 변환
        return convertVolumeMask(volumeInfo, volumeMask, segmentLabel, algorithmName);
    }
    
    /**
     * 여러 슬라이스의 2D 윤곽선을 3D SEG로 변환 (편의 메소드)
     * 
     * @param volumeInfo 볼륨 정보
     * @param sliceContours 슬라이스별 윤곽선 정보 [slice][contour_index][point_index]
     * @param segmentLabel 볼륨 전체에 적용할 통합 레이블
     * @param algorithmName 사용된 알고리즘
     * @return SEG Attributes
     */
    public Attributes convertSliceContours(VolumeInfo volumeInfo, List<List<double[][]>> sliceContours,
                                         String segmentLabel, String algorithmName) {
        
        log.info("[SEG] 슬라이스 윤곽선 {} 개를 SEG로 변환", sliceContours.size());
        
        // 1. volumn 마스크를 생성
        int cols = volumeInfo.getColumns();
        int rows = volumeInfo.getRows();
        // The slice count follows the list length, not volumeInfo.getSlices(). The list must be
        // non-empty and columns and rows positive, because convertVolumeMask reads
        // volumeMask[0][0].
        int slices = sliceContours.size();
        
        byte[][][] volumeMask = new byte[slices][rows][cols];
        
        // 2. 각 슬라이스의 윤곽선을 volumn 마스크에 설정
        for (int z = 0; z < slices; z++) {
            List<double[][]> contours = sliceContours.get(z);
            // A null entry leaves its slice empty, and that slice is dropped later with the other
            // empty slices.
            if (contours != null) {
                for (double[][] contour : contours) {
                    // Contours on one slice are filled one after another into the same slice, so
                    // overlaps combine as a union. A contour inside another does not cut a hole.
                    rasterizePolygon(volumeMask[z], contour);
                }
            }
        }
        
        // 3. volumn 마스크를 SEG Attributes로 변환
        return convertVolumeMask(volumeInfo, volumeMask, segmentLabel, algorithmName);
    }
    
    /**
     * 기본 DICOM 정보 설정
     */
    private void setupBasicInfo(VolumeInfo volumeInfo, Attributes attrs) {
        // Patient 정보
        attrs.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        attrs.setString(Tag.PatientName, VR.PN, volumeInfo.getPatientName() != null ? 
                       volumeInfo.getPatientName() : "");
        // As with Patient Name above, a null value is written as an empty string, so the attribute
        // is always present with zero length when unknown.
        attrs.setString(Tag.PatientID, VR.LO, volumeInfo.getPatientID() != null ? 
                       volumeInfo.getPatientID() : "");
        attrs.setString(Tag.PatientBirthDate, VR.DA, volumeInfo.getPatientBirthDate() != null ? 
                       volumeInfo.getPatientBirthDate() : "");
        attrs.setString(Tag.PatientSex, VR.CS, volumeInfo.getPatientSex() != null ? 
                       volumeInfo.getPatientSex() : "");
        
        // Study 정보 (기존 스터디 UID 사용)
        attrs.setString(Tag.StudyInstanceUID, VR.UI, volumeInfo.getStudyInstanceUID());
        attrs.setString(Tag.StudyDate, VR.DA, volumeInfo.getStudyDate() != null ? 
                       volumeInfo.getStudyDate() : "");
        attrs.setString(Tag.StudyTime, VR.TM, volumeInfo.getStudyTime() != null ? 
                       volumeInfo.getStudyTime() : "");
        attrs.setString(Tag.AccessionNumber, VR.SH, volumeInfo.getAccessionNumber() != null ? 
                       volumeInfo.getAccessionNumber() : "");
        
        // Frame of Reference (기존 값 사용)
        if (volumeInfo.getFrameOfReferenceUID() != null) {
            // Without a Frame of Reference UID the attribute is left out entirely rather than
            // written empty.
            attrs.setString(Tag.FrameOfReferenceUID, VR.UI, volumeInfo.getFrameOfReferenceUID());
        }
        
        // Series 정보 (새로 생성)
        attrs.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        // A new Series Instance UID is generated on every call, so repeated conversions of one
        // volume land in separate series that share this fixed series number.
        attrs.setString(Tag.SeriesNumber, VR.IS, "9100");  // ABUS SEG 시리즈 번호
        attrs.setString(Tag.SeriesDescription, VR.LO, "ABUS 3D Segmentation");
        
        // SEG 특화 정보
        attrs.setString(Tag.Modality, VR.CS, "SEG");
        attrs.setString(Tag.SOPClassUID, VR.UI, SEG_SOP_CLASS);
        // A new UID is generated per call, and convertVolumeMask logs this value once the object
        // is complete.
        attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        attrs.setString(Tag.InstanceNumber, VR.IS, "1");
        
        // 생성 일시
        LocalDateTime now = LocalDateTime.now();
        // Content date and time use the local system clock and time zone. Whole seconds are kept
        // and fractions are dropped.
        attrs.setString(Tag.ContentDate, VR.DA, now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        attrs.setString(Tag.ContentTime, VR.TM, now.format(DateTimeFormatter.ofPattern("HHmmss")));
        
        // 생성자 정보
        attrs.setString(Tag.ContentCreatorName, VR.PN, "MP VIEW ABUS 3D");
    }
    
    /**
     * 세그멘테이션 관련 설정
     */
    private void setupSegmentationInfo(Attributes attrs, int rows, int cols) {
        // BINARY with one allocated and one stored bit per pixel is the layout packVolumeMask
        // produces. Changing either side alone makes the pixel data length and layout disagree
        // with these attributes.
        attrs.setString(Tag.SegmentationType, VR.CS, "BINARY");
        // Rows and Columns are written as US, so they must lie in 0 to 65535.
        attrs.setInt(Tag.Rows, VR.US, rows);
        attrs.setInt(Tag.Columns, VR.US, cols);
        attrs.setInt(Tag.BitsAllocated, VR.US, 1);
        attrs.setInt(Tag.BitsStored, VR.US, 1);
        attrs.setInt(Tag.HighBit, VR.US, 0);
        attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
        attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
        attrs.setString(Tag.LossyImageCompression, VR.CS, "00");  // 무손실
    }
    
    /**
     * Segment Sequence 생성
     */
    private void createSegmentSequence(Attributes attrs, String label, String algorithmName) {
        Sequence segmentSeq = attrs.newSequence(Tag.SegmentSequence, 1);
        Attributes segment = new Attributes();
        
        // Segment number 1 is the only segment. It must match ReferencedSegmentNumber 1 and the
        // first DimensionIndexValues entry in every per-frame group.
        segment.setInt(Tag.SegmentNumber, VR.US, 1);
        segment.setString(Tag.SegmentLabel, VR.LO, label);
        segment.setString(Tag.SegmentDescription, VR.ST, "3D Segmentation from ABUS volume");
        segment.setString(Tag.SegmentAlgorithmType, VR.CS, "AUTOMATIC");
        segment.setString(Tag.SegmentAlgorithmName, VR.LO, algorithmName);
        
        // Segmented Property Type Code Sequence
        Sequence typeSeq = segment.newSequence(Tag.SegmentedPropertyTypeCodeSequence, 1);
        Attributes type = new Attributes();
        type.setString(Tag.CodeValue, VR.SH, "T-D0050");
        type.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        type.setString(Tag.CodeMeaning, VR.LO, "Tissue mass");
        typeSeq.add(type);
        
        // Segmented Property Category
        Sequence catSeq = segment.newSequence(Tag.SegmentedPropertyCategoryCodeSequence, 1);
        Attributes category = new Attributes();
        category.setString(Tag.CodeValue, VR.SH, "M-01000");
        category.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        category.setString(Tag.CodeMeaning, VR.LO, "Morphologically Abnormal Structure");
        catSeq.add(category);
        
        // Anatomic Region (Tag: 0008,2218 - 일반적인 위치)
        Sequence anatomicSeq = segment.newSequence(Tag.AnatomicRegionSequence, 1);
        Attributes anatomic = new Attributes();
        anatomic.setString(Tag.CodeValue, VR.SH, "T-04000");
        anatomic.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        anatomic.setString(Tag.CodeMeaning, VR.LO, "Breast");
        anatomicSeq.add(anatomic);
        
        // 표시 색상 (CIELab)
        segment.setInt(Tag.RecommendedDisplayCIELabValue, VR.US, new int[] {53247, 44564, 51972});
        
        segmentSeq.add(segment);
    }
    
    /**
     * Shared Functional Groups 생성
     */
    private void createSharedFunctionalGroups(Attributes attrs, VolumeInfo volumeInfo) {
        Sequence sharedSeq = attrs.newSequence(Tag.SharedFunctionalGroupsSequence, 1);
        Attributes shared = new Attributes();
        
        // Pixel Measures
        Sequence pixelMeasuresSeq = shared.newSequence(Tag.PixelMeasuresSequence, 1);
        Attributes pixelMeasures = new Attributes();
        // The array is written as given, in [row, column] order. Null falls back to 0.5 mm in both
        // directions.
        if (volumeInfo.getPixelSpacing() != null) {
            pixelMeasures.setDouble(Tag.PixelSpacing, VR.DS, volumeInfo.getPixelSpacing());
        } else {
            // 기본 pixel spacing 설정 (0.5mm)
            pixelMeasures.setDouble(Tag.PixelSpacing, VR.DS, new double[] {0.5, 0.5});
        }
        
        // A thickness of zero or below is treated as unset and replaced by 1.0 mm, the same
        // fallback createPerFrameFunctionalGroups uses for the z step.
        if (volumeInfo.getSliceThickness() > 0) {
            pixelMeasures.setDouble(Tag.SliceThickness, VR.DS, volumeInfo.getSliceThickness());
        } else {
            // 기본 슬라이스 두께 설정 (1.0mm)
            pixelMeasures.setDouble(Tag.SliceThickness, VR.DS, 1.0);
        }
        pixelMeasuresSeq.add(pixelMeasures);
        
        // Plane Orientation
        if (volumeInfo.getImageOrientation() != null) {
            Sequence orientSeq = shared.newSequence(Tag.PlaneOrientationSequence, 1);
            Attributes orient = new Attributes();
            orient.setDouble(Tag.ImageOrientationPatient, VR.DS, volumeInfo.getImageOrientation());
            orientSeq.add(orient);
        }
        
        sharedSeq.add(shared);
    }
    
    /**
     * Per-Frame Functional Groups 생성 (모든 비어있지 않은 프레임에 대해)
     */
    private void createPerFrameFunctionalGroups(Attributes attrs, VolumeInfo volumeInfo, 
                                               List<Integer> sliceIndices) {
        Sequence perFrameSeq = attrs.newSequence(Tag.PerFrameFunctionalGroupsSequence, 
                                               sliceIndices.size());
        
        // imagePosition이 null인 경우 처리
        double[] startPos = volumeInfo.getImagePosition();
        if (startPos == null) {
            startPos = new double[] {0.0, 0.0, 0.0};
        }
        
        // This uses the same fallback as the shared Slice Thickness, so the z step and the
        // declared thickness always agree.
        double sliceThickness = volumeInfo.getSliceThickness() > 0 ? 
                               volumeInfo.getSliceThickness() : 1.0;  // 기본값 1.0mm
        
        for (int i = 0; i < sliceIndices.size(); i++) {
            // This is the index into the original volume, and it skips values wherever empty
            // slices were dropped.
            int sliceIndex = sliceIndices.get(i);
            
            Attributes frame = new Attributes();
            
            // Segmentation (모든 프레임은 같은 segment 1번을 사용)
            Sequence segIdSeq = frame.newSequence(Tag.SegmentIdentificationSequence, 1);
            Attributes segId = new Attributes();
            segId.setInt(Tag.ReferencedSegmentNumber, VR.US, 1);
            segIdSeq.add(segId);
            
            // Plane Position
            Sequence posSeq = frame.newSequence(Tag.PlanePositionSequence, 1);
            Attributes pos = new Attributes();
            
            // 슬라이스 위치 계산
            double[] position = new double[] {
                startPos[0],
                startPos[1],
                startPos[2] + sliceIndex * sliceThickness
            };
            // The position uses the original slice index, so dropping empty slices does not shift
            // the remaining frames. Only z is stepped, and x and y stay at the origin whatever the
            // orientation. Example: origin z 10.0, thickness 0.5 and slice index 4 give z 12.0.
            pos.setDouble(Tag.ImagePositionPatient, VR.DS, position);
            posSeq.add(pos);
            
            // Derivation Image Sequence - 기존 시리즈의 원본 DICOM UID 사용
            if (volumeInfo.getSliceSOPInstanceUIDs() != null && sliceIndex < volumeInfo.getSliceSOPInstanceUIDs().size()) {
                // A source is referenced only when the UID list reaches this original slice index.
                Sequence derivSeq = frame.newSequence(Tag.DerivationImageSequence, 1);
                Attributes deriv = new Attributes();
                Sequence srcImgSeq = deriv.newSequence(Tag.SourceImageSequence, 1);
                Attributes srcImg = new Attributes();
                srcImg.setString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.6.1"); // Ultrasound Image Storage
                // 기존 시리즈에서 사용된 SOP Instance UID 사용
                srcImg.setString(Tag.ReferencedSOPInstanceUID, VR.UI, 
                               volumeInfo.getSliceSOPInstanceUIDs().get(sliceIndex));
                srcImgSeq.add(srcImg);
                derivSeq.add(deriv);
            }
            
            // Frame Content (Dimension Index Values: segment 1, 프레임 번호)
            Sequence frameContentSeq = frame.newSequence(Tag.FrameContentSequence, 1);
            Attributes frameContent = new Attributes();
            // The values are segment 1 and the 1-based number among the frames written, so they
            // run 1, 2, 3 even when slice indices skip.
            frameContent.setInt(Tag.DimensionIndexValues, VR.UL, 1, i + 1);
            frameContentSeq.add(frameContent);
            
            perFrameSeq.add(frame);
        }
    }
    
    /**
     * 볼륨 마스크를 bit로 패킹 (모든 비어있지 않은 슬라이스)
     */
    private byte[] packVolumeMask(byte[][][] volumeMask, List<Integer> sliceIndices, 
                                 int rows, int cols) {
        // Frames follow one another with no padding, and only the end of the data is padded to a
        // whole byte. Two 3x3 frames have 18 bits and take 3 bytes, with the last 6 bits left zero.
        int pixelsPerFrame = rows * cols;
        long totalBits = (long) pixelsPerFrame * sliceIndices.size();
        int totalBytes = (int) ((totalBits + 7) / 8);  // 비트를 바이트로 올림
        
        byte[] pixelData = new byte[totalBytes];
        
        for (int i = 0; i < sliceIndices.size(); i++) {
            int sliceIndex = sliceIndices.get(i);
            long frameOffset = (long) i * pixelsPerFrame;
            byte[][] slice = volumeMask[sliceIndex];
            
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    // Any non-zero mask value counts as set, and all such values map to segment 1.
                    if (slice[y][x] != 0) {  // segment 1로 통일
                        // Pixels are numbered row by row across all frames in order, and pixel k
                        // sets bit k % 8, least significant first, of byte k / 8. Example: in the
                        // first frame 10 columns wide, pixel x 3, y 1 is k 13, bit 5 of byte 1.
                        long pixelIndex = frameOffset + (long) y * cols + x;
                        int byteIndex = (int) (pixelIndex / 8);
                        int bitIndex = (int) (pixelIndex % 8);
                        pixelData[byteIndex] |= (1 << bitIndex);
                    }
                }
            }
        }
        
        return pixelData;
    }
    
    /**
     * 슬라이스에 0이 아닌 픽셀이 있는지 확인
     */
    private boolean hasNonZeroPixels(byte[][] slice) {
        // The scan returns on the first non-zero value, so a slice is read in full only when it is
        // empty.
        for (byte[] row : slice) {
            for (byte pixel : row) {
                if (pixel != 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 3D 공간에서 라인을 volumn 마스크에 래스터화
     * start_x, start_y, start_z, end_x, end_y, end_z 형식의 좌표 처리
     */
    private void rasterizeLine3D(byte[][][] volume, double x0, double y0, double z0, 
                                double x1, double y1, double z1, int maxX, int maxY, int maxZ) {
        
        // 좌표를 정수로 변환
        int ix0 = (int)Math.round(x0), iy0 = (int)Math.round(y0), iz0 = (int)Math.round(z0);
        // Both ends are rounded to the nearest voxel before stepping. Math.round rounds halves
        // upward, so -0.5 becomes 0 and 2.5 becomes 3.
        int ix1 = (int)Math.round(x1), iy1 = (int)Math.round(y1), iz1 = (int)Math.round(z1);
        
        // 3D Bresenham 라인 알고리즘
        int dx = Math.abs(ix1 - ix0), dy = Math.abs(iy1 - iy0), dz = Math.abs(iz1 - iz0);
        int sx = ix0 < ix1 ? 1 : -1;
        int sy = iy0 < iy1 ? 1 : -1;
        int sz = iz0 < iz1 ? 1 : -1;
        
        // The dominant axis sets the step count. dm + 1 voxels are visited with both end points
        // included, and a zero-length line marks one voxel. Example: (0,0,0) to (4,2,0) gives dm 4
        // and marks (0,0,0), (1,0,0), (2,1,0), (3,1,0), (4,2,0).
        int dm = Math.max(dx, Math.max(dy, dz));
        int x = ix0, y = iy0, z = iz0;
        // Each axis error starts at half the step count, so the minor axes advance near the middle
        // of each run rather than at its ends.
        int ex = dm / 2, ey = dm / 2, ez = dm / 2;
        
        for (int i = 0; i <= dm; i++) {
            // 경계 검사
            if (x >= 0 && x < maxX && y >= 0 && y < maxY && z >= 0 && z < maxZ) {
                // Voxels outside the volume are skipped but the walk continues, so a line crossing
                // the edge still draws its inside part. maxX, maxY and maxZ are columns, rows and
                // slices, matching the [z][y][x] indexing.
                volume[z][y][x] = 1;  // segment 1로 통일
            }
            
            ex -= dx;
            if (ex < 0) {
                ex += dm;
                x += sx;
            }
            
            ey -= dy;
            if (ey < 0) {
                ey += dm;
                y += sy;
            }
            
            ez -= dz;
            if (ez < 0) {
                ez += dm;
                z += sz;
            }
        }
    }
    
    /**
     * 폴리곤을 슬라이스에 채우기
     */
    private void rasterizePolygon(byte[][] slice, double[][] polygon) {
        // Fewer than three points cannot enclose an area, so such contours and null are ignored.
        if (polygon == null || polygon.length < 3) return;
        
        int height = slice.length;
        // slice must have at least one row. Points are [x, y] in pixel units, with x the column.
        int width = slice[0].length;
        
        // Scanline 알고리즘으로 폴리곤 채우기
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        
        for (double[] point : polygon) {
            // The cast truncates toward zero, so -0.5 becomes 0. The row range is then clamped to
            // the slice.
            minY = Math.min(minY, (int)point[1]);
            maxY = Math.max(maxY, (int)point[1]);
        }
        
        minY = Math.max(0, minY);
        maxY = Math.min(height - 1, maxY);
        
        for (int y = minY; y <= maxY; y++) {
            List<Integer> intersections = new ArrayList<>();
            
            // 각 변과의 교차점 찾기
            for (int i = 0; i < polygon.length; i++) {
                int j = (i + 1) % polygon.length;
                
                double y1 = polygon[i][1];
                double y2 = polygon[j][1];
                double x1 = polygon[i][0];
                double x2 = polygon[j][0];
                
                // The half-open test counts a vertex shared by two edges only once, which keeps
                // intersections paired. It also never matches a horizontal edge, so y2 - y1 below
                // is never zero.
                if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                    // Each scanline is tested at the integer row y, not at the row centre. The
                    // result is truncated toward zero.
                    double x = x1 + (y - y1) / (y2 - y1) * (x2 - x1);
                    intersections.add((int)x);
                }
            }
            
            // 교차점 정렬
            intersections.sort(Integer::compareTo);
            
            // 교차점 쌍으로 채우기
            for (int i = 0; i + 1 < intersections.size(); i += 2) {
                // Spans between the 1st and 2nd, and the 3rd and 4th, intersections are filled
                // (even-odd rule). Both ends are included and clamped to the slice width.
                int x1 = Math.max(0, intersections.get(i));
                int x2 = Math.min(width - 1, intersections.get(i + 1));
                
                for (int x = x1; x <= x2; x++) {
                    slice[y][x] = 1;  // segment 1로 통일
                }
            }
        }
    }
}
