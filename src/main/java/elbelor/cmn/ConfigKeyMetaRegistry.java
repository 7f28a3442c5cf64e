/*
 * Builds, once at class load, a fixed lookup from configuration key strings to validation
 * metadata. Each entry is derived from ConfigKeyMeta.NONE by one of three helpers: an inclusive
 * numeric range, a lower bound only, or a list of allowed values. Keys that are not registered
 * have no entry, so Map.get returns null for them.
 */
package elbelor.cmn;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 설정 키 검증 메타데이터 레지스트리.
 *
 * <p>일부 키만 범위(min/max) 또는 허용값 목록으로 등록되어 있다.</p>
 */
final class ConfigKeyMetaRegistry {

    /** 설정 키 → 검증 메타데이터. */
    static final Map<String, ConfigKeyMeta> METAS;

    static {
        // A LinkedHashMap keeps registration order, so iterating METAS yields keys in the order
        // they are put below; the local map is published only after it is filled.
        Map<String, ConfigKeyMeta> m = new LinkedHashMap<>();

        // Bounds are inclusive because ConfigValueValidator fails only on d < min or d > max: 120
        // passes, while 121 fails with ABOVE_MAX and 0 with BELOW_MIN.
        m.put("common/ui/alertNormalWaitSec", range(1, 120));
        // A lower bound alone leaves the upper side open, so any value from 0 up is accepted.
        m.put("common/login/usertimeout",     min(0));
        m.put("common/login/checksessiontime", min(0));
        // For non-JSON types, allowed values are matched case-insensitively and the listed
        // spelling is stored, so the input "debug" is saved as "DEBUG".
        m.put("common/logging/level",       values("TRACE", "DEBUG", "INFO", "WARN", "ERROR"));
        m.put("common/application/mode",     values("normal", "model0", "model1", "model2", "modifyAxis", "MGAI", "ABUS3D"));
        m.put("common/certification/type",  values("none", "signgate"));
        m.put("common/server/PACS/protocol", values("C-Get", "C-Move"));
        m.put("app/language",             values("en", "ko", "zh", "ja", "de"));
        m.put("mView/geometry/instance",             range(1, 4));
        // The lower bound of 1024 keeps this port out of the 0–1023 well-known port range.
        m.put("mView/qrservice/localport",           range(1024, 65535));
        m.put("mView/iviewserver/db/socketTimeout",  min(0));
        m.put("mView/ocr/watch/interval",            range(1, 60000));
        // Bounds are doubles even for integer keys, so a parsed long such as 100001 is compared as
        // 100001.0 and fails with ABOVE_MAX.
        m.put("mView/ocr/autoOpenMaxImages",         range(0, 100000));
        m.put("mView/ocr/watch/excludeRecentMinutes", range(0, 1440));
        m.put("mView/scroll/wheelDeltaPerFrame",     min(1));
        m.put("mView/stackanimation/speed",          range(20, 1500));
        m.put("mView/ui/studylistPageSize",          range(100, 1000));
        m.put("mView/ui/hidpiScale",                 range(0.0, 3.0));
        // 페이지 프리뷰 분할기/줌
        m.put("mView/preview/dividerPos",             range(0.05, 0.95));
        m.put("mView/preview/zoomFactor",             range(0.25, 8.0));
        // 글자 크기
        m.put("mView/ui/font/mainSize",   range(0, 40));
        m.put("mView/ui/font/dialogSize", range(0, 40));
        // 스터디 리스트 글꼴 굵기
        m.put("mView/ui/font/studylistWeight", values(
                "THIN", "EXTRA_LIGHT", "LIGHT", "NORMAL", "MEDIUM",
                "SEMI_BOLD", "BOLD", "EXTRA_BOLD", "BLACK"));
        // DCM 정렬 방식
        m.put("mView/dcm/sorttype", values(
                "none", "ins_asc", "ins_des", "st_asc", "st_des",
                "sop_asc", "sop_des", "sl_asc", "sl_des"));
        m.put("mView/dcm/mgsorttype", values("none", "mg_order", "mg_rl"));
        // 툴바 아이콘 크기
        m.put("mView/toolbar/size", values(
                "Icon80x60Text", "Icon40x45Text", "Icon60x60", "Icon40x40", "Icon20x20"));
        // A fractional lower bound: 0.5 fails with BELOW_MIN, while 1.0 passes.
        m.put("bus/diagnosis/breastradius",           min(1.0));

        m.put("bus/reportdata/zoomratepreviewpdf",    range(0.5, 3.0));

        // 임상 시험 — 악성 분류 임계값(%값).
        m.put("bus/clinicaltrial/malignancythreshold", range(0.0, 100.0));

        m.put("bus/diagnosis/aiImageSelectionMethod", values("medicalpark", "other"));
        m.put("bus/diagnosis/displaymode", values("Malignancy", "BI-RADS", "Benign / Malignant", "None"));
        m.put("bus/diagnosis/showairesulttype", values("showBoth", "showSegmentation", "showGradCam", "showNone"));
        m.put("bus/report/defaultConclusionType", values("impression", "comment"));
        m.put("bus/ai/breast/aimethod",  values("classification", "segmentation", "both"));
        // Allowed values are checked after type normalization, so for an integer-typed key the
        // input "01" would first become "1" and then match.
        m.put("bus/ai/breast/apiversion", values("0", "1", "2"));
        m.put("bus/ai/batchedcount",     min(1));

        // ── BUS AI 판독 기준값 범위
        m.put("bus/diagnosis/benignormalignant/malignancy",  range(0.0, 1.0));
        m.put("bus/diagnosis/birads/C5",                     range(0.01, 0.99));
        m.put("bus/diagnosis/birads/C4C",                    range(0.01, 0.99));
        m.put("bus/diagnosis/birads/C4B",                    range(0.01, 0.99));
        m.put("bus/diagnosis/birads/C4A",                    range(0.01, 0.99));
        m.put("bus/diagnosis/echopattern/anechoic",          range(0.01, 2.0));
        m.put("bus/diagnosis/echopattern/hypoechoic",        range(0.01, 2.0));
        m.put("bus/diagnosis/echopattern/isoechoic",         range(0.01, 2.0));
        m.put("bus/diagnosis/shape/irregular",               range(0.0, 1.0));
        m.put("bus/diagnosis/shape/ovality",                 range(0.0, 1.0));
        m.put("bus/diagnosis/orientation/sizeratio",         range(0.0, 5.0));
        m.put("bus/diagnosis/lesionboundary/halointensity",  range(0.0, 1.0));
        m.put("abus3d/geometry/splitpanedividerposition", range(0.0, 1.0));

        // ── 정수 하한
        m.put("busreceiver/server/PACS/maxassociations", min(0));

        // The wrapper is the only reference kept, so no code can add or remove entries afterwards;
        // a put on METAS throws UnsupportedOperationException.
        METAS = Collections.unmodifiableMap(m);
    }

    /**
     * The private constructor prevents instances, so the registry is used only through its static
     * field.
     */
    private ConfigKeyMetaRegistry() {
    }

    /**
     * Both bounds come from the caller and are stored without checking that min is at most max.
     */
    private static ConfigKeyMeta range(double min, double max) {
        return ConfigKeyMeta.NONE.withRange(min, max);
    }

    private static ConfigKeyMeta min(double min) {
        return ConfigKeyMeta.NONE.withMin(min);
    }

    /**
     * List.of throws NullPointerException if any allowed value is null.
     */
    private static ConfigKeyMeta values(String... allowed) {
        return ConfigKeyMeta.NONE.withAllowedValues(List.of(allowed));
    }
}
