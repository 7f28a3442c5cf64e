package elbelor.dicom.sr.ai;

/**
 * AI module Structured Report가 사용하는 Coded Entry 식별자 모음.
 *
 * 표준 코드와 사설 코드(AI###)를 모듈 내부에서 매직 스트링 형태로 분산 사용하지 않고 한 곳에 모은다.
 *
 * <p>참고:
 * <ul>
 *   <li>{@code 125007} – Measurement Group concept</li>
 *   <li>{@code 112039}/{@code 112040} – Tracking Identifier/UID</li>
 *   <li>{@code 260753009} – Source</li>
 * </ul>
 *
 */
public final class AiCodes {

    /**
     * Constants only. Every code is compared with a concept name's code value by exact,
     * case-sensitive equality. The measurement and descriptor codes are also case labels in
     * AiLesionReader.handleNumChild, so they must stay compile-time constants with distinct
     * values; two equal values would not compile. CORNERSTONE_FREE_TEXT is matched as a code
     * value, not against the code meaning. MANUFACTURER_AI_MODULE is the exception: it is compared
     * after trimming and ignoring case.
     */
    private AiCodes() {
    }

    // ─── 병변/결절 중심점 좌표 ─────────────────────────────────

    /** 중심점 X (mm). */
    public static final String CENTER_X = "AI003";

    /** 중심점 Y (mm). */
    public static final String CENTER_Y = "AI004";

    /** 중심점 Z (mm). */
    public static final String CENTER_Z = "AI022";

    // ─── 유두 기준 거리 ────────────────────────────────────────

    /** 유두 기준 X 거리 (mm). */
    public static final String NIPPLE_DISTANCE_X = "AI007";

    /** 유두 기준 Y 거리 (mm). */
    public static final String NIPPLE_DISTANCE_Y = "AI011";

    // ─── 경계/범위 좌표 ────────────────────────────────────────

    /** Y축 최소 경계 좌표 (mm). */
    public static final String BOUNDARY_Y_MIN = "AI005";

    /** Y축 최대 경계 좌표 (mm). */
    public static final String BOUNDARY_Y_MAX = "AI006";

    // ─── 치수 (mm) ─────────────────────────────────────────────

    /** 너비 (mm). */
    public static final String WIDTH = "AI019";

    /** 높이 (mm). */
    public static final String HEIGHT = "AI020";

    /** 두께 (mm). */
    public static final String THICKNESS = "AI021";

    /**
     * 최대 지름 (mm).
     *
     * <p>AI SR에서 본 코드로 maxLength를 읽는다.
     */
    public static final String MAX_LENGTH = "33001003";

    /** 부피. */
    public static final String VOLUME = "118565006";

    /** 표면적. */
    public static final String SURFACE_AREA = "410668003";

    // ─── 형태/특징 (코딩 도메인 숫자) ──────────────────────────

    /** 음영 패턴 (정수 descriptor). */
    public static final String ECHO_PATTERN = "AI014";

    /** 형상 (정수 descriptor). */
    public static final String SHAPE = "AI015";

    /** 방향 (정수 descriptor). */
    public static final String ORIENTATION = "AI016";

    /** 경계 (정수 descriptor). */
    public static final String MARGIN = "AI017";

    // ─── 악성도 / BI-RADS ─────────────────────────────────────

    /** 악성도 평균 (%). */
    public static final String MALIGNANCY_MEAN = "AI012";

    /** 악성도 최대 (%). */
    public static final String MALIGNANCY_MAX = "AI013";

    /** BI-RADS 카테고리 (0, 1, 2, 3, 4, 5, 6). */
    public static final String BI_RADS = "AI023";

    // ─── Slice 범위 ────────────────────────────────────────────

    /** 시작 슬라이스 번호. */
    public static final String START_SLICE = "AI024";

    /** 끝 슬라이스 번호. */
    public static final String END_SLICE = "AI025";

    // ─── 구조적 / 규격 코드 ─────────────────────────────────────

    /** Measurement Group concept. */
    public static final String MEASUREMENT_GROUP = "125007";

    /** Tracking Identifier (텍스트 식별자). */
    public static final String TRACKING_ID = "112039";

    /** Tracking Unique Identifier (UID ValueType). */
    public static final String TRACKING_UID = "112040";

    /** Measurement Source. */
    public static final String SOURCE = "260753009";

    /**
     * Cornerstone3DTools annotation free-text (NUM, summaryLabel 보관용).
     *
     * <p>이 값은 value가 아닌 concept code이다. AI SR에서 NUM ValueType 항목의 concept code가
     * 이 값과 일치하면 summary 항목으로 간주하고, 그 자식 SCOORD3D/SCOORD의 contour를 추가한다.
     */
    public static final String CORNERSTONE_FREE_TEXT = "CORNERSTONEFREETEXT";

    /** AI SR 식별 시 manufacturer 필터 값.
     *
     * <p>실제 식별은 {@link AiLesionReader#isAiSR}에서 이 값 또는 AI012/AI023 코드 존재로 수행된다.
     */
    public static final String MANUFACTURER_AI_MODULE = "AI Module";
}
