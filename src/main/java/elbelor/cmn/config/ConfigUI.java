package elbelor.cmn.config;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import elbelor.cmn.Config;

/**
 * UI 관련 설정을 관리하는 클래스입니다.
 * 폰트, 색상, 툴바, 오버레이 등 사용자 인터페이스 설정을 관리합니다.
 */
public class ConfigUI extends ConfigBase {

    // === 툴바 설정 키 ===
    private static final String KEY_TOOLBAR_SIZE = "mView/toolbar/size";
    private static final String KEY_TOOLBAR_HIDE = "mView/toolbar/hide";
    private static final String KEY_TOOLBAR_ZOOMFIT = "mView/toolbar/zoomfit";

    // === 기타 UI 설정 키 ===
    private static final String KEY_SHOW_FOCUS_INDICATOR = "mView/ui/showFocusIndicator";
    /**
     * The speed is a timer interval in milliseconds, so a larger value plays frames more slowly.
     */
    private static final String KEY_STACK_ANIMATION_SPEED = "mView/stackanimation/speed";

    // === 오버레이 설정 키 ===
    private static final String KEY_OVERLAY_FONT = "mView/overlay/font";
    private static final String KEY_OVERLAY_TEXTCOLOR = "mView/overlay/textcolor";
    private static final String KEY_OVERLAY_SAVE = "mView/overlay/save";
    private static final String KEY_OVERLAY_16BIT_WL_MODE = "mView/overlay/wl16DisplayMode";

    // === 기본값 ===
    private static final String DEFAULT_TOOLBAR_SIZE = "Icon80x60Text";
    private static final int DEFAULT_ANIMATION_SPEED = 20;
    /**
     * Matches OVERLAY_16BIT_WL_MODE_BC. The getter maps any unrecognized stored value to "bc"
     * anyway.
     */
    private static final String DEFAULT_OVERLAY_16BIT_WL_MODE = "bc";

    // === 오버레이 16bit WL 표시 모드 상수 ===
    public static final String OVERLAY_16BIT_WL_MODE_BC = "bc";
    /**
     * getOverlay16BitWlMode only ever returns one of these three lowercase strings, so callers can
     * compare against them directly.
     */
    public static final String OVERLAY_16BIT_WL_MODE_WL = "wl";
    public static final String OVERLAY_16BIT_WL_MODE_BOTH = "both";

    /**
     * ConfigUI 생성자.
     *
     * @param config Config 인스턴스
     */
    public ConfigUI(Config config) {
        super(config);
    }

    // =====================================================
    // 툴바 설정
    // =====================================================

    /**
     * 툴바 크기를 가져옵니다.
     *
     * @return 툴바 크기 (기본값: "Icon80x60Text")
     */
    public String getToolbarSize() {
        return getString(KEY_TOOLBAR_SIZE, DEFAULT_TOOLBAR_SIZE);
    }

    /**
     * 툴바 크기를 설정합니다.
     *
     * @param size 툴바 크기
     * @return 성공 여부
     */
    public boolean setToolbarSize(String size) {
        return setString(KEY_TOOLBAR_SIZE, size);
    }

    /**
     * 숨길 툴바 버튼 목록을 가져옵니다.
     *
     * @return 숨길 버튼 목록
     */
    public String getToolbarHide() {
        // Kept as one raw string. It is not parsed here.
        return getString(KEY_TOOLBAR_HIDE, "");
    }

    /**
     * 숨길 툴바 버튼 목록을 설정합니다.
     *
     * @param hideList 숨길 버튼 목록
     * @return 성공 여부
     */
    public boolean setToolbarHide(String hideList) {
        return setString(KEY_TOOLBAR_HIDE, hideList);
    }

    /**
     * 툴바 zoomfit 기능 사용 여부를 확인합니다.
     *
     * @return zoomfit 기능 사용 여부
     */
    public boolean isToolbarZoomFit() {
        return getBoolean(KEY_TOOLBAR_ZOOMFIT, true);
    }

    /**
     * 툴바 zoomfit 기능 사용 여부를 설정합니다.
     *
     * @param enabled zoomfit 기능 사용 여부
     * @return 성공 여부
     */
    public boolean setToolbarZoomFit(boolean enabled) {
        return setBoolean(KEY_TOOLBAR_ZOOMFIT, enabled);
    }

    // =====================================================
    // 기타 UI 설정
    // =====================================================

    /**
     * 포커스 틀 표시 여부를 확인합니다.
     *
     * @return 포커스 틀 표시 여부 (기본값: true)
     */
    public boolean isShowFocusIndicator() {
        return getBoolean(KEY_SHOW_FOCUS_INDICATOR, true);
    }

    /**
     * 포커스 틀 표시 여부를 설정합니다.
     *
     * @param show 포커스 틀 표시 여부
     * @return 성공 여부
     */
    public boolean setShowFocusIndicator(boolean show) {
        return setBoolean(KEY_SHOW_FOCUS_INDICATOR, show);
    }

    /**
     * MG 영상 fit 시 세로 fit 이 넘치면 전체가 보이도록 맞출지 여부 (기본값: false).
     */
    public boolean isMgFitContain() {
        return getBoolean("mView/mg/fitContain", false);
    }

    /**
     * MG 영상 fit 을 유방 조직 범위 기준 zoom 으로 할지 여부 (기본값: false).
     */
    public boolean isMgFitTissue() {
        return getBoolean("mView/mg/fitTissue", false);
    }

    /**
     * 프레임 애니메이션 재생 속도를 가져옵니다.
     * 타이머 간격(ms) 값으로, 180 프레임 기준 시간(초) = (속도 × 180) / 1000
     *
     * @return 애니메이션 재생 속도 (ms 단위)
     */
    public int getStackAnimationSpeed() {
        // Example: the default 20 ms times 180 frames gives 3600 ms, or 3.6 s, and a value of 10
        // gives 1.8 s. Zero or negative values are not rejected here.
        return getInt(KEY_STACK_ANIMATION_SPEED, DEFAULT_ANIMATION_SPEED);
    }

    /**
     * 프레임 애니메이션 재생 속도를 설정합니다.
     *
     * @param speed 애니메이션 재생 속도 (ms 단위)
     * @return 성공 여부
     */
    public boolean setStackAnimationSpeed(int speed) {
        return setInt(KEY_STACK_ANIMATION_SPEED, speed);
    }

    // =====================================================
    // 오버레이 설정
    // =====================================================

    /**
     * 오버레이 폰트를 가져옵니다.
     *
     * @return 오버레이 폰트
     */
    public Font getOverlayFont() {
        Font font = config.getFont(KEY_OVERLAY_FONT);
        // getFont takes no fallback, so the SansSerif 11 default is supplied here when it returns
        // null.
        return font != null ? font : Font.font("SansSerif", 11);
    }

    /**
     * 오버레이 폰트를 설정합니다.
     *
     * @param font 오버레이 폰트
     * @return 성공 여부
     */
    public boolean setOverlayFont(Font font) {
        return config.setFont(KEY_OVERLAY_FONT, font);
    }

    /**
     * 오버레이 텍스트 색상을 가져옵니다.
     *
     * @return 오버레이 텍스트 색상
     */
    public Color getOverlayTextColor() {
        // Unlike the font, the color fallback is passed straight to config.getColor.
        return config.getColor(KEY_OVERLAY_TEXTCOLOR, Color.WHITE);
    }

    /**
     * 오버레이 텍스트 색상을 설정합니다.
     *
     * @param color 오버레이 텍스트 색상
     * @return 성공 여부
     */
    public boolean setOverlayTextColor(Color color) {
        return config.setColor(KEY_OVERLAY_TEXTCOLOR, color);
    }

    /**
     * 오버레이 저장 설정을 가져옵니다.
     *
     * @return 오버레이 저장 설정
     */
    public String getOverlaySave() {
        return getString(KEY_OVERLAY_SAVE, "");
    }

    /**
     * 오버레이 저장 설정을 설정합니다.
     *
     * @param save 오버레이 저장 설정
     * @return 성공 여부
     */
    public boolean setOverlaySave(String save) {
        return setString(KEY_OVERLAY_SAVE, save);
    }

    /**
     * 16bit 이미지의 WL/WC 오버레이 표시 모드를 가져옵니다.
     *
     * @return WL/WC 오버레이 표시 모드 ("bc", "wl", "both")
     */
    public String getOverlay16BitWlMode() {
        // Matching is case-insensitive, so "WL" gives "wl" and "Both" gives "both". Anything else,
        // including null, "" or a typo, gives "bc".
        String mode = getString(KEY_OVERLAY_16BIT_WL_MODE, DEFAULT_OVERLAY_16BIT_WL_MODE);
        if (OVERLAY_16BIT_WL_MODE_WL.equalsIgnoreCase(mode)) {
            return OVERLAY_16BIT_WL_MODE_WL;
        }
        if (OVERLAY_16BIT_WL_MODE_BOTH.equalsIgnoreCase(mode)) {
            return OVERLAY_16BIT_WL_MODE_BOTH;
        }
        return OVERLAY_16BIT_WL_MODE_BC;
    }

    /**
     * 16bit 이미지의 WL/WC 오버레이 표시 모드를 설정합니다.
     *
     * @param mode 표시 모드 ("bc", "wl", "both")
     * @return 성공 여부
     */
    public boolean setOverlay16BitWlMode(String mode) {
        // Stored as given with no normalization. "WL" stays "WL" in the config and is normalized
        // only when read.
        return setString(KEY_OVERLAY_16BIT_WL_MODE, mode);
    }

    // =====================================================
    // UI 설정 유틸리티
    // =====================================================

    /**
     * 현재 UI 설정을 로그에 출력합니다.
     */
    public void logUiConfiguration() {
        // Debug level. Each getter re-reads the config, so this shows the current values.
        log.debug("[UI] === UI 설정 ===");
        log.debug("[UI] Toolbar Size: {}", getToolbarSize());
        log.debug("[UI] Toolbar Hide: {}", getToolbarHide());
        log.debug("[UI] Toolbar Zoom Fit: {}", isToolbarZoomFit());
        log.debug("[UI] Show Focus Indicator: {}", isShowFocusIndicator());
        log.debug("[UI] Stack Animation Speed: {} ms", getStackAnimationSpeed());
        log.debug("[UI] Overlay Font: {}", getOverlayFont());
        log.debug("[UI] Overlay Text Color: {}", getOverlayTextColor());
        log.debug("[UI] Overlay Save: {}", getOverlaySave());
        log.debug("[UI] =================");
    }
}
