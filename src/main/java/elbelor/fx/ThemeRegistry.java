package elbelor.fx;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.paint.Color;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI 테마 레지스트리.
 *
 * <p>지원 테마 목록을 보유하고 {@code id} → {@link ThemeInfo} 를 해석한다.
 * 세 가지 원천을 통합한다:
 * <ol>
 *   <li><b>내장</b> ({@code /theme_*.css} 리소스). 로고 글리프는 각 CSS 의 {@code .root} 에서
 *       {@code -color-icon-glyph} 변수로 파생한다.</li>
 *   <li><b>외부</b> ({@link Config#getExternalThemesDir()} 디렉터리의 {@code *.css}). 파일은
 *       header comment 로 자기소개한다 ({@code id} / {@code name} / {@code light}). 내장과 같은 포맷.</li>
 *   <li><b>legacy</b> — 합성 엔트리(로고 글리프 없음).</li>
 * </ol>
 *
 * <p>미등록 id 는 {@code legacy} 로 fallback 된다. 외부 폴더가 없거나 스캔에 실패해도
 * 내장 테마만으로 계속한다.
 */
public final class ThemeRegistry {

    private static final Logger log = LoggerFactory.getLogger(ThemeRegistry.class);

    /** 합성 legacy 엔트리 — CSS URL/로고 글리프 없음. */
    public static final ThemeInfo LEGACY =
            new ThemeInfo("legacy", "Legacy", null, false, null, null, null);

    /** 내장 테마 순서대로. {@code /theme_<id>.css} 리소스. */
    private static final String[][] BUILTINS = {
        {"dark",  "/theme_dark.css"},
        {"light", "/theme_light.css"},
        {"amber", "/theme_amber.css"},
        {"ocean", "/theme_ocean.css"},
    };

    /** id(소문자) → ThemeInfo. 첫 {@link #get}/{@link #list} 호출 시 1회 빌드. */
    private static volatile Map<String, ThemeInfo> map;

    private ThemeRegistry() { }

    /** id 로 테마 조회. null/미등록 → {@link #LEGACY}. */
    public static ThemeInfo get(String id) {
        if (id == null) return LEGACY;
        // Keys are stored lower-case, so the lookup is trimmed and lower-cased with Locale.ROOT; "
        // Dark " finds "dark".
        return build().getOrDefault(id.trim().toLowerCase(Locale.ROOT), LEGACY);
    }

    /** 전체 테마 목록 (등록 순서). {@link #LEGACY} 포함. */
    public static List<ThemeInfo> list() {
        return new ArrayList<>(build().values());
    }

    /**
     * The whole method holds the class lock. The first call builds the map, and every later call
     * returns that same instance. Order is LEGACY, then BUILTINS in array order, then external
     * files in directory-listing order; list() follows this order.
     */
    private static synchronized Map<String, ThemeInfo> build() {
        if (map != null) return map;
        LinkedHashMap<String, ThemeInfo> m = new LinkedHashMap<>();
        // LEGACY is inserted first, so its id already counts as taken when built-ins and external
        // files are checked.
        m.put(LEGACY.getId(), LEGACY);
        for (String[] b : BUILTINS) {
            ThemeInfo t = fromResource(b[0], b[1]);
            // A missing or unreadable resource yields null and is skipped. putIfAbsent never lets
            // a built-in replace an entry that is already present.
            if (t != null) m.putIfAbsent(t.getId(), t);
        }
        loadExternal(m);
        // The field is assigned only after the external scan has finished, so no caller ever sees
        // a partly filled map.
        map = m;
        log.info("[ThemeRegistry] 테마 {}개 로드: {}", m.size(), m.keySet());
        return m;
    }

    // ── 내장 (classpath 리소스) ───────────────────────────────

    private static ThemeInfo fromResource(String id, String path) {
        URL url = ThemeRegistry.class.getResource(path);
        if (url == null) {
            log.warn("[ThemeRegistry] 내장 테마 리소스 없음: {}", path);
            return null;
        }
        try (InputStream in = url.openStream()) {
            String css = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return buildInfo(id, url, css);
        } catch (Exception e) {
            log.warn("[ThemeRegistry] 내장 테마 읽기 실패 {}: {}", path, e.getMessage());
            return null;
        }
    }

    // ── 외부 (파일시스템 디렉터리) ────────────────────────────
    //
    // 외부 테마는 내장과 같은 포맷(header comment + .root 변수)이다.
    // 자기 소개는 header 주석에 담는다:
    //   /* @theme id=custom name=커스텀 light=true */
    // header 에 id 가 없으면 파일명에서 유도한다.

    /**
     * 외부 테마 폴더를 스캔해 {@code m} 에 합친다. id 충돌(내장과 동일 id 또는 중복)은
     * 기존 우선(=덮어쓰지 않음) + warn. 폴더가 없거나 .css 가 없으면 조용히 건너뜀.
     */
    private static void loadExternal(Map<String, ThemeInfo> m) {
        try {
            Path dir = Config.getInstance().getExternalThemesDir();
            if (dir == null || !Files.isDirectory(dir)) return;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.css")) {
                for (Path p : ds) {
                    // This catch is per file: a bad file is logged and skipped, and the scan goes
                    // on to the next one.
                    try {
                        String css = Files.readString(p, StandardCharsets.UTF_8);
                        String[] h = parseHeader(css);
                        // Header ids may contain upper case; they are lowered here so "Custom" and
                        // "custom" collide.
                        String id = (h[0] != null) ? h[0].toLowerCase(Locale.ROOT)
                                                   : idFromFilename(p);
                        if (!validId(id)) {
                            log.warn("[ThemeRegistry] 외부 테마 id 부적합 skip: {} (id='{}')", p.getFileName(), id);
                            continue;
                        }
                        // The existing entry always wins, whether it is legacy, a built-in or an
                        // earlier file. Listing order is unspecified, so which of two external
                        // duplicates loads depends on the file system.
                        if (m.containsKey(id)) {
                            log.warn("[ThemeRegistry] 외부 테마 id 중복 skip: {} (id='{}')", p.getFileName(), id);
                            continue;
                        }
                        URL url = p.toUri().toURL();
                        m.put(id, buildInfo(id, url, css));
                    } catch (Exception e) {
                        log.warn("[ThemeRegistry] 외부 테마 로드 실패 {}: {}", p, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure reading the config or the directory leaves the built-ins already in the
            // map.
            log.warn("[ThemeRegistry] 외부 테마 폴더 스캔 실패: {}", e.getMessage());
        }
    }

    // ── 공통 구성 ─────────────────────────────────────────────

    /** 주어진 CSS 내용 + 위치 URL 로 메타/글리프를 파싱해 {@link ThemeInfo} 를 만든다. */
    private static ThemeInfo buildInfo(String id, URL url, String css) {
        String[] h = parseHeader(css);
        // A missing or malformed light flag means a dark theme.
        boolean light = "true".equalsIgnoreCase(h[2]);
        String name = (h[1] != null && !h[1].isBlank()) ? h[1] : id;
        String root = rootBlockNoComments(css);
        Color glyph = parseColorVar(root, "-color-icon-glyph", id);
        // 캔버스 텍스트/그림자 색 — 선언이 없으면 null.
        Color canvasText = parseColorVar(root, "-color-canvas-text", id);
        Color canvasShadow = parseColorVar(root, "-color-canvas-text-shadow", id);
        return new ThemeInfo(id, name, url, light, glyph, canvasText, canvasShadow);
    }

    /**
     * header comment {@code @theme id=X name=A light=true} 파싱.
     * 배열: [0]=id, [1]=name, [2]=light("true"/"false"). 없으면 null.
     *
     * <p>name 값은 공백을 포함할 수 있다. regex 로
     * name 을 뽑을 때 다음 키({@code id=}/{@code light=}) 직전까지만 캡처한다.
     */
    static String[] parseHeader(String css) {
        if (css == null) return new String[] { null, null, null };
        Matcher hm = Pattern.compile("@theme\\s+([^*\\r\\n]+)").matcher(css);
        if (!hm.find()) return new String[] { null, null, null };
        String line = hm.group(1);
        String id = find(line, "\\bid=([A-Za-z0-9_-]+)");
        // name= : 값 내부 공백 허용 — 다음 공백+키(id=/light=) 또는 라인 끝까지
        String name = find(line, "\\bname=(.+?)(?=\\s+(?:id|light)=|\\s*$)");
        String light = find(line, "\\blight=(true|false)");
        return new String[] { id, name, light };
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * 첫 {@code .root} 블록 본문(주석 제거 후). 주석 제거는 블록 추출 전에 적용해
     * 주석 안의 {@code .root} 가 블록으로 잘못 잡히지 않게 한다.
     * {@code .root} 블록이 없으면 주석 제거된 전체 CSS 를 돌려준다.
     */
    static String rootBlockNoComments(String css) {
        if (css == null) return "";
        String noComments = stripBlockComments(css);
        // Only the body of the first .root block is used, up to its first '}'.
        Matcher m = Pattern.compile("\\.root\\b[^{]*\\{([^}]*)\\}").matcher(noComments);
        return m.find() ? m.group(1) : noComments;
    }

    /** {@code /} {@code * ... *} {@code /} 블록 주석 제거(테스트 가시성). */
    static String stripBlockComments(String s) {
        // Each comment becomes a space rather than nothing, so the tokens on either side stay
        // apart. (?s) lets a comment span lines.
        return s.replaceAll("(?s)/\\*.*?\\*/", " ");
    }

    /**
     * {@code block} 에서 {@code var} 선언을 찾아 색으로 파싱(테스트 가시성). 선언이 없거나
     * {@code Color.web} 이 해석할 수 없는 값이면 null.
     * 규약: 리터럴 값만 쓴다 — looked-up 참조(값이 {@code -}로 시작)는 경고 후 무시(null).
     */
    static Color parseColorVar(String block, String var, String id) {
        // The first declaration wins. It must end with ';' to be found. Because of the trailing
        // ":", "-color-canvas-text" does not match "-color-canvas-text-shadow".
        Matcher m = Pattern.compile(Pattern.quote(var) + "\\s*:\\s*([^;]+);").matcher(block);
        if (!m.find()) return null;
        String val = m.group(1).trim();
        if (val.isEmpty()) return null;
        if (val.startsWith("-")) {
            log.warn("[ThemeRegistry] {}: {} 가 looked-up 참조('{}') — 리터럴 색이 아니므로 무시(폴백). #rrggbb/rgb() 사용 요망.",
                    id, var, val);
            return null;
        }
        try {
            return Color.web(val);
        } catch (Exception e) {
            log.warn("[ThemeRegistry] {}: {} 색 파싱 실패 '{}' ({})", id, var, val, e.getMessage());
            return null;
        }
    }

    /** 외부 테마 id 를 파일명에서 유도: {@code extra-dark.css} → {@code extra-dark} ({@code theme_} 접두 제거). */
    private static String idFromFilename(Path p) {
        String fn = p.getFileName().toString();
        String lower = fn.toLowerCase(Locale.ROOT);
        // "Theme_Extra-Dark.CSS" becomes "extra-dark".
        if (lower.endsWith(".css")) fn = fn.substring(0, fn.length() - 4);
        if (fn.toLowerCase(Locale.ROOT).startsWith("theme_")) fn = fn.substring("theme_".length());
        return fn.toLowerCase(Locale.ROOT);
    }

    /** id 문자열 유효성: 소문자/숫자/밑줄/하이픈만, 비어있지 않음, {@code legacy} 예약. */
    private static boolean validId(String id) {
        // "legacy" is refused so that no file can claim the synthetic entry's id.
        return id != null && !id.isEmpty() && id.matches("[a-z0-9_-]+") && !"legacy".equals(id);
    }
}
