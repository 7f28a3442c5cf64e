package elbelor.cmn;

import elbelor.cmn.config.ConfigLayer;

/**
 * 설정창 테이블 한 "행"의 표시용 불변 값.
 *
 * @param path              설정 식별자(예: {@code system/ui_lang})
 * @param layer             등록 키의 설정 계층. 비등록 키는 {@code null}
 * @param registered        등록 스키마 키 여부
 * @param kind              키 종류
 * @param replacedBy        대체 안내. OLD_KEY/DEPRECATED일 때만 의미 있음(아니면 {@code null})
 * @param source            출처(@see {@link #determineSource})
 * @param type              편집기 위젯 결정용 타입
 * @param currentValue      유효값
 * @param defaultValue      등록 기본값. 없으면 {@code null}
 * @param serverValue       서버 값. 서버 스냅샷에 없으면 {@code null}
 * @param serverUserValue   서버 설정함(USER 계층) 원본 값. 부재는 {@code null}
 * @param description       설명 텍스트
 * @param meta              키 메타데이터
 * @param modified          기본값에서 바뀐 항목 여부
 * @param lockedByServer    서버에 값이 있는 키(PC 편집 잠김)
 * @param overriddenByServer 같은 키가 서버에도 있어 유효값이 서버쪽에 가려진 상태
 * @param restartRequired   변경이 즉시 반영되지 않는 설정
 * @param deletable         편집기 삭제 가능 여부
 */
public record ConfigEntryView(
		String path,
		ConfigLayer layer,
		boolean registered,
		KeyKind kind,
		String replacedBy,
		Source source,
		Config.ConfigItemType type,
		String currentValue,
		String defaultValue,
		String serverValue,
		String serverUserValue,
		String description,
		ConfigKeyMeta meta,
		boolean modified,
		boolean lockedByServer,
		boolean overriddenByServer,
		boolean restartRequired,
		boolean deletable) {

	/** 행 출처. 우선순위 = 서버(일반/캐시)>MY설정>PC(부트스트랩/값)>기본값은 {@link #determineSource}가 정한다. */
	public enum Source {
		SERVER,           // 서버 설정
		SERVER_CACHE,     // 서버 설정 캐시
		MY_SETTINGS,      // MY설정(USER 계층)
		PC_BOOTSTRAP,     // SERVER 계층 키의 PC 값
		PC,               // PC 값
		DEFAULT           // 기본값
	}

	/** 키 종류. */
	public enum KeyKind {
		NORMAL,            // 그 외 등록 키
		AUTO_GENERATED,    // 동적 네임스페이스 아래의 비등록 키
		UNREGISTERED,       // 스키마에 없는 경로이고 매핑된 대체 경로도 없음
		OLD_KEY,           // 스키마에 없는 경로이며 대체 경로가 매핑됨
		DEPRECATED         // 아직 등록되었지만 폐기됨
	}

	/**
	 * 출처 결정.
	 *
	 * @param serverHasKey     서버 설정 스냅샷에 이 키가 있는지
	 * @param serverChip       서버 칩 종류({@code SERVER}면 서버, 그 밖은 캐시)
	 * @param registered       등록 키 여부
	 * @param registeredLayer  등록 키의 계층. 비등록 키는 null
	 * @param userLayerHas     USER 계층에 값이 있는지
	 * @param localCustomized  로컬 값이 기본값과 다르고 비어 있지 않음
	 */
	public static Source determineSource(boolean serverHasKey,
										 ServerConfigState.ChipKind serverChip,
										 boolean registered,
										 ConfigLayer registeredLayer,
										 boolean userLayerHas,
										 boolean localCustomized) {
		if (serverHasKey) {
			// A server-held key wins whatever its layer. Any chip other than SERVER, including
			// null, means cache.
			return serverChip == ServerConfigState.ChipKind.SERVER ? Source.SERVER : Source.SERVER_CACHE;
		}
		// For USER-layer keys, a value in the USER layer is enough even without a local
		// customization.
		if (registered && registeredLayer == ConfigLayer.USER && (userLayerHas || localCustomized)) {
			return Source.MY_SETTINGS;
		}
		if (registered && registeredLayer == ConfigLayer.SERVER && localCustomized) {
			return Source.PC_BOOTSTRAP;
		}
		// Unregistered keys with a local value count as PC. A registered SERVER-layer key with no
		// local value falls through to DEFAULT.
		if ((!registered || registeredLayer == ConfigLayer.LOCAL) && localCustomized) {
			return Source.PC;
		}
		return Source.DEFAULT;
	}

	/** 재시작 필요 여부. 메타의 명시값을 우선하고, 없으면 USER 계층만 재시작을 요하지 않는다. */
	public static boolean determineRestartRequired(ConfigKeyMeta meta, ConfigLayer registeredLayer) {
		if (meta != null && meta.restartRequired() != null) return meta.restartRequired();
		// A null meta or an unset flag means a null layer (unregistered) requires restart too.
		// Only USER returns false.
		return registeredLayer != ConfigLayer.USER;
	}

	/** 마지막 세그먼트(설정이름). */
	public String name() {
		int slash = path.lastIndexOf('/');
		// A path without '/' is its own name.
		return slash >= 0 ? path.substring(slash + 1) : path;
	}

	/** 비밀 여부. */
	public boolean isSecret() {
		return Config.isDumpMaskedKey(path);
	}

	/** 표시 문자열. 비밀 키의 비어 있지 않은 값은 마스킹한다. */
	public String currentValueDisplay() { return display(currentValue); }
	public String defaultValueDisplay() { return display(defaultValue); }
	public String serverValueDisplay() { return display(serverValue); }
	public String serverUserValueDisplay() { return display(serverUserValue); }

	private String display(String v) {
		if (v == null) return null;
		// Empty values stay empty so a blank secret shows as blank. The mask has a fixed length,
		// so the real length is not shown.
		return isSecret() && !v.isEmpty() ? "\u25cf\u25cf\u25cf\u25cf" : v;
	}
}
