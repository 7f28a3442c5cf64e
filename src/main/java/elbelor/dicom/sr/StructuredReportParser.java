/*
 * Reads a DICOM Structured Report, either from a file or from an already loaded dcm4che3 dataset,
 * and fills a StructuredReport with document flags, patient fields, a content tree and the
 * referenced evidence instances. parse(Attributes) runs four steps in a fixed sequence: document
 * info, patient and study info, the content tree, then evidence. Each step reads only the dataset
 * and writes to the report. The content tree is built by recursing through nested content
 * sequences, turning each item into a ContentItem whose value is chosen by its value type. The
 * maxDepth field bounds that recursion, and the SR SOP class set is used for the class warning,
 * the static check and the sorting of evidence.
 */
package elbelor.dicom.sr;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structured Report 파서.
 * dcm4che3 Attributes를 사용하여 SR 문서를 파싱합니다.
 */
public class StructuredReportParser {

    private static final Logger log = LoggerFactory.getLogger(StructuredReportParser.class);

    /** SR SOP Class UID 집합 */
    private static final Set<String> SR_SOP_CLASSES = new HashSet<>(Arrays.asList(
            "1.2.840.10008.5.1.4.1.1.88.11",  // Basic Text SR
            "1.2.840.10008.5.1.4.1.1.88.22",  // Enhanced SR
            "1.2.840.10008.5.1.4.1.1.88.33",  // Comprehensive SR
            "1.2.840.10008.5.1.4.1.1.88.34",  // Comprehensive 3D SR
            "1.2.840.10008.5.1.4.1.1.88.50",  // Mammography CAD SR
            "1.2.840.10008.5.1.4.1.1.88.65"   // Chest CAD SR
    ));

    /** 최대 재귀 깊이 */
    private int maxDepth = 50;

    public void setMaxDepth(int maxDepth) {
        // Values below 1 are raised to 1, so 0 or -5 both become 1. Top-level items, which are
        // parsed at depth 1, always appear. With a limit of 1, their children are dropped, because
        // that recursive call arrives at depth 2.
        this.maxDepth = Math.max(1, maxDepth);
    }

    /**
     * DICOM SR 파일을 파싱합니다.
     *
     * @param file DICOM SR 파일
     * @return 파싱된 StructuredReport
     * @throws IOException 파일 읽기 오류 시
     */
    public StructuredReport parse(File file) throws IOException {
        if (file == null || !file.exists()) {
            // A null file gets the message "File does not exist: null" as an IOException rather
            // than a NullPointerException, so both overloads fail before any stream is opened.
            throw new IOException("File does not exist: " + (file != null ? file.getPath() : "null"));
        }

        log.debug("[SR] SR 파일 파싱: {}", file.getName());

        // try-with-resources closes the stream even when reading or the later parse throws. The
        // whole parse runs while the stream is still open.
        try (DicomInputStream dis = new DicomInputStream(file)) {
            Attributes attrs = dis.readDataset();
            return parse(attrs);
        }
    }

    /**
     * DICOM Attributes에서 SR을 파싱합니다.
     *
     * @param attrs DICOM 속성
     * @return 파싱된 StructuredReport
     */
    public StructuredReport parse(Attributes attrs) {
        if (attrs == null) {
            // A null dataset fails with IllegalArgumentException, unlike the file overload, which
            // reports problems as IOException.
            throw new IllegalArgumentException("Attributes cannot be null");
        }

        // SOP Class UID 확인
        String sopClassUID = attrs.getString(Tag.SOPClassUID);
        // An unknown or missing SOP Class only logs a warning and parsing continues, so a non-SR
        // dataset still yields a report. A missing UID is looked up as null and also warns.
        if (!SR_SOP_CLASSES.contains(sopClassUID)) {
            log.warn("[SR] 알 수 없는 SR SOP Class: {}", sopClassUID);
        }

        StructuredReport sr = new StructuredReport();

        // 1. 문서 정보 파싱
        parseDocumentInfo(attrs, sr);

        // 2. 환자/스터디 정보 파싱
        parsePatientStudyInfo(attrs, sr);

        // 3. Content Tree 파싱
        parseDocumentContent(attrs, sr);

        // 4. Evidence (Referenced Instances) 파싱
        parseEvidenceSequence(attrs, sr);

        log.info("[SR] SR 파싱 완료: {}", sr);

        return sr;
    }

    /**
     * SOP Class가 SR인지 확인합니다.
     *
     * @param sopClassUID SOP Class UID
     * @return SR 여부
     */
    public static boolean isStructuredReport(String sopClassUID) {
        // Static, so callers can test a class UID without a parser. Uses the same set as the
        // warning in parse, and a null UID gives false.
        return SR_SOP_CLASSES.contains(sopClassUID);
    }

    /**
     * 문서 정보를 파싱합니다.
     */
    private void parseDocumentInfo(Attributes attrs, StructuredReport sr) {
        // SOP 정보
        sr.setSopClassUID(attrs.getString(Tag.SOPClassUID));
        // dcm4che3 getString returns null for an absent attribute, so every missing field here is
        // stored as null on the report.
        sr.setSopInstanceUID(attrs.getString(Tag.SOPInstanceUID));
        sr.setSeriesInstanceUID(attrs.getString(Tag.SeriesInstanceUID));
        sr.setStudyInstanceUID(attrs.getString(Tag.StudyInstanceUID));

        // 문서 플래그
        sr.setCompletionFlag(attrs.getString(Tag.CompletionFlag));
        sr.setVerificationFlag(attrs.getString(Tag.VerificationFlag));

        // 콘텐츠 날짜/시간
        sr.setContentDate(attrs.getString(Tag.ContentDate));
        sr.setContentTime(attrs.getString(Tag.ContentTime));

        // Manufacturer 정보
        sr.setManufacturer(attrs.getString(Tag.Manufacturer));

        // 검증 정보
        Sequence verifySeq = attrs.getSequence(0x0040A073);
        // Only the first item of this sequence is read, and the raw tag numbers are used as given.
        // An empty or absent sequence leaves the verifier name and verification date-time unset.
        if (verifySeq != null && !verifySeq.isEmpty()) {
            Attributes verify = verifySeq.get(0);
            sr.setVerifierName(verify.getString(0x0040A075));
            sr.setVerificationDateTime(verify.getString(0x0040A030));
        }

        // 템플릿 식별자
        Sequence templateSeq = attrs.getSequence(Tag.TemplateIdentificationSequence);
        // As with verification, only the first template item is used.
        if (templateSeq != null && !templateSeq.isEmpty()) {
            Attributes template = templateSeq.get(0);
            sr.setTemplateIdentifier(template.getString(Tag.TemplateIdentifier));
        }

        log.debug("[SR] 문서 정보 - Completion: {}, Verification: {}, Template: {}",
                sr.getCompletionFlag(), sr.getVerificationFlag(), sr.getTemplateIdentifier());
    }

    /**
     * 환자/스터디 정보를 파싱합니다.
     */
    private void parsePatientStudyInfo(Attributes attrs, StructuredReport sr) {
        // Patient fields are copied as raw strings; the name is not split into components.
        sr.setPatientId(attrs.getString(Tag.PatientID));
        sr.setPatientName(attrs.getString(Tag.PatientName));
        sr.setPatientBirthDate(attrs.getString(Tag.PatientBirthDate));
        sr.setPatientSex(attrs.getString(Tag.PatientSex));
    }

    /**
     * Document Content를 파싱합니다.
     */
    private void parseDocumentContent(Attributes attrs, StructuredReport sr) {
        // 루트 ValueType
        String valueType = attrs.getString(Tag.ValueType);
        if (valueType == null) {
            // Without a root ValueType the method returns early, so the report gets neither root
            // content nor a document title.
            log.warn("[SR] SR 루트에 ValueType 없음");
            return;
        }

        // The root is built here rather than by parseContentItem. It therefore carries only a
        // concept name, continuity and children, with no relationship type, template id or typed
        // value.
        ContentItem root = new ContentItem(valueType);

        // Concept Name
        CodedEntry conceptName = parseCodedEntry(attrs, Tag.ConceptNameCodeSequence);
        root.setConceptName(conceptName);
        if (conceptName != null) {
            // The title is the code meaning of the first concept name item. If that sequence is
            // absent, the title is left unset.
            sr.setDocumentTitle(conceptName.getCodeMeaning());
        }

        // Continuity of Content
        root.setContinuityOfContent(attrs.getString(Tag.ContinuityOfContent));

        // Content Sequence 파싱 (재귀)
        Sequence contentSeq = attrs.getSequence(Tag.ContentSequence);
        if (contentSeq != null) {
            // Top-level items are parsed at depth 1. With the default limit of 50, items nested 50
            // levels deep still appear, while a sequence reached at depth 51 is skipped.
            parseContentSequence(contentSeq, root, 1);
        }

        sr.setRootContent(root);
        log.debug("[SR] Content tree 파싱: 최상위 항목 {} 개", root.getChildren().size());
    }

    /**
     * Content Sequence를 재귀적으로 파싱합니다.
     */
    private void parseContentSequence(Sequence seq, ContentItem parent, int depth) {
        // The check runs on entry, so a whole sequence beyond the limit is skipped and one warning
        // is logged for each such sequence. With maxDepth 2, grandchildren of top-level items
        // arrive at depth 3 and are skipped.
        if (depth > maxDepth) {
            log.warn("[SR] 최대 깊이 {} 도달, 재귀 중단", maxDepth);
            return;
        }

        for (Attributes itemAttrs : seq) {
            ContentItem item = parseContentItem(itemAttrs);
            // An item without a ValueType is dropped together with its whole subtree. Its child
            // sequence is only read after the item has been added.
            if (item != null) {
                parent.addChild(item);

                // 자식 Content Sequence가 있으면 재귀 파싱
                Sequence childSeq = itemAttrs.getSequence(Tag.ContentSequence);
                // Empty child sequences are skipped, so no recursive call is made for them.
                if (childSeq != null && !childSeq.isEmpty()) {
                    parseContentSequence(childSeq, item, depth + 1);
                }
            }
        }
    }

    /**
     * 개별 ContentItem을 파싱합니다.
     */
    private ContentItem parseContentItem(Attributes attrs) {
        String valueType = attrs.getString(Tag.ValueType);
        // Returning null here is the signal parseContentSequence uses to skip the item.
        if (valueType == null) {
            return null;
        }

        ContentItem item = new ContentItem(valueType);

        // Relationship Type
        item.setRelationshipType(attrs.getString(Tag.RelationshipType));

        // Concept Name
        item.setConceptName(parseCodedEntry(attrs, Tag.ConceptNameCodeSequence));

        // Template ID
        Sequence templateSeq = attrs.getSequence(Tag.TemplateIdentificationSequence);
        if (templateSeq != null && !templateSeq.isEmpty()) {
            item.setTemplateId(templateSeq.get(0).getString(Tag.TemplateIdentifier));
        }

        // ValueType별 데이터 파싱
        switch (valueType) {
            // Matching on the value type is exact and case-sensitive. Any type not listed keeps
            // only its relationship type, concept name and template id.
            case "TEXT":
                item.setTextValue(attrs.getString(Tag.TextValue));
                break;

            case "NUM":
                parseNumericValue(attrs, item);
                break;

            case "CODE":
                item.setCodeValue(parseCodedEntry(attrs, Tag.ConceptCodeSequence));
                break;

            case "DATE":
                item.setDateValue(attrs.getString(Tag.Date));
                break;

            case "TIME":
                item.setTimeValue(attrs.getString(Tag.Time));
                break;

            case "DATETIME":
                item.setDateTimeValue(attrs.getString(Tag.DateTime));
                break;

            case "UIDREF":
                item.setUidValue(attrs.getString(Tag.UID));
                break;

            case "PNAME":
                item.setPersonNameValue(attrs.getString(Tag.PersonName));
                break;

            case "IMAGE":
            // IMAGE and COMPOSITE items share the same referenced-SOP parsing.
            case "COMPOSITE":
                item.setImageReference(parseImageReference(attrs));
                break;

            case "SCOORD":
                // The boolean selects the 2D or 3D SpatialCoordinate constructor inside
                // parseSpatialCoordinate.
                item.setSpatialCoordinate(parseSpatialCoordinate(attrs, false));
                break;

            case "SCOORD3D":
                item.setSpatialCoordinate(parseSpatialCoordinate(attrs, true));
                break;

            case "CONTAINER":
                // A CONTAINER keeps only its continuity flag; its children are attached by the
                // recursion in parseContentSequence.
                item.setContinuityOfContent(attrs.getString(Tag.ContinuityOfContent));
                break;
        }

        return item;
    }

    /**
     * CodedEntry를 파싱합니다.
     */
    private CodedEntry parseCodedEntry(Attributes attrs, int sequenceTag) {
        // The tag chooses which code sequence is read: concept name, concept code, or measurement
        // units.
        Sequence seq = attrs.getSequence(sequenceTag);
        if (seq == null || seq.isEmpty()) {
            return null;
        }

        // Only the first item is used; any later items in the sequence are ignored.
        Attributes codeAttrs = seq.get(0);
        CodedEntry entry = new CodedEntry();
        entry.setCodeValue(codeAttrs.getString(Tag.CodeValue));
        entry.setCodingSchemeDesignator(codeAttrs.getString(Tag.CodingSchemeDesignator));
        entry.setCodeMeaning(codeAttrs.getString(Tag.CodeMeaning));
        entry.setCodingSchemeVersion(codeAttrs.getString(Tag.CodingSchemeVersion));

        return entry;
    }

    /**
     * 숫자 값을 파싱합니다.
     */
    private void parseNumericValue(Attributes attrs, ContentItem item) {
        Sequence mvSeq = attrs.getSequence(Tag.MeasuredValueSequence);
        if (mvSeq != null && !mvSeq.isEmpty()) {
            Attributes mv = mvSeq.get(0);
            
            // 숫자 값
            Double numVal = mv.getDouble(Tag.NumericValue, Double.NaN);
            if (!Double.isNaN(numVal)) {
            	item.setNumericValue(numVal);    
            }
            
            // 단위
            item.setUnits(parseCodedEntry(mv, Tag.MeasurementUnitsCodeSequence));
        }

        // FloatingPointValue 처리
        if (item.getNumericValue() == null) {
            // The fallback reads FloatingPointValue from the content item itself, not from the
            // measured value item, and only when no numeric value was set. For example, a measured
            // value item with units but no NumericValue, plus FloatingPointValue 3.5, gives 3.5
            // with those units.
            double fpVal = attrs.getDouble(Tag.FloatingPointValue, Double.NaN);
            if (!Double.isNaN(fpVal)) {
            	item.setNumericValue(fpVal);            	
            }
        }
    }

    /**
     * 이미지 참조를 파싱합니다.
     */
    private ImageReference parseImageReference(Attributes attrs) {
        Sequence refSeq = attrs.getSequence(Tag.ReferencedSOPSequence);
        // Without a referenced SOP sequence there is no reference. Otherwise only the first item
        // is read.
        if (refSeq == null || refSeq.isEmpty()) {
            return null;
        }

        Attributes ref = refSeq.get(0);
        ImageReference imgRef = new ImageReference();
        imgRef.setReferencedSOPClassUID(ref.getString(Tag.ReferencedSOPClassUID));
        imgRef.setReferencedSOPInstanceUID(ref.getString(Tag.ReferencedSOPInstanceUID));

        // Frame numbers
        int[] frames = ref.getInts(Tag.ReferencedFrameNumber);
        // Frame numbers are stored only when at least one is present, so an absent attribute
        // leaves them unset.
        if (frames != null && frames.length > 0) {
        	imgRef.setReferencedFrameNumbers(frames);
        }

        // Segment number
        int segNum = ref.getInt(Tag.ReferencedSegmentNumber, 0);
        // The default 0 marks an absent segment number, so 0 or negative values are never stored.
        if (segNum > 0) {
        	imgRef.setReferencedSegmentNumber(segNum);
        }

        return imgRef;
    }

    /**
     * 공간 좌표를 파싱합니다.
     */
    private SpatialCoordinate parseSpatialCoordinate(Attributes attrs, boolean is3D) {
        String graphicType = attrs.getString(Tag.GraphicType);
        float[] graphicData = attrs.getFloats(Tag.GraphicData);

        // Both the type and the data are required. If either is missing, the item gets no
        // coordinate at all.
        if (graphicType == null || graphicData == null) {
            return null;
        }

        SpatialCoordinate coord;
        if (is3D) {
            // SCOORD3D: 3D 좌표
            String frameOfRef = attrs.getString(Tag.ReferencedFrameOfReferenceUID);
            // The frame of reference may be null here; the constructor still marks the coordinate
            // as 3D.
            coord = new SpatialCoordinate(graphicType, graphicData, frameOfRef);
        } else {
            coord = new SpatialCoordinate(graphicType, graphicData);
        }

        // Fiducial UID
        coord.setFiducialUID(attrs.getString(0x0070031A));

        // SCOORD3D에서도 Referenced Image가 있을 수 있음
        if (is3D) {
            // A referenced image is read only for 3D coordinates, and it is kept only when its
            // isValid check passes.
            ImageReference imgRef = parseImageReference(attrs);
            if (imgRef != null && imgRef.isValid()) {
                coord.setReferencedImage(imgRef);
            }
        }

        return coord;
    }

    /**
     * Evidence (Referenced Instances) 파싱합니다.
     */
    private void parseEvidenceSequence(Attributes attrs, StructuredReport sr) {
        // Current Requested Procedure Evidence Sequence
        Sequence evidenceSeq = attrs.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
        // Evidence is walked across three nested levels: evidence item, series, then SOP instance.
        // An absent sequence at any level is simply skipped.
        if (evidenceSeq != null) {
            for (Attributes evidence : evidenceSeq) {
                // Referenced Series Sequence
                Sequence seriesSeq = evidence.getSequence(Tag.ReferencedSeriesSequence);
                if (seriesSeq != null) {
                    for (Attributes series : seriesSeq) {
                        // Referenced SOP Sequence
                        Sequence sopSeq = series.getSequence(Tag.ReferencedSOPSequence);
                        if (sopSeq != null) {
                            for (Attributes sop : sopSeq) {
                                // A new reference is created for each SOP item with no
                                // deduplication, so an instance listed twice is added twice.
                                ImageReference ref = new ImageReference();
                                ref.setReferencedSOPClassUID(sop.getString(Tag.ReferencedSOPClassUID));
                                ref.setReferencedSOPInstanceUID(sop.getString(Tag.ReferencedSOPInstanceUID));

                                // SOP Class에 따라 분류
                                String sopClass = ref.getReferencedSOPClassUID();
                                if (sopClass != null) {
                                    // The segmentation class UID, per the comment below, routes to
                                    // segmentations. Any class in the SR set routes to reports,
                                    // and every other class routes to images.
                                    if (sopClass.equals("1.2.840.10008.5.1.4.1.1.66.4")) {
                                        // Segmentation
                                    	sr.addReferencedSegmentation(ref);
                                    } else if (SR_SOP_CLASSES.contains(sopClass)) {
                                        // SR 문서
                                    	sr.addReferencedReport(ref);
                                    } else {
                                        // 일반 이미지
                                    	sr.addReferencedImage(ref);
                                    }
                                } else {
                                	// A reference whose class UID is missing is counted as an
                                	// image.
                                	sr.addReferencedImage(ref);
                                }
                            }
                        }
                    }
                }
            }
        }

        // These counts cover only references from the evidence sequence, not image references
        // found inside the content tree.
        log.debug("[SR] Evidence - Images: {}, SEGs: {}, SRs: {}",
        		sr.getReferencedImages().size(),
        		sr.getReferencedSegmentations().size(),
        		sr.getReferencedReports().size());
    }
}
