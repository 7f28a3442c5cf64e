package elbelor.dicom.pr;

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
 * 어노테이션 JSON을 DICOM PR(Presentation State) 형식으로 변환
 *
 * 표준 GSPS(Grayscale Softcopy Presentation State) 형식으로 생성
 */
public class AnnotationToPRConverter {

    private static final Logger log = LoggerFactory.getLogger(AnnotationToPRConverter.class);

    // SOP Class UID for Grayscale Softcopy Presentation State Storage
    private static final String GSPS_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.11.1";
    private static final String DEFAULT_LAYER_NAME = "MPVIEW_ANNOTATIONS";
    // PR 모달리티
    private static final String PR_MODALITY = "PR";

    // Series Number for PR
    private static final String DEFAULT_SERIES_NUMBER = "9999";

    // 날짜/시간 포맷
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss");

    /**
     * Annotation 데이터를 DICOM PR Attributes로 변환
     *
     * @param sourceImage 원본 DICOM 이미지의 Attributes (환자/스터디 정보 복사용)
     * @param measures Annotation measure 배열
     * @param contentLabel PR Content Label
     * @return PR DICOM Attributes
     */
    public Attributes convert(Attributes sourceImage, List<Map<String, Object>> measures, String contentLabel) {
        // Callers without a frame reference frame 1. That frame is dropped anyway for single-frame
        // sources.
        return convert(sourceImage, measures, contentLabel, 1);
    }

    /**
     * {@link #convert(Attributes, List, String)}에 {@code frameNumber}(1-based) 인자를 추가한 본체.
     * 기존 시그니처는 frameNumber=1 로 위임한다.
     *
     * <p>다중프레임 원본인 경우 frameNumber 는 {@code ReferencedFrameNumber}(0008,1160)로
     * {@code ReferencedSOPInstanceUID}(0008,1155)와 함께 기록된다.
     */
    public Attributes convert(Attributes sourceImage, List<Map<String, Object>> measures, String contentLabel,
            int frameNumber) {

        if (sourceImage == null) {
            throw new IllegalArgumentException("Source image attributes cannot be null");
        }

        // A null measures list is logged as 0 and is handled like an empty one.
        log.info("[PR] Annotation {} 개를 PR로 변환 (frame={})", (measures != null ? measures.size() : 0), frameNumber);

        // 새 Attributes 생성
        Attributes attrs = new Attributes();

        // ===== 1. 환자/스터디 정보 복사 =====
        copyPatientStudyInfo(sourceImage, attrs);

        // ===== 2. PR 기본 정보 설정 =====
        setupPRBasicInfo(attrs, contentLabel);

        // ===== 3. Referenced Series Sequence 생성 =====
        createReferencedSeriesSequence(sourceImage, attrs, frameNumber);

        // ===== 4. Graphic Layer Sequence 생성 =====
        createGraphicLayerSequence(attrs);

        // ===== 5. Graphic Annotation Sequence 생성 =====
        if (measures != null && !measures.isEmpty()) {
            // With no measures, no annotation sequence is written, but the default layer is still
            // created.
            createGraphicAnnotationSequence(attrs, measures, sourceImage, frameNumber);
        }

        log.info("[PR] PR 생성 완료: SOP Instance UID={}", attrs.getString(Tag.SOPInstanceUID));

        return attrs;
    }

    /**
     * PresentationState 객체를 DICOM PR Attributes로 변환
     *
     * <p>{@link PresentationStateLoader}가 파싱한 레이어/어노테이션 정보를 사용하여 DICOM 태그에 매핑합니다.</p>
     *
     * <p>매핑 테이블:</p>
     * <ul>
     *   <li>GraphicLayer → GraphicLayerSequence</li>
     *   <li>GraphicAnnotation → GraphicAnnotationSequence</li>
     *   <li>GraphicObject → GraphicObjectSequence</li>
     *   <li>TextObject → TextObjectSequence</li>
     * </ul>
     *
     * @param sourceImage 원본 DICOM 이미지의 Attributes (환자/스터디 정보 복사용)
     * @param ps PresentationState 객체
     * @return PR DICOM Attributes
     * @see PresentationState
     * @see PresentationStateLoader
     */
    public Attributes convert(Attributes sourceImage, PresentationState ps) {
        if (sourceImage == null || ps == null) {
            throw new IllegalArgumentException("Source image and PresentationState cannot be null");
        }

        log.debug("[PR] PresentationState를 DICOM Attributes로 변환 시작");

        // 새 Attributes 생성
        Attributes attrs = new Attributes();

        // ===== 1. 환자/스터디 정보 복사 =====
        copyPatientStudyInfo(sourceImage, attrs);

        // ===== 2. PR 기본 정보 설정 =====
        setupPRBasicInfo(attrs, ps.getContentLabel() != null ? ps.getContentLabel() : "MP VIEW PR");

        // ===== 3. Referenced Series Sequence 생성 =====
        //       Series-level 단일 frame: 첫 annotation 의 첫 referencedFrameNumber 채택.
        //       다른 annotation 의 frame 이 다르면 warn 만 남긴다.
        int seriesLevelFrame = 1;
        // The series-level reference can carry only one frame, so the first annotation's first
        // frame is used. Annotations with no frame numbers are skipped in the check, and only the
        // first mismatch is logged before the loop breaks.
        if (!ps.getAnnotations().isEmpty()) {
            var fns = ps.getAnnotations().get(0).getReferencedFrameNumbers();
            if (!fns.isEmpty()) {
                seriesLevelFrame = fns.get(0);
            }
            for (int i = 1; i < ps.getAnnotations().size(); i++) {
                var f = ps.getAnnotations().get(i).getReferencedFrameNumbers();
                if (!f.isEmpty() && f.get(0).intValue() != seriesLevelFrame) {
                    log.warn("[PR] PS 경로 frame 혼재 감지 — Series-level={}, annotation[{}]={}. " +
                             "annotation-level 은 개별 보존. 현재 mView UX 에서 비정상 시나리오 — 호출자 확인 권고.",
                            seriesLevelFrame, i, f.get(0));
                    break;
                }
            }
        }
        // Each annotation item still records its own frame at the per-annotation reference below,
        // so a mismatch here leaves the annotation-level frames intact.
        createReferencedSeriesSequence(sourceImage, attrs, seriesLevelFrame);

        // ===== 4. Graphic Layer Sequence 생성 (PS의 layers 기반) =====
        createGraphicLayerSequenceFromPS(attrs, ps);

        // ===== 5. Graphic Annotation Sequence 생성 (PS의 annotations 기반) =====
        createGraphicAnnotationSequenceFromPS(attrs, ps, sourceImage);

        return attrs;
    }

    /**
     * ContentLabel(0070,0080)을 CS VR 유효 문자열로 정제
     *
     * CS VR 규칙:
     * - 허용 문자: 'A'-'Z', '0'-'9', '_', ' '(공백)
     * - 소문자는 대문자로 변환
     * - 특수문자 등 허용되지 않는 문자는 제거
     * - 최대 16자
     * - 빈 문자열 또는 null → 기본값 "MPVIEW"
     *
     * @param label 원본 ContentLabel 문자열
     * @return CS VR에 적합한 정제된 문자열 (유효한 값이 없으면 "MPVIEW")
     */
    static String sanitizeContentLabel(String label) {
        if (label == null || label.isEmpty()) {
            return "MPVIEW";
        }
        // Letters are uppercased first so that lowercase input survives the A–Z filter. For
        // example, "Chest CT #1" becomes "CHEST CT 1".
        String upper = label.toUpperCase();
        StringBuilder sb = new StringBuilder();
        // The loop stops once 16 kept characters are collected. The trim afterwards can shorten
        // the result further.
        for (int i = 0; i < upper.length() && sb.length() < 16; i++) {
            char c = upper.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == ' ') {
                sb.append(c);
            }
        }
        String result = sb.toString().trim();
        // An input made only of disallowed characters or spaces also falls back to "MPVIEW".
        return result.isEmpty() ? "MPVIEW" : result;
    }

    /**
     * 환자/스터디 정보 복사
     */
    private void copyPatientStudyInfo(Attributes source, Attributes target) {
        // 환자 정보
        target.setString(Tag.PatientName, VR.PN, source.getString(Tag.PatientName, ""));
        target.setString(Tag.PatientID, VR.LO, source.getString(Tag.PatientID, ""));
        target.setString(Tag.PatientBirthDate, VR.DA, source.getString(Tag.PatientBirthDate, ""));
        target.setString(Tag.PatientSex, VR.CS, source.getString(Tag.PatientSex, ""));
        target.setString(Tag.StudyInstanceUID, VR.UI, source.getString(Tag.StudyInstanceUID));

        // 스터디 정보
        target.setString(Tag.StudyDate, VR.DA, source.getString(Tag.StudyDate, ""));
        target.setString(Tag.StudyTime, VR.TM, source.getString(Tag.StudyTime, ""));
        target.setString(Tag.AccessionNumber, VR.SH, source.getString(Tag.AccessionNumber, ""));
        target.setString(Tag.ReferringPhysicianName, VR.PN, source.getString(Tag.ReferringPhysicianName, ""));
        target.setString(Tag.StudyID, VR.SH, source.getString(Tag.StudyID, ""));

        // 시리즈 정보 (새 값 생성)
        target.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        target.setString(Tag.SeriesNumber, VR.IS, DEFAULT_SERIES_NUMBER);
        target.setString(Tag.SeriesDescription, VR.LO, "MP VIEW Presentation State");

        // 시리즈 생성 일시
        LocalDateTime now = LocalDateTime.now();
        target.setString(Tag.SeriesDate, VR.DA, now.format(DATE_FORMATTER));
        target.setString(Tag.SeriesTime, VR.TM, now.format(TIME_FORMATTER));

        log.debug("[PR] 환자/스터디 정보 복사 완료");
    }

    /**
     * PR 기본 정보 설정
     */
    private void setupPRBasicInfo(Attributes attrs, String contentLabel) {
        // SpecificCharacterSet
        attrs.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");

        // SOP Common Module
        attrs.setString(Tag.SOPClassUID, VR.UI, GSPS_SOP_CLASS);
        // A new instance UID is made on every call. The log at the end of convert reads it back.
        attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());

        // Modality
        attrs.setString(Tag.Modality, VR.CS, PR_MODALITY);

        // Presentation State Identification
        LocalDateTime now = LocalDateTime.now();
        attrs.setString(Tag.PresentationCreationDate, VR.DA, now.format(DATE_FORMATTER));
        attrs.setString(Tag.PresentationCreationTime, VR.TM, now.format(TIME_FORMATTER));

        // ContentLabel: CS VR 규칙 준수 (최대 16자, 대문자+숫자+언더스코어+공백만 허용)
        attrs.setString(Tag.ContentLabel, VR.CS, sanitizeContentLabel(contentLabel));
        // The unsanitized label is kept here, so its original text survives in ContentDescription
        // while ContentLabel holds the CS-safe form.
        attrs.setString(Tag.ContentDescription, VR.LO, contentLabel != null ? contentLabel : "MP VIEW Annotations");
        attrs.setString(Tag.ContentCreatorName, VR.PN, "MP VIEW");

        // Instance Creation Date / Time
        attrs.setString(524306, VR.DA, now.format(DATE_FORMATTER));
        attrs.setString(524307, VR.TM, now.format(TIME_FORMATTER));

        // InstanceNumber 설정
        attrs.setString(Tag.InstanceNumber, VR.IS, "1");
    }

    /**
     * 참조 시리즈 시퀀스 생성 (템플릿 방식)
     */
    private void createReferencedSeriesSequence(Attributes source, Attributes target, int frameNumber) {
        Sequence refSeriesSeq = target.newSequence(Tag.ReferencedSeriesSequence, 1);

        Attributes refSeries = new Attributes();
        refSeries.setString(Tag.SeriesInstanceUID, VR.UI, source.getString(Tag.SeriesInstanceUID));

        // 이미지 참조 시퀀스
        Sequence refImageSeq = refSeries.newSequence(Tag.ReferencedImageSequence, 1);
        Attributes refImage = new Attributes();
        refImage.setString(Tag.ReferencedSOPClassUID, VR.UI, source.getString(Tag.SOPClassUID));
        refImage.setString(Tag.ReferencedSOPInstanceUID, VR.UI, source.getString(Tag.SOPInstanceUID));
        addReferencedFrameNumberIfMultiframe(refImage, source, frameNumber);
        refImageSeq.add(refImage);

        refSeriesSeq.add(refSeries);
        log.debug("[PR] ReferencedSeriesSequence 생성: frame={}", frameNumber);
    }

    /**
     * 다중프레임 source 에 한해 ReferencedFrameNumber(0008,1160)을 기록.
     * 단일프레임(NOF=1 또는 NOF 태그 부재) 원본에서는 생략.
     */
    private void addReferencedFrameNumberIfMultiframe(Attributes refImage, Attributes sourceImage, int frameNumber) {
        int nof = sourceImage.getInt(Tag.NumberOfFrames, 0);
        // A missing NumberOfFrames reads as 0, so both a single-frame source and one without the
        // tag are left with no frame number.
        if (nof <= 1) return;
        // An out-of-range frame is dropped and only logged. The image reference is still written,
        // just without ReferencedFrameNumber.
        if (frameNumber >= 1 && frameNumber <= nof) {
            refImage.setInt(Tag.ReferencedFrameNumber, VR.IS, frameNumber);
        } else {
            log.warn("[PR] frameNumber {} out of range [1, {}] — ReferencedFrameNumber 생략", frameNumber, nof);
        }
    }

    /**
     * 그래픽 레이어 시퀀스 생성 (기본값)
     */
    private void createGraphicLayerSequence(Attributes target) {
        createGraphicLayerSequence(target, DEFAULT_LAYER_NAME, 0xFFFF00); // 노란색
    }

    /**
     * 그래픽 레이어 시퀀스 생성 (지정 레이어)
     */
    private void createGraphicLayerSequence(Attributes target, String layerName, int color) {
        Sequence layerSeq = target.newSequence(Tag.GraphicLayerSequence, 1);

        Attributes layer = new Attributes();
        layer.setString(Tag.GraphicLayer, VR.CS, layerName);
        layer.setInt(Tag.GraphicLayerOrder, VR.IS, 1);
        layer.setString(Tag.GraphicLayerDescription, VR.LO, "MP VIEW User Annotations");

        // Recommended Layer Color (0070,0401) — RGB 를 CIELab 3 값으로 변환해 기록
        int[] cieLab = PresentationStateLoader.rgbToCieLab(color);
        // The layer color is stored as the CIELab values returned by rgbToCieLab, not as packed
        // RGB.
        layer.setInt(Tag.GraphicLayerRecommendedDisplayCIELabValue, VR.US, cieLab);

        layerSeq.add(layer);
    }

    /**
     * PresentationState의 레이어 정보를 기반으로 GraphicLayerSequence 생성
     *
     * @param target 대상 Attributes
     * @param ps PresentationState 객체
     */
    private void createGraphicLayerSequenceFromPS(Attributes target, PresentationState ps) {
        List<GraphicLayer> layers = ps.getLayers();

        // With no layers, the default layer is written. Its name matches the fallback used for
        // annotations that have no layer name.
        if (layers.isEmpty()) {
            // 기본 레이어 생성
            createGraphicLayerSequence(target);
            return;
        }

        Sequence layerSeq = target.newSequence(Tag.GraphicLayerSequence, layers.size());

        for (GraphicLayer layer : layers) {
            Attributes layerAttrs = new Attributes();
            layerAttrs.setString(Tag.GraphicLayer, VR.CS, layer.getName());
            layerAttrs.setInt(Tag.GraphicLayerOrder, VR.IS, layer.getOrder());

            if (layer.getDescription() != null) {
                layerAttrs.setString(Tag.GraphicLayerDescription, VR.LO, layer.getDescription());
            }

            // Recommended Layer Color — 레이어의 RGB 색상을 CIELab 3 값으로 변환 후 기록
            int[] cieLab = PresentationStateLoader.rgbToCieLab(layer.getColor());
            layerAttrs.setInt(Tag.GraphicLayerRecommendedDisplayCIELabValue, VR.US, cieLab);

            layerSeq.add(layerAttrs);
        }
    }

    /**
     * 그래픽 어노테이션 시퀀스 생성
     *
     * <p>template 방식 (PR 신규 작성) — 모든 measures 는 호출자가 지정한 단일 frameNumber 로 참조된다.
     */
    private void createGraphicAnnotationSequence(Attributes target, List<Map<String, Object>> measures,
            Attributes sourceImage, int frameNumber) {

        // The template path writes exactly one annotation item, and every measure's graphic and
        // text objects go into it.
        Sequence annotSeq = target.newSequence(Tag.GraphicAnnotationSequence, 1);

        Attributes annotation = new Attributes();
        // This must match the layer name created by createGraphicLayerSequence, which writes
        // DEFAULT_LAYER_NAME with the same value. Otherwise the annotation would point at a layer
        // that does not exist.
        annotation.setString(Tag.GraphicLayer, VR.CS, "MPVIEW_ANNOTATIONS");

        // Referenced Image Sequence — 호출자가 명시한 frameNumber 사용
        createAnnotationReferencedImageSequence(annotation, sourceImage, frameNumber);

        // Graphic Object Sequence - 도형 어노테이션
        Sequence graphicObjSeq = annotation.newSequence(Tag.GraphicObjectSequence, measures.size());

        // Text Object Sequence - 텍스트 어노테이션 (빈 시퀀스 미리 생성)
        Sequence textObjSeq = annotation.newSequence(Tag.TextObjectSequence, 0);

        int graphicCount = 0;
        int textCount = 0;

        for (Map<String, Object> measure : measures) {
            String shape = (String) measure.get("Shape");
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) measure.get("Data");

            // A measure without a Data map is skipped entirely and produces neither a graphic nor
            // a text.
            if (data == null) {
                log.warn("[PR] Measure에 Data가 없습니다: {}", measure);
                continue;
            }

            // Shape 타입에 따라 분기
            if ("TEXT".equals(shape)) {
                // Standalone TEXT 도형 → TextObjectSequence
                addTextObject(textObjSeq, data);
                textCount++;
            } else {
                // 실제 그래픽 도형 → GraphicObjectSequence
                if (addGraphicObject(graphicObjSeq, shape, data)) {
                    graphicCount++;
                }

                // 도형의 측정값 텍스트 → TextObjectSequence
                String measureText = (String) data.get("measureText");
                if (measureText != null && !measureText.isEmpty()) {
                    addMeasureTextObject(textObjSeq, shape, data, measureText);
                    textCount++;
                }
            }
        }

        // 빈 시퀀스 제거
        if (graphicObjSeq.isEmpty()) {
            annotation.remove(Tag.GraphicObjectSequence);
        }
        if (textObjSeq.isEmpty()) {
            annotation.remove(Tag.TextObjectSequence);
        }

        annotSeq.add(annotation);

        log.debug("[PR] GraphicAnnotationSequence 생성: 도형={}, 텍스트={}", graphicCount, textCount);
    }

    /**
     * GraphicAnnotationSequence 의 Referenced Image Sequence 생성 — 호출자 frameNumber 사용.
     * 다중프레임 source 에 한해 ReferencedFrameNumber 기록.
     */
    private void createAnnotationReferencedImageSequence(Attributes annotation, Attributes sourceImage, int frameNumber) {
        Sequence refImageSeq = annotation.newSequence(Tag.ReferencedImageSequence, 1);

        Attributes refImage = new Attributes();
        refImage.setString(Tag.ReferencedSOPClassUID, VR.UI, sourceImage.getString(Tag.SOPClassUID));
        refImage.setString(Tag.ReferencedSOPInstanceUID, VR.UI, sourceImage.getString(Tag.SOPInstanceUID));
        addReferencedFrameNumberIfMultiframe(refImage, sourceImage, frameNumber);

        refImageSeq.add(refImage);
    }


    /**
     * PresentationState의 annotations를 기반으로 GraphicAnnotationSequence 생성
     *
     * @param target 대상 Attributes
     * @param ps PresentationState 객체
     * @param sourceImage 원본 이미지
     */
    private void createGraphicAnnotationSequenceFromPS(Attributes target, PresentationState ps, Attributes sourceImage) {
        List<GraphicAnnotation> annotations = ps.getAnnotations();

        if (annotations.isEmpty()) {
            return;
        }

        Sequence annotSeq = target.newSequence(Tag.GraphicAnnotationSequence, annotations.size());

        for (GraphicAnnotation ga : annotations) {
            Attributes annotAttrs = new Attributes();
            // Annotations without a layer name fall back to DEFAULT_LAYER_NAME.
            annotAttrs.setString(Tag.GraphicLayer, VR.CS, ga.getLayerName() != null ? ga.getLayerName() : DEFAULT_LAYER_NAME);

            // annotation 별 frame: 첫 referencedFrameNumber 사용 (없으면 1)
            int perAnnotationFrame = ga.getReferencedFrameNumbers().isEmpty()
                    ? 1 : ga.getReferencedFrameNumbers().get(0);
            Sequence refSeq = annotAttrs.newSequence(Tag.ReferencedImageSequence, 1);
            Attributes refImage = new Attributes();
            refImage.setString(Tag.ReferencedSOPClassUID, VR.UI, sourceImage.getString(Tag.SOPClassUID));
            refImage.setString(Tag.ReferencedSOPInstanceUID, VR.UI, sourceImage.getString(Tag.SOPInstanceUID));
            addReferencedFrameNumberIfMultiframe(refImage, sourceImage, perAnnotationFrame);
            refSeq.add(refImage);

            // Graphic Objects
            if (!ga.getGraphics().isEmpty()) {
                Sequence graphicSeq = annotAttrs.newSequence(Tag.GraphicObjectSequence, ga.getGraphicCount());

                for (GraphicObject go : ga.getGraphics()) {
                    addGraphicObjectFromModel(graphicSeq, go);
                }
            }

            // Text Objects
            if (!ga.getTexts().isEmpty()) {
                Sequence textSeq = annotAttrs.newSequence(Tag.TextObjectSequence, ga.getTextCount());

                for (TextObject to : ga.getTexts()) {
                    addTextObjectFromModel(textSeq, to);
                }
            }

            annotSeq.add(annotAttrs);
        }
    }

    /**
     * GraphicObject 모델을 GraphicObjectSequence 항목으로 변환
     */
    private void addGraphicObjectFromModel(Sequence seq, GraphicObject graphic) {
        Attributes graphicAttrs = new Attributes();
        graphicAttrs.setString(Tag.GraphicType, VR.CS, graphic.getGraphicType());
        graphicAttrs.setInt(Tag.GraphicDimensions, VR.US, 2);
        graphicAttrs.setFloat(Tag.GraphicData, VR.FL, graphic.getGraphicData());
        graphicAttrs.setString(Tag.GraphicFilled, VR.CS, graphic.isFilled() ? "Y" : "N");
        graphicAttrs.setString(Tag.GraphicAnnotationUnits, VR.CS, "PIXEL");

        // 기본 굵기(1.0)가 아닐 때만 Line Style Sequence 기록
        if (graphic.getLineThickness() != 1.0f) {
            Sequence lineStyleSeq = graphicAttrs.newSequence(Tag.LineStyleSequence, 1);
            Attributes lineStyle = new Attributes();
            lineStyle.setFloat(Tag.LineThickness, VR.FL, graphic.getLineThickness());
            lineStyleSeq.add(lineStyle);
        }

        seq.add(graphicAttrs);
    }

    /**
     * TextObject 모델을 TextObjectSequence 항목으로 변환
     */
    private void addTextObjectFromModel(Sequence seq, TextObject text) {
        Attributes textAttrs = new Attributes();
        textAttrs.setString(Tag.UnformattedTextValue, VR.ST, text.getText() != null ? text.getText() : "");
        textAttrs.setFloat(Tag.AnchorPoint, VR.FL, text.getAnchorX(), text.getAnchorY());
        textAttrs.setString(Tag.AnchorPointVisibility, VR.CS, text.isAnchorVisible() ? "Y" : "N");
        textAttrs.setString(Tag.AnchorPointAnnotationUnits, VR.CS, text.getAnnotationUnits());

        if (text.hasBoundingBox()) {
            textAttrs.setFloat(Tag.BoundingBoxTopLeftHandCorner, VR.FL,
                    text.getBoundingBoxX1(), text.getBoundingBoxY1());
            textAttrs.setFloat(Tag.BoundingBoxBottomRightHandCorner, VR.FL,
                    text.getBoundingBoxX2(), text.getBoundingBoxY2());
            textAttrs.setString(Tag.BoundingBoxTextHorizontalJustification, VR.CS, text.getHorizontalJustification());
            textAttrs.setString(Tag.BoundingBoxAnnotationUnits, VR.CS, "PIXEL");
        }

        seq.add(textAttrs);
    }

    /**
     * Standalone TEXT 도형을 TextObjectSequence 항목으로 변환.
     * 앵커 좌표는 sx → anchorX, sy → anchorY 로 그대로 사용한다.
     */
    private void addTextObject(Sequence seq, Map<String, Object> data) {
        Attributes text = new Attributes();

        // Unformatted Text Value
        String textValue = (String) data.get("text");
        text.setString(Tag.UnformattedTextValue, VR.ST, textValue != null ? textValue : "");

        // Anchor Point (텍스트 앵커 위치) - sx, sy를 사용
        float sx = getFloat(data, "sx");
        float sy = getFloat(data, "sy");
        text.setFloat(Tag.AnchorPoint, VR.FL, new float[]{sx, sy});
        text.setString(Tag.AnchorPointVisibility, VR.CS, "Y");
        text.setString(Tag.AnchorPointAnnotationUnits, VR.CS, "PIXEL");

        // Text Style Sequence (색상). PS3.3 Text Style 에는 글자 크기 속성이 없어 txsize 는 기록하지 않는다.
        String colorStr = (String) data.get("color");
        boolean hasColor = colorStr != null && !colorStr.isEmpty();

        // A style item is created whenever a color string is present, even one that fails to
        // parse. In that case the item carries no color value.
        if (hasColor) {
            Sequence textStyleSeq = text.newSequence(Tag.TextStyleSequence, 1);
            Attributes textStyle = new Attributes();

            int rgb = parseColorString(colorStr);
            if (rgb != -1) {
                int[] cieLab = PresentationStateLoader.rgbToCieLab(rgb);
                textStyle.setInt(Tag.TextColorCIELabValue, VR.US, cieLab);
            }

            textStyleSeq.add(textStyle);
        }

        seq.add(text);
        log.debug("[PR] 텍스트 추가 완료");
    }

    /**
     * 측정값 텍스트를 TextObjectSequence에 추가
     * - 도형의 측정값(길이, 넓이, 각도 등)을 텍스트로 표시
     * - 색상: 도형과 동일
     *
     * @param seq TextObjectSequence
     * @param shape 도형 타입 (LINE, RECT, CIRCLE 등)
     * @param data 도형 데이터
     * @param measureText 측정값 텍스트
     */
    private void addMeasureTextObject(Sequence seq, String shape, Map<String, Object> data, String measureText) {
        Attributes text = new Attributes();

        // Unformatted Text Value - measureText 사용
        text.setString(Tag.UnformattedTextValue, VR.ST, measureText);

        // 위치: 도형 타입별 기준점 근처에 배치
        float anchorX = 0;
        float anchorY = 0;

        switch (shape) {
            case "LINE":
                float sx1 = getFloat(data, "sx1");
                float sy1 = getFloat(data, "sy1");
                float sx2 = getFloat(data, "sx2");
                float sy2 = getFloat(data, "sy2");
                // 시작점 기준으로 선 방향에 따라 오프셋 적용
                float ox = sx1 > sx2 ? 10f : -20f;
                float oy = sy1 > sy2 ? 20f : -10f;
                anchorX = sx1 + ox;
                anchorY = sy1 + oy;
                break;
            case "CIRCLE":
                anchorX = getFloat(data, "scx");
                // The text is placed 5 pixels above the top of the circle. For example, center
                // (100, 100) with r = 30 gives the anchor (100, 65).
                anchorY = getFloat(data, "scy") - getFloat(data, "r") - 5;
                break;
            case "ELLIPSE":
                anchorX = getFloat(data, "scx");
                // This uses the vertical radius sry, so the text sits 5 pixels above the ellipse's
                // top edge.
                anchorY = getFloat(data, "scy") - getFloat(data, "sry") - 5;
                break;
            case "POLYGON":
            case "FREEHAND":
            case "RECT":
            // ARROW, ANGLE and any other shape also fall through to the sx1/sy1 anchor.
            default:
                // 첫 점 기준
                anchorX = getFloat(data, "sx1");
                anchorY = getFloat(data, "sy1");
                break;
        }

        text.setFloat(Tag.AnchorPoint, VR.FL, new float[]{anchorX, anchorY});
        text.setString(Tag.AnchorPointAnnotationUnits, VR.CS, "PIXEL");
        // The anchor point is hidden for measure text, whereas standalone TEXT shapes show theirs.
        text.setString(Tag.AnchorPointVisibility, VR.CS, "N");

        // 색상 설정 (도형과 동일)
        String colorStr = (String) data.get("color");
        if (colorStr != null) {
            int rgb = parseColorString(colorStr);
            if (rgb != -1) {
                Sequence textStyleSeq = text.newSequence(Tag.TextStyleSequence, 1);
                Attributes textStyle = new Attributes();
                // Text Color CIELab Value 는 3 값. RGB → CIELab 변환 후 기록
                int[] cieLab = PresentationStateLoader.rgbToCieLab(rgb);
                textStyle.setInt(Tag.TextColorCIELabValue, VR.US, cieLab);
                textStyleSeq.add(textStyle);
            }
        }

        seq.add(text);
        log.debug("[PR] 측정값 텍스트 추가: 위치=({}, {})", anchorX, anchorY);
    }

    /**
     * 색상 문자열 파싱
     * - "0x00FFFF" 형식 → RGB 값 (0xRRGGBB)
     * - "#RRGGBB" 형식
     * - 접두사 없는 16진수 문자열
     *
     * @return RGB 값 (0xRRGGBB), 파싱 실패 시 -1
     */
    private int parseColorString(String colorStr) {
        if (colorStr == null || colorStr.isEmpty()) {
            return -1;
        }
        try {
            if (colorStr.startsWith("0x")) {
                String hex = colorStr.substring(2);
                if (hex.length() >= 6) {
                    int r = Integer.parseInt(hex.substring(0, 2), 16);
                    int g = Integer.parseInt(hex.substring(2, 4), 16);
                    int b = Integer.parseInt(hex.substring(4, 6), 16);
                    // For example, "0x00FFFF" gives r = 0, g = 255, b = 255, which packs to
                    // 0x00FFFF. Any characters after the first six hex digits are ignored.
                    return (r << 16) | (g << 8) | b;
                }
            } else if (colorStr.startsWith("#")) {
                // "#RRGGBB" 형식
                String hex = colorStr.substring(1);
                if (hex.length() >= 6) {
                    // Only the first six digits are read, so "#00FF00AA" yields 0x00FF00.
                    return Integer.parseInt(hex.substring(0, 6), 16);
                }
            }
            // 접두사 없는 16진수 문자열로 시도
            return Integer.parseInt(colorStr, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            log.warn("[PR] 색상 문자열 파싱 실패: {}", colorStr);
            return -1;
        }
    }

    private boolean addGraphicObject(Sequence seq, String shape, Map<String, Object> data) {
        Attributes graphic = new Attributes();

        graphic.setInt(Tag.GraphicDimensions, VR.US, new int[]{2}); // 2차원 좌표
        graphic.setString(Tag.GraphicFilled, VR.CS, "N");
        graphic.setString(Tag.GraphicAnnotationUnits, VR.CS, "PIXEL");

        float[] graphicData = null;

        switch (shape) {
            case "LINE":
                graphic.setString(Tag.GraphicType, VR.CS, "POLYLINE");
                graphicData = new float[]{
                    getFloat(data, "sx1"), getFloat(data, "sy1"),
                    getFloat(data, "sx2"), getFloat(data, "sy2")
                };
                break;

            case "RECT":
                graphic.setString(Tag.GraphicType, VR.CS, "POLYLINE");
                // 사각형을 4개 꼭짓점으로 변환
                float x1 = getFloat(data, "sx1"), y1 = getFloat(data, "sy1");
                float x2 = getFloat(data, "sx2"), y2 = getFloat(data, "sy2");
                // The first corner is repeated so the POLYLINE closes. That gives 5 points, or 10
                // floats.
                graphicData = new float[]{
                    x1, y1, x2, y1, x2, y2, x1, y2, x1, y1 // 닫힌 사각형
                };
                break;

            case "CIRCLE":
                graphic.setString(Tag.GraphicType, VR.CS, "CIRCLE");
                // 원: 중심점과 둘레 위 점
                float cx = getFloat(data, "scx"), cy = getFloat(data, "scy");
                float r = getFloat(data, "r");
                // The second point lies on the circumference at the radius to the right of the
                // center. With r = 0 the two points coincide.
                graphicData = new float[]{
                    cx, cy, // 중심
                    cx + r, cy // 둘레 위 한 점
                };
                break;

            case "ELLIPSE":
                graphic.setString(Tag.GraphicType, VR.CS, "ELLIPSE");
                // 타원: 두 축의 끝점 (장축, 단축)
                float ecx = getFloat(data, "scx"), ecy = getFloat(data, "scy");
                float rx = getFloat(data, "srx"), ry = getFloat(data, "sry");
                // The endpoints of the longer axis are listed first and those of the shorter axis
                // second.
                graphicData = ry > rx ? new float[]{
                    ecx, ecy - ry, ecx, ecy + ry,   // 장축 (세로)
                    ecx - rx, ecy, ecx + rx, ecy    // 단축 (가로)
                } : new float[]{
                    ecx - rx, ecy,   // 장축 왼쪽 끝
                    ecx + rx, ecy,   // 장축 오른쪽 끝
                    ecx, ecy - ry,   // 단축 위쪽 끝
                    ecx, ecy + ry    // 단축 아래쪽 끝
                };
                break;

            case "POLYGON":
                graphic.setString(Tag.GraphicType, VR.CS, "POLYLINE");
                graphicData = parsePointsData(data);
                // 닫힌 폴리곤으로 만들기 위해 첫 점 추가
                if (graphicData != null && graphicData.length >= 4) {
                    float startX = graphicData[0], startY = graphicData[1];
                    float endX = graphicData[graphicData.length - 2];
                    float endY = graphicData[graphicData.length - 1];
                    // 시작과 끝이 다르면 닫기
                    if (startX != endX || startY != endY) {
                        float[] closedData = new float[graphicData.length + 2];
                        System.arraycopy(graphicData, 0, closedData, 0, graphicData.length);
                        closedData[graphicData.length] = startX;
                        closedData[graphicData.length + 1] = startY;
                        graphicData = closedData;
                    }
                }
                break;

            case "FREEHAND":
                graphic.setString(Tag.GraphicType, VR.CS, "INTERPOLATED");
                graphicData = parsePointsData(data);
                break;

            case "ARROW":
                graphic.setString(Tag.GraphicType, VR.CS, "POLYLINE");
                // 화살표: 시작점과 끝점
                graphicData = parseArrowData(data);
                break;

            case "ANGLE":
                graphic.setString(Tag.GraphicType, VR.CS, "POLYLINE");
                // 각도: 3개 점
                graphicData = parseAngleData(data);
                break;

            case "ANG":
                graphic.setString(Tag.GraphicType, VR.CS, "POLYLINE");
                // AmArc: 한 변의 끝점 → 꼭짓점(scx, scy) → 다른 변의 끝점
                graphicData = new float[]{
                    getFloat(data, "slx1"), getFloat(data, "sly1"),
                    getFloat(data, "scx"), getFloat(data, "scy"),
                    getFloat(data, "slx2"), getFloat(data, "sly2")
                };
                break;

            case "POINT":
                graphic.setString(Tag.GraphicType, VR.CS, "POINT");
                graphicData = new float[]{getFloat(data, "sx"), getFloat(data, "sy")};
                break;

            case "POLYLINE":
                graphic.setString(Tag.GraphicType, VR.CS, "POLYLINE");
                graphicData = parsePointsData(data);
                break;

            default:
                log.warn("[PR] 알 수 없는 shape 타입: {}", shape);
                return false;
        }

        // At least one point is required. An empty or null point array rejects the shape, and it
        // is then not counted.
        if (graphicData != null && graphicData.length >= 2) {
            graphic.setFloat(Tag.GraphicData, VR.FL, graphicData);

            // Line Style Sequence 추가 (색상 처리)
            String colorStr = (String) data.get("color");
            // LineStyleSequence is written only for a color that parses. Without one, lnwidth is
            // not recorded either.
            if (colorStr != null && !colorStr.isEmpty()) {
                int rgb = parseColorString(colorStr);
                if (rgb != -1) {
                    Sequence lineStyleSeq = graphic.newSequence(Tag.LineStyleSequence, 1);
                    Attributes lineStyle = new Attributes();

                    // 선 굵기 설정
                    double lineWidth = data.get("lnwidth") instanceof Number
                        ? ((Number) data.get("lnwidth")).doubleValue() : 1.0;
                    lineStyle.setFloat(Tag.LineThickness, VR.FL, new float[]{(float) lineWidth});

                    // 선 색상은 CIELab 3 값. RGB → CIELab 변환 후 기록
                    int[] cieLab = PresentationStateLoader.rgbToCieLab(rgb);
                    lineStyle.setInt(Tag.PatternOnColorCIELabValue, VR.US, cieLab);
                    lineStyleSeq.add(lineStyle);
                }
            }

            seq.add(graphic);
            // The data holds x,y pairs, so halving the length gives the point count.
            log.debug("[PR] 도형 추가: type={}, points={}", shape, graphicData.length / 2);
            return true;
        }

        log.warn("[PR] 유효하지 않은 graphic data: shape={}", shape);
        return false;
    }

    /**
     * Points 데이터 파싱 (POLYGON, FREEHAND용)
     */
    @SuppressWarnings("unchecked")
    private float[] parsePointsData(Map<String, Object> data) {
        Object pointsObj = data.get("points");

        if (pointsObj instanceof String) {
            // "x1,y1 x2,y2 x3,y3 ..." 형식
            return parsePointsString((String) pointsObj);
        } else if (pointsObj instanceof List) {
            return parsePointsList((List<Object>) pointsObj);
        }

        // sx1, sy1, sx2, sy2, ... 형식
        return parseIndividualPoints(data);
    }

    /**
     * "x1,y1 x2,y2 x3,y3 ..." 형식 파싱
     * 파싱 실패한 좌표는 기본값 0.0 사용
     */
    private float[] parsePointsString(String pointsStr) {
        if (pointsStr == null || pointsStr.isEmpty()) {
            return new float[0];
        }

        // Points are split on runs of whitespace. A pair with no comma leaves its two slots at 0
        // from array initialization. For example, "10,20 bad" gives [10, 20, 0, 0].
        String[] pairs = pointsStr.trim().split("\\s+");
        float[] result = new float[pairs.length * 2];

        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",");
            if (xy.length >= 2) {
                try {
                    result[i * 2] = Float.parseFloat(xy[0].trim());
                } catch (NumberFormatException e) {
                    log.warn("[PR] 유효하지 않은 x 좌표 index={}: '{}', 0 사용", i, xy[0].trim());
                    result[i * 2] = 0.0f;
                }
                try {
                    result[i * 2 + 1] = Float.parseFloat(xy[1].trim());
                } catch (NumberFormatException e) {
                    log.warn("[PR] 유효하지 않은 y 좌표 index={}: '{}', 0 사용", i, xy[1].trim());
                    result[i * 2 + 1] = 0.0f;
                }
            }
        }

        return result;
    }

    /**
     * 리스트 형식 파싱
     */
    @SuppressWarnings("unchecked")
    private float[] parsePointsList(List<Object> pointsList) {
        if (pointsList.isEmpty()) {
            return new float[0];
        }

        // [{x, y}, {x, y}, ...] 형식
        Object first = pointsList.get(0);
        // The format of the whole list is decided by its first element. A point map missing x or y
        // leaves that slot at 0.
        if (first instanceof Map) {
            float[] result = new float[pointsList.size() * 2];
            for (int i = 0; i < pointsList.size(); i++) {
                Map<String, Object> point = (Map<String, Object>) pointsList.get(i);
                Object xObj = point.get("x");
                Object yObj = point.get("y");
                if (xObj instanceof Number) {
                    result[i * 2] = ((Number) xObj).floatValue();
                }
                if (yObj instanceof Number) {
                    result[i * 2 + 1] = ((Number) yObj).floatValue();
                }
            }
            return result;
        }

        // [x1, y1, x2, y2, ...] 형식
        float[] result = new float[pointsList.size()];
        for (int i = 0; i < pointsList.size(); i++) {
            Object point = pointsList.get(i);
            if (point instanceof Number) {
                result[i] = ((Number) point).floatValue();
            }
        }
        return result;
    }

    /**
     * sx1, sy1, sx2, sy2, ... 형식 파싱
     */
    private float[] parseIndividualPoints(Map<String, Object> data) {
        // 최대 인덱스 찾기 (키 개수를 넘는 인덱스는 좌표로 채울 수 없으므로 무시)
        int keyCount = data.size();
        int maxIdx = 0;
        for (String key : data.keySet()) {
            if (key.startsWith("sx") || key.startsWith("sy")) {
                try {
                    int idx = Integer.parseInt(key.substring(2));
                    // Only indexes up to the map's key count are kept, since a larger index cannot
                    // have both its sx and sy keys present. For example, keys sx1, sy1, sx2, sy2
                    // and color give a key count of 5 and maxIdx 2, so 4 floats. A bare "sx" or
                    // "sy" fails to parse and is ignored.
                    if (idx <= keyCount) {
                        maxIdx = Math.max(maxIdx, idx);
                    }
                } catch (NumberFormatException e) {
                    // 숫자 인덱스가 아닌 키는 무시
                }
            }
        }

        if (maxIdx == 0) {
            return new float[0];
        }

        float[] result = new float[maxIdx * 2];
        for (int i = 1; i <= maxIdx; i++) {
            // An index missing between 1 and maxIdx reads as 0 through getFloat, so gaps become
            // points at 0.
            result[(i - 1) * 2] = getFloat(data, "sx" + i);
            result[(i - 1) * 2 + 1] = getFloat(data, "sy" + i);
        }

        return result;
    }

    /**
     * ARROW 데이터 파싱 - sx1, sy1 (시작점), sx2, sy2 (끝점)
     * 데이터 변환: graphicData = sx1, sy1, sx2, sy2;
     */
    private float[] parseArrowData(Map<String, Object> data) {
        float x1 = getFloat(data, "sx1");
        float y1 = getFloat(data, "sy1");
        float x2 = getFloat(data, "sx2");
        float y2 = getFloat(data, "sy2");

        return new float[]{x1, y1, x2, y2};
    }

    /**
     * ANGLE 데이터 파싱 - sx1, sy1, sx2, sy2, sx3, sy3 (3개 점으로 각도 정의)
     * 데이터 변환: graphicData = sx1, sy1, sx2, sy2, sx3, sy3;
     */
    private float[] parseAngleData(Map<String, Object> data) {
        float x1 = getFloat(data, "sx1");
        float y1 = getFloat(data, "sy1");
        float x2 = getFloat(data, "sx2");
        float y2 = getFloat(data, "sy2");
        float x3 = getFloat(data, "sx3");
        float y3 = getFloat(data, "sy3");

        return new float[]{x1, y1, x2, y2, x3, y3};
    }

    /**
     * Map에서 float 값 추출
     */
    private float getFloat(Map<String, Object> data, String key) {
        Object value = data.get(key);
        // A value that is neither a number nor a parseable string yields 0, and so does a missing
        // key.
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException e) {
                return 0f;
            }
        }
        return 0f;
    }
}
