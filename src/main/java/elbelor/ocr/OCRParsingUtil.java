package elbelor.ocr;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.cmn.Enums;
import elbelor.etc.Pair;
import elbelor.util.core.NumberUtil;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR parsing utility helpers. Method arms and special-position configuration
 * follow the site preset via {@link OCRParsingConfig}.
 */
public class OCRParsingUtil {
    protected static Logger log = LoggerFactory.getLogger(OCRParsingUtil.class);
	
 	/**
 	 * Read from the preset on every call. Entries are trimmed and upper-cased, blanks are dropped
 	 * and order is kept. The first entry is the form written into parsed positions, so the CSV
 	 * order decides the output.
 	 */
 	private static List<String> getSubareolarAbbrs() {
        // site preset 의 콤마 구분 CSV
        String config = OCRParsingConfig.getSubareolarCsv();
        return Arrays.stream(config.split(",")).map(String::trim).map(String::toUpperCase)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Same rules as the subareolar list. The first entry is the form written for axilla positions.
     */
    private static List<String> getAxillaAbbrs() {
        // site preset 의 콤마 구분 CSV
        String config = OCRParsingConfig.getAxillaCsv(); 
        return Arrays.stream(config.split(",")).map(String::trim).map(String::toUpperCase)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
    
	/**
	 * MedicalPark 파서가 사용하는 좌/우 글자를 site config 의 좌/우 설정값 첫 글자(대문자)로 결정한다.
	 * 값이 비어 있거나 첫 글자가 문자가 아니면 "L"/"R" 로 대체한다.
	 */
	private static char getMedicalParkLeftInitial() {
		return safeBreastInitial(OCRParsingConfig.getLeftBreast(), 'L');
	}
	private static char getMedicalParkRightInitial() {
		return safeBreastInitial(OCRParsingConfig.getRightBreast(), 'R');
	}
	/**
	 * The label's first character is upper-cased. A null or empty label, or a first character that
	 * is not a letter, gives the fallback, so "left" gives L and "2x" gives the fallback.
	 */
	private static char safeBreastInitial(String breast, char fallback) {
		if (breast == null || breast.isEmpty()) {
			return fallback;
		}
		char c = Character.toUpperCase(breast.charAt(0));
		return Character.isLetter(c) ? c : fallback;
	}
     
    /**
     * Substring test ignoring case: true when any configured abbreviation appears anywhere in the
     * text.
     */
    private static boolean isSubareolarAbbr(String text) {
        if (text == null || text.isBlank()) return false;

        String upperText = text.toUpperCase();

        // 파라미터(콤마 구분 문자열) 기반으로 변형
        return getSubareolarAbbrs().stream()
                .anyMatch(abbr -> upperText.contains(abbr.toUpperCase()));
    }
    
    private static boolean isAxillaAbbr(String text) {
        if (text == null || text.isBlank()) return false;
        String upperText = text.toUpperCase();

        return getAxillaAbbrs().stream()
                .anyMatch(abbr -> upperText.contains(abbr.toUpperCase()));
    }
 	

	/**
	 * Whole-string comparison ignoring case, unlike the substring tests used elsewhere.
	 */
	public static boolean isSpecialPositionAbbr(String pattern) {
		if (pattern == null || pattern.isBlank()) return false;

	    // getSubareolarAbbrs() 메서드를 사용하여 리스트를 가져옵니다.
	    List<String> subareolarAbbrs = getSubareolarAbbrs();
	    List<String> axillaAbbrs = getAxillaAbbrs();
	    
	    return subareolarAbbrs.stream().anyMatch(abbr -> abbr.equalsIgnoreCase(pattern)) || 
	    		axillaAbbrs.stream().anyMatch(abbr -> abbr.equalsIgnoreCase(pattern));
	}
    
	/**
	 * 주어진 position 문자열이 Axilla(AX) 특수 영역인지 판단한다.
	 *
	 * @param position 예: "LAX", "R AX", "LAX(4A)"
	 * @return Axilla 계열이면 true, 아니면 false
	 */
	public static boolean isAxillaPosition(String position) {
		return isAxillaAbbr(position);
	}

	public static Pair<String, Enums.Category> Position(String rawtext) {
		return Position(rawtext, true);
	}

    /**
     * Both pre-processing steps run before dispatch. An unknown or missing preset falls back to
     * the MedicalPark parser, which ignores minutePrecision.
     */
    public static Pair<String, Enums.Category> Position(String rawtext, boolean minutePrecision) {
        rawtext = PreProcessing(rawtext);
        rawtext = PreProcessing_Position(rawtext);
        
        DicomEnums.ocrParsingMethod method = DicomEnums.ocrParsingMethod.methodMedicalPark;        
		try {
			method = DicomEnums.ocrParsingMethod.getType(
					OCRParsingConfig.getActivePreset());
		} catch (Exception e) {
			log.trace(
					"[OCR] OCR 파싱 방식 미정의, 기본(MedicalPark) 사용: {}",
					e.getMessage());

		}
        
        Pair<String, Enums.Category> result;
        switch (method) {
			case methodHour -> {
				result = Position_methodHour(rawtext, minutePrecision);
			}
			case methodMinute -> {
				result = Position_methodMinute(rawtext, minutePrecision);
			}
			default -> {
				result = Position_methodMedicalPark(rawtext);
			}        
        }
        return result;
    }
	
	public static boolean isNumeric(String str) {
	    return str != null && str.matches("\\d+");
	}
	
    public static String Size(String rawtext, boolean bOCR) {
    	
    	rawtext = PreProcessing(rawtext);
    	
        // A null input also ends here, since PreProcessing passes null through.
        if (rawtext == null || rawtext.isEmpty()) return "";    
        
        // 이미 숫자(x 숫자)* 형태면 OCR 이 아닐 때 그대로 반환
        String pattern = "^\\s*(\\d+(?:[.,]\\d+)?)(?:\\s*[x, ]\\s*(\\d+(?:[.,]\\d+)?))*\\s*$";
		// For non-OCR input already in number (x number)* form, the text is returned unchanged,
		// with no unit conversion or scaling.
		if(!bOCR) {
			if (rawtext.matches(pattern)) {
				return rawtext;
			}
		}
        
    	// Upper bound in cm for a plausible size: twice the configured breast radius, which is 12
    	// with the default of 6.
    	double maxLimit = Config.getInstance().getInt("bus/diagnosis/breastradius", 6) * 2.0;

        List<String> allItems = new ArrayList<>();
        List<String> unitItems = new ArrayList<>(); // cm나 mm 있는 항목만
        
        // 대괄호 안의 항목들 추출
        Pattern bracketPattern = Pattern.compile("\\[(.*?)]");
        Matcher bracketMatcher = bracketPattern.matcher(rawtext);
        boolean hasBracket = false;
        
        while (bracketMatcher.find()) {
            hasBracket = true;
            String item = bracketMatcher.group(1).trim().toLowerCase();
            allItems.add(item);
            if (item.contains("cm") || item.contains("mm")) {
                unitItems.add(item);
            }
        }
        
        // 대괄호가 없는 경우 전체 문자열을 한 항목으로 처리
        if (!hasBracket) {
            String item = rawtext.trim().toLowerCase();
            allItems.add(item);
            if (item.contains("cm") || item.contains("mm")) {
                unitItems.add(item);
            }
        }
        
        List<String> results = new ArrayList<>();
        
        // cm/mm가 있는 항목들을 우선 처리하고, 없으면 모든 항목 처리
        List<String> targetItems = unitItems.isEmpty() ? allItems : unitItems;
        
        for (String item : targetItems) {
            // 단위가 포함된 경우
            if (item.contains("cm") || item.contains("mm")) {
                // Only the first number with a unit in each item is used. A comma between digits
                // is a decimal separator, so 1,5cm reads 1.5 and 15mm becomes 1.5 cm.
                Pattern unitPattern = Pattern.compile("(\\d+[.,]?\\d*)\\s*(cm|mm)");
                Matcher unitMatcher = unitPattern.matcher(item);
                
                if (unitMatcher.find()) {
                    String numberPart = unitMatcher.group(1).replace(",", ".");
                    String unit = unitMatcher.group(2);
                    
                    try {
                        double num = Double.parseDouble(numberPart);
                        double result = unit.equals("mm") ? num / 10.0 : num;
                        
                        if(result > maxLimit) {
                        	// A value above maxLimit is divided by ten to the power of its count
                        	// of integer digits, so it always ends up below 1. With the default
                        	// radius 6, maxLimit is 12: 45 becomes 45/100 = 0.45, 150 becomes
                        	// 150/1000 = 0.15, and 12 itself is kept.
                        	int division = (int) (Math.log10(result) + 1);
                        	int modifyDivision = (int) Math.pow(10, division);
                        	result = result / modifyDivision;
                        }
                        
                        // Formats with one or two decimals: 2 becomes 2.0 and 0.45 stays 0.45.
                        DecimalFormat df = new DecimalFormat("0.0#");
                        results.add(df.format(result));
                    } catch (NumberFormatException e) {
                        // 숫자 변환 실패 시 무시
                    }
                }
            } 
            // 단위가 없는 경우 (벡터 또는 진단 모드)
            else if(!bOCR) {
                // 벡터(콤마 포함) 또는 단일 숫자 추출
                Pattern numOnlyPattern = Pattern.compile("(\\d+[.,]?\\d*)"); // + 가 아니라 *   
                // Reached only for non-OCR input, so OCR items without a unit add nothing. Every
                // number in the item becomes its own entry.
                Matcher numOnlyMatcher = numOnlyPattern.matcher(item);

                while (numOnlyMatcher.find()) {  // 모든 숫자 처리
                    String numberPart = numOnlyMatcher.group(1).replace(",", ".");

                    if (isNumeric(numberPart.replace(".", ""))) {
                        try {
                            double num = Double.parseDouble(numberPart);
                            if(num > maxLimit) {
                            	int division = (int) (Math.log10(num) + 1);
                            	int modifyDivision = (int) Math.pow(10, division);
                            	num = num / modifyDivision;
                            }
                            
                            DecimalFormat df = new DecimalFormat("0.0#");
                            
                            results.add(df.format(num));
                        } catch (NumberFormatException e) {
                            // skip
                        }
                    }                  
                }
            }
        }
       
        // Entries are joined with x, so 1.2 and 0.8 give 1.2x0.8. The result is an empty string
        // when nothing was parsed.
        return String.join("x", results);
    }
 
    
    public static String Category(String rawtext) {
        rawtext = PreProcessing(rawtext);
        
        // 4자리일 때 예외처리
        rawtext = postprocessing_categoryCorrection(rawtext);
        
        String categoryText = rawtext;
        categoryText = categoryText.replace(" ", "");
        
        // 숫자가 포함된 경우에만 카테고리 추출
        Pattern categoryTextPattern = Pattern.compile("[0-9]{1}");
        // Text without any digit yields an empty string without asking Enums.Category. A getType
        // failure also yields an empty string.
        Matcher categoryTextMatcher = categoryTextPattern.matcher(categoryText);
        if (categoryTextMatcher.find()) {
	    	try {
	    		Enums.Category cat = Enums.Category.getType(categoryText);
	            return cat.toString();
	    	} catch(Exception e) {
	    		log.trace("[OCR] Category.getType 실패: {}", e.getMessage());
	    		return "";
	    	}
        }
        return "";
    }
    
    /**
     * PositionDistance 와 시간/분 단위 Position 파서에서 공통으로 사용하는 거리(cm, Double) 파싱 로직.
     * OCR 결과가 "1.2", "1.2.", "12", "0.0.1.0" 등 다양한 형태일 수 있어 숫자와 첫 번째 소수점만 남긴다.
     *
     * @param strDistance OCR 거리 토큰 (예: "1.2", "0.4.5")
     * @param strUnit     인접 단위 토큰 (예: "MM", 없으면 빈 문자열). mm → cm 변환용.
     * @return 정상 파싱된 cm 거리 값. 빈값이면 Optional.empty().
     */
	private static Optional<Double> parseDistanceCmDouble(String strDistance, String strUnit) {
		if (strDistance == null) {
			return Optional.empty();
		}

		// 숫자가 아닌 값(예: cm) 제거 후 첫 번째 소수점만 남기고 나머지 점 제거.
		// 예: "1.2" -> "1.2", "1.2." -> "1.2", "0.0.1.0" -> "0.010"
		String numericOnly = strDistance.replaceAll("[^0-9.]", "");
		int firstDot = numericOnly.indexOf('.');
		if (firstDot >= 0) {
			String head = numericOnly.substring(0, firstDot + 1);
			String tail = numericOnly.substring(firstDot + 1).replace(".", "");
			numericOnly = head + tail;
		}

		// A token without digits, such as cm alone, gives empty rather than 0.
		if (numericOnly.isEmpty() || numericOnly.equals(".")) {
			return Optional.empty();
		}

		try {
			double dSize = Double.parseDouble(numericOnly);
			// mm 입력이면 cm 으로 환산
			boolean isMm = (strDistance.toUpperCase().contains("MM")) ||
					(strUnit != null && strUnit.toUpperCase().contains("MM"));
			if (isMm) {
				dSize /= 10.0;
			}
			return Optional.of(dSize);
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	/**
	 * 거리(cm) 포맷터. 정수면 정수 문자열, 아니면 소수 첫째 자리까지 반환한다.
	 */
	private static String formatDistanceCm(double dSize) {
		// Infinity, which an overlong digit string can produce, is kept out of the int cast and
		// goes through the decimal format instead. 3.0 gives 3 and 2.25 gives 2.3. Locale.ROOT
		// keeps the decimal point a dot under any default locale.
		if (dSize == Math.floor(dSize) && !Double.isInfinite(dSize)) {
			return Integer.toString((int) dSize);
		}
		// 소수가 포함된 경우는 소수 첫째 자리까지만
		return String.format(Locale.ROOT, "%.1f", dSize);
	}

	/**
	 * Returns the distance in whole cm, 0 for subareolar, -2 for axilla and -1 when no distance
	 * can be read. A PositionParser result is used only when it is at least 1 cm. Smaller or
	 * failed results fall back to the text route.
	 */
	public static int PositionDistance(String rawtext) {
		rawtext = PreProcessing(rawtext);
		
		// PositionParser 가 파싱에 성공하고 거리가 1cm 이상이면 그 값을 우선 사용
		PositionParser.ParseResult prn = PositionParser.parse(rawtext);
		if (prn.isSuccess()) {
			double dist = prn.getDistanceCm();
			if (dist >= 1.0) {
				// Math.round rounds halves up, so 2.5 cm reports 3.
				return (int) Math.round(dist);
			}
		}

		String strDistance;

		Pair<String, Enums.Category> result = Position(rawtext);

		if (IsPositionSA(result.getFirst())) {
			return 0;
		}

		if (IsPositionAX(result.getFirst())) {
			return -2;
		}

		// Spaces become dashes, so L 2-3 splits into L, 2 and 3. A result without a side letter,
		// such as " SA", splits into an empty first part and SA, which keeps the abbreviation at
		// index 1.
		String[] splits = result.getFirst().replace(" ", "-").split("-");
		if (splits.length < 2) {
            return -1;
        }
        
        String positionAbbr = splits[1];
        if (isSubareolarAbbr(positionAbbr)) {
            // 유두하 영역: 0cm 처리
            return 0;
        }

        if (isAxillaAbbr(positionAbbr)) {
            // 액와 영역: -2 반환
            return -2;
        }

		if (splits.length < 3) {
			return -1;
		}

		strDistance = splits[2];

		Optional<Double> parsed = parseDistanceCmDouble(strDistance, "");
		return parsed.map(d -> (int) Math.round(d)).orElse(-1);
	}

	/**
	 * Returns the clock hour, 0 for subareolar, -2 for axilla and -1 when the direction part holds
	 * no digit.
	 */
	public static int PositionDir(String rawtext) {
		
		rawtext = PreProcessing(rawtext);
		
		// PositionParser 가 파싱에 성공하면 그 결과 사용
		PositionParser.ParseResult prn = PositionParser.parse(rawtext);
		if (prn.isSuccess()) {
			double dir = prn.getDirectionClock();
			// A fractional parser clock such as 10.5 falls through to the text route.
			if (dir >= 1.0 && dir <= 12.0 && dir == Math.rint(dir)) {
				return (int) dir; // 정수 clock 에 한정 (분 단위일 경우 기존 로직으로 fallback).
			}
		}
		
		Pair<String, Enums.Category> result = Position(rawtext);

		if (IsPositionSA(result.getFirst())) {
			return 0;
		}

		if (IsPositionAX(result.getFirst())) {
			return -2;
		}

		String[] splits = result.getFirst().replace(" ", "-").split("-");
		if (splits.length < 2) {
            return -1;
        }
        
        String dir = splits[1];
        if (isSubareolarAbbr(dir)) {
            // 유두하 영역: 0 반환
            return 0;
        }
        if (isAxillaAbbr(dir)) {
            // 액와 영역: -2 반환
            return -2;
        }

  		String onlyNum = "\\D{1,}";
  		
  		// Only the first run of digits in the direction part is kept, so L 2-3 gives 2 and 10:30 gives 10.
  		dir = dir.replaceFirst("^\\D*", "").split(onlyNum)[0];
  		
  		if(dir.isBlank()) {
  			return -1;
  		} else {
  			// 숫자가 아닌 문자를 제거한 뒤 int로 변환
  			return Integer.parseInt(dir);
  		}
	}
    
    
    /**
     * Matches whole words only, ignoring case. With an abbreviation X, "L X" matches but "LX" does
     * not, unlike the substring test in isSubareolarAbbr.
     */
    public static Boolean IsPositionSA(String rawtext) {
    	rawtext = PreProcessing(rawtext);
    	 if(rawtext == null || rawtext.isEmpty()) {
         	return false;         	
         }
         List<String> subareolarAbbrs = getSubareolarAbbrs();
         return matchesAnyAbbrWithWordBoundary(rawtext, subareolarAbbrs);    	        
     } 
    
    public static Boolean IsPositionAX(String rawtext) {
    	rawtext = PreProcessing(rawtext);
    	
         if(rawtext == null || rawtext.isEmpty()) {
         	return false;         	
         }

         List<String> axillaAbbrs = getAxillaAbbrs();
         return matchesAnyAbbrWithWordBoundary(rawtext, axillaAbbrs);
     }

    /**
     * Blank entries are skipped, and each abbreviation is quoted so its characters match
     * literally. The first hit returns true.
     */
    private static boolean matchesAnyAbbrWithWordBoundary(String text, List<String> abbrs) {
        if (text == null || abbrs == null) {
            return false;
        }
        for (String abbr : abbrs) {
            if (abbr == null || abbr.isBlank()) {
                continue;
            }
            String trimmed = abbr.trim();
            try {
                Pattern p = Pattern.compile("(?i)\\b" + Pattern.quote(trimmed) + "\\b");
                if (p.matcher(text).find()) {
                    return true;
                }
            } catch (PatternSyntaxException ignored) {
                // 패턴 생성 실패 시 다음 약어로 진행
            }
        }
        return false;
    }
    
	/**
	 * 특수 위치(유두하 / 액와) 토큰 목록에서 category 로 확실한 토큰만 골라
	 * Enums.Category 로 변환한다. 없거나 매핑되지 않으면 C0.
	 */
	// category 로 인정하는 토큰: 4A/4B/4C 또는 C 뒤 숫자(+선택적 A/B/C)
	private static final Pattern UNAMBIGUOUS_CATEGORY_TOKEN = Pattern.compile(
			"(?i)^(4[ABC]|C[0-9][ABC]?)$");

	/**
	 * Only tokens of the form 4A/4B/4C, or C followed by a digit and an optional letter, are
	 * considered. A bare digit is skipped because in these token lists it may be a clock or a
	 * distance. The first token that maps to something other than C0 wins.
	 */
	private static Enums.Category extractSpecialPositionCategory(List<Pair<Integer, String>> subStrings) {
		for (Pair<Integer, String> sub : subStrings) {
			String token = sub.getSecond();
			if (token == null) {
				continue;
			}
			String trimmed = token.trim();
			if (!UNAMBIGUOUS_CATEGORY_TOKEN.matcher(trimmed).matches()) {
				continue;
			}
			Enums.Category c = PositionParser.parseCategory(trimmed);
			if (c != Enums.Category.C0) {
				return c;
			}
		}
		return Enums.Category.C0;
	}

	/**
	 * 특수 위치용 시계 포맷 — PositionParser.formatClockColon 호출.
	 */
	private static String formatSaClockColon(double clock) {
		return PositionParser.formatClockColon(clock);
	}

	// 콜론 포맷 시계 토큰 (예: 10:30)
	private static final Pattern SA_COLON_CLOCK_PATTERN = Pattern.compile("\\d{1,2}:\\d{1,2}");
	// 시간 단위 토큰 (숫자 + `H`)
	private static final Pattern SA_HOUR_SUFFIX_PATTERN = Pattern.compile("\\d{1,2}H");
	// 분 단위 토큰 (숫자 + `M`)
	private static final Pattern SA_MIN_SUFFIX_PATTERN = Pattern.compile("\\d{1,2}M");

	/**
	 * 특수 위치(유두하 / 액와)용 시계 문자열. 콜론 포맷 토큰이 있으면 그 값을 사용하고,
	 * minutePrecision 이면 H/M 접미 토큰으로 시:분을 구성한다(M 이 없으면 분은 0).
	 * 시계 정보를 찾지 못하거나 범위를 벗어나면 빈 문자열을 반환한다.
	 */
	private static String extractSpecialPositionClock(List<Pair<Integer, String>> subStrings, boolean minutePrecision) {
		Integer hour = null;
		Integer minute = null;
		for (Pair<Integer, String> sub : subStrings) {
			String token = sub.getSecond();
			if (token == null) continue;
			String t = token.trim().toUpperCase();
			// A colon token returns at once, before any H/M tokens are considered.
			if (SA_COLON_CLOCK_PATTERN.matcher(t).matches()) {
				return formatSaClockColon(PositionParser.parseClock(t));
			}
			if (minutePrecision) {
				// The first H token and the first M token win. 10H with 30M is treated as 10:30,
				// and 10H alone as 10:0.
				if (hour == null && SA_HOUR_SUFFIX_PATTERN.matcher(t).matches()) {
					hour = Integer.parseInt(t.substring(0, t.length() - 1));
				}
				if (minute == null && SA_MIN_SUFFIX_PATTERN.matcher(t).matches()) {
					minute = Integer.parseInt(t.substring(0, t.length() - 1));
				}
			}
		}
		if (minutePrecision && hour != null) {
			// `H` 만 나왔으면 분 단위 0 으로 간주
			int mm = (minute == null) ? 0 : minute;
			// An hour outside 1–12 or a minute outside 0–59 gives an empty clock.
			if (hour >= 1 && hour <= 12 && mm >= 0 && mm < 60) {
				return formatSaClockColon(PositionParser.parseClock(hour + ":" + mm));
			}
			return "";
		}
		return "";
	}

	/**
	 * 예: L 2-18-3, L 2-4, L 2-2.8 R 15-18-2
     */
	public static Pair<String, Enums.Category> Position_methodMedicalPark(String rawtext) {
		rawtext = PreProcessing(rawtext);
		String originalText = rawtext.trim();

		List<String> subareolarAbbrs = getSubareolarAbbrs();
		List<String> axillaAbbrs = getAxillaAbbrs();
		// 좌/우 글자는 site config 에서 결정
		char lrLeft = getMedicalParkLeftInitial();
		char lrRight = getMedicalParkRightInitial();
		String lrClass = "[" + lrLeft + lrRight + "]";

		// 삭제 대상 패턴이면 그대로 대문자화해 반환
		if (PositionParser.matchesDeletePattern(originalText)) {
			// Text matching a delete pattern comes back upper-cased with C0 and is not parsed
			// further.
			return new Pair<>(originalText.toUpperCase(), Enums.Category.C0);
		}

		String positionText = originalText.replace(" ", "");
		// `-C숫자` 를 `-숫자` 로 정규화. 예 `L2-3-C4` → `L2-3-4`.
		positionText = positionText.replaceAll("(?i)-C([0-9])", "-$1");

		// 위치 추출 패턴 정제
		Pattern positionTextPattern2 = Pattern.compile(
				"(?i)" + lrClass + "{1}\\s{0,}[0-9]{1,2}.?(\\d*)?-[0-9]{1,2}.?\\d*(-)[0-9]{1,2}.?[0-9]{0,2}");
		Matcher positionTextMatcher2 = positionTextPattern2.matcher(positionText);

		Pattern positionTextPattern1 = Pattern
				.compile("(?i)" + lrClass + "{1}\\s{0,}[0-9]{1,2}.?(\\d*)?-[0-9]{1,2}.?[0-9]{0,2}");
		Matcher positionTextMatcher1 = positionTextPattern1.matcher(positionText);

		// Subareolar 패턴 생성 - 긴 약어부터 매칭되도록 정렬
		List<String> sortedSubareolarAbbrs = new ArrayList<>(subareolarAbbrs);
		// Longer abbreviations are placed first because regex alternation takes the first
		// alternative that matches. If both X and XY were configured, XY text would otherwise be
		// matched as X.
		sortedSubareolarAbbrs.sort((a, b) -> b.length() - a.length()); // 긴 패턴부터
		String subareolarOrPattern = sortedSubareolarAbbrs.stream()
				.map(java.util.regex.Pattern::quote)
				.collect(java.util.stream.Collectors.joining("|"));
		Pattern positionSAPattern = Pattern
				.compile(String.format("(?i)(%s)", subareolarOrPattern));
		Matcher positionSAMatcher = positionSAPattern.matcher(positionText);

		Pattern positionSAPattern2 = Pattern
				.compile(String.format("(?i)(%s)[0-9]{1,2}.?[0-9]{0,2}", subareolarOrPattern));
		Matcher positionSAMatcher2 = positionSAPattern2.matcher(positionText);
		
		// Axilla 패턴 생성 - 긴 약어부터 매칭되도록 정렬
		List<String> sortedAxillaAbbrs = new ArrayList<>(axillaAbbrs);
		// Longest first for the same reason as the subareolar list.
		sortedAxillaAbbrs.sort((a, b) -> b.length() - a.length()); // 긴 패턴부터
		String axillaOrPattern = sortedAxillaAbbrs.stream()
				.map(java.util.regex.Pattern::quote)
				.collect(java.util.stream.Collectors.joining("|"));
		Pattern positionAXPattern = Pattern
				.compile(String.format("(?i)(%s)", axillaOrPattern));
		Matcher positionAXMatcher = positionAXPattern.matcher(positionText);
		Pattern positionAXPattern2 = Pattern
				.compile(String.format("(?i)(%s)[0-9]{1,2}.?[0-9]{0,2}", axillaOrPattern));
		Matcher positionAXMatcher2 = positionAXPattern2.matcher(positionText);

		// 위치 추출 1 (L/R) - 숫자-숫자-숫자
		if (positionTextMatcher2.find()) {
			String positionGroup = positionTextMatcher2.group(0);
			String strLr = positionGroup.substring(0, 1);
			// For L2-18-3 this yields 2, 18 and 3. The result is L 2-18, and the third part only
			// sets the category.
			String[] positionGroupList = positionGroup.substring(1).split("-");
			String dir = positionGroupList[0];
			String distance = positionGroupList[1];
			String category = positionGroupList[2].toUpperCase();
			// 4자리일 때 예외처리
			category = postprocessing_categoryCorrection(category);

			String onlyNum = "\\D{1,}";
			dir = dir.replaceAll(onlyNum, "");
			distance = distance.replaceAll("[^0-9.]", "").replaceAll("\\.$", "");
			String filteredPosition = strLr + " " + dir + "-" + distance;

			// category 에 4A, 4B, 4C 들어가는 경우 데이타 살린다 !!!!
			ArrayList<String> allowNotNumCategory = new ArrayList<>();
			allowNotNumCategory.add("4A");
			allowNotNumCategory.add("4B");
			allowNotNumCategory.add("4C");
			boolean allowDataChk = allowNotNumCategory.contains(category);

			// 위에서 처리후 4a, 4b, 4c 들어있으면 그대로 사용하자
			if (!allowDataChk) {
				// 4A, 4B and 4C keep their letter. Any other category loses every non-digit, so C3
				// becomes 3.
				category = category.replaceAll(onlyNum, "");
			}

			Enums.Category c;
			try {
				c = Enums.Category.getType(category);
			} catch (Exception e) {
				// category 가 예기치 않은 문자인 경우 — C0 fallback.
				log.warn("[OCR] category 변환 실패(C0 fallback). token={}, reason={}",
						category, e.getMessage());
				c = Enums.Category.C0;
			}
			return new Pair<>(filteredPosition.toUpperCase(), c);
		}
		// 위치 추출 2 (L/R) - 숫자-숫자
		else if (positionTextMatcher1.find()) {
			String positionGroup = positionTextMatcher1.group(0);
			String strLr = positionGroup.substring(0, 1);
			String[] positionGroupList = positionGroup.substring(1).split("-");
			String dir = positionGroupList[0];
			String distance = positionGroupList[1];

			String onlyNum = "\\D{1,}";
			dir = dir.replaceAll(onlyNum, "");
			distance = distance.replaceAll("[^0-9.]", "").replaceAll("\\.$", "");
			String filteredPosition = strLr + " " + dir + "-" + distance;

			return new Pair<>(filteredPosition.toUpperCase(), Enums.Category.C0);
		}
		// Subareolar 위치 추출 (약어 + category)
		else if (positionSAMatcher2.find()) {
			String positionGroup = positionSAMatcher2.group(0);
			String matchedAbbr = positionSAMatcher2.group(1);

			// LR 값 추출 (텍스트의 첫 번째 문자가 좌/우 글자면 채택)
			String strLr = "";
			// The side comes only from the first character of the whole text. A side letter
			// anywhere else is ignored and leaves the side empty.
			if (positionText.length() > 0) {
				char firstChar = Character.toUpperCase(positionText.charAt(0));
				if (firstChar == lrLeft || firstChar == lrRight) {
					strLr = String.valueOf(firstChar);
				}
			}

			// Subareolar 약어 정규화 - 첫번째 항목으로 통일
			String normalizedAbbr = subareolarAbbrs.get(0);

			// category 추출 - 대소문자 구분 없이 split
			String[] positionGroupList = positionGroup.toUpperCase().split("(?i)" + Pattern.quote(matchedAbbr));
			Enums.Category c = Enums.Category.C0;
			if (positionGroupList.length > 1) {
				String category = positionGroupList[1].toUpperCase();
				// 4자리일 때 예외처리
				category = postprocessing_categoryCorrection(category);

				// category 에 4A, 4B, 4C 들어가는 경우 데이타 살린다
				ArrayList<String> allowNotNumCategory = new ArrayList<>();
				allowNotNumCategory.add("4A");
				allowNotNumCategory.add("4B");
				allowNotNumCategory.add("4C");
				boolean allowDataChk = allowNotNumCategory.contains(category);

				String onlyNum = "\\D{1,}";
				if (!allowDataChk) {
					category = category.replaceAll(onlyNum, "");
				}

				try {
					c = Enums.Category.getType(category);
				} catch (Exception e) {
					log.warn("[OCR] category 변환 실패(C0 fallback). token={}, reason={}",
							category, e.getMessage());
					c = Enums.Category.C0;
				}
			}

			String filteredPosition = strLr + " " + normalizedAbbr;
			return new Pair<>(filteredPosition.toUpperCase(), c);
		}
		// Subareolar 위치 추출 (약어만)
		else if (positionSAMatcher.find()) {
			positionSAMatcher.group(0);

			// LR 값 추출
			String strLr = "";
			if (positionText.length() > 0) {
				char firstChar = Character.toUpperCase(positionText.charAt(0));
				if (firstChar == lrLeft || firstChar == lrRight) {
					strLr = String.valueOf(firstChar);
				}
			}

			// Subareolar 약어 정규화 - 첫번째 항목으로 통일
			String normalizedAbbr = subareolarAbbrs.get(0);

			String filteredPosition = strLr + " " + normalizedAbbr;
			return new Pair<>(filteredPosition.toUpperCase(), Enums.Category.C0);
		}
		// Axilla 위치 추출 (약어 + category)
		else if (positionAXMatcher2.find()) {
			String positionGroup = positionAXMatcher2.group(0);
			String matchedAbbr = positionAXMatcher2.group(1);

			// LR 값 추출
			String strLr = "";
			if (positionText.length() > 0) {
				char firstChar = Character.toUpperCase(positionText.charAt(0));
				if (firstChar == lrLeft || firstChar == lrRight) {
					strLr = String.valueOf(firstChar);
				}
			}

			// Axilla 약어 정규화 - 첫번째 항목으로 통일
			String normalizedAbbr = axillaAbbrs.get(0);

			// category 추출 - 대소문자 구분 없이 split
			String[] positionGroupList = positionGroup.toUpperCase().split("(?i)" + Pattern.quote(matchedAbbr));
			Enums.Category c = Enums.Category.C0;
			if (positionGroupList.length > 1) {
				String category = positionGroupList[1].toUpperCase();
				// 4자리일 때 예외처리
				category = postprocessing_categoryCorrection(category);

				// category 에 4A, 4B, 4C 들어가는 경우 데이타 살린다
				ArrayList<String> allowNotNumCategory = new ArrayList<>();
				allowNotNumCategory.add("4A");
				allowNotNumCategory.add("4B");
				allowNotNumCategory.add("4C");
				boolean allowDataChk = allowNotNumCategory.contains(category);

				String onlyNum = "\\D{1,}";
				if (!allowDataChk) {
					category = category.replaceAll(onlyNum, "");
				}

				try {
					c = Enums.Category.getType(category);
				} catch (Exception e) {
					log.warn("[OCR] category 변환 실패(C0 fallback). token={}, reason={}",
							category, e.getMessage());
					c = Enums.Category.C0;
				}
			}

			String filteredPosition = strLr + " " + normalizedAbbr;
			return new Pair<>(filteredPosition.toUpperCase(), c);
		}
		// Axilla 위치 추출 (약어만)
		else if (positionAXMatcher.find()) {
			positionAXMatcher.group(0);

			// LR 값 추출
			String strLr = "";
			if (positionText.length() > 0) {
				char firstChar = Character.toUpperCase(positionText.charAt(0));
				if (firstChar == lrLeft || firstChar == lrRight) {
					strLr = String.valueOf(firstChar);
				}
			}

			// Axilla 약어 정규화 - 첫번째 항목으로 통일
			String normalizedAbbr = axillaAbbrs.get(0);

			String filteredPosition = strLr + " " + normalizedAbbr;
			return new Pair<>(filteredPosition.toUpperCase(), Enums.Category.C0);
		}
		// 어떤것도 해석 못할 시 원본을 그대로 전달
		else {
			// The pre-processed text is returned unchanged, not upper-cased.
			return new Pair<>(rawtext, Enums.Category.C0);
		}

	}
	
	public static Pair<String, Enums.Category> Position_methodHour(String rawtext) {
		return Position_methodHour(rawtext, true);
	}

	public static Pair<String, Enums.Category> Position_methodHour(String rawtext, boolean minutePrecision) {
		rawtext = PreProcessing(rawtext);
		String originalText = rawtext.trim().toUpperCase();
		List<String> subareolarAbbrs = getSubareolarAbbrs();
		List<String> axillaAbbrs = getAxillaAbbrs();

		// 삭제 대상 패턴이면 그대로 반환
		if (PositionParser.matchesDeletePattern(originalText)) {
			return new Pair<>(originalText, Enums.Category.C0);
		}

		// 설정된 구분 문자들로 토큰 분할
		String split = OCRParsingConfig.getSplitText();
		// Every character of the configured split text is a separator, and runs of them collapse
		// into one split. Pattern.quote keeps the characters literal inside the class.
		String[] parts = originalText.split("[" + java.util.regex.Pattern.quote(split) + "]+");
		List<String> splitText = Arrays.stream(parts)
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.toList();
		
		// 분할 결과가 없으면 원본 반환
		if(splitText.isEmpty()) {
			return new Pair<>(rawtext, Enums.Category.C0);
		}

		List<Pair<Integer, String>> subStrings = new ArrayList<>(); 
		for(int n = 0; n < splitText.size(); n++) {
			subStrings.add(new Pair<>(n, splitText.get(n)));
		}
		
		// 결과값 기본 세팅
		String result = "";
		Enums.Category resultCategory = Enums.Category.C0;
		
		// 좌/우 라벨은 site config 에서 가져온다
		String leftBreastUpper = OCRParsingConfig.getLeftBreast().toUpperCase();
		String rightBreastUpper = OCRParsingConfig.getRightBreast().toUpperCase();
		// The first token must start with the configured left or right label after upper-casing.
		// The output always writes L or R, whatever the label is.
		String strDirection = subStrings.getFirst().getSecond();
		if (strDirection.startsWith(leftBreastUpper)) {
			result+="L ";
		} else {
			if (strDirection.startsWith(rightBreastUpper)) {
				result+="R ";
			} else {
				return new Pair<>(rawtext, Enums.Category.C0);
			}
		}
		
		// 겨드랑이 / 유두밑에 대해 확인, subareolar 일때 시간 정보 있으면 앞에 붙이기
		for(Pair<Integer, String> sub: subStrings) {
			String token = sub.getSecond();
			// 약어 매칭: 대소문자 무시
			if(subareolarAbbrs.stream().anyMatch(abbr -> abbr.equalsIgnoreCase(token))) {
				// 유두하: 콜론 포맷 시계 토큰이 있으면 prefix 로 붙인다
				String saClock = minutePrecision ? extractSpecialPositionClock(subStrings, false) : "";
				if (!saClock.isEmpty()) {
					result += saClock + " ";
				}
				result += subareolarAbbrs.get(0);
				return new Pair<>(result, extractSpecialPositionCategory(subStrings));
			}
			// 액와: 유두하와 동일하게 토큰에서 category 추출
			if(axillaAbbrs.stream().anyMatch(abbr -> abbr.equalsIgnoreCase(token))) {
				result += axillaAbbrs.get(0);
				return new Pair<>(result, extractSpecialPositionCategory(subStrings));
			}
		}
		
		// 분기
		if(splitText.size() < 3) {
			return new Pair<>(rawtext, Enums.Category.C0);
		}
		
		// 숫자로 시작하는 토큰만 추림
		List<Pair<Integer, String>> numberString = subStrings.stream()
			    .filter(m -> m.getSecond().matches("[0-9].*"))
			    .toList();
		
		// At least three tokens and two digit-led tokens are required. The first digit-led token
		// is the direction, the second the distance and an optional third the category. With a
		// comma separator, L,2,15,3 gives L 2-15 with the category taken from 3.
		if(numberString.size() < 2) {
			return new Pair<>(rawtext, Enums.Category.C0);
		}
		
		// 시간/분 해소
		String direction = numberString.getFirst().getSecond();
		if(!direction.matches("[0-9].*")) {
			return new Pair<>(rawtext, Enums.Category.C0);
		} 		
		if (direction.contains(":")) {
			// 콜론 포맷
			String[] intStr = direction.replaceAll("[^0-9]", " ").split(" ");
			// 10:30 becomes "10 30" and splits into 10 and 30. 10: leaves a single part and is
			// rejected.
			if(intStr.length < 2) {
				return new Pair<>(rawtext, Enums.Category.C0);
			} else {
				int hour = NumberUtil.safeCastInt(intStr[0]);
				int min = NumberUtil.safeCastInt(intStr[1]);
				if (hour <= 0 || hour > 12) {
					// hour 범위 1-12 밖은 거부
					return new Pair<>(rawtext, Enums.Category.C0);
				} else if (min < 0 || min >= 60) {
					// minute 범위 0-59 밖은 거부 (예: `10:999`).
					return new Pair<>(rawtext, Enums.Category.C0);
				} else {
					double dirClock = PositionParser.parseClock(hour + ":" + min);
					result += PositionParser.formatClock(dirClock, minutePrecision) + "-";
				}
			}					
		} else {
			// 시간만 있는 경우: 첫 숫자 묶음을 그대로 사용
			String[] intStr = direction.replaceAll("[^0-9]", " ").split(" ");
			if(intStr.length < 1) {
				return new Pair<>(rawtext, Enums.Category.C0);
			} else {
				try {
					// Leading zeros are dropped, so 02H gives 2. Digits beyond int range are kept
					// as written.
					String number = String.valueOf(Integer.parseInt(intStr[0]));
					result += number + "-";
				} catch(Exception e) {
					result += intStr[0] + "-";
				}
			}
		}
		
		String strDistance = numberString.get(1).getSecond();
		// The unit is the token right after the distance in the full token list, so a distance of
		// 15 followed by MM gives 1.5 cm.
		int idxDistance = numberString.get(1).getFirst();
		// 다음 토큰을 단위로 사용 (mm 처리)
		String strUnit = "";
		if(idxDistance+1 < subStrings.size()) {
			strUnit = subStrings.get(idxDistance+1).getSecond();
		}
		
		// 거리 부분: 숫자와 첫 소수점만 남겨 cm 로 변환
		Optional<Double> parsedDistance = parseDistanceCmDouble(strDistance, strUnit);
		if(parsedDistance.isPresent()) {
			result += formatDistanceCm(parsedDistance.get());
			
			if(numberString.size() > 2) {
				String strCategory = numberString.get(2).getSecond();
				// BI-RADS token 은 추정값 — 변환 실패 시 C0 으로 fallback.
				try {
					// The category token goes to getType as it stands, without the 4C correction
					// used by the MedicalPark parser.
					resultCategory = Enums.Category.getType(strCategory);
				} catch (Exception e) {
					log.debug("[OCR] BI-RADS category 추정 실패(무시, fallback C0). token={}, reason={}",
							strCategory, e.getMessage());
					resultCategory = Enums.Category.C0;
				}
			}
			
			return new Pair<>(result, resultCategory);
		} else {
			return new Pair<>(rawtext, Enums.Category.C0);
		}
	}
	
	public static Pair<String, Enums.Category> Position_methodMinute(String rawtext) {
		return Position_methodMinute(rawtext, true);
	}

	public static Pair<String, Enums.Category> Position_methodMinute(String rawtext, boolean minutePrecision) {
		rawtext = PreProcessing(rawtext);
		String originalText = rawtext.trim().toUpperCase();
		List<String> subareolarAbbrs = getSubareolarAbbrs();
		List<String> axillaAbbrs = getAxillaAbbrs();

		// 삭제 대상 패턴이면 그대로 반환
		if (PositionParser.matchesDeletePattern(originalText)) {
			return new Pair<>(originalText, Enums.Category.C0);
		}

		// 설정된 구분 문자들로 토큰 분할 (Position_methodHour 와 동일)
		String split = OCRParsingConfig.getSplitText();
		String[] parts = originalText.split("[" + java.util.regex.Pattern.quote(split) + "]+");
		List<String> splitText = Arrays.stream(parts)
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.toList();
		
		if(splitText.isEmpty()) {
			return new Pair<>(rawtext, Enums.Category.C0);
		}

		List<Pair<Integer, String>> subStrings = new ArrayList<>(); 
		for(int n = 0; n < splitText.size(); n++) {
			subStrings.add(new Pair<>(n, splitText.get(n)));
		}
		
		// 결과값 기본 세팅
		String result = "";
		Enums.Category resultCategory = Enums.Category.C0;
		
		String leftBreastUpper = OCRParsingConfig.getLeftBreast().toUpperCase();
		String rightBreastUpper = OCRParsingConfig.getRightBreast().toUpperCase();
		String strDirection = subStrings.getFirst().getSecond();
		if (strDirection.startsWith(leftBreastUpper)) {
			result+="L ";
		} else {
			if (strDirection.startsWith(rightBreastUpper)) {
				result+="R ";
			} else {
				return new Pair<>(rawtext, Enums.Category.C0);
			}
		}
		
		// 겨드랑이 / 유두밑에 대해 확인, subareolar 일때 시간 정보 있으면 앞에 붙이기
		for(Pair<Integer, String> sub: subStrings) {
			String token = sub.getSecond();
			if(subareolarAbbrs.stream().anyMatch(abbr -> abbr.equalsIgnoreCase(token))) {
				// 콜론 포맷 또는 H/M 접미 토큰으로 시계 prefix 구성 (M 이 없으면 분은 0).
				String saClock = minutePrecision ? extractSpecialPositionClock(subStrings, true) : "";
				if (!saClock.isEmpty()) {
					result += saClock + " ";
				}
				result += subareolarAbbrs.get(0);
				return new Pair<>(result, extractSpecialPositionCategory(subStrings));
			}
			if(axillaAbbrs.stream().anyMatch(abbr -> abbr.equalsIgnoreCase(token))) {
				result += axillaAbbrs.get(0);
				return new Pair<>(result, extractSpecialPositionCategory(subStrings));
			}
		}
		
		// 분기
		if(splitText.size() < 3) {
			return new Pair<>(rawtext, Enums.Category.C0);
		}
		
		// 숫자로 시작하는 토큰만 추림
		List<Pair<Integer, String>> numberString = subStrings.stream()
			    .filter(m -> m.getSecond().matches("[0-9].*"))
			    .toList();
		
		if(numberString.size() < 2) {
			return new Pair<>(rawtext, Enums.Category.C0);
		}
		
		// With exactly two numeric tokens, the whole text is parsed again from the start by the
		// hour parser, including its own pre-processing.
		if(numberString.size() == 2) {
			// 숫자 토큰이 2개면 분 정보가 없으므로 hour 단위 처리
			return Position_methodHour(rawtext, minutePrecision);			
		}
		
		// 시간/분/거리 처리
		String strClockDir = numberString.get(0).getSecond();
		String strClockDirM = numberString.get(1).getSecond();
		
		if(!strClockDir.matches("[0-9].*") || !strClockDirM.matches("[0-9].*")) {
			return new Pair<>(rawtext, Enums.Category.C0);
		}
			
		// Hour and minute come from separate tokens: 10, 30, 2 gives clock 10:30 and distance 2. A
		// fourth numeric token, if present, is the category.
		String[] intStrH = strClockDir.replaceAll("[^0-9]", " ").split(" ");
		String[] intStrM = strClockDirM.replaceAll("[^0-9]", " ").split(" ");
		if(intStrH.length < 1 || intStrM.length < 1) {
			return new Pair<>(rawtext, Enums.Category.C0);
		} else {

			// hour 범위 1-12 밖은 거부
			int hour = NumberUtil.safeCastInt(intStrH[0]);
			int min = NumberUtil.safeCastInt(intStrM[0]);
			if (hour <= 0 || hour > 12) {
				return new Pair<>(rawtext, Enums.Category.C0);
			}
			if (min < 0 || min >= 60) {
				// minute 범위 0-59 밖은 거부
				return new Pair<>(rawtext, Enums.Category.C0);
			}
			double dirClock = PositionParser.parseClock(hour + ":" + min);
			result += PositionParser.formatClock(dirClock, minutePrecision) + "-";
		}
		
		// 거리 부분: 숫자와 첫 소수점만 남겨 cm 로 변환
		String strDistance = numberString.get(2).getSecond();
		int idxDistance = numberString.get(2).getFirst();
		// 다음 토큰을 단위로 사용 (mm 처리)
		String strUnit = "";
		if(idxDistance+1 < subStrings.size()) {
			strUnit = subStrings.get(idxDistance+1).getSecond();
		}
		
		Optional<Double> parsedDistance = parseDistanceCmDouble(strDistance, strUnit);
		if (parsedDistance.isPresent()) {
			result += formatDistanceCm(parsedDistance.get());
		} else {
			return new Pair<>(rawtext, Enums.Category.C0);
		}
			
		if(numberString.size() > 3) {
			String strCategory = numberString.get(3).getSecond();
			// BI-RADS token 은 추정값 — 변환 실패 시 C0 fallback.
			try {
				resultCategory = Enums.Category.getType(strCategory);
			} catch (Exception e) {
				log.debug("[OCR] BI-RADS category 추정 실패(무시, fallback C0). token={}, reason={}",
						strCategory, e.getMessage());
				resultCategory = Enums.Category.C0;
			}
		}
		
		return new Pair<>(result, resultCategory);
	}
	
	/**
	 * Trims the text and strips an EasyOCR wrapper. Null passes through as null.
	 */
	protected static String PreProcessing(String str) {
		if (str == null) return null;
		
		str = str.trim();
		str = preprocessing_stripEasyOCR(str);
		
		return str;
	}
	
	protected static String PreProcessing_Position(String str) {

		DicomEnums.ocrParsingMethod method = DicomEnums.ocrParsingMethod.methodMedicalPark;
		try {
			method = DicomEnums.ocrParsingMethod.getType(
					OCRParsingConfig.getActivePreset());
		} catch (Exception e) {
			log.trace(
					"[OCR] OCR 파싱 방식 미정의, 기본(MedicalPark) 사용: {}",
					e.getMessage());
		}
		
		// The MedicalPark variant drops every item that contains cm or mm. The other variant keeps
		// every item.
		if(method == DicomEnums.ocrParsingMethod.methodMedicalPark) {
			str = preprocessing_selvas_medicalpark(str);
		} else {
			str = preprocessing_selvas(str);
		}
		
		return str;
	}
	
    private static String preprocessing_stripEasyOCR(String str) {
        // EasyOCR 의 JSON 응답 형태({"result":"..."})를 벗겨낸다
        String prefix = "{\"result\":\"";
        String suffix = "\"}";
        String suffixWithNewLine = "\"}\n";
        // Only the outer wrapper is removed, and escape sequences inside stay as written.
        // {"result":"L 2-3"} gives L 2-3.
        if (str.startsWith(prefix) && (str.endsWith(suffix) || str.endsWith(suffixWithNewLine))) {
            int endIndex = str.endsWith(suffixWithNewLine) ? str.length() - 3 : str.length() - 2;
            str = str.substring(prefix.length(), endIndex);
        }

        return str;
    }
	
	/**
	 * Bracket contents come first, then the comma-separated rest, all joined with no separator.
	 * Items containing cm or mm in any case are dropped, so [L 2-3-4][12mm] gives L 2-3-4.
	 */
	private static String preprocessing_selvas_medicalpark(String str) {
		
		Pattern UNIT_PATTERN = Pattern.compile("(?i).*(cm|mm).*");
		
		StringBuilder result = new StringBuilder();
		
		// 대괄호 안의 항목들만 처리
		Pattern bracketPattern = Pattern.compile("\\[(.*?)]");
		Matcher matcher = bracketPattern.matcher(str);
		
		while (matcher.find()) {
			String content = matcher.group(1).trim();
			// cm나 mm가 포함된 항목은 제외
			if (!UNIT_PATTERN.matcher(content).matches()) {
				result.append(content);
			}
		}
		// 대괄호 제외한 나머지 부분 처리
		String withoutBrackets = str.replaceAll("\\[.*?]", " ");
		String[] tokens = withoutBrackets.trim().split("\\s*,\\s*");
		for (String token : tokens) {
			if (!UNIT_PATTERN.matcher(token).matches()) {
				result.append(token);
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Bracket contents are concatenated with no separator, followed by the remaining tokens joined
	 * by commas, and items with units are kept.
	 */
	private static String preprocessing_selvas(String str) {

		StringBuilder result = new StringBuilder();
		
		// 대괄호 안의 항목들만 처리
		Pattern bracketPattern = Pattern.compile("\\[(.*?)]");
		Matcher matcher = bracketPattern.matcher(str);
		
		while (matcher.find()) {
			String content = matcher.group(1).trim();
			result.append(content);
		}
		// 대괄호 제외한 나머지 부분 처리
		String withoutBrackets = str.replaceAll("\\[.*?]", " ");
		String[] tokens = withoutBrackets.trim().split("\\s*,\\s*");
		for (int i = 0; i < tokens.length; i++) {
			result.append(i > 0 ? "," : "").append(tokens[i]);
		}
		
		return result.toString();
	}
	
	/**
	 * Only text longer than two characters is rewritten, so a bare 40 or 45 is kept while C40
	 * becomes C4C. The rules are tried in the order 40, 4o/4O, 45. Only the first matching rule
	 * applies, and it replaces every occurrence. The argument must be non-null.
	 */
	private static String postprocessing_categoryCorrection(String str) {
		// OCR 이 4C 를 40 / 4o / 45 로 잘못 읽은 경우 보정
		if (str.contains("40") && str.length() > 2) {
			str = str.replace("40", "4C");

		} else if ((str.toLowerCase().contains("4o")) && str.length() > 2) {
			str = str.replace("4o", "4C").replace("4O", "4C");

		} else if (str.contains("45") && str.length() > 2) {
			str = str.replace("45", "4C");
		}
		
		return str;
	}

	/**
	 * Null counts as empty and both sides are trimmed. The Jaro-Winkler score runs from 0 to 1,
	 * and equal strings, including two nulls, score 1.
	 */
	public static double similarity(String s1, String s2) {
		if (s1 == null) s1 = "";
		if (s2 == null) s2 = "";
		
		s1 = s1.trim();
		s2 = s2.trim();
		
		JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();
		return similarity.apply(s1, s2);
	}
	
}
