/*
 * Keeps the application's keyboard shortcuts in one shared singleton, organised per Group and
 * keyed within each group by Hotkey. At construction the built-in defaults are registered,
 * overrides stored under the "common/shortcut" config tree are applied on top of them, and one
 * obsolete stored value is rewritten. Lookups by name or key, conflict checks and key changes all
 * work on the same nested map, so a group never holds two items with the same key or name. save()
 * writes every item back under the path "common/shortcut/<group text>/<name>" and then removes
 * stray child nodes below those paths.
 */
package elbelor.shortcut;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.input.KeyCode;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shortcuts {
    /**
     * Shared by every instance; the class exposes only the one eagerly built instance.
     */
    protected static Logger log = LoggerFactory.getLogger(Shortcuts.class);
    /**
     * Built when the class is initialised, so Config is read from this point onward.
     */
    private static final Shortcuts instance = new Shortcuts();
    /**
     * Root path of the shortcut subtree in Config; group paths and shortcut names are appended
     * below it with "/".
     */
    final String CONFIG_ROOT = "common/shortcut";
    /**
     * Outer key is the group; the inner map is keyed by each item's current keycode, so any key
     * change must remove and re-put the entry to keep the map key equal to item.getKeycode().
     */
    private final Map<Group, Map<Hotkey, ShortcutItem>> groupShortcuts = new HashMap<>();

    private Shortcuts() {
        // Defaults must come before load(): load only recognises names already registered, so
        // without them every stored entry would be skipped as unknown.
        initDefaultShortcut();
        load();
        // Runs after load() because it checks the value that was read from the config, not the
        // built-in default.
        migrateSupersededDefaults();
    }

    /**
     * SMARTREPORT 의 "Save Close" 단축키가 이전 기본값 Control+Shift+S 로 저장돼 있으면 새 기본값 F5 로 교체한다.
     * 현재 값이 정확히 이전 기본값과 일치할 때만 교체하고, 사용자가 다른 값으로 바꾼 경우는 손대지 않는다.
     */
    private void migrateSupersededDefaults() {
        final Hotkey oldSaveClose = new Hotkey(KeyCode.S, true, false, true);
        final Hotkey newSaveClose = new Hotkey(KeyCode.F5);
        ShortcutItem item = getShortcut(Group.SMARTREPORT, "Save Close");
        // Bails out when load() left a different key on the item, including the case where the
        // built-in F5 was never overridden.
        if (item == null || !oldSaveClose.equals(item.getKeycode())) {
            return;                                // 미설정이거나 이미 사용자가 다른 값으로 변경 → 이관 불필요
        }
        // Fails, and writes nothing, if another SMARTREPORT item already uses F5; the old key then
        // stays in place.
        if (changeShortcutKey(Group.SMARTREPORT, "Save Close", newSaveClose)) {
            // 런타임 변경값은 즉시 Config 에도 반영(다음 기동까지 기다리지 않음)
            String key = CONFIG_ROOT + "/" + Group.SMARTREPORT.toString() + "/" + "Save Close";
            // Falls back to the new key as the recorded default when the item has none.
            String defKeycode = item.getDefaultKeycode() != null ? item.getDefaultKeycode().toString() : newSaveClose.toString();
            Config.getInstance().setString(key, newSaveClose.toString(), defKeycode, item.getDescription());
            log.info("[Shortcut] SMARTREPORT 'Save Close' 마이그레이션: Control+Shift+S -> F5 (작업지시서 20260820_02 §E)");
        }
    }

    /**
     * Returns the single instance built when the class was initialised.
     */
    public static Shortcuts getInstance() { return instance; }

    public boolean addShortcut(Group group, ShortcutItem item) {
        // The group map is created even when the add later fails, so a failed add can still make
        // getShortcuts return an empty collection instead of null.
        groupShortcuts.putIfAbsent(group, new HashMap<>());

        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        // Check for name conflict
        if (getShortcut(group, item.getName()) != null) {
            log.warn("addShortcut failed. A shortcut with the same name already exists");
            return false;
        }
        Hotkey keycode = item.getKeycode();
        // Check for hotkey conflict
        if (shortcuts.containsKey(keycode)) {
            log.warn("addShortcut failed. A shortcut with the same keycode already exists in group {}: {}", group, keycode);
            return false;
        }
        shortcuts.put(keycode, item);
        return true;
    }

    /**
     * Exact lookup through the inner map; null when the group has no map or nothing holds that
     * key.
     */
    public ShortcutItem getShortcut(Group group, Hotkey keycode) {
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts!=null) {
            return shortcuts.get(keycode);
        }
        return null;
    }

    /**
     * 등록된 단축키 중 이름이 동일한 단축키를 찾는다
     *
     * @param group 단축키 종류
     * @param shortcutName 단축키 이름
     * @return 발견된 단축키를 반환. 없는 경우 null
     */
    public ShortcutItem getShortcut(Group group, String shortcutName) {
        // Linear scan of the group's values, so its cost grows with the number of items in the
        // group; names are compared case-sensitively.
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts!=null) {
            for (ShortcutItem item : shortcuts.values()) {
                if (item.getName().equals(shortcutName)) {
                    return item;
                }
            }
        }
        return null;
    }
    
    /**
     * Leaves the tooltip unchanged for a null group or name, or for a name that has no registered
     * shortcut.
     */
    public static String appendShortcutToTooltip(Group group, String shortcutName, String tooltip) {
    	if (group != null && shortcutName != null) {    		
			ShortcutItem item = Shortcuts.getInstance().getShortcut(group, shortcutName);
			if( item != null ) {
				return item.appendToTooltip(tooltip);
			}
    	}
    	return tooltip;
    }

    /**
     * Returns the map's live values view, or null for a group that has never had an add attempted,
     * such as BUS or NONE.
     */
    public Collection<ShortcutItem> getShortcuts(Group group) {
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts!=null) {
            return shortcuts.values();
        }
        return null;
    }

    /**
     * Used before a key change to decide whether newKeycode is taken by any item other than
     * exclude.
     */
    public boolean isDuplicated(Group group, Hotkey keycode, ShortcutItem exclude) {
        if (keycode==null) return false;
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts!=null) {
            for (ShortcutItem item : shortcuts.values()) {
                if (item.equals(exclude)) {
                    continue;
                }
                // A pending temporary key hides the item's committed key. Example: an item
                // committed to F3 but with a temporary F4 conflicts with F4 and not with F3.
                if (item.getTempKeycode()!=null) {
                    if (item.getTempKeycode().equals(keycode)) {
                        return true;
                    }
                } else if (item.getKeycode() != null && item.getKeycode().equals(keycode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same matching rules as isDuplicated, but returns the first conflicting item, in
     * HashMap iteration order, instead of a flag.
     */
    public ShortcutItem getDuplicated(Group group, Hotkey keycode, ShortcutItem exclude) {
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts!=null) {
            for (ShortcutItem item : shortcuts.values()) {
                if (item.equals(exclude)) {
                    continue;
                }
                if (item.getTempKeycode() != null) {
                    if (item.getTempKeycode().equals(keycode)) {
                        return item;
                    }
                } else if (item.getKeycode() != null && item.getKeycode().equals(keycode)) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean changeShortcutKey(Group group, Hotkey oldKeycode, Hotkey newKeycode) {
        // NONE is refused because it is not a real shortcut group.
        if (group==null || group==Group.NONE || oldKeycode==null || newKeycode==null) {
            log.warn("changeShortcutKey failed. parameter is invalid");
            return false;
        }
        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts != null) {
            if (shortcuts.containsKey(oldKeycode)) {
                ShortcutItem item = shortcuts.get(oldKeycode);
                // The item itself is excluded, so re-applying its current key succeeds and simply
                // re-puts the same entry.
                if (isDuplicated(group, newKeycode, item)) {
                    ShortcutItem already = getDuplicated(group, newKeycode, item);
                    log.warn("changeShortcutKey failed. A hotkey {} {} - {} already used", already.getGroup().toString(), already.getName(), newKeycode);
                    return false;
                }
                // Remove, update and put happen in this order so the map key follows the item's
                // new keycode.
                shortcuts.remove(oldKeycode);
                item.setKeycode(newKeycode);
                shortcuts.put(newKeycode, item);
                return true;
            }
        }
        return false;
    }

    /**
     * Group 내에서 이름으로 찾은 단축키의 keycode 를 변경한다. 다른 단축키와 keycode 가 중복되면 변경하지 않는다.
     *
     * @param group 단축키 종류
     * @param shortcutName 단축키 이름
     * @param newKeycode 새로 변경할 keycode
     * @return 변경에 성공하면 true, 실패하면 false. 존재하지 않는 이름인 경우 false 리턴
     */
    public boolean changeShortcutKey(Group group, String shortcutName, Hotkey newKeycode) {
        if (group==null || group==Group.NONE || shortcutName==null || shortcutName.isBlank() || newKeycode==null) {
            log.warn("changeShortcutKey failed. parameter is invalid");
            return false;
        }

        Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
        if (shortcuts != null) {
            Hotkey oldKeycode = null;
            // Only finds the entry here; the map is changed after the loop, because changing a
            // HashMap while iterating its entry set throws ConcurrentModificationException.
            for (Map.Entry<Hotkey, ShortcutItem> entry : shortcuts.entrySet()) {
                if (entry.getValue().getName().equals(shortcutName)) {
                    if (isDuplicated(group, newKeycode, entry.getValue())) {
                        ShortcutItem already = getDuplicated(group, newKeycode, entry.getValue());
                        log.warn("changeShortcutKey failed. A hotkey {} {} - {} already used", already.getGroup().toString(), already.getName(), newKeycode);
                        return false;
                    }
                    oldKeycode = entry.getKey();
                    break;
                }
            }

            // oldKeycode stays null when no item has that name, and the method then returns false.
            if (oldKeycode != null) {
                ShortcutItem item = shortcuts.remove(oldKeycode);
                item.setKeycode(newKeycode);
                shortcuts.put(newKeycode, item);
                return true;
            }
        }
        return false;
    }

    /**
     * Empties every group; name lookups and load() find nothing until defaults are registered
     * again.
     */
    public void clear() {
        groupShortcuts.clear();
    }

    /**
     * Calling this again without clear() makes every add fail on the name check, and each failure
     * logs a warning. Keys repeat across groups, such as F5 in TOOLBAR, SMARTREPORT and PREVIEW,
     * which is allowed because conflicts are checked per group.
     */
    public void initDefaultShortcut() {
        //START - MVIEW Menu
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "OCR Search", "shortcut.mview.ocrSearch.desc", new Hotkey(KeyCode.F1)));
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "OCR Watch", "shortcut.mview.ocrWatch.desc", new Hotkey(KeyCode.F12)));
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "History Scroll", "shortcut.mview.historyScroll.desc", new Hotkey(KeyCode.TAB)));
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "Memory Cleanup", "shortcut.mview.memoryCleanup.desc", new Hotkey(KeyCode.F11, true, false, false)));
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "Print Label", "shortcut.mview.printLabel.desc", new Hotkey(KeyCode.F9)));
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "BC Toggle", "shortcut.mview.bcToggle.desc", new Hotkey(KeyCode.F8)));
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "BC Setting", "shortcut.mview.bcSetting.desc", new Hotkey(KeyCode.F7)));
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "Launch BUS", "shortcut.mview.launchBus.desc", new Hotkey(KeyCode.F6)));
        addShortcut(Group.MVIEW, new ShortcutItem(Group.MVIEW, "Toggle StudyList/Layout", "shortcut.mview.toggleView.desc", new Hotkey(KeyCode.F10)));
        //END - MVIEW Menu

        //START - MVIEW Toolbar Button
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Select", "shortcut.toolbar.select.desc", new Hotkey(KeyCode.F2)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Zoom", "shortcut.toolbar.zoom.desc", new Hotkey(KeyCode.F3)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Zoom Fit", "shortcut.toolbar.zoomFit.desc", new Hotkey(KeyCode.F3, false, false, true)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Pan", "shortcut.toolbar.pan.desc", new Hotkey(KeyCode.F4)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Annotation Mode", "shortcut.toolbar.annMode.desc", new Hotkey(KeyCode.M, true, false, false)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Annotation Text", "shortcut.toolbar.annText.desc", new Hotkey(KeyCode.T, false, false, false)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Annotation Line", "shortcut.toolbar.annLine.desc", new Hotkey(KeyCode.L, false, false, false)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Annotation Ellipse", "shortcut.toolbar.annEllipse.desc", new Hotkey(KeyCode.E, false, false, false)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Annotation Rectangle", "shortcut.toolbar.annRect.desc", new Hotkey(KeyCode.R, false, false, false)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Annotation Arrow", "shortcut.toolbar.annArrow.desc", new Hotkey(KeyCode.A, false, false, false)));
        addShortcut(Group.TOOLBAR, new ShortcutItem(Group.TOOLBAR, "Annotation Save", "shortcut.toolbar.annSave.desc", new Hotkey(KeyCode.F5, false, false, false)));
        //END - MVIEW Toolbar Button


        //START - Smart Report Button
        addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Save", "shortcut.smartreport.save.desc", new Hotkey(KeyCode.S, true, false, false)));
        addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Save Close", "shortcut.smartreport.saveClose.desc", new Hotkey(KeyCode.F5)));
        addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Back", "shortcut.smartreport.back.desc", new Hotkey(KeyCode.F3)));
        addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Forward", "shortcut.smartreport.forward.desc", new Hotkey(KeyCode.F4)));
        addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Copy Breast Image", "shortcut.smartreport.breastImageCopy.desc", new Hotkey(KeyCode.C, true, false, true)));
        addShortcut(Group.SMARTREPORT, new ShortcutItem(Group.SMARTREPORT, "Save Breast Image", "shortcut.smartreport.breastImageSave.desc", new Hotkey(KeyCode.E, true, false, true)));
        //END - Smart Report Button
        
        //START - Preview Button
        addShortcut(Group.PREVIEW, new ShortcutItem(Group.PREVIEW, "Back", "shortcut.preview.back.desc", new Hotkey(KeyCode.F3)));
        addShortcut(Group.PREVIEW, new ShortcutItem(Group.PREVIEW, "Save", "shortcut.preview.save.desc", new Hotkey(KeyCode.S, true, false, false)));
        addShortcut(Group.PREVIEW, new ShortcutItem(Group.PREVIEW, "Save Close", "shortcut.preview.saveClose.desc", new Hotkey(KeyCode.F5)));
        addShortcut(Group.PREVIEW, new ShortcutItem(Group.PREVIEW, "Copy Breast Image", "shortcut.preview.breastImageCopy.desc", new Hotkey(KeyCode.C, true, false, true)));
        addShortcut(Group.PREVIEW, new ShortcutItem(Group.PREVIEW, "Save Breast Image", "shortcut.preview.breastImageSave.desc", new Hotkey(KeyCode.E, true, false, true)));
        // END - Preview Button
    }

    /**
     * Always returns true; each value is the map key's string form with ",disabled" appended for
     * inactive items, which loadShortcutLeaf strips again on read.
     */
    public boolean save() {
        Config cfg = Config.getInstance();
        for (Map.Entry<Group, Map<Hotkey, ShortcutItem>> group : groupShortcuts.entrySet()) {
            String key = CONFIG_ROOT + "/" + group.getKey().toString();
            for (Map.Entry<Hotkey, ShortcutItem> entry : group.getValue().entrySet()) {
                log.trace("shortcut save : {}, hotkey = {}", key + "/" + entry.getValue().getName(), entry.getKey().toString());
                // A missing default is stored as an empty string.
                String defaultkeycode = entry.getValue().getDefaultKeycode()==null ? "" : entry.getValue().getDefaultKeycode().toString();
                String description = entry.getValue().getDescription();
                String disabled = entry.getValue().isInactived() ? ",disabled" : "";
                cfg.setString(key + "/" + entry.getValue().getName(), entry.getKey().toString()+disabled, defaultkeycode, description);
            }
        }
        // 단축키 leaf 아래에 잘못 저장된 자식 노드를 config 에서 삭제한다.
        pruneStrayChildNodes(cfg);
        return true;
    }

    /**
     * 단축키 leaf(CONFIG_ROOT/&lt;group&gt;/&lt;shortcut-name&gt;) 아래에 잘못 저장된 자식 노드를 삭제한다.
     * leaf 의 값은 유지하고 자식만 제거한다.
     *
     * @return 삭제된 자식 노드 개수
     */
    private int pruneStrayChildNodes(Config cfg) {
        // Counts only the deletions that deleteConfig reports as done, while the log line reports
        // how many children were found.
        int removed = 0;
        for (Map.Entry<Group, Map<Hotkey, ShortcutItem>> group : groupShortcuts.entrySet()) {
            String groupPath = CONFIG_ROOT + "/" + group.getKey().toString();
            for (ShortcutItem item : group.getValue().values()) {
                String leafPath = groupPath + "/" + item.getName();
                List<String> children = cfg.getChildrenKey(leafPath);
                if (children == null || children.isEmpty()) {
                    continue;
                }
                // leaf 는 단축키 값을 보관하는 노드다. 자식 노드는 오염 데이터 → 제거.
                for (String child : children) {
                    if (cfg.deleteConfig(leafPath + "/" + child)) {
                        removed++;
                    }
                }
                log.info("[Shortcut] 오염된 config 자식 노드 정리: path={}, 자식 {}개", leafPath, children.size());
            }
        }
        return removed;
    }

    /**
     * Returns false only when the shortcut root has no child list. Otherwise each first-level node
     * is walked with the root as its parent, so its group resolves to NONE.
     */
    protected boolean load() {
        Config cfg = Config.getInstance();
        List<String> groups = cfg.getChildrenKey(CONFIG_ROOT);
        if (groups==null) return false;
        for (String groupName : groups) {
            _load(CONFIG_ROOT, groupName);
        }
        return true;
    }

    /**
     * Walks the config tree depth-first. Example: "bus" under the root resolves to group NONE, so
     * its children are read; "smartreport" under "common/shortcut/bus" resolves to BUS, which has
     * no items, so it recurses again; "Save Close" under "common/shortcut/bus/smartreport"
     * resolves to SMARTREPORT, which is a known leaf, so its value is applied.
     */
    private void _load(String _parent, String key) {
        Config cfg = Config.getInstance();
        String fullPath = _parent+"/"+key;
        Group group = groupFromParent(_parent);
        // 알려진 단축키 leaf 만 값으로 로드하고, 그 외 경로는 하위 노드를 따라 내려간다.
        if (isKnownShortcutLeaf(group, key)) {
            loadShortcutLeaf(group, key, cfg.getString(fullPath));
            return;
        }
        List<String> childrenKeys = cfg.getChildrenKey(fullPath);
        // A node that matches no known name and has no children is logged and skipped, and the
        // item keeps its current key.
        if (childrenKeys==null || childrenKeys.isEmpty()) {
            // 알 수 없는 단말 항목 → 무시한다.
            log.debug("[Shortcut] 알 수 없는 단축키 항목 무시: path={}, group={}", fullPath, group);
            return;
        }
        for (String childKey : childrenKeys) {
            _load(fullPath, childKey);
        }
    }

    /** config 부모 경로(예: "common/shortcut" → Group.NONE, "common/shortcut/bus" → Group.BUS) → Group 변환 */
    Group groupFromParent(String parent) {
        if (parent==null) return Group.NONE;
        // The root itself becomes "", which matches no group text, so parse falls back to NONE.
        String groupKey = parent.equals(CONFIG_ROOT) ? "" : parent.replace(CONFIG_ROOT+"/", "");
        return Group.parse(groupKey);
    }

    /** {@code key} 가 해당 Group 의 알려진 단축키 이름인지 → 그렇다면 leaf(값 보유 노드)로 간주한다. */
    boolean isKnownShortcutLeaf(Group group, String key) {
        // NONE never has known leaves, so nodes directly under the root are always treated as
        // branches.
        return group != Group.NONE && getShortcut(group, key) != null;
    }

    private void loadShortcutLeaf(Group group, String key, String hotkey) {
        ShortcutItem item = getShortcut(group, key);
        if (item==null) return;
        // A missing or blank stored value keeps the default key and leaves the inactive flag
        // unchanged.
        if (hotkey==null || hotkey.isBlank()) return;

        // The 9-character suffix is removed before parsing, so the flag and the key are read
        // separately.
        if (hotkey.endsWith(",disabled")) {
            item.setInactive(true);
            hotkey = hotkey.substring(0, hotkey.length()-",disabled".length());
        } else {
            item.setInactive(false);
        }
        // A value that fromString cannot parse leaves the key unchanged, but the inactive flag has
        // already been applied.
        Hotkey parsed = Hotkey.fromString(hotkey);
        if (parsed!=null) {
            // The stored entries are applied one at a time, so another item may still hold that
            // key at this moment. The two items then exchange keys, and the other item's own
            // stored entry is applied when it is reached.
            if (!changeShortcutKey(group, key, parsed)) {
                ShortcutItem holder = getDuplicated(group, parsed, item);
                Hotkey own = item.getKeycode();
                // Swaps only when the holder's committed key equals parsed; a holder that matched
                // through its temporary key is left alone, and the stored value is then dropped.
                if (holder != null && own != null && parsed.equals(holder.getKeycode())) {
                    Map<Hotkey, ShortcutItem> shortcuts = groupShortcuts.get(group);
                    // Both old entries are removed before either is re-put, so neither put
                    // overwrites the other's new entry.
                    shortcuts.remove(own);
                    shortcuts.remove(parsed);
                    holder.setKeycode(own);
                    item.setKeycode(parsed);
                    shortcuts.put(own, holder);
                    shortcuts.put(parsed, item);
                }
            }
        }
    }

    /**
     * text is the group's path segment under the config root and also its toString; title is a
     * display label.
     */
    public enum Group {
    	NONE("none", ""),
        MVIEW("mView", "MP VIEW"),
        TOOLBAR("mView/toolbar", "MP VIEW - Toolbar"),
        BUS("bus", "bus"),
    	SMARTREPORT("bus/smartreport", "BUS - SmartReport"),
    	PREVIEW("bus/preview", "BUS - Preview");

        private final String text;
        private final String title;
        
        Group(String text, String title) {
            this.text = text;
            this.title = title;
        }

        /**
         * Case-insensitive match on the path text; any unmatched string, including "", returns
         * NONE.
         */
        public static Group parse(String s) {
            for (Group type : Group.values()) {
                if (type.toString().equalsIgnoreCase(s)) {
                    return type;
                }
            }
            return NONE;
        }

        @Override
        public String toString() {return text;}
        public String getTitle() { return this.title;}
    }


}
