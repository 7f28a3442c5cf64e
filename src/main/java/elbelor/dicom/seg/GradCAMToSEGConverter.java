/*
 * Builds a multi-frame fractional DICOM Segmentation object from a list of per-image heatmaps
 * using dcm4che. convert checks the input and takes patient, study and geometry data from the
 * first entry's "attributes". It then fills one Attributes object in a fixed order: copied patient
 * and study fields, fixed SEG and pixel-module fields, one segment, shared and per-frame
 * functional groups, and the concatenated 8-bit pixel frames. Every list entry becomes one frame,
 * and its "gradcam" value is scaled to the 0–255 range.
 */
package elbelor.dicom.seg;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grad-CAM히트맵을DICOMFractionalSEG 객체로변환하는유틸리티
 * 
 * DICOM PS 3.3 C.8.20.2 Fractional Segmentation 지원:
 * -Fractional(0.0~1.0)세그멘테이션 map-FRACTIONAL타입(확률값)
 * -멀티프레임(이미지당 1프레임)
 * -MaximumFractionalValue(0062,000E)=255
 */
public class GradCAMToSEGConverter {
    
    /**
     * Shared logger that records the start and end of each conversion and any unsupported heatmap
     * type.
     */
    private static final Logger log = LoggerFactory.getLogger(GradCAMToSEGConverter.class);
    
    /**
     * Written as the SOP Class UID of every object this converter produces.
     */
    private static final String SEG_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.66.4";
    /**
     * Formats dates as eight digits (year, month, day), the DICOM DA form used for the instance
     * creation date.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss");
    
    // DICOM PS 3.3 C.8.20.2 Fractional Segmentation 기본값
    private static final int DEFAULT_MAX_FRACTIONAL_VALUE = 255;
    /**
     * Written unchanged as the three unsigned RecommendedDisplayCIELabValue components of the
     * single segment.
     */
    private static final int[] DEFAULT_SEGMENT_COLOR = {60000, 45000, 50000}; // 빨간색톤
    
    /**
     * Grad-CAM히트맵리스트를Fractional SEG 객체로변환
     * 
     * @param sourceImages 원본이미지정보리스트(각Grad-CAM 포함)
     * @param segmentLabel 세그먼트라벨 (예: "AI Attention")
     * @param algorithmName 알고리즘명 (예: "ACME PACS AI")
     * @return DICOMFractional SEG Attributes
     */
    public Attributes convert(List<Map<String, Object>> sourceImages, 
                            String segmentLabel,
                            String algorithmName) {
        // An empty list is rejected because the first entry supplies the frame size and the
        // patient and study fields.
        if (sourceImages == null || sourceImages.isEmpty()) {
            throw new IllegalArgumentException("sourceImages cannot be null or empty");
        }
        
        // Only the first entry is checked here, but every entry is expected to hold Attributes
        // under "attributes", because createFunctionalGroups reads SOP and position tags from each
        // one.
        log.info("[SEG] 이미지 {} 개를 Fractional SEG로 변환", sourceImages.size());
        
        // 첫 번째 이미지의 Attributes 가져오기 (환자/검사 정보 복사용)
        Attributes firstImage = (Attributes) sourceImages.get(0).get("attributes");
        if (firstImage == null) {
            throw new IllegalArgumentException("First source image attributes cannot be null");
        }
        
        // 이미지 크기 확인
        int rows = firstImage.getInt(Tag.Rows, 512);
        // The frame size comes only from the first image, defaulting to 512 when the tag is
        // absent, and every heatmap is fitted to this size.
        int columns = firstImage.getInt(Tag.Columns, 512);
        
        // The steps below fill this object in order, and later steps read values the earlier ones
        // set; for example, the final log line reads the SOP Instance UID set during setup.
        Attributes seg = new Attributes();
        
        // ========================================
        // 1. 환자/검사 정보 복사 (원본에서)
        // ========================================
        copyPatientStudyInfo(firstImage, seg);
        
        // ========================================
        // 2. SEG 특화 정보 설정 (Fractional SEG)
        // ========================================
        setupFractionalSEGInfo(seg, rows, columns, sourceImages.size());
        
        // ========================================
        // 3. Segment Sequence 생성
        // ========================================
        createSegmentSequence(seg, segmentLabel, algorithmName);
        
        // ========================================
        // 4. Per-frame Functional Groups 생성
        // ========================================
        createFunctionalGroups(seg, sourceImages, firstImage);
        
        // ========================================
        // 5. Pixel Data 생성 (Grad-CAM을 byte array로 변환)
        // ========================================
        createPixelData(seg, sourceImages, rows, columns);
        
        // The UID logged here was created in setupFractionalSEGInfo, so it differs on every call
        // even for identical input.
        log.info("[SEG] Fractional SEG 생성 완료: SOP Instance UID={}", seg.getString(Tag.SOPInstanceUID));
        return seg;
    }
    
    /**
     * 원본이미지에서 환자/검사 정보 복사
     */
    private void copyPatientStudyInfo(Attributes source, Attributes target) {
        // Patient Module 복사
        target.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        // The character set on the line above is UTF-8 (ISO_IR 192); absent source values are
        // written as empty strings, so these tags are always present, even when empty.
        target.setString(Tag.PatientName, VR.PN, source.getString(Tag.PatientName, ""));
        target.setString(Tag.PatientID, VR.LO, source.getString(Tag.PatientID, ""));
        target.setString(Tag.PatientBirthDate, VR.DA, source.getString(Tag.PatientBirthDate, ""));
        target.setString(Tag.PatientSex, VR.CS, source.getString(Tag.PatientSex, ""));
        
        // Study Module 복사
        target.setString(Tag.StudyInstanceUID, VR.UI, source.getString(Tag.StudyInstanceUID));
        target.setString(Tag.StudyDate, VR.DA, source.getString(Tag.StudyDate, ""));
        target.setString(Tag.StudyTime, VR.TM, source.getString(Tag.StudyTime, ""));
        target.setString(Tag.AccessionNumber, VR.SH, source.getString(Tag.AccessionNumber, ""));
        target.setString(Tag.ReferringPhysicianName, VR.PN, source.getString(Tag.ReferringPhysicianName, ""));
        
        // Study ID 복사
        target.setString(Tag.StudyID, VR.SH, source.getString(Tag.StudyID, ""));
    }
    
    /**
     * SEG 특화 정보 설정 (DICOM PS 3.3 C.8.20.2 Fractional Segmentation)
     */
    private void setupFractionalSEGInfo(Attributes seg, int rows, int columns, int numFrames) {
        // Read once so the creation date and time come from the same instant.
        LocalDateTime now = LocalDateTime.now();
        
        // SOP Common Module
        seg.setString(Tag.SOPClassUID, VR.UI, SEG_SOP_CLASS);
        // A fresh instance UID is made on each call, and a fresh series UID a few lines below, so
        // every conversion starts a new series.
        seg.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        seg.setString(Tag.Modality, VR.CS, "SEG");
        
        // Series Module (새로 생성)
        seg.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        // Fixed series number, the same for every object this converter writes.
        seg.setString(Tag.SeriesNumber, VR.IS, "9998"); // 9998번대 사용 (AI 결과)
        seg.setString(Tag.SeriesDescription, VR.LO, "ACME PACS AI Attention Map");
        
        // General Equipment Module
        seg.setString(Tag.Manufacturer, VR.LO, "Acme Imaging");
        seg.setString(Tag.ManufacturerModelName, VR.LO, "ACME PACS");
        seg.setString(Tag.SoftwareVersions, VR.LO, "3.7.0");
        
        // Segmentation Image Module - DICOM 표준 준수
        seg.setString(Tag.SegmentationType, VR.CS, "FRACTIONAL"); // Fractional segmentation
        
        // MaximumFractionalValue = 255 (0-255 범위의 확률값!)
        seg.setString(Tag.SegmentationFractionalType, VR.CS, "PROBABILITY");
        // With 8-bit unsigned pixels, a stored byte b stands for the probability b/255; for
        // example, 128 means about 0.50.
        seg.setInt(Tag.MaximumFractionalValue, VR.US, DEFAULT_MAX_FRACTIONAL_VALUE);
        
        // Content Identification (DICOM PS 3.3 필수!)
        seg.setString(Tag.ContentCreatorName, VR.PN, "ACME PACS"); // (0070,0084) Type 1
        seg.setString(Tag.ContentLabel, VR.CS, "ACME_HEATMAP"); // (0070,0080) Type 1
        seg.setString(Tag.ContentDescription, VR.LO, "AI Grad-CAM Attention Map"); // (0070,0081) Type 1
        
        // Instance 생성 일시 / General Image Module
        seg.setString(Tag.InstanceCreationDate, VR.DA, now.format(DATE_FORMATTER));
        seg.setString(Tag.InstanceCreationTime, VR.TM, now.format(TIME_FORMATTER));
        // Always 1, because each call produces a single instance.
        seg.setString(Tag.InstanceNumber, VR.IS, "1");
        
        // Image Pixel Module
        seg.setInt(Tag.SamplesPerPixel, VR.US, 1);
        // One sample per pixel read as plain grayscale, matching the single byte that
        // convertGradCAMToBytes writes per pixel.
        seg.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        seg.setInt(Tag.Rows, VR.US, rows);
        seg.setInt(Tag.Columns, VR.US, columns);
        // These 8/8/7/0 values must agree with MaximumFractionalValue 255 and with the byte array
        // built in createPixelData; changing the depth would require changing both.
        seg.setInt(Tag.BitsAllocated, VR.US, 8);
        seg.setInt(Tag.BitsStored, VR.US, 8);
        seg.setInt(Tag.HighBit, VR.US, 7);
        seg.setInt(Tag.PixelRepresentation, VR.US, 0);
        
        // 멀티프레임 설정
        seg.setInt(Tag.NumberOfFrames, VR.IS, numFrames);
        
        // 비손실 압축 표시
        seg.setString(Tag.LossyImageCompression, VR.CS, "00");
    }
    
    /**
     * Segment Sequence 생성
     */
    private void createSegmentSequence(Attributes seg, String segmentLabel, String algorithmName) {
        // Exactly one segment, numbered 1; both the per-frame ReferencedSegmentNumber and the
        // first DimensionIndexValues element point to this number.
        Sequence segmentSeq = seg.newSequence(Tag.SegmentSequence, 1);
        Attributes segment = new Attributes();
        
        segment.setInt(Tag.SegmentNumber, VR.US, 1);
        // Null arguments fall back to fixed labels, so the Type 1 label and algorithm name are
        // never absent.
        segment.setString(Tag.SegmentLabel, VR.LO, segmentLabel != null ? segmentLabel : "AI Attention");
        segment.setString(Tag.SegmentDescription, VR.ST, "AI Grad-CAM attention probability map");
        segment.setString(Tag.SegmentAlgorithmType, VR.CS, "AUTOMATIC");
        segment.setString(Tag.SegmentAlgorithmName, VR.LO, algorithmName != null ? algorithmName : "ACME PACS AI");
        segment.setInt(Tag.RecommendedDisplayCIELabValue, VR.US, DEFAULT_SEGMENT_COLOR);
        
        // Anatomic Region (SNOMED)
        Sequence anatomicSeq = segment.newSequence(Tag.AnatomicRegionSequence, 1);
        Attributes anatomic = new Attributes();
        // The anatomic region is fixed and does not depend on the input images.
        anatomic.setString(Tag.CodeValue, VR.SH, "T-04000");
        anatomic.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        anatomic.setString(Tag.CodeMeaning, VR.LO, "Breast");
        anatomicSeq.add(anatomic);
        
        // Segmented Property Category
        Sequence categorySeq = segment.newSequence(Tag.SegmentedPropertyCategoryCodeSequence, 1);
        Attributes category = new Attributes();
        // The category and type codes below are fixed and describe the segment as a probability
        // map, not an anatomical structure.
        category.setString(Tag.CodeValue, VR.SH, "R-00259");
        category.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        category.setString(Tag.CodeMeaning, VR.LO, "Probability");
        categorySeq.add(category);
        
        // Segmented Property Type
        Sequence typeSeq = segment.newSequence(Tag.SegmentedPropertyTypeCodeSequence, 1);
        Attributes type = new Attributes();
        type.setString(Tag.CodeValue, VR.SH, "113076");
        type.setString(Tag.CodingSchemeDesignator, VR.SH, "DCM");
        type.setString(Tag.CodeMeaning, VR.LO, "Segmentation Confidence");
        typeSeq.add(type);
        
        segmentSeq.add(segment);
    }
    
    /**
     * Per-frame Functional Groups 생성
     */
    private void createFunctionalGroups(Attributes seg, List<Map<String, Object>> sourceImages, Attributes firstImage) {
        // Shared Functional Groups Sequence (모든 프레임 공통)
        Sequence sharedSeq = seg.newSequence(Tag.SharedFunctionalGroupsSequence, 1);
        Attributes shared = new Attributes();
        
        // Pixel Measures
        Sequence pixelMeasuresSeq = shared.newSequence(Tag.PixelMeasuresSequence, 1);
        Attributes pixelMeasures = new Attributes();
        
        // PixelSpacing과 SliceThickness
        double[] pixelSpacing = firstImage.getDoubles(Tag.PixelSpacing);
        // getDoubles returns null when the tag is absent, which selects the fixed fallback.
        if (pixelSpacing != null) {
            pixelMeasures.setDouble(Tag.PixelSpacing, VR.DS, pixelSpacing);
        } else {
            // Fallback spacing of 0.5 by 0.5 when the first image has no PixelSpacing; the spacing
            // and thickness are taken from the first image and shared by all frames.
            pixelMeasures.setDouble(Tag.PixelSpacing, VR.DS, 0.5, 0.5);
        }
        
        double sliceThickness = firstImage.getDouble(Tag.SliceThickness, 1.0);
        pixelMeasures.setDouble(Tag.SliceThickness, VR.DS, sliceThickness);
        pixelMeasuresSeq.add(pixelMeasures);
        
        // Plane Orientation
        Sequence planeOrientSeq = shared.newSequence(Tag.PlaneOrientationSequence, 1);
        Attributes planeOrient = new Attributes();
        double[] orientation = firstImage.getDoubles(Tag.ImageOrientationPatient);
        if (orientation != null) {
            planeOrient.setDouble(Tag.ImageOrientationPatient, VR.DS, orientation);
        } else {
            // Fallback direction cosines: rows run along the patient x axis and columns along the
            // y axis.
            planeOrient.setDouble(Tag.ImageOrientationPatient, VR.DS, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0);
        }
        planeOrientSeq.add(planeOrient);
        
        sharedSeq.add(shared);
        
        // Per-frame Functional Groups Sequence
        Sequence perFrameSeq = seg.newSequence(Tag.PerFrameFunctionalGroupsSequence, sourceImages.size());
        
        // Builds one per-frame item for each list entry, in list order, so item i describes the
        // pixel frame at index i in createPixelData.
        for (int i = 0; i < sourceImages.size(); i++) {
            Attributes frameAttrs = new Attributes();
            Attributes srcImage = (Attributes) sourceImages.get(i).get("attributes");
            
            // Frame Content Sequence (Type 1 필수!)
            Sequence frameContentSeq = frameAttrs.newSequence(Tag.FrameContentSequence, 1);
            Attributes frameContent = new Attributes();
            // The two values follow the order of the DimensionIndexSequence items below: segment
            // number 1, then the 1-based frame position; the third frame gets (1, 3).
            frameContent.setInt(Tag.DimensionIndexValues, VR.UL, 1, i + 1);
            frameContentSeq.add(frameContent);
            
            // Segment Identification Sequence (Type 1 필수!)
            Sequence segIdSeq = frameAttrs.newSequence(Tag.SegmentIdentificationSequence, 1);
            Attributes segId = new Attributes();
            segId.setInt(Tag.ReferencedSegmentNumber, VR.US, 1);
            segIdSeq.add(segId);
            
            // Derivation Image Sequence (Type 1 필수!)
            Sequence derivSeq = frameAttrs.newSequence(Tag.DerivationImageSequence, 1);
            Attributes deriv = new Attributes();
            
            // Source Image Sequence
            Sequence srcImgSeq = deriv.newSequence(Tag.SourceImageSequence, 1);
            Attributes srcImg = new Attributes();
            // Each frame refers back to its own source instance, not to the first image.
            srcImg.setString(Tag.ReferencedSOPClassUID, VR.UI, srcImage.getString(Tag.SOPClassUID));
            srcImg.setString(Tag.ReferencedSOPInstanceUID, VR.UI, srcImage.getString(Tag.SOPInstanceUID));
            srcImgSeq.add(srcImg);
            derivSeq.add(deriv);
            
            // Plane Position (원본 이미지의 위치 정보)
            Sequence planePosSeq = frameAttrs.newSequence(Tag.PlanePositionSequence, 1);
            Attributes planePos = new Attributes();
            double[] position = srcImage.getDoubles(Tag.ImagePositionPatient);
            if (position != null) {
                planePos.setDouble(Tag.ImagePositionPatient, VR.DS, position);
            } else {
                // Without ImagePositionPatient the frame index becomes the z coordinate; for
                // example, frame 2 gets (0, 0, 2).
                planePos.setDouble(Tag.ImagePositionPatient, VR.DS, 0.0, 0.0, i);
            }
            planePosSeq.add(planePos);
            
            perFrameSeq.add(frameAttrs);
        }
        
        // Dimension Organization Sequence (0020,9221)
        Sequence dimOrgSeq = seg.newSequence(Tag.DimensionOrganizationSequence, 1);
        Attributes dimOrg = new Attributes();
        // A new organization UID is made on every call.
        dimOrg.setString(Tag.DimensionOrganizationUID, VR.UI, UIDUtils.createUID());
        dimOrgSeq.add(dimOrg);
        
        // Dimension Index Sequence (0020,9222)
        Sequence dimIdxSeq = seg.newSequence(Tag.DimensionIndexSequence, 2);
        
        // Segment Dimension
        Attributes dimIdx1 = new Attributes();
        // This item must stay first and the spatial item second, because each DimensionIndexValues
        // pair is read in this order.
        dimIdx1.setInt(Tag.DimensionIndexPointer, VR.AT, Tag.ReferencedSegmentNumber);
        dimIdx1.setInt(Tag.FunctionalGroupPointer, VR.AT, Tag.SegmentIdentificationSequence);
        dimIdxSeq.add(dimIdx1);
        
        // Spatial Dimension
        Attributes dimIdx2 = new Attributes();
        dimIdx2.setInt(Tag.DimensionIndexPointer, VR.AT, Tag.ImagePositionPatient);
        dimIdx2.setInt(Tag.FunctionalGroupPointer, VR.AT, Tag.PlanePositionSequence);
        dimIdxSeq.add(dimIdx2);
    }
    
    /**
     * Pixel Data 생성 (Grad-CAM을 byte array로 변환)
     */
    private void createPixelData(Attributes seg, List<Map<String, Object>> sourceImages, int rows, int columns) {
        // For a 512×512 image with three entries this gives 262144 bytes per frame and 786432
        // bytes in total; frame 2 starts at offset 524288.
        int pixelsPerFrame = rows * columns;
        byte[] allPixelData = new byte[pixelsPerFrame * sourceImages.size()];
        
        for (int frameIdx = 0; frameIdx < sourceImages.size(); frameIdx++) {
            Object gradcamObj = sourceImages.get(frameIdx).get("gradcam");
            // An entry without "gradcam" keeps its frame slot, and the slot stays all zero, so
            // frame offsets stay aligned with the per-frame groups.
            if (gradcamObj == null) continue;
            
            // Grad-CAM 데이터를 byte array로 변환
            byte[] frameData = convertGradCAMToBytes(gradcamObj, rows, columns);
            
            // 전체 pixel data에 복사
            int frameOffset = frameIdx * pixelsPerFrame;
            // The copy is capped at one frame, so a longer array cannot spill into the next frame.
            System.arraycopy(frameData, 0, allPixelData, frameOffset, 
                           Math.min(frameData.length, pixelsPerFrame));
        }
        
        // Stored as one uncompressed OB block, with the frames concatenated in list order.
        seg.setBytes(Tag.PixelData, VR.OB, allPixelData);
        
        log.debug("[SEG] PixelData 생성: {} bytes ({} frames)", allPixelData.length, sourceImages.size());
    }
    
    /**
     * Grad-CAM데이터를byte array로 변환
     * 
     * @param gradcamObj Grad-CAM데이터(float[][], double[][], byte[], int[][])
     * @param rows 이미지높이
     * @param columns 이미지너비
     * @return 0-255범위의byte array
     */
    private byte[] convertGradCAMToBytes(Object gradcamObj, int rows, int columns) {
        // The output is always exactly one frame in size and starts as zeros; any pixel the input
        // does not cover stays 0.
        int pixelsPerFrame = rows * columns;
        byte[] result = new byte[pixelsPerFrame];
        
        // The 2D array types are placed row by row at index r*columns+c, which keeps each value at
        // its spatial position. Rows or columns beyond the frame are dropped, and short rows leave
        // zeros.
        if (gradcamObj instanceof float[][] floatData) {
            // float[][] → byte (0.0~1.0 → 0~255), 행 단위 위치 유지
            for (int r = 0; r < Math.min(floatData.length, rows); r++) {
                for (int c = 0; c < Math.min(floatData[r].length, columns); c++) {
                    // The cast truncates toward zero: 0.5 gives 127.5, stored as 127; 1.2 gives
                    // 306, clamped to 255; negatives and NaN end as 0.
                    int value = (int)(floatData[r][c] * 255.0f);
                    result[r * columns + c] = (byte)Math.max(0, Math.min(255, value));
                }
            }
        } else if (gradcamObj instanceof double[][] doubleData) {
            // double[][] → byte (0.0~1.0 → 0~255), 행 단위 위치 유지
            for (int r = 0; r < Math.min(doubleData.length, rows); r++) {
                for (int c = 0; c < Math.min(doubleData[r].length, columns); c++) {
                    // Same scaling and clamping as the float case, done in double precision.
                    int value = (int)(doubleData[r][c] * 255.0);
                    result[r * columns + c] = (byte)Math.max(0, Math.min(255, value));
                }
            }
        } else if (gradcamObj instanceof byte[] byteData) {
            // 이미 byte array인 경우 그대로 사용
            System.arraycopy(byteData, 0, result, 0, Math.min(byteData.length, pixelsPerFrame));
        } else if (gradcamObj instanceof int[][] intData) {
            // int[][] → byte (0~255 가정), 행 단위 위치 유지
            for (int r = 0; r < Math.min(intData.length, rows); r++) {
                for (int c = 0; c < Math.min(intData[r].length, columns); c++) {
                    // Integer values are only clamped into 0–255, not scaled; 300 becomes 255 and
                    // -5 becomes 0.
                    result[r * columns + c] = (byte)Math.max(0, Math.min(255, intData[r][c]));
                }
            }
        } else {
            // Any other type produces an all-zero frame, and the conversion continues.
            log.warn("[SEG] 알 수 없는 Grad-CAM 데이터 타입: {}", gradcamObj.getClass().getName());
        }
        
        return result;
    }
}
