package elbelor.cmn;

/**
 * 편집기 행의 편집 가능 판정.
 */
public final class ConfigEditRules {

	/** 정체성 키 - 관리자만 PC 값을 바꾼다. */
	public static final String PRODUCT_NAME_KEY = "app/productName";

	private ConfigEditRules() {
		// 유틸리티 클래스는 생성하지 않는다.
	}

	/** PC 행 편집을 막는 사유(없으면 {@link #NONE}). */
	public enum PcBlock {
		NONE, LOCKED_BY_SERVER, ADMIN_ONLY, SECRET
	}

	/** PC 행의 편집 차단 사유. 먼저 검사하는 사유가 우선한다. */
	public static PcBlock pcBlock(ConfigEntryView e, boolean admin) {
		// A missing row is treated as locked, so nothing is editable.
		if (e == null) return PcBlock.LOCKED_BY_SERVER;   // 행이 없으면 편집 금지
		// Order sets priority. Secret beats server lock, and the lock beats admin-only, so an
		// admin still cannot edit a secret PC value.
		if (e.isSecret()) return PcBlock.SECRET;                        // 비밀
		if (e.lockedByServer()) return PcBlock.LOCKED_BY_SERVER;        // 서버에 값이 있는 키
		if (PRODUCT_NAME_KEY.equals(e.path()) && !admin) return PcBlock.ADMIN_ONLY;
		return PcBlock.NONE;
	}

	/** PC 행을 편집할 수 있는 경우. */
	public static boolean canEditPc(ConfigEntryView e, boolean admin) {
		return pcBlock(e, admin) == PcBlock.NONE;
	}

	/** PC 값을 기본값으로 되돌릴(리셋) 수 있는 경우. */
	public static boolean canResetPc(ConfigEntryView e, boolean admin) {
		// Reset also needs a registered key with a declared default.
		return canEditPc(e, admin) && e.registered() && e.defaultValue() != null;
	}

	/** 서버 값을 수정할 수 있는 경우. */
	public static boolean canEditServer(ConfigEntryView e, boolean admin, boolean serverAvailable) {
		// Secret keys block server edits but not server deletes.
		return admin && serverAvailable && e != null && !e.isSecret();
	}

	/** 서버 값을 삭제할 수 있는 경우. */
	public static boolean canDeleteServer(ConfigEntryView e, boolean admin, boolean serverAvailable) {
		return admin && serverAvailable && e != null && e.serverValue() != null;
	}
}
