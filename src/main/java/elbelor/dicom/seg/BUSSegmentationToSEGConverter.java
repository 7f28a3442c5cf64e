/*
 * Builds binary DICOM Segmentation objects as dcm4che Attributes from breast ultrasound AI output.
 * It accepts three kinds of input: a list of per-lesion result maps, one 2D mask, or a list of
 * polygons. Each entry point runs the same steps: copy patient and study data and mint new series
 * and instance UIDs, set 1-bit monochrome pixel attributes, build the segment sequence, build the
 * shared and per-frame functional groups, then fill PixelData. Masks are packed one bit per pixel,
 * least significant bit first, and polygons are first rasterized into a byte mask by scanline
 * fill. Rows and Columns come from the source image with a default of 512, except for a single
 * mask, where the mask's own size wins.
 */
package elbelor.dicom.seg;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BUS AI 세그멘테이션 결과를 DICOM SEG 객체로 변환하는 컨버터.
 */
public class BUSSegmentationToSEGConverter {

    private static final Logger log = LoggerFactory.getLogger(BUSSegmentationToSEGConverter.class);

    /**
     * Formatters for the DICOM DA and TM value forms. setupBasicInfo formats a single clock
     * reading with both, so the series and content date and time agree.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HHmmss");

    /**
     * Segmentation Storage SOP Class UID, written as the SOPClassUID of every object built here.
     */
    private static final String SEG_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.66.4";
    /**
     * Upper bound on PixelData size. Only createPixelData checks it, so only convert enforces it;
     * convertSingleMask and convertPolygons are not limited by it.
     */
    private static final long MAX_PIXEL_DATA_BYTES = 100L * 1024 * 1024; // 100MB 제한

    /**
     * 병변 타입 enum - SNOMED CT 코드 매핑
     */
    public enum LesionType {
        /**
         * Each constant carries the code value, coding scheme designator and code meaning that
         * addSegmentedPropertyType copies into SegmentedPropertyTypeCodeSequence. OTHER is the
         * fallback of getLesionTypeFromString.
         */
        MASS("T-D0050", "SRT", "Tissue mass"),
        CYST("T-D0060", "SRT", "Cyst"),
        CALCIFICATION("F-01710", "SRT", "Calcification"),
        DISTORTION("F-01796", "SRT", "Distortion"),
        ASYMMETRY("F-01793", "SRT", "Asymmetry"),
        OTHER("M-00100", "SRT", "Lesion");

        private final String codeValue;
        private final String codingScheme;
        private final String codeMeaning;

        LesionType(String codeValue, String codingScheme, String codeMeaning) {
            this.codeValue = codeValue;
            this.codingScheme = codingScheme;
            this.codeMeaning = codeMeaning;
        }

        public String getCodeValue() { return codeValue; }
        public String getCodingScheme() { return codingScheme; }
        public String getCodeMeaning() { return codeMeaning; }
    }

    /**
     * BI-RADS 카테고리 enum
     */
    public enum BiRadsCategory {
        /**
         * Declaration order matters: createSingleSegment compares ordinal() with BIRADS_4A, so 4A
         * through 6 count as at or above 4A. Reordering these constants would change which display
         * color a segment gets.
         */
        BIRADS_0("0", "Incomplete - Need Additional Imaging"),
        BIRADS_1("1", "Negative"),
        BIRADS_2("2", "Benign"),
        BIRADS_3("3", "Probably Benign"),
        BIRADS_4A("4A", "Low Suspicion for Malignancy"),
        BIRADS_4B("4B", "Moderate Suspicion for Malignancy"),
        BIRADS_4C("4C", "High Suspicion for Malignancy"),
        BIRADS_5("5", "Highly Suggestive of Malignancy"),
        BIRADS_6("6", "Known Biopsy-Proven Malignancy");

        private final String code;
        private final String meaning;

        /**
         * Maps each code string, such as "4B", to its constant. It is filled once, from values(),
         * in the static block below.
         */
        private static final Map<String, BiRadsCategory> CODE_LOOKUP = new LinkedHashMap<>();
        /**
         * Accepts an optional BIRADS prefix, then a digit 0 to 6, then an optional letter A to C.
         * It is matched against the whole normalized input.
         */
        private static final Pattern BIRADS_CODE_PATTERN = Pattern.compile("^(?:BIRADS)?([0-6][A-C]?)$");

        static {
            for (BiRadsCategory cat : values()) {
                CODE_LOOKUP.put(cat.code, cat);
            }
        }

        BiRadsCategory(String code, String meaning) {
            this.code = code;
            this.meaning = meaning;
        }

        public String getCode() { return code; }
        public String getMeaning() { return meaning; }

        /**
         * Returns null for null, empty or unmatched input rather than throwing. Example: "bi-rads
         * 4" normalizes to "BIRADS4"; group 1 is "4", which has no exact entry and so maps to
         * BIRADS_4A, while "4c" maps exactly to BIRADS_4C. A code that passes the pattern but has
         * no constant, such as "6A", returns null. Underscores are not stripped, so "BIRADS_4A"
         * also returns null.
         */
        public static BiRadsCategory fromString(String birads) {
            if (birads == null || birads.isEmpty()) return null;
            String normalized = birads.toUpperCase().replace("-", "").replace(" ", "");
            Matcher matcher = BIRADS_CODE_PATTERN.matcher(normalized);
            if (matcher.matches()) {
                String codepart = matcher.group(1);
                BiRadsCategory exact = CODE_LOOKUP.get(codepart);
                if (exact != null) return exact;
                // A bare 4 without a subcategory letter is treated as the lowest category 4
                // subcategory.
                if ("4".equals(codepart)) return BIRADS_4A;
            }
            return null;
        }
    }

    /**
     * 메인 변환 메서드 - AI 결과를 SEG 객체로 변환
     */
    public Attributes convert(Attributes sourceImage,
                             List<Map<String, Object>> aiResults,
                             String segmentLabel,
                             String algorithmName) {
        // Each map in aiResults becomes one segment and one frame, in list order, so result i is
        // stored in frame i, which references segment i+1. A result may carry a "mask" byte[][] or
        // a "polygon" double[][]. A result with neither, or with the wrong type or size, yields an
        // all-zero frame.
        log.info("[SEG] BUS AI 결과 {} 개를 SEG로 변환", aiResults.size());

        Attributes attrs = new Attributes();

        // 1. 기본 정보 설정
        setupBasicInfo(sourceImage, attrs);
        setupSegmentationInfo(attrs, sourceImage);
        createSegmentSequence(attrs, aiResults, segmentLabel, algorithmName);

        // 2. 멀티프레임 정보 설정
        int rows = sourceImage.getInt(Tag.Rows, 512);
        int columns = sourceImage.getInt(Tag.Columns, 512);
        // Rows and Columns are read with the same 512 default that setupSegmentationInfo used, so
        // the frame size and the header agree. The frame count equals the result count.
        createMultiFrameInfo(attrs, sourceImage, aiResults.size(), rows, columns);

        // 3. 마스크 데이터 생성
        createPixelData(attrs, aiResults, rows, columns);

        log.info("[SEG] BUS SEG 생성 완료: SOP Instance UID={}", attrs.getString(Tag.SOPInstanceUID));
        return attrs;
    }

    /**
     * 단일 마스크를 SEG로 변환
     */
    public Attributes convertSingleMask(Attributes sourceImage,
                                       byte[][] mask,
                                       LesionType lesionType,
                                       BiRadsCategory birads,
                                       String algorithmName) {
        // lesionType must be non-null because it is dereferenced here and again for the label.
        // birads may be null; then no BI-RADS suffix is added and the lower-category color is
        // used.
        log.info("[SEG] 단일 마스크를 SEG로 변환: type={}, birads={}",
                lesionType.getCodeMeaning(), birads != null ? birads.getCode() : "N/A");

        // The mask is rejected before any attributes are built, so no partly filled object is
        // returned.
        if (mask == null || mask.length == 0 || mask[0] == null || mask[0].length == 0) {
            throw new IllegalArgumentException("마스크가 비어있거나 null입니다");
        }

        int rows = mask.length;
        int columns = mask[0].length;

        Attributes attrs = new Attributes();
        setupBasicInfo(sourceImage, attrs);
        setupSegmentationInfo(attrs, sourceImage);

        // 마스크 크기까지 확실히 설정
        attrs.setInt(Tag.Rows, VR.US, rows);
        attrs.setInt(Tag.Columns, VR.US, columns);

        createSingleSegment(attrs, lesionType, birads, algorithmName);
        createMultiFrameInfo(attrs, sourceImage, 1, rows, columns);

        // Produces one frame of (rows*columns+7)/8 bytes. Example: a 3x3 mask packs 9 bits into 2
        // bytes, and the last 7 bits stay zero.
        byte[] pixelData = packBinaryMask(mask);
        attrs.setBytes(Tag.PixelData, VR.OW, pixelData);

        return attrs;
    }

    /**
     * 폴리곤 데이터를 SEG로 변환
     */
    public Attributes convertPolygons(Attributes sourceImage,
                                     List<double[][]> polygons,
                                     LesionType lesionType,
                                     String algorithmName) {
        log.info("[SEG] 폴리곤 {} 개를 SEG로 변환", polygons.size());

        // The raster size comes from the source image, default 512, so polygon coordinates are
        // read in that image's pixel space.
        int rows = sourceImage.getInt(Tag.Rows, 512);
        int columns = sourceImage.getInt(Tag.Columns, 512);

        Attributes attrs = new Attributes();
        setupBasicInfo(sourceImage, attrs);
        setupSegmentationInfo(attrs, sourceImage);
        // birads is passed as null, so the segment gets no BI-RADS suffix and the lower-category
        // display color.
        createSingleSegment(attrs, lesionType, null, algorithmName);
        createMultiFrameInfo(attrs, sourceImage, 1, rows, columns);

        // 폴리곤을 마스크로 래스터화
        byte[][] mask = new byte[rows][columns];
        // All polygons are filled into one mask. rasterizePolygon only sets bits, so overlapping
        // polygons merge into their union within a single frame and a single segment.
        for (double[][] polygon : polygons) {
            rasterizePolygon(mask, polygon);
        }

        byte[] pixelData = packBinaryMask(mask);
        attrs.setBytes(Tag.PixelData, VR.OW, pixelData);

        return attrs;
    }

    /**
     * 기본 정보 설정
     */
    private void setupBasicInfo(Attributes source, Attributes target) {
        // Patient / Study Module
        target.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        // Missing patient and study values are written as empty strings, so these attributes are
        // present but empty.
        target.setString(Tag.PatientName, VR.PN, source.getString(Tag.PatientName, ""));
        target.setString(Tag.PatientID, VR.LO, source.getString(Tag.PatientID, ""));
        target.setString(Tag.PatientBirthDate, VR.DA, source.getString(Tag.PatientBirthDate, ""));
        target.setString(Tag.PatientSex, VR.CS, source.getString(Tag.PatientSex, ""));
        // Copied without a default, so the segmentation is placed in the source image's study.
        target.setString(Tag.StudyInstanceUID, VR.UI, source.getString(Tag.StudyInstanceUID));
        target.setString(Tag.StudyDate, VR.DA, source.getString(Tag.StudyDate, ""));
        target.setString(Tag.StudyTime, VR.TM, source.getString(Tag.StudyTime, ""));
        target.setString(Tag.AccessionNumber, VR.SH, source.getString(Tag.AccessionNumber, ""));

        // Series Module
        target.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        // Follows a freshly minted SeriesInstanceUID, so every conversion forms its own series,
        // with a fixed number and description.
        target.setString(Tag.SeriesNumber, VR.IS, "9000");
        target.setString(Tag.SeriesDescription, VR.LO, "BUS AI Segmentation");
        target.setString(Tag.Modality, VR.CS, "SEG");

        // SOP Class
        target.setString(Tag.SOPClassUID, VR.UI, SEG_SOP_CLASS);
        // Each call also mints a new instance UID, which convert logs when it finishes.
        target.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        target.setString(Tag.InstanceNumber, VR.IS, "1");

        // Series / Content Date/Time
        LocalDateTime now = LocalDateTime.now();
        // Date and time come from one LocalDateTime reading, so they cannot straddle midnight
        // between the two format calls.
        String dateStr = now.format(DATE_FMT);
        String timeStr = now.format(TIME_FMT);
        target.setString(Tag.SeriesDate, VR.DA, dateStr);
        target.setString(Tag.SeriesTime, VR.TM, timeStr);
        target.setString(Tag.ContentDate, VR.DA, dateStr);
        target.setString(Tag.ContentTime, VR.TM, timeStr);

        // Content Creator Name
        target.setString(Tag.ContentCreatorName, VR.PN, "MP VIEW BUS AI");
    }

    /**
     * 세그멘테이션 정보 설정
     */
    private void setupSegmentationInfo(Attributes attrs, Attributes source) {
        // The BINARY type goes with the 1-bit allocation below, and the pack methods produce
        // exactly one bit per pixel to match.
        attrs.setString(Tag.SegmentationType, VR.CS, "BINARY");
        // Uses the source size, defaulting to 512. convertSingleMask overwrites these values
        // afterwards with the mask size.
        attrs.setInt(Tag.Rows, VR.US, source.getInt(Tag.Rows, 512));
        attrs.setInt(Tag.Columns, VR.US, source.getInt(Tag.Columns, 512));
        // BINARY 세그멘테이션: 픽셀당 1비트
        attrs.setInt(Tag.BitsAllocated, VR.US, 1);
        attrs.setInt(Tag.BitsStored, VR.US, 1);
        attrs.setInt(Tag.HighBit, VR.US, 0);
        attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
        attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
        attrs.setString(Tag.LossyImageCompression, VR.CS, "00");
    }

    /**
     * 세그먼트 시퀀스 생성
     */
    private void createSegmentSequence(Attributes attrs,
                                      List<Map<String, Object>> aiResults,
                                      String segmentLabel,
                                      String algorithmName) {
        // The second argument only sizes the sequence up front; the items are added in the loop.
        Sequence segmentSeq = attrs.newSequence(Tag.SegmentSequence, aiResults.size());

        // Segment numbers start at 1 and follow list order. This matches the
        // ReferencedSegmentNumber i+1 that createMultiFrameInfo writes for each frame.
        int segmentNumber = 1;
        for (Map<String, Object> result : aiResults) {
            Attributes segment = new Attributes();

            segment.setInt(Tag.SegmentNumber, VR.US, segmentNumber++);
            // A per-result "label" overrides the caller's segmentLabel. Any value type is accepted
            // through toString.
            segment.setString(Tag.SegmentLabel, VR.LO,
                result.getOrDefault("label", segmentLabel).toString());
            segment.setString(Tag.SegmentDescription, VR.ST,
                result.getOrDefault("description", "BUS AI detected lesion").toString());
            segment.setString(Tag.SegmentAlgorithmType, VR.CS, "AUTOMATIC");
            segment.setString(Tag.SegmentAlgorithmName, VR.LO, algorithmName);

            // Segmented Property Type (병변 타입)
            String typeStr = (String) result.getOrDefault("type", "mass");
            // A missing type defaults to "mass", which maps to MASS.
            LesionType lesionType = getLesionTypeFromString(typeStr);
            addSegmentedPropertyType(segment, lesionType);

            // Anatomic Region (유방 고정)
            addAnatomicRegion(segment);

            // Recommended Display CIELab Value
            segment.setInt(Tag.RecommendedDisplayCIELabValue, VR.US,
                53247, 44564, 51972);

            // BI-RADS 정보가 있으면 SegmentDescription에 추가
            String birads = (String) result.get("birads");
            // The raw birads string is appended as given, not normalized through
            // BiRadsCategory.fromString. Example: the default description with birads "4a" becomes
            // "BUS AI detected lesion [BI-RADS: 4a]".
            if (birads != null) {
                String desc = segment.getString(Tag.SegmentDescription);
                segment.setString(Tag.SegmentDescription, VR.ST,
                    desc + " [BI-RADS: " + birads + "]");
            }

            segmentSeq.add(segment);
        }
    }

    /**
     * 단일 세그먼트 생성
     */
    private void createSingleSegment(Attributes attrs,
                                    LesionType lesionType,
                                    BiRadsCategory birads,
                                    String algorithmName) {
        Sequence segmentSeq = attrs.newSequence(Tag.SegmentSequence, 1);
        Attributes segment = new Attributes();

        segment.setInt(Tag.SegmentNumber, VR.US, 1);
        // The label is the lesion's code meaning, and the description uses its lowercased form.
        // Example: CYST gives the label "Cyst" and the description "BUS AI detected cyst", plus "
        // [BI-RADS: 3]" for BIRADS_3.
        segment.setString(Tag.SegmentLabel, VR.LO, lesionType.getCodeMeaning());
        String description = "BUS AI detected " + lesionType.getCodeMeaning().toLowerCase();
        if (birads != null) {
            description += " [BI-RADS: " + birads.getCode() + "]";
        }
        segment.setString(Tag.SegmentDescription, VR.ST, description);
        segment.setString(Tag.SegmentAlgorithmType, VR.CS, "AUTOMATIC");
        segment.setString(Tag.SegmentAlgorithmName, VR.LO, algorithmName);

        addSegmentedPropertyType(segment, lesionType);
        addAnatomicRegion(segment);

        // BI-RADS 4A 이상 여부에 따라 표시 색상 선택
        int[] color = (birads != null && birads.ordinal() >= BiRadsCategory.BIRADS_4A.ordinal())
            ? new int[]{53247, 44564, 51972}
            : new int[]{32768, 46080, 32768};

        // The first triple, used for 4A and above, is the same one createSegmentSequence gives
        // every segment. A null or lower category gets the second triple.
        segment.setInt(Tag.RecommendedDisplayCIELabValue, VR.US,
            color[0], color[1], color[2]);

        segmentSeq.add(segment);
    }

    /**
     * Segmented Property Type 추가
     */
    private void addSegmentedPropertyType(Attributes segment, LesionType lesionType) {
        // The property type varies with the lesion, while the category written below is the same
        // for every segment.
        Sequence typeSeq = segment.newSequence(Tag.SegmentedPropertyTypeCodeSequence, 1);
        Attributes type = new Attributes();
        type.setString(Tag.CodeValue, VR.SH, lesionType.getCodeValue());
        type.setString(Tag.CodingSchemeDesignator, VR.SH, lesionType.getCodingScheme());
        type.setString(Tag.CodeMeaning, VR.LO, lesionType.getCodeMeaning());
        typeSeq.add(type);

        // Segmented Property Category (항상 "Morphologically Abnormal Structure")
        Sequence catSeq = segment.newSequence(Tag.SegmentedPropertyCategoryCodeSequence, 1);
        Attributes cat = new Attributes();
        cat.setString(Tag.CodeValue, VR.SH, "M-01000");
        cat.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        cat.setString(Tag.CodeMeaning, VR.LO, "Morphologically Abnormal Structure");
        catSeq.add(cat);
    }

    /**
     * Anatomic Region 추가 (유방)
     */
    private void addAnatomicRegion(Attributes segment) {
        // Every segment gets the same single Breast region code, whatever its lesion type.
        Sequence anatomicSeq = segment.newSequence(Tag.AnatomicRegionSequence, 1);
        Attributes anatomic = new Attributes();
        anatomic.setString(Tag.CodeValue, VR.SH, "T-04000");
        anatomic.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        anatomic.setString(Tag.CodeMeaning, VR.LO, "Breast");
        anatomicSeq.add(anatomic);
    }

    /**
     * 멀티프레임 정보 생성
     */
    private void createMultiFrameInfo(Attributes attrs, Attributes source,
                                     int numberOfFrames, int rows, int columns) {
        // NumberOfFrames has VR IS, so the count is stored as a decimal string.
        attrs.setInt(Tag.NumberOfFrames, VR.IS, numberOfFrames);

        // Shared Functional Groups
        Sequence sharedSeq = attrs.newSequence(Tag.SharedFunctionalGroupsSequence, 1);
        Attributes shared = new Attributes();

        // Pixel Measures
        double[] pixelSpacing = source.getDoubles(Tag.PixelSpacing);
        // Pixel Measures are written only when the source has PixelSpacing, and SliceThickness is
        // then fixed at 1.0. The shared item is added even when it stays empty.
        if (pixelSpacing != null) {
            Sequence pixelMeasuresSeq = shared.newSequence(Tag.PixelMeasuresSequence, 1);
            Attributes pixelMeasures = new Attributes();
            pixelMeasures.setDouble(Tag.PixelSpacing, VR.DS, pixelSpacing);
            pixelMeasures.setDouble(Tag.SliceThickness, VR.DS, 1.0);
            pixelMeasuresSeq.add(pixelMeasures);
        }
        sharedSeq.add(shared);

        // Per-Frame Functional Groups
        Sequence perFrameSeq = attrs.newSequence(Tag.PerFrameFunctionalGroupsSequence, numberOfFrames);
        // One functional group item is built per frame, and frame i references segment i+1.
        // Callers must therefore build as many segments as frames. Every frame derives from the
        // same single source image.
        for (int i = 0; i < numberOfFrames; i++) {
            Attributes frame = new Attributes();

            // Segment Identification
            Sequence segIdSeq = frame.newSequence(Tag.SegmentIdentificationSequence, 1);
            Attributes segId = new Attributes();
            segId.setInt(Tag.ReferencedSegmentNumber, VR.US, i + 1);
            segIdSeq.add(segId);

            // Derivation Image
            Sequence derivSeq = frame.newSequence(Tag.DerivationImageSequence, 1);
            Attributes deriv = new Attributes();
            Sequence srcImgSeq = deriv.newSequence(Tag.SourceImageSequence, 1);
            Attributes srcImg = new Attributes();
            srcImg.setString(Tag.ReferencedSOPClassUID, VR.UI,
                source.getString(Tag.SOPClassUID));
            srcImg.setString(Tag.ReferencedSOPInstanceUID, VR.UI,
                source.getString(Tag.SOPInstanceUID));
            srcImgSeq.add(srcImg);
            derivSeq.add(deriv);

            perFrameSeq.add(frame);
        }
    }

    /**
     * PixelData 생성 - long 산술로 오버플로 방지 + 크기 제한 검증
     * @throws IllegalArgumentException PixelData 크기가 제한을 초과하는 경우
     */
    private void createPixelData(Attributes attrs,
                                List<Map<String, Object>> aiResults,
                                int rows, int columns) {
        // long 산술로 오버플로 방지
        long pixelsPerFrameL = (long) rows * columns;
        long bytesPerFrameL = (pixelsPerFrameL + 7L) / 8L;
        // Frames are packed back to back as one bit stream, so the total is rounded up to whole
        // bytes once rather than per frame. Example: two 3x3 frames take 18 bits, or 3 bytes,
        // where per-frame rounding would give 4.
        long totalBytesL = (pixelsPerFrameL * aiResults.size() + 7L) / 8L;

        // PixelData 크기 제한 검증
        if (totalBytesL > MAX_PIXEL_DATA_BYTES) {
            // Example: 8 frames of 10240x10240 need exactly 104,857,600 bytes and pass. A ninth
            // frame makes this throw before any allocation.
            throw new IllegalArgumentException(String.format(
                "PixelData 크기(%d bytes)가 최대 허용값(%d bytes)을 초과합니다. " +
                "rows=%d, columns=%d, frames=%d",
                totalBytesL, MAX_PIXEL_DATA_BYTES, rows, columns, aiResults.size()));
        }

        if (totalBytesL > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(String.format(
                "PixelData 크기(%d bytes)가 int 범위를 초과합니다. " +
                "rows=%d, columns=%d, frames=%d",
                totalBytesL, rows, columns, aiResults.size()));
        }

        int pixelsPerFrame = (int) pixelsPerFrameL;
        int bytesPerFrame = (int) bytesPerFrameL;
        int totalBytes = (int) totalBytesL;
        byte[] pixelData = new byte[totalBytes];

        // Frames whose result is skipped keep their zero bits, because each frame's position is
        // fixed by its list index.
        for (int frameIndex = 0; frameIndex < aiResults.size(); frameIndex++) {
            Map<String, Object> result = aiResults.get(frameIndex);
            // Frames follow each other bit by bit with no padding, so a frame may start in the
            // middle of a byte shared with the previous frame.
            long frameBitOffset = (long) frameIndex * pixelsPerFrame;

            // A mask takes precedence: a result that has both keys uses only the mask.
            if (result.containsKey("mask")) {
                Object maskObj = result.get("mask");
                if (maskObj instanceof byte[][]) {
                    byte[][] mask = (byte[][]) maskObj;
                    // 마스크 차원 검증
                    if (mask.length != rows || mask.length == 0 || mask[0].length != columns) {
                        // A mismatched mask is logged and left as an empty frame instead of
                        // failing the whole conversion.
                        log.warn("[SEG] 마스크 차원 불일치 (mask={}x{}, expected={}x{}), 프레임 {} 건너뜀",
                            mask.length, mask.length > 0 ? mask[0].length : 0, rows, columns, frameIndex);
                    } else {
                        packMaskAtBitOffset(pixelData, frameBitOffset, mask);
                    }
                }
            } else if (result.containsKey("polygon")) {
                Object polygonObj = result.get("polygon");
                if (polygonObj instanceof double[][]) {
                    // Each polygon is rasterized into a fresh mask of the target size, so its
                    // dimensions always match the frame.
                    byte[][] mask = new byte[rows][columns];
                    rasterizePolygon(mask, (double[][]) polygonObj);
                    packMaskAtBitOffset(pixelData, frameBitOffset, mask);
                }
            }
        }

        // VR OW is used for the packed bits, as in the other entry points.
        attrs.setBytes(Tag.PixelData, VR.OW, pixelData);
    }

    /**
     * 2D 마스크를 Packed Bits 1D 배열로 패킹
     */
    private void packMaskToPixelData(byte[] pixelData, int offset, byte[][] mask) {
        // offset is a byte index, so the frame must start on a byte boundary. Pixels run row by
        // row, and pixel n sets bit n % 8 of byte offset + n / 8, least significant bit first.
        // Example: in a 3-column mask, pixel (y=1, x=2) is index 5, which sets bit 5 of byte
        // offset. Bits are only ORed in, so the target must start zeroed.
        int rows = mask.length;
        int columns = mask[0].length;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (mask[y][x] != 0) {
                    int pixelIndex = y * columns + x;
                    int byteIndex = offset + (pixelIndex / 8);
                    int bitIndex = pixelIndex % 8;
                    pixelData[byteIndex] |= (1 << bitIndex);
                }
            }
        }
    }

    /**
     * 2D 마스크를 지정한 비트 위치부터 Packed Bits로 패킹
     */
    private void packMaskAtBitOffset(byte[] pixelData, long bitOffset, byte[][] mask) {
        // Uses the same bit order as packMaskToPixelData, but counts from an absolute bit offset
        // held in a long, so frames need not align to bytes. Example: with 3x3 frames, frame 1
        // starts at bit 9, and its pixel (0,0) sets bit 1 of byte 1. The column count is taken
        // from the first row.
        int columns = mask[0].length;
        for (int y = 0; y < mask.length; y++) {
            for (int x = 0; x < columns; x++) {
                if (mask[y][x] != 0) {
                    long bit = bitOffset + (long) y * columns + x;
                    pixelData[(int) (bit / 8)] |= (1 << (int) (bit % 8));
                }
            }
        }
    }

    /**
     * 2D 마스크를 리틀 엔디안 packed binary로 변환
     * @throws IllegalArgumentException 마스크 크기가 int 범위를 초과하는 경우
     */
    private byte[] packBinaryMask(byte[][] mask) {
        // null 체크 방어
        if (mask == null || mask.length == 0 || mask[0] == null || mask[0].length == 0) {
            // A null or empty mask yields zero bytes instead of an exception. convertSingleMask
            // rejects such masks before they reach here.
            return new byte[0];
        }
        int rows = mask.length;
        int columns = mask[0].length;
        // 오버플로 검증
        long pixelsPerFrameL = (long) rows * columns;
        // rows*columns is computed in long, so a product past the int range is caught here rather
        // than wrapping around.
        if (pixelsPerFrameL > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Mask dimensions too large: " + rows + "x" + columns);
        }
        int pixelsPerFrame = (int) pixelsPerFrameL;
        int bytesPerFrame = (pixelsPerFrame + 7) / 8;
        byte[] result = new byte[bytesPerFrame];
        packMaskToPixelData(result, 0, mask);
        return result;
    }

    /**
     * 폴리곤을 마스크로 래스터화 (scanline polygon fill 알고리즘)
     */
    private void rasterizePolygon(byte[][] mask, double[][] polygon) {
        // Points are [x, y] pairs in pixel coordinates. Fewer than three points cannot enclose an
        // area, so the mask is left untouched.
        if (polygon == null || polygon.length < 3) return;

        int rows = mask.length;
        int columns = mask[0].length;

        // 폴리곤의 y 범위 계산
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (double[] point : polygon) {
            int y = (int) point[1];
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // The vertical range is truncated to int and clamped to the mask, so parts of the polygon
        // above or below the image are dropped.
        minY = Math.max(0, minY);
        maxY = Math.min(rows - 1, maxY);

        // 각 스캔라인에 대해 교차점 계산
        for (int y = minY; y <= maxY; y++) {
            List<Integer> intersections = new ArrayList<>();

            // 각 폴리곤 엣지에 대해 교차점 계산
            for (int i = 0; i < polygon.length; i++) {
                // Each point links to the next, and the last wraps to the first, closing the
                // polygon. The half-open test y1 <= y < y2 counts a vertex shared by two edges
                // only once and skips horizontal edges, which also keeps y2 - y1 from being zero
                // in the division.
                int j = (i + 1) % polygon.length;
                double y1 = polygon[i][1];
                double y2 = polygon[j][1];
                double x1 = polygon[i][0];
                double x2 = polygon[j][0];

                // 스캔라인과 교차하는지 확인
                if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                    // 교차점의 x 좌표 계산
                    double x = x1 + (y - y1) / (y2 - y1) * (x2 - x1);
                    // The crossing x is truncated toward zero before sorting.
                    intersections.add((int) x);
                }
            }

            // 교차점을 오름차순으로 정렬
            intersections.sort(Integer::compareTo);

            // 교차점 쌍 사이를 채움
            for (int k = 0; k + 1 < intersections.size(); k += 2) {
                // Each pair is filled inclusive of both ends and clamped to the mask width, and an
                // odd leftover crossing is ignored. Example: the square (1,1),(4,1),(4,4),(1,4)
                // gives crossings [1,4] on rows 1 to 3, filling columns 1 to 4. Row 4 gets no
                // crossings because the upper end of each edge is excluded.
                int xStart = Math.max(0, intersections.get(k));
                int xEnd = Math.min(columns - 1, intersections.get(k + 1));
                for (int x = xStart; x <= xEnd; x++) {
                    mask[y][x] = 1;
                }
            }
        }
    }

    /**
     * 문자열을 LesionType으로 변환
     */
    private LesionType getLesionTypeFromString(String type) {
        // Null maps to OTHER.
        if (type == null) return LesionType.OTHER;

        // Matching is by substring in this fixed order, and the first hit wins. Example: "Tumor"
        // gives MASS, "calcified" gives CALCIFICATION, and "complex cystic mass" gives MASS
        // because mass is tested before cyst. toLowerCase uses the default locale.
        String lower = type.toLowerCase();
        if (lower.contains("mass") || lower.contains("tumor")) {
            return LesionType.MASS;
        }
        if (lower.contains("cyst")) {
            return LesionType.CYST;
        }
        if (lower.contains("calc")) {
            return LesionType.CALCIFICATION;
        }
        if (lower.contains("distort")) {
            return LesionType.DISTORTION;
        }
        if (lower.contains("asymm")) {
            return LesionType.ASYMMETRY;
        }
        return LesionType.OTHER;
    }
}
