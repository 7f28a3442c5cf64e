package elbelor.dicom.seg;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import elbelor.dicom.pr.PresentationStateLoader;
import elbelor.dicom.sr.CodedEntry;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ROI 마스크(boolean[][] 2D 또는 boolean[][][] 3D)를
 * DICOM Segmentation 객체(SOP Class: 1.2.840.10008.5.1.4.1.1.66.4)로 변환.
 *
 * <p>표준 준거: DICOM PS3.3 A.51 Segmentation IOD</p>
 *
 * <p>PixelData는 BINARY 모드 bit-packing(LSB first): 프레임 사이 패딩 없이 연속으로
 * 전체 {@code ceil(frames*rows*cols/8)} 바이트를 점유하며, 픽셀(z, r, c)은 overall index
 * {@code z*rows*cols+r*cols+c}의 rightward LSB부터 채워진다.</p>
 *
 * <p>A.51.6 Functional groups:</p>
 * <ul>
 *   <li>SharedFunctionalGroupsSequence (5200,9229) — 1 item
 *       <ul>
 *         <li>PixelMeasuresSequence (0028,9110)</li>
 *         <li>PlaneOrientationSequence (0020,9116)</li>
 *       </ul>
 *   </li>
 *   <li>PerFrameFunctionalGroupsSequence (5200,9230) — 프레임당 1 item
 *       <ul>
 *         <li>FrameContentSequence (0020,9111) — DimensionIndexValues(0020,9157)
 *             = [1, frame_index + 1]</li>
 *         <li>SegmentIdentificationSequence (0062,000A) — ReferencedSegmentNumber(0062,000B)</li>
 *         <li>DerivationImageSequence (0008,9124) — SourceImageSequence(0008,2112) →
 *             ReferencedSOPClassUID(0008,1150) + ReferencedSOPInstanceUID(0008,1155)</li>
 *         <li>PlanePositionSequence (0020,9113) — ImagePositionPatient(0020,0032)
 *             (z-slice 오프셋 = base_z + frame_index × slice_thickness)</li>
 *       </ul>
 *   </li>
 * </ul>
 *
 * <p>PixelData 이중 크기 검증: (1) 100MB 초과 시 거부, (2) int 에러가 발생하기 전에
 * 명시적으로 2GB 경계를 검사한다.</p>
 */
public class MaskToSEGConverter {

    private static final Logger log = LoggerFactory.getLogger(MaskToSEGConverter.class);

    /** Segmentation Storage SOP Class — DICOM PS3.4. */
    public static final String SEG_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.66.4";

    /** PixelData 최대 허용 바이트 (100MB). */
    public static final long MAX_PIXEL_DATA_BYTES = 100L * 1024L * 1024L;

    /**
     * These formats match DICOM DA (yyyyMMdd) and TM (HHmmss) values, without fractional seconds.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HHmmss");

    /**
     * 단일 세그먼트의 메타데이터 묶음. SegmentSequence 1 item에 대응.
     *
     * @param segmentLabel              SegmentLabel (예: "Lesion"). Type 1.
     * @param segmentedPropertyCategory SegmentedPropertyCategoryCodeSequence. Type 1.
     * @param segmentedPropertyType     SegmentedPropertyTypeCodeSequence. Type 1.
     * @param anatomicRegion            AnatomicRegionSequence (optional). Null 허용.
     * @param recommendedRgb            표시 색상 RGB (0..255) 3 요소. CIELab 로 변환해 RecommendedDisplayCIELabValue 에 기록.
     */
    public record SegmentDefinition(
            String segmentLabel,
            CodedEntry segmentedPropertyCategory,
            CodedEntry segmentedPropertyType,
            CodedEntry anatomicRegion,
            int[] recommendedRgb
    ) {
        public SegmentDefinition {
            Objects.requireNonNull(segmentLabel, "segmentLabel 은 null 일 수 없음");
            Objects.requireNonNull(segmentedPropertyCategory, "segmentedPropertyCategory 는 null 일 수 없음");
            Objects.requireNonNull(segmentedPropertyType, "segmentedPropertyType 은 null 일 수 없음");
            // anatomicRegion 은 optional (null 허용)
            Objects.requireNonNull(recommendedRgb, "recommendedRgb 는 null 일 수 없음");
            // Exactly three values are required, because all three are written as one attribute.
            if (recommendedRgb.length != 3) {
                throw new IllegalArgumentException(
                        "recommendedRgb 는 3 요소여야 함 — got=" + recommendedRgb.length);
            }
        }
    }

    /**
     * 변환 입력 — 2D 또는 3D 마스크 + 원본 DICOM 참조.
     *
     * <p>mask3d 가 non-null 이면 3D 로, 아니면 mask2d 를 사용하는 2D 로 처리한다.</p>
     *
     * @param mask2d      [rows][cols] 2D 바이너리 마스크 (2D 변환 시, 선택적)
     * @param mask3d      [slices][rows][cols] 3D 바이너리 마스크 (3D 변환 시, 선택적)
     * @param sourceImage 원본 DICOM dataset (CT/MR 단일 슬라이스 또는 볼륨)
     * @param segment     세그먼트 메타데이터
     * @param algorithmName SegmentAlgorithmName. Null 허용.
     */
    public record MaskInput(
            boolean[][] mask2d,
            boolean[][][] mask3d,
            Attributes sourceImage,
            SegmentDefinition segment,
            String algorithmName
    ) {
        /** 2D 마스크 입력 헬퍼. */
        public static MaskInput from2D(boolean[][] mask, Attributes sourceImage,
                                        SegmentDefinition segment, String algorithmName) {
            return new MaskInput(mask, null, sourceImage, segment, algorithmName);
        }

        /** 3D 마스크 입력 헬퍼. */
        public static MaskInput from3D(boolean[][][] mask, Attributes sourceImage,
                                        SegmentDefinition segment, String algorithmName) {
            // A null 3D mask fails here at once; a null 2D mask is rejected later by validateMask.
            if (mask == null) {
                throw new IllegalArgumentException("mask3d 는 null 일 수 없음");
            }
            return new MaskInput(null, mask, sourceImage, segment, algorithmName);
        }

        /** 3D 입력 여부. */
        boolean is3D() {
            // When mask3d is set, mask2d is ignored.
            return mask3d != null;
        }
    }

    /**
     * 마스크 → SEG Attributes 변환.
     *
     * @param input 변환 입력
     * @return Segmentation 객체 Attributes (BINARY/MONOCHROME2, bit-packed PixelData)
     * @throws IllegalArgumentException 마스크/sourceImage 누락, PixelData 100MB 초과
     * @throws IllegalStateException    sourceImage 필수 필드 누락 또는 Rows/Columns 무효
     */
    public Attributes convert(MaskInput input) {
        Objects.requireNonNull(input, "input 은 null 일 수 없음");
        // Mask checks run before the sourceImage checks, so a bad mask is reported first. Only the
        // first slice and first row are checked here; later slices are reshaped by normalizeMask.
        validateMask(input);

        Attributes source = input.sourceImage();
        if (source == null) {
            throw new IllegalArgumentException("sourceImage 는 null 일 수 없음");
        }
        validateSourceImage(source);

        Objects.requireNonNull(input.segment(), "segment 는 null 일 수 없음");

        int srcRows = source.getInt(Tag.Rows, 0);
        int srcColumns = source.getInt(Tag.Columns, 0);
        // A missing Rows or Columns reads as 0, so an absent tag also fails here.
        if (srcRows <= 0 || srcColumns <= 0) {
            throw new IllegalStateException(
                    "sourceImage Rows/Columns 가 유효하지 않음 — rows=" + srcRows + ", cols=" + srcColumns);
        }

        // 마스크 → [slices][rows][cols] 정규화
        boolean[][][] normalized = normalizeMask(input, srcRows, srcColumns);

        // This is 1 for 2D input and the slice count for 3D input.
        int numberOfFrames = normalized.length;

        // PixelData 크기 계산 — long으로 산술 (int overflow 방지)
        long pixelsPerFrameL = (long) srcRows * (long) srcColumns;
        // This is one frame rounded up to whole bytes. Frames are packed contiguously, so only the
        // whole PixelData is rounded up. For example, 5x5 gives (25 + 7) / 8 = 4 bytes, and
        // 512x512 gives 32768 bytes.
        long bytesPerFrameL  = (pixelsPerFrameL + 7L) / 8L;
        // All arithmetic is done in long, so even very large rows, columns and frames values reach
        // the limit checks below instead of wrapping. At 32768 bytes per frame, the 100MB limit
        // allows 3200 frames.
        long totalBytesL     = (pixelsPerFrameL * (long) numberOfFrames + 7L) / 8L;

        // 100MB 상한
        if (totalBytesL > MAX_PIXEL_DATA_BYTES) {
            // The input is rejected before any output attributes are built.
            throw new IllegalArgumentException(
                    String.format(
                            "PixelData 크기(%d bytes)가 최대 허용값(%d bytes)을 초과합니다. "
                            + "rows=%d, columns=%d, frames=%d",
                            totalBytesL, MAX_PIXEL_DATA_BYTES,
                            srcRows, srcColumns, numberOfFrames));
        }
        // int 범위 명시적 검증 — Java byte[] 는 int 인덱스 사용
        if (totalBytesL > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    String.format(
                            "PixelData 크기(%d bytes)가 int 범위를 초과합니다. "
                            + "rows=%d, columns=%d, frames=%d",
                            totalBytesL, srcRows, srcColumns, numberOfFrames));
        }

        Attributes attrs = new Attributes();

        // Patient / Study
        copyPatientStudy(source, attrs);

        // Series / Instance (UID 신규)
        setupSeriesAndInstance(attrs);

        // Multi-frame Segmentation Image Module
        setupSegmentationImageModule(attrs, srcRows, srcColumns, numberOfFrames);

        // SegmentSequence (1 item)
        createSegmentSequence(attrs, input.segment(), input.algorithmName());

        // Shared / Per-Frame functional groups
        createSharedFunctionalGroups(attrs, source);
        // Frames are written in slice order, matching the frame order of the packed PixelData.
        createPerFrameFunctionalGroups(attrs, source, numberOfFrames);

        // PixelData — bit-packed
        byte[] pixelData = packMask(normalized, srcRows, srcColumns,
                (int) bytesPerFrameL, (int) totalBytesL);
        // The packed PixelData is stored as OW.
        attrs.setBytes(Tag.PixelData, VR.OW, pixelData);

        // The size is logged as columns x rows x frames.
        log.info("[SEG] SEG 생성 완료: {}x{}x{} 프레임, {} bytes, SOP={}",
                srcColumns, srcRows, numberOfFrames,
                pixelData.length, attrs.getString(Tag.SOPInstanceUID));
        return attrs;
    }

    // ---------- 내부 구현 ----------

    private void validateMask(MaskInput input) {
        // 사용될 마스크(3D 또는 2D)가 null 이 아니고 첫 슬라이스/row/col 이 비어있지 않은지 검사.
        if (input.is3D()) {
            boolean[][][] m = input.mask3d();
            if (m == null) {
                throw new IllegalArgumentException("mask3d 는 null 일 수 없음");
            }
            if (m.length == 0) {
                throw new IllegalArgumentException("mask3d 는 비어있을 수 없음 (slices=0)");
            }
            // Later null or empty slices are not rejected here; they are zero-padded during
            // normalization.
            if (m[0] == null || m[0].length == 0) {
                throw new IllegalArgumentException("mask3d 의 첫 슬라이스가 비어있음 (rows=0)");
            }
            if (m[0][0] == null || m[0][0].length == 0) {
                throw new IllegalArgumentException("mask3d 의 첫 row 가 비어있음 (cols=0)");
            }
        } else {
            boolean[][] m = input.mask2d();
            if (m == null) {
                throw new IllegalArgumentException("mask2d 는 null 일 수 없음");
            }
            if (m.length == 0) {
                throw new IllegalArgumentException("mask2d 는 비어있을 수 없음 (rows=0)");
            }
            if (m[0] == null || m[0].length == 0) {
                throw new IllegalArgumentException("mask2d 의 첫 row 가 비어있음 (cols=0)");
            }
        }
    }

    private void validateSourceImage(Attributes source) {
        String study = source.getString(Tag.StudyInstanceUID);
        if (study == null || study.isEmpty()) {
            throw new IllegalStateException("sourceImage 에 StudyInstanceUID 가 없음");
        }
        String series = source.getString(Tag.SeriesInstanceUID);
        if (series == null || series.isEmpty()) {
            throw new IllegalStateException("sourceImage 에 SeriesInstanceUID 가 없음");
        }
        double[] orient = source.getDoubles(Tag.ImageOrientationPatient);
        if (orient == null) {
            throw new IllegalStateException("sourceImage 에 ImageOrientationPatient 가 없음");
        }
        double[] spacing = source.getDoubles(Tag.PixelSpacing);
        if (spacing == null) {
            throw new IllegalStateException("sourceImage 에 PixelSpacing 이 없음");
        }
    }

    /**
     * 2D 입력 → 3D으로 승격, 3D 입력은 각 슬라이스를 rows×cols에 맞춰 normalize.
     * 슬라이스 차원 불일치 특별 정책: 요청 rows/cols보다 크면 잘라내고(crop),
     * 작으면 우측/하단을 false로 패딩(zero-pad). null 슬라이스는 zeros.
     */
    private boolean[][][] normalizeMask(MaskInput input, int srcRows, int srcColumns) {
        if (input.is3D()) {
            boolean[][][] src = input.mask3d();
            // The output keeps the same number of slices, including null ones, so NumberOfFrames
            // equals mask3d.length.
            int slices = src.length;
            boolean[][][] out = new boolean[slices][][];
            for (int z = 0; z < slices; z++) {
                out[z] = padOrCrop2D(src[z], srcRows, srcColumns, z);
            }
            return out;
        } else {
            // A 2D mask becomes a single frame.
            boolean[][] padded = padOrCrop2D(input.mask2d(), srcRows, srcColumns, 0);
            return new boolean[][][] {padded};
        }
    }

    private boolean[][] padOrCrop2D(boolean[][] slice, int targetRows, int targetCols, int sliceIdx) {
        if (slice == null) {
            // null 슬라이스는 영으로 채움 (warn 대신 debug)
            log.debug("[SEG] slice {} null → zero-pad ({}x{})", sliceIdx, targetRows, targetCols);
            // A null slice becomes an all-false frame of the target size, so the frame count stays
            // equal to the slice count.
            return new boolean[targetRows][targetCols];
        }
        int srcR = slice.length;
        // Only the first row's length is taken as the column count. A null or empty first row
        // gives 0, which always takes the copy path.
        int srcC = (srcR > 0 && slice[0] != null) ? slice[0].length : 0;
        if (srcR == targetRows && srcC == targetCols && allRowsHaveLength(slice, targetCols)) {
            // The caller's array is returned itself, not a copy, when the row count and every
            // row's length already match.
            return slice;
        }
        // 차원 불일치 해소: target 크기 새 배열 생성
        // - srcR > targetRows: 하단 crop (앞 row 유지)
        // - srcR < targetRows: 하단 zero-pad (뒤 row 영)
        // - 열도 동일 규칙. null row 는 영으로 남김
        log.debug("[SEG] slice {} 차원 불일치 — mask=({}x{}), source=({}x{}), zero-pad/crop 적용",
                sliceIdx, srcR, srcC, targetRows, targetCols);
        boolean[][] out = new boolean[targetRows][targetCols];
        int copyR = Math.min(srcR, targetRows);
        for (int y = 0; y < copyR; y++) {
            // A null row is left all false in the output.
            if (slice[y] == null) continue;
            int copyC = Math.min(slice[y].length, targetCols);
            System.arraycopy(slice[y], 0, out[y], 0, copyC);
        }
        return out;
    }

    private static boolean allRowsHaveLength(boolean[][] slice, int cols) {
        for (boolean[] row : slice) {
            if (row == null || row.length != cols) {
                return false;
            }
        }
        return true;
    }

    private void copyPatientStudy(Attributes source, Attributes target) {
        // The output declares UTF-8 (ISO_IR 192), and text values from the source are copied
        // unchanged under that declaration.
        target.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");

        // A missing patient or study value is written as an empty string, so the attribute is
        // present but empty.
        String patientName = source.getString(Tag.PatientName, "");
        target.setString(Tag.PatientName, VR.PN, patientName);

        String patientID = source.getString(Tag.PatientID, "");
        target.setString(Tag.PatientID, VR.LO, patientID);

        String patientBirthDate = source.getString(Tag.PatientBirthDate, "");
        target.setString(Tag.PatientBirthDate, VR.DA, patientBirthDate);

        String patientSex = source.getString(Tag.PatientSex, "");
        target.setString(Tag.PatientSex, VR.CS, patientSex);

        // This value is never null here, because validateSourceImage requires it. Reusing it
        // places the SEG in the source's study, while the series gets a new UID.
        target.setString(Tag.StudyInstanceUID, VR.UI, source.getString(Tag.StudyInstanceUID));

        String studyDate = source.getString(Tag.StudyDate, "");
        target.setString(Tag.StudyDate, VR.DA, studyDate);
        String studyTime = source.getString(Tag.StudyTime, "");
        target.setString(Tag.StudyTime, VR.TM, studyTime);

        String accessionNumber = source.getString(Tag.AccessionNumber, "");
        target.setString(Tag.AccessionNumber, VR.SH, accessionNumber);
        String referringPhysicianName = source.getString(Tag.ReferringPhysicianName, "");
        target.setString(Tag.ReferringPhysicianName, VR.PN, referringPhysicianName);
        String studyID = source.getString(Tag.StudyID, "");
        target.setString(Tag.StudyID, VR.SH, studyID);

        // FrameOfReferenceUID is written only when the source has a non-empty value.
        String frameOfReferenceUID = source.getString(Tag.FrameOfReferenceUID);
        if (frameOfReferenceUID != null && !frameOfReferenceUID.isEmpty()) {
            target.setString(Tag.FrameOfReferenceUID, VR.UI, frameOfReferenceUID);
        }
    }

    private void setupSeriesAndInstance(Attributes target) {
        target.setString(Tag.Modality, VR.CS, "SEG");
        // Each call creates a new series and a new SOP instance, so repeated conversions never
        // share UIDs.
        target.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        target.setString(Tag.SeriesNumber, VR.IS, "9200");
        target.setString(Tag.SeriesDescription, VR.LO, "MP VIEW Mask Segmentation");

        target.setString(Tag.SOPClassUID, VR.UI, SEG_SOP_CLASS);
        target.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        target.setString(Tag.InstanceNumber, VR.IS, "1");

        // General Equipment
        target.setString(Tag.Manufacturer, VR.LO, "ExampleVendor");
        target.setString(Tag.ManufacturerModelName, VR.LO, "MP VIEW");

        // A single timestamp is used for all dates and times, so the series, content and creation
        // values always match.
        LocalDateTime now = LocalDateTime.now();
        String dateStr = now.format(DATE_FMT);
        String timeStr = now.format(TIME_FMT);
        target.setString(Tag.SeriesDate, VR.DA, dateStr);
        target.setString(Tag.SeriesTime, VR.TM, timeStr);
        target.setString(Tag.ContentDate, VR.DA, dateStr);
        target.setString(Tag.ContentTime, VR.TM, timeStr);
        target.setString(Tag.InstanceCreationDate, VR.DA, dateStr);
        target.setString(Tag.InstanceCreationTime, VR.TM, timeStr);

        target.setString(Tag.ContentCreatorName, VR.PN, "MP VIEW");

        // Content Identification
        target.setString(Tag.ContentLabel, VR.CS, "MPVIEW_SEG");
        target.setString(Tag.ContentDescription, VR.LO, "Generic mask segmentation");
    }

    private void setupSegmentationImageModule(Attributes target, int rows, int columns,
                                                int numberOfFrames) {
        target.setInt(Tag.Rows, VR.US, rows);
        target.setInt(Tag.Columns, VR.US, columns);

        // SamplesPerPixel (1) / PhotometricInterpretation (MONOCHROME2) / PixelRepresentation (0)
        target.setInt(Tag.SamplesPerPixel, VR.US, 1);
        target.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        target.setInt(Tag.PixelRepresentation, VR.US, 0);

        // One bit per pixel with HighBit 0 matches the bit packing done in packMask.
        target.setInt(Tag.BitsAllocated, VR.US, 1);
        target.setInt(Tag.BitsStored, VR.US, 1);
        target.setInt(Tag.HighBit, VR.US, 0);

        // SegmentationType (0062,0001) — Type 1
        target.setString(Tag.SegmentationType, VR.CS, "BINARY");

        // "00" marks the pixel data as not lossy compressed.
        target.setString(Tag.LossyImageCompression, VR.CS, "00");

        // NumberOfFrames (0028,0008) — Type 1
        target.setInt(Tag.NumberOfFrames, VR.IS, numberOfFrames);
    }

    private void createSegmentSequence(Attributes attrs, SegmentDefinition def, String algorithmName) {
        Sequence segmentSeq = attrs.newSequence(Tag.SegmentSequence, 1);
        Attributes segment = new Attributes();

        // Segment number 1 must match ReferencedSegmentNumber in every per-frame item.
        segment.setInt(Tag.SegmentNumber, VR.US, 1);              // 6422532  Type 1
        segment.setString(Tag.SegmentLabel, VR.LO, def.segmentLabel()); // 6422533  Type 1
        // The description reuses the label; there is no separate description input.
        segment.setString(Tag.SegmentDescription, VR.ST, def.segmentLabel()); // 6422534
        segment.setString(Tag.SegmentAlgorithmType, VR.CS, "AUTOMATIC");   // 6422536  Type 1 (MANUAL|AUTOMATIC|SEMIAUTOMATIC)
        // A null or empty algorithm name falls back to the fixed name.
        segment.setString(Tag.SegmentAlgorithmName, VR.LO,
                algorithmName != null && !algorithmName.isEmpty() ? algorithmName : "MP VIEW");

        addCodeSequence(segment, Tag.SegmentedPropertyCategoryCodeSequence, def.segmentedPropertyCategory());
        addCodeSequence(segment, Tag.SegmentedPropertyTypeCodeSequence, def.segmentedPropertyType());

        if (def.anatomicRegion() != null) {
            addCodeSequence(segment, Tag.AnatomicRegionSequence, def.anatomicRegion());
        }

        // recommendedRgb 값을 CIELab 으로 변환해 RecommendedDisplayCIELabValue (0062,000D) 에 기록.
        int[] rgb = def.recommendedRgb();
        segment.setInt(Tag.RecommendedDisplayCIELabValue, VR.US,
                PresentationStateLoader.rgbToCieLab((rgb[0] << 16) | (rgb[1] << 8) | rgb[2]));

        segmentSeq.add(segment);
    }

    private void addCodeSequence(Attributes parent, int tag, CodedEntry code) {
        Sequence seq = parent.newSequence(tag, 1);
        Attributes item = new Attributes();
        item.setString(Tag.CodeValue, VR.SH, code.getCodeValue());
        item.setString(Tag.CodingSchemeDesignator, VR.SH, code.getCodingSchemeDesignator());
        item.setString(Tag.CodeMeaning, VR.LO, code.getCodeMeaning());
        seq.add(item);
    }

    private void createSharedFunctionalGroups(Attributes attrs, Attributes source) {
        Sequence sharedSeq = attrs.newSequence(Tag.SharedFunctionalGroupsSequence, 1);
        Attributes shared = new Attributes();

        // PixelMeasuresSequence (0028,9110) — base PixelSpacing / SliceThickness sync
        Sequence pixelMeasuresSeq = shared.newSequence(Tag.PixelMeasuresSequence, 1);
        Attributes pixelMeasures = new Attributes();
        double[] spacing = source.getDoubles(Tag.PixelSpacing);
        // spacing is non-null here, because validateSourceImage requires PixelSpacing.
        pixelMeasures.setDouble(Tag.PixelSpacing, VR.DS, spacing);
        // If SliceThickness is absent it defaults to 1.0. The per-frame positions use the same
        // default, so the two must stay in sync.
        double thickness = source.getDouble(Tag.SliceThickness, 1.0);
        pixelMeasures.setDouble(Tag.SliceThickness, VR.DS, thickness);
        pixelMeasuresSeq.add(pixelMeasures);

        // PlaneOrientationSequence (0020,9116) — Type 1, ImageOrientationPatient
        Sequence planeOrientSeq = shared.newSequence(Tag.PlaneOrientationSequence, 1);
        Attributes planeOrient = new Attributes();
        // ImageOrientationPatient is non-null here, because validateSourceImage requires it.
        planeOrient.setDouble(Tag.ImageOrientationPatient, VR.DS,
                source.getDoubles(Tag.ImageOrientationPatient));
        planeOrientSeq.add(planeOrient);

        sharedSeq.add(shared);
    }

    private void createPerFrameFunctionalGroups(Attributes attrs, Attributes source,
                                                  int numberOfFrames) {
        Sequence perFrameSeq = attrs.newSequence(Tag.PerFrameFunctionalGroupsSequence, numberOfFrames);

        // 원본 CT/MR SOPClassUID, SOPInstanceUID — DerivationImageSequence 용
        String srcSopClass = source.getString(Tag.SOPClassUID);
        String srcSopInstance = source.getString(Tag.SOPInstanceUID);

        double[] basePosition = source.getDoubles(Tag.ImagePositionPatient);
        double sliceThickness = source.getDouble(Tag.SliceThickness, 1.0);

        for (int i = 0; i < numberOfFrames; i++) {
            Attributes frame = new Attributes();

            // FrameContentSequence (0020,9111) — DimensionIndexValues [1, i + 1]
            Sequence frameContentSeq = frame.newSequence(Tag.FrameContentSequence, 1);
            Attributes frameContent = new Attributes();
            // The first value is the segment number and the second is the 1-based frame number, so
            // frame 0 gets [1, 1].
            frameContent.setInt(Tag.DimensionIndexValues, VR.UL, 1, i + 1);
            frameContentSeq.add(frameContent);

            // SegmentIdentificationSequence (0062,000A) — Type 1
            Sequence segIdSeq = frame.newSequence(Tag.SegmentIdentificationSequence, 1);
            Attributes segId = new Attributes();
            segId.setInt(Tag.ReferencedSegmentNumber, VR.US, 1);
            segIdSeq.add(segId);

            // DerivationImageSequence (0008,9124) → SourceImageSequence (0008,2112)
            if (srcSopClass != null && srcSopInstance != null) {
                // This is written only when both source UIDs exist. Every frame then references
                // the same single source instance.
                Sequence derivSeq = frame.newSequence(Tag.DerivationImageSequence, 1);
                Attributes deriv = new Attributes();
                Sequence srcImgSeq = deriv.newSequence(Tag.SourceImageSequence, 1);
                Attributes srcImg = new Attributes();
                srcImg.setString(Tag.ReferencedSOPClassUID, VR.UI, srcSopClass);
                srcImg.setString(Tag.ReferencedSOPInstanceUID, VR.UI, srcSopInstance);
                srcImgSeq.add(srcImg);
                derivSeq.add(deriv);
            }

            // PlanePositionSequence (0020,9113) — ImagePositionPatient
            if (basePosition != null && basePosition.length == 3) {
                // Plane position is written only when the source position has exactly 3 values.
                Sequence posSeq = frame.newSequence(Tag.PlanePositionSequence, 1);
                Attributes pos = new Attributes();
                // Only z advances by i times the thickness, whatever the orientation. For example,
                // base z -100 with thickness 2.5 gives -92.5 at frame 3.
                double[] framePos = new double[] {
                        basePosition[0],
                        basePosition[1],
                        basePosition[2] + i * sliceThickness
                };
                pos.setDouble(Tag.ImagePositionPatient, VR.DS, framePos);
                posSeq.add(pos);
            }

            perFrameSeq.add(frame);
        }
    }

    /**
     * BINARY 모드 bit-packing: overall pixel index {@code i = z*rows*cols+r*cols+c},
     * byte index {@code i/8}, bit index {@code i%8}, LSB first (0x01 << (i%8)).
     * <p>즉, i%8==0 이 바이트의 LSB, i%8==7 이 MSB.
     */
    private byte[] packMask(boolean[][][] mask, int rows, int columns,
                              int bytesPerFrame, int totalBytes) {
        byte[] pixelData = new byte[totalBytes];
        for (int z = 0; z < mask.length; z++) {
            // Frames are contiguous in bits, so each frame starts at bit z * rows * columns.
            long frameBitOffset = (long) z * rows * columns;
            boolean[][] slice = mask[z];
            for (int y = 0; y < rows; y++) {
                // Each slice must have at least rows rows of at least columns entries;
                // normalizeMask is the step that shapes the slices to that size.
                boolean[] row = slice[y];
                for (int x = 0; x < columns; x++) {
                    if (row[x]) {
                        // Bit positions run on across row and frame ends; nothing is padded.
                        // For example, with cols=5, pixel (1,4) of frame 0 has index 9, so it goes
                        // to byte 1, bit 1, giving 0x02.
                        int pixelIndex = y * columns + x;
                        long overallIndex = frameBitOffset + pixelIndex;
                        int byteIndex = (int) (overallIndex / 8);
                        int bitIndex = (int) (overallIndex % 8);
                        // LSB-first bit packing: 0x01 << (i % 8)
                        pixelData[byteIndex] |= (byte) (1 << bitIndex);
                    }
                }
            }
        }
        return pixelData;
    }
}
