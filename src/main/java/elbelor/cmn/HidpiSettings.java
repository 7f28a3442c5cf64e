package elbelor.cmn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows HiDPI(DPI 스케일) 설정.
 *
 * <h3>설정 의미</h3>
 * <ul>
 *   <li>{@code 0.0} : {@code prism.allowhidpi=false} — DPI 스케일 보정 끔</li>
 *   <li>{@code 1.0} : {@code prism.allowhidpi=true}, {@code glass.win.uiScale} 미지정(기본값/폴백)</li>
 *   <li>{@code 0.5–3.0} : {@code glass.win.uiScale=<값>} 명시 지정(0.25 단위로 스냅)</li>
 *   <li>잘못된 값(음수/NaN/범위 밖 등) → {@code 1.0} 폴백</li>
 * </ul>
 *
 * <h3>적용 시점 — 2단계</h3>
 * <ol>
 *   <li>{@link #applyFromConfig(String)} : Config 로드 직후, JavaFX 툴킷/Prism 부팅 <b>전</b>에
 *       시스템 프로퍼티로 적용.</li>
 *   <li>{@link #writeLaunch4jIni(String)} : Launch4j {@code .l4j.ini}에 기록하여
 *       <b>다음 재기동</b> 시 적용(현 JVM 불반영).</li>
 * </ol>
 */
public final class HidpiSettings {

    /**
     * Static-only utility. applyFromConfig affects only a JavaFX toolkit that has not started yet.
     */
    private static final Logger log = LoggerFactory.getLogger( HidpiSettings.class );

    // ── DPI 스케일 설정 값 규약 (0.25 단위 50~300%) ─────────────
    public static final double SCALE_MIN     = 0.5;   // 50%
    public static final double SCALE_MAX     = 3.0;   // 300%
    public static final double SCALE_DEFAULT = 1.0;   // 100% — glass.win.uiScale 미지정
    public static final double SCALE_STEP    = 0.25;  // 스냅 단위
    public static final double SCALE_OFF     = 0.0;   // DPI 스케일 보정 끔(prism.allowhidpi=false)

    private HidpiSettings() { }

    /**
     * config에서 raw 배율을 읽고 유효 범위로 정규화한다.
     * 조회 실패/NaN/범위 밖 → {@link #SCALE_DEFAULT}, 0 → {@link #SCALE_OFF}(끔),
     * 0.5–3.0 → 0.25 단위 스냅.
     *
     * @param configKey config 키
     * @return 정규화된 배율(0=끔, 1.0=기본, 0.5–3.0=직접 지정)
     */
    static double readScale(String configKey) {
        double v;
        try {
            v = Config.getInstance().getDouble(configKey, SCALE_DEFAULT);
        } catch (Exception e) {
            log.warn("[Startup] hidpiScale config 조회 실패({}), 1.0 폴백", configKey, e);
            return SCALE_DEFAULT;
        }
        return normalizeScale(v);
    }

    /**
     * 배율 정규화(순수 함수 — config 미사용).
     * NaN/범위 밖 → 1.0, 0 → OFF 센티널 0.0, 0.5–3.0 → 최근접 0.25 배수로 반올림.
     */
    public static double normalizeScale(double raw) {
        // Zero must be tested before the range check. It is below SCALE_MIN and would otherwise
        // fall back to 1.0.
        if (raw == 0.0)                               return SCALE_OFF;      // 끔
        // NaN fails every comparison, so it needs an explicit test. Snapping examples: 1.1 → 4.4
        // steps → 4 → 1.0; 1.2 → 4.8 → 5 → 1.25; 2.9 → 11.6 → 12 → 3.0, which stays within range.
        if (Double.isNaN(raw) || raw < SCALE_MIN || raw > SCALE_MAX) return SCALE_DEFAULT;
        // 0.25 정수배 스냅
        return Math.round(raw / SCALE_STEP) * SCALE_STEP;
    }

    /** 배율을 자바 시스템 프로퍼티/launch4j 값 문자열로 포맷. */
    static String formatScale(double scale) {
        // Produces forms like "1.25" or "2.0".
        return String.valueOf(scale);
    }

    /**
     * 부팅 초기(JavaFX/Prism 툴킷 부팅 전) 시스템 프로퍼티 적용.
     * <pre>
     *   0     → prism.allowhidpi=false          (DPI 스케일 보정 끔)
     *   1.0   → prism.allowhidpi=true           (uiScale 미지정)
     *   else  → prism.allowhidpi=true, glass.win.uiScale=<배율>
     * </pre>
     * 잘못된 값은 1.0으로 정규화.
     *
     * @param configKey config 키
     */
    public static void applyFromConfig(String configKey) {
        double scale = readScale(configKey);
        // Exact comparison holds because normalizeScale returns only the exact constants or
        // multiples of 0.25.
        if (scale == SCALE_OFF) {
            // 끔: allowhidpi=false
            System.setProperty("prism.allowhidpi", "false");
        } else {
            System.setProperty("prism.allowhidpi", "true");
            // 1.0은 uiScale 생략
            if (scale != 1.0) System.setProperty("glass.win.uiScale", formatScale(scale));
        }
        // This reads the properties back, so values supplied on the command line also appear in
        // the log.
        log.info("[Startup] HiDPI 스케일({}) hidpiScale={} → prism.allowhidpi={}, glass.win.uiScale={}",
            configKey, scale,
            System.getProperty("prism.allowhidpi"),
            System.getProperty("glass.win.uiScale", "(미설정)"));
    }

    /**
     * Launch4j({@code .l4j.ini}) 기록 — 다음 재기동용 HiDPI 영속.
     * <p>IDE 실행({@code launch4j.exefile} 미설정) 시 생성 생략.
     * {@link #SCALE_DEFAULT}(1.0)일 땐 {@code .l4j.ini}를 <b>삭제</b>하여
     * 이전에 기록된 설정이 남지 않게 한다.</p>
     *
     * @param configKey config 키
     */
    public static void writeLaunch4jIni(String configKey) {
        // Without this property there is no exe beside which to place the ini file.
        String exeFile = System.getProperty("launch4j.exefile");
        if (exeFile == null || exeFile.isBlank()) {
            log.debug("[Startup] launch4j.exefile 미설정(IDE 실행 등) — HiDPI l4j.ini 생성 생략");
            return;
        }
        double scale = readScale(configKey);
        try {
            Path exePath = Paths.get(exeFile);
            // Math.max keeps the region offset non-negative for names shorter than four
            // characters.
            String fileName = exePath.getFileName().toString();
            // .exe 확장자 대소문자 무관 제거(예: "x.EXE" → "x")
            String base = fileName.regionMatches(true, Math.max(0, fileName.length() - 4), ".exe", 0, 4)
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
            // The ini is a sibling of the exe, for example "app.exe" → "app.l4j.ini".
            Path iniPath = exePath.resolveSibling(base + ".l4j.ini");

            // At the default, the file is deleted rather than written, so the next launch carries
            // no HiDPI options and uses the OS scaling.
            if (scale == SCALE_DEFAULT) {
                // OS DPI 배율 존중(uiScale 미지정) — 기존 .ini 삭제
                boolean deleted = Files.deleteIfExists(iniPath);
                log.info("[Startup] HiDPI l4j.ini hidpiScale=1.0(OS 배율 존중) → {} (삭제={})", iniPath, deleted);
                return;
            }
            // Off writes only allowhidpi=false. Any other value writes both options, for example
            // "-Dglass.win.uiScale=1.5".
            List<String> lines = (scale == SCALE_OFF)
                ? List.of("-Dprism.allowhidpi=false")
                : List.of("-Dprism.allowhidpi=true", "-Dglass.win.uiScale=" + formatScale(scale));
            // US_ASCII: 기록 내용이 라틴 문자뿐
            Files.write(iniPath, lines, StandardCharsets.US_ASCII);
            log.info("[Startup] HiDPI l4j.ini hidpiScale={} → {} 기록 {}", scale, iniPath, lines);
        } catch (java.io.IOException e) {
            // 권한/경로 문제 시 다음 재기동 반영만 포기 — 현 세션 동작 영향 없음
            log.warn("[Startup] HiDPI l4j.ini 기록 실패(권한/경로) — 무시하고 계속", e);
        }
    }
}
