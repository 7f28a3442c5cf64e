/*
 * Builds an interaction settings object for one institution from a Gson JsonObject. Any key that
 * is missing, JSON null, of the wrong kind or unparseable keeps the classic default given in the
 * field initializers. fromJson starts from a default instance and reads each key through a typed
 * helper that takes the current field value as its fallback. The notch count and drag sensitivity
 * are then clamped. After parsing, only setInstitutionNameIfBlank changes an instance; everything
 * else is read-only through getters.
 */
package elbelor.interaction;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 기관별 조작감 프로파일. {@link JsonObject}에서 필드별로 파싱한다.
 *
 * <p>
 * 프로파일 JSON 본체엔 enum 문자열, boolean, 수치 오버라이드만 담긴다. 기관 프로파일에서 누락된 키는
 * 클래식 기본값을 유지한다 — null 체크 없이 호출부에서 그대로 쓸 수 있게 한다.
 */
public final class InteractionProfile {

	private static final Logger log = LoggerFactory.getLogger(InteractionProfile.class);

	// ── enum 값 집합 (stringly typed → enum 파싱 검증 대상) ──

	public enum WheelBoundaryBehavior {
		CLASSIC, STOP, WRAP, NEXT_CELL
	}

	public enum WheelHitTestMode {
		CLASSIC, VIEWPORT
	}

	public enum WheelTargetCell {
		CLASSIC, HOVER
	}

	public enum StackArrowKeyMode {
		FRAME, CELL
	}

	public enum CellStepShortcut {
		NONE, BRACKET, CTRL_ARROW
	}

	public enum LbDragMode {
		CLASSIC, WL, PAN
	}

	public enum WlDragOrientation {
		CLASSIC, INVERTED
	}

	// ── 필드 (클래식 기본값) ──

	private String institutionName = "";
	/**
	 * Default name reported when the JSON gives no profileName.
	 */
	private String profileName = "CLASSIC";

	private WheelBoundaryBehavior wheelBoundaryBehavior = WheelBoundaryBehavior.CLASSIC;
	private WheelHitTestMode wheelHitTestMode = WheelHitTestMode.CLASSIC;
	private WheelTargetCell wheelTargetCell = WheelTargetCell.CLASSIC;
	private boolean wheelFullLayoutPaging = false;

	/** 경계 추가 wheel notch 소비량 (클래식 1). {@link #WHEEL_NOTCH_MIN}~{@link #WHEEL_NOTCH_MAX}로 clamp. */
	private int wheelBoundaryExtraNotch = 1;
	/** 프레임당 wheel delta (클래식 0). */
	private int wheelDeltaPerFrame = 0;
	/** tile paging burst 간격(ms, 클래식 0). */
	private int tilePageBurstGapMs = 0;

	private StackArrowKeyMode stackArrowKeyMode = StackArrowKeyMode.FRAME;
	private CellStepShortcut cellStepShortcut = CellStepShortcut.NONE;

	private LbDragMode lbDragMode = LbDragMode.CLASSIC;
	private WlDragOrientation wlDragOrientation = WlDragOrientation.CLASSIC;
	/** WL 드래그 감도 배율. */
	private double wlDragSensitivity = 0.0; // 0 = 기관 프로파일이 명시하지 않음.

	private boolean tilePagingEnabled = true;

	/** 클래식 기본값 프로파일. */
	public static InteractionProfile classicDefault() {
		return new InteractionProfile();
	}

	/**
	 * JSON {@link JsonObject} 로부터 파싱. 누락 필드는 클래식 기본값 유지. 알 수 없는 enum 값은 클래식으로 강등(로그 경고).
	 */
	public static InteractionProfile fromJson(JsonObject o) {
		// A fresh instance already holds every classic default, so each helper below passes the
		// current field as its fallback and no default is repeated here.
		InteractionProfile p = new InteractionProfile();
		// A null object yields the same result as classicDefault().
		if (o == null)
			return p;
		p.institutionName = str(o, "institutionName", p.institutionName);
		p.profileName = str(o, "profileName", p.profileName);
		p.wheelBoundaryBehavior = parseEnum(o, "wheelBoundaryBehavior", WheelBoundaryBehavior.class,
				p.wheelBoundaryBehavior);
		p.wheelHitTestMode = parseEnum(o, "wheelHitTestMode", WheelHitTestMode.class, p.wheelHitTestMode);
		p.wheelTargetCell = parseEnum(o, "wheelTargetCell", WheelTargetCell.class, p.wheelTargetCell);
		p.wheelFullLayoutPaging = bool(o, "wheelFullLayoutPaging", p.wheelFullLayoutPaging);
		// The clamp also applies to values read from JSON: 0 becomes 1, 5 becomes 3, and the
		// default 1 is unchanged.
		p.wheelBoundaryExtraNotch = clampNotch(intVal(o, "wheelBoundaryExtraNotch", p.wheelBoundaryExtraNotch));
		// Neither this value nor the burst gap below is range-checked, so a negative number from
		// JSON is kept as given.
		p.wheelDeltaPerFrame = intVal(o, "wheelDeltaPerFrame", p.wheelDeltaPerFrame);
		p.tilePageBurstGapMs = intVal(o, "tilePageBurstGapMs", p.tilePageBurstGapMs);
		p.stackArrowKeyMode = parseEnum(o, "stackArrowKeyMode", StackArrowKeyMode.class, p.stackArrowKeyMode);
		p.cellStepShortcut = parseEnum(o, "cellStepShortcut", CellStepShortcut.class, p.cellStepShortcut);
		p.lbDragMode = parseEnum(o, "lbDragMode", LbDragMode.class, p.lbDragMode);
		p.wlDragOrientation = parseEnum(o, "wlDragOrientation", WlDragOrientation.class, p.wlDragOrientation);
		// Examples: 0.05 becomes 0.1, 25 becomes 10, and -2 or a missing key gives 0, which means
		// not specified.
		p.wlDragSensitivity = clampSensitivity(dbl(o, "wlDragSensitivity", p.wlDragSensitivity));
		p.tilePagingEnabled = bool(o, "tilePagingEnabled", p.tilePagingEnabled);
		// 정합성: NEXT_CELL 경계와 tilePagingEnabled=false 조합은 함께 동작하지 않으므로 경고로 드러낸다.
		if (p.wheelBoundaryBehavior == WheelBoundaryBehavior.NEXT_CELL && !p.tilePagingEnabled) {
			log.warn("[Interaction] 프로파일 정합성 경고 — wheelBoundaryBehavior=NEXT_CELL 인데 "
					+ "tilePagingEnabled=false: 경계에서 cell 넘김이 동작하지 않는다(둘은 상호 배타). 프로파일 확인 필요.");
		}
		return p;
	}

	// ── 파싱 헬퍼 ──

	private static <E extends Enum<E>> E parseEnum(JsonObject o, String key, Class<E> type, E dflt) {
		// A missing key or JSON null returns the fallback silently; only a malformed value logs a
		// warning.
		if (o == null || !o.has(key) || o.get(key).isJsonNull())
			return dflt;
		String v;
		try {
			// getAsString throws for values that are not strings, such as objects; that case is
			// logged and the fallback is used.
			v = o.get(key).getAsString().trim();
		} catch (Exception ex) {
			log.warn("[Interaction] 프로파일 필드 '{}' 문자열 아님 → {} 강등", key, dflt);
			return dflt;
		}
		// A blank string, such as "  ", counts as not given and logs nothing.
		if (v.isEmpty())
			return dflt;
		try {
			// Upper-casing makes matching case-insensitive: " wrap " becomes WRAP, but "next-cell"
			// still fails and falls back with a warning.
			return Enum.valueOf(type, v.toUpperCase());
		} catch (IllegalArgumentException ex) {
			log.warn("[Interaction] 프로파일 enum 파싱 실패 — {}='{}' → {} 강등", key, v, dflt);
			return dflt;
		}
	}

	private static String str(JsonObject o, String key, String dflt) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull())
			return dflt;
		try {
			// The text is not trimmed. Unlike the other helpers, a failed read falls back without
			// logging.
			return o.get(key).getAsString();
		} catch (Exception ex) {
			return dflt;
		}
	}

	private static boolean bool(JsonObject o, String key, boolean dflt) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull())
			return dflt;
		try {
			return o.get(key).getAsBoolean();
		} catch (Exception ex) {
			log.warn("[Interaction] 프로파일 필드 '{}' boolean 아님 → {} 유지", key, dflt);
			return dflt;
		}
	}

	private static int intVal(JsonObject o, String key, int dflt) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull())
			return dflt;
		try {
			// No range check here; callers that need bounds, such as clampNotch, apply them after
			// reading.
			return o.get(key).getAsInt();
		} catch (Exception ex) {
			log.warn("[Interaction] 프로파일 필드 '{}' int 아님 → {} 유지", key, dflt);
			return dflt;
		}
	}

	private static double dbl(JsonObject o, String key, double dflt) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull())
			return dflt;
		try {
			return o.get(key).getAsDouble();
		} catch (Exception ex) {
			log.warn("[Interaction] 프로파일 필드 '{}' double 아님 → {} 유지", key, dflt);
			return dflt;
		}
	}

	/**
	 * Allowed range for the extra boundary notch count, used by clampNotch.
	 */
	private static final int WHEEL_NOTCH_MIN = 1;
	private static final int WHEEL_NOTCH_MAX = 3;

	/**
	 * wheelBoundaryExtraNotch를 {@link #WHEEL_NOTCH_MIN}~{@link #WHEEL_NOTCH_MAX}로 clamp.
	 */
	private static int clampNotch(int v) {
		if (v < WHEEL_NOTCH_MIN)
			return WHEEL_NOTCH_MIN;
		if (v > WHEEL_NOTCH_MAX)
			return WHEEL_NOTCH_MAX;
		return v;
	}

	/** wlDragSensitivity 허용 범위. */
	private static final double SENS_MIN = 0.1;
	private static final double SENS_MAX = 10.0;

	/**
	 * wlDragSensitivity를 {@link #SENS_MIN}~{@link #SENS_MAX}로 clamp. 0(미지정 sentinel)은 그대로
	 * 둔다. 음수/NaN은 0 취급(= 미지정).
	 */
	private static double clampSensitivity(double v) {
		// The `<= 0` test keeps 0 as the "not specified" marker and maps negatives and NaN to it;
		// only positive values are clamped.
		if (Double.isNaN(v) || v <= 0)
			return 0.0;
		// A positive value below the minimum is raised: 0.02 becomes 0.1, not 0.
		if (v < SENS_MIN)
			return SENS_MIN;
		if (v > SENS_MAX)
			return SENS_MAX;
		return v;
	}

	// ── 접근자 ──

	public String getInstitutionName() {
		return institutionName;
	}

	public String getProfileName() {
		return profileName;
	}

	public WheelBoundaryBehavior getWheelBoundaryBehavior() {
		return wheelBoundaryBehavior;
	}

	public WheelHitTestMode getWheelHitTestMode() {
		return wheelHitTestMode;
	}

	public WheelTargetCell getWheelTargetCell() {
		return wheelTargetCell;
	}

	public boolean isWheelFullLayoutPaging() {
		return wheelFullLayoutPaging;
	}

	public int getWheelBoundaryExtraNotch() {
		return wheelBoundaryExtraNotch;
	}

	public int getWheelDeltaPerFrame() {
		return wheelDeltaPerFrame;
	}

	public int getTilePageBurstGapMs() {
		return tilePageBurstGapMs;
	}

	public StackArrowKeyMode getStackArrowKeyMode() {
		return stackArrowKeyMode;
	}

	public CellStepShortcut getCellStepShortcut() {
		return cellStepShortcut;
	}

	public LbDragMode getLbDragMode() {
		return lbDragMode;
	}

	public WlDragOrientation getWlDragOrientation() {
		return wlDragOrientation;
	}

	/** 프로파일이 명시하지 않았으면 0 반환. */
	public double getWlDragSensitivity() {
		return wlDragSensitivity;
	}

	public boolean isTilePagingEnabled() {
		return tilePagingEnabled;
	}

	/** institutionName이 비어 있으면 주어진 값으로 채운다. */
	void setInstitutionNameIfBlank(String inst) {
		// Replaces a null, empty or whitespace-only name, such as "  ", with inst. A non-blank
		// name from the JSON is kept, and a null inst changes nothing. Package-private, so only
		// callers in the same package can fill the name.
		if ((institutionName == null || institutionName.isBlank()) && inst != null) {
			institutionName = inst;
		}
	}
}
