/*
 * Holds the editable fields of one breast ultrasound report: per-side breast and axilla text,
 * impression, comment, category, signature, summary box items and check-button choices. It
 * converts them to and from a Gson JsonObject, and offers helpers that read side, clock direction
 * and distance out of position text. Both constructors run init first, so every field starts from
 * its default before arguments are applied. fromJson writes only the keys it finds, through the
 * setters, so absent keys keep what the object already held. The numeric position helpers try
 * PositionParser, RawPositionExtractor or OCRParsingUtil in a fixed order and report -1 when none
 * yields a value.
 */
package elbelor.rpt;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.OptionalDouble;

import elbelor.cmn.Enums.BreastComposition;
import elbelor.cmn.Enums.Category;
import elbelor.cmn.Enums.DuctDilatration;
import elbelor.cmn.Enums.ProposeOfStudy;
import elbelor.ocr.OCRParsingUtil;
import elbelor.ocr.PositionParser;
import elbelor.ocr.RawPositionExtractor;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseReportData {
	/**
	 * Shared with subclasses, which log under this class's name.
	 */
	protected static Logger log = LoggerFactory.getLogger(BaseReportData.class);

// USG레포트 개별로 바뀌는 부분들
	private String rightBreastTextArea = "";
	private String leftBreastTextArea = "";
	private String rightAxillaTextArea = "";
	private String leftAxillaTextArea = "";
	private String strReportWriter = "";
	private String impression_textArea = "";
	private String comment_textArea = "";
	private Category overall_category = Category.C0;
	/**
	 * Default radius; setBreastRadius keeps this value whenever it is given zero or a negative
	 * number.
	 */
	private int breast_radius_value = 6;
	private String signature_textArea = "";	
	private String signature_image_b64 = "";	//전자서명 이미지(base64)
	private String method_sentence = "";	// 초음파 기계 종류 미리 저장 or 수동 수정
	private String recommendation = "";	// AI recommendation 박스
	private String summaryMicrocalcification = "";		// summary box 항목별 재료
	private String summaryDuctDilatation = "";
	private String summaryAbnormalLymphNode = "";
	private boolean hideSummaryMicrocalcification = false;	// summary box 항목 숨김 여부
	private boolean hideSummaryDuctDilatation = false;
	private boolean hideSummaryAbnormalLymphNode = false;
	private String reportDate = "";
	private String strPhysicianName = "";
// check button 
	private ProposeOfStudy proposeOfStudy = ProposeOfStudy.SCREENING;
	private BreastComposition breastComposition = BreastComposition.HEREROGENEOUS;
	private DuctDilatration ductDilatration = DuctDilatration.NONE;
	private boolean diagnosisChkBtnValue = true;
	private boolean showGradCam = true;
	private boolean showSegmentation = true;

	/**
	 * Position 문자열 스키마 버전. 기본값은 1.
	 */
	private int schemaVersion = 1;
	
	/**
	 * init sets the same defaults as the field initializers, so a fresh object and a
	 * re-initialized one agree on those fields.
	 */
	public BaseReportData() {
		init();
	}
	
	public BaseReportData(String reportDate, ProposeOfStudy purposeOfStudy, BreastComposition breastStructure, DuctDilatration ductDilatration, String rightBreastTextArea,
			String leftBreastTextArea, String rightAxillaTextArea, String leftAxillaTextArea, String comment_textArea,
			String signature_textArea, int breast_radius_value, boolean diagnosisChkBtnValue,
			boolean showGradCam, boolean showSegmentation, String strReportWriter) {
		// Defaults are applied first and then overwritten, so any field not taken as an argument
		// (impression, category, physician and so on) stays at its init value.
		init();
		// usg
		this.reportDate = reportDate;
		// The enum overloads are used here, and they store null as given, unlike the String
		// overloads that go through getType.
		setProposeOfStudy(purposeOfStudy);
		setBreastComposition(breastStructure);
		setDuctDilatration(ductDilatration);
		this.rightBreastTextArea = rightBreastTextArea;
		this.leftBreastTextArea = leftBreastTextArea;
		this.rightAxillaTextArea = rightAxillaTextArea;
		this.leftAxillaTextArea = leftAxillaTextArea;
		this.comment_textArea = comment_textArea;
		this.signature_textArea = signature_textArea;
		this.breast_radius_value = breast_radius_value;
		this.diagnosisChkBtnValue = diagnosisChkBtnValue;
		this.showGradCam = showGradCam;
		this.showSegmentation = showSegmentation;
		// usg editable
		this.strReportWriter = strReportWriter;
	}
	
	/**
	 * Accepts only the pattern "yyyy-MM-dd HHmmss.SSS" (a space, then time digits with no colons
	 * and three fraction digits) and re-emits it as "yyyy-MM-dd HH:mm", dropping seconds and
	 * fractions.
	 */
	public static String studyDataFormat(String studyDate) {
		DateTimeFormatter format1 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		DateTimeFormatter oldFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HHmmss.SSS");
		String strStudyDateFormat = "";
		try {
			// study date
			LocalDateTime formatDate = LocalDateTime.parse(studyDate, oldFormat);
			strStudyDateFormat = formatDate.format(format1);
		} catch (Exception ex) {
			// 파싱 실패 시 원본 문자열 사용
			try {
				// Any input that does not match the pattern is returned unchanged, so callers may
				// receive either format.
				strStudyDateFormat = studyDate;
			} catch (Exception e) {
				log.error("[Report] 검사일 포맷 실패: {}", studyDate, e);
			}
		}
		return strStudyDateFormat;
	}
	
	// Report 데이터 초기화
	protected void init() {	//protected가 자식들한테 접근이 가능함
		// Subclasses can call this to reuse the object for another report; it only resets the
		// fields listed here.
		rightBreastTextArea = "";
		leftBreastTextArea = "";
		rightAxillaTextArea = "";
		leftAxillaTextArea = "";
		
		strReportWriter = ""; 
		impression_textArea = "";
		comment_textArea = "";
		overall_category = Category.C0;
		breast_radius_value = 6;
		signature_textArea = "";
		method_sentence = ""; // 초음파 기계 종류 미리 저장 or 수동 수정
		recommendation = ""; // AI recommendation 박스
		
		reportDate = "";
		strPhysicianName = "";
		// check button 
		proposeOfStudy = ProposeOfStudy.SCREENING;
		breastComposition = BreastComposition.HEREROGENEOUS;
		ductDilatration = DuctDilatration.NONE;
		diagnosisChkBtnValue = true;
		showGradCam = true;
		showSegmentation = true;
	}
	
	//
	// Report 데이터 설정/읽기
	//
	
	public String getRightBreastTextArea() {
		return rightBreastTextArea;
	}
	
	public void setRightBreastTextArea(String text) {
		rightBreastTextArea = text;
	}
	
	public String getLeftBreastTextArea() {
		return leftBreastTextArea;
	}
	
	public void setLeftBreastTextArea(String text) {
		leftBreastTextArea = text;
	}
	
	public String getRightAxillaTextArea() {
		return rightAxillaTextArea;
	}
	
	public void setRightAxillaTextArea(String text) {
		rightAxillaTextArea = text;
	}
	
	public String getLeftAxillaTextArea() {
		return leftAxillaTextArea;
	}	
	
	public void setLeftAxillaTextArea(String text) {
		leftAxillaTextArea = text;
	}
	
	public boolean getDiagnosisChkBtnValue() {
		return diagnosisChkBtnValue;
	}
	
	public void setDiagnosisChkBtnValue(boolean chk) {
		diagnosisChkBtnValue = chk;
	}
	
	public boolean getShowGradcam() {
		return showGradCam;
	}
	
	public void setShowGradcam(boolean show) {
		showGradCam = show;
	}
	
	public boolean getShowSegmentation() {
		return showSegmentation;
	}
	
	public void setShowSegmentation(boolean show) {
		showSegmentation = show;
	}
	
	public String getPhysicianName() {
		return strPhysicianName;
	}
	
	public void setPhysicianName(String text) {
		strPhysicianName = text;
	}
	
	public String getReportWriter() {
		return strReportWriter;
	}
	
	public void setReportWriter(String text) {
		strReportWriter = text;
	}
	
	public String getComment() {
		return comment_textArea;
	}
	
	public void setComment(String text) {
		comment_textArea = text;
	}
	
	public String getImpression() {
		return impression_textArea;
	}
	
	public void setImpression(String text) {
		// Null becomes "" so toJson and getImpression always see a string for this field.
		impression_textArea = (text == null) ? "" : text;
	}
	
	public Category getOverallCategory() {
		return overall_category;
	}
	
	public void setOverallCategory(Category category) {
		// Null maps back to the C0 default rather than being stored.
		overall_category = (category == null) ? Category.C0 : category;		
	}
	
	public int getBreastRadius() {
		return breast_radius_value;
	}
	
	public void setBreastRadius(int radius) {
		// Zero and negative radii are ignored silently; the previous value remains.
		if (radius > 0) {
			breast_radius_value = radius;
		}
	}
	
	public String getSignatureText() {
		return signature_textArea;
	}
	
	public void setSignatureText(String text) {
		signature_textArea = text;
	}
	
	/** 전자서명 이미지(base64) 반환. */
	public String getSignatureImageB64() {
		return signature_image_b64;
	}
	
	/** 전자서명 이미지(base64) 설정. null이면 빈 값으로 저장. */
	public void setSignatureImageB64(String b64) {
		// Same null-to-empty rule as the other text setters that guard against null.
		this.signature_image_b64 = (b64 == null) ? "" : b64;
	}
	
	public String getMethodSentence() {
		return method_sentence;
	}
	
	public void setMethodSentence(String text) {
		method_sentence = (text == null) ? "" : text;
	}
	
	public String getRecommendation() {
		return recommendation;
	}
	
	public void setRecommendation(String text) {
		recommendation = (text == null) ? "" : text;
	}
	
	// summary box 항목별 재료
	public String getSummaryMicrocalcification() { return summaryMicrocalcification; }
	public void setSummaryMicrocalcification(String text) { summaryMicrocalcification = (text == null) ? "" : text; }
	public String getSummaryDuctDilatation() { return summaryDuctDilatation; }
	public void setSummaryDuctDilatation(String text) { summaryDuctDilatation = (text == null) ? "" : text; }
	public String getSummaryAbnormalLymphNode() { return summaryAbnormalLymphNode; }
	public void setSummaryAbnormalLymphNode(String text) { summaryAbnormalLymphNode = (text == null) ? "" : text; }
	
	// summary box 항목 숨김 여부
	public boolean isHideSummaryMicrocalcification() { return hideSummaryMicrocalcification; }
	public void setHideSummaryMicrocalcification(boolean hide) { hideSummaryMicrocalcification = hide; }
	public boolean isHideSummaryDuctDilatation() { return hideSummaryDuctDilatation; }
	public void setHideSummaryDuctDilatation(boolean hide) { hideSummaryDuctDilatation = hide; }
	public boolean isHideSummaryAbnormalLymphNode() { return hideSummaryAbnormalLymphNode; }
	public void setHideSummaryAbnormalLymphNode(boolean hide) { hideSummaryAbnormalLymphNode = hide; }
	
	public ProposeOfStudy getProposeOfStudy() {
		return proposeOfStudy;
	}
	
	public void setProposeOfStudy(ProposeOfStudy propose) {
		proposeOfStudy = propose;
	}
	
	/**
	 * getType failures are logged and swallowed, so on bad text the previous enum value is kept;
	 * fromJson relies on this for unknown strings.
	 */
	public void setProposeOfStudy(String text) {
		try {
			proposeOfStudy = ProposeOfStudy.getType(text);
		} catch (Exception e) {
			log.error("[Report] ProposeOfStudy 설정 실패: {}", text, e);
		}
	}
	
	public String getProposeOfStudyString() {
		return proposeOfStudy.toString();
	}
	
	public BreastComposition getBreastComposition() {
		return breastComposition;
	}
	
	public void setBreastComposition(BreastComposition breastcomposition) {
		breastComposition = breastcomposition;
	}
	
	public void setBreastComposition(String text) {
		try {
			breastComposition = BreastComposition.getType(text);
		} catch (Exception e) {
			log.error("[Report] BreastComposition 설정 실패: {}", text, e);
		}
	}
	
	public String getBreastCompositionString() {
		return breastComposition.toString();
	}
	
	public DuctDilatration getDuctDilatration() {
		return ductDilatration;
	}
	
	public void setDuctDilatration(DuctDilatration ductDilatration) {
		this.ductDilatration = ductDilatration;
	}
	
	public void setDuctDilatration(String text) {
		try {
			ductDilatration = DuctDilatration.getType(text);
		} catch (Exception e) {
			log.error("[Report] DuctDilatration 설정 실패: {}", text, e);
		}
	}
	
	public String getDuctDilatrationString() {
		return ductDilatration.toString();
	}
	
	public String getReportDate() {
		// An empty date is not stored: each call formats the current clock time anew, so two calls
		// (or toJson) can give different minutes.
		if (reportDate.equals("")) {			
			// 현재 시간 포맷 변경
			DateTimeFormatter format1 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
			LocalDateTime time = LocalDateTime.now();
			return time.format(format1);
		}
		return reportDate;
	}
	
	public void setReportDate(String text) {
		reportDate = text;
	}
	
	//
	// 기타 정보 확인 util 함수
	//
	
	/**
	 * 주어진 position 텍스트에서 좌/우 유방 여부를 확인하여 직접적인 번호로 반환.
	 *
	 * PositionParser로 먼저 판정하고, 실패하면 호출자가 넘겨준 leftMark/rightMark가
	 * 문자열 맨 앞에 있는지로 판정한다.
	 *
	 * @param position 검사할 문자열
	 * @param leftBreastMark 왼쪽 유방 마크 텍스트 (호출자 fallback용)
	 * @param rightBreastMark 오른쪽 유방 마크 텍스트 (호출자 fallback용)
	 * @return 1: 왼쪽, 2: 오른쪽, -1: 실패
	 */
	public int leftRightPosition(String position, String leftBreastMark, String rightBreastMark) {
		// 1단계: PositionParser 판정
		int canonical = PositionParser.resolveLeftRight(position);
		// The parser's own verdict wins; the caller's marks are consulted only when it returns
		// neither LR_LEFT nor LR_RIGHT.
		if (canonical == PositionParser.LR_LEFT) return 1;
		if (canonical == PositionParser.LR_RIGHT) return 2;

		// 2단계: 호출자가 넘겨준 leftMark/rightMark 기반 substring fallback
		// 시작 위치 == 0 일때만 인정
		if (position.toLowerCase().contains(leftBreastMark.toLowerCase())) {
			// Matching is case-insensitive, and the left mark is tested first; if it appears
			// anywhere but at the start, the result is -1 even when the right mark opens the
			// string.
			int leftBreastIdx = position.toLowerCase().indexOf(leftBreastMark.toLowerCase());
			if (leftBreastIdx == 0) {
				return 1;
			} else {
				return -1;
			}
		} else if (position.toLowerCase().contains(rightBreastMark.toLowerCase())) {
			// A right mark counts only at index 0; with mark "r", "rt 10h" gives 2 but "mid r"
			// gives -1.
			int rightBreastIdx = position.toLowerCase().indexOf(rightBreastMark.toLowerCase());
			if (rightBreastIdx == 0) {
				return 2;
			} else {
				return -1;
			}
		} else {
			// Neither mark found anywhere in the text.
			return -1;
		}
	}
		
	/**
	 * 주어진 position 텍스트에서 숫자 방향 추출.
	 * directionMark 앞 두 글자를 숫자로 읽고, 1~12 범위 밖이거나 파싱에 실패하면
	 * RawPositionExtractor의 시계 토큰 추출로 대체한다.
	 * directionMark가 ""이면 OCRParsingUtil로 추출한다.
	 * 방향을 찾지 못하면 -1.
	*/
	public int directionPosition(String position, String directionMark) {
		// String.contains and indexOf treat an empty mark as found at index 0, which is how the
		// directionMark "" branch below is reached.
		if (position.contains(directionMark)) {
			int directionIdx = position.indexOf(directionMark);
			// The mark must start at index 3 or later so the two characters before it can be read;
			// e.g. "Lt 10h" with mark "h" has index 5, reads "10" and returns 10.
			if (directionIdx > 2) {
				log.trace("[Report] position direction: {}", position.substring(directionIdx - 2, directionIdx));
				String direction = position.substring(directionIdx - 2, directionIdx);
				// Removes a space before a single digit: "Lt 3h" reads " 3" and parses as 3.
				direction = direction.replace(" ", "");
				try {
					int directionNum = Integer.parseInt(direction);
					// Values like 0 or 13 are treated as misreads and handed to the clock-token
					// extractor, which returns -1 when it finds nothing.
					if (directionNum < 1 || directionNum > 12) {
						// direction이 1~12 범위 밖이면 RawPositionExtractor fallback
						return RawPositionExtractor.extractClockHour(position).orElse(-1);
					}
					return directionNum;
				} catch (Exception ex) {
					log.error("[Report] position에서 방향 숫자 파싱 실패: {}", position, ex);
					return RawPositionExtractor.extractClockHour(position).orElse(-1);
				}
			} else if (directionMark.equals("")) {
				// directionMark="" 경로는 OCRParsingUtil로 숫자를 추출한다.
				int parsed = OCRParsingUtil.PositionDir(position);
				// The OCR parser's result is also limited to 1 through 12 before it is accepted.
				if (parsed < 1 || parsed > 12) {
					// OCRParsingUtil로 잡지 못한 경우 시계 토큰 fallback
					return RawPositionExtractor.extractClockHour(position).orElse(-1);
				}
				return parsed;
			}
			// The mark sits at index 0 to 2 and is not empty, so there are too few characters
			// before it to read.
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * directionPosition의 소수점 정밀도 버전.
	 *
	 * PositionParser의 directionClock 결과를 그대로 돌려준다.
	 * 파싱에 실패하면 RawPositionExtractor의 시계 토큰 추출, 그래도 실패하면
	 * 기존 directionPosition(position, mark) 결과를 double로 돌려준다.
	 */
	public double directionPositionDouble(String position, String directionMark) {
		PositionParser.ParseResult pr = PositionParser.parse(position);
		if (pr.isSuccess()) {
			// Accepts 1.0 up to 12.5, so half-hour readings such as 12.5 pass; 0.5 or 13.0 fall
			// through to the raw extractor.
			double dir = pr.getDirectionClock();
			// 범위 밖은 "파싱 실패"로 간주하고 폴백으로 넘긴다.
			if (dir >= 1.0 && dir <= 12.5) {
				return dir;
			}
		}
		// 위치 전체에서 시계 토큰 직접 추출
		OptionalDouble raw = RawPositionExtractor.extractClockDirection(position);
		// Last resort is the integer method, widened to double, so failure still surfaces as -1.0.
		if (raw.isPresent()) {
			return raw.getAsDouble();
		}
		// 그래도 실패 — 기존 directionPosition 폴백.
		return directionPosition(position, directionMark);
	}
	
	/**
	 * 주어진 position 텍스트에서 숫자 거리 추출.
	 * distanceMark 앞 두 글자를 숫자로 읽고, 파싱에 실패하면 RawPositionExtractor로 대체한다.
	 * distanceMark가 ""이면 OCRParsingUtil로 추출한다.
	 * 거리를 찾지 못하면 -1.
	*/
	public int distancePosition(String position, String distanceMark) {
		// The outer try turns any unexpected exception, including a null position or mark, into
		// -1.
		try {
			if (position.contains(distanceMark)) {
				int distanceIdx = position.indexOf(distanceMark);
				// Same two-character rule as directionPosition; e.g. "Lt 10h 3cm" with mark "cm"
				// has index 8, reads " 3" and returns 3. Unlike direction, no range check is
				// applied.
				if (distanceIdx > 2) {
					// distanceMark 앞 두 글자를 거리로 사용
					String direction = position.substring(distanceIdx - 2, distanceIdx);
					direction = direction.replace(" ", "");
					try {
						return Integer.parseInt(direction);
					} catch (Exception ex) {
						log.error("[Report] position에서 거리 숫자 파싱 실패: {}", position, ex);
						return RawPositionExtractor.extractDistanceCmAsInt(position);
					}
				} else if (distanceMark.equals("")) {
					// distanceMark="" 경로는 OCRParsingUtil로 숫자를 추출한다.
					int parsed = OCRParsingUtil.PositionDistance(position);
					// A negative result from the OCR parser means no distance was found, so the
					// raw extractor gets a turn.
					if (parsed < 0) {
						// OCRParsingUtil로 잡지 못한 경우 fallback
						return RawPositionExtractor.extractDistanceCmAsInt(position);
					}
					return parsed;
				}
				// The mark is present but starts too close to the beginning to have two characters
				// before it.
				return -1;
			} else {
				return -1;
			}
		} catch (Exception ex) {
			log.error("[Report] position에서 거리 계산 실패: {}", position, ex);	
			return -1;
		}
	}
	
	/**
	 * 주어진 position 텍스트가 sa 위치인지 확인.
	 */
	public boolean saPosition(String position) {
		// Pure delegation; the result depends entirely on OCRParsingUtil's rule.
		return OCRParsingUtil.IsPositionSA(position);
	}
	
	/**
	 * 주어진 position 텍스트가 ax 위치인지 확인.
	 */
	public boolean axPosition(String position) {
		// Pure delegation to OCRParsingUtil.
		return OCRParsingUtil.IsPositionAX(position);
	}
	
	//
	// JSON 메소드
	//
	
	/**
	 * schemaVersion getter.
	 */
	public int getSchemaVersion() {
		return schemaVersion;
	}

	/**
	 * schemaVersion setter.
	 */
	public void setSchemaVersion(int schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	/**
	 * Builds a new object on each call. Enum-backed fields are written via toString, and
	 * reportDate goes through getReportDate, so an empty date is emitted as the current time.
	 */
	public JsonObject toJson() {
		JsonObject object = new JsonObject();
		object.addProperty("rightBreast", getRightBreastTextArea());
		object.addProperty("leftBreast", getLeftBreastTextArea());
		object.addProperty("rightAxilla", getRightAxillaTextArea());
		object.addProperty("leftAxilla", getLeftAxillaTextArea());
		
		object.addProperty("reportWriter", getReportWriter());
		object.addProperty("impression", getImpression());
		object.addProperty("overallCategory", getOverallCategory().toString());
		object.addProperty("comment", getComment());
		object.addProperty("breastRadius", getBreastRadius());
		object.addProperty("signature", getSignatureText());
		object.addProperty("signature_image_b64", getSignatureImageB64());
		object.addProperty("methodSentence", getMethodSentence()); // 초음파 기계 종류 미리 저장 or 수동 수정
		object.addProperty("recommendation", getRecommendation());
		object.addProperty("summaryMicrocalcification", getSummaryMicrocalcification());
		object.addProperty("summaryDuctDilatation", getSummaryDuctDilatation());
		object.addProperty("summaryAbnormalLymphNode", getSummaryAbnormalLymphNode());
		object.addProperty("hideSummaryMicrocalcification", isHideSummaryMicrocalcification());
		object.addProperty("hideSummaryDuctDilatation", isHideSummaryDuctDilatation());
		object.addProperty("hideSummaryAbnormalLymphNode", isHideSummaryAbnormalLymphNode());
		
		object.addProperty("reportDate", getReportDate());
		object.addProperty("physician", getPhysicianName());
		//Checked button
		object.addProperty("purposeOfStudy", getProposeOfStudy().toString());
		object.addProperty("breastComposition", getBreastComposition().toString());
		object.addProperty("ductDilatration", getDuctDilatration().toString());
		object.addProperty("diagnosisChkBtnValue", getDiagnosisChkBtnValue());
		object.addProperty("showGradCam", getShowGradcam());
		object.addProperty("showSegmentation", getShowSegmentation());
		
		// schemaVersion은 기본값(1)일 때는 출력하지 않음
		if (schemaVersion > 1) {
			// A version of 1 or lower is left out of the output, so saved documents stay unchanged
			// for the default schema.
			object.addProperty("schemaVersion", schemaVersion);
		}

		return object;
	}
	
	public boolean fromJson(JsonObject data) {
		// A null input leaves every field untouched and reports failure; any non-null object
		// returns true even if no key matched.
		if (data == null) {
			log.warn("[Report] fromJson: JsonObject가 null입니다");
			return false;
		}
		
		// read
		if (data.has("rightBreast")) {
			// Each key is optional; a missing key leaves the current value, so callers wanting a
			// clean load should start from a fresh or re-initialized object.
			setRightBreastTextArea(data.get("rightBreast").getAsString());
		}
		if (data.has("leftBreast")) {
			setLeftBreastTextArea(data.get("leftBreast").getAsString());
		}
		
		if (data.has("rightAxilla")) {
			setRightAxillaTextArea(data.get("rightAxilla").getAsString());
		}
		if (data.has("leftAxilla")) {
			setLeftAxillaTextArea(data.get("leftAxilla").getAsString());
		}
		
		if (data.has("reportWriter")) {
			setReportWriter(data.get("reportWriter").getAsString());
		}
		if (data.has("impression")) {
			setImpression(data.get("impression").getAsString());
		}
		if (data.has("overallCategory")) {
			String oc = data.get("overallCategory").getAsString();
			// Unknown category strings are skipped, keeping the current category instead of
			// falling back to C0.
			if (Category.typeMapping.containsKey(oc)) {            
                setOverallCategory(Category.typeMapping.get(oc));
            }
		}
		if (data.has("comment")) {
			setComment(data.get("comment").getAsString());
		}
		if (data.has("breastRadius")) {
			// The radius is read as a string and converted with safeCastInt, then filtered by
			// setBreastRadius, so a non-positive result leaves the radius as it was.
			setBreastRadius(NumberUtil.safeCastInt(data.get("breastRadius").getAsString()));
		}
		if (data.has("signature")) {
			setSignatureText(data.get("signature").getAsString());
		}
		if (data.has("signature_image_b64")) {
			setSignatureImageB64(data.get("signature_image_b64").getAsString());
		}
		if (data.has("methodSentence")) {
			setMethodSentence(data.get("methodSentence").getAsString()); // 초음파 기계 종류 미리 저장 or 수동 수정
		}
		if (data.has("recommendation")) {
			setRecommendation(data.get("recommendation").getAsString());
		}
		if (data.has("summaryMicrocalcification")) {	// 미존재 시 skip
			setSummaryMicrocalcification(data.get("summaryMicrocalcification").getAsString());
		}
		if (data.has("summaryDuctDilatation")) {
			setSummaryDuctDilatation(data.get("summaryDuctDilatation").getAsString());
		}
		if (data.has("summaryAbnormalLymphNode")) {
			setSummaryAbnormalLymphNode(data.get("summaryAbnormalLymphNode").getAsString());
		}
		if (data.has("hideSummaryMicrocalcification")) {
			setHideSummaryMicrocalcification(data.get("hideSummaryMicrocalcification").getAsBoolean());
		}
		if (data.has("hideSummaryDuctDilatation")) {
			setHideSummaryDuctDilatation(data.get("hideSummaryDuctDilatation").getAsBoolean());
		}
		if (data.has("hideSummaryAbnormalLymphNode")) {
			setHideSummaryAbnormalLymphNode(data.get("hideSummaryAbnormalLymphNode").getAsBoolean());
		}
		
		if (data.has("reportDate")) {
			setReportDate(data.get("reportDate").getAsString());
		}
		if (data.has("sonographer")) {
			setPhysicianName(data.get("sonographer").getAsString());
		}
		// Read after "sonographer", so when both keys exist the "physician" value is the one kept.
		if (data.has("physician")) {
			setPhysicianName(data.get("physician").getAsString());
		}
		//Checked button
		if(data.has("purposeOfStudy")) {
			// The String overloads are used here, so an unrecognized value is logged and the field
			// keeps its previous value.
			setProposeOfStudy(data.get("purposeOfStudy").getAsString());
		}
		if(data.has("breastComposition")) {
			setBreastComposition(data.get("breastComposition").getAsString());
		}
		if(data.has("ductDilatration")) {
			setDuctDilatration(data.get("ductDilatration").getAsString());
		}
		if (data.has("diagnosisChkBtnValue")) {
			setDiagnosisChkBtnValue(data.get("diagnosisChkBtnValue").getAsBoolean());
		}
		// 이전 키(segmentDetailsChkBtnValue)도 읽음
		if (data.has("showGradCam")) {
			// The newer key takes precedence; the legacy key "segmentDetailsChkBtnValue", if
			// present alone, sets both the Grad-CAM and segmentation flags to the same value.
			setShowGradcam(data.get("showGradCam").getAsBoolean());
		} else if (data.has("segmentDetailsChkBtnValue")) {
			setShowGradcam(data.get("segmentDetailsChkBtnValue").getAsBoolean());
		}
		if (data.has("showSegmentation")) {
			setShowSegmentation(data.get("showSegmentation").getAsBoolean());
		} else if (data.has("segmentDetailsChkBtnValue")) {
			setShowSegmentation(data.get("segmentDetailsChkBtnValue").getAsBoolean());
		}

		// Runs on every successful load, whether or not the input carries a version key, so the
		// version is always replaced by what PositionSchema reads.
		setSchemaVersion(PositionSchema.readSchemaVersionFrom(data));

		return true;
	}
}
