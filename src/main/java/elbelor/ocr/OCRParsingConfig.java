package elbelor.ocr;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.cmn.Global;
import elbelor.rpt.ReportProfile;
import elbelor.rpt.ReportProfileManager;
import elbelor.rpt.ReportStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR 텍스트 파싱 설정 접근자 (keypath={@value #KEYPATH}).
 *
 * <p>JSON value 는 객체({@code {activePreset, presets:{...}}}) 로 저장된다.
 * row 가 없거나 객체 parse 실패 시 코드 default 값으로 fallback.
 *
 * <p>parse 결과는 캐싱되며, config 원본 문자열이 바뀌면 다시 parse 한다.
 */
public final class OCRParsingConfig {
    private static final Logger log = LoggerFactory.getLogger(OCRParsingConfig.class);

    /**
     * Config key holding the JSON object with activePreset and presets; a missing row reads as ""
     * and falls back to code defaults.
     */
    public static final String KEYPATH = "bus/ocr/parsing";
    public static final String DEFAULT_PRESET = "medicalpark";

    /**
     * 보고서 프로파일 지연 로드용 (institution 기준 캐시).
     *
     * <p>활성 프로파일이 주입되지 않았으면 {@link #getActivePreset()} 등의 호출 시
     * 로컬 디폴트 프로파일을 직접 읽어 사용한다. 기관당 1회만 로드.
     */
    private static volatile String lazyProfileInst = null;
    private static volatile ReportStyle lazyProfile = null;

    /** 캐시된 원본 문자열 — 이 값이 바뀌면 재파싱. */
    private static volatile String cachedSource = null;
    /**
     * Written only inside the synchronized getJsonConfig and invalidateCache, together with
     * cachedSource, so the pair always describes the same source string.
     */
    private static volatile JsonObject cachedConfig = null;

    /**
     * 활성 보고서 프로파일 — 외부에서 주입. 미설정(null) 시 본 클래스가
     * {@link #lazyLocalProfile} 로 로컬 프로파일을 지연 로드한다.
     */
    private static volatile ReportStyle activeProfile = null;

    /**
     * 활성 프로파일 주입 — null 이면 lazy 로컬 로드 경로 사용.
     *
     * @param profile 적용할 프로파일
     */
    public static void setActiveProfile(ReportStyle profile) {
        // This does not touch the lazily loaded profile cache; setting null makes the next
        // resolution go back to lazyLocalProfile.
        activeProfile = profile;
    }

    /**
     * 현재 활성 프로파일 반환.
     *
     * @return 활성 프로파일 (주입 전이면 null)
     */
    public static ReportStyle getActiveProfile() {
        return activeProfile;
    }

    /**
     * 로컬 디폴트 프로파일을 지연 로드 + institution 단위 캐시.
     *
     * <p>{@link ReportProfileManager#loadDefaultLocalOnly(String, String)} 로 읽는다. 현재 institution 과
     * 캐시된 institution 이 다를 때만 재로드. institution 미설정 또는 read 실패 시 null 반환 → 호출자가 config 체인으로 fallback.
     *
     * @return 로컬 디폴트 프로파일 또는 null
     */
    private static synchronized ReportStyle lazyLocalProfile() {
        String inst = Global.getInstance().getInstitutionName();
        if (inst == null || inst.isEmpty()) return null;
        // A cached null (an earlier failed or empty load) is also returned here, so a load is
        // retried only when the institution changes or the cache is invalidated.
        if (inst.equals(lazyProfileInst)) return lazyProfile;  // cache hit

        ReportStyle result = null;
        try {
            ReportProfile localProfile = ReportProfileManager.loadDefaultLocalOnly(inst, "BUS");
            if (localProfile != null) {
                result = localProfile.toReportStyle();
                log.info("[OCR] 로컬 프로파일 지연 로드: institution='{}', ocrPreset='{}'",
                        inst, result.getOcrPreset());
            }
        } catch (Exception e) {
            // 로드 실패 시 config 체인 fallback
            log.debug("[OCR] 로컬 프로파일 지연 로드 실패(config 체인 폴백): {}", e.getMessage());
        }
        lazyProfileInst = inst;  // 성공/실패 모두 캐시 — 실패도 같은 inst 내에서 재시도 방지
        lazyProfile = result;
        return result;
    }

    private OCRParsingConfig() {}

    /**
     * config 원본 값 → JSON object 캐싱 parse.
     *
     * @return parse 된 JSON object (row 없거나 parse 실패 시 null)
     */
    private static synchronized JsonObject getJsonConfig() {
        String source = Config.getInstance().getString(KEYPATH, "");
        // The empty string also counts as a cached source, so a missing row is not re-read into
        // JSON on every call.
        if (cachedSource != null && cachedSource.equals(source)) return cachedConfig;
        // Recorded before parsing so that a malformed or non-object value is parsed and warned
        // about once per distinct string, not on every lookup.
        cachedSource = source;
        if (source.isEmpty()) {
            cachedConfig = null;
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(source);
            if (!parsed.isJsonObject()) {
                log.warn("[OCR] OCR 파싱 설정이 JSON 객체가 아님(코드 default 로 fallback): {}", source);
                cachedConfig = null;
                return null;
            }
            cachedConfig = parsed.getAsJsonObject();
            return cachedConfig;
        } catch (Exception e) {
            log.warn("[OCR] OCR 파싱 설정 JSON 파싱 실패(코드 default 로 fallback): {}", e.getMessage());
            cachedConfig = null;
            return null;
        }
    }

    /**
     * config 캐시 무효화 (설정 reload 시 외부에서 호출).
     */
    public static synchronized void invalidateCache() {
        cachedSource = null;
        cachedConfig = null;
        // Also clears the per-institution profile cache, so the next lookup reloads the local
        // profile.
        lazyProfileInst = null;
        lazyProfile = null;
    }

    /**
     * 활성 preset 명 반환 — **활성 프로파일 우선, config activePreset fallback, 미설정 시 코드 default(medicalpark)**.
     *
     * <p>해석 순서:
     * <ol>
     *   <li>{@link #activeProfile}.getOcrPreset() — 외부에서 주입된 프로파일</li>
     *   <li>{@link #lazyLocalProfile}.getOcrPreset() — 미주입 시 로컬 프로파일 지연 로드</li>
     *   <li>config {@code bus/ocr/parsing}.activePreset</li>
     *   <li>코드 default: {@link #DEFAULT_PRESET}</li>
     * </ol>
     *
     * @return 활성 preset 명
     */
    public static String getActivePreset() {
        return resolveActivePreset(getJsonConfig());
    }

    // 미등록 preset 경고는 프로세스 단위로 1회만 (로그 폭주 방지)
    private static boolean profilePresetInvalidWarned = false;
    /**
     * These flags are never reset, not even by invalidateCache, so each warning appears at most
     * once per process.
     */
    private static boolean activePresetInvalidWarned = false;

    /**
     * 활성 preset 해석 (활성 프로파일 → 로컬 프로파일 지연 로드 → config → 코드 default medicalpark).
     *
     * <p>프로파일 ocrPreset 이 등록된 preset 에 없으면 경고 로그 후 config 체인 → 코드 default 로 fallback.
     *
     * @param cfg config JSON (null 허용)
     * @return 해석된 활성 preset 명 (항상 등록된 preset 또는 코드 default)
     */
    private static String resolveActivePreset(JsonObject cfg) {
        // 1. 활성 프로파일이 지정되면 우선 적용 — 미주입(null)이면 로컬 프로파일 지연 로드
        ReportStyle prof = (activeProfile != null) ? activeProfile : lazyLocalProfile();
        if (prof != null) {
            String profilePreset = prof.getOcrPreset();
            if (profilePreset != null && !profilePreset.isEmpty()) {
                // A profile preset counts only if it is a key of typeMapping; otherwise resolution
                // continues with the config value.
                if (DicomEnums.ocrParsingMethod.typeMapping.containsKey(profilePreset)) {
                    return profilePreset;  // activeProfile 우선 적용
                }
                // 알 수 없는 preset — 경고 1회 후 체인 fallback
                if (!profilePresetInvalidWarned) {
                    profilePresetInvalidWarned = true;
                    log.warn("[OCR] 활성 프로파일 ocrPreset='{}' 알 수 없는 preset — config 체인으로 fallback",
                            profilePreset);
                }
            }
        }

        // 2. config activePreset fallback
        if (cfg != null && cfg.has("activePreset")) {
            JsonElement el = cfg.get("activePreset");
            if (!el.isJsonNull()) {
                String preset = el.getAsString();
                if (preset != null && !preset.isEmpty()) {
                    // The config preset has to pass the same typeMapping check; an unknown name
                    // ends at DEFAULT_PRESET.
                    if (DicomEnums.ocrParsingMethod.typeMapping.containsKey(preset)) return preset;
                    if (!activePresetInvalidWarned) {
                        activePresetInvalidWarned = true;
                        log.warn("[OCR] config activePreset='{}' 알 수 없는 preset — 코드 default(medicalpark)로 fallback",
                                preset);
                    }
                }
            }
        }

        // 3. 코드 default
        return DEFAULT_PRESET;
    }

    /**
     * 현재 활성 preset 의 splittext 값.
     *
     * @return 라인 분할 문자열 (default = medicalpark)
     */
    public static String getSplitText() { return get("splittext"); }

    /**
     * 현재 활성 preset 의 leftbreast 값.
     *
     * @return 좌측 유방 marker (default = medicalpark)
     */
    public static String getLeftBreast() { return get("leftbreast"); }

    /**
     * 현재 활성 preset 의 rightbreast 값.
     *
     * @return 우측 유방 marker (default = medicalpark)
     */
    public static String getRightBreast() { return get("rightbreast"); }

    /**
     * 현재 활성 preset 의 axilla CSV.
     *
     * @return 액와 marker CSV (default = medicalpark)
     */
    public static String getAxillaCsv() { return get("axilla"); }

    /**
     * 현재 활성 preset 의 subareolar CSV.
     *
     * @return 유륜하 marker CSV (default = medicalpark)
     */
    public static String getSubareolarCsv() { return get("subareolar"); }

    /**
     * 현재 활성 preset 의 deletePositionPattern.
     *
     * @return 삭제 대상 위치 패턴 (default = medicalpark)
     */
    public static String getDeletePositionPattern() { return get("deletePositionPattern"); }

    /**
     * 현재 활성 preset 의 direction 값.
     *
     * @return direction 값 (default = "")
     */
    public static String getDirectionMark() { return get("direction"); }

    /**
     * 현재 활성 preset 의 distance 값.
     *
     * @return distance 값 (default = "")
     */
    public static String getDistanceMark() { return get("distance"); }

    /**
     * Reads the config once and passes the same object to resolveActivePreset, so the preset name
     * and the field come from one snapshot.
     */
    private static String get(String field) {
        JsonObject cfg = getJsonConfig();
        // 일관 해석 — getActivePreset 과 같은 preset 을 고르도록 동일 메서드 사용
        String preset = resolveActivePreset(cfg);
        if (cfg != null && cfg.has("presets") && cfg.get("presets").isJsonObject()) {
            JsonObject presets = cfg.getAsJsonObject("presets");
            // The resolved preset may have no entry under presets, for example a profile preset;
            // the code default for that preset is used then.
            if (presets.has(preset) && presets.get(preset).isJsonObject()) {
                JsonObject presetObj = presets.getAsJsonObject(preset);
                if (presetObj.has(field)) {
                    JsonElement el = presetObj.get(field);
                    // Only a JSON null falls through to the default; an explicit "" is returned as
                    // "", not replaced.
                    if (!el.isJsonNull()) return el.getAsString();
                }
            }
        }
        return presetDefaultFor(preset, field);
    }

    /**
     * 코드 default 값. config row 미존재 / preset 미정의 / 필드 누락 시 fallback.
     *
     * @param preset preset 명
     * @param field 필드명 (splittext/leftbreast/...)
     * @return default 값 문자열
     */
    private static String presetDefaultFor(String preset, String field) {
        // resolveActivePreset never returns null, so the inner switches on preset cannot receive
        // null. An unknown field name yields "".
        switch (field) {
            case "splittext":
                // medicalpark: "-", 그 외: 공백
                return "medicalpark".equals(preset) ? "-" : " ";
            case "leftbreast":
                // Any preset other than "hour" and "minute", including medicalpark, falls to "L";
                // the same rule applies to the right side with "R".
                switch (preset) {
                    case "hour":   return "LEFT";
                    case "minute": return "LT";
                    default:       return "L";
                }
            case "rightbreast":
                switch (preset) {
                    case "hour":   return "RIGHT";
                    case "minute": return "RT";
                    default:       return "R";
                }
            case "axilla":
                return "AX,AXL,AXILLA";
            case "subareolar":
                return "SA,SUBAREOLAR";
            case "deletePositionPattern":
                // The leading spaces in " E" and " SCAR" are part of the values; trimming them
                // changes what the pattern holds.
                return " E,ASP,OP SCAR, SCAR";
            case "direction":
                return "";
            case "distance":
                return "";
            default:
                return "";
        }
    }
}
