package elbelor.cmn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import elbelor.cmn.config.ConfigLayer;

/**
 * 편집기 테이블 행의 원천 카탈로그.
 *
 * <p>등록 키와 서버 전용 키를 모아 경로순으로 정렬해 돌려준다.</p>
 */
public final class ConfigCatalog {

	/** 기본 비등록 키 대체 맵(비어 있음). 비등록 경로 → 대체 경로. */
	public static final Map<String, String> DEFAULT_UNREGISTERED_REPLACEMENTS = Map.of();

	/** 폐기/대체 안내. {@code replacedBy}는 대체 키(없으면 {@code null}). */
	public record Deprecation(String replacedBy) {}

	/** 키 종류와 대체 안내. */
	public record KindInfo(ConfigEntryView.KeyKind kind, String replacedBy) {}

	private final Config config;
	private final Map<String, String> unregisteredReplacements;

	public ConfigCatalog() {
		this(Config.getInstance(), DEFAULT_UNREGISTERED_REPLACEMENTS);
	}

	public ConfigCatalog(Config config, Map<String, String> unregisteredReplacements) {
		this.config = config;
		// Null becomes an empty map. Otherwise the map is copied into an immutable one, so later
		// changes by the caller do not affect classification.
		this.unregisteredReplacements = unregisteredReplacements == null
				? Map.of() : Map.copyOf(unregisteredReplacements);
	}

	/**
	 * @param serverUserItems 서버 설정함(USER 계층)의 원본 items 맵. {@code null}이면 USER 행의 서버 복사값을 채우지 않는다.
	 */
	public List<ConfigEntryView> build(Map<String, String> serverUserItems) {
		ConfigStage stage = config.getConfigStage();
		Map<String, String> server = stage.getServerItems();
		ServerConfigState state = config.getServerConfigState();
		Map<String, Config.ConfigItem> items = config.snapshotEntryItems();

		// Sized for the worst case, where every server key is also a server-only row.
		List<ConfigEntryView> out = new ArrayList<>(items.size() + server.size());
		for (Map.Entry<String, Config.ConfigItem> e : items.entrySet()) {
			out.add(entryFor(e.getKey(), e.getValue(), server, state, stage, serverUserItems));
		}
		// 엔트리맵에 없는 서버 전용 키
		for (Map.Entry<String, String> e : server.entrySet()) {
			// Server keys already in the entry map got their row from entryFor, with the server
			// value attached. Skipping them here keeps one row per path.
			if (!items.containsKey(e.getKey())) {
				out.add(serverOnlyEntry(e.getKey(), e.getValue(), state));
			}
		}
		// Rows from the two loops interleave, so the whole list is sorted by path.
		out.sort(Comparator.comparing(ConfigEntryView::path));
		return out;
	}

	/** 유효값=getEffectiveString, 기본값=등록 defvalue, 서버있음 플래그, MY설정 복사값. */
	private ConfigEntryView entryFor(String path, Config.ConfigItem item, Map<String, String> server,
									 ServerConfigState state, ConfigStage stage,
									 Map<String, String> serverUserItems) {
		boolean registered = config.isRegisteredSchemaKey(path);
		// Unregistered keys get a null layer. LayerFilter.UNKNOWN selects exactly these rows.
		ConfigLayer layer = registered ? item.getLayer() : null;
		ConfigKeyMeta meta = config.getKeyMeta(path);
		KindInfo kind = classifyKind(path, registered, meta, item.description,
				config.isUnderDynamicNamespace(path), unregisteredReplacements);
		String serverValue = server.get(path);
		boolean serverHas = serverValue != null;
		boolean customized = Config.isCustomizedItem(item);
		// A customized item with a blank value does not count as a local value when choosing the
		// source.
		boolean effectivelyCustomized = customized && item.value != null && !item.value.isBlank();
		ConfigEntryView.Source source = ConfigEntryView.determineSource(
				serverHas, serverHas ? state.chipForServerKey(path) : null,
				registered, layer, stage.isUserControlled(path), effectivelyCustomized);
		String def = item.defvalue;
		// The "_NO_VALUE_" default is shown as having no default. This makes isChangedFromDefault
		// and canResetPc treat the key as having none.
		if ("_NO_VALUE_".equals(def)) {
			def = null;
		}
		def = config.decodeDefaultForDisplay(path, def);
		// The server copy is filled only for USER-layer rows and only when the caller passed the
		// server items.
		String userCopy = (serverUserItems != null && layer == ConfigLayer.USER) ? serverUserItems.get(path) : null;
		// Only registered USER or LOCAL keys count as overridden. A SERVER-layer key holding a
		// server value does not.
		boolean overridden = serverHas && registered
				&& (layer == ConfigLayer.USER || layer == ConfigLayer.LOCAL);
		// Only old keys can be deleted, and only when no registered key lives below their path.
		boolean deletable = kind.kind() == ConfigEntryView.KeyKind.OLD_KEY
				&& !config.hasRegisteredDescendant(path);
		return new ConfigEntryView(path, layer, registered, kind.kind(), kind.replacedBy(), source, item.getType(),
				config.getEffectiveString(path, def), def,
				serverValue, userCopy, item.description, meta,
				customized, serverHas, overridden,
				ConfigEntryView.determineRestartRequired(meta, layer), deletable);
	}

	private ConfigEntryView serverOnlyEntry(String path, String serverValue, ServerConfigState state) {
		ConfigKeyMeta meta = ConfigKeyMeta.NONE;
		KindInfo kind = classifyKind(path, false, meta, null,
				config.isUnderDynamicNamespace(path), unregisteredReplacements);
		// Server-only rows use the server value as both the current and the server value. They
		// have no default, and lockedByServer is true.
		return new ConfigEntryView(path, null, false, kind.kind(), kind.replacedBy(),
				ConfigEntryView.determineSource(true, state.chipForServerKey(path), false, null, false, false),
				Config.ConfigItemType.typeUnknown,
				serverValue, null, serverValue, null, null,
				meta, false, true, false,
				ConfigEntryView.determineRestartRequired(meta, null),
				false);
	}

	/**
	 * 키 종류 분류. 등록 키는 메타 또는 설명의 {@code [deprecated]} 마커에 따라 {@code DEPRECATED}/{@code NORMAL}.
	 * 비등록 키는 대체 맵에 있으면 {@code OLD_KEY}, 동적 네임스페이스 아래면 {@code AUTO_GENERATED},
	 * 그 밖은 {@code UNREGISTERED}.
	 */
	public static KindInfo classifyKind(String path, boolean registered, ConfigKeyMeta meta,
										String description, boolean underDynamicNamespace,
										Map<String, String> unregisteredReplacements) {
		// The replacement map is consulted only for unregistered keys. A registered key never
		// becomes OLD_KEY.
		if (registered) {
			if (meta != null && meta.deprecated()) {
				return new KindInfo(ConfigEntryView.KeyKind.DEPRECATED, blankToNull(meta.replacedBy()));
			}
			// meta.deprecated가 없어도 설명의 [deprecated -> 대체키] 마커를 해석한다
			Deprecation dep = resolveDeprecationTarget(description, null, Map.of());
			if (dep != null) {
				return new KindInfo(ConfigEntryView.KeyKind.DEPRECATED, dep.replacedBy());
			}
			return new KindInfo(ConfigEntryView.KeyKind.NORMAL, null);
		}
		String replacement = unregisteredReplacements != null && path != null
				? unregisteredReplacements.get(path) : null;
		if (replacement != null) {
			return new KindInfo(ConfigEntryView.KeyKind.OLD_KEY, replacement);
		}
		return new KindInfo(
				underDynamicNamespace ? ConfigEntryView.KeyKind.AUTO_GENERATED : ConfigEntryView.KeyKind.UNREGISTERED,
				null);
	}

	/**
	 * 폐기 설정의 대체 안내를 해석한다. 자유텍스트와 경로를 둘 다 본다.
	 * <ol>
	 *   <li>설명의 {@code [deprecated -> 대체키]} / {@code [deprecated → 대체키]} 마커.</li>
	 *   <li>{@code unregisteredReplacements} 맵의 경로→경로 대체관계.</li>
	 * </ol>
	 * 둘 다 없으면 {@code null}.
	 */
	public static Deprecation resolveDeprecationTarget(String description, String path,
													   Map<String, String> unregisteredReplacements) {
		if (description != null) {
			int s = description.toLowerCase().indexOf("[deprecated");
			if (s >= 0) {
				// "[deprecated ..." 부터 ']'까지(없으면 끝까지)에서 화살표(→) 또는 '->' 뒤 토큰을 대체키로.
				int end = description.indexOf(']', s);
				// The inner text drops the '[' and the ']'. Example: "[deprecated -> a/b]" gives
				// "deprecated -> a/b". The arrow is at 11, skip is 2, so the target is "a/b".
				String inner = end > s ? description.substring(s + 1, end) : description.substring(s + 1);
				int arrow = inner.indexOf('\u2192'); // '→'
				// '→' is one character and is tried first. "->" is two.
				int skip = 1;
				if (arrow < 0) { arrow = inner.indexOf("->"); skip = 2; }
				String target = arrow >= 0 ? inner.substring(arrow + skip).trim() : "";
				// A marker without an arrow still counts as deprecated, with a null target. The
				// marker wins over the map even then.
				return new Deprecation(target.isEmpty() ? null : target);
			}
		}
		String mapped = path != null && unregisteredReplacements != null
				? unregisteredReplacements.get(path) : null;
		return mapped == null ? null : new Deprecation(mapped);
	}

	private static String blankToNull(String s) {
		return (s == null || s.isBlank()) ? null : s;
	}
}
