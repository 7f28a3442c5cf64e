package elbelor.dicom.seg;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
 * Polygon 데이터를 표준 DICOM Segmentation Object (SEG)로 변환
 * Binary SEG 형식 (BINARY)
 *
 * 요구사항:
 * - Binary SEG (BINARY) 변환
 * - StudyInstanceUID 유지
 * - ContentLabel에 MPVIEW_SEG 연계키 삽입
 * - SeriesDescription: "MP VIEW AI Segmentation"
 */
public class PolygonToSEGConverter {
    private static final Logger log = LoggerFactory.getLogger(PolygonToSEGConverter.class);

    private static final String SEG_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.66.4"; // Segmentation Storage
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss");

    // Segment color (CIELab values in 0-65535 range) - Lesion mask: 전체 톤 다운
    private static final int[] DEFAULT_SEGMENT_COLOR = {50000, 40000, 40000}; // Red-ish

    /**
     * Polygon 데이터를 DICOM SEG로 변환 (Binary SEG)
     *
     * @param sourceImages Source DICOM 이미지들의 속성과 polygon 데이터
     * @param segmentLabel 세그먼트 레이블 (예: "Breast Lesion")
     * @param algorithmName AI 알고리즘 이름
     * @return DICOM SEG Attributes
     */
    public Attributes convert(List<Map<String, Object>> sourceImages, String segmentLabel, String algorithmName) {
        if (sourceImages == null || sourceImages.isEmpty()) {
            throw new IllegalArgumentException("sourceImages cannot be null or empty");
        }

        log.info("[SEG] 이미지 {} 개를 Binary SEG로 변환", sourceImages.size());

        // 첫 번째 이미지로부터 Patient/Study 정보 추출
        Attributes firstImage = (Attributes) sourceImages.get(0).get("attributes");
        if (firstImage == null) {
            throw new IllegalArgumentException("First source image attributes cannot be null");
        }

        // The size comes from the first image only; every frame is rasterized and packed at this
        // size, and 512 is used when the tag is absent.
        int rows = firstImage.getInt(Tag.Rows, 512);
        int columns = firstImage.getInt(Tag.Columns, 512);

        // SEG Attributes 생성
        Attributes seg = new Attributes();

        // 0. Patient/Study 기본 정보 복사
        copyPatientStudyInfo(firstImage, seg);

        // 1. SOP Common Module
        setupSEGBasicInfo(seg, rows, columns, sourceImages.size());

        // 2. Segmentation Image Module
        createSegmentSequence(seg, segmentLabel, algorithmName);

        // 3. Functional Groups Sequence (프레임별 정보)
        createFunctionalGroups(seg, sourceImages, firstImage);

        // 4. Pixel Data (Binary SEG - BINARY)
        createPixelData(seg, sourceImages, rows, columns);

        log.info("[SEG] Binary SEG 생성 완료: SOP Instance UID={}", seg.getString(Tag.SOPInstanceUID));
        return seg;
    }

    /**
     * Patient/Study 기본 정보를 Source에서 복사
     */
    private void copyPatientStudyInfo(Attributes source, Attributes target) {
        // Patient 정보
        target.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        target.setString(Tag.PatientName, VR.PN, source.getString(Tag.PatientName, ""));
        target.setString(Tag.PatientID, VR.LO, source.getString(Tag.PatientID, ""));
        target.setString(Tag.PatientBirthDate, VR.DA, source.getString(Tag.PatientBirthDate, ""));
        target.setString(Tag.PatientSex, VR.CS, source.getString(Tag.PatientSex, ""));

        // Study 정보 - StudyInstanceUID 유지 (중요!)
        target.setString(Tag.StudyInstanceUID, VR.UI, source.getString(Tag.StudyInstanceUID));
        target.setString(Tag.StudyDate, VR.DA, source.getString(Tag.StudyDate, ""));
        target.setString(Tag.StudyTime, VR.TM, source.getString(Tag.StudyTime, ""));
        target.setString(Tag.AccessionNumber, VR.SH, source.getString(Tag.AccessionNumber, ""));
        target.setString(Tag.ReferringPhysicianName, VR.PN, source.getString(Tag.ReferringPhysicianName, ""));
        target.setString(Tag.StudyID, VR.SH, source.getString(Tag.StudyID, ""));
    }

    private void setupSEGBasicInfo(Attributes seg, int rows, int columns, int numFrames) {
        // One timestamp feeds both creation date and time so the two cannot straddle midnight.
        LocalDateTime now = LocalDateTime.now();

        // SOP Common
        seg.setString(Tag.SOPClassUID, VR.UI, SEG_SOP_CLASS);
        // Fresh UIDs on every call, so each conversion yields a new instance in a new series while
        // the StudyInstanceUID stays the source's.
        seg.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());

        // Series 정보 - SeriesInstanceUID 새로 생성 (원본 시리즈와 구분)
        seg.setString(Tag.Modality, VR.CS, "SEG");
        seg.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        seg.setString(Tag.SeriesNumber, VR.IS, "9999");
        seg.setString(Tag.SeriesDescription, VR.LO, "MP VIEW AI Segmentation");  // 요구사항
        seg.setString(Tag.Manufacturer, VR.LO, "Acme Imaging");
        seg.setString(Tag.ManufacturerModelName, VR.LO, "MP VIEW");
        seg.setString(Tag.SoftwareVersions, VR.LO, "3.7.0");

        // Instance
        seg.setString(Tag.InstanceNumber, VR.IS, "1");

        // Image Pixel
        seg.setInt(Tag.Rows, VR.US, new int[]{rows});
        seg.setInt(Tag.Columns, VR.US, new int[]{columns});
        seg.setInt(Tag.SamplesPerPixel, VR.US, new int[]{1});
        seg.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        // One bit per pixel matches the packing in createPixelData; HighBit 0 follows from
        // BitsStored 1.
        seg.setInt(Tag.BitsAllocated, VR.US, new int[]{1}); // Binary
        seg.setInt(Tag.BitsStored, VR.US, new int[]{1});
        seg.setInt(Tag.HighBit, VR.US, new int[]{0});
        seg.setInt(Tag.PixelRepresentation, VR.US, new int[]{0});

        // Number of Frames
        seg.setInt(Tag.NumberOfFrames, VR.IS, new int[]{numFrames});

        // Lossy Image Compression - 무손실
        seg.setString(Tag.LossyImageCompression, VR.CS, "00");

        // Segmentation Type - BINARY (요구사항)
        seg.setString(Tag.SegmentationType, VR.CS, "BINARY");

        // Content Label - MPVIEW_SEG
        seg.setString(Tag.ContentCreatorName, VR.PN, "MP VIEW");
        seg.setString(Tag.ContentLabel, VR.CS, "MPVIEW_SEG");
        seg.setString(Tag.ContentDescription, VR.LO, "AI Lesion Segmentation");

        // Instance Creation
        seg.setString(Tag.InstanceCreationDate, VR.DA, now.format(DATE_FORMATTER));
        seg.setString(Tag.InstanceCreationTime, VR.TM, now.format(TIME_FORMATTER));
    }

    private void createSegmentSequence(Attributes seg, String segmentLabel, String algorithmName) {
        Sequence segmentSeq = seg.newSequence(Tag.SegmentSequence, 1);

        Attributes segment = new Attributes();
        segment.setInt(Tag.SegmentNumber, VR.US, new int[]{1});
        segment.setString(Tag.SegmentLabel, VR.LO, segmentLabel != null ? segmentLabel : "AI Lesion");
        segment.setString(Tag.SegmentDescription, VR.ST, "AI detected lesion");
        segment.setString(Tag.SegmentAlgorithmType, VR.CS, "AUTOMATIC");
        segment.setString(Tag.SegmentAlgorithmName, VR.LO, algorithmName != null ? algorithmName : "MP VIEW AI");
        segment.setInt(Tag.RecommendedDisplayCIELabValue, VR.US, DEFAULT_SEGMENT_COLOR);

        // Anatomic Region (Breast)
        Sequence anatomicSeq = segment.newSequence(Tag.AnatomicRegionSequence, 1);
        Attributes anatomic = new Attributes();
        anatomic.setString(Tag.CodeValue, VR.SH, "T-04000");
        anatomic.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        anatomic.setString(Tag.CodeMeaning, VR.LO, "Breast");
        anatomicSeq.add(anatomic);

        // Segmented Property Category (Tissue)
        Sequence categorySeq = segment.newSequence(Tag.SegmentedPropertyCategoryCodeSequence, 1);
        Attributes category = new Attributes();
        category.setString(Tag.CodeValue, VR.SH, "T-D0050");
        category.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        category.setString(Tag.CodeMeaning, VR.LO, "Tissue");
        categorySeq.add(category);

        // Segmented Property Type (Mass)
        Sequence typeSeq = segment.newSequence(Tag.SegmentedPropertyTypeCodeSequence, 1);
        Attributes type = new Attributes();
        type.setString(Tag.CodeValue, VR.SH, "M-03010");
        type.setString(Tag.CodingSchemeDesignator, VR.SH, "SRT");
        type.setString(Tag.CodeMeaning, VR.LO, "Mass");
        typeSeq.add(type);

        segmentSeq.add(segment);
    }

    private void createFunctionalGroups(Attributes seg, List<Map<String, Object>> sourceImages, Attributes firstImage) {
        // Shared Functional Groups
        Sequence sharedSeq = seg.newSequence(Tag.SharedFunctionalGroupsSequence, 1);
        Attributes shared = new Attributes();

        // Pixel Measures
        Sequence pixelMeasuresSeq = shared.newSequence(Tag.PixelMeasuresSequence, 1);
        Attributes pixelMeasures = new Attributes();
        double[] spacing = firstImage.getDoubles(Tag.PixelSpacing);
        if (spacing != null) {
            pixelMeasures.setDouble(Tag.PixelSpacing, VR.DS, spacing);
        } else {
            pixelMeasures.setDouble(Tag.PixelSpacing, VR.DS, 0.5, 0.5);
        }
        double thickness = firstImage.getDouble(Tag.SliceThickness, 1.0);
        pixelMeasures.setDouble(Tag.SliceThickness, VR.DS, thickness);
        pixelMeasuresSeq.add(pixelMeasures);

        // Plane Orientation
        Sequence planeOrientSeq = shared.newSequence(Tag.PlaneOrientationSequence, 1);
        Attributes planeOrient = new Attributes();
        double[] orientation = firstImage.getDoubles(Tag.ImageOrientationPatient);
        if (orientation != null) {
            planeOrient.setDouble(Tag.ImageOrientationPatient, VR.DS, orientation);
        } else {
            planeOrient.setDouble(Tag.ImageOrientationPatient, VR.DS, 1, 0, 0, 0, 1, 0);
        }
        planeOrientSeq.add(planeOrient);

        sharedSeq.add(shared);

        // Per-frame Functional Groups
        Sequence perFrameSeq = seg.newSequence(Tag.PerFrameFunctionalGroupsSequence, sourceImages.size());

        for (int i = 0; i < sourceImages.size(); i++) {
            Attributes frameAttrs = new Attributes();

            // Get source image
            Attributes srcImage = (Attributes) sourceImages.get(i).get("attributes");

            // Frame Content Sequence
            Sequence frameContentSeq = frameAttrs.newSequence(Tag.FrameContentSequence, 1);
            Attributes frameContent = new Attributes();
            // The first value is the segment number (always 1) and the second is the 1-based frame
            // position in sourceImages order; this order must match the two Dimension Index items
            // added below.
            frameContent.setInt(Tag.DimensionIndexValues, VR.UL, new int[]{1, i + 1});
            frameContentSeq.add(frameContent);

            // Segment Identification Sequence
            Sequence segIdSeq = frameAttrs.newSequence(Tag.SegmentIdentificationSequence, 1);
            Attributes segId = new Attributes();
            // Every frame refers to segment 1, the only item in SegmentSequence.
            segId.setInt(Tag.ReferencedSegmentNumber, VR.US, new int[]{1});
            segIdSeq.add(segId);

            // Derivation Image Sequence
            Sequence derivSeq = frameAttrs.newSequence(Tag.DerivationImageSequence, 1);
            Attributes deriv = new Attributes();
            Sequence srcImgSeq = deriv.newSequence(Tag.SourceImageSequence, 1);
            Attributes srcImg = new Attributes();
            srcImg.setString(Tag.ReferencedSOPClassUID, VR.UI, srcImage.getString(Tag.SOPClassUID));
            srcImg.setString(Tag.ReferencedSOPInstanceUID, VR.UI, srcImage.getString(Tag.SOPInstanceUID));
            srcImgSeq.add(srcImg);
            derivSeq.add(deriv);

            // Plane Position
            Sequence planePosSeq = frameAttrs.newSequence(Tag.PlanePositionSequence, 1);
            Attributes planePos = new Attributes();
            double[] position = srcImage.getDoubles(Tag.ImagePositionPatient);
            if (position != null) {
                planePos.setDouble(Tag.ImagePositionPatient, VR.DS, position);
            } else {
                // Without a position, the frame index is used as z, e.g. frame 3 gets (0, 0, 3).
                planePos.setDouble(Tag.ImagePositionPatient, VR.DS, 0, 0, i);
            }
            planePosSeq.add(planePos);

            perFrameSeq.add(frameAttrs);
        }

        // Dimension Organization
        Sequence dimOrgSeq = seg.newSequence(Tag.DimensionOrganizationSequence, 1);
        Attributes dimOrg = new Attributes();
        dimOrg.setString(Tag.DimensionOrganizationUID, VR.UI, UIDUtils.createUID());
        dimOrgSeq.add(dimOrg);

        // Dimension Index Sequence
        Sequence dimIdxSeq = seg.newSequence(Tag.DimensionIndexSequence, 2);

        // The order of these items gives each DimensionIndexValues entry its meaning; reordering
        // them means swapping the values set per frame.
        Attributes dimIdx1 = new Attributes();
        dimIdx1.setInt(Tag.DimensionIndexPointer, VR.AT, new int[]{Tag.ReferencedSegmentNumber});
        dimIdx1.setInt(Tag.FunctionalGroupPointer, VR.AT, new int[]{Tag.SegmentIdentificationSequence});
        dimIdxSeq.add(dimIdx1);

        Attributes dimIdx2 = new Attributes();
        dimIdx2.setInt(Tag.DimensionIndexPointer, VR.AT, new int[]{Tag.ImagePositionPatient});
        dimIdx2.setInt(Tag.FunctionalGroupPointer, VR.AT, new int[]{Tag.PlanePositionSequence});
        dimIdxSeq.add(dimIdx2);
    }

    /**
     * Pixel Data 생성 (Binary SEG - BINARY)
     * Polygon 좌표를 nested List 형태 [[x1,y1,x2,y2,...], [x1,y1,...]]로 받음
     */
    private void createPixelData(Attributes seg, List<Map<String, Object>> sourceImages, int rows, int columns) {
        // Binary SEG: 1 bit per pixel, packed into bytes
        int pixelsPerFrame = rows * columns;
        // Rounds up so a partial last byte still fits, e.g. 512 x 512 gives 32768 bytes and 3 x 3
        // gives 2; frames are packed back to back, so a frame may start mid-byte.
        int bytesPerFrame = (pixelsPerFrame + 7) / 8; // 8 pixels per byte
        // Starts zeroed, so any frame or pixel not set below reads as background.
        byte[] allPixelData = new byte[(pixelsPerFrame * sourceImages.size() + 7) / 8];

        for (int frameIdx = 0; frameIdx < sourceImages.size(); frameIdx++) {
            Object polygonsObj = sourceImages.get(frameIdx).get("polygons");

            // A frame whose "polygons" entry is missing or not a List stays all zero but keeps its
            // slot, so pixel frames stay aligned with the per-frame functional groups.
            if (polygonsObj instanceof List<?>) {
                // Unchecked cast: each element must itself be a List of Double; other numeric
                // types fail when rasterizePolygon unboxes them.
                List<List<Double>> polygons = (List<List<Double>>) polygonsObj;

                // Create mask for this frame (1 byte per pixel)
                byte[] frameMask = new byte[pixelsPerFrame];

                for (List<Double> polygon : polygons) {
                    rasterizePolygon(polygon, frameMask, rows, columns);
                }

                // Pack bits into bytes and copy to allPixelData
                int frameOffset = frameIdx * pixelsPerFrame;
                for (int i = 0; i < pixelsPerFrame; i++) {
                    if (frameMask[i] != 0) {
                        int byteIdx = (frameOffset + i) / 8;
                        int bitIdx = (frameOffset + i) % 8;
                        // Bits are packed least significant first across all frames: overall pixel
                        // p goes to bit p % 8 of byte p / 8, e.g. pixel 9 sets 0x02 in the second byte.
                        allPixelData[byteIdx] |= (1 << bitIdx);
                    }
                }
            }
        }

        seg.setBytes(Tag.PixelData, VR.OB, allPixelData);
        log.debug("[SEG] PixelData 생성: {} bytes ({} frames)", allPixelData.length, sourceImages.size());
    }

    /**
     * Polygon 좌표를 마스크에 rasterize
     * polygon은 [x1, y1, x2, y2, ...] 형태의 flat 배열
     */
    private void rasterizePolygon(List<Double> polygon, byte[] mask, int rows, int columns) {
        // Fewer than six values (three points) draws nothing; with an odd count the last value is
        // ignored.
        if (polygon == null || polygon.size() < 6) return; // 최소 3개 점 필요

        int numPoints = polygon.size() / 2;
        double[] polyX = new double[numPoints];
        double[] polyY = new double[numPoints];

        for (int i = 0; i < numPoints; i++) {
            polyX[i] = polygon.get(i * 2);
            polyY[i] = polygon.get(i * 2 + 1);
        }

        // Find bounding box
        double minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE;
        for (double y : polyY) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        // Scanlines are clamped to 0..rows-1; the casts truncate toward zero.
        int startY = Math.max(0, (int) minY);
        int endY = Math.min(rows - 1, (int) maxY);

        // Scanline polygon fill algorithm
        List<Double> nodeX = new ArrayList<>();

        // Each pixel row is sampled at its integer y coordinate.
        for (int y = startY; y <= endY; y++) {
            nodeX.clear();

            // Find nodes (intersections with polygon edges)
            int j = numPoints - 1;
            for (int i = 0; i < numPoints; i++) {
                // An edge counts only when one end has y less than the scanline and the other has
                // y at least the scanline, so a vertex on the scanline is counted once and
                // horizontal edges never are, which also keeps the divisor on the next line
                // nonzero.
                if ((polyY[i] < y && polyY[j] >= y) || (polyY[j] < y && polyY[i] >= y)) {
                    // Linear interpolation of the edge's x at row y, e.g. the edge (0,0)-(10,10)
                    // at y = 5 gives x = 5.
                    double x = polyX[i] + (y - polyY[i]) / (polyY[j] - polyY[i]) * (polyX[j] - polyX[i]);
                    nodeX.add(x);
                }
                j = i;
            }

            // Sort nodes
            nodeX.sort(Double::compare);

            // Fill between pairs
            for (int i = 0; i < nodeX.size() - 1; i += 2) {
                // Sorted nodes are filled in pairs (even-odd rule) and an unpaired last node is
                // skipped. ceil on the left node and floor on the right fill only the whole pixel
                // columns inside the span, e.g. nodes 2.3 and 7.8 fill x = 3..7; both ends are
                // clamped to the image width.
                int startX = Math.max(0, (int) Math.ceil(nodeX.get(i)));
                int endX = Math.min(columns - 1, (int) Math.floor(nodeX.get(i + 1)));

                for (int x = startX; x <= endX; x++) {
                    // Row-major index into this frame's one-byte-per-pixel mask.
                    int idx = y * columns + x;
                    if (idx >= 0 && idx < mask.length) {
                        mask[idx] = 1;
                    }
                }
            }
        }
    }
}
