/*
 * Mutable holder for a parsed DICOM SR document. It keeps header and patient strings, the root
 * ContentItem of the content tree, and three reference lists for images, segmentations and
 * reports. Those lists only grow through the add methods and are handed out as read-only views.
 * The query methods delegate to the root's tree searches and return an empty list when there is no
 * root. extractFindings maps the direct children of each CONTAINER that has a Finding child onto
 * one Finding by concept code and value type, and extractAssessment returns the first Assessment
 * Category meaning it finds.
 */
package elbelor.dicom.sr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 파싱된 DICOM SR 문서 (StructuredReportParser 결과).
 * 문서 정보, 환자 정보, Content tree, Evidence 참조를 담습니다.
 */
public class StructuredReport {

    private String sopClassUID;
    private String sopInstanceUID;
    private String seriesInstanceUID;
    private String studyInstanceUID;
    private String completionFlag;
    private String verificationFlag;
    private String contentDate;
    private String contentTime;
    private String manufacturer;
    private String verifierName;
    private String verificationDateTime;
    private String templateIdentifier;
    private String patientId;
    private String patientName;
    private String patientBirthDate;
    private String patientSex;
    private String documentTitle;

    /**
     * Null until setRootContent is called; until then every search and extract method returns
     * empty results or null.
     */
    private ContentItem rootContent;

    /**
     * The lists are final and only appended to; getters wrap them in unmodifiable views, so
     * callers see later additions but cannot change them.
     */
    private final List<ImageReference> referencedImages = new ArrayList<>();
    private final List<ImageReference> referencedSegmentations = new ArrayList<>();
    private final List<ImageReference> referencedReports = new ArrayList<>();

    public String getSopClassUID() { return sopClassUID; }
    public void setSopClassUID(String sopClassUID) { this.sopClassUID = sopClassUID; }

    public String getSopInstanceUID() { return sopInstanceUID; }
    public void setSopInstanceUID(String sopInstanceUID) { this.sopInstanceUID = sopInstanceUID; }

    public void setSeriesInstanceUID(String seriesInstanceUID) { this.seriesInstanceUID = seriesInstanceUID; }
    public void setStudyInstanceUID(String studyInstanceUID) { this.studyInstanceUID = studyInstanceUID; }

    public String getCompletionFlag() { return completionFlag; }
    public void setCompletionFlag(String completionFlag) { this.completionFlag = completionFlag; }

    public String getVerificationFlag() { return verificationFlag; }
    public void setVerificationFlag(String verificationFlag) { this.verificationFlag = verificationFlag; }

    public void setContentDate(String contentDate) { this.contentDate = contentDate; }
    public void setContentTime(String contentTime) { this.contentTime = contentTime; }

    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }

    public void setVerifierName(String verifierName) { this.verifierName = verifierName; }
    public void setVerificationDateTime(String verificationDateTime) { this.verificationDateTime = verificationDateTime; }

    public String getTemplateIdentifier() { return templateIdentifier; }
    public void setTemplateIdentifier(String templateIdentifier) { this.templateIdentifier = templateIdentifier; }

    public void setPatientId(String patientId) { this.patientId = patientId; }
    public void setPatientName(String patientName) { this.patientName = patientName; }
    public void setPatientBirthDate(String patientBirthDate) { this.patientBirthDate = patientBirthDate; }
    public void setPatientSex(String patientSex) { this.patientSex = patientSex; }

    public String getDocumentTitle() { return documentTitle; }
    public void setDocumentTitle(String documentTitle) { this.documentTitle = documentTitle; }

    public ContentItem getRootContent() { return rootContent; }
    public void setRootContent(ContentItem rootContent) { this.rootContent = rootContent; }

    public void addReferencedImage(ImageReference ref) { referencedImages.add(ref); }
    public void addReferencedSegmentation(ImageReference ref) { referencedSegmentations.add(ref); }
    public void addReferencedReport(ImageReference ref) { referencedReports.add(ref); }

    public List<ImageReference> getReferencedImages() { return Collections.unmodifiableList(referencedImages); }
    public List<ImageReference> getReferencedSegmentations() { return Collections.unmodifiableList(referencedSegmentations); }
    public List<ImageReference> getReferencedReports() { return Collections.unmodifiableList(referencedReports); }

    /**
     * Content tree 전체(루트 포함)에서 Concept Name 코드 값이 일치하는 항목을 트리 순서로 찾습니다.
     */
    public List<ContentItem> findByConceptName(String codeValue) {
        // A null code value returns an empty list without searching; the empty list returned here
        // is a fresh mutable one.
        if (rootContent == null || codeValue == null) {
            return new ArrayList<>();
        }
        return rootContent.findAllByConceptName(codeValue);
    }

    /**
     * Content tree 전체(루트 포함)에서 ValueType 이 일치하는 항목을 트리 순서로 찾습니다.
     */
    public List<ContentItem> findByType(String valueType) {
        // Unlike findByConceptName, a null valueType is passed on to the tree search.
        if (rootContent == null) {
            return new ArrayList<>();
        }
        return rootContent.findAllByType(valueType);
    }

    /**
     * Finding(121071) 항목을 가진 컨테이너마다 Finding 하나를 만듭니다.
     * CODE Finding → type, TEXT Finding → description, Finding Site(363698007) → site,
     * Laterality(G-C171 / 272741003) → laterality, Probability(111045) → probability,
     * Algorithm Name(111001) → algorithmName, Assessment Category(111017) → assessment,
     * 그 밖의 첫 NUM → measurement, 첫 SCOORD/SCOORD3D → location (참조 이미지 포함).
     */
    public List<Finding> extractFindings() {
        List<Finding> findings = new ArrayList<>();
        // Containers come from the whole tree, so a nested container with its own Finding child
        // yields a separate Finding; only each container's direct children are examined below.
        for (ContentItem container : findByType("CONTAINER")) {
            if (container.findChild(CodedEntry.Common.FINDING.getCodeValue()) == null) {
                continue;
            }
            Finding finding = new Finding();
            // Branch order matters: spatial coordinate and image children are handled before
            // concept codes are read, so a SCOORD child becomes the location whatever its concept
            // name.
            for (ContentItem child : container.getChildren()) {
                String code = child.getConceptName() != null ? child.getConceptName().getCodeValue() : null;
                if (child.isSpatialCoord()) {
                    // Only the first spatial coordinate is kept, and its referenced image replaces
                    // any image set earlier by an IMAGE child.
                    if (finding.getLocation() == null && child.getSpatialCoordinate() != null) {
                        finding.setLocation(child.getSpatialCoordinate());
                        finding.setRelatedImage(child.getSpatialCoordinate().getReferencedImage());
                    }
                } else if (child.isImage()) {
                    // An IMAGE child fills the related image only while none is set yet.
                    if (finding.getRelatedImage() == null) {
                        finding.setRelatedImage(child.getImageReference());
                    }
                } else if (code == null) {
                    // Children with no concept name match no rule and are skipped.
                    continue;
                } else if (code.equals("121071")) {
                    // A CODE Finding sets the type from its code meaning and a TEXT Finding sets
                    // the description; if there are several, the last one wins.
                    if (child.isCode() && child.getCodeValue() != null) {
                        finding.setType(child.getCodeValue().getCodeMeaning());
                    } else if (child.isText()) {
                        finding.setDescription(child.getTextValue());
                    }
                } else if (code.equals("363698007") && child.getCodeValue() != null) {
                    finding.setSite(child.getCodeValue().getCodeMeaning());
                } else if ((code.equals("G-C171") || code.equals("272741003")) && child.getCodeValue() != null) {
                    finding.setLaterality(child.getCodeValue().getCodeMeaning());
                } else if (code.equals("111001") && child.isText()) {
                    finding.setAlgorithmName(child.getTextValue());
                } else if (code.equals("111017") && child.getCodeValue() != null) {
                    finding.setAssessment(child.getCodeValue().getCodeMeaning());
                    finding.setAssessmentCode(child.getCodeValue().getCodeValue());
                } else if (child.isNum() && child.getNumericValue() != null) {
                    if (code.equals("111045")) {
                        finding.setProbability(child.getNumericValue());
                    } else if (finding.getMeasurementValue() == null) {
                        finding.setMeasurementValue(child.getNumericValue());
                        if (child.getUnits() != null) {
                            // The unit stored is the units' code value, not its meaning.
                            finding.setMeasurementUnit(child.getUnits().getCodeValue());
                        }
                    }
                }
            }
            // A Finding is added even when none of its fields were filled.
            findings.add(finding);
        }
        return findings;
    }

    /**
     * 문서 전체의 첫 Assessment Category(111017) 코드 의미를 돌려줍니다. 없으면 null.
     */
    public String extractAssessment() {
        // Items come in tree order. Within one item a coded value is preferred over text, and
        // items with neither are skipped.
        for (ContentItem item : findByConceptName(CodedEntry.Common.ASSESSMENT_CATEGORY.getCodeValue())) {
            if (item.getCodeValue() != null) {
                return item.getCodeValue().getCodeMeaning();
            }
            if (item.getTextValue() != null) {
                return item.getTextValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The items count covers only the root's direct children, not the whole tree.
        return String.format("StructuredReport{title='%s', sopClass=%s, sopInstance=%s, patient=%s, items=%d, "
                + "images=%d, segs=%d, reports=%d}",
                documentTitle, sopClassUID, sopInstanceUID, patientId,
                rootContent != null ? rootContent.getChildCount() : 0,
                referencedImages.size(), referencedSegmentations.size(), referencedReports.size());
    }
}
