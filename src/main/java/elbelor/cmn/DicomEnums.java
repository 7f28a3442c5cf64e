/*
 * Defines the string-coded option enums for capture, image sorting, OCR settings and coordinate
 * anchoring, and maps stored or typed strings back to constants. Most enums pair each constant
 * with an integer code and a code string that toString returns. Their getType methods match that
 * code case-insensitively and fall back to a default constant instead of failing. ocrParsingMethod
 * is the exception: it matches exactly and throws on an unknown name. CaptureInclude also turns
 * flag sets into '#'-joined strings and back, and the two sort enums resolve display text through
 * I18nUtil keys.
 */
package elbelor.cmn;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomEnums {
    /**
     * Shared with the nested enums; OCRType.getTypeFromName logs unknown names through
     * DicomEnums.log.
     */
    protected static Logger log = LoggerFactory.getLogger(DicomEnums.class);

    @SuppressWarnings("unused")
    public enum CaptureType {
        /**
         * getType falls back to undefined for any unmatched name, including null, because
         * equalsIgnoreCase(null) is false.
         */
        undefined(0, "undefined", "undefined"),
        // convert
        currentRaw(1, "currentRaw", "[convert] 현재 선택된 cell에 해당하는 DICOM pixel data로 부터 얻어온 이미지"),
        allRaw(2, "allRaw", "[convert] series에 해당하는 모든 DICOM pixel data로 부터 얻어온 이미지들"),
        // capture
        currentCell(3, "currentCell", "[capture] 현재 선택된 cell에 현재 표시되고 있는 이미지 (Zoom / Pan 등 적용)"),
        allCell(4, "allCell", "[capture] scroll되는 cell까지 포함한 모든 cell에 현재 표시되고 있는 이미지 (Zoom / Pan 등 적용)들");
        /**
         * _strValue is the code that getType matches and toString returns; _value is a separate
         * integer code that lookups never use.
         */
        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        CaptureType(int value, String strValue, String strDesc) {
            _value = value;
            _strValue = strValue;
            _strDesc = strDesc;
        }

        /**
         * Scans values() in declaration order and compares toString() case-insensitively, so
         * "CURRENTCELL" resolves to currentCell and "foo" resolves to undefined.
         */
        public static CaptureType getType(String typeName) {
            for (CaptureType type : CaptureType.values()) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return undefined;
        }

        /**
         * Returns the code string rather than name(); for this enum the two are identical, so
         * valueOf and getType accept the same spellings apart from case.
         */
        public String toString() {
            return _strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return _strDesc;
        }
    }

    @SuppressWarnings("unused")
    public enum CaptureSize {
        undefined(0, "undefined", "undefined"),
        image(1, "image", "image의 본래 크기로 capture"),
        cell(2, "cell", "cell 크기로 capture");
        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        CaptureSize(int value, String strValue, String strDesc) {
            _value = value;
            _strValue = strValue;
            _strDesc = strDesc;
        }

        /**
         * Same pattern as CaptureType.getType: "Cell" gives cell, and anything unknown gives
         * undefined.
         */
        public static CaptureSize getType(String typeName) {
            for (CaptureSize type : CaptureSize.values()) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return undefined;
        }

        public String toString() {
            return _strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return _strDesc;
        }
    }

    @SuppressWarnings("unused")
    public enum CaptureOutput {
        undefined(0, "undefined", "undefined"),
        png(1, "png", "png imgae file"),
        jpeg(2, "jpeg", "jpeg imgae file"),
        dicom(3, "dicom", "dicom file"),
        upload(4, "upload", "upload with dicom file"),
        clipboard(5, "clipboard", "copy image to clipboard"),
        mp4(6, "mp4", "mp4 video file (cine)");
        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        CaptureOutput(int value, String strValue, String strDesc) {
            _value = value;
            _strValue = strValue;
            _strDesc = strDesc;
        }

        /**
         * Unknown or null names give undefined, so callers must treat undefined as "no output
         * chosen".
         */
        public static CaptureOutput getType(String typeName) {
            for (CaptureOutput output : CaptureOutput.values()) {
                if (output.toString().equalsIgnoreCase(typeName)) {
                    return output;
                }
            }
            return undefined;
        }

        public String toString() {
            return _strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return _strDesc;
        }
    }

    /**
     * none means "no flag": toEnumSetString and fromEnumSetString both drop it, so it never
     * survives a round trip.
     */
    public enum CaptureInclude {
        none(0, "none", "none"),
        annotation(1, "annotation", "annotation & measure"),
        overlay(2, "overlay", "overlay text"),
        ruler(3, "ruler", "horz/vert ruler");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;

        CaptureInclude(int value, String strValue, String strDesc) {
            _value = value;
            _strValue = strValue;
            _strDesc = strDesc;
        }

        /**
         * Unknown names fall back to none, which fromEnumSetString then discards.
         */
        public static CaptureInclude getType(String typeName) {
            for (CaptureInclude include : CaptureInclude.values()) {
                if (include.toString().equalsIgnoreCase(typeName)) {
                    return include;
                }
            }
            return none;
        }

        /**
         * Joins the non-none flags with '#' in EnumSet iteration order, which is declaration
         * order. For example, {overlay, none, annotation} gives "annotation#overlay", while an
         * empty set or {none} gives an empty joiner result.
         */
        public static String toEnumSetString(EnumSet<CaptureInclude> includes) {
            StringJoiner sj = new StringJoiner("#");
            includes.forEach(include -> {
                if (include != none) {
                    sj.add(include.toString());
                }
            });
            return sj.toString();
        }

        /**
         * Inverse of toEnumSetString. "annotation#ruler#bogus" gives {annotation, ruler}, because
         * the unknown token maps to none and is skipped, and the lookup ignores case. data must be
         * non-null because isBlank is called on it directly.
         */
        public static EnumSet<CaptureInclude> fromEnumSetString(String data) {
            EnumSet<CaptureInclude> includes = EnumSet.noneOf(CaptureInclude.class);
            if (!data.isBlank()) {
                String[] datas = data.split("#");
                for (String split : datas) {
                    CaptureInclude oneInclude = getType(split);
                    if (oneInclude != none) {
                        includes.add(oneInclude);
                    }
                }
            }
            return includes;
        }

        public String toString() {
            return _strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return _strDesc;
        }
    }
    /**
     * The code strings are short forms such as "ins_asc" that differ from the constant names, so
     * getType("instance_no_asc") does not match and returns none.
     */
    @SuppressWarnings("unused")
    public enum ImageSortType {
        // Dataset tag 기반 sorting
        none(0, "none", "Original Order", "sort.originalOrder"),
        instance_no_asc(1, "ins_asc", "Instance No (ascending)", "sort.instanceNo.asc"),
        instance_no_des(2, "ins_des", "Instance No (descending)", "sort.instanceNo.desc"),
        study_time_asc(3, "st_asc", "Study Time (ascending)", "sort.studyTime.asc"),
        study_time_des(4, "st_des", "Study Time (descending)", "sort.studyTime.desc"),
        sop_instance_asc(5, "sop_asc", "SOP Instance UID (ascending)", "sort.sopInstanceUid.asc"),
        sop_instance_des(6, "sop_des", "SOP Instance UID (descending)", "sort.sopInstanceUid.desc"),
        slice_location_asc(7, "sl_asc", "Slice Location (ascending)", "sort.sliceLocation.asc"),
        slice_location_des(8, "sl_des", "Slice Location (descending)", "sort.sliceLocation.desc");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;
        private final String _i18nKey;

        ImageSortType(int value, String strValue, String strDesc, String i18nKey) {
            _value = value;
            _strValue = strValue;
            _strDesc = strDesc;
            _i18nKey = i18nKey;
        }

        /**
         * Unknown or null codes fall back to none, the original order.
         */
        public static ImageSortType getType(String typeName) {
            for (ImageSortType type : values()) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return none;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return _strDesc;
        }

        /**
         * i18n 번역 키를 반환합니다.
         */
        public String getI18nKey() {
            return _i18nKey;
        }

        /**
         * 현재 언어에 맞는 번역된 설명을 반환합니다.
         */
        public String getLocalizedDescription() {
            // Looked up through I18nUtil on every call rather than cached. getDescription, by
            // contrast, always returns the fixed English text.
            return I18nUtil.get(_i18nKey);
        }
    }

    /**
     * Mg 검사의 LCC, RCC, LMLO, RMLO 를 sort 하는 방식.
     */
    public enum MGSortType {
        none(0, "none", "Apply main sort order", "sort.mg.applyMainOrder"),
        mg_order(1, "mg_order", "MG sort (RCC,LCC,RMLO,LMLO,RAP,LAP,Undefined)", "sort.mg.order"),
        right_left(2, "mg_rl", "MG sort (right, left)", "sort.mg.rightLeft");

        private final int _value;
        private final String _strValue;
        private final String _strDesc;
        private final String _i18nKey;

        MGSortType(int value, String strValue, String strDesc, String i18nKey) {
            _value = value;
            _strValue = strValue;
            _strDesc = strDesc;
            _i18nKey = i18nKey;
        }

        /**
         * Unknown or null codes give none, which keeps the main sort order. Note that right_left
         * is matched by "mg_rl", not by its constant name.
         */
        public static MGSortType getType(String typeName) {
            for (MGSortType type : values()) {
                if (type.toString().equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return none;
        }

        @Override
        public String toString() {
            return _strValue;
        }

        public int getValue() {
            return _value;
        }

        public String getDescription() {
            return _strDesc;
        }

        /**
         * i18n 번역 키를 반환합니다.
         */
        public String getI18nKey() {
            return _i18nKey;
        }

        /**
         * 현재 언어에 맞는 번역된 설명을 반환합니다.
         */
        public String getLocalizedDescription() {
            return I18nUtil.get(_i18nKey);
        }
    }

    /**
     * OCR 파싱 방식 열거형
     */
    public enum ocrParsingMethod {
        methodMedicalPark("medicalpark"),
        methodHour("hour"),
        methodMinute("minute"),
        ;

        /**
         * 문자열 값과 열거형을 매핑하는 정적 Map
         */
        public final static LinkedHashMap<String, ocrParsingMethod> typeMapping;
        static {
            // The static block runs after all constants are constructed, so toString() already
            // returns the code strings used as keys. LinkedHashMap keeps declaration order for
            // anyone iterating typeMapping.
            typeMapping = new LinkedHashMap<>();
            typeMapping.put(methodMedicalPark.toString(), methodMedicalPark);
            typeMapping.put(methodHour.toString(), methodHour);
            typeMapping.put(methodMinute.toString(), methodMinute);
        }

        private final String _strValue;

        ocrParsingMethod(String strValue) {
            _strValue = strValue;
        }

        /**
         * String 값에 매핑되는 열거형을 조회합니다.
         * 매핑되는 열거형이 없으면 예외를 던집니다.
         *
         * @param typeName 열거형 이름 문자열
         * @return 해당 문자열에 매핑되는 ocrParsingMethod
         */
        public static ocrParsingMethod getType(String typeName) {
            // Exact, case-sensitive key match: "hour" resolves, but "Hour" or null has no entry,
            // so the exception built by Enums.noNameMapping is thrown.
            if (typeMapping.get(typeName) == null) {
                throw Enums.noNameMapping(typeName);
            }
            return typeMapping.get(typeName);
        }

        @Override
        public String toString() {
            return _strValue;
        }
    }

    /**
     * OCR 타입 열거형
     * 지원하는 OCR 엔진 타입을 정의합니다.
     */
    public enum OCRType {
        /**
         * Constant names equal their _name strings in lowercase, which lets getTypeFromName use
         * valueOf after lowercasing.
         */
        none("none"),
        tesseract("tesseract"),
        selvas("selvas"),
        paddle("paddle"), // paddletest/easy/union 도 paddle로 매핑
        bitdoctor("bitdoctor"),
        ;

        private final String _name;

        OCRType(String name) {
            this._name = name;
        }

        public String get_name() {
            return _name;
        }

        public String toString() {
            return get_name();
        }

        /**
         * 문자열에서 OCRType으로 변환합니다.
         *
         * @param typeName OCR 타입 이름 문자열
         * @return 변환된 OCRType, 알 수 없는 타입이면 none
         */
        public static OCRType getTypeFromName(String typeName) {
            // Returning early on null avoids calling trim on it.
            if (typeName == null) {
                return none;
            }
            // Trimming and lowercasing make " Tesseract " match tesseract. The switch checks
            // aliases before valueOf, because the aliases are not constant names.
            String normalized = typeName.trim().toLowerCase();
            // selvasLegacy → selvas
            switch (normalized) {
                // "SelvasLegacy" becomes selvas, and "easy", "union" and "paddletest" all become
                // paddle, in any case and surrounding whitespace.
                case "selvaslegacy":
                    return selvas;
                case "paddletest":
                case "easy":
                case "union":
                    // paddle로 매핑
                    return paddle;
                default:
                    break;
            }
            // valueOf throws IllegalArgumentException when no constant matches, for example "abc"
            // or an empty string; this is logged at debug level and none is returned.
            try {
                return OCRType.valueOf(normalized);
            } catch (IllegalArgumentException e) {
                DicomEnums.log.debug("[OCR] 알 수 없는 OCRType: {}, none 반환", typeName);
                return none;
            }
        }

        /**
         * 타입 문자열 → OCRType 변환.
         * none 이면 selvas로 fallback.
         */
        public static OCRType getBusTypeFromName(String typeName) {
            // Any result of none becomes selvas, so null, unknown names and an explicit "none" all
            // give selvas.
            OCRType type = getTypeFromName(typeName);
            return type == none ? selvas : type;
        }
    }

    /**
     * OCR 검색 타입 열거형
     */
    public enum OCRSearchType {
        /**
         * none sits outside the 0-based codes with -1, a transparent color and an empty display
         * name, which toString returns.
         */
        none(-1, "", Color.TRANSPARENT),
        id(0, "Patient ID", Color.ORANGERED),
        dob(1, "Patient DOB", Color.PURPLE),
        bodypart(2, "BodyPart", Color.DEEPSKYBLUE),
        ;

        private final int _value;
        private final String _name;
        private final Color _color;

        public Color get_color() {
            return _color;
        }

        public String get_name() {
            return _name;
        }

        public int get_value() {
            return _value;
        }

        OCRSearchType(int value, String name, Color color) {
            this._value = value;
            this._name = name;
            this._color = color;
        }

        public String toString() {
            return get_name();
        }
    }

    // Coord Anchor
    public enum COORD_ANCHOR {
        /**
         * Plain constants with no codes, so name() and valueOf are the only string mapping.
         */
        None,
        Right,
        Left
    }
}
