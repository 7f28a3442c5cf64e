/*
 * Builds a ParametricMap from a DICOM dataset read with dcm4che. The file-based load reads the
 * whole dataset and delegates to the attribute-based load, which copies top-level metadata and
 * image geometry. It then runs fixed steps in order: the top-level Real World Value Mapping,
 * referenced series, shared functional groups, per-frame functional groups and finally pixel data.
 * The order matters because later steps overwrite values set earlier: a shared mapping replaces
 * the top-level rescale, and float or double pixel conversion replaces rescale and window values
 * again. Static helpers test the SOP class from file meta information alone, without reading the
 * dataset.
 */
package elbelor.dicom.pmap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parametric Map DICOM 파일 로더
 * Enhanced PMAP 형식 지원
 */
public class ParametricMapLoader {

    private static final Logger log = LoggerFactory.getLogger(ParametricMapLoader.class);
    
    /** FloatPixelData 태그 (7FE0,0008) */
    private static final int TAG_FLOAT_PIXEL_DATA = 0x7FE00008;
    
    /** DoubleFloatPixelData 태그 (7FE0,0009) */
    private static final int TAG_DOUBLE_FLOAT_PIXEL_DATA = 0x7FE00009;

    /**
     * DICOM 파일에서 Parametric Map 로드
     */
    public ParametricMap load(File file) throws IOException {
        // A missing file is reported as IOException, and the message shows "null" when no File was
        // given.
        if (file == null || !file.exists()) {
            throw new IOException("File does not exist: " + (file != null ? file.getPath() : "null"));
        }

        log.debug("[PMAP] Parametric Map 파일 로드: {}", file.getName());

        // try-with-resources closes the stream even if parsing throws; readDataset reads the full
        // dataset, pixel data included, into memory.
        try (DicomInputStream dis = new DicomInputStream(file)) {
            Attributes attrs = dis.readDataset();
            ParametricMap pmap = load(attrs);
            // The absolute path is recorded only on this route; loading from Attributes leaves it
            // unset.
            pmap.setFilePath(file.getAbsolutePath());
            return pmap;
        }
    }

    /**
     * DICOM Attributes에서 Parametric Map 로드
     */
    public ParametricMap load(Attributes attrs) {
        // A null dataset is rejected with an unchecked exception rather than an IOException.
        if (attrs == null) {
            throw new IllegalArgumentException("Attributes cannot be null");
        }

        ParametricMap pmap = new ParametricMap();

        // 기본 DICOM 메타데이터
        pmap.setSopInstanceUID(attrs.getString(Tag.SOPInstanceUID));
        // getString yields null for absent attributes, and that null is passed straight to the
        // setters.
        pmap.setSeriesInstanceUID(attrs.getString(Tag.SeriesInstanceUID));
        pmap.setStudyInstanceUID(attrs.getString(Tag.StudyInstanceUID));
        pmap.setSeriesDescription(attrs.getString(Tag.SeriesDescription));
        pmap.setContentLabel(attrs.getString(Tag.ContentLabel));
        pmap.setContentCreatorName(attrs.getString(Tag.ContentCreatorName));
        pmap.setInstitutionName(attrs.getString(Tag.InstitutionName));

        // 이미지 속성
        pmap.setRows(attrs.getInt(Tag.Rows, 0));
        // Columns defaults to 0 like Rows, and NumberOfFrames defaults to 1, so a file without
        // that attribute counts as a single frame.
        pmap.setColumns(attrs.getInt(Tag.Columns, 0));
        pmap.setNumberOfFrames(attrs.getInt(Tag.NumberOfFrames, 1));
        
        // BitsAllocated, BitsStored, HighBit, PixelRepresentation
        pmap.setBitsAllocated(attrs.getInt(Tag.BitsAllocated, 16));
        // Defaults describe a 16-bit unsigned layout; loadPixelData replaces them with 8-bit
        // values when it converts float or double data.
        pmap.setBitsStored(attrs.getInt(Tag.BitsStored, 16));
        pmap.setHighBit(attrs.getInt(Tag.HighBit, 15));
        pmap.setPixelRepresentation(attrs.getInt(Tag.PixelRepresentation, 0));

        // Pixel Spacing
        double[] pixelSpacing = attrs.getDoubles(Tag.PixelSpacing);
        // Spacing is kept only with at least two values (row and column); otherwise the map keeps
        // its existing value. Shared functional groups may replace it later.
        if (pixelSpacing != null && pixelSpacing.length >= 2) {
            pmap.setPixelSpacing(pixelSpacing);
        }
        // Absent thickness becomes 0.0; the shared Pixel Measures step replaces it only with a
        // positive value.
        pmap.setSliceThickness(attrs.getDouble(Tag.SliceThickness, 0.0));

        // Window/Level
        pmap.setWindowCenter(attrs.getDouble(Tag.WindowCenter, 0.0));
        // Window values default to 0.0 and are overwritten whenever float or double pixel data is
        // converted.
        pmap.setWindowWidth(attrs.getDouble(Tag.WindowWidth, 0.0));

        // Rescale
        pmap.setRescaleIntercept(attrs.getDouble(Tag.RescaleIntercept, 0.0));
        // Identity rescale defaults. They may be replaced first by the top-level mapping, then by
        // the shared mapping, then by float conversion.
        pmap.setRescaleSlope(attrs.getDouble(Tag.RescaleSlope, 1.0));

        // Real World Value Mapping Sequence 파싱
        parseRealWorldValueMapping(attrs, pmap);

        // Referenced Series Sequence
        parseReferencedSeriesSequence(attrs, pmap);

        // Shared Functional Groups Sequence
        parseSharedFunctionalGroups(attrs, pmap);

        // Per-frame Functional Groups
        parsePerFrameFunctionalGroups(attrs, pmap);

        // 픽셀 데이터 로드
        loadPixelData(attrs, pmap);

        log.info("[PMAP] Parametric Map 로드 완료: {} 프레임, {}x{}, quantity={}",
            pmap.getNumberOfFrames(), pmap.getColumns(), pmap.getRows(),
            pmap.getQuantityName());

        return pmap;
    }

    /**
     * RealWorldValueMappingSequence 파싱
     */
    private void parseRealWorldValueMapping(Attributes attrs, ParametricMap pmap) {
        // Only the first mapping item is read; any further items are ignored.
        Sequence rwvmSeq = attrs.getSequence(Tag.RealWorldValueMappingSequence);
        if (rwvmSeq == null || rwvmSeq.isEmpty()) {
            return;
        }

        Attributes rwvm = rwvmSeq.get(0);

        // 단위
        Sequence unitsSeq = rwvm.getSequence(Tag.MeasurementUnitsCodeSequence);
        // The unit is the CodeMeaning of the first units code, set unconditionally here even when
        // that value is null.
        if (unitsSeq != null && !unitsSeq.isEmpty()) {
            Attributes units = unitsSeq.get(0);
            String codeMeaning = units.getString(Tag.CodeMeaning);
            pmap.setQuantityUnit(codeMeaning);
        }

        // 측정량 이름: QuantityDefinitionSequence
        Sequence qdefSeq = rwvm.getSequence(Tag.QuantityDefinitionSequence);
        if (qdefSeq != null && !qdefSeq.isEmpty()) {
            Attributes qdef = qdefSeq.get(0);
            // The quantity name sits two sequences deep: first quantity definition, then its first
            // concept name code.
            Sequence cncsSeq = qdef.getSequence(Tag.ConceptNameCodeSequence);
            if (cncsSeq != null && !cncsSeq.isEmpty()) {
                String codeMeaning = cncsSeq.get(0).getString(Tag.CodeMeaning);
                pmap.setQuantityName(codeMeaning);
            }
        }

        // 스케일 및 오프셋
        double intercept = rwvm.getDouble(Tag.RealWorldValueIntercept, 0.0);
        double slope = rwvm.getDouble(Tag.RealWorldValueSlope, 1.0);
        // A zero slope is treated as no usable mapping: both values are skipped, so the rescale
        // values from the top-level Rescale attributes stay. For example, slope 2.5 with intercept
        // -10 replaces the defaults 1 and 0.
        if (slope != 0) {
            pmap.setRescaleIntercept(intercept);
            pmap.setRescaleSlope(slope);
        }
    }

    /**
     * ReferencedSeriesSequence 파싱
     */
    private void parseReferencedSeriesSequence(Attributes attrs, ParametricMap pmap) {
        Sequence refSeriesSeq = attrs.getSequence(Tag.ReferencedSeriesSequence);
        // Only null is checked; an empty sequence loops zero times and the count logged is 0.
        if (refSeriesSeq == null) {
            return;
        }

        // UIDs from every referenced series are collected into one flat list on the map, with no
        // record of which series each came from.
        for (Attributes refSeries : refSeriesSeq) {
            // 이 시리즈의 인스턴스들 참조
            Sequence refInstanceSeq = refSeries.getSequence(Tag.ReferencedInstanceSequence);
            if (refInstanceSeq == null) {
                continue;
            }

            for (Attributes refInstance : refInstanceSeq) {
                String refSopUID = refInstance.getString(Tag.ReferencedSOPInstanceUID);
                // Instance items without a ReferencedSOPInstanceUID are skipped silently.
                if (refSopUID != null) {
                    pmap.addReferencedSOPInstanceUID(refSopUID);
                }
            }
        }

        log.debug("[PMAP] 참조 이미지: {} 개", pmap.getReferencedSOPInstanceUIDs().size());
    }

    /**
     * SharedFunctionalGroupsSequence 파싱
     */
    private void parseSharedFunctionalGroups(Attributes attrs, ParametricMap pmap) {
        Sequence sharedSeq = attrs.getSequence(Tag.SharedFunctionalGroupsSequence);
        if (sharedSeq == null || sharedSeq.isEmpty()) {
            return;
        }

        // Only the first shared item is consulted.
        Attributes shared = sharedSeq.get(0);

        // Pixel Measures
        Sequence pixelMeasuresSeq = shared.getSequence(Tag.PixelMeasuresSequence);
        if (pixelMeasuresSeq != null && !pixelMeasuresSeq.isEmpty()) {
            Attributes pm = pixelMeasuresSeq.get(0);
            double[] ps = pm.getDoubles(Tag.PixelSpacing);
            // A valid shared spacing overrides the top-level PixelSpacing.
            if (ps != null && ps.length >= 2) {
                pmap.setPixelSpacing(ps);
            }
            double st = pm.getDouble(Tag.SliceThickness, 0.0);
            // Zero or missing thickness here keeps the top-level value.
            if (st > 0) {
                pmap.setSliceThickness(st);
            }
        }

        // Real World Value Mapping (Shared)
        Sequence rwvmSeq = shared.getSequence(Tag.RealWorldValueMappingSequence);
        if (rwvmSeq != null && !rwvmSeq.isEmpty()) {
            // The item parser fills the unit only if none is set yet, but it still overrides
            // rescale whenever its slope is non-zero.
            parseRealWorldValueMappingItem(rwvmSeq.get(0), pmap);
        }
    }

    /**
     * PerFrameFunctionalGroupsSequence 파싱
     */
    private void parsePerFrameFunctionalGroups(Attributes attrs, ParametricMap pmap) {
        Sequence perFrameSeq = attrs.getSequence(Tag.PerFrameFunctionalGroupsSequence);
        if (perFrameSeq == null) {
            return;
        }

        // The frame index is the zero-based position of the item in this sequence.
        for (int i = 0; i < perFrameSeq.size(); i++) {
            Attributes frame = perFrameSeq.get(i);
            ParametricMap.ParametricMapFrame pmFrame = new ParametricMap.ParametricMapFrame();
            pmFrame.setFrameIndex(i);

            String refSopUID = null;
            // Referenced frame numbers default to 1, since DICOM frame numbers count from 1.
            int refFrameNum = 1;
            
            // Derivation Image Sequence
            Sequence derivSeq = frame.getSequence(Tag.DerivationImageSequence);
            // The source reference is looked for in three places, and the first UID found wins:
            // derivation source image, then frame content, then referenced image.
            if (derivSeq != null && !derivSeq.isEmpty()) {
                Attributes deriv = derivSeq.get(0);
                Sequence srcImgSeq = deriv.getSequence(Tag.SourceImageSequence);
                if (srcImgSeq != null && !srcImgSeq.isEmpty()) {
                    Attributes srcImg = srcImgSeq.get(0);
                    refSopUID = srcImg.getString(Tag.ReferencedSOPInstanceUID);
                    refFrameNum = srcImg.getInt(Tag.ReferencedFrameNumber, 1);
                }
            }
            
            // Frame Content Sequence
            if (refSopUID == null) {
                // This path reads only a UID. refFrameNum stays 1, or keeps a number taken from a
                // source image item that had no UID.
                Sequence fcSeq = frame.getSequence(Tag.FrameContentSequence);
                if (fcSeq != null && !fcSeq.isEmpty()) {
                    Attributes fc = fcSeq.get(0);
                    refSopUID = fc.getString(Tag.ReferencedSOPInstanceUID);
                    
                    if (refSopUID == null) {
                        // Dimension index values are only traced and play no part in the mapping.
                        int[] dimValues = fc.getInts(Tag.DimensionIndexValues);
                        if (dimValues != null && dimValues.length > 0) {
                            log.trace("[PMAP] Frame {}: DimensionIndexValues={}", i, Arrays.toString(dimValues));
                        }
                    }
                }
            }
            
            // Referenced Image Sequence
            if (refSopUID == null) {
                Sequence refImgSeq = frame.getSequence(Tag.ReferencedImageSequence);
                if (refImgSeq != null && !refImgSeq.isEmpty()) {
                    Attributes refImg = refImgSeq.get(0);
                    refSopUID = refImg.getString(Tag.ReferencedSOPInstanceUID);
                    refFrameNum = refImg.getInt(Tag.ReferencedFrameNumber, 1);
                }
            }
            
            // Only frames with a UID get a SOP-to-frame entry; frames without one are still added,
            // just unmapped.
            if (refSopUID != null) {
                pmFrame.setReferencedSOPInstanceUID(refSopUID);
                pmFrame.setReferencedFrameNumber(refFrameNum);
                pmap.addSopToFrameMapping(refSopUID, i);
            }

            // Frame Content Sequence - 추가 정보
            Sequence frameContentSeq = frame.getSequence(Tag.FrameContentSequence);
            if (frameContentSeq != null && !frameContentSeq.isEmpty()) {
                // StackID, InStackPositionNumber 등 파싱 가능
            }

            // Plane Position Sequence
            Sequence planePositionSeq = frame.getSequence(Tag.PlanePositionSequence);
            if (planePositionSeq != null && !planePositionSeq.isEmpty()) {
                Attributes pp = planePositionSeq.get(0);
                double[] ipp = pp.getDoubles(Tag.ImagePositionPatient);
                // Image position is stored as read, with no length check.
                if (ipp != null) {
                    pmFrame.setImagePositionPatient(ipp);
                }
            }

            // Real World Value Mapping (Per-frame)
            Sequence rwvmSeq = frame.getSequence(Tag.RealWorldValueMappingSequence);
            // Per-frame mapping is stored on the frame only and leaves the map-level rescale
            // alone. A zero slope is stored here as is, unlike at map level.
            if (rwvmSeq != null && !rwvmSeq.isEmpty()) {
                Attributes rwvm = rwvmSeq.get(0);
                pmFrame.setRealWorldValueIntercept(rwvm.getDouble(Tag.RealWorldValueIntercept, 0.0));
                pmFrame.setRealWorldValueSlope(rwvm.getDouble(Tag.RealWorldValueSlope, 1.0));
                
                Sequence unitsSeq = rwvm.getSequence(Tag.MeasurementUnitsCodeSequence);
                if (unitsSeq != null && !unitsSeq.isEmpty()) {
                    pmFrame.setRealWorldValueUnit(unitsSeq.get(0).getString(Tag.CodeMeaning));
                }
            }

            // Every per-frame item yields a frame, even one with no references or position.
            pmap.addFrame(pmFrame);
        }

        log.debug("[PMAP] {} 프레임 파싱 완료", pmap.getFrames().size());
    }

    /**
     * Real World Value Mapping Item 파싱
     */
    private void parseRealWorldValueMappingItem(Attributes rwvm, ParametricMap pmap) {
        Sequence unitsSeq = rwvm.getSequence(Tag.MeasurementUnitsCodeSequence);
        if (unitsSeq != null && !unitsSeq.isEmpty()) {
            String codeMeaning = unitsSeq.get(0).getString(Tag.CodeMeaning);
            // A unit already set from the top-level mapping wins; a null top-level unit lets the
            // shared unit fill in.
            if (pmap.getQuantityUnit() == null) {
                pmap.setQuantityUnit(codeMeaning);
            }
        }

        double intercept = rwvm.getDouble(Tag.RealWorldValueIntercept, 0.0);
        double slope = rwvm.getDouble(Tag.RealWorldValueSlope, 1.0);
        // Same zero-slope rule as the top-level mapping. Because this runs later, a non-zero
        // shared slope overrides the top-level rescale.
        if (slope != 0) {
            pmap.setRescaleIntercept(intercept);
            pmap.setRescaleSlope(slope);
        }
    }

    /**
     * 파일이 Parametric Map 형식인지 확인
     */
    public static boolean isParametricMap(File file) {
        // A missing or null file answers false rather than throwing.
        if (file == null || !file.exists()) {
            return false;
        }

        try (DicomInputStream dis = new DicomInputStream(file)) {
            // Only the file meta information is read, so the check is cheap. A null result is
            // treated as not a parametric map.
            Attributes attrs = dis.readFileMetaInformation();
            String sopClassUID = attrs != null ? attrs.getString(Tag.MediaStorageSOPClassUID) : null;
            return isParametricMapSopClass(sopClassUID);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * SOP Class UID가 Parametric Map인지 확인
     */
    public static boolean isParametricMapSopClass(String sopClassUID) {
        if (sopClassUID == null) {
            return false;
        }
        // Accepts the library constant or the literal UID string; any other value gives false.
        return UID.ParametricMapStorage.equals(sopClassUID)
            || "1.2.840.10008.5.1.4.1.1.67".equals(sopClassUID);
    }
    
    /**
     * 픽셀 데이터 로드
     * PixelData, FloatPixelData 또는 DoubleFloatPixelData에서 데이터를 로드
     */
    private void loadPixelData(Attributes attrs, ParametricMap pmap) {
        // Sources are tried in a fixed priority: PixelData, then float, then double, and the first
        // non-empty one wins. A read error is only logged, so load still returns a map without
        // pixels.
        try {
            // 먼저 일반 PixelData 태그 확인
            byte[] pixelData = attrs.getBytes(Tag.PixelData);
            // Native pixel data is stored unchanged, and the bit layout and rescale values read
            // earlier stay as they were.
            if (pixelData != null && pixelData.length > 0) {
                pmap.setPixelData(pixelData);
                log.debug("[PMAP] PixelData 로드: {} bytes", pixelData.length);
                return;
            }
            
            // FloatPixelData 확인 (0x7FE00008)
            byte[] floatPixelData = attrs.getBytes(TAG_FLOAT_PIXEL_DATA);
            if (floatPixelData != null && floatPixelData.length > 0) {
                // Float을 UInt8로 변환
                byte[] normalizedData = convertFloat32ToUInt8(floatPixelData, pmap);
                // Conversion returns null only for fewer bytes than one sample. The header fields
                // are rewritten to 8-bit unsigned so they match the converted buffer.
                if (normalizedData != null) {
                    pmap.setPixelData(normalizedData);
                    // BitsAllocated를 8로 변경
                    pmap.setBitsAllocated(8);
                    pmap.setBitsStored(8);
                    pmap.setHighBit(7);
                    pmap.setPixelRepresentation(0);
                    log.debug("[PMAP] FloatPixelData 변환 완료: {} bytes -> {} bytes", 
                        floatPixelData.length, normalizedData.length);
                }
                // Returning here even after a null conversion means double data is never tried
                // once float data exists.
                return;
            }
            
            // DoubleFloatPixelData 확인 (0x7FE00009)
            byte[] doublePixelData = attrs.getBytes(TAG_DOUBLE_FLOAT_PIXEL_DATA);
            if (doublePixelData != null && doublePixelData.length > 0) {
                // Double을 UInt8로 변환
                byte[] normalizedData = convertFloat64ToUInt8(doublePixelData, pmap);
                if (normalizedData != null) {
                    pmap.setPixelData(normalizedData);
                    pmap.setBitsAllocated(8);
                    pmap.setBitsStored(8);
                    pmap.setHighBit(7);
                    pmap.setPixelRepresentation(0);
                    log.debug("[PMAP] DoubleFloatPixelData 변환 완료: {} bytes -> {} bytes",
                        doublePixelData.length, normalizedData.length);
                }
                return;
            }
            
            // Absence of pixel data is only a warning; the map is still returned.
            log.warn("[PMAP] 픽셀 데이터 없음 (PixelData, FloatPixelData, DoubleFloatPixelData 모두 부재)");
            
        } catch (IOException e) {
            log.error("[PMAP] 픽셀 데이터 로드 실패", e);
        }
    }
    
    /**
     * Float32 데이터를 UInt8로 변환
     */
    private byte[] convertFloat32ToUInt8(byte[] floatData, ParametricMap pmap) {
        // Trailing bytes that do not fill a whole float are ignored; for example, 10 bytes give 2
        // pixels.
        int numPixels = floatData.length / 4;
        if (numPixels <= 0) return null;
        
        ByteBuffer buffer = ByteBuffer.wrap(floatData);
        // Little-endian order is assumed whatever the dataset's transfer syntax.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // 최소/최대값 찾기
        float[] floatValues = new float[numPixels];
        float minVal = Float.MAX_VALUE;
        // Extremes start at opposite ends so the first finite value sets both. With no finite
        // values they stay inverted, range goes negative and is then forced to 1.
        float maxVal = -Float.MAX_VALUE;
        
        for (int i = 0; i < numPixels; i++) {
            float val = buffer.getFloat();
            floatValues[i] = val;
            if (!Float.isNaN(val) && !Float.isInfinite(val)) {
                minVal = Math.min(minVal, val);
                maxVal = Math.max(maxVal, val);
            }
        }
        
        log.debug("[PMAP] FloatPixelData 범위: min={}, max={}", minVal, maxVal);
        
        // 0-255로 정규화
        byte[] result = new byte[numPixels];
        float range = maxVal - minVal;
        // A constant image or an all-non-finite buffer gets range 1 to avoid dividing by zero; a
        // constant image then maps entirely to 0.
        if (range <= 0) range = 1;
        
        // Window/Level 설정
        pmap.setWindowCenter((minVal + maxVal) / 2.0);
        // Width uses the raw span, not the adjusted range, so a constant image gets width 0.
        pmap.setWindowWidth(maxVal - minVal);
        pmap.setRescaleSlope(range / 255.0);
        pmap.setRescaleIntercept(minVal);
        
        for (int i = 0; i < numPixels; i++) {
            float val = floatValues[i];
            if (Float.isNaN(val) || Float.isInfinite(val)) {
                // NaN and infinite samples become 0, the same byte as the minimum.
                result[i] = 0;
            } else {
                float normalized = ((val - minVal) / range) * 255.0f;
                // The value is clamped to 0..255 before the cast; 128..255 become negative Java
                // bytes but keep the unsigned bit pattern.
                result[i] = (byte) Math.max(0, Math.min(255, Math.round(normalized)));
            }
        }
        
        return result;
    }
    
    /**
     * Float64 데이터를 UInt8로 변환
     */
    private byte[] convertFloat64ToUInt8(byte[] doubleData, ParametricMap pmap) {
        // Same scheme as the float path, with 8-byte samples; trailing bytes that do not fill a
        // whole sample are ignored.
        int numPixels = doubleData.length / 8;
        if (numPixels <= 0) return null;
        
        ByteBuffer buffer = ByteBuffer.wrap(doubleData);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // 최소/최대값 찾기
        double[] doubleValues = new double[numPixels];
        double minVal = Double.MAX_VALUE;
        double maxVal = -Double.MAX_VALUE;
        
        for (int i = 0; i < numPixels; i++) {
            double val = buffer.getDouble();
            doubleValues[i] = val;
            if (!Double.isNaN(val) && !Double.isInfinite(val)) {
                minVal = Math.min(minVal, val);
                maxVal = Math.max(maxVal, val);
            }
        }
        
        log.debug("[PMAP] DoubleFloatPixelData 범위: min={}, max={}", minVal, maxVal);
        
        // 0-255로 정규화
        byte[] result = new byte[numPixels];
        double range = maxVal - minVal;
        // A zero or negative range is forced to 1 here too, for the same divide-by-zero reason.
        if (range <= 0) range = 1;
        
        // Window/Level 설정
        pmap.setWindowCenter((minVal + maxVal) / 2.0);
        pmap.setWindowWidth(maxVal - minVal);
        pmap.setRescaleSlope(range / 255.0);
        pmap.setRescaleIntercept(minVal);
        
        for (int i = 0; i < numPixels; i++) {
            double val = doubleValues[i];
            if (Double.isNaN(val) || Double.isInfinite(val)) {
                result[i] = 0;
            } else {
                double normalized = ((val - minVal) / range) * 255.0;
                // Math.round on a double returns long, hence the int cast before clamping.
                result[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(normalized)));
            }
        }
        
        return result;
    }
}
