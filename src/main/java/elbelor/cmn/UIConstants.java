package elbelor.cmn;

/**
 * UI 관련 상수
 * <p>
 * 색상, 크기, 타이머 등 UI 전반에 사용되는 상수를 정의합니다.
 */
public final class UIConstants {
	
	private UIConstants() {
		// Throwing here also blocks reflective instantiation. The class only holds constants.
		throw new UnsupportedOperationException("Constants class");
	}
	
	// ========== 색상 코드 ==========
	
	/** 선택된 요소 색상 (CSS) */
	public static final String COLOR_SELECTED = "yellow";
	
	/** 선택된 요소 색상 (CSS with background) */
	public static final String COLOR_SELECTED_CSS = "-fx-background-color: yellow;";
	
	/** 강조 표시 색상 */
	public static final String COLOR_HIGHLIGHT = "#3399ff";
	
	/** 오류 색상 */
	public static final String COLOR_ERROR = "#ff6666";
	
	/** 경고 색상 */
	public static final String COLOR_WARNING = "#ffcc00";
	
	/** 성공 색상 */
	public static final String COLOR_SUCCESS = "#66ff66";
	
	/** 비활성화 색상 */
	public static final String COLOR_DISABLED = "#cccccc";
	
	/** 투명 */
	public static final String COLOR_TRANSPARENT = "transparent";
	
	/** 그리기 주석 기본 색상 */
	public static final String COLOR_ANNOTATION = "#00ff00";
	
	/** 그리기 주석 선택 색상 */
	public static final String COLOR_ANNOTATION_SELECTED = "#ffff00";
	
	// ========== 크기 상수 ==========
	
	/** 아이콘 기본 크기 */
	public static final double ICON_SIZE_SMALL = 16.0;
	/**
	 * The icon steps run 16, 24, 32 and 48, each a multiple of 8.
	 */
	public static final double ICON_SIZE_MEDIUM = 24.0;
	public static final double ICON_SIZE_LARGE = 32.0;
	public static final double ICON_SIZE_XLARGE = 48.0;
	
	/** 버튼 기본 크기 */
	public static final double BUTTON_WIDTH_SMALL = 60.0;
	/**
	 * Button widths step 60, 100 and 150.
	 */
	public static final double BUTTON_WIDTH_MEDIUM = 100.0;
	public static final double BUTTON_WIDTH_LARGE = 150.0;
	public static final double BUTTON_HEIGHT_DEFAULT = 30.0;
	/**
	 * The toolbar button height equals ICON_SIZE_MEDIUM (24.0).
	 */
	public static final double BUTTON_HEIGHT_TOOLBAR = 24.0;
	
	// ========== 타이머/타임아웃 ==========
	
	/** 단기 타임아웃 (3초) */
	public static final int TIMEOUT_SHORT_MS = 3000;
	
	/** 중기 타임아웃 (10초) */
	public static final int TIMEOUT_MEDIUM_MS = 10000;
	
	/** 장기 타임아웃 (30초) */
	public static final int TIMEOUT_LONG_MS = 30000;
	
	/** 초장기 타임아웃 (60초) */
	public static final int TIMEOUT_VERY_LONG_MS = 60000;
	
	/** HTTP 연결 타임아웃 */
	public static final int HTTP_CONNECT_TIMEOUT_MS = 5000;
	
	/** HTTP 읽기 타임아웃 */
	public static final int HTTP_READ_TIMEOUT_MS = 10000;
	
	/** AI 진단 타임아웃 */
	public static final int AI_DIAGNOSIS_TIMEOUT_MS = 10000;
	
	// ========== 애니메이션 ==========
	
	/** 페이드 애니메이션 기본 시간 */
	public static final double FADE_DURATION_MS = 300.0;
	
	/** 슬라이드 애니메이션 기본 시간 */
	public static final double SLIDE_DURATION_MS = 200.0;
	
	/** 회전 애니메이션 기본 시간 */
	public static final double ROTATE_DURATION_MS = 500.0;
	
	/** 프로그레스 바 업데이트 간격 */
	public static final int PROGRESS_UPDATE_INTERVAL_MS = 100;
	
	// ========== 레이아웃 ==========
	
	/** 기본 패딩 */
	public static final double PADDING_DEFAULT = 10.0;
	/**
	 * Padding uses the same 5 / 10 / 20 scale as the spacing constants below.
	 */
	public static final double PADDING_SMALL = 5.0;
	public static final double PADDING_LARGE = 20.0;
	
	/** 기본 스페이싱 */
	public static final double SPACING_DEFAULT = 10.0;
	public static final double SPACING_SMALL = 5.0;
	public static final double SPACING_LARGE = 20.0;
	
	/** 기본 폰트 크기 */
	public static final double FONT_SIZE_SMALL = 10.0;
	/**
	 * The font scale runs 10 to 24, and 12 is the default step.
	 */
	public static final double FONT_SIZE_DEFAULT = 12.0;
	public static final double FONT_SIZE_MEDIUM = 14.0;
	public static final double FONT_SIZE_LARGE = 16.0;
	public static final double FONT_SIZE_TITLE = 18.0;
	public static final double FONT_SIZE_HEADER = 24.0;
	
	// ========== 뷰어 ==========
	
	/** 뷰포트 최소 크기 */
	public static final int VIEWPORT_MIN_WIDTH = 100;
	/**
	 * Viewports have a minimum size of 100 by 100.
	 */
	public static final int VIEWPORT_MIN_HEIGHT = 100;
	
	/** 뷰포트 간 간격 */
	public static final int VIEWPORT_MARGIN = 2;
	
	/** 테이블 행 높이 */
	public static final double TABLE_ROW_HEIGHT_DEFAULT = 25.0;
	/**
	 * The compact row height is 5 below the default of 25.
	 */
	public static final double TABLE_ROW_HEIGHT_COMPACT = 20.0;

	/** 리스트 셀 높이 */
	public static final double LIST_CELL_HEIGHT_DEFAULT = 24.0;
	
	// ========== 다이얼로그 ==========
	
	/** 다이얼로그 최소 크기 */
	public static final double DIALOG_MIN_WIDTH = 400.0;
	/**
	 * General dialogs have a minimum size of 400 by 200.
	 */
	public static final double DIALOG_MIN_HEIGHT = 200.0;
	
	/** 확인 다이얼로그 기본 크기 */
	public static final double CONFIRM_DIALOG_WIDTH = 300.0;
	/**
	 * Confirm dialogs have a default size of 300 by 150.
	 */
	public static final double CONFIRM_DIALOG_HEIGHT = 150.0;
	
	// ========== 스크롤/줌 ==========
	
	/** 스크롤 속도 배율 */
	public static final double SCROLL_SPEED_DEFAULT = 1.0;
	/**
	 * Fast scrolling is twice the default multiplier.
	 */
	public static final double SCROLL_SPEED_FAST = 2.0;
	
	/** 줌 배율 */
	public static final double MOUSE_WHEEL_ZOOM_FACTOR = 1.1;
	
	// ========== 투명도 ==========
	
	/** 투명도 값 */
	public static final double OPACITY_FULL = 1.0;
	/**
	 * Opacity values are on a 0.0 to 1.0 scale, where 1.0 is fully opaque.
	 */
	public static final double OPACITY_HALF = 0.5;
	/**
	 * The disabled opacity of 0.4 is dimmer than OPACITY_HALF.
	 */
	public static final double OPACITY_DISABLED = 0.4;
	/**
	 * The overlay opacity of 0.7 sits between half and full.
	 */
	public static final double OPACITY_OVERLAY = 0.7;
	
	// ========== 임계값 ==========
	
	/** 더블클릭 간격 (ms) */
	public static final int DOUBLE_CLICK_INTERVAL_MS = 500;
	
	/** 디바운스 간격 (ms) */
	public static final int DEBOUNCE_INTERVAL_MS = 300;
	
	/** 자동 저장 간격 (ms) */
	public static final int AUTO_SAVE_INTERVAL_MS = 30000;
	
	/** 최근 파일 목록 최대 개수 */
	public static final int MAX_RECENT_FILES = 10;
	
	/** 최대 히스토리 아이템 수 */
	public static final int MAX_HISTORY_ITEMS = 100;
}
