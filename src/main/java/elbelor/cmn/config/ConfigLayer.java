package elbelor.cmn.config;

/**
 * Config 쓰기 대상 계층.
 */
public enum ConfigLayer {
	/** 서버 설정 */
	SERVER,
	
	/** 유저별 설정 */
	USER,
	
	/** 로컬 설정 */
	LOCAL
}
