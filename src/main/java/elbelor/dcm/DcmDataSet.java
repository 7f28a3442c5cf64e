package elbelor.dcm;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Keyword;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmDataSet{
	protected static Logger log=LoggerFactory.getLogger(DcmDataSet.class);

	private List<DcmDataElement> des=new ArrayList<DcmDataElement>();

	/**
	 * VOI LUT Sequence (0028,3010) 첫 아이템의 테이블 데이터
	 */
	public static class VoiLutTable {
		public final int numberOfEntries;      // LUT 엔트리 수 (Descriptor[0], 0 이면 65536)
		public final int firstMappedValue;     // 첫 번째 매핑 값 (Descriptor[1])
		public final int bitsPerEntry;         // 엔트리당 비트 수 (Descriptor[2])
		public final int[] data;               // LUT 데이터

		public VoiLutTable(int numberOfEntries, int firstMappedValue, int bitsPerEntry, int[] data) {
			// The given array is stored as is. firstMappedValue and bitsPerEntry are taken from
			// the descriptor without checks.
			this.numberOfEntries = numberOfEntries;
			this.firstMappedValue = firstMappedValue;
			this.bitsPerEntry = bitsPerEntry;
			this.data = data;
		}
	}

	/**
	 * VOI LUT Sequence (0028,3010) 테이블
	 * 데이터셋에 LUT 테이블이 없으면 null
	 */
	private VoiLutTable voiLutTable = null;

	/**
	 * VOI LUT Table 접근자
	 * @return VoiLutTable 객체 또는 null (데이터셋에 LUT 테이블이 없는 경우)
	 */
	public VoiLutTable getVoiLutTable() {
		return voiLutTable;
	}

	/**
	 * Region Data Type (0018,6014) 목록 (1=Tissue)
	 * SequenceOfUltrasoundRegions (0018,6011)에서 추출, 0 보다 큰 값만 저장
	 */
	private List<Integer> regionDataTypes = new ArrayList<Integer>();

	/**
	 * SequenceOfUltrasoundRegions (0018,6011) 에서 추출한 physical delta / units.
	 * Tissue region(type=1) 우선, 없으면 spacing 값이 있는 첫 region 값.
	 * 각 delta 값이 0 이면 빈 문자열.
	 */
	private String usRegionPhysicalDeltaX = "";
	private String usRegionPhysicalUnitsX = "";
	private String usRegionPhysicalDeltaY = "";
	private String usRegionPhysicalUnitsY = "";

	/**
	 * Functional group 에서 추출한 frame-level 값.
	 * SharedFunctionalGroupsSequence (5200,9229) item 0 우선, PerFrameFunctionalGroupsSequence (5200,9230)
	 * item 0 fallback. 값이 없으면 빈 문자열.
	 *
	 * <ul>
	 *   <li>frameLaterality : (0020,9071) → (0020,9072) FrameLaterality</li>
	 *   <li>frameLevelPixelSpacing : (0028,9110) PixelMeasuresSequence item0 → (0028,0030) PixelSpacing "r\\c"</li>
	 *   <li>frameLevelSliceThickness : (0028,9110) → (0018,0050) SliceThickness</li>
	 *   <li>frameRescale* : (0028,9145) PixelValueTransformationSequence → tags</li>
	 *   <li>frameWindow* : (0028,9132) FrameVOILUTSequence → tags</li>
	 * </ul>
	 */
	private String frameLaterality = "";
	private String frameLevelPixelSpacing = "";
	private String frameLevelSliceThickness = "";
	private String frameRescaleSlope = "";
	private String frameRescaleIntercept = "";
	private String frameWindowCenter = "";
	private String frameWindowWidth = "";

	/**
	 * View Modifier (0054,0222) 한 항목: Code Value (0008,0100) / Coding Scheme
	 * Designator (0008,0102) / Code Meaning (0008,0104).
	 * null 필드는 빈 문자열로 정규화한다.
	 */
	public record ViewModifierCode(String codeValue, String scheme, String meaning) {
		public ViewModifierCode {
			// Normalizing in the compact constructor means the accessors never return null.
			codeValue = codeValue == null ? "" : codeValue;
			scheme = scheme == null ? "" : scheme;
			meaning = meaning == null ? "" : meaning;
		}
	}

	/**
	 * 최상위 데이터셋에서만 채워지는 view 관련 값.
	 * <ul>
	 *   <li>viewModifierCodes : (0054,0222) View Modifier — top-level + View Code Sequence item
	 *       내부 항목을 합친 목록.</li>
	 *   <li>viewCodePosition : (0054,0220) View Code Sequence 의 코드 → view position
	 *       매핑 결과 (CC/MLO/ML/FB 등). findViewPosition() 의 fallback 으로 사용.</li>
	 *   <li>magnificationFactorRaw : (0018,1114) 원문 (없으면 빈 문자열).
	 *       {@link #getMagnificationFactor()} 가 안전 파싱.</li>
	 * </ul>
	 */
	private List<ViewModifierCode> viewModifierCodes = Collections.emptyList();
	private String viewCodePosition = "";
	private String magnificationFactorRaw = "";

	/**
	 * An empty immutable list until a top-level call finds modifiers; never null.
	 */
	public List<ViewModifierCode> getViewModifierCodes(){ return viewModifierCodes; }

	/** (0018,1114) 배율. 미존재 / 비양수 / 비유한 이면 null. */
	public Double getMagnificationFactor(){ return parsePositiveFinite(magnificationFactorRaw); }

	/**
	 * 배율 값을 안전 파싱 — 미존재/빈값/비수치/비양수/비유한(NaN·Inf) 은 전부 null.
	 * 다중값 {@code value\value2} 가 오면 첫 값만 사용.
	 */
	static Double parsePositiveFinite(String raw){
		// Examples: "1.5\2.0" gives 1.5 and " 2 " gives 2.0, while "0", "-1", "NaN", "Infinity"
		// and "abc" give null.
		if(raw==null) return null;
		String s=raw.trim();
		int sep=s.indexOf('\\');
		if(sep>=0) s=s.substring(0, sep).trim();
		if(s.isEmpty()) return null;
		try{
			double v=Double.parseDouble(s);
			return (Double.isFinite(v)&&v>0.0) ? v : null;
		}catch(NumberFormatException e){
			return null;
		}
	}

	/** regionDataTypes 의 읽기 전용 뷰 */
	public List<Integer> getRegionDataTypes(){ return Collections.unmodifiableList(regionDataTypes); }

	public String getUsRegionPhysicalDeltaX(){ return usRegionPhysicalDeltaX; }
	public String getUsRegionPhysicalUnitsX(){ return usRegionPhysicalUnitsX; }
	public String getUsRegionPhysicalDeltaY(){ return usRegionPhysicalDeltaY; }
	public String getUsRegionPhysicalUnitsY(){ return usRegionPhysicalUnitsY; }

	public void setRegionDataTypes(List<Integer> regionDataTypes){
		// The input is copied; null becomes an empty list.
		this.regionDataTypes = regionDataTypes != null ? new ArrayList<>(regionDataTypes) : new ArrayList<>();
	}

	/**
	 * 한글 보정 대상에서 제외하는 VR (바이너리, 시퀀스, 숫자형, 날짜/시간형, UID 등)
	 */
	private static final Set<String> KOREAN_EXCLUDE_VRS = Set.of(
		"OB", "OW", "OD", "OF", "OL", "SQ", "DS", "IS", "DA", "TM", "DT", "UI", "AS", "AT", "UL", "US", "SS", "SL", "FL", "FD", "SV", "UV"
	);

	/** 한글 검출 패턴 — 한글 자음(ㄱ~ㅎ), 모음(ㅏ~ㅣ), 음절(가~힣) */
	private static final Pattern KOREAN_PATTERN = Pattern.compile("[ㄱ-ㅎㅏ-ㅣ가-힣]");

	/**
	 * 측면과 영상 방향을 붙여 쓴 토큰 (예: "RCC", "LMLO")
	 * Group1=R/L, Group2=CC/MLO/AP
	 */
	private static final Pattern COMBINED_MG_PATTERN =
		Pattern.compile("\\b([RL])(CC|MLO|AP)\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * SeriesDescription / StudyDescription에서 laterality 추출 패턴
	 *
	 * 매칭 예:
	 *   "Right CC"       → Group1="Right"
	 *   "Left MLO"       → Group1="Left"
	 *   "RT CC"          → Group1="RT"
	 *   "LT MLO"         → Group1="LT"
	 *   "R CC"           → Group2="R"
	 *   "L MLO"          → Group2="L"
	 * 미매칭 예:
	 *   "Breast Screening"  → laterality 없음 → ""
	 */
	private static final Pattern LATERALITY_PATTERN =
		Pattern.compile(
			"\\b(RIGHT|LEFT|RT|LT)\\b"         // Group1: 방향 키워드
			+ "|"
			+ "\\b([RL])\\s+(?:CC|MLO|AP)\\b", // Group2: "R CC", "L MLO"
			Pattern.CASE_INSENSITIVE
		);

	/**
	 * SeriesDescription / StudyDescription에서 ViewPosition 추출 패턴
	 *
	 * 매칭 예: "Right CC" → Group1="CC", "Left MLO" → Group1="MLO", "CC" → Group1="CC"
	 * 미매칭 예: "Breast Screening" → ""
	 */
	private static final Pattern VIEW_POSITION_PATTERN =
		Pattern.compile("\\b(CC|MLO|AP)\\b", Pattern.CASE_INSENSITIVE);

	/** laterality 추출 결과 캐싱 — fallback 파싱은 최대 1회 수행 */
	private String cachedLaterality = null;

	/** viewPosition 추출 결과 캐싱 — fallback 파싱은 최대 1회 수행 */
	private String cachedViewPosition = null;

	/** laterality 캐싱 완료 여부 (빈 결과도 캐싱) */
	private boolean lateralityCached = false;

	/** viewPosition 캐싱 완료 여부 (빈 결과도 캐싱) */
	private boolean viewPositionCached = false;

	/** 쿼리 keys 에 ModalitiesInStudy 를 포함할지 여부 설정 키 */
	public static final String CFG_USE_MODALITIES_IN_STUDY = "mView/qrservice/useModalitiesInStudy";

	/** VR 이 한글 검사 대상이고 값에 한글이 포함되어 있는지 판별 */
	protected static boolean checkKorean(String vr, String val) {
		if (val == null || val.isEmpty()) return false;
		// UN is not in the exclusion list; readText and retrieveDataSet exclude it on their own.
		return !KOREAN_EXCLUDE_VRS.contains(vr) && KOREAN_PATTERN.matcher(val).find();
	}

	/** VR 이 한글 보정 대상인지 판별 (제외 VR 목록 기반) */
	private static boolean checkKoreanVR(String vr) {
		return !KOREAN_EXCLUDE_VRS.contains(vr);
	}

	/** 한글 자모/음절이 포함되어 있는지 판별 */
	private static boolean hasValidKorean(String s) {
		if (s == null) return false;
		return KOREAN_PATTERN.matcher(s).find();
	}

	/** 한글 디코딩 품질 스코어 — 정상 한글이 많을수록 높고, 오디코딩 흔적이 있으면 낮다. */
	private static int scoreKoreanDecode(String s) {
		// Null or empty scores Integer.MIN_VALUE, so it loses to any non-empty candidate. Example:
		// "가é" scores 2 - 2 = 0, the same as plain ASCII.
		if (s == null || s.isEmpty()) return Integer.MIN_VALUE;
		int score = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '\uac00' && c <= '\ud7a3') score += 2;      // 한글 음절 (가~힣)
			else if (c >= '\u3131' && c <= '\u318e') score += 2;  // 한글 자모
			else if (c == '\ufffd') score -= 3;                    // U+FFFD 대체 문자
			else if (c >= '\u0080' && c <= '\u00ff') score -= 2;   // Latin-1 보충 영역
			else if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') score -= 1;  // 제어 문자
			else if (c >= '\ue000' && c <= '\uf8ff') score -= 1;    // 사용자 정의 영역 (PUA)
		}
		return score;
	}

	/**
	 * ISO-2022 escape 시퀀스를 처리하는 바이트 변환.
	 * ESC$)C 로 시작하는 한글 구간을 EUC-KR로 변환하고,
	 * ESC(B 로 ASCII 구간을 복귀한다.
	 * 그 외 ESC$ / ESC( / ESC) 시퀀스는 건너뛰고 한글 모드를 해제한다.
	 *
	 * @param bytes raw 바이트 배열
	 * @return EUC-KR로 변환된 바이트 배열
	 */
	private static byte[] convertIso2022ToEucKr(byte[] bytes) {
		// Only ESC $ ) C turns on Korean mode. Inside it, each byte pair in 0x21..0x7E gets the
		// high bit set, e.g. 0x30 0x21 becomes 0xB0 0xA1. Escape sequences are dropped from the
		// output and all other bytes are copied unchanged.
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
		boolean koreanMode = false;
		int i = 0;
		while (i < bytes.length) {
			byte b = bytes[i];
			// An ESC with fewer than two bytes after it is not treated as an escape and is copied
			// through.
			if (b == 0x1b && i + 2 < bytes.length) {
				// ESC$)C → KS X 1001 (한국어) 모드 진입
				if (i + 3 < bytes.length && bytes[i + 1] == '$' && bytes[i + 2] == ')' && bytes[i + 3] == 'C') {
					koreanMode = true; i += 4; continue;
				}
				// ESC(B → ASCII 모드 복귀
				if (bytes[i + 1] == '(' && bytes[i + 2] == 'B') {
					koreanMode = false; i += 3; continue;
				}
				// 그 외 escape 시퀀스 스킵
				if (bytes[i + 1] == '$' || bytes[i + 1] == '(' || bytes[i + 1] == ')') {
					koreanMode = false;
					// ESC $ sequences are skipped as four bytes when four are available, ESC ( and
					// ESC ) as three. Any of them ends Korean mode.
					i += bytes[i + 1] == '$' && i + 3 < bytes.length ? 4 : 3;
					continue;
				}
			}
			// 한국어 모드의 2바이트(0x21~0x7E) 조합 → 각 바이트에 0x80 을 세워 EUC-KR 영역으로 이동
			if (koreanMode && i + 1 < bytes.length &&
				(bytes[i] & 0xFF) >= 0x21 && (bytes[i] & 0xFF) <= 0x7E &&
				(bytes[i + 1] & 0xFF) >= 0x21 && (bytes[i + 1] & 0xFF) <= 0x7E) {
				out.write((bytes[i] & 0xFF) | 0x80);
				out.write((bytes[i + 1] & 0xFF) | 0x80);
				i += 2;
				continue;
			}
			// 한국어 모드 말미에 짝 없이 남은 단일 바이트 — 경고만 남기고 그대로 출력
			if (koreanMode && i + 1 >= bytes.length &&
				(bytes[i] & 0xFF) >= 0x21 && (bytes[i] & 0xFF) <= 0x7E) {
				// The lone byte is still written below without the high bit, so it decodes as
				// ASCII.
				log.warn("[DICOM] ISO2022 잘린 한글 바이트 감지 (offset={}), DICOM 데이터 손상 가능", i);
			}
			// 그 외 바이트는 그대로 통과
			out.write(bytes[i] & 0xFF);
			i++;
		}
		return out.toByteArray();
	}

	/**
	 * 한글 인코딩 보정 (순수 문자열 판정·교체 로직).
	 * 오디코딩된 문자열을 raw bytes 기반으로 EUC-KR / UTF-8 / Latin-1 이중 디코딩 후보와 비교해 보정한다.
	 * 상태를 변경하지 않으며 보정된 문자열을 반환한다.
	 *
	 * @param sval           현재 디코딩된 문자열
	 * @param rawBytesForKorean 한글 보정이 필요한 raw bytes (null이면 보정 스킵)
	 * @param vr             VR 정보 (한글 검사 대상 여부 판정)
	 * @param isUtf8Scs      SpecificCharacterSet이 UTF-8 (ISO_IR 192)인지 여부
	 * @return 한글 보정이 적용된 문자열
	 */
	static String correctKoreanText(String sval, byte[] rawBytesForKorean, String vr, boolean isUtf8Scs) {
		// Candidates are tried in a fixed order. Each replaces sval only if it contains Korean and
		// scores higher; EUC-KR also wins when sval has no Korean at all. Without raw bytes the
		// input is returned unchanged. On an exception the value reached so far is returned.
		if (rawBytesForKorean == null || rawBytesForKorean.length <= 0) return sval;
		try {
			// ISO-2022 escape 시퀀스 감지 → EUC-KR로 전처리 변환
			boolean hasEscape = false;
			for (byte b : rawBytesForKorean) {
				if (b == 0x1b) { hasEscape = true; break; }
			}
			// The ISO-2022 conversion feeds only the EUC-KR candidate; the UTF-8 candidate always
			// decodes the original bytes.
			byte[] decodeBytes = hasEscape ? convertIso2022ToEucKr(rawBytesForKorean) : rawBytesForKorean;

			// EUC-KR 후보 (UTF-8 SCS 가 아닌 경우)
			if (!isUtf8Scs) {
				String svalEucKr = new String(decodeBytes, "EUC-KR");
				if (checkKorean(vr, svalEucKr)) {
					if (!checkKorean(vr, sval) || scoreKoreanDecode(sval) < scoreKoreanDecode(svalEucKr)) {
						sval = svalEucKr;
					}
				}
			}

			// UTF-8 후보
			if (!checkKorean(vr, sval) || scoreKoreanDecode(sval) < scoreKoreanDecode(new String(rawBytesForKorean, StandardCharsets.UTF_8))) {
				String svalUtf8 = new String(rawBytesForKorean, StandardCharsets.UTF_8);
				if (checkKorean(vr, svalUtf8) && scoreKoreanDecode(svalUtf8) > scoreKoreanDecode(sval)) {
					sval = svalUtf8;
				}
			}

			// Latin-1 이중 디코딩 복원 — UTF-8 디코딩 결과를 ISO-8859-1 바이트로 되돌린 뒤 EUC-KR로 다시 디코딩
			if (scoreKoreanDecode(sval) <= 0) {
				try {
					String asUtf8 = new String(rawBytesForKorean, StandardCharsets.UTF_8);
					byte[] asLatin1 = asUtf8.getBytes(StandardCharsets.ISO_8859_1);
					boolean hasHighBytes = false;
					for (byte b : asLatin1) {
						if ((b & 0xFF) >= 0x80) { hasHighBytes = true; break; }
					}
					if (hasHighBytes) {
						byte[] eucKrBytes = hasEscape ? convertIso2022ToEucKr(asLatin1) : asLatin1;
						String svalDoubleDecoded = new String(eucKrBytes, "EUC-KR");
						if (hasValidKorean(svalDoubleDecoded) && scoreKoreanDecode(svalDoubleDecoded) > scoreKoreanDecode(sval)) {
							sval = svalDoubleDecoded;
						}
					}
				} catch (Exception e) {
					// 복원 실패 시 기존 값 유지
				}
			}
		} catch (Exception e) {
			log.warn("[DICOM] 한글 인코딩 보정 중 오류: {}", e.getMessage(), e);
		}
		return sval;
	}

	/** 태그 텍스트 읽기 — raw bytes 기반 한글 보정 포함. 다중값은 joiner 로 결합 */
	public static String readText(Attributes attr, int tag, String joiner) {
		// Raw bytes are kept for correction only for VRs outside the exclusion list that are not
		// UN. Otherwise values come from getStrings and no correction applies. Multiple values are
		// joined with joiner.
		if(attr == null) return "";

		VR vrObj = attr.getVR(tag);
		String vr = vrObj != null ? vrObj.toString() : "UN";

		byte[] raw = null;
		String[] values = null;

		Object stored = attr.getValue(tag);
		if(stored instanceof byte[] bytes && vrObj != null && checkKoreanVR(vr) && !"UN".equals(vr)){
			raw = bytes;
			// VR 과 SCS 로 raw bytes 를 직접 디코딩
			Object decoded = vrObj.toStrings(bytes, attr.bigEndian(), attr.getSpecificCharacterSet());
			if(decoded instanceof String[] arr) values = arr;
			else if(decoded instanceof String one) values = new String[]{ one };
		} else {
			values = attr.getStrings(tag);
		}

		String sval;
		if(values == null) {
			sval = "";
		} else if(values.length == 1){
			sval = values[0] != null ? values[0] : "";
		} else {
			sval = String.join(joiner, Arrays.stream(values).map(v -> v != null ? v : "").toList());
		}

		// 한글 보정
		String corrected = correctKoreanText(sval, raw, vr, isUtf8Scs(attr));
		if(!corrected.equals(sval)){
			// A corrected value comes from the raw bytes, where values are still separated by '\',
			// so the separator is swapped for joiner here. E.g. "A\B" with joiner ", " becomes "A,
			// B". Uncorrected values already use joiner.
			corrected = corrected.replace("\\", joiner).trim();
		}
		return corrected;
	}

	/**
	 * Find 매칭용 — 한 태그의 디코딩 문자열을 반환한다.
	 * raw bytes 가 모두 ASCII 이면 그대로 반환하고, 아니면 SpecificCharacterSet 선언과
	 * 디코딩 결과에 따라 {@link #correctKoreanText}로 한글 보정한다. 다중값은 '\\' 로 결합.
	 *
	 * @param attr 요소를 담은 데이터셋
	 * @param tag  읽을 태그
	 * @return 디코딩 문자열 — 요소 부재/빈값이면 빈 문자열
	 */
	public static String decodeFindText(Attributes attr, int tag){
		if(attr == null) return "";
		VR vrObj = attr.getVR(tag);
		Object stored = attr.getValue(tag);
		byte[] raw = stored instanceof byte[] b ? b : null;

		String sval;
		if(raw != null && vrObj != null){
			sval = joinDecoded(vrObj.toStrings(raw, attr.bigEndian(),
				attr.getSpecificCharacterSet()));
		}else{
			sval = joinDecoded(attr.getStrings(tag));
		}

		// ASCII 값(escape 없음)은 보정 없이 반환
		if(raw == null || raw.length == 0) return sval;
		boolean ascii = true;
		for(byte bv : raw){
			if(bv < 0 || bv == 0x1b){ ascii = false; break; }
		}
		if(ascii) return sval;

		String vr = vrObj != null ? vrObj.toString() : "UN";
		String[] scs = attr.getStrings(Tag.SpecificCharacterSet);
		// Only this dataset's own (0008,0005) is read. declared is true if any value is non-blank,
		// and utf8 if any value is ISO_IR 192, written with an underscore or a space.
		boolean declared = false;
		boolean utf8 = false;
		if(scs != null){
			for(String v : scs){
				if(v != null && !v.isBlank()){
					declared = true;
					utf8 |= v.replace("_", " ").trim().equalsIgnoreCase("ISO IR 192");
				}
			}
		}

		// 대체 문자/escape 가 없고 SCS 가 선언된 경우: 비 UTF-8 이면 그대로, UTF-8 이면 UTF-8 기준 보정
		if(sval.indexOf('\uFFFD') < 0 && sval.indexOf('\u001b') < 0 && declared){
			// A declared non-UTF-8 SCS that decoded without U+FFFD or ESC is taken as correct.
			if(!utf8){
				return sval;
			}
			String corrected = correctKoreanText(sval, raw, vr, true);
			if(!corrected.equals(sval)){
				// ESC remnants are removed only from values that correction changed.
				corrected = corrected.replace("\u001b", "").trim();
			}
			return corrected;
		}

		// 대체 문자/escape 포함 또는 SCS 미선언 — EUC-KR 후보를 포함해 보정
		String corrected = correctKoreanText(sval, raw, vr, false);
		if(!corrected.equals(sval)){
			corrected = corrected.replace("\u001b", "").trim();
		}
		return corrected;
	}

	private static String joinDecoded(Object decoded){
		if(decoded instanceof String one) return one;
		if(decoded instanceof String[] arr)
			return String.join("\\", Arrays.stream(arr).map(v -> v != null ? v : "").toList());
		return "";
	}

	/**
	 * 요소에 적용되는 Specific Character Set 이 UTF-8(ISO_IR 192) 인지 판정한다.
	 * 가장 가까운 데이터셋부터 상위 데이터셋 방향으로 검색한다.
	 */
	private static boolean isUtf8Scs(Attributes attr){
		// The nearest dataset that has an SCS decides, even if it is not UTF-8; parents above it
		// are not checked. A multi-valued SCS is judged by its first value.
		for(Attributes a = attr; a != null; a = a.getParent()){
			String scs = null;
			try{ scs = a.getString(Tag.SpecificCharacterSet); }catch(Exception ignore){}
			if(scs != null){
				return scs.replace("_", " ").trim().equalsIgnoreCase("ISO IR 192");
			}
		}
		return false;
	}

	public static DcmDataSet retrieveDataSet(Attributes attr, DcmDataSet dds){
		if(attr == null) return null;
		if(dds == null) dds = new DcmDataSet();

		// 현재 데이터셋의 SpecificCharacterSet으로 UTF-8 여부 1회 판정
		String scsRaw = null;
		try{ scsRaw = attr.getString(Tag.SpecificCharacterSet); }catch(Exception ignored){}
		// Only this dataset's own (0008,0005) is read. A nested item without its own SCS is
		// treated here as non-UTF-8, whereas readText looks up through the parents.
		final boolean isUtf8Scs = scsRaw != null && scsRaw.replace("_", " ").trim().equalsIgnoreCase("ISO IR 192");

		// Ultrasound region data type 수집 + physical spacing 캡처.
		// spacing 은 type=1(Tissue) 우선, 없으면 spacing 값이 있는 첫 region 이 채운다.
		try{
			org.dcm4che3.data.Sequence regionsSeq = attr.getSequence(org.dcm4che3.data.Tag.SequenceOfUltrasoundRegions);
			if(regionsSeq != null && !regionsSeq.isEmpty()){
				boolean spacingCaptured = false;
				boolean spacingFromTissue = false;
				// The first region with a non-zero delta fills the spacing fields. A later Tissue
				// region (type 1) overwrites them once, and after that they stay fixed. E.g.
				// regions [type 2, dx 0.01], [type 1, dx 0.02], [type 1, dx 0.03] leave dx "0.02".
				// Region types are still collected from every region.
				for(Attributes regionItem : regionsSeq){
					int rdt = regionItem.getInt(org.dcm4che3.data.Tag.RegionDataType, 0);
					if(rdt > 0){
						dds.regionDataTypes.add(rdt);
					}
					// tissue region 으로 채워진 뒤엔 다른 region 무시
					if(spacingFromTissue) continue;
					double pdx = regionItem.getDouble(org.dcm4che3.data.Tag.PhysicalDeltaX, 0.0);
					double pdy = regionItem.getDouble(org.dcm4che3.data.Tag.PhysicalDeltaY, 0.0);
					boolean isTissue = (rdt == 1);
					if(spacingCaptured && !isTissue) continue;
					// A region whose deltas are both zero never fills spacing, even when it is
					// Tissue.
					if(pdx == 0.0 && pdy == 0.0) continue;
					// 0 인 delta 는 빈 문자열로 정규화
					dds.usRegionPhysicalDeltaX = pdx != 0.0 ? Double.toString(pdx) : "";
					// Units are stored as the integer code; a missing unit tag gives "0".
					dds.usRegionPhysicalUnitsX = pdx != 0.0 ? String.valueOf(regionItem.getInt(org.dcm4che3.data.Tag.PhysicalUnitsXDirection, 0)) : "";
					dds.usRegionPhysicalDeltaY = pdy != 0.0 ? Double.toString(pdy) : "";
					dds.usRegionPhysicalUnitsY = pdy != 0.0 ? String.valueOf(regionItem.getInt(org.dcm4che3.data.Tag.PhysicalUnitsYDirection, 0)) : "";
					spacingCaptured = true;
					if(isTissue) spacingFromTissue = true;
				}
			}
		}catch(Exception e){
			log.trace("[DICOM] SequenceOfUltrasoundRegions 파싱 실패 (무시): {}", e.getMessage());
		}

		// Functional group 에서 frame-level 값 추출.
		// SharedFunctionalGroups (5200,9229) item 0 우선, PerFrameFunctionalGroups (5200,9230) item 0 fallback.
		try{
			Attributes shared = firstItem(attr.getSequence(Tag.SharedFunctionalGroupsSequence));
			Attributes perFrame = firstItem(attr.getSequence(Tag.PerFrameFunctionalGroupsSequence));

			// Laterality — (0020,9071) FrameAnatomySequence → (0020,9072) FrameLaterality
			String v;
			// Each frame-level field is set only when a value was found. The recursive calls for
			// nested items find no functional groups of their own, so they never blank out what
			// the outer call set.
			if(!(v = resolveLeaf(shared, perFrame,
					Tag.FrameAnatomySequence, Tag.FrameLaterality)).isEmpty()){
				dds.frameLaterality = v;
			}

			// Pixel Spacing — (0028,9110) PixelMeasuresSequence item 0 → (0028,0030)
			if(!(v = resolvePixelSpacing(shared, perFrame)).isEmpty()){
				dds.frameLevelPixelSpacing = v;
			}

			// SliceThickness — (0028,9110) PixelMeasuresSequence item 0 → (0018,0050)
			if(!(v = resolveLeaf(shared, perFrame,
					Tag.PixelMeasuresSequence, Tag.SliceThickness)).isEmpty()){
				dds.frameLevelSliceThickness = v;
			}

			// Rescale Slope — (0028,9145) PixelValueTransformationSequence → (0028,1053)
			if(!(v = resolveLeaf(shared, perFrame,
					Tag.PixelValueTransformationSequence, Tag.RescaleSlope)).isEmpty()){
				dds.frameRescaleSlope = v;
			}

			// Rescale Intercept — (0028,9145) PixelValueTransformationSequence → (0028,1052)
			if(!(v = resolveLeaf(shared, perFrame,
					Tag.PixelValueTransformationSequence, Tag.RescaleIntercept)).isEmpty()){
				dds.frameRescaleIntercept = v;
			}

			// Window Center — (0028,9132) FrameVOILUTSequence → (0028,1050)
			if(!(v = resolveLeaf(shared, perFrame,
					Tag.FrameVOILUTSequence, Tag.WindowCenter)).isEmpty()){
				dds.frameWindowCenter = v;
			}

			// Window Width — (0028,9132) FrameVOILUTSequence → (0028,1051)
			if(!(v = resolveLeaf(shared, perFrame,
					Tag.FrameVOILUTSequence, Tag.WindowWidth)).isEmpty()){
				dds.frameWindowWidth = v;
			}
		}catch(Exception e){
			log.trace("[DICOM] Functional group 태그 파싱 실패 (무시): {}", e.getMessage());
		}

		// View Modifier / 배율 / View Code — 최상위 데이터셋에서만 캡처
		try{
			// Nested items have a parent, so recursive calls skip this block and cannot replace
			// the top-level view modifiers, magnification or view code.
			if(attr.getParent() == null){
				List<ViewModifierCode> mods = extractViewModifierCodes(attr);
				if(!mods.isEmpty()){
					dds.viewModifierCodes = Collections.unmodifiableList(mods);
				}

				// (0018,1114) 배율
				String mf = attr.getString(0x00181114);
				if(mf != null && !mf.isBlank()){
					dds.magnificationFactorRaw = mf.trim();
				}

				// View Code Sequence (0054,0220) 의 코드 → CC/MLO/ML/FB 등
				String vc = extractViewCodePosition(attr);
				if(!vc.isEmpty()) dds.viewCodePosition = vc;
			}
		}catch(Exception e){
			log.trace("[DICOM] View Modifier/확대계수 파싱 실패 (무시): {}", e.getMessage());
		}

		org.dcm4che3.data.Attributes attrNested;
		String sval;
		String[] svals;
		DcmDataElement dde;
		for(int iTag : attr.tags()){
			// SequenceOfUltrasoundRegions 는 위에서 별도 파싱되므로 스킵
			if(iTag == Tag.SequenceOfUltrasoundRegions) continue;

			// getNestedDataset returns only the first item of a sequence, so later items of a
			// sequence are never flattened into the list.
			attrNested = attr.getNestedDataset(iTag);
			if(attrNested == null){
				String strGroup = String.valueOf(TagUtils.groupNumber(iTag));
				String strElement = String.valueOf(TagUtils.elementNumber(iTag));
				String nm = Keyword.valueOf(iTag);
				VR vrObj = attr.getVR(iTag);
				String vr = vrObj != null ? vrObj.toString() : "UN";

				// 바이너리 VR 은 raw bytes 를 읽지 않는다
				boolean isBinaryVR = "OB".equals(vr) || "OW".equals(vr) || "OD".equals(vr)
					|| "OF".equals(vr) || "OL".equals(vr) || "UN".equals(vr);
				byte[] rawBytesForKorean = null;
				if (!isBinaryVR && checkKoreanVR(vr)) {
					try {
						rawBytesForKorean = attr.getBytes(iTag);
					} catch (Exception e) {
						log.trace("[DICOM] 태그 {} raw bytes 사전 획득 실패 (무시): {}", nm, e.getMessage());
					}
				}

				sval = "";
				if(!isBinaryVR){
					svals = attr.getStrings(iTag);
					// In this list, multiple values are joined with a comma, not '\'.
					if(svals != null) sval = String.join(",", svals);
				} else {
					sval = "[Binary Data]";
				}

				// 한글 인코딩 보정
				sval = correctKoreanText(sval, rawBytesForKorean, vr, isUtf8Scs);

				// vl is the length before '^' is removed, e.g. "A^B" gives vl 3 and value "AB".
				int vl = 0;
				if(sval != null){
					vl = sval.length();
					sval = sval.replace("^", "");
				}

				dde = new DcmDataElement(nm, strGroup, strElement, vr, vl, sval);
				dds.add(dde);
			}
			else{
				// Nested items go into the same flat list with no path. A tag inside a sequence
				// and the same tag at top level become two entries. Each dataset adds its elements
				// in ascending tag order, and a sequence's contents are added at the sequence
				// tag's position. find and findValue return whichever entry came first.
				retrieveDataSet(attrNested, dds);
			}
		}

		// VOI LUT Sequence (0028,3010) 첫 아이템의 LUT 테이블 추출
		try {
			org.dcm4che3.data.Sequence voiLutSeq = attr.getSequence(0x00283010);
			if (voiLutSeq != null && !voiLutSeq.isEmpty()) {
				Attributes lutItem = voiLutSeq.get(0);  // 첫 번째 아이템만 사용
				int[] descriptor = lutItem.getInts(0x00283002);  // (0028,3002) LUT Descriptor
				int[] lutData = lutItem.getInts(0x00283006);    // (0028,3006) LUT Data

				if (descriptor != null && descriptor.length >= 3 && lutData != null && lutData.length > 0) {
					// Descriptor 정규화: 0 → 65536
					int numEntries = (descriptor[0] == 0) ? 65536 : descriptor[0];
					int firstMapped = descriptor[1];
					int bitsPerEntry = descriptor[2];

					// 데이터 길이 검증: 실제 데이터가 descriptor 엔트리 수 이상
					if (lutData.length >= numEntries) {
						dds.voiLutTable = new VoiLutTable(numEntries, firstMapped, bitsPerEntry, lutData);
						log.trace("[DICOM] VOI LUT Table 파싱 완료: entries={}, firstMapped={}, bits={}",
							numEntries, firstMapped, bitsPerEntry);
					} else {
						log.warn("[DICOM] VOI LUT Table 데이터 길이 불일치: expected={}, actual={}",
							numEntries, lutData.length);
					}
				}
			}
		} catch (Exception e) {
			log.trace("[DICOM] VOI LUT Sequence 파싱 실패 (무시): {}", e.getMessage());
		}

		return dds;
	}

	public static String getStrFromBytes(byte[] bytesString, String charset){
		// Null bytes and an unsupported charset both give "".
		String strResult = "";
		if(bytesString != null){
			try{
				strResult = new String(bytesString, charset);
			}
			catch(UnsupportedEncodingException e){
				log.warn("[DICOM] 바이트 디코딩 실패 (charset={}): {}", charset, e.getMessage(), e);
			}
		}
		return strResult;
	}

	/**
	 * 다중 charset fallback byte→String 디코딩.
	 *
	 *   - 모두 ASCII 이고 escape 없음 → UTF-8
	 *   - 그 외 → UTF-8 / preferredCharset / MS949 후보 중 한글 스코어가 가장 높은 결과
	 *     (ESC 포함 시 preferredCharset/MS949 는 ISO-2022 변환 후 디코딩)
	 *   - 한글 후보가 없으면 UTF-8 결과
	 *
	 * @param bytesString byte 배열 (null/empty = 빈 문자열)
	 * @param preferredCharset 우선 charset
	 * @return 디코딩된 문자열 (실패 시 빈 문자열)
	 */
	public static String getStrFromBytesWithFallback(byte[] bytesString, String preferredCharset){
		if(bytesString == null || bytesString.length == 0) return "";
		try{
			boolean allAscii = true;
			boolean hasEscape = false;
			for(byte b : bytesString){
				if(b == 0x1b) hasEscape = true;
				if(b < 0) allAscii = false;
			}
			// Pure ASCII without ESC skips scoring entirely.
			if(allAscii && !hasEscape) return new String(bytesString, StandardCharsets.UTF_8);

			// ISO-2022 conversion applies only to the preferred and MS949 candidates.
			byte[] decodeBytes = hasEscape ? convertIso2022ToEucKr(bytesString) : bytesString;
			String bestResult = null;
			int bestScore = Integer.MIN_VALUE;

			// UTF-8 후보
			String utf8 = new String(bytesString, StandardCharsets.UTF_8);
			if(hasValidKorean(utf8)){
				int score = scoreKoreanDecode(utf8);
				if(score > bestScore){
					bestScore = score;
					bestResult = utf8;
				}
			}
			// preferred charset 후보
			String eucKr = new String(decodeBytes, preferredCharset);
			if(hasValidKorean(eucKr)){
				int score = scoreKoreanDecode(eucKr);
				if(score > bestScore){
					bestScore = score;
					bestResult = eucKr;
				}
			}
			// MS949 (CP949) 후보
			try{
				String cp949 = new String(decodeBytes, "MS949");
				if(hasValidKorean(cp949)){
					int score = scoreKoreanDecode(cp949);
					if(score > bestScore){
						bestScore = score;
						bestResult = cp949;
					}
				}
			}catch(Exception ignore){}

			return bestResult != null ? bestResult : utf8;
		}catch(Exception e){
			log.warn("[DICOM] 다중 charset fallback 디코딩 실패: {}", e.getMessage(), e);
		}
		return "";
	}

	public static byte[] getBytesFromStr(String strData){
		return getBytesFromStr(strData, "EUC-KR");
	}

	public static byte[] getBytesFromStr(String strData, String charset){
		if(strData != null){
			try{
				// An unsupported charset falls back to UTF-8; null input gives null.
				return strData.getBytes(charset);
			}
			catch(Exception e){
				return strData.getBytes(StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/**
	 * 쿼리 keys 에 ModalitiesInStudy (0008,0061) 빈 키를 추가한다 (설정으로 끌 수 있음).
	 *
	 * @param keys 쿼리 keys
	 */
	public static void addModalitiesInStudyKey(Attributes keys){
		if(keys == null) return;
		if(Config.getInstance().getBoolean(CFG_USE_MODALITIES_IN_STUDY, true)){
			// Setting the tag with no value adds an empty matching key, which asks for the
			// attribute to be returned. The key is added when the config entry is absent, since
			// the default is true.
			keys.setString(Tag.ModalitiesInStudy, VR.CS);
		}
	}

	/**
	 * ModalitiesInStudy 에 지정 modality 가 포함되어 있는지 확인 (대소문자 무관).
	 *
	 * @param dco 검사 데이터셋
	 * @param modality 찾을 modality (SR/PR/SEG 등)
	 * @return 포함 여부 (dco 가 null 이면 false)
	 */
	public static boolean studyHasModality(Attributes dco, String modality){
		if(dco == null) return false;
		return containsModality(dco.getStrings(Tag.ModalitiesInStudy), modality);
	}

	/**
	 * modality 배열에 특정 modality 포함 여부 (null-safe, 대소문자 무관).
	 * 각 값 안의 '\\' 로 구분된 토큰도 개별 비교한다.
	 */
	public static boolean containsModality(String[] modalities, String target){
		// Values may hold '\'-joined lists, e.g. ["CT\MR"] with target " mr " matches.
		if(modalities == null || target == null || target.isBlank()) return false;
		String want = target.trim();
		return modalityTokens(modalities).anyMatch(want::equalsIgnoreCase);
	}

	/** modality 배열을 '\\' 로 분리한 trim 된 토큰 스트림. null/빈 토큰 제외. */
	private static Stream<String> modalityTokens(String[] modalities){
		if(modalities == null) return Stream.empty();
		return Arrays.stream(modalities)
			.filter(Objects::nonNull)
			.flatMap(m -> Arrays.stream(m.split("\\\\")))
			.map(String::trim)
			.filter(t -> !t.isEmpty());
	}

	// 표시용 modality 에서 제외하는 비이미지 modality
	private static final Set<String> NON_IMAGE_MODALITIES = Set.of(
		"SR", "SEG", "PR", "KO", "PMAP", "REG", "RWV", "DOC", "FID", "PLAN",
		"RTSTRUCT", "RTPLAN", "RTDOSE", "RTRECORD", "STAIN", "AU");

	/**
	 * 표시용 modality. ModalitiesInStudy에서 비이미지 modality 를 제외한 값을
	 * 대소문자 무관 정렬·중복 제거 후 콤마+공백으로 결합 (예: "DX, MG").
	 * dco / ModalitiesInStudy 가 없거나 남는 값이 없으면 fallback 을 반환.
	 *
	 * @param dco 검사 데이터셋
	 * @param fallback 기본 modality
	 */
	public static String resolveDisplayModality(Attributes dco, String fallback){
		String fb = fallback != null ? fallback.trim() : "";
		if(dco == null) return fb;
		String[] mods = dco.getStrings(Tag.ModalitiesInStudy);
		if(mods == null) return fb;
		// The case-insensitive set keeps the first spelling seen: ["MG","SR","dx","DX"] gives "dx,
		// MG".
		TreeSet<String> kept = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		modalityTokens(mods)
			.filter(t -> !NON_IMAGE_MODALITIES.contains(t.toUpperCase(Locale.ROOT)))
			.forEach(kept::add);
		if(kept.isEmpty()) return fb;
		return String.join(", ", kept);
	}

	/**
	 * ModalitiesInStudy 기반 contentType 플래그. SEG→DicomSEG, SR→DicomSR, PR→DicomPR.
	 *
	 * @param dco 검사 데이터셋 (null 이면 빈 집합)
	 * @return contentType 집합
	 */
	public static EnumSet<Enums.ContentType> buildContentTypesFromModalities(Attributes dco){
		EnumSet<Enums.ContentType> contentTypes = EnumSet.noneOf(Enums.ContentType.class);
		if(dco == null) return contentTypes;

		if(studyHasModality(dco, "SEG")) contentTypes.add(Enums.ContentType.DicomSEG);
		if(studyHasModality(dco, "SR")) contentTypes.add(Enums.ContentType.DicomSR);
		if(studyHasModality(dco, "PR")) contentTypes.add(Enums.ContentType.DicomPR);

		return contentTypes;
	}

	/**
	 * DICOM Specific Character Set (0008,0005) 정의 용어 → Java charset 이름.
	 * 다중값이면 첫 번째 비어 있지 않은 값만 사용. 알 수 없거나 없으면 "EUC-KR".
	 *
	 * @param dicomCharset (0008,0005) 값
	 * @return Java charset 이름 ("EUC-KR"/"UTF-8"/"Shift_JIS" 등)
	 */
	public static String dicomCharsetToJavaCharset(String dicomCharset){
		if(dicomCharset == null || dicomCharset.isBlank()) return "EUC-KR";
		String cs = dicomCharset.trim();
		// 다중값 — 첫 번째 비어 있지 않은 값 사용
		if(cs.contains("\\")){
			String first = "";
			for(String part : cs.split("\\\\")){
				if(!part.isBlank()){
					first = part.trim();
					break;
				}
			}
			if(first.isEmpty()) return "EUC-KR";
			cs = first;
		}
		// Matching is exact and case-sensitive. E.g. "\ISO 2022 IR 149" skips the empty first part
		// and maps to EUC-KR, while "iso_ir 192" falls to the EUC-KR default.
		switch(cs){
			case "ISO_IR 6": return "US-ASCII";
			case "ISO_IR 100": return "ISO-8859-1";
			case "ISO 2022 IR 100": return "ISO-8859-1";
			case "ISO_IR 149": return "EUC-KR";
			case "ISO 2022 IR 149": return "EUC-KR";
			case "ISO_IR 192": return "UTF-8";
			case "ISO_IR 126": return "ISO-8859-7";
			case "ISO 2022 IR 126": return "ISO-8859-7";
			case "ISO_IR 127": return "ISO-8859-6";
			case "ISO 2022 IR 127": return "ISO-8859-6";
			case "ISO_IR 138": return "ISO-8859-8";
			case "ISO 2022 IR 138": return "ISO-8859-8";
			case "ISO_IR 13": return "Shift_JIS";
			case "ISO 2022 IR 87": return "ISO-2022-JP";
			case "ISO 2022 IR 13": return "ISO-2022-JP";
			case "GB18030": return "GB18030";
			default:
				log.debug("[DICOM] 알 수 없는 SpecificCharacterSet: '{}', EUC-KR fallback 사용", cs);
				return "EUC-KR";
		}
	}

	public List<DcmDataElement> getDataElements(){
		return des;
	}

	public void setDataElements(List<DcmDataElement> des){
		// A null or empty list leaves the current list in place; otherwise the given list is used
		// as is, not copied.
		if(des == null || des.isEmpty()) return;
		this.des = des;
	}

	public void add(DcmDataElement de){
		des.add(de);
	}

	public DcmDataElement find(String gr, String el){
		DcmDataElement de = null;
		// Returns the first element in list order whose group and element match.
		for(DcmDataElement tmp:des){
			if(tmp.equalGroup(gr) && tmp.equalElement(el)){
				de = tmp;
				break;
			}
		}
		return de;
	}

	public DcmDataElement find(String tg){
		DcmDataElement de = null;
		for(DcmDataElement tmp:des){
			if(tmp.getTagName().equals(tg)){
				de = tmp;
				break;
			}
		}
		return de;	
	}

	public String findValue(String gr, String el, String snull){
		DcmDataElement de = null;
		for(DcmDataElement tmp:des){
			if(tmp.equalGroup(gr) && tmp.equalElement(el)){
				de = tmp;
				break;
			}
		}
		if(de==null || de.getValue().isEmpty())
			return snull;
		else
			return de.getValue();
	}

	public String findValue(String tg, String snull){
		DcmDataElement de = null;
		for(DcmDataElement tmp:des){
			if(tmp.getTagName().equals(tg)){
				de = tmp;
				break;
			}
		}
		if(de==null || de.getValue().isEmpty())
			return snull;
		else
			return de.getValue();	
	}

	/**
	 * 프레젠테이션 인텐트 유형 조회
	 * Tag: (0008,0068) PresentationIntentType
	 */
	public String findPresentationIntentType(){
		return findValue("PresentationIntentType", "").trim();
	}

	/**
	 * 프로세싱용 이미지 여부 확인
	 */
	public boolean isForProcessing(){
		return "FOR PROCESSING".equalsIgnoreCase(findPresentationIntentType());
	}

	/**
	 * 프레젠테이션용 이미지 여부 확인 (값이 없으면 프레젠테이션용으로 간주)
	 */
	public boolean isForPresentation(){
		String intent = findPresentationIntentType();
		// An absent or empty intent counts as presentation.
		return intent.isEmpty() || "FOR PRESENTATION".equalsIgnoreCase(intent);
	}

	/**
	 * 방향성(좌/우) 조회. 결과를 캐싱 — 최초 1회만 계산.
	 *
	 * Fallback 순서:
	 *   1) ImageLaterality (0020,0062)
	 *   2) Functional group FrameLaterality (0020,9071)→(0020,9072)
	 *   3) Laterality (0020,0060)
	 *   4) SeriesDescription / StudyDescription 에서 R/L 키워드 파싱
	 */
	public String findImageLaterality(){
		// Once computed, the result is kept for the life of the object, an empty result included.
		// Later add or setValue calls do not refresh it.
		if(lateralityCached) return cachedLaterality;

		// tier 1~3 — 태그 fallback 체인
		String val = resolveLateralityFromTags();
		if(!val.isEmpty()){
			cachedLaterality = val;
			lateralityCached = true;
			return cachedLaterality;
		}

		// tier 4 — 설명 키워드 파싱
		cachedLaterality = extractLateralityFromDescription();
		lateralityCached = true;
		if(!cachedLaterality.isEmpty())
			log.debug("[DICOM] ImageLaterality fallback - 설명 파싱 결과: '{}'", cachedLaterality);
		return cachedLaterality;
	}

	/**
	 * 영상 방향 조회 — ViewPosition 태그 1순위, View Code Sequence 매핑 2순위,
	 * SeriesDescription/StudyDescription 파싱 3순위.
	 * 결과를 캐싱 — 최초 1회만 계산.
	 */
	public String findViewPosition(){
		// Cached like laterality; later element changes do not refresh the result.
		if(viewPositionCached) return cachedViewPosition;
		// 1순위 — (0018,5101) ViewPosition 표준 태그
		String val = findValue("ViewPosition", "");
		if(!val.isEmpty()){
			cachedViewPosition = val.trim();
			viewPositionCached = true;
			return cachedViewPosition;
		}
		// 2순위 — View Code Sequence (0054,0220) 코드 매핑 결과
		if(!viewCodePosition.isEmpty()){
			cachedViewPosition = viewCodePosition;
			viewPositionCached = true;
			log.debug("[DICOM] ViewPosition fallback - View Code 결과: '{}'", cachedViewPosition);
			return cachedViewPosition;
		}
		// 3순위 — SeriesDescription/StudyDescription에서 CC/MLO/AP 파싱
		cachedViewPosition = extractViewPositionFromDescription();
		viewPositionCached = true;
		if(!cachedViewPosition.isEmpty())
			log.debug("[DICOM] ViewPosition fallback - 설명 파싱 결과: '{}'", cachedViewPosition);
		return cachedViewPosition;
	}

	/**
	 * SeriesDescription / StudyDescription에서 laterality 키워드 추출.
	 *
	 * SeriesDescription 우선, StudyDescription fallback 순으로 파싱.
	 *   "RCC"           → "R"  (붙여 쓴 토큰 — 최우선 매칭)
	 *   "Right CC"      → "R"
	 *   "Left MLO"      → "L"
	 *   "R CC"          → "R"
	 *   "Breast Screening" → "" (방향 정보 없음)
	 *
	 * @return "R", "L", 또는 "" (파싱 실패)
	 */
	private String extractLateralityFromDescription(){
		// StudyDescription is used only when SeriesDescription is empty or yields no match.
		for(String field : new String[]{"SeriesDescription", "StudyDescription"}){
			String desc = findValue(field, "");
			if(desc.isEmpty()) continue;

			// 1순위: 붙여 쓴 토큰 "RCC", "LMLO"
			Matcher combined = COMBINED_MG_PATTERN.matcher(desc);
			if(combined.find()){
				return combined.group(1).toUpperCase();
			}

			// 2순위: 방향 키워드 "Right CC", "RT MLO" 또는 "R CC"
			Matcher m = LATERALITY_PATTERN.matcher(desc);
			if(m.find()){
				String matched = (m.group(1) != null ? m.group(1) : m.group(2)).toUpperCase();
				return switch(matched){
					case "RIGHT", "RT", "R" -> "R";
					case "LEFT",  "LT", "L" -> "L";
					default                 -> "";
				};
			}
		}
		return "";
	}

	/**
	 * 태그 fallback 체인 — 1순위 ImageLaterality, 2순위 Functional Group, 3순위 Laterality.
	 */
	private String resolveLateralityFromTags(){
		// tier 1 — (0020,0062) ImageLaterality
		String v = findValue("ImageLaterality", "");
		if(!v.isEmpty()) return v.trim();
		// tier 2 — (0020,9071)/(0020,9072) functional group
		if(!frameLaterality.isEmpty()) return frameLaterality;
		// tier 3 — (0020,0060) Laterality
		return findValue("Laterality", "").trim();
	}

	// ── View Modifier (0054,0222) / View Code (0054,0220) 추출 유틸 ────────────

	/**
	 * 최상위 데이터셋의 View Modifier Code Sequence (0054,0222) 항목과, View Code Sequence
	 * (0054,0220) 각 item 내부의 (0054,0222) 항목을 순서대로 합친 새 리스트를 반환한다.
	 */
	static List<ViewModifierCode> extractViewModifierCodes(Attributes attr){
		// Top-level modifiers come first, then those of each view item in order. Duplicates are
		// kept. attr must not be null.
		List<ViewModifierCode> out = new ArrayList<>();
		addModifierItems(attr.getSequence(Tag.ViewModifierCodeSequence), out);
		Sequence views = attr.getSequence(Tag.ViewCodeSequence);
		if(views != null){
			for(Attributes view : views){
				addModifierItems(view.getSequence(Tag.ViewModifierCodeSequence), out);
			}
		}
		return out;
	}

	// View Code 코드값 → 유방촬영 view position 약어 (SNOMED CT / SRT 코드)
	private static final Map<String, String> MG_VIEW_CODE_TO_POSITION = Map.ofEntries(
		Map.entry("399162004", "CC"),    // cranio caudal
		Map.entry("R-10242", "CC"),
		Map.entry("399368009", "MLO"),   // medio lateral oblique
		Map.entry("R-10226", "MLO"),
		Map.entry("399260004", "ML"),    // medio lateral
		Map.entry("R-10224", "ML"),
		Map.entry("399352003", "LM"),    // latero medial
		Map.entry("R-10228", "LM"),
		Map.entry("399099002", "LMO"),   // latero medial oblique
		Map.entry("R-10230", "LMO"),
		Map.entry("399192008", "XCCL"),  // CC exaggerated laterally
		Map.entry("R-1024A", "XCCL"),
		Map.entry("399101009", "XCCM"),  // CC exaggerated medially
		Map.entry("R-1024B", "XCCM"),
		Map.entry("399196006", "FB"),    // caudo cranial
		Map.entry("R-10244", "FB"),
		Map.entry("399188001", "SIO"),   // superolateral to inferomedial oblique
		Map.entry("R-102D0", "SIO"),
		Map.entry("441555000", "ISO"),   // inferomedial to superolateral oblique
		Map.entry("R-40AAA", "ISO")
	);

	// 코드값 매핑 실패 시 정규화된 code meaning(소문자, 하이픈→공백, 공백 압축)으로 매핑
	private static final Map<String, String> MG_VIEW_MEANING_TO_POSITION = Map.ofEntries(
		Map.entry("cranio caudal", "CC"),
		Map.entry("medio lateral oblique", "MLO"),
		Map.entry("medial lateral", "ML"),
		Map.entry("medio lateral", "ML"),
		Map.entry("latero medial", "LM"),
		Map.entry("latero medial oblique", "LMO"),
		Map.entry("cranio caudal exaggerated laterally", "XCCL"),
		Map.entry("cranio caudal exaggerated medially", "XCCM"),
		Map.entry("caudo cranial", "FB"),
		Map.entry("superolateral to inferomedial oblique", "SIO"),
		Map.entry("inferomedial to superolateral oblique", "ISO")
	);

	/** 코드값 → meaning 순으로 위치 약어 매핑. 둘 다 매칭 실패하면 빈 문자열. */
	static String mapMgViewCode(String codeValue, String meaning){
		// Codes are upper-cased before lookup, so "r-1024a" matches. Meaning example: "
		// Medio-Lateral  Oblique " becomes "medio lateral oblique", which maps to "MLO".
		String byCode = MG_VIEW_CODE_TO_POSITION.get(trimOrEmpty(codeValue).toUpperCase(Locale.ROOT));
		if(byCode != null) return byCode;
		String norm = trimOrEmpty(meaning)
			.toLowerCase(Locale.ROOT)
			.replace('-', ' ')
			.replaceAll("\\s+", " ");
		return MG_VIEW_MEANING_TO_POSITION.getOrDefault(norm, "");
	}

	/**
	 * (0054,0220) View Code Sequence 각 item 의 코드 → 위치 약어. 첫 매칭 반환,
	 * 없으면 빈 문자열.
	 */
	static String extractViewCodePosition(Attributes attr){
		Sequence views = attr.getSequence(Tag.ViewCodeSequence);
		if(views == null) return "";
		// Items are checked in order and the first one that maps wins; items that do not map are
		// skipped.
		for(Attributes view : views){
			String pos = mapMgViewCode(
				view.getString(Tag.CodeValue),
				view.getString(Tag.CodeMeaning));
			if(!pos.isEmpty()) return pos;
		}
		return "";
	}

	private static void addModifierItems(Sequence seq, List<ViewModifierCode> out){
		if(seq == null) return;
		for(Attributes item : seq){
			out.add(new ViewModifierCode(
				trimOrEmpty(item.getString(Tag.CodeValue)),
				trimOrEmpty(item.getString(Tag.CodingSchemeDesignator)),
				trimOrEmpty(item.getString(Tag.CodeMeaning))));
		}
	}

	private static String trimOrEmpty(String s){
		return s == null ? "" : s.trim();
	}

	// ── Functional group leaf attr 추출 유틸 ─────────────────────────────────
	// 시퀀스의 첫 item (없으면 null)
	private static Attributes firstItem(Sequence fg){
		return (fg != null && !fg.isEmpty()) ? fg.get(0) : null;
	}

	// functional group item 에서 sub-sequence 첫 item 의 leaf attr 값 (없으면 빈 문자열)
	private static String leafFrom(Attributes item, int subSeqTag, int leafTag){
		if(item == null) return "";
		Sequence sub = item.getSequence(subSeqTag);
		if(sub == null || sub.isEmpty()) return "";
		// Only item 0 of the sub-sequence is read.
		String s = sub.get(0).getString(leafTag, "");
		return s == null ? "" : s.trim();
	}

	// shared 우선, per-frame fallback
	private static String resolveLeaf(Attributes shared, Attributes perFrame, int subSeqTag, int leafTag){
		String v = leafFrom(shared, subSeqTag, leafTag);
		return v.isEmpty() ? leafFrom(perFrame, subSeqTag, leafTag) : v;
	}

	// PixelMeasuresSequence (0028,9110) item 0 의 (0028,0030) PixelSpacing.
	// return: "r\\c" 포맷, 값이 2개 미만이면 ""
	private static String pixelSpacingLeaf(Attributes item){
		if(item == null) return "";
		Sequence pm = item.getSequence(Tag.PixelMeasuresSequence);
		if(pm == null || pm.isEmpty()) return "";
		String[] vals = pm.get(0).getStrings(Tag.PixelSpacing);
		// Values beyond the first two are ignored; e.g. ["0.1 ","0.2"] gives "0.1\0.2".
		if(vals == null || vals.length < 2) return "";
		return vals[0].trim() + "\\" + vals[1].trim();
	}

	private static String resolvePixelSpacing(Attributes shared, Attributes perFrame){
		String v = pixelSpacingLeaf(shared);
		return v.isEmpty() ? pixelSpacingLeaf(perFrame) : v;
	}

	// Functional group 에서 추출한 frame-level 값 접근자
	public String getFrameLaterality(){ return frameLaterality; }
	public String getFrameLevelPixelSpacing(){ return frameLevelPixelSpacing; }
	public String getFrameLevelSliceThickness(){ return frameLevelSliceThickness; }
	public String getFrameRescaleSlope(){ return frameRescaleSlope; }
	public String getFrameRescaleIntercept(){ return frameRescaleIntercept; }
	public String getFrameWindowCenter(){ return frameWindowCenter; }
	public String getFrameWindowWidth(){ return frameWindowWidth; }

	/**
	 * SeriesDescription / StudyDescription에서 ViewPosition(CC/MLO/AP) 파싱.
	 *
	 * SeriesDescription 우선, StudyDescription fallback 순으로 파싱.
	 *   "RCC"      → "CC"  (붙여 쓴 토큰 — 최우선 매칭)
	 *   "Right CC" → "CC"
	 *   "LT MLO"   → "MLO"
	 *   "lt mlo"   → "MLO"  (case-insensitive)
	 *   "R AP"     → "AP"
	 *   "Breast Screening" → "" (view position 정보 없음)
	 *
	 * @return "CC", "MLO", "AP" 중 하나, 또는 "" (파싱 실패)
	 */
	private String extractViewPositionFromDescription(){
		for(String field : new String[]{"SeriesDescription", "StudyDescription"}){
			String desc = findValue(field, "");
			if(desc.isEmpty()) continue;

			// 1순위: 붙여 쓴 토큰 ("RCC", "LMLO") → group(2)
			Matcher combined = COMBINED_MG_PATTERN.matcher(desc);
			if(combined.find()){
				return combined.group(2).toUpperCase();
			}

			// 2순위: 단독 토큰 CC/MLO/AP
			Matcher m = VIEW_POSITION_PATTERN.matcher(desc);
			if(m.find()){
				return m.group(1).toUpperCase(); // CC, MLO, AP 정규화
			}
		}
		return "";
	}

	public void setValue(String tg, String strVal){
		DcmDataElement de = null;
		for(DcmDataElement tmp:des){
			if(tmp.getTagName().equals(tg)){
				de = tmp;
				break;
			}
		}
		// Only an element that exists and already has a non-empty value is changed. The first
		// match by tag name is used.
		if(de==null || de.getValue().isEmpty())
			return;
		else
			de.setValue(strVal);
	}

	public String getStackKey(){
		String strBodypart = findValue("BodyPartExamined", "");

		// mammo 는 태그 fallback 체인(ImageLaterality → frame → Laterality), 그 외는 ImageLaterality
		String laterality = Config.getInstance().dicom().isMgModality(findValue("Modality", ""))
			? resolveLateralityFromTags() : findValue("ImageLaterality","");
		String position = findValue("ViewPosition", "");
		String srsinstuid = findValue("SeriesInstanceUID","");
		String strseriesno = findValue("SeriesNumber", "");

		String srsdatetime = findValue("SeriesDate","")+" "+findValue("SeriesTime","");
		// The joined string is blank only when series date and time are both missing; study date
		// and time are used then.
		if(srsdatetime.isBlank()) srsdatetime = findValue("StudyDate","")+" "+findValue("StudyTime","");

		// Field order is body part, laterality, view position, series number, series UID,
		// date-time.
		StringJoiner sj = new StringJoiner(",");
		sj.add(strBodypart);
		sj.add(laterality);
		sj.add(position);
		sj.add(strseriesno);
		sj.add(srsinstuid);
		sj.add(srsdatetime);

		// 자체 볼륨 MF 또는 시간축 cine 인스턴스는 인스턴스마다 별도 스택 키
		boolean separateByInstance = isSelfContainedVolume() || isTemporalCineInstance();
		// Adding SOPInstanceUID gives each such instance a stack of its own.
		if(separateByInstance){
			sj.add(getSOPInstanceUID());
		}

		return sj.toString();
	}

	/** NumberOfFrames 값. 없거나 숫자가 아니면 0. */
	private int numberOfFramesOrZero(){
		try{
			String nf = findValue("NumberOfFrames", "").trim();
			return nf.isEmpty() ? 0 : Integer.parseInt(nf);
		}catch(NumberFormatException e){
			return 0;
		}
	}

	/**
	 * 자체 볼륨 판정: NumberOfFrames>1 이면서 SliceThickness, SpacingBetweenSlices
	 * 또는 frame-level SliceThickness 중 하나가 있는 경우.
	 */
	private boolean isSelfContainedVolume(){
		// E.g. NumberOfFrames "2" plus any SliceThickness counts as a volume. A non-numeric frame
		// count reads as 0 and fails.
		if(numberOfFramesOrZero() <= 1) return false;
		return !findValue("SliceThickness", "").isEmpty()
			|| !findValue("SpacingBetweenSlices", "").isEmpty()
			|| !frameLevelSliceThickness.isEmpty();
	}

	/**
	 * 시간축 cine 인스턴스 판정: US Multi-frame 이거나, 비디오 DICOM 이면서
	 * "mView/dcm/video/stackframes" 설정이 켜진 경우.
	 */
	public boolean isTemporalCineInstance(){
		// Video counts only with the config flag, which is off by default.
		return isMultiframeDicom() || (IsVideoDicom() && Config.getInstance().getBoolean("mView/dcm/video/stackframes", false));
	}

	public boolean IsVideoDicom(){	
		String transferSyntax = findValue("TransferSyntaxUID", "");
		// MPEG2 Main Profile / Main Level
		if(transferSyntax.compareTo("1.2.840.10008.1.2.4.100") == 0){
			return true;
		}
		// MPEG2 Main Profile / High Level
		if(transferSyntax.compareTo("1.2.840.10008.1.2.4.101") == 0){
			return true;
		}
		// MPEG-4 AVC/H.264
		if(transferSyntax.compareTo("1.2.840.10008.1.2.4.102") == 0){
			return true;
		}
		// MPEG-4 AVC/H.264 BD 호환
		if(transferSyntax.compareTo("1.2.840.10008.1.2.4.103") == 0){
			return true;
		}
		return false;
	}

	public boolean isPDFDicom(){	
		String sopClassUid = findValue("SOPClassUID", "");
		// Encapsulated PDF
		if(sopClassUid.compareTo("1.2.840.10008.5.1.4.1.1.104.1") == 0){
			return true;
		}
		return false;
	}

	public boolean isMultiframeDicom(){	
		String sopClassUid = findValue("SOPClassUID", "");
		return "1.2.840.10008.5.1.4.1.1.3.1".equals(sopClassUid);  // US Multi-frame Image Storage
	}

	// ========================================
	// Related Objects 감지 (SOPClassUID 기반)
	// ========================================
	
	/**
	 * DICOM Segmentation 감지 (SOPClassUID 기반)
	 * @return SEG 여부
	 */
	public boolean isSegmentation(){
		String sopClassUid = findValue("SOPClassUID", "");
		return "1.2.840.10008.5.1.4.1.1.66.4".equals(sopClassUid);
	}
	
	/**
	 * Structured Report 감지 (SOPClassUID 기반)
	 * @return SR 여부
	 */
	public boolean isStructuredReport(){
		String sopClassUid = findValue("SOPClassUID", "");
		// SR 관련 SOP Class: 1.2.840.10008.5.1.4.1.1.88.x
		return sopClassUid.startsWith("1.2.840.10008.5.1.4.1.1.88.");
	}
	
	/**
	 * Presentation State 감지 (SOPClassUID 기반)
	 * @return PR 여부
	 */
	public boolean isPresentationState(){
		String sopClassUid = findValue("SOPClassUID", "");
		// PR 관련 SOP Class: 1.2.840.10008.5.1.4.1.1.11.x
		return sopClassUid.startsWith("1.2.840.10008.5.1.4.1.1.11.");
	}
	
	/**
	 * Parametric Map 관련 SOP Class 감지 (SOPClassUID 기반)
	 * @return 해당 여부
	 */
	public boolean isParametricMap(){
		String sopClassUid = findValue("SOPClassUID", "");
		return "1.2.840.10008.5.1.4.1.1.30".equals(sopClassUid) || "1.2.840.10008.5.1.4.1.1.67".equals(sopClassUid);
	}
	
	/**
	 * 관련 객체 여부 확인 (SEG/SR/PR/PMAP)
	 * @return 관련 객체 여부
	 */
	public boolean isRelatedObject(){
		return isSegmentation() || isStructuredReport() || isPresentationState() || isParametricMap();
	}
	
	/**
	 * SOP Class UID 반환
	 */
	public String getSOPClassUID(){
		return findValue("SOPClassUID", "");
	}
	
	/**
	 * SOPInstanceUID 반환
	 */
	public String getSOPInstanceUID(){
		return findValue("SOPInstanceUID", "");
	}
	
	/**
	 * SeriesInstanceUID 반환
	 */
	public String getSeriesInstanceUID(){
		return findValue("SeriesInstanceUID", "");
	}
	
	/**
	 * 시리즈 설명 반환
	 */
	public String getSeriesDescription(){
		return findValue("SeriesDescription", "");
	}
	
	/**
	 * ContentDate (0008,0023), 없으면 SeriesDate (0008,0021), 없으면 StudyDate (0008,0020) 반환
	 */
	public String getContentDate(){
		String contentDate = findValue("ContentDate", "");
		if(contentDate.isEmpty()){
			contentDate = findValue("SeriesDate", "");
		}
		if(contentDate.isEmpty()){
			contentDate = findValue("StudyDate", "");
		}
		return contentDate;
	}
}
