package elbelor.fx;

/**
 * SVG path 아이콘
 */
public enum Icons {
	/** 눈(보기) */
	VIEWER("M0,6 C3,0 13,0 16,6 C13,12 3,12 0,6 Z M8,3 A3,3 0 1,0 8,9 A3,3 0 1,0 8,3 Z"),
	/** 눈 가림(숨기기) */
	VIEWER_OFF("M0,6 C3,0 13,0 16,6 C13,12 3,12 0,6 Z M8,3 A3,3 0 1,0 8,9 A3,3 0 1,0 8,3 Z M1,0 L16,11 L15,12 L0,1 Z");

	private final String content;

	Icons(String content) {
		this.content = content;
	}

	/** SVG path 데이터 */
	public String getContent() {
		return content;
	}
}
