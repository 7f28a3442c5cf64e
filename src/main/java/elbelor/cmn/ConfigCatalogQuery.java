package elbelor.cmn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import elbelor.cmn.config.ConfigLayer;

/**
 * {@link ConfigEntryView} 목록의 순수 쿼리 계층.
 *
 * <p>텍스트/레이어/종류/구역/변경/서버복사 조건의 AND 합성과 설정 경로 트리 빌드를 제공한다.
 * 서버 원본(본인 복사) 조인이 필요한 판정은 {@code Map<String, String> serverUserItems}를 받는다.</p>
 *
 * <p>빈 입력은 {@code List.of()}를 반환한다.</p>
 */
public final class ConfigCatalogQuery {

	private ConfigCatalogQuery() {}

	/** 레이어 필터. {@code SERVER}/{@code USER}/{@code LOCAL}은 {@link ConfigLayer} 1:1,
	 * {@code UNKNOWN}은 레이어 미상(비등록 키), {@code ALL}은 전체. */
	public enum LayerFilter { ALL, SERVER, USER, LOCAL, UNKNOWN }

	/**
	 * 편집기 필터 기준. 규칙은 {@link ConfigCatalogQuery#filter(List, Criteria, Map)} 참조.
	 *
	 * @param text                  부분일치 텍스트(키/사용자설명/현재값/기본값/서버값·복사값 표시문자열). 비면 무시
	 * @param layer                 레이어 필터
	 * @param source                출처 필터. {@code null}이면 무시
	 * @param changedOnly           값이 기본값과 다른 행만
	 * @param outOfSyncWithServerCopy MY설정 복사본이 서버 복사와 어긋난 행만
	 * @param includeSpecialKinds   구키·자동생성 등 특례 행을 결과에 포함
	 * @param pathPrefix            경로 구역 필터. 정규화된 경로가 {@code prefix}와 같거나
	 *                              {@code prefix + "/"}로 시작하는 행만. 빈 값이면 무시
	 */
	public record Criteria(String text, LayerFilter layer, ConfigEntryView.Source source,
						   boolean changedOnly, boolean outOfSyncWithServerCopy,
						   boolean includeSpecialKinds, String pathPrefix) {

		public Criteria {
			// Whitespace-only text becomes "" and is ignored by matchesText.
			text = text == null ? "" : text.trim();
			layer = layer == null ? LayerFilter.ALL : layer;
			// The prefix is only trimmed, not normalized. Only the row path is normalized before
			// comparing.
			pathPrefix = pathPrefix == null ? "" : pathPrefix.trim();
		}

		/** 조건 없음(전체). */
		public static Criteria all() {
			return new Criteria("", LayerFilter.ALL, null, false, false, false, "");
		}

		/** 경로 구역 필터만 바꾼 사본. */
		public Criteria withPathPrefix(String prefix) {
			return new Criteria(text, layer, source, changedOnly, outOfSyncWithServerCopy,
					includeSpecialKinds, prefix);
		}
	}

	/**
	 * 설정 경로 트리 노드.
	 *
	 * @param name     세그먼트 이름(루트는 빈 문자열)
	 * @param path     루트부터의 누적 경로(루트는 빈 문자열)
	 * @param count    서브트리 아래 설정 개수
	 * @param children 하위 폴더(이름순)
	 */
	public record PathNode(String name, String path, int count, List<PathNode> children) {
		public PathNode {
			// Children are held in an immutable copy. Null means a leaf.
			children = children == null ? List.of() : List.copyOf(children);
		}
	}

	/** 특례 종류(NORMAL 이외) - 기본 목록에서 숨기는 행. */
	public static boolean isSpecialKind(ConfigEntryView.KeyKind kind) {
		return kind != null && kind != ConfigEntryView.KeyKind.NORMAL;
	}

	/** {@code criteria}를 만족하는 행만, 입력 순서를 보존해 반환한다. */
	public static List<ConfigEntryView> filter(List<ConfigEntryView> entries, Criteria criteria,
											   Map<String, String> serverUserItems) {
		// Empty input returns an immutable List.of(). Any other input returns a new mutable list,
		// even when nothing matches.
		if (entries == null || entries.isEmpty()) return List.of();
		Criteria c = criteria == null ? Criteria.all() : criteria;
		List<ConfigEntryView> out = new ArrayList<>();
		for (ConfigEntryView e : entries) {
			if (matches(e, c, serverUserItems)) out.add(e);
		}
		return out;
	}

	/** 단일 행이 {@code criteria}를 만족하는지 판정한다(각 조건 AND). */
	public static boolean matches(ConfigEntryView e, Criteria c, Map<String, String> serverUserItems) {
		if (e == null || c == null) return false;
		// 특례 행은 특수 포함이 켜진 경우에만 낀다
		if (!c.includeSpecialKinds() && isSpecialKind(e.kind())) return false;
		// 구역 필터 - 서브트리 경계는 '/'로만 끊는다
		if (!matchesPathPrefix(e.path(), c.pathPrefix())) return false;
		// 레이어 필터
		if (!matchesLayer(e.layer(), c.layer())) return false;
		// 출처 필터
		if (c.source() != null && e.source() != c.source()) return false;
		// 기본값과 다른 행만
		if (c.changedOnly() && !isChangedFromDefault(e)) return false;
		// 서버 복사와 어긋난 행만
		if (c.outOfSyncWithServerCopy() && !isOutOfSyncWithServerCopy(e, serverUserItems)) return false;
		// 텍스트 부분일치
		return matchesText(e, c.text());
	}

	/** 구역 필터가 비었으면 항상 참. 그 외 정규화 경로가 {@code prefix}와 같거나 {@code prefix + "/"}로
	 * 시작할 때만 참 - '/' 경계 비교라 형제 접두를 걸러낸다. */
	static boolean matchesPathPrefix(String path, String prefix) {
		if (prefix == null || prefix.isEmpty()) return true;
		if (path == null) return false;
		String p = normalizePath(path);
		// Example: prefix "ui" matches "ui" and "ui/x" but not "uix/y".
		return p.equals(prefix) || p.startsWith(prefix + "/");
	}

	/** 연속·선후행 '/'가 있으면 벗긴 경로. 그런 것이 없으면 원문 그대로. */
	static String normalizePath(String path) {
		// Paths with no doubled, leading or trailing '/' are returned unchanged. Example: "/a//b/"
		// becomes "a/b", and "/" becomes "".
		if (path == null || (path.indexOf("//") < 0 && !path.startsWith("/") && !path.endsWith("/"))) return path;
		StringBuilder sb = new StringBuilder(path.length());
		for (String seg : path.split("/")) {
			if (seg.isEmpty()) continue;
			if (sb.length() > 0) sb.append('/');
			sb.append(seg);
		}
		return sb.toString();
	}

	private static boolean matchesLayer(ConfigLayer layer, LayerFilter filter) {
		return switch (filter) {
			case ALL -> true;
			case SERVER -> layer == ConfigLayer.SERVER;
			case USER -> layer == ConfigLayer.USER;
			case LOCAL -> layer == ConfigLayer.LOCAL;
			// Null layer covers unregistered rows, including server-only ones.
			case UNKNOWN -> layer == null;
		};
	}

	/** 현재값이 기본값과 다른 행. null 현재값은 빈 문자열로 본다. 기본값이 없으면 값이 비어 있지 않을 때 참.
	 * JSON 타입은 대소문자 구분 비교, 그 밖은 대소문자 무시 비교. */
	public static boolean isChangedFromDefault(ConfigEntryView e) {
		String cur = e.currentValue() == null ? "" : e.currentValue();
		if (e.defaultValue() == null) {
			// 기본값 선언 없는 키: 값이 있으면 기본값과 다른 것으로 본다
			return !cur.isEmpty();
		}
		// JSON values compare case-sensitively, so a change only in letter case still counts as
		// changed.
		boolean caseSensitive = e.type() == Config.ConfigItemType.typeJson;
		return caseSensitive ? !cur.equals(e.defaultValue())
				: !cur.equalsIgnoreCase(e.defaultValue());
	}

	/** USER 계층 행의 값이 서버 설정함 복사와 어긋나면 참.
	 * USER 계층이 아니거나 서버 설정함이 없으면 거짓. */
	public static boolean isOutOfSyncWithServerCopy(ConfigEntryView e, Map<String, String> serverUserItems) {
		if (e.layer() != ConfigLayer.USER || serverUserItems == null) return false;
		return ConfigServerCompare.of(
				serverUserItems, e.path(), e.currentValue(), e.modified(),
				e.type() == Config.ConfigItemType.typeJson).isOutOfSync();
	}

	/** 텍스트 부분일치. 비면 항상 참. 키·사용자설명(없으면 설명)·현재값·기본값·서버값/복사값 표시문자열에서 찾는다. */
	static boolean matchesText(ConfigEntryView e, String text) {
		if (text == null || text.isEmpty()) return true;
		// Locale.ROOT keeps case folding independent of the default locale.
		String needle = text.toLowerCase(Locale.ROOT);
		String userText = ConfigDescriptionKeys.userText(e.meta());
		// Value fields are searched through their display forms, so a secret matches only on its
		// mask, never on its real value.
		return contains(e.path(), needle)
				|| contains(userText != null ? userText : e.description(), needle)
				|| contains(e.currentValueDisplay(), needle)
				|| contains(e.defaultValueDisplay(), needle)
				|| contains(e.serverValueDisplay(), needle)
				|| contains(e.serverUserValueDisplay(), needle);
	}

	private static boolean contains(String haystack, String lowerNeedle) {
		return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(lowerNeedle);
	}

	/**
	 * {@code entries}의 키들로 경로 트리를 빌드한다. 루트 {@code count}는 목록 전체,
	 * 폴더 노드 {@code count}는 그 아래 설정 개수다.
	 */
	public static PathNode pathTree(List<ConfigEntryView> entries) {
		MutableNode root = new MutableNode("", "");
		if (entries != null) {
			for (ConfigEntryView e : entries) {
				if (e == null || e.path() == null || e.path().isEmpty()) continue;
				root.count++;
				String[] segs = e.path().split("/");
				MutableNode cur = root;
				// The last segment is the setting name, so only folders get nodes. Example:
				// "a/b/c" adds one to the root, to "a" and to "a/b".
				for (int i = 0; i < segs.length - 1; i++) { // 마지막 세그먼트가 설정명
					String seg = segs[i];
					// Empty segments from leading or doubled '/' are skipped, so "/a//b" lands
					// under the same folder as "a/b".
					if (seg.isEmpty()) continue;
					String childPath = cur.path.isEmpty() ? seg : cur.path + "/" + seg;
					cur = cur.children.computeIfAbsent(seg, k -> new MutableNode(k, childPath));
					cur.count++;
				}
			}
		}
		// 경로 자체가 폴더이기도 한 키는 그 폴더의 개수에도 센다
		if (entries != null) {
			for (ConfigEntryView e : entries) {
				if (e == null || e.path() == null || e.path().isEmpty()) continue;
				MutableNode folder = root.find(normalizePath(e.path()));
				// A path like "/" normalizes to "" and resolves to the root. The root is excluded
				// because it was already counted.
				if (folder != null && folder != root) folder.count++;
			}
		}
		return root.freeze();
	}

	/** {@link PathNode}의 가변 빌드 중간 형태(freeze로 불변화). */
	private static final class MutableNode {
		final String name;
		final String path;
		int count;
		/**
		 * TreeMap keeps child folders in String natural order.
		 */
		final Map<String, MutableNode> children = new TreeMap<>(); // 폴더 이름순

		MutableNode(String name, String path) {
			this.name = Objects.requireNonNull(name);
			this.path = Objects.requireNonNull(path);
		}

		MutableNode find(String p) {
			MutableNode cur = this;
			for (String seg : p.split("/")) {
				if (seg.isEmpty()) continue;
				cur = cur.children.get(seg);
				if (cur == null) return null;
			}
			return cur;
		}

		PathNode freeze() {
			if (children.isEmpty()) return new PathNode(name, path, count, Collections.emptyList());
			List<PathNode> kids = new ArrayList<>(children.size());
			for (MutableNode child : children.values()) kids.add(child.freeze());
			return new PathNode(name, path, count, kids);
		}
	}
}
