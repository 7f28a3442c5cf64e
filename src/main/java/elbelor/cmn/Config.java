/*
 * Holds the program's settings as a tree of named nodes parsed from config.json in the working
 * directory, addressed by slash-separated paths under one lock. Typed getters parse the string
 * values and fall back to the caller's default, while registered schema entries supply defaults,
 * types and layers. ConfigStage is consulted on every read, so server or user layer values can
 * override local ones. Writes change only memory until Save or SaveAsync serializes the tree,
 * replaces the file through a temp file and records its hash. A shutdown hook drains any queued
 * async save. ServerConfigSync and loadUserConfig fill the server and user layers, and the editor
 * methods merge stored items with the schema.
 */
package elbelor.cmn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elbelor.cmn.config.ConfigDicom;
import elbelor.cmn.config.ConfigLayer;
import elbelor.cmn.config.ConfigOCR;
import elbelor.cmn.config.ConfigSecurity;
import elbelor.cmn.config.ConfigServer;
import elbelor.cmn.config.ConfigUI;
import elbelor.cmn.config.ConfigVersion;
import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 프로그램 설정 (작업 폴더의 config.json).
 *
 * <p>키는 슬래시 경로("mView/ocr/type")이고 JSON 트리에 저장된다. 값은 모두 문자열이다.
 * 읽기 값은 server 레이어 → user 레이어 → 로컬 값(없으면 등록 기본값) 순으로 정해진다.</p>
 */
public class Config {
    private static final Logger log = LoggerFactory.getLogger(Config.class);

    public static final String CONFIG_FILE_NAME = "config.json";
    /**
     * Resolved next to config.json and passed to ServerConfigSync as its cache file.
     */
    public static final String SERVER_CACHE_FILE_NAME = "serverconfig.cache.json";
    public static final String NOT_FOUND = "_NOT_FOUND_";
    /**
     * Marker for a default that counts as absent: getStringDefault maps it to null, and
     * isCustomizedItem treats any value as customized against it.
     */
    public static final String NO_VALUE = "_NO_VALUE_";

    /** 트리 JSON 에서 값/기본값/설명을 담는 예약 멤버. */
    private static final String M_VALUE = "_value";
    private static final String M_DEFVALUE = "_defvalue";
    private static final String M_DESCRIPTION = "_description";

    /** 키 이름이 정해지지 않고 실행 중에 만들어지는 네임스페이스. */
    private static final String[] DYNAMIC_NAMESPACES = {
        "common/shortcut/", "mView/window/", "mView/search/instance", "mView/qrscp/", "mView/overlay/preset/"
    };

    private static volatile Config instance;

    /**
     * Double-checked locking on the volatile field. The first caller builds the instance for
     * config.json in user.dir, which loads the file, and registers a hook that waits for queued
     * async saves at exit.
     */
    public static Config getInstance() {
        Config c = instance;
        if (c == null) {
            synchronized (Config.class) {
                c = instance;
                if (c == null) {
                    c = new Config(Paths.get(System.getProperty("user.dir"), CONFIG_FILE_NAME));
                    instance = c;
                    Runtime.getRuntime().addShutdownHook(new Thread(c::flushPendingSave, "config-save-flush"));
                }
            }
        }
        return c;
    }

    // ── 값 종류 ──────────────────────────────────────────────────────────

    public enum ConfigItemType {
        typeString, typeBoolean, typeInt, typeDouble, typeJson, typeColor, typeFont, typeUnknown
    }

    /** 설정 값의 출처. */
    public enum ValueSource {
        SERVER, USER, LOCAL, DEFAULT
    }

    /** 검색 기간 (오늘 기준). */
    public enum StudyDatePeriod {
        ALL("All", 0, 0),
        TODAY("Today", 0, 0),
        /**
         * Days count back from today, so DAYS_3 subtracts 2 and covers today plus the two days
         * before; WEEK_1 likewise subtracts 6.
         */
        DAYS_3("3 Days", 2, 0),
        WEEK_1("1 Week", 6, 0),
        /**
         * Month periods subtract whole months. ALL and TODAY both have zero offsets, but ALL
         * returns no start date.
         */
        MONTH_1("1 Month", 0, 1),
        MONTH_3("3 Months", 0, 3),
        MONTH_6("6 Months", 0, 6),
        YEAR_1("1 Year", 0, 12);

        private final String displayName;
        private final int days;
        private final int months;

        StudyDatePeriod(String displayName, int days, int months) {
            this.displayName = displayName;
            this.days = days;
            this.months = months;
        }

        public String getDisplayName() {
            return displayName;
        }

        /** 시작 날짜. ALL 은 null. */
        public LocalDate calculateFromDate() {
            if (this == ALL) return null;
            // Months are subtracted first, then days; for TODAY both are zero and the start is
            // today.
            return LocalDate.now().minusMonths(months).minusDays(days);
        }

        /** 표시명 또는 상수명으로 찾는다. 모르는 값/null 은 ALL. */
        public static StudyDatePeriod fromString(String s) {
            if (s == null) return ALL;
            String t = s.trim();
            for (StudyDatePeriod p : values()) {
                // Matches either the label or the constant name, ignoring case after trimming, so
                // "1 week" and "week_1" both give WEEK_1.
                if (p.displayName.equalsIgnoreCase(t) || p.name().equalsIgnoreCase(t)) return p;
            }
            return ALL;
        }
    }

    /** 설정 항목 하나(트리의 단말). */
    public static class ConfigItem {
        /**
         * Strings as stored. defvalue and description stay null when neither the file nor the
         * caller gives them, and writeNode relies on that to write a bare value.
         */
        public String value;
        public String defvalue;
        public String description;
        /**
         * Items read from the file keep string/LOCAL; only schemaItem and applySchema set the
         * registered type and layer.
         */
        ConfigItemType type = ConfigItemType.typeString;
        ConfigLayer layer = ConfigLayer.LOCAL;

        public ConfigItem() {
        }

        ConfigItem(String value, String defvalue, String description, ConfigItemType type, ConfigLayer layer) {
            this.value = value;
            this.defvalue = defvalue;
            this.description = description;
            this.type = type;
            this.layer = layer;
        }

        public ConfigLayer getLayer() {
            return layer;
        }

        public ConfigItemType getType() {
            return type;
        }

        /**
         * A field-by-field copy, so editor snapshots and findItem results can be changed without
         * touching the tree.
         */
        ConfigItem copy() {
            return new ConfigItem(value, defvalue, description, type, layer);
        }
    }

    /** 등록 스키마 한 줄. */
    record Schema(String defvalue, ConfigItemType type, ConfigLayer layer, String description) {}

    /** 트리 노드. 값(item)과 자식을 함께 가질 수 있다. */
    private static final class Node {
        /**
         * LinkedHashMap keeps file order, so a save writes members in the order they were read or
         * first set.
         */
        final LinkedHashMap<String, Node> children = new LinkedHashMap<>();
        /**
         * Null for a node that only serves as a parent.
         */
        ConfigItem item;
    }

    // ── 필드 ─────────────────────────────────────────────────────────────

    private final Path configPath;
    /**
     * Guards root and every node under it. All tree reads and writes hold it, while the file I/O
     * in load and Save runs outside it.
     */
    private final Object lock = new Object();
    /**
     * load replaces it as a whole rather than editing it, so readers never see a half-parsed tree.
     */
    private Node root = new Node();

    private final ConfigVersion version = new ConfigVersion();
    /**
     * These helpers receive this before load() runs, so during their construction the tree is
     * still the empty root.
     */
    private final ConfigServer server = new ConfigServer(this);
    private final ConfigDicom dicom = new ConfigDicom(this);
    private final ConfigUI ui = new ConfigUI(this);
    private final ConfigOCR ocr = new ConfigOCR(this);
    private final ConfigSecurity security = new ConfigSecurity(this);

    private final ConfigStage configStage = new ConfigStage();
    private final ServerConfigSync serverConfigSync;

    /**
     * A single daemon thread, so async saves run one at a time, in order, and never hold the JVM
     * open.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "config-save");
        t.setDaemon(true);
        return t;
    });
    /**
     * True from the moment a save task is queued until that task starts; this lets SaveAsync merge
     * a burst of calls into one write.
     */
    private final AtomicBoolean savePending = new AtomicBoolean(false);

    Config(Path configPath) {
        this.configPath = configPath;
        // Each fetch builds a new RemoteConfigClient, so it uses the server URL current at that
        // moment; the cache path sits beside config.json.
        this.serverConfigSync = new ServerConfigSync(configStage, new AtomicLong(),
                () -> newRemoteConfigClient().fetchServerConfig(),
                () -> configPath.resolveSibling(SERVER_CACHE_FILE_NAME),
                LocalDateTime::now);
        // Runs last, after every field above has been initialized.
        load();
    }

    // ── 읽기/쓰기 ────────────────────────────────────────────────────────

    private void load() {
        // A missing file leaves the empty root, so every read falls back to defaults.
        if (!Files.exists(configPath)) {
            log.info("[Config] {} 없음 — 기본값 사용", configPath);
            return;
        }
        try {
            String content = Files.readString(configPath, StandardCharsets.UTF_8);
            // The hash is checked on the raw text, including any byte order mark, and a mismatch
            // is only logged.
            checkHash(content);
            if (!content.isEmpty() && content.charAt(0) == '\ufeff') content = content.substring(1);
            // Parsed into a fresh tree that is swapped in under the lock only on success; a blank
            // file gives an empty tree.
            Node r = new Node();
            if (!content.isBlank()) {
                // A top-level array or primitive throws here and is handled by the catch below.
                readNode(r, JsonParser.parseString(content).getAsJsonObject());
            }
            synchronized (lock) {
                root = r;
            }
            log.info("[Config] {} 로드", configPath);
        } catch (IOException | RuntimeException e) {
            log.error("[Config] {} 읽기 실패 — 기본값 사용: {}", configPath, e.getMessage());
        }
    }

    private void checkHash(String content) {
        String stored = version.readHash();
        // An empty stored hash means none was recorded, and the check is skipped; the comparison
        // ignores case.
        if (!stored.isEmpty() && !stored.equalsIgnoreCase(version.makeHash(content))) {
            log.warn("[Config] config.json 해시가 HCS 파일의 값과 다름 (외부에서 수정됨)");
        }
    }

    /**
     * Rebuilds the tree from JSON. The reserved members fill node.item, and every other member
     * becomes a child, recursing into objects. For {"a":{"_value":"1","b":"2"}}, node a gets value
     * 1 and a leaf child b with value 2.
     */
    private static void readNode(Node node, JsonObject obj) {
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            String name = e.getKey();
            JsonElement v = e.getValue();
            // JSON nulls are dropped, so a key written as null disappears on the next save.
            if (v == null || v.isJsonNull()) continue;
            if (M_VALUE.equals(name) || M_DEFVALUE.equals(name) || M_DESCRIPTION.equals(name)) {
                if (node.item == null) node.item = new ConfigItem();
                // A reserved member that is not a primitive keeps its JSON text.
                String s = v.isJsonPrimitive() ? v.getAsString() : v.toString();
                if (M_VALUE.equals(name)) node.item.value = s;
                else if (M_DEFVALUE.equals(name)) node.item.defvalue = s;
                else node.item.description = s;
                continue;
            }
            Node child = new Node();
            if (v.isJsonObject()) {
                readNode(child, v.getAsJsonObject());
            } else {
                child.item = new ConfigItem();
                child.item.value = v.isJsonPrimitive() ? v.getAsString() : v.toString();
            }
            node.children.put(name, child);
        }
    }

    /**
     * Inverse of readNode. A childless node holding only a value becomes a bare string; anything
     * else becomes an object with the reserved members first and children after. A value with a
     * default therefore round-trips as {"_value":…,"_defvalue":…}, and numbers or booleans from
     * the file come back as strings.
     */
    private static JsonElement writeNode(Node node) {
        ConfigItem it = node.item;
        boolean plain = it != null && it.defvalue == null && it.description == null;
        if (node.children.isEmpty() && plain && it.value != null) {
            return new com.google.gson.JsonPrimitive(it.value);
        }
        JsonObject obj = new JsonObject();
        if (it != null) {
            if (it.value != null) obj.addProperty(M_VALUE, it.value);
            if (it.defvalue != null) obj.addProperty(M_DEFVALUE, it.defvalue);
            if (it.description != null) obj.addProperty(M_DESCRIPTION, it.description);
        }
        for (Map.Entry<String, Node> e : node.children.entrySet()) {
            obj.add(e.getKey(), writeNode(e.getValue()));
        }
        return obj;
    }

    /**
     * Trims whitespace and outer slashes: " /mView/ocr/ " gives [mView, ocr], and "" or "/" gives
     * no segments.
     */
    private static String[] split(String path) {
        String p = path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    /** lock 안에서 호출. */
    private Node findNode(String path) {
        if (path == null) return null;
        Node n = root;
        for (String seg : split(path)) {
            n = n.children.get(seg);
            if (n == null) return null;
        }
        return n;
    }

    /** 저장된 로컬 값(없으면 null). */
    private String localValue(String key) {
        synchronized (lock) {
            Node n = findNode(key);
            return (n == null || n.item == null) ? null : n.item.value;
        }
    }

    /** 로컬 값, 없으면 등록 기본값. 미등록 키는 null. */
    public String getString(String key) {
        if (key == null) return null;
        // An unregistered key passes null as the fallback, so the result is null when nothing is
        // stored.
        Schema s = SCHEMA.get(key);
        return getString(key, s != null ? s.defvalue() : null);
    }

    /** server → user → 로컬 값, 없으면 def (호출자 기본값). */
    public String getString(String key, String def) {
        if (key == null) return def;
        String v = localValue(key);
        // The local value, or def when nothing is stored, goes to configStage.resolve as the
        // fallback.
        return configStage.resolve(key, v != null ? v : def);
    }

    /** 등록 기본값(없으면 파일에 기록된 기본값, 그것도 없으면 null). */
    public String getStringDefault(String key) {
        Schema s = key == null ? null : SCHEMA.get(key);
        // A schema default wins over any _defvalue in the file; only unregistered keys read the
        // file's default.
        if (s != null) return s.defvalue();
        synchronized (lock) {
            Node n = findNode(key);
            String d = (n == null || n.item == null) ? null : n.item.defvalue;
            return NO_VALUE.equals(d) ? null : d;
        }
    }

    /** server → user → 로컬(없으면 def) 값. */
    public String getEffectiveString(String path, String def) {
        // Follows the same steps as getString(key, def).
        if (path == null) return def;
        String v = localValue(path);
        return configStage.resolve(path, v != null ? v : def);
    }

    public boolean setString(String key, String value) {
        return setString(key, value, null, null);
    }

    public boolean setString(String key, String value, String defvalue) {
        return setString(key, value, defvalue, null);
    }

    public boolean setString(String key, String value, String defvalue, String description) {
        // Rejects null and paths with no segments, such as "/", by returning false; any other path
        // succeeds.
        if (key == null || split(key).length == 0) return false;
        synchronized (lock) {
            Node n = root;
            for (String seg : split(key)) {
                // Creates missing parents, so setString("a/b/c", v) on an empty tree adds nodes a,
                // b and c.
                n = n.children.computeIfAbsent(seg, k -> new Node());
            }
            if (n.item == null) n.item = new ConfigItem();
            // value is always replaced, even with null; defvalue and description change only when
            // they are given.
            n.item.value = value;
            if (defvalue != null) n.item.defvalue = defvalue;
            if (description != null) n.item.description = description;
        }
        // A USER-layer value held for this key would shadow the local write.
        if (value != null && configStage.isUserControlled(key)) {
            configStage.setUserValue(key, value);
        }
        // Only memory changes here; Save or SaveAsync must follow for the value to reach
        // config.json.
        return true;
    }

    public boolean getBoolean(String key, boolean def) {
        // Reads through getString(key, null), so a registered schema default is ignored and def
        // applies instead. " TRUE " and "1" give true, while "yes" gives def.
        String v = getString(key, null);
        if (v == null || v.isBlank()) return def;
        String t = v.trim();
        if (t.equalsIgnoreCase("true") || t.equals("1")) return true;
        if (t.equalsIgnoreCase("false") || t.equals("0")) return false;
        return def;
    }

    public boolean setBoolean(String key, boolean value) {
        return setString(key, Boolean.toString(value));
    }

    public int getInt(String key, int def) {
        // Also bypasses the schema default. "12" gives 12. "12.7" fails integer parsing and
        // becomes 12 through the double cast, which also clamps "3000000000" to Integer.MAX_VALUE.
        // "abc" gives def.
        String v = getString(key, null);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public boolean setInt(String key, int value) {
        return setString(key, Integer.toString(value));
    }

    public double getDouble(String key, double def) {
        String v = getString(key, null);
        if (v == null) return def;
        try {
            // Accepts anything Double.parseDouble does after trimming, including "NaN" and
            // "Infinity"; anything else gives def.
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean setDouble(String key, double value) {
        return setString(key, Double.toString(value));
    }

    /** "family,weight,posture,size". 값이 없거나 틀리면 null. */
    public Font getFont(String key) {
        // Needs exactly four comma-separated parts and a non-blank family, e.g.
        // "Arial,BOLD,ITALIC,12.0". A size of 0, a negative size or NaN fails !(size > 0) and
        // returns null. An unrecognized weight or posture falls back to NORMAL or REGULAR.
        String v = getString(key, null);
        if (v == null) return null;
        String[] p = v.split(",");
        if (p.length != 4 || p[0].isBlank()) return null;
        try {
            double size = Double.parseDouble(p[3].trim());
            if (!(size > 0)) return null;
            FontWeight w = FontWeight.findByName(p[1].trim());
            FontPosture ps = FontPosture.findByName(p[2].trim());
            return Font.font(p[0].trim(), w != null ? w : FontWeight.NORMAL, ps != null ? ps : FontPosture.REGULAR, size);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Weight and posture are recovered from the font's style name. "Bold Italic" yields BOLD and
     * ITALIC and is stored as family,BOLD,ITALIC,size. A style with no known words stores
     * NORMAL,REGULAR. The size is written as a double, e.g. 12.0, which getFont parses back.
     */
    public boolean setFont(String key, Font font) {
        if (font == null) return false;
        FontWeight w = FontWeight.NORMAL;
        FontPosture ps = FontPosture.REGULAR;
        // The style name lists the face, e.g. "Bold Italic".
        for (String word : (font.getStyle() == null ? "" : font.getStyle()).split("\\s+")) {
            FontWeight fw = FontWeight.findByName(word);
            if (fw != null) w = fw;
            if (word.equalsIgnoreCase("italic") || word.equalsIgnoreCase("oblique")) ps = FontPosture.ITALIC;
        }
        return setString(key, font.getFamily() + "," + w.name() + "," + ps.name() + "," + font.getSize());
    }

    /** "r,g,b,a" (각 0..1). */
    public Color getColor(String key, Color def) {
        // Requires exactly four parts. A bad number throws NumberFormatException and an
        // out-of-range component throws from the Color constructor; both are
        // IllegalArgumentException, so "1,0,0" and "2,0,0,1" both give def.
        String v = getString(key, null);
        if (v == null) return def;
        String[] p = v.split(",");
        if (p.length != 4) return def;
        try {
            return new Color(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()),
                    Double.parseDouble(p[2].trim()), Double.parseDouble(p[3].trim()));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    public boolean setColor(String key, Color color) {
        if (color == null) return false;
        // Writes doubles, e.g. opaque red as "1.0,0.0,0.0,1.0", which getColor reads back.
        return setString(key, color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getOpacity());
    }

    /** 경로 아래 서브트리를 지운다. */
    public boolean deleteConfig(String path) {
        // Walks to the parent of the last segment and removes that child with its whole subtree.
        // Returns false for null, an empty path, a missing parent or a missing child. Only the
        // local tree changes, and nothing is saved.
        if (path == null) return false;
        String[] segs = split(path);
        if (segs.length == 0) return false;
        synchronized (lock) {
            Node parent = root;
            for (int i = 0; i < segs.length - 1; i++) {
                parent = parent.children.get(segs[i]);
                if (parent == null) return false;
            }
            return parent.children.remove(segs[segs.length - 1]) != null;
        }
    }

    /** 자식 이름 목록. 노드가 없으면 null. */
    public List<String> getChildrenKey(String path) {
        synchronized (lock) {
            Node n = findNode(path);
            // Returns a copy of the names in stored order, so callers may change it; a null path
            // also yields null, and an empty path lists the top level.
            return n == null ? null : new ArrayList<>(n.children.keySet());
        }
    }

    // ── 저장 ─────────────────────────────────────────────────────────────

    /** 동기 저장. path 가 null 이면 config.json. */
    public boolean Save(String path) {
        String content;
        // Serializes while holding the lock so the snapshot is consistent, then writes the file
        // outside it.
        synchronized (lock) {
            // Pretty-printed with HTML escaping off, so characters such as '=' and '<' stay
            // literal in the file instead of becoming unicode escapes.
            content = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(writeNode(root));
        }
        String target = path != null ? path : configPath.toString();
        try {
            writeFileAtomically(target, content);
            // Only a save of the main file updates the stored hash. Saving to another path leaves
            // it alone, so load compares config.json against its own last save.
            if (path == null) version.writeHash(version.makeHash(content));
            return true;
        } catch (IOException e) {
            log.error("[Config] 저장 실패: {} — {}", target, e.getMessage());
            return false;
        }
    }

    /** 백그라운드 저장. 몰린 요청은 한 번에 저장한다. */
    public void SaveAsync() {
        // Only the call that flips the flag queues a task. The task clears the flag before saving,
        // so a change made while a save is running queues one more save instead of being lost.
        if (savePending.compareAndSet(false, true)) {
            try {
                saveExecutor.execute(() -> {
                    savePending.set(false);
                    Save(null);
                });
            } catch (RejectedExecutionException e) {
                // Shutting down: save on the calling thread.
                savePending.set(false);
                Save(null);
            }
        }
    }

    /** 종료 시 남은 SaveAsync 를 마친다. */
    void flushPendingSave() {
        // shutdown still runs a save that is already queued; the wait is capped at 3 seconds.
        // After that, SaveAsync is rejected and saves on the calling thread.
        saveExecutor.shutdown();
        try {
            saveExecutor.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 임시 파일에 쓴 뒤 이름을 바꾼다. */
    public static void writeFileAtomically(String path, String content) throws IOException {
        // Made absolute so that getParent yields the directory for the temp file.
        Path target = Paths.get(path).toAbsolutePath();
        Path dir = target.getParent();
        if (dir != null) Files.createDirectories(dir);
        // The temp file is placed in the target's own directory and named after it, so the rename
        // stays on one file system.
        Path tmp = Files.createTempFile(dir, target.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            try {
                // Uses an atomic replace where the file system supports it; otherwise falls back
                // to a plain replacing move.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(tmp);
        }
    }

    // ── 하위 설정 ────────────────────────────────────────────────────────

    public ConfigServer server() {
        return server;
    }

    public ConfigDicom dicom() {
        return dicom;
    }

    public ConfigUI ui() {
        return ui;
    }

    public ConfigOCR ocr() {
        return ocr;
    }

    public String getSecurePassword(String key) {
        return security.getSecurePassword(key);
    }

    /** 앞뒤 공백과 끝의 '/' 를 뗀다 (호출자가 "/path" 를 붙인다). */
    public String convertUrl(String url) {
        // " base// " becomes "base", and null becomes an empty string.
        if (url == null) return "";
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * These six methods delegate to ConfigOCR.
     */
    public Rectangle2D getOCRAreaPatinetID() {
        return ocr.getAreaPatientID();
    }

    public Rectangle2D getOCRAreaPatinetDOB() {
        return ocr.getAreaPatientDOB();
    }

    public Rectangle2D getOCRAreaBodypart() {
        return ocr.getAreaBodypart();
    }

    public boolean setOCRAreaPatinetID(Rectangle2D rc) {
        return ocr.setAreaPatientID(rc);
    }

    public boolean setOCRAreaPatinetDOB(Rectangle2D rc) {
        return ocr.setAreaPatientDOB(rc);
    }

    public boolean setOCRAreaBodypart(Rectangle2D rc) {
        return ocr.setAreaBodypart(rc);
    }

    // ── 버전 (ConfigVersion) ─────────────────────────────────────────────

    public String getVersion() {
        return version.getVersion();
    }

    public String getVersionPatch() {
        return version.getVersionPatch();
    }

    public String getMajorVersion() {
        return version.getMajorVersion();
    }

    public String getBuildDate() {
        return version.getBuildDate();
    }

    public String getBuildDateString() {
        return version.getBuildDateString();
    }

    public String getBuildDateString(String fmt) {
        return version.getBuildDateString(fmt);
    }

    public String getInstallDateString() {
        return version.getInstallDateString();
    }

    /** 설치일 + 730일 (사용 기한). */
    public LocalDateTime getInstallValidDate() {
        return version.getInstallValidDate();
    }

    public String getInstallValidDateString() {
        return version.getInstallValidDateString();
    }

    public String getProductName() {
        // getString(key) applies the registered default when the key is unset.
        return getString("app/productName");
    }

    public String getLogLevel() {
        return getString("common/logging/level");
    }

    /** 외부 테마 폴더 (작업 폴더의 themes). 없으면 null. */
    public Path getExternalThemesDir() {
        // The themes folder beside config.json, checked again on each call.
        Path p = configPath.toAbsolutePath().resolveSibling("themes");
        return Files.isDirectory(p) ? p : null;
    }

    // ── 서버 설정 레이어 ─────────────────────────────────────────────────

    private RemoteConfigClient newRemoteConfigClient() {
        // Builds a fresh client on each call with the current login report URL; the second
        // argument is passed as null.
        return new RemoteConfigClient(server.getLoginReportUrl(), null);
    }

    public ConfigStage getConfigStage() {
        return configStage;
    }

    public ServerConfigSync getServerConfigSync() {
        return serverConfigSync;
    }

    public ServerConfigState getServerConfigState() {
        return serverConfigSync.state();
    }

    /**
     * 기동 시 중앙 설정 서버 값을 받아 server 레이어에 적용한다. 실패하면 캐시 파일을 적용한다.
     *
     * @return 서버 응답을 적용했으면 true
     */
    public boolean loadServerConfig() {
        // With no address, or in no-server mode, only the sync state is marked and nothing is
        // fetched. Otherwise a failed fetch falls back to the cached copy. The method returns
        // false in every case except a successful fetch.
        String base = getString("common/server/Login_Report/connect");
        if (base == null || base.isBlank() || Global.getInstance().isNoServer()) {
            serverConfigSync.onNoServerAddress();
            return false;
        }
        serverConfigSync.setServerAvailable();
        if (serverConfigSync.fetchAndApply()) return true;
        serverConfigSync.applyCache();
        return false;
    }

    /** 로그인 후 사용자 설정을 받아 user 레이어에 적용한다. */
    public boolean loadUserConfig(String sessionId) {
        // A blank or null session id returns false without a fetch.
        if (sessionId == null || sessionId.isBlank()) return false;
        Map<String, String> items = newRemoteConfigClient().fetchUserConfig(sessionId);
        // A null fetch result is still passed to applyUserConfig, and the method then returns
        // false.
        configStage.applyUserConfig(items);
        return items != null;
    }

    /** 서버 설정 조회가 실패한 상태인지. */
    public boolean isServerConfigLoadFailed() {
        return getServerConfigState().isFetchFailed();
    }

    // ── 편집기 모델 ──────────────────────────────────────────────────────

    /** 저장된 모든 단말 + 등록 키 → 항목 사본. */
    public Map<String, ConfigItem> snapshotEntryItems() {
        // TreeMap sorts the paths alphabetically. Stored items are copied under the lock,
        // including items on nodes that also have children. Each schema key is then either added
        // with a null value or overlaid with the schema default, type and layer.
        Map<String, ConfigItem> out = new TreeMap<>();
        synchronized (lock) {
            collect(root, "", out);
        }
        for (Map.Entry<String, Schema> e : SCHEMA.entrySet()) {
            ConfigItem it = out.get(e.getKey());
            if (it == null) {
                out.put(e.getKey(), schemaItem(null, e.getValue()));
            } else {
                applySchema(it, e.getValue());
            }
        }
        return out;
    }

    private static void collect(Node n, String prefix, Map<String, ConfigItem> out) {
        for (Map.Entry<String, Node> e : n.children.entrySet()) {
            // Paths are rebuilt without a leading slash, matching the form of the schema keys.
            String path = prefix.isEmpty() ? e.getKey() : prefix + "/" + e.getKey();
            Node c = e.getValue();
            if (c.item != null) out.put(path, c.item.copy());
            collect(c, path, out);
        }
    }

    private static ConfigItem schemaItem(String value, Schema s) {
        return new ConfigItem(value, s.defvalue(), s.description(), s.type(), s.layer());
    }

    /**
     * The schema default, type and layer replace the stored ones, but a description already
     * present is kept.
     */
    private static void applySchema(ConfigItem it, Schema s) {
        it.defvalue = s.defvalue();
        if (it.description == null) it.description = s.description();
        it.type = s.type();
        it.layer = s.layer();
    }

    /** 저장된 항목 또는 등록 키의 항목. 둘 다 아니면 null. */
    public ConfigItem findItem(String key) {
        // Performs the same merge as snapshotEntryItems for one key, always on a copy.
        if (key == null) return null;
        ConfigItem it;
        synchronized (lock) {
            Node n = findNode(key);
            it = (n == null || n.item == null) ? null : n.item.copy();
        }
        Schema s = SCHEMA.get(key);
        if (s == null) return it;
        if (it == null) return schemaItem(null, s);
        applySchema(it, s);
        return it;
    }

    public boolean isRegisteredSchemaKey(String path) {
        return path != null && SCHEMA.containsKey(path);
    }

    public boolean hasRegisteredDescendant(String path) {
        if (path == null) return false;
        // A trailing slash is added, so "mView/ui" matches "mView/ui/hidpiScale" but not
        // "mView/uiX". Every schema key is scanned.
        String prefix = path.endsWith("/") ? path : path + "/";
        for (String k : SCHEMA.keySet()) {
            if (k.startsWith(prefix)) return true;
        }
        return false;
    }

    public boolean isUnderDynamicNamespace(String path) {
        if (path == null) return false;
        for (String ns : DYNAMIC_NAMESPACES) {
            // A plain prefix test, e.g. "mView/window/main/x" is under "mView/window/".
            if (path.startsWith(ns)) return true;
        }
        return false;
    }

    public ConfigKeyMeta getKeyMeta(String path) {
        // Null or unknown paths fall back to ConfigKeyMeta.NONE.
        return path == null ? ConfigKeyMeta.NONE : ConfigKeyMetaRegistry.METAS.getOrDefault(path, ConfigKeyMeta.NONE);
    }

    /** 표시용 기본값. 기본값은 평문으로 등록되므로 그대로 돌려준다 (비밀 키는 ConfigEntryView 가 가린다). */
    public String decodeDefaultForDisplay(String path, String def) {
        return def;
    }

    /** 값이 기본값과 다르게 기록된 항목인지. */
    public static boolean isCustomizedItem(ConfigItem item) {
        // No value means not customized. With no default, or the NO_VALUE marker, any value
        // counts. Otherwise strings are compared exactly, so "1" against a default of "1.0" counts
        // as customized.
        if (item == null || item.value == null) return false;
        if (item.defvalue == null || NO_VALUE.equals(item.defvalue)) return true;
        return !item.value.equals(item.defvalue);
    }

    /** 로그/화면에 값을 가릴 비밀 키 (마지막 경로가 password 로 끝나거나 보안 키). */
    public static boolean isDumpMaskedKey(String key) {
        if (key == null) return false;
        // Tests the last segment in lower case, so "x/db/UserPassword" is masked; the "security/"
        // prefix test is case-sensitive.
        String name = key.substring(key.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return name.endsWith("password") || key.startsWith("security/");
    }

    // ── 등록 스키마 (기본값) ─────────────────────────────────────────────

    static final Map<String, Schema> SCHEMA = new LinkedHashMap<>();

    /**
     * Fills SCHEMA, which is declared above the static block so that its initializer runs first. A
     * repeated key replaces the earlier entry but keeps its original position.
     */
    private static void reg(String key, ConfigItemType type, ConfigLayer layer, String def, String description) {
        SCHEMA.put(key, new Schema(def, type, layer, description));
    }

    private static void reg(String key, ConfigItemType type, ConfigLayer layer, String def) {
        reg(key, type, layer, def, null);
    }

    static {
        // Short aliases used only by the registrations below.
        final ConfigItemType S = ConfigItemType.typeString, B = ConfigItemType.typeBoolean,
                I = ConfigItemType.typeInt, D = ConfigItemType.typeDouble, J = ConfigItemType.typeJson;
        final ConfigLayer SV = ConfigLayer.SERVER, US = ConfigLayer.USER, LO = ConfigLayer.LOCAL;

        reg("app/language", S, US, "en", "UI language");
        reg("app/productName", S, LO, "MP VIEW", "Product name");
        reg("common/logging/level", S, LO, "INFO", "Log level");
        reg("common/application/mode", S, LO, "normal", "Application mode");
        reg("common/certification/type", S, SV, "none", "Digital certification type");
        reg("common/passwordRegex", S, SV, "", "Password rules (comma separated)");
        reg("security/aes_iv_key", S, LO, "", "AES IV key");

        // Registered as LOCAL; loadServerConfig reads this key before any server values have been
        // applied.
        reg("common/server/Login_Report/connect", S, LO, "http://192.168.0.202:7393", "Login/Report server");
        reg("common/server/AI/connect", S, SV, "http://192.168.10.227:3000", "AI server");
        reg("common/server/WEB/connect", S, SV, "http://192.168.10.227:5173", "Web server");
        reg("common/server/PACS/connect", S, SV, "http://192.168.10.227:13486", "PACS server");
        reg("common/server/PACS/aetitle", S, SV, "MVIEW", "PACS AE title");
        reg("common/server/PACS/protocol", S, SV, "C-Get", "PACS retrieve protocol");
        reg("common/server/OCR/paddle/connect", S, SV, "http://192.168.10.227:8001", "Paddle OCR server");
        reg("common/server/OCR/paddletest/connect", S, SV, "http://192.168.10.227:8001", "Paddle OCR test server");
        reg("common/server/OCR/easy/connect", S, SV, "http://192.168.10.227:8002", "Easy OCR server");

        reg("common/dicom/type/modality", S, SV, "All,US,MG,CT,MR,OT", "Modality list");
        reg("common/dicom/type/bodypart", S, SV,
                "All,breast=breast|mammography|,abdomen=abdomen|liver|,thyroid=thyroid|neck|,chest=chest|흉부|,neck=thyroid|neck|,head",
                "Body part list");

        reg("mView/ocr/capture/pid/targetprocess", S, LO, "", "OCR capture target process");
        reg("mView/ocr/capture/pid/targetprogram", S, LO, "", "OCR capture target program");
        reg("mView/search/fromto", S, US, "", "Search period");
        reg("mView/overlay/save", J, US, "", "Overlay layout");
        reg("mView/qrservice/localaet", S, LO, "MP_VCAD", "Local AE title");
        reg("mView/qrservice/localport", I, LO, "13485", "Local QR port");
        // The same key as MViewMain.HIDPI_KEY, read before JavaFX starts.
        reg("mView/ui/hidpiScale", D, LO, "1.0", "HiDPI scale (0 = off)");
        reg("common/ui/alertNormalWaitSec", I, US, "5", "Alert wait (sec)");
        reg("common/login/usertimeout", I, SV, "0", "Idle logout (min, 0 = off)");
        // MViewMain passes its own default of 60 to getInt, so this default appears only through
        // getString(key), getStringDefault and the editor.
        reg("common/login/checksessiontime", I, SV, "60", "Session check interval (sec)");
        reg("mView/iviewserver/db/socketTimeout", I, LO, "15", "iView DB socket timeout (sec)");
        reg("mView/ocr/watch/interval", I, LO, "2000", "OCR watch interval (ms)");
        reg("mView/stackanimation/speed", I, US, "20", "Stack animation speed (ms)");
        reg("mView/ui/font/mainSize", D, US, "0", "Main font size (0 = default)");
        reg("mView/ui/font/dialogSize", D, US, "0", "Dialog font size (0 = default)");
        reg("mView/ui/theme", S, US, "legacy", "Theme");
        reg("mView/dcm/sorttype", S, US, "ins_asc", "Image sort");
        reg("mView/dcm/mgsorttype", S, US, "mg_order", "MG sort");
        reg("mView/toolbar/size", S, US, "Icon80x60Text", "Toolbar size");
        reg("bus/diagnosis/breastradius", I, SV, "6", "Breast radius");
        reg("bus/reportdata/zoomratepreviewpdf", D, US, "1.0", "PDF preview zoom");
        reg("bus/clinicaltrial/malignancythreshold", D, SV, "50.0", "Clinical trial malignancy threshold (%)");
        reg("bus/diagnosis/aiImageSelectionMethod", S, SV, "medicalpark", "AI image selection");
        reg("bus/diagnosis/showairesulttype", S, US, "showBoth", "AI result type");
        reg("bus/ai/breast/aimethod", S, SV, "both", "Breast AI method");
        reg("bus/ai/breast/apiversion", S, SV, "0", "Breast AI API version");
        reg("bus/ai/batchedcount", I, SV, "8", "AI batch size");
        reg("abus3d/geometry/splitpanedividerposition", D, US, "0.85", "ABUS3D divider");

        reg("bus/diagnosis/displaymode", S, US, "BI-RADS", "AI result display mode");
        reg("bus/diagnosis/benignormalignant/malignancy", D, SV, "0.02", "Malignancy threshold");
        reg("bus/diagnosis/birads/C5", D, SV, "0.95", "BI-RADS C5 threshold");
        reg("bus/diagnosis/birads/C4C", D, SV, "0.5", "BI-RADS C4C threshold");
        reg("bus/diagnosis/birads/C4B", D, SV, "0.1", "BI-RADS C4B threshold");
        reg("bus/diagnosis/birads/C4A", D, SV, "0.02", "BI-RADS C4A threshold");
        reg("bus/diagnosis/echopattern/anechoic", D, SV, "0.5", "Anechoic threshold");
        reg("bus/diagnosis/echopattern/hypoechoic", D, SV, "1.4", "Hypoechoic threshold");
        reg("bus/diagnosis/echopattern/isoechoic", D, SV, "1.5", "Isoechoic threshold");
        reg("bus/diagnosis/shape/irregular", D, SV, "0.1", "Shape irregularity threshold");
        reg("bus/diagnosis/shape/ovality", D, SV, "0.3", "Shape ovality threshold");
        reg("bus/diagnosis/orientation/sizeratio", D, SV, "1.2", "Orientation size ratio");
        reg("bus/diagnosis/margin/sharpness", I, SV, "25", "Margin sharpness");
        reg("bus/diagnosis/margin/lobulatecount", I, SV, "5", "Margin lobulate count");
        reg("bus/diagnosis/margin/angularcount", I, SV, "1", "Margin angular count");
        reg("bus/diagnosis/margin/spicularcount", I, SV, "2", "Margin spicular count");
        reg("bus/diagnosis/lesionboundary/halointensity", D, SV, "0.1", "Halo intensity threshold");
    }
}
