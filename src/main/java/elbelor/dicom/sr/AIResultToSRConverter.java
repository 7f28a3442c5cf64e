package elbelor.dicom.sr;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * AI 분석 결과를 DICOM Comprehensive SR (TID 1500)로 변환한다.
 *
 * <p>AI 추론 결과(BI-RADS, 확률, 병변 폴리곤 등)를
 * DICOM Structured Report로 구조화하여 PACS에 저장할 수 있도록
 * Attributes 객체를 생성한다. TID 1500 Measurement Report 구조를 따른다.</p>
 *
 * <p>사용 예시:</p>
 * <pre>
 *   AIResultToSRConverter converter = new AIResultToSRConverter();
 *   converter.setContentCreatorName("MP VIEW AI");
 *   Attributes sr = converter.convert(sourceImage, aiResult, "lesion_detection");
 * </pre>
 */
public class AIResultToSRConverter {

	private static final Logger log = LoggerFactory.getLogger(AIResultToSRConverter.class);

	private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HHmmss.SSSSSS");
	private static final DateTimeFormatter TIME_SHORT_FMT = DateTimeFormatter.ofPattern("HHmmss");

	/** DICOM Comprehensive SR SOP Class UID */
	public static final String COMPREHENSIVE_SR_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.88.33";

	private String contentCreatorName = "MP VIEW AI";
	private String institutionName;
	private String seriesDescription = "AI Analysis Report";

	/**
	 * Content Creator 이름을 설정한다.
	 *
	 * @param name Content Creator 이름
	 */
	public void setContentCreatorName(String name) {
		this.contentCreatorName = name;
	}

	/**
	 * 기관명을 설정한다.
	 *
	 * @param name 기관명
	 */
	public void setInstitutionName(String name) {
		this.institutionName = name;
	}

	/**
	 * Series Description을 설정한다.
	 *
	 * @param description Series Description
	 */
	public void setSeriesDescription(String description) {
		this.seriesDescription = description;
	}

	/**
	 * AI 분석 결과를 DICOM Comprehensive SR (TID 1500)로 변환한다.
	 *
	 * <p>AI 결과 맵에서 BI-RADS, 병변 폴리곤 등을 추출하여
	 * Content Sequence에 구조화된 SR 항목을 추가한다.</p>
	 *
	 * @param sourceImage 소스 DICOM 이미지
	 * @param aiResult AI 분석 결과 (classification, birads, confidence 등)
	 * @param algorithmName AI 알고리즘명
	 * @return SR Attributes 객체
	 */
	public Attributes convert(Attributes sourceImage, Map<String, Object> aiResult, String algorithmName) {
		log.info("[SR] AI 결과를 TID 1500 SR로 변환: algorithm={}", algorithmName);

		// sourceImage and aiResult must be non-null; both are read without a null check further
		// down.
		Attributes attrs = new Attributes();
		// One timestamp is shared so that ContentDate/Time and SeriesDate/Time describe the same
		// instant.
		LocalDateTime now = LocalDateTime.now();

		// Patient/Study 정보 복사
		copyPatientStudyInfo(sourceImage, attrs);

		// SR Document 공통 정보
		setSRDocumentInfo(attrs, now);

		// Series 정보
		setSeriesInfo(attrs, now);

		// Content Sequence 구성 (TID 1500)
		createTID1500Content(attrs, sourceImage, aiResult, algorithmName);

		// Current Requested Procedure Evidence Sequence (증거 참조)
		addEvidenceSequence(attrs, sourceImage);

		log.info("[SR] TID 1500 SR 생성 완료: {}", attrs.getString(Tag.SOPInstanceUID));
		return attrs;
	}

	/**
	 * 소스 이미지에서 환자/Study 정보를 복사한다.
	 *
	 * @param source 소스 이미지
	 * @param target 대상 SR
	 */
	private void copyPatientStudyInfo(Attributes source, Attributes target) {
		// 환자 정보
		target.setString(Tag.PatientName, VR.PN, source.getString(Tag.PatientName, ""));
		// Missing patient and study attributes are written as empty values rather than left out.
		target.setString(Tag.PatientID, VR.LO, source.getString(Tag.PatientID, ""));
		target.setString(Tag.PatientBirthDate, VR.DA, source.getString(Tag.PatientBirthDate, ""));
		target.setString(Tag.PatientSex, VR.CS, source.getString(Tag.PatientSex, ""));

		// Study 정보
		target.setString(Tag.StudyInstanceUID, VR.UI, source.getString(Tag.StudyInstanceUID));
		target.setString(Tag.StudyDate, VR.DA, source.getString(Tag.StudyDate, ""));
		target.setString(Tag.StudyTime, VR.TM, source.getString(Tag.StudyTime, ""));
		target.setString(Tag.StudyID, VR.SH, source.getString(Tag.StudyID, ""));
		target.setString(Tag.AccessionNumber, VR.SH, source.getString(Tag.AccessionNumber, ""));
		target.setString(Tag.ReferringPhysicianName, VR.PN, source.getString(Tag.ReferringPhysicianName, ""));
	}

	/**
	 * SR Document 공통 속성을 설정한다.
	 *
	 * @param attrs SR Attributes
	 * @param now 현재 시각
	 */
	private void setSRDocumentInfo(Attributes attrs, LocalDateTime now) {
		// Specific Character Set
		attrs.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");

		attrs.setString(Tag.SOPClassUID, VR.UI, COMPREHENSIVE_SR_SOP_CLASS);
		// A new UID is made on every call, so converting the same input twice gives two distinct
		// SR instances.
		attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());

		attrs.setString(Tag.Modality, VR.CS, "SR");
		attrs.setString(Tag.CompletionFlag, VR.CS, "COMPLETE");
		attrs.setString(Tag.VerificationFlag, VR.CS, "UNVERIFIED");

		attrs.setString(Tag.ContentDate, VR.DA, now.format(DATE_FMT));
		attrs.setString(Tag.ContentTime, VR.TM, now.format(TIME_FMT));

		// Setting a field to null leaves the attribute out; the default creator name is used
		// unless replaced.
		if (contentCreatorName != null) {
			attrs.setString(Tag.ContentCreatorName, VR.PN, contentCreatorName);
		}
		if (institutionName != null) {
			attrs.setString(Tag.InstitutionName, VR.LO, institutionName);
		}

		// 루트 Content Item 설정
		attrs.setString(Tag.ValueType, VR.CS, "CONTAINER");
		attrs.setString(Tag.ContinuityOfContent, VR.CS, "SEPARATE");

		// Template Identification Sequence: TID 1500
		Sequence templateSeq = attrs.newSequence(Tag.TemplateIdentificationSequence, 1);
		Attributes template = new Attributes();
		template.setString(Tag.MappingResource, VR.CS, "DCMR");
		template.setString(Tag.TemplateIdentifier, VR.CS, "1500");
		templateSeq.add(template);
	}

	/**
	 * Series 정보를 설정한다.
	 *
	 * @param attrs SR Attributes
	 * @param now 현재 시각
	 */
	private void setSeriesInfo(Attributes attrs, LocalDateTime now) {
		// Each SR also goes into its own newly made series rather than joining an existing one.
		attrs.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
		attrs.setString(Tag.SeriesNumber, VR.IS, "9996");
		attrs.setString(Tag.SeriesDescription, VR.LO, seriesDescription);
		attrs.setString(Tag.SeriesDate, VR.DA, now.format(DATE_FMT));
		// Series time has no fractional seconds, while ContentTime carries microseconds.
		attrs.setString(Tag.SeriesTime, VR.TM, now.format(TIME_SHORT_FMT));
		attrs.setString(Tag.InstanceNumber, VR.IS, "1");
	}

	/**
	 * TID 1500 Content Sequence를 생성한다.
	 *
	 * <p>Measurement Report 구조:</p>
	 * <ul>
	 *   <li>Procedure reported</li>
	 *   <li>Language of Content</li>
	 *   <li>Observer Context (CONTAINER)</li>
	 *   <li>Image Library (CONTAINER)</li>
	 *   <li>Imaging Measurements (CONTAINER)
	 *     <ul>
	 *       <li>Measurement Group: Finding, Finding Site, Algorithm Name, Probability (NUM), SCOORD</li>
	 *     </ul>
	 *   </li>
	 *   <li>Qualitative Evaluations (CONTAINER) - BI-RADS</li>
	 * </ul>
	 *
	 * @param attrs SR Attributes
	 * @param sourceImage 소스 이미지
	 * @param aiResult AI 결과
	 * @param algorithmName AI 알고리즘명
	 */
	private void createTID1500Content(Attributes attrs, Attributes sourceImage,
			Map<String, Object> aiResult, String algorithmName) {

		// Concept Name: Imaging Measurement Report
		addConceptNameCode(attrs, "126000", "DCM", "Imaging Measurement Report");

		// Content Sequence (메인 컨테이너)
		Sequence contentSeq = attrs.newSequence(Tag.ContentSequence, 10);

		// 1. Procedure reported
		String modality = sourceImage.getString(Tag.Modality, "US");
		// A source image without Modality is treated as US when choosing the procedure code.
		contentSeq.add(createCodeItem("CONTAINS", "121058", "DCM", "Procedure Reported",
				getProcedureCode(modality)));

		// 2. Language of Content Item
		contentSeq.add(createCodeItem("HAS CONCEPT MOD", "121049", "DCM", "Language of Content",
				new CodedEntry("en", "RFC5646", "English")));

		// 3. Observer Context
		Attributes observerContainer = createContainerItem("CONTAINS", "121005", "DCM", "Observer Context");
		Sequence observerChildren = observerContainer.newSequence(Tag.ContentSequence, 3);
		observerChildren.add(createCodeItem("HAS OBS CONTEXT", "121005", "DCM", "Observer Type",
				new CodedEntry("121007", "DCM", "Device")));
		// The observer name item is only present when an algorithm name is given; the Observer
		// Type item always is.
		if (algorithmName != null) {
			observerChildren.add(createTextItem("HAS OBS CONTEXT", "121012", "DCM", "Device Observer Name",
					algorithmName));
		}
		contentSeq.add(observerContainer);

		// 4. Image Library
		Attributes imageLibrary = createContainerItem("CONTAINS", "111028", "DCM", "Image Library");
		Sequence libChildren = imageLibrary.newSequence(Tag.ContentSequence, 1);
		Attributes imageRef = createImageItem(sourceImage);
		if (imageRef != null) {
			libChildren.add(imageRef);
		}
		contentSeq.add(imageLibrary);

		// 5. Imaging Measurements (주 측정 그룹)
		Attributes measurements = createMeasurementsContainer(sourceImage, aiResult, algorithmName);
		if (measurements != null) {
			contentSeq.add(measurements);
		}

		// 6. Qualitative Evaluations (BI-RADS 등)
		Object birads = aiResult.get("birads");
		// Only added when the key is present. toString() lets a numeric value such as 4 become
		// "BI-RADS 4".
		if (birads != null) {
			Attributes qualitative = createQualitativeEvaluations(birads.toString());
			contentSeq.add(qualitative);
		}
	}

	/**
	 * Imaging Measurements 컨테이너를 생성한다.
	 *
	 * @param sourceImage 소스 이미지
	 * @param aiResult AI 결과
	 * @param algorithmName 알고리즘명
	 * @return Imaging Measurements 컨테이너 속성
	 */
	private Attributes createMeasurementsContainer(Attributes sourceImage,
			Map<String, Object> aiResult, String algorithmName) {
		Attributes container = createContainerItem("CONTAINS", "126010", "DCM", "Imaging Measurements");
		Sequence children = container.newSequence(Tag.ContentSequence, 5);

		// Measurement Group
		Attributes group = createContainerItem("CONTAINS", "125007", "DCM", "Measurement Group");
		Sequence groupChildren = group.newSequence(Tag.ContentSequence, 10);

		// Finding (분류 결과)
		Object classification = aiResult.get("classification");
		if (classification != null) {
			groupChildren.add(createCodeItem("CONTAINS", "121071", "DCM", "Finding",
					new CodedEntry("F-01710", "SRT", classification.toString())));
		}

		// Finding Site (해부학적 위치)
		String bodyPart = sourceImage.getString(Tag.BodyPartExamined, "BREAST");
		// A missing BodyPartExamined defaults to BREAST and still gets a Finding Site; any other
		// body part gets none.
		if ("BREAST".equalsIgnoreCase(bodyPart)) {
			groupChildren.add(createCodeItem("HAS CONCEPT MOD", "363698007", "SCT", "Finding Site",
					CodedEntry.AnatomicRegion.BREAST));
		}

		// Algorithm Name
		if (algorithmName != null) {
			groupChildren.add(createTextItem("CONTAINS", "111001", "DCM", "Algorithm Name", algorithmName));
		}

		// Measurement - Probability of malignancy
		Object confidence = aiResult.get("confidence");
		if (confidence != null) {
			double prob = 0;
			if (confidence instanceof Number) {
				prob = ((Number) confidence).doubleValue();
			} else {
				try {
					// Numeric strings such as "0.87" are accepted; anything else leaves prob at 0.
					prob = Double.parseDouble(confidence.toString());
				} catch (NumberFormatException ignored) {}
			}
			// Zero, negative and unparsable values, which leave prob at 0, produce no NUM item.
			// NaN also fails this test.
			if (prob > 0) {
				groupChildren.add(createNumItem("CONTAINS", "111045", "DCM",
						"Probability of malignancy", prob, CodedEntry.Units.NO_UNITS));
			}
		}

		// Description (AI 결과 설명)
		Object description = aiResult.get("description");
		if (description != null && !description.toString().isEmpty()) {
			groupChildren.add(createTextItem("CONTAINS", "121071", "DCM", "Finding",
					description.toString()));
		}

		// 병변 영역 (SCOORD)
		Object polygons = aiResult.get("polygons");
		// Expects a list of flat x,y lists. For example, [[10,20,30,20,30,40]] gives one SCOORD
		// with three points. Entries that are not lists are ignored.
		if (polygons instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Object> polygonList = (List<Object>) polygons;
			for (Object polyObj : polygonList) {
				if (polyObj instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<Object> polygon = (List<Object>) polyObj;

					List<Double> poly = new ArrayList<>();
					boolean valid = true;
					for (Object coord : polygon) {
						if (coord instanceof Number) {
							poly.add(((Number) coord).doubleValue());
						} else {
							log.warn("[SR] Polygon 좌표에 Number가 아닌 타입 발견: {}", coord != null ? coord.getClass().getName() : "null");
							valid = false;
							// One non-Number coordinate, including null, drops the whole polygon,
							// not just that point.
							break; // 잘못된 좌표 하나만 있어도 전체 폴리곤 스킵
						}
					}

				    if (valid && !poly.isEmpty()) {
						Attributes scoord = createScoordItem(sourceImage, poly);
						if (scoord != null) {
							groupChildren.add(scoord);
						}
					}
				}
			}
		}

		// The group is added even with no child items, so an aiResult without any of the keys
		// still gives a container holding an empty Measurement Group.
		children.add(group);
		return container;
	}

	/**
	 * Qualitative Evaluations 컨테이너를 생성한다.
	 *
	 * @param birads BI-RADS 등급 문자열
	 * @return Qualitative Evaluations 컨테이너 속성
	 */
	private Attributes createQualitativeEvaluations(String birads) {
		Attributes container = createContainerItem("CONTAINS", "C0034375", "UMLS", "Qualitative Evaluations");
		Sequence children = container.newSequence(Tag.ContentSequence, 1);

		String biradsCode = getBiradsCode(birads);
		// The meaning keeps the raw input text, such as "BI-RADS 4b", adding the prefix only when
		// absent, while the code comes from the normalised form.
		String biradsMeaning = birads.toUpperCase().replace("-", "").replace(" ", "").startsWith("BIRADS")
				? birads : "BI-RADS " + birads;
		// A grade with no code of its own is written as text, so that no other grade is coded.
		children.add(biradsCode != null
				? createCodeItem("CONTAINS", "111017", "DCM", "Assessment Category",
						new CodedEntry(biradsCode, "RADLEX", biradsMeaning))
				: createTextItem("CONTAINS", "111017", "DCM", "Assessment Category", biradsMeaning));

		return container;
	}

	/**
	 * CONTAINER 타입 Content Sequence 항목을 생성한다.
	 *
	 * @param relationship Relationship Type
	 * @param codeValue Concept Name 코드 값
	 * @param scheme Coding Scheme Designator
	 * @param meaning Code Meaning
	 * @return CONTAINER 항목 속성
	 */
	private Attributes createContainerItem(String relationship, String codeValue,
			String scheme, String meaning) {
		Attributes item = new Attributes();
		item.setString(Tag.RelationshipType, VR.CS, relationship);
		item.setString(Tag.ValueType, VR.CS, "CONTAINER");
		item.setString(Tag.ContinuityOfContent, VR.CS, "SEPARATE");
		addConceptNameCode(item, codeValue, scheme, meaning);
		return item;
	}

	/**
	 * TEXT 타입 Content Sequence 항목을 생성한다.
	 *
	 * @param relationship Relationship Type
	 * @param codeValue Concept Name 코드 값
	 * @param scheme Coding Scheme Designator
	 * @param meaning Code Meaning
	 * @param textValue 텍스트 값
	 * @return TEXT 항목 속성
	 */
	private Attributes createTextItem(String relationship, String codeValue, String scheme,
			String meaning, String textValue) {
		Attributes item = new Attributes();
		item.setString(Tag.RelationshipType, VR.CS, relationship);
		item.setString(Tag.ValueType, VR.CS, "TEXT");
		addConceptNameCode(item, codeValue, scheme, meaning);
		item.setString(Tag.TextValue, VR.UT, textValue);
		return item;
	}

	/**
	 * CODE 타입 Content Sequence 항목을 생성한다.
	 *
	 * @param relationship Relationship Type
	 * @param nameCode Concept Name 코드 값
	 * @param nameScheme Coding Scheme Designator
	 * @param nameMeaning Code Meaning
	 * @param codeValue CodedEntry
	 * @return CODE 항목 속성
	 */
	private Attributes createCodeItem(String relationship, String nameCode, String nameScheme,
			String nameMeaning, CodedEntry codeValue) {
		Attributes item = new Attributes();
		item.setString(Tag.RelationshipType, VR.CS, relationship);
		item.setString(Tag.ValueType, VR.CS, "CODE");
		addConceptNameCode(item, nameCode, nameScheme, nameMeaning);

		Sequence codeSeq = item.newSequence(Tag.ConceptCodeSequence, 1);
		Attributes code = new Attributes();
		// codeValue must be non-null; its getters are called without a check.
		code.setString(Tag.CodeValue, VR.SH, codeValue.getCodeValue());
		code.setString(Tag.CodingSchemeDesignator, VR.SH, codeValue.getCodingSchemeDesignator());
		code.setString(Tag.CodeMeaning, VR.LO, codeValue.getCodeMeaning());
		codeSeq.add(code);
		return item;
	}

	/**
	 * NUM 타입 Content Sequence 항목을 생성한다.
	 *
	 * @param relationship Relationship Type
	 * @param codeValue Concept Name 코드 값
	 * @param scheme Coding Scheme Designator
	 * @param meaning Code Meaning
	 * @param value 수치 값
	 * @param units 단위 코드
	 * @return NUM 항목 속성
	 */
	private Attributes createNumItem(String relationship, String codeValue, String scheme,
			String meaning, double value, CodedEntry units) {
		Attributes item = new Attributes();
		item.setString(Tag.RelationshipType, VR.CS, relationship);
		item.setString(Tag.ValueType, VR.CS, "NUM");
		addConceptNameCode(item, codeValue, scheme, meaning);

		Sequence mvSeq = item.newSequence(Tag.MeasuredValueSequence, 1);
		Attributes mv = new Attributes();
		mv.setDouble(Tag.NumericValue, VR.DS, value);

		Sequence unitsSeq = mv.newSequence(Tag.MeasurementUnitsCodeSequence, 1);
		Attributes unitAttr = new Attributes();
		unitAttr.setString(Tag.CodeValue, VR.SH, units.getCodeValue());
		unitAttr.setString(Tag.CodingSchemeDesignator, VR.SH, units.getCodingSchemeDesignator());
		unitAttr.setString(Tag.CodeMeaning, VR.LO, units.getCodeMeaning());
		unitsSeq.add(unitAttr);

		mvSeq.add(mv);
		return item;
	}

	/**
	 * IMAGE 타입 Content Sequence 항목을 생성한다.
	 *
	 * @param sourceImage 소스 이미지
	 * @return IMAGE 항목 속성
	 */
	private Attributes createImageItem(Attributes sourceImage) {
		Attributes item = new Attributes();
		item.setString(Tag.RelationshipType, VR.CS, "CONTAINS");
		item.setString(Tag.ValueType, VR.CS, "IMAGE");

		Sequence refSeq = item.newSequence(Tag.ReferencedSOPSequence, 1);
		Attributes ref = new Attributes();
		ref.setString(Tag.ReferencedSOPClassUID, VR.UI,
				sourceImage.getString(Tag.SOPClassUID));
		ref.setString(Tag.ReferencedSOPInstanceUID, VR.UI,
				sourceImage.getString(Tag.SOPInstanceUID));
		refSeq.add(ref);

		return item;
	}

	/**
	 * SCOORD 타입 Content Sequence 항목을 생성한다.
	 *
	 * @param sourceImage 소스 이미지
	 * @param polygon 폴리곤 좌표 목록 (x1, y1, x2, y2, ...)
	 * @return SCOORD 항목 속성, 좌표가 6개 미만이면 null
	 */
	private Attributes createScoordItem(Attributes sourceImage, java.util.List<Double> polygon) {

		// Fewer than 6 values means fewer than three x,y points, which cannot form a polygon.
		if(polygon == null || polygon.size() < 6) return null;

		Attributes item = new Attributes();
		item.setString(Tag.RelationshipType, VR.CS, "CONTAINS");
		item.setString(Tag.ValueType, VR.CS, "SCOORD");
		addConceptNameCode(item, "111030", "DCM", "Image Region");

		// Graphic Type: POLYGON
		item.setString(Tag.GraphicType, VR.CS, "POLYGON");

		// Graphic Data (좌표)
		int n = polygon.size();
		boolean closed = polygon.get(0).floatValue() == polygon.get(n - 2).floatValue()
				&& polygon.get(1).floatValue() == polygon.get(n - 1).floatValue();
		float[] graphicData = new float[closed ? n : n + 2];
		if (!closed) {
			graphicData[n] = polygon.get(0).floatValue();
			graphicData[n + 1] = polygon.get(1).floatValue();
		}
		for (int i = 0; i < n; i++) {
			// Values are narrowed to float to match the FL VR, so precision beyond about seven
			// significant digits is lost.
			graphicData[i] = polygon.get(i).floatValue();
		}
		item.setFloat(Tag.GraphicData, VR.FL, graphicData);

		// Referenced Image
		Sequence refSeq = item.newSequence(Tag.ReferencedSOPSequence, 1);
		Attributes ref = new Attributes();
		ref.setString(Tag.ReferencedSOPClassUID, VR.UI,
				sourceImage.getString(Tag.SOPClassUID));
		// Points at the same source image listed in the Image Library and the evidence sequence.
		ref.setString(Tag.ReferencedSOPInstanceUID, VR.UI,
				sourceImage.getString(Tag.SOPInstanceUID));
		refSeq.add(ref);

		return item;
	}

	/**
	 * Concept Name Code Sequence를 추가한다.
	 *
	 * @param item 대상 항목
	 * @param codeValue 코드 값
	 * @param scheme Coding Scheme Designator
	 * @param meaning Code Meaning
	 */
	private void addConceptNameCode(Attributes item, String codeValue, String scheme, String meaning) {
		Sequence seq = item.newSequence(Tag.ConceptNameCodeSequence, 1);
		Attributes code = new Attributes();
		code.setString(Tag.CodeValue, VR.SH, codeValue);
		code.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
		code.setString(Tag.CodeMeaning, VR.LO, meaning);
		seq.add(code);
	}

	/**
	 * Current Requested Procedure Evidence Sequence를 추가한다 (증거 참조).
	 *
	 * @param attrs SR Attributes
	 * @param sourceImage 소스 이미지
	 */
	private void addEvidenceSequence(Attributes attrs, Attributes sourceImage) {
		// The evidence lists only the single source image under its own study and series.
		Sequence evidenceSeq = attrs.newSequence(Tag.CurrentRequestedProcedureEvidenceSequence, 1);
		Attributes evidence = new Attributes();
		evidence.setString(Tag.StudyInstanceUID, VR.UI, sourceImage.getString(Tag.StudyInstanceUID));

		Sequence seriesSeq = evidence.newSequence(Tag.ReferencedSeriesSequence, 1);
		Attributes series = new Attributes();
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
	 * Modality에 따른 Procedure 코드를 반환한다.
	 *
	 * @param modality DICOM Modality
	 * @return CodedEntry Procedure 코드
	 */
	private CodedEntry getProcedureCode(String modality) {
		if (Config.getInstance().dicom().isMgModality(modality)) {
			return new CodedEntry("P5-40010", "SRT", "Mammography");
		} else if (Config.getInstance().dicom().isUsModality(modality)) {
			return new CodedEntry("P5-B0000", "SRT", "Ultrasound");
		}
		// Fallback for any modality that the Config checks accept as neither MG nor US.
		return new CodedEntry("113704", "DCM", "Projection radiography");
	}

	/**
	 * BI-RADS 등급에 따른 Assessment Category 코드를 반환한다.
	 * RIDxxxxx는 RadLex 코드 이다.
	 *
	 * @param birads BI-RADS 등급 문자열
	 * @return String RadLex Assessment Category 코드, 등급에 맞는 코드가 없으면 null
	 */
	private String getBiradsCode(String birads) {
		// Null or empty input has no code.
		if (birads == null || birads.isEmpty()) {
			return null;
		}

		// BI-RADS 코드 정규화: 대문자 변환, '-'와 공백 제거
		// 예: "BIRADS-4B" → "BIRADS4B", "BIRADS 1" → "BIRADS1", " BI-RADS  4 B " → "BIRADS4B"
		String normalized = birads.toUpperCase()
				.replace("-", "")
				.replace(" ", "");

		// 정규 표현식 기반 파싱 (선택적 BIRADS 접두사, 0~6 및 A/B/C 서브타입 처리)
		Matcher matcher = BIRADS_CODE_PATTERN.matcher(normalized);
		// Input that does not match after normalisation, for example "7", "4D" or "BIRADS-4-B-X",
		// has no code.
		if (!matcher.matches()) {
			return null;
		}

		String codepart = matcher.group(1);
		// group(1) is one digit 0–6 plus an optional A–C. Matched combinations with no case of
		// their own, such as "1A" or "5C", reach the default and have no code.
		switch (codepart) {
			case "0": return "RID36048";
			case "1": return "RID36049";
			case "2": return "RID36050";
			case "3": return "RID36051";
			case "4A":
			case "4": return "RID36052";
			case "4B": return "RID36053";
			case "4C": return "RID36054";
			case "5": return "RID36055";
			case "6": return "RID36056";
			default: return null;
		}
	}

	/** BI-RADS 등급 문자열 파싱 패턴 (BIRADS 접두사 선택, 등급 0~6 + 서브타입 A~C) */
	private static final Pattern BIRADS_CODE_PATTERN =
			Pattern.compile("^(?:BIRADS)?([0-6][A-C]?)$");
}
