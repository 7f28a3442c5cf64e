/*
 * Turns one source image's attributes and a list of annotation maps into a new DICOM Comprehensive
 * 3D SR dataset. convert copies patient and study tags, creates fresh SOP and series UIDs, and
 * builds a fixed root tree: procedure, language, observer, image library, and an Imaging
 * Measurements container. Each annotation map becomes one measurement group built by
 * buildMeasurementGroup. Its SCOORD3D points are unprojected from pixel to patient space through
 * an image plane and frame-of-reference UID that are computed once per call. Its NUM values are
 * computed in millimetres from pixel spacing. The instance fields set by the two setters are read
 * during every convert, so set them before converting.
 */
package elbelor.dicom.sr;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.cmn.Config;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MVAnnotation 을 Comprehensive 3D SR 로 변환.
 *
 * <ul>
 *   <li>SOP Class: Comprehensive 3D SR (1.2.840.10008.5.1.4.1.1.88.34), Template DCMR 1500</li>
 *   <li>좌표계: FrameOfReference 기준 SCOORD3D + ImagePlane</li>
 *   <li>Tracking ID 포맷: {@code "Cornerstone3DTools@^0.1.0:<ShapeName>"}
 *       (예: "Cornerstone3DTools@^0.1.0:RectangleROI")</li>
 *   <li>CONTAINS 자식 순서: Tracking ID → Tracking UID → SCOORD3D → NUM → Comment</li>
 *   <li>Shape 매핑:
 *       LINE→Length, ARROW→ArrowAnnotate, RECT→RectangleROI,
 *       CIRCLE→CircleROI, ELLIPSE→EllipticalROI, POLYGON→PlanarFreehandROI, POINT→ProbePickingTool</li>
 *   <li>2차 NUM: CIRCLE(지름), RECT(너비/높이), POLYGON(둘레) / LINE·ELLIPSE 는 미출력</li>
 *   <li>POLYGON points 형 3개 지원 — {@code List<Map>} / {@code String "x,y x,y …"} /
 *       flat {@code List<Number>} [x1,y1,x2,y2,…]</li>
 * </ul>
 */
public class AnnotationToSRConverter {
    private static final Logger log = LoggerFactory.getLogger(AnnotationToSRConverter.class);

    /**
     * Written as the SOPClassUID of every generated dataset by setupSRDocumentInfo.
     */
    public static final String COMPREHENSIVE_3D_SR_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.88.34";
    /**
     * Every generated SR gets this same SeriesNumber, even though each call creates a new
     * SeriesInstanceUID.
     */
    private static final String DEFAULT_SERIES_NUMBER = "9995";
    /**
     * Used by setupSeriesInfo only when contentLabel is null or blank after trimming.
     */
    private static final String DEFAULT_SERIES_DESCRIPTION = "MP VIEW Annotations Create SR Measurements";
    /**
     * Concatenated with the shapeSuffix result to form the Tracking Identifier text; for RECT the
     * full value is this prefix followed by "RectangleROI".
     */
    private static final String TRACKING_ID_PREFIX = "Cornerstone3DTools@^0.1.0:";

    /**
     * DATE_FMT feeds both ContentDate and SeriesDate; all three formatters are applied to the same
     * LocalDateTime, so the date and time tags agree.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Six fractional digits give ContentTime microsecond precision, while SeriesTime uses the
     * shorter seconds-only form below.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HHmmss.SSSSSS");
    private static final DateTimeFormatter TIME_SHORT_FMT = DateTimeFormatter.ofPattern("HHmmss");

    /**
     * LINE measureText 파서. 형식 "{numeric}{optional space}{unit}".
     * 예: "14.32mm" / "14.32 mm".
     */
    private static final Pattern NUM_PATTERN = Pattern.compile(
            "^\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(\\S+)\\s*$");

    /**
     * When null, ContentCreatorName is omitted and the Device Observer Name text item is written
     * empty, because createTextItem turns null into "".
     */
    private String contentCreatorName = "MP VIEW";
    /**
     * Null by default, so InstitutionName is written only after setInstitutionName is called with
     * a non-null value.
     */
    private String institutionName;

    /**
     * Both setters change state that every later convert call reads; they do not touch datasets
     * already returned.
     */
    public void setContentCreatorName(String name) { this.contentCreatorName = name; }
    public void setInstitutionName(String name) { this.institutionName = name; }

    /**
     * frameNumber 1 로 변환.
     */
    public Attributes convert(Attributes sourceImage, List<Map<String, Object>> measures,
                              String contentLabel) {
        // With frame 1, a multi-frame source references its first frame, and a single-frame source
        // gets no ReferencedFrameNumber at all.
        return convert(sourceImage, measures, contentLabel, 1);
    }

    /**
     * {@code frameNumber} 는 사용자가 현재 보고 있던 frame, 1-based.
     * sourceImage 의 NumberOfFrames > 1 이고 frameNumber 가 범위 안인 경우에만 참조 시퀀스에
     * {@code ReferencedFrameNumber (0008,1160)} 가 부착된다. 단일 프레임 입력은 반드시 생략.
     */
    public Attributes convert(Attributes sourceImage, List<Map<String, Object>> measures,
                              String contentLabel, int frameNumber) {
        // Only sourceImage is mandatory; a null measures list is accepted and yields an Imaging
        // Measurements container with no groups.
        if (sourceImage == null) {
            throw new IllegalArgumentException("sourceImage cannot be null");
        }

        // The count logged here is the number of input maps, not the number that end up converted.
        log.info("[SR] Annotation {} 개를 Comprehensive 3D SR로 변환 (frame={})",
                measures != null ? measures.size() : 0, frameNumber);

        // The output starts empty and receives only the tags that the helpers below set
        // explicitly; nothing is copied wholesale from the source.
        Attributes attrs = new Attributes();
        // One timestamp for the whole call, so Content and Series date/time cannot straddle a
        // second or day boundary differently.
        LocalDateTime now = LocalDateTime.now();

        // Patient and study tags, then the SR document identity, then the series tags; each helper
        // writes disjoint tags, so their order does not change the result.
        copyPatientStudyInfo(sourceImage, attrs);
        setupSRDocumentInfo(attrs, now);
        setupSeriesInfo(attrs, contentLabel, now);

        // ImagePlane + FrameOfReferenceUID (한 번만 빼내서 measure 별 재사용)
        ScoordProjector.ImagePlane plane = buildImagePlane(sourceImage);
        // An empty Optional does not abort the call; it makes buildMeasurementGroup return null
        // for every measure.
        Optional<String> forUid = FrameOfReferenceUidResolver.resolve(sourceImage);

        // The document is still produced without geometry: the root tree is complete, but every
        // measurement group is skipped and counted in the skip total.
        if (plane == null) {
            log.warn("[SR] sourceImage에 IPP/IOP/PS 없음 — measure 전부 skip (US 2D는 SCOORD 2D 별개 대상)");
        }
        if (!forUid.isPresent()) {
            log.warn("[SR] FrameOfReferenceUID를 추출할 수 없음 — SCOORD3D measure 전부 skip");
        }

        // Document Content 시작
        addConceptNameCode(attrs, "126000", "DCM", "Imaging Measurement Report");
        // The document root carries ValueType CONTAINER but no RelationshipType, unlike the nested
        // containers made by createContainerItem.
        attrs.setString(Tag.ValueType, VR.CS, "CONTAINER");
        attrs.setString(Tag.ContinuityOfContent, VR.CS, "SEPARATE");

        // Template Identification Sequence
        Sequence templateSeq = attrs.newSequence(Tag.TemplateIdentificationSequence, 1);
        Attributes template = new Attributes();
        // Together with TemplateIdentifier 1500, this declares the template that the root content
        // tree follows.
        template.setString(Tag.MappingResource, VR.CS, "DCMR");
        template.setString(Tag.TemplateIdentifier, VR.CS, "1500");
        templateSeq.add(template);

        // Root content items
        Sequence rootContent = attrs.newSequence(Tag.ContentSequence, 10);

        // 1. Procedure Reported (Modality 별 코드)
        String modality = sourceImage.getString(Tag.Modality, "OT");
        // A source without a Modality tag is treated as "OT", which falls through to the
        // Projection radiography code unless Config classifies "OT" as MG or US.
        rootContent.add(createCodeItem("CONTAINS", "121058", "DCM", "Procedure Reported",
                getProcedureCode(modality)));

        // 2. Language of Content Item and Descendants (고정: English / RFC5646)
        rootContent.add(createCodeItem("HAS CONCEPT MOD", "121049", "DCM", "Language of Content",
                new CodedEntry("en", "RFC5646", "English")));

        // 3. Observer Context (Device, 이름)
        Attributes observer = createContainerItem("CONTAINS", "121005", "DCM", "Observer Context");
        // The Observer Context holds exactly two children: the observer type, fixed to Device, and
        // the observer name.
        Sequence observerChildren = observer.newSequence(Tag.ContentSequence, 2);
        observerChildren.add(createCodeItem("HAS OBS CONTEXT", "121005", "DCM", "Observer Type",
                new CodedEntry("121007", "DCM", "Device")));
        // Uses the current contentCreatorName, the same value written to ContentCreatorName in
        // setupSRDocumentInfo.
        observerChildren.add(createTextItem("HAS OBS CONTEXT", "121012", "DCM",
                "Device Observer Name", contentCreatorName));
        rootContent.add(observer);

        // 4. Image Library (참조 + 멀티프레임이면 Frame 번호)
        Attributes imageLibrary = createContainerItem("CONTAINS", "111028", "DCM", "Image Library");
        Sequence libChildren = imageLibrary.newSequence(Tag.ContentSequence, 1);
        // createImageItem returns null when the source lacks SOPClassUID or SOPInstanceUID; the
        // Image Library container is then still added, but left empty.
        Attributes imgItem = createImageItem(sourceImage, frameNumber);
        if (imgItem != null) {
            libChildren.add(imgItem);
        }
        rootContent.add(imageLibrary);

        // 5. Imaging Measurements — 컨테이너. 이 하위에 measurement group 이 들어간다.
        int estimatedSize = (measures != null) ? Math.max(measures.size(), 1) : 1;
        // Measurement groups go under this container rather than directly under the root, which
        // keeps the root order the same whether or not any measure converts.
        Attributes measurementsContainer = createContainerItem("CONTAINS", "126010", "DCM",
                "Imaging Measurements");
        // estimatedSize is only the initial capacity and is at least 1, so an empty or null
        // measures list still allocates a valid sequence.
        Sequence measurementsChildren = measurementsContainer.newSequence(
                Tag.ContentSequence, estimatedSize);

        // converted and skipped feed only the final log line; the returned dataset records no
        // counts.
        int converted = 0;
        int skipped = 0;
        if (measures != null) {
            for (Map<String, Object> measure : measures) {
                // A null group means the measure was dropped whole: missing Shape or Data, an
                // unsupported shape, missing geometry, or a POLYGON with fewer than three usable
                // points.
                Attributes group = buildMeasurementGroup(measure, plane, forUid, sourceImage, frameNumber);
                if (group != null) {
                    measurementsChildren.add(group);
                    converted++;
                } else {
                    skipped++;
                }
            }
        }
        // Added after the loop, so the container is present even when every measure was skipped.
        rootContent.add(measurementsContainer);

        // PACS evidence 참조 (flat CurrentRequestedProcedureEvidenceSequence)
        addEvidenceSequence(attrs, sourceImage);

        // The SOPInstanceUID is read back from attrs because setupSRDocumentInfo generated it.
        log.info("[SR] Comprehensive 3D SR 생성 완료: SOPInstanceUID={} 변환={} skip={}",
                attrs.getString(Tag.SOPInstanceUID), converted, skipped);
        // The dataset is only built and returned; writing or sending it is left to the caller.
        return attrs;
    }

    // ==================== Document / Series ====================

    private void copyPatientStudyInfo(Attributes source, Attributes target) {
        // The "" defaults make the patient and study tags present but empty when the source lacks
        // them.
        target.setString(Tag.PatientName, VR.PN, source.getString(Tag.PatientName, ""));
        target.setString(Tag.PatientID, VR.LO, source.getString(Tag.PatientID, ""));
        target.setString(Tag.PatientBirthDate, VR.DA, source.getString(Tag.PatientBirthDate, ""));
        target.setString(Tag.PatientSex, VR.CS, source.getString(Tag.PatientSex, ""));

        // StudyInstanceUID has no default, so whatever getString returns, including null, is
        // passed through as read.
        target.setString(Tag.StudyInstanceUID, VR.UI, source.getString(Tag.StudyInstanceUID));
        target.setString(Tag.StudyDate, VR.DA, source.getString(Tag.StudyDate, ""));
        target.setString(Tag.StudyTime, VR.TM, source.getString(Tag.StudyTime, ""));
        target.setString(Tag.AccessionNumber, VR.SH, source.getString(Tag.AccessionNumber, ""));
        target.setString(Tag.StudyID, VR.SH, source.getString(Tag.StudyID, ""));
        target.setString(Tag.ReferringPhysicianName, VR.PN, source.getString(Tag.ReferringPhysicianName, ""));
    }

    private void setupSRDocumentInfo(Attributes attrs, LocalDateTime now) {
        // ISO_IR 192 declares UTF-8, which lets comment and label text carry non-ASCII characters.
        attrs.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        attrs.setString(Tag.SOPClassUID, VR.UI, COMPREHENSIVE_3D_SR_SOP_CLASS);
        // A new UID on every call, so converting the same input twice yields two distinct SR
        // instances.
        attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        attrs.setString(Tag.Modality, VR.CS, "SR");
        // CompletionFlag and VerificationFlag are fixed values; nothing in this class ever marks a
        // report as verified.
        attrs.setString(Tag.CompletionFlag, VR.CS, "COMPLETE");
        attrs.setString(Tag.VerificationFlag, VR.CS, "UNVERIFIED");
        attrs.setString(Tag.ContentDate, VR.DA, now.format(DATE_FMT));
        attrs.setString(Tag.ContentTime, VR.TM, now.format(TIME_FMT));

        // Skipping a null name avoids writing an empty ContentCreatorName tag.
        if (contentCreatorName != null) {
            attrs.setString(Tag.ContentCreatorName, VR.PN, contentCreatorName);
        }
        if (institutionName != null) {
            attrs.setString(Tag.InstitutionName, VR.LO, institutionName);
        }
    }

    private void setupSeriesInfo(Attributes attrs, String contentLabel, LocalDateTime now) {
        // Each call also creates a new SeriesInstanceUID, so every SR is placed in its own series
        // rather than appended to an existing one.
        attrs.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        attrs.setString(Tag.SeriesNumber, VR.IS, DEFAULT_SERIES_NUMBER);
        // The blank test trims the label, but the label is stored untrimmed; "  " falls back to
        // the default, while " Foo " is kept with its spaces.
        String desc = (contentLabel != null && !contentLabel.trim().isEmpty())
                ? contentLabel : DEFAULT_SERIES_DESCRIPTION;
        attrs.setString(Tag.SeriesDescription, VR.LO, desc);
        attrs.setString(Tag.SeriesDate, VR.DA, now.format(DATE_FMT));
        // Seconds-only here, unlike the microsecond ContentTime set in setupSRDocumentInfo.
        attrs.setString(Tag.SeriesTime, VR.TM, now.format(TIME_SHORT_FMT));
        attrs.setString(Tag.InstanceNumber, VR.IS, "1");
    }

    // ==================== Measurement group ====================

    private Attributes buildMeasurementGroup(Map<String, Object> measure,
                                             ScoordProjector.ImagePlane plane,
                                             Optional<String> forUid,
                                             Attributes sourceImage,
                                             int frameNumber) {
        // Shape must be a String and Data must be a Map; a value of another type makes these casts
        // throw ClassCastException, which propagates out of convert instead of counting as a skip.
        String shape = (String) measure.get("Shape");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) measure.get("Data");
        // A null return here is counted as skipped by the caller's loop.
        if (shape == null || data == null) {
            log.warn("[SR] Shape 또는 Data가 없는 measure 건너뜀: keys={}", measure.keySet());
            return null;
        }

        // shapeSuffix doubles as the supported-shape gate; it runs before the geometry check, so
        // an unsupported shape logs its own reason even when the plane is missing.
        String suffix = shapeSuffix(shape);
        if (suffix == null) {
            log.warn("[SR] SR 저장 미지원 shape: {}", shape);
            return null;
        }
        // Geometry is shared by all measures, so when it is missing, every supported measure fails
        // at this point.
        if (plane == null || !forUid.isPresent()) {
            log.warn("[SR] measure skip (shape={}): plane={} forUid={}",
                    shape, plane != null, forUid.isPresent());
            return null;
        }

        Attributes group = createContainerItem("CONTAINS", "125007", "DCM", "Measurement Group");
        // Five is only a capacity hint: RECT can add two secondary NUMs plus a comment and exceed
        // it.
        Sequence children = group.newSequence(Tag.ContentSequence, 5);

        // 1. Tracking Identifier (112039 DCM)
        String trackingId = TRACKING_ID_PREFIX + suffix;
        // The first two children are observation-context items that identify the annotation;
        // SCOORD3D and NUM items follow, matching the child order listed in the class Javadoc.
        children.add(createTextItem("HAS OBS CONTEXT", "112039", "DCM",
                "Tracking Identifier", trackingId));

        // 2. Tracking Unique Identifier (각 measure 별 새 UID — SR 내 유일 추적)
        children.add(createUidrefItem("HAS OBS CONTEXT", "112040", "DCM",
                "Tracking Unique Identifier", UIDUtils.createUID()));

        // 3. SCOORD3D Image Region
        // shape → PixelPoint 리스트로 변환 후 환자 좌표로 투영
        Attributes scoord3d = buildScoord3d(shape, data, plane, forUid.get(), sourceImage, frameNumber);
        // Returning null here also discards the tracking items already added, so no partial group
        // is ever emitted.
        if (scoord3d == null) {
            log.warn("[SR] measure skip (shape={}): SCOORD3D 생성 실패", shape);
            return null;
        }
        children.add(scoord3d);

        // 4. Numeric Measurement — Measurement Group 자식
        //    1차 NUM: shape 핵심 측정값 (LINE→Length, CIRCLE/ELLIPSE/RECT/POLYGON→면적)
        //    2차 NUM: CIRCLE diameter, RECT width/height, POLYGON perimeter
        Attributes num = buildShapeNumItem(shape, data, plane);
        // The primary NUM is null for ARROW and POINT, for LINE without a parseable measureText,
        // and for CIRCLE or ELLIPSE with invalid radii; the group is still kept in those cases.
        if (num != null) children.add(num);
        // Called after the primary NUM, so for CIRCLE the area item precedes the diameter, and for
        // RECT the area item precedes width and height.
        addSecondaryNumItems(shape, data, plane, children);

        // 5. Comment (TEXT, 121106) — 선택
        Object commentObj = data.get("comment");
        // Only a non-blank String is used; the text is stored untrimmed, and non-String values are
        // ignored.
        if (commentObj instanceof String && !((String) commentObj).trim().isEmpty()) {
            children.add(createTextItem("HAS OBS CONTEXT", "121106", "DCM", "Comment",
                    (String) commentObj));
        }

        return group;
    }

    private Attributes buildScoord3d(String shape, Map<String, Object> data,
                                     ScoordProjector.ImagePlane plane, String forUid,
                                     Attributes sourceImage, int frameNumber) {
        List<ScoordProjector.PixelPoint> pxPoints;
        String graphicType;
        switch (shape) {
            case "LINE":
            case "ARROW": {
                // Missing or non-numeric endpoint keys read as 0 through getFloat, so a malformed
                // LINE is drawn toward pixel (0,0) rather than rejected.
                pxPoints = Arrays.asList(
                        new ScoordProjector.PixelPoint(getFloat(data, "sx1"), getFloat(data, "sy1")),
                        new ScoordProjector.PixelPoint(getFloat(data, "sx2"), getFloat(data, "sy2")));
                graphicType = "POLYLINE";
                break;
            }
            case "RECT": {
                // 4 코너 polyline + 시작점으로 닫힘.
                double x1 = getFloat(data, "sx1"), y1 = getFloat(data, "sy1");
                double x2 = getFloat(data, "sx2"), y2 = getFloat(data, "sy2");
                // The fifth point repeats the first to close the outline; sx1=10, sy1=20, sx2=30,
                // sy2=50 gives (10,20),(30,20),(30,50),(10,50),(10,20).
                pxPoints = Arrays.asList(
                        new ScoordProjector.PixelPoint(x1, y1),
                        new ScoordProjector.PixelPoint(x2, y1),
                        new ScoordProjector.PixelPoint(x2, y2),
                        new ScoordProjector.PixelPoint(x1, y2),
                        new ScoordProjector.PixelPoint(x1, y1));
                graphicType = "POLYLINE";
                break;
            }
            // SCOORD3D has no CIRCLE type, so the circle is written as an ELLIPSE whose two axes
            // are both the diameter.
            case "CIRCLE": {
                // 축 정점 4개 (scx-r,scy), (scx+r,scy), (scx,scy-r), (scx,scy+r).
                double cx = getFloat(data, "scx"), cy = getFloat(data, "scy");
                // r is a pixel radius used on both axes; cx=100, cy=100, r=10 gives the endpoints
                // (90,100),(110,100),(100,90),(100,110).
                double r = getFloat(data, "r");
                pxPoints = Arrays.asList(
                        new ScoordProjector.PixelPoint(cx - r, cy),
                        new ScoordProjector.PixelPoint(cx + r, cy),
                        new ScoordProjector.PixelPoint(cx, cy - r),
                        new ScoordProjector.PixelPoint(cx, cy + r));
                graphicType = "ELLIPSE";
                break;
            }
            // The axis that is longer in millimetres is written first, as the major axis, and the
            // other axis second.
            case "ELLIPSE": {
                // 축 정점 4개 (cx-srx,cy), (cx+srx,cy), (cx,cy-sry), (cx,cy+sry)
                double cx = getFloat(data, "scx"), cy = getFloat(data, "scy");
                double rx = getFloat(data, "srx"), ry = getFloat(data, "sry");
                pxPoints = Arrays.asList(
                        new ScoordProjector.PixelPoint(cx - rx, cy),
                        new ScoordProjector.PixelPoint(cx + rx, cy),
                        new ScoordProjector.PixelPoint(cx, cy - ry),
                        new ScoordProjector.PixelPoint(cx, cy + ry));
                // The comparison is in millimetres, using each radius times its own spacing; with
                // rx=20, ry=30 and both spacings 0.5, 15 > 10, so the y-axis pair moves to the
                // front; equal lengths keep the x-axis pair first.
                if (ry * plane.getPixelSpacingRow() > rx * plane.getPixelSpacingColumn()) {
                    pxPoints = Arrays.asList(pxPoints.get(2), pxPoints.get(3), pxPoints.get(0), pxPoints.get(1));
                }
                graphicType = "ELLIPSE";
                break;
            }
            case "POLYGON": {
                // List<Map> / String "x,y …" / flat List<Number> 모두 지원.
                List<ScoordProjector.PixelPoint> pts = parsePolygonPoints(data);
                // This is the only SCOORD3D failure reachable from buildMeasurementGroup, because
                // shapeSuffix has already filtered out other shapes.
                if (pts == null || pts.size() < 3) {
                    log.warn("[SR] POLYGON 좌표 3개 이상 필요, got {}",
                            pts == null ? 0 : pts.size());
                    return null;
                }
                // Points are copied into a new list so the closing point can be appended without
                // altering pts.
                pxPoints = new ArrayList<>(pts);
                ScoordProjector.PixelPoint first = pts.get(0), last = pts.get(pts.size() - 1);
                // The comparison uses exact doubles, so a last point that only nearly equals the
                // first still gets a closing point; three input points become four in the graphic
                // data.
                if (first.x != last.x || first.y != last.y) pxPoints.add(first);
                graphicType = "POLYGON";
                break;
            }
            case "POINT": {
                // POINT reads its own keys sx and sy; absent keys become 0 through getFloat.
                pxPoints = Collections.singletonList(
                        new ScoordProjector.PixelPoint(getFloat(data, "sx"), getFloat(data, "sy")));
                graphicType = "POINT";
                break;
            }
            default:
                return null;
        }

        // 픽셀 좌표 → 환자 좌표 (점마다 float[3])
        float[] graphicData = new float[pxPoints.size() * 3];
        for (int i = 0; i < pxPoints.size(); i++) {
            // Every pixel point is projected through the same plane, so all points of one
            // annotation lie in the source image's plane in patient space.
            double[] xyz = ScoordProjector.unproject(pxPoints.get(i), plane);
            graphicData[i * 3] = (float) xyz[0];
            graphicData[i * 3 + 1] = (float) xyz[1];
            graphicData[i * 3 + 2] = (float) xyz[2];
        }

        Attributes scoord3d = new Attributes();
        scoord3d.setString(Tag.RelationshipType, VR.CS, "CONTAINS");
        scoord3d.setString(Tag.ValueType, VR.CS, "SCOORD3D");
        addConceptNameCode(scoord3d, "111030", "DCM", "Image Region");
        scoord3d.setString(Tag.GraphicType, VR.CS, graphicType);
        scoord3d.setFloat(Tag.GraphicData, VR.FL, graphicData);
        // This references the frame-of-reference UID resolved once in convert, the same for every
        // group.
        scoord3d.setString(Tag.ReferencedFrameOfReferenceUID, VR.UI, forUid);
        // ReferencedSOPSequence (선택 — 원본 이미지 참조, 멀티프레임이면 Frame 번호 포함)
        String refSopClass = sourceImage.getString(Tag.SOPClassUID);
        String refSopInst = sourceImage.getString(Tag.SOPInstanceUID);
        // Same rule as createImageItem: the image reference is attached only when both source UIDs
        // exist; otherwise the SCOORD3D is kept without it.
        if (refSopClass != null && refSopInst != null) {
            Sequence refSeq = scoord3d.newSequence(Tag.ReferencedSOPSequence, 1);
            Attributes refItem = new Attributes();
            refItem.setString(Tag.ReferencedSOPClassUID, VR.UI, refSopClass);
            refItem.setString(Tag.ReferencedSOPInstanceUID, VR.UI, refSopInst);
            // The frame rule is shared with the Image Library item, so both references agree on
            // whether a frame number is present.
            addReferencedFrameNumberIfMultiframe(refItem, sourceImage, frameNumber);
            refSeq.add(refItem);
        }

        return scoord3d;
    }

    /**
     * 멀티프레임 SOP 의 {@code ReferencedFrameNumber (0008,1160)} 삽입.
     * 단일 프레임 (NumberOfFrames ≤ 1) 이면 손대지 않고, frameNumber 가 [1, NumberOfFrames]
     * 범위 밖이면 경고만 남기고 생략한다.
     */
    private void addReferencedFrameNumberIfMultiframe(Attributes refItem, Attributes sourceImage,
                                                       int frameNumber) {
        // An absent NumberOfFrames reads as 0 and is treated like a single frame.
        int nof = sourceImage.getInt(Tag.NumberOfFrames, 0);
        if (nof <= 1) return;
        // With NumberOfFrames 5, a frameNumber of 0 or 6 only logs a warning; the reference is
        // still written, without a frame number.
        if (frameNumber < 1 || frameNumber > nof) {
            log.warn("[SR] frameNumber {} out of range [1, {}] — ReferencedFrameNumber 생략",
                    frameNumber, nof);
            return;
        }
        // Written as IS, DICOM's integer-string type, holding the 1-based frame number.
        refItem.setInt(Tag.ReferencedFrameNumber, VR.IS, frameNumber);
    }

    /**
     * POLYGON data.points 지원 3형:
     * <ol>
     *   <li>{@code List<Map<String,Object>>} — {@code x}/{@code y} key</li>
     *   <li>{@code String} — 공백 구분 "x,y x,y …"</li>
     *   <li>flat {@code List<Number>} — [x1,y1,x2,y2,…]</li>
     * </ol>
     * 그 외의 값이면 null.
     */
    private static List<ScoordProjector.PixelPoint> parsePolygonPoints(Map<String, Object> data) {
        // A missing points key returns null, which callers treat as too few points.
        Object pointsObj = data.get("points");
        if (pointsObj == null) return null;

        if (pointsObj instanceof String) {
            // Strings go to parsePointsString, which may return an empty list rather than null.
            return parsePointsString((String) pointsObj);
        }
        if (pointsObj instanceof List<?>) {
            List<?> list = (List<?>) pointsObj;
            // An empty list has no first element to decide its format from, so it is rejected
            // directly.
            if (list.isEmpty()) return null;
            // Only the first element's type chooses between the Map and Number formats; later
            // elements of another type are skipped, not rejected.
            Object first = list.get(0);
            if (first instanceof Map) {
                // Case 1: List<Map>
                List<ScoordProjector.PixelPoint> result = new ArrayList<>(list.size());
                for (Object o : list) {
                    // Entries that are not Maps, or that lack numeric x and y, are dropped
                    // silently, so the resulting count can fall below three and be rejected later.
                    if (!(o instanceof Map)) continue;
                    Map<?,?> p = (Map<?,?>) o;
                    Object xObj = p.get("x");
                    Object yObj = p.get("y");
                    if (xObj instanceof Number && yObj instanceof Number) {
                        result.add(new ScoordProjector.PixelPoint(
                                ((Number) xObj).doubleValue(), ((Number) yObj).doubleValue()));
                    }
                }
                return result;
            }
            if (first instanceof Number) {
                // Case 3: flat List<Number>
                if (list.size() % 2 != 0) {
                    log.warn("[SR] POLYGON flat Number 리스트 길이가 짝수여야 함, got {}", list.size());
                    return null;
                }
                List<ScoordProjector.PixelPoint> result = new ArrayList<>(list.size() / 2);
                // Steps by two, pairing element i as x with element i+1 as y; [10,20,30,40] gives
                // (10,20) and (30,40).
                for (int i = 0; i < list.size(); i += 2) {
                    Object xo = list.get(i), yo = list.get(i + 1);
                    // A pair is dropped if either element is not a Number, which can shorten the
                    // result.
                    if (xo instanceof Number && yo instanceof Number) {
                        result.add(new ScoordProjector.PixelPoint(
                                ((Number) xo).doubleValue(), ((Number) yo).doubleValue()));
                    }
                }
                return result;
            }
        }
        // Any other type, such as a Map or a list of Strings, yields null.
        return null;
    }

    private static List<ScoordProjector.PixelPoint> parsePointsString(String s) {
        // Blank input returns null, the same as a missing key.
        if (s == null || s.trim().isEmpty()) return null;
        // Whitespace separates pairs and commas separate coordinates, so "10,20  30,40" yields two
        // points.
        String[] pairs = s.trim().split("\\s+");
        List<ScoordProjector.PixelPoint> result = new ArrayList<>(pairs.length);
        for (String pair : pairs) {
            // Extra comma fields are ignored ("10,20,30" gives (10,20)), and a field without a
            // comma ("10") is dropped.
            String[] xy = pair.split(",");
            if (xy.length >= 2) {
                try {
                    double x = Double.parseDouble(xy[0].trim());
                    double y = Double.parseDouble(xy[1].trim());
                    result.add(new ScoordProjector.PixelPoint(x, y));
                } catch (NumberFormatException ignore) {
                    // 비수치 pair 건너뜀
                }
            }
        }
        // The list can be empty when no pair parses; buildScoord3d then rejects it by its size.
        return result;
    }

    // ==================== Shape 별 NUM (1차 / 2차) ====================

    private Attributes buildShapeNumItem(String shape, Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // This switch picks the single primary measurement for each shape; its cases must stay in
        // line with shapeSuffix to be reachable.
        switch (shape) {
            case "LINE":    return buildLengthNumItem(data, plane);
            case "CIRCLE":  return buildCircleAreaNumItem(data, plane);
            case "ELLIPSE": return buildEllipseAreaNumItem(data, plane);
            case "RECT":    return buildRectAreaNumItem(data, plane);
            case "POLYGON": return buildPolygonAreaNumItem(data, plane);
            // ARROW/POINT 은 1차 NUM 없음.
            default:        return null;
        }
    }

    /**
     * 2차 NUM — shape 별 부가 측정값 삽입 (Measurement Group 자식 추가).
     */
    private void addSecondaryNumItems(String shape, Map<String, Object> data, ScoordProjector.ImagePlane plane,
                                       Sequence children) {
        // Secondary items are appended to the group's existing children, after the primary NUM.
        switch (shape) {
            case "CIRCLE": {
                Attributes diameter = buildCircleDiameterNumItem(data, plane);
                if (diameter != null) children.add(diameter);
                break;
            }
            case "RECT": {
                Attributes width = buildRectWidthNumItem(data, plane);
                Attributes height = buildRectHeightNumItem(data, plane);
                if (width != null) children.add(width);
                if (height != null) children.add(height);
                break;
            }
            case "POLYGON": {
                Attributes perim = buildPolygonPerimeterNumItem(data, plane);
                if (perim != null) children.add(perim);
                break;
            }
            // LINE/ELLIPSE/ARROW/POINT: 2차 NUM 없음
            default:
        }
    }

    private Attributes buildLengthNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // LINE length comes from the displayed measureText string, not from the endpoint
        // coordinates, so plane is not used here.
        Object mtObj = data.get("measureText");
        if (!(mtObj instanceof String)) return null;
        String measureText = ((String) mtObj).trim();
        if (measureText.isEmpty()) return null;

        // 소수점 콤마 로캘 대응 ('14,32mm' → '14.32mm').
        String normalized = measureText.replaceAll("(\\d),(\\d)", "$1.$2");

        // "14,32 mm" becomes "14.32 mm" and matches with group 1 "14.32" and group 2 "mm"; a bare
        // "14.32" fails, because the pattern requires a unit.
        Matcher m = NUM_PATTERN.matcher(normalized);
        if (!m.matches()) {
            log.debug("[SR] NUM 파싱 실패 (pattern): shape=LINE measureText='{}'", measureText);
            return null;
        }
        double value;
        try {
            value = Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            log.debug("[SR] NUM 파싱 실패 (numeric): shape=LINE measureText='{}'", measureText);
            return null;
        }
        // The value is not rescaled to match the unit; "1.4cm" is stored as 1.4 with a centimetre
        // unit.
        CodedEntry unitCode = unitToCodedEntry(m.group(2));
        return createNumItem("CONTAINS", "121207", "DCM", "Length", value, unitCode);
    }

    private Attributes buildCircleAreaNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // r is in pixels, and a missing key reads as 0, which the next check rejects.
        double r = getFloat(data, "r");
        // NaN must be tested explicitly because NaN <= 0 is false.
        if (r <= 0 || Double.isNaN(r) || Double.isInfinite(r)) return null;
        // The area is π times the radius in mm along each axis; r=10 with both spacings 0.5 gives
        // π·5·5 ≈ 78.54 mm².
        double area = Math.PI * r * plane.getPixelSpacingColumn()
                    * r * plane.getPixelSpacingRow();
        return createNumItem("CONTAINS", "125309", "DCM", "Circle area", area, unitToCodedEntry("mm2"));
    }

    private Attributes buildEllipseAreaNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        double srx = getFloat(data, "srx");
        double sry = getFloat(data, "sry");
        // Non-positive or NaN radii skip the area item; the ellipse outline itself is still
        // written.
        if (srx <= 0 || sry <= 0 || Double.isNaN(srx) || Double.isNaN(sry)) return null;
        // srx=20, sry=10 with both spacings 0.5 gives π·10·5 ≈ 157.08 mm².
        double area = Math.PI * srx * plane.getPixelSpacingColumn()
                    * sry * plane.getPixelSpacingRow();
        return createNumItem("CONTAINS", "125310", "DCM", "Elliptical area", area, unitToCodedEntry("mm2"));
    }

    private Attributes buildRectAreaNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // abs makes corner order irrelevant; a zero-size rectangle still emits an area of 0.
        double dx = Math.abs(getFloat(data, "sx2") - getFloat(data, "sx1"));
        double dy = Math.abs(getFloat(data, "sy2") - getFloat(data, "sy1"));
        // sx1=10, sx2=30, sy1=20, sy2=50 with spacing 0.5 gives 10 mm · 15 mm = 150 mm².
        double area = dx * plane.getPixelSpacingColumn() * dy * plane.getPixelSpacingRow();
        return createNumItem("CONTAINS", "33488004", "SCT", "Area", area, unitToCodedEntry("mm2"));
    }

    private Attributes buildPolygonAreaNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // The points are parsed again from data, independently of buildScoord3d, so the computed
        // area ignores the closing point added there.
        List<ScoordProjector.PixelPoint> pts = parsePolygonPoints(data);
        if (pts == null || pts.size() < 3) return null;
        // Shoelace formula — 픽셀 면적 (부호 있는 합산 후 절대값 하프)
        double signedDouble = 0;
        int n = pts.size();
        // The modulo wraps the last point back to the first, so an open ring is closed implicitly;
        // an already closed ring adds only a zero-area edge.
        for (int i = 0; i < n; i++) {
            ScoordProjector.PixelPoint p = pts.get(i);
            ScoordProjector.PixelPoint q = pts.get((i + 1) % n);
            signedDouble += p.x * q.y - q.x * p.y;
        }
        // Square (0,0),(10,0),(10,10),(0,10): the terms are 0, 100, 100, 0, so the sum is 200 and
        // the area is 100 px²; abs makes vertex winding irrelevant.
        double pxArea = Math.abs(signedDouble) * 0.5;
        // Pixel area is scaled by both spacings; 100 px² at 0.5 × 0.5 gives 25 mm².
        double area = pxArea * plane.getPixelSpacingColumn() * plane.getPixelSpacingRow();
        return createNumItem("CONTAINS", "33488004", "SCT", "Area", area, unitToCodedEntry("mm2"));
    }

    /** CIRCLE 지름 (2r). Length 121207/DCM. 픽셀 간격은 column/row 의 기하평균 사용. */
    private Attributes buildCircleDiameterNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // Same validation as the circle area, so diameter and area are either both emitted or both
        // skipped.
        double r = getFloat(data, "r");
        if (r <= 0 || Double.isNaN(r) || Double.isInfinite(r)) return null;
        // Spacings 0.5 and 0.8 give sqrt(0.4) ≈ 0.632, so r=10 gives a diameter of about 12.65 mm.
        double psGeoMean = Math.sqrt(plane.getPixelSpacingColumn()
                                   * plane.getPixelSpacingRow());
        double diameter = 2.0 * r * psGeoMean;
        return createNumItem("CONTAINS", "121207", "DCM", "Length", diameter, unitToCodedEntry("mm"));
    }

    /** RECT 너비 (dx × PS column). Distance 121206/DCM. */
    private Attributes buildRectWidthNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // The width uses the column spacing only; sx1=10, sx2=30 at 0.5 gives 10 mm.
        double dx = Math.abs(getFloat(data, "sx2") - getFloat(data, "sx1"));
        double width = dx * plane.getPixelSpacingColumn();
        return createNumItem("CONTAINS", "121206", "DCM", "Distance", width, unitToCodedEntry("mm"));
    }

    /** RECT 높이 (dy × PS row). */
    private Attributes buildRectHeightNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // The height uses the row spacing only; sy1=20, sy2=50 at 0.5 gives 15 mm.
        double dy = Math.abs(getFloat(data, "sy2") - getFloat(data, "sy1"));
        double height = dy * plane.getPixelSpacingRow();
        return createNumItem("CONTAINS", "121206", "DCM", "Distance", height, unitToCodedEntry("mm"));
    }

    /** POLYGON 둘레. Path length 121211/DCM. 연속 edge 길이를 mm 단위로 합산.
     *  (픽셀 좌표 × PixelSpacing 기반) */
    private Attributes buildPolygonPerimeterNumItem(Map<String, Object> data, ScoordProjector.ImagePlane plane) {
        // Reached only after buildScoord3d has accepted at least three points, so the two-point
        // floor here does not decide anything.
        List<ScoordProjector.PixelPoint> pts = parsePolygonPoints(data);
        if (pts == null || pts.size() < 2) return null;
        double psCol = plane.getPixelSpacingColumn();
        double psRow = plane.getPixelSpacingRow();
        double perimeter = 0.0;
        int n = pts.size();
        // The wrap-around adds the closing edge; a 10-pixel square at spacing 0.5 gives 4 · 5 = 20
        // mm.
        for (int i = 0; i < n; i++) {
            ScoordProjector.PixelPoint p = pts.get(i);
            ScoordProjector.PixelPoint q = pts.get((i + 1) % n);
            double dxMm = (q.x - p.x) * psCol;
            double dyMm = (q.y - p.y) * psRow;
            // Each edge is scaled per axis before hypot, so anisotropic spacing is handled edge by
            // edge.
            perimeter += Math.hypot(dxMm, dyMm);
        }
        return createNumItem("CONTAINS", "121211", "DCM", "Path length", perimeter, unitToCodedEntry("mm"));
    }

    /**
     * UCUM 단위 매핑. null 이면 {@code 1} (no units), 알 수 없는 단위는 그대로 사용.
     */
    private static CodedEntry unitToCodedEntry(String unit) {
        // Yields the UCUM "no units" code "1"; LINE always passes a matched unit, so only other
        // callers could reach this.
        if (unit == null) return new CodedEntry("1", "UCUM", "no units");
        // Matching is case-insensitive under Locale.ROOT, so "MM" maps to mm, and the superscript
        // spellings map to the same codes.
        switch (unit.toLowerCase(Locale.ROOT)) {
            case "mm":  return new CodedEntry("mm", "UCUM", "millimeter");
            case "cm":  return new CodedEntry("cm", "UCUM", "centimeter");
            case "mm2":
            case "mm²": return new CodedEntry("mm2", "UCUM", "square millimeter");
            case "cm2":
            case "cm²": return new CodedEntry("cm2", "UCUM", "square centimeter");
            case "deg":
            case "°":   return new CodedEntry("deg", "UCUM", "degree");
            default:
                // An unknown unit is used unchanged as both code value and meaning; "px" becomes
                // ("px", UCUM, "px").
                return new CodedEntry(unit, "UCUM", unit);
        }
    }

    // ==================== ImagePlane 빌드 ====================

    private static ScoordProjector.ImagePlane buildImagePlane(Attributes sourceImage) {
        // Any of the three can be null when the tag is absent, and the length checks below reject
        // partial values.
        double[] ipp = sourceImage.getDoubles(Tag.ImagePositionPatient);
        double[] iop = sourceImage.getDoubles(Tag.ImageOrientationPatient);
        double[] ps = sourceImage.getDoubles(Tag.PixelSpacing);
        // All three tags must be present with exactly 3, 6 and 2 values; anything else disables
        // SCOORD3D output for the whole call.
        if (ipp == null || ipp.length != 3
                || iop == null || iop.length != 6
                || ps == null || ps.length != 2) {
            return null;
        }
        try {
            // The six orientation values are split into two direction vectors (the first three and
            // the last three), and the two spacing values are passed in tag order.
            return new ScoordProjector.ImagePlane(
                    ipp,
                    new double[]{iop[0], iop[1], iop[2]},
                    new double[]{iop[3], iop[4], iop[5]},
                    ps[0], ps[1]);
        } catch (IllegalArgumentException e) {
            // A constructor rejection is turned into null, which convert handles exactly like
            // missing geometry.
            log.warn("[SR] ImagePlane 구성 실패: {}", e.getMessage());
            return null;
        }
    }

    // ==================== Content Item Factory ====================

    private Attributes createContainerItem(String relationship, String codeValue, String scheme, String meaning) {
        Attributes item = new Attributes();
        item.setString(Tag.RelationshipType, VR.CS, relationship);
        item.setString(Tag.ValueType, VR.CS, "CONTAINER");
        // Nested containers use SEPARATE continuity, the same as the document root.
        item.setString(Tag.ContinuityOfContent, VR.CS, "SEPARATE");
        addConceptNameCode(item, codeValue, scheme, meaning);
        return item;
    }

    private Attributes createTextItem(String relationship, String codeValue, String scheme, String meaning,
                                      String textValue) {
        Attributes item = new Attributes();
        item.setString(Tag.RelationshipType, VR.CS, relationship);
        item.setString(Tag.ValueType, VR.CS, "TEXT");
        addConceptNameCode(item, codeValue, scheme, meaning);
        // A null text becomes "" so TextValue is always present.
        item.setString(Tag.TextValue, VR.UT, textValue != null ? textValue : "");
        return item;
    }

    private Attributes createUidrefItem(String relationship, String codeValue, String scheme, String meaning,
                                        String uid) {
        Attributes item = new Attributes();
        item.setString(Tag.RelationshipType, VR.CS, relationship);
        item.setString(Tag.ValueType, VR.CS, "UIDREF");
        addConceptNameCode(item, codeValue, scheme, meaning);
        // The UID value goes in the UID tag with UI value representation.
        item.setString(Tag.UID, VR.UI, uid);
        return item;
    }

    private Attributes createCodeItem(String relationship, String nameCode, String nameScheme, String nameMeaning,
                                      CodedEntry codeValue) {
        Attributes item = new Attributes();
        item.setString(Tag.RelationshipType, VR.CS, relationship);
        item.setString(Tag.ValueType, VR.CS, "CODE");
        addConceptNameCode(item, nameCode, nameScheme, nameMeaning);
        // The coded answer goes in ConceptCodeSequence, separate from the ConceptNameCodeSequence
        // that names the question.
        Sequence codeSeq = item.newSequence(Tag.ConceptCodeSequence, 1);
        Attributes code = new Attributes();
        code.setString(Tag.CodeValue, VR.SH, codeValue.getCodeValue());
        code.setString(Tag.CodingSchemeDesignator, VR.SH, codeValue.getCodingSchemeDesignator());
        code.setString(Tag.CodeMeaning, VR.LO, codeValue.getCodeMeaning());
        codeSeq.add(code);
        return item;
    }

    private Attributes createNumItem(String relationship, String codeValue, String scheme, String meaning,
                                     double value, CodedEntry units) {
        Attributes item = new Attributes();
        item.setString(Tag.RelationshipType, VR.CS, relationship);
        item.setString(Tag.ValueType, VR.CS, "NUM");
        addConceptNameCode(item, codeValue, scheme, meaning);
        Sequence mvSeq = item.newSequence(Tag.MeasuredValueSequence, 1);
        Attributes mv = new Attributes();
        // A single DS value; the double is written as given, with no rounding in this method.
        mv.setDouble(Tag.NumericValue, VR.DS, new double[]{value});
        // Each NUM carries exactly one unit code, nested inside its measured-value item.
        Sequence unitsSeq = mv.newSequence(Tag.MeasurementUnitsCodeSequence, 1);
        Attributes unitAttr = new Attributes();
        unitAttr.setString(Tag.CodeValue, VR.SH, units.getCodeValue());
        unitAttr.setString(Tag.CodingSchemeDesignator, VR.SH, units.getCodingSchemeDesignator());
        unitAttr.setString(Tag.CodeMeaning, VR.LO, units.getCodeMeaning());
        unitsSeq.add(unitAttr);
        mvSeq.add(mv);
        return item;
    }

    private Attributes createImageItem(Attributes sourceImage, int frameNumber) {
        String refSopClass = sourceImage.getString(Tag.SOPClassUID);
        String refSopInst = sourceImage.getString(Tag.SOPInstanceUID);
        // Without both UIDs no reference can be formed, and the caller leaves the Image Library
        // empty.
        if (refSopClass == null || refSopInst == null) {
            return null;
        }
        Attributes item = new Attributes();
        item.setString(Tag.RelationshipType, VR.CS, "CONTAINS");
        item.setString(Tag.ValueType, VR.CS, "IMAGE");
        Sequence refSeq = item.newSequence(Tag.ReferencedSOPSequence, 1);
        Attributes ref = new Attributes();
        ref.setString(Tag.ReferencedSOPClassUID, VR.UI, refSopClass);
        ref.setString(Tag.ReferencedSOPInstanceUID, VR.UI, refSopInst);
        // Uses the same frame rule as the SCOORD3D reference.
        addReferencedFrameNumberIfMultiframe(ref, sourceImage, frameNumber);
        refSeq.add(ref);
        return item;
    }

    private void addConceptNameCode(Attributes item, String codeValue, String scheme, String meaning) {
        // Every content item built here gets exactly one concept-name code.
        Sequence seq = item.newSequence(Tag.ConceptNameCodeSequence, 1);
        Attributes code = new Attributes();
        code.setString(Tag.CodeValue, VR.SH, codeValue);
        code.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
        code.setString(Tag.CodeMeaning, VR.LO, meaning);
        seq.add(code);
    }

    private void addEvidenceSequence(Attributes attrs, Attributes sourceImage) {
        // The evidence lists exactly one study, series and instance, all taken from the source
        // image.
        Sequence evidenceSeq = attrs.newSequence(Tag.CurrentRequestedProcedureEvidenceSequence, 1);

        Attributes evidence = new Attributes();
        evidence.setString(Tag.StudyInstanceUID, VR.UI, sourceImage.getString(Tag.StudyInstanceUID));
        Sequence seriesSeq = evidence.newSequence(Tag.ReferencedSeriesSequence, 1);

        Attributes series = new Attributes();
        // The source's SeriesInstanceUID is referenced here, not the new SR series created in
        // setupSeriesInfo.
        series.setString(Tag.SeriesInstanceUID, VR.UI, sourceImage.getString(Tag.SeriesInstanceUID));
        Sequence sopSeq = series.newSequence(Tag.ReferencedSOPSequence, 1);

        Attributes sop = new Attributes();
        sop.setString(Tag.ReferencedSOPClassUID, VR.UI, sourceImage.getString(Tag.SOPClassUID));
        sop.setString(Tag.ReferencedSOPInstanceUID, VR.UI, sourceImage.getString(Tag.SOPInstanceUID));
        sopSeq.add(sop);

        seriesSeq.add(series);
        evidenceSeq.add(evidence);
    }

    /**
     * Modality 별 Procedure Reported 코드:
     * MG = Mammography (SRT P5-40010), US = Ultrasound (SRT P5-B0000),
     * 그 외 = Projection radiography (DCM 113704).
     * Modality 분류는 {@link Config#dicom()} 를 따른다.
     */
    private static CodedEntry getProcedureCode(String modality) {
        // MG is tested before US, so a modality that Config classifies as both is reported as
        // Mammography.
        if (Config.getInstance().dicom().isMgModality(modality)) {
            return new CodedEntry("P5-40010", "SRT", "Mammography");
        }
        if (Config.getInstance().dicom().isUsModality(modality)) {
            return new CodedEntry("P5-B0000", "SRT", "Ultrasound");
        }
        // The default for every modality that is neither MG nor US, including the "OT" fallback.
        return new CodedEntry("113704", "DCM", "Projection radiography");
    }

    /**
     * Accepts Numbers and numeric Strings; a missing key, another type or an unparseable String
     * yields 0, so "12.5" gives 12.5 and "abc" gives 0.
     */
    private static double getFloat(Map<String, Object> data, String key) {
        Object v = data.get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try { return Double.parseDouble((String) v); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    /**
     * The switch is case-sensitive, so "line" is unsupported; each supported shape here needs a
     * matching case in buildScoord3d.
     */
    private static String shapeSuffix(String shape) {
        switch (shape) {
            case "LINE":    return "Length";
            case "ARROW":   return "ArrowAnnotate";
            case "RECT":    return "RectangleROI";
            case "CIRCLE":  return "CircleROI";
            case "ELLIPSE": return "EllipticalROI";
            case "POLYGON": return "PlanarFreehandROI";
            case "POINT":   return "ProbePickingTool";
            default:        return null;
        }
    }

}
