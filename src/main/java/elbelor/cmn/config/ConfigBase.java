package elbelor.cmn.config;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config 도메인 분리를 위한 베이스 클래스.
 *
 * <p>각 도메인 전용 Config 클래스(ConfigDicom 등)가 공통으로 사용할
 * Config 레퍼런스와 로거를 제공합니다.</p>
 */
public abstract class ConfigBase {
	/**
	 * getClass() names the logger after the concrete subclass, so ConfigDicom logs under its own
	 * name.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	protected final Config config;
	
	/**
	 * Config 인스턴스를 받아 베이스 클래스 초기화
	 * 
	 * @param config Config 인스턴스 (null이면 예외)
	 * @throws IllegalArgumentException config가 null인 경우
	 */
	protected ConfigBase(Config config) {
		// Rejecting null here means no accessor below ever dereferences a null config.
		if (config == null) {
			throw new IllegalArgumentException("Config instance cannot be null");
		}
		this.config = config;
	}
	
	/**
	 * 동적 설정을 key 기반으로 조회한다. 하위 Config 클래스에서 개별 설정을 읽는 용도.
	 */
	protected String getString(String key, String defaultValue) {
		// Each subclass supplies its own default. That default is returned when the key has no
		// stored value.
		return config.getString(key, defaultValue);
	}
	
	/**
	 * 동적 설정을 key 기반으로 저장한다.
	 */
	protected boolean setString(String key, String value) {
		return config.setString(key, value);
	}
	
	/**
	 * 정수 설정을 key 기반으로 조회한다.
	 */
	protected int getInt(String key, int defaultValue) {
		return config.getInt(key, defaultValue);
	}
	
	/**
	 * 정수 설정을 key 기반으로 저장한다.
	 */
	protected boolean setInt(String key, int value) {
		return config.setInt(key, value);
	}
	
	/**
	 * Boolean 설정을 key 기반으로 조회한다.
	 */
	protected boolean getBoolean(String key, boolean defaultValue) {
		return config.getBoolean(key, defaultValue);
	}
	
	/**
	 * Boolean 설정을 key 기반으로 저장한다.
	 */
	protected boolean setBoolean(String key, boolean value) {
		return config.setBoolean(key, value);
	}

	/**
	 * Double 설정을 key 기반으로 조회한다.
	 */
	protected double getDouble(String key, double defaultValue) {
		return config.getDouble(key, defaultValue);
	}

	/**
	 * Double 설정을 key 기반으로 저장한다.
	 */
	protected boolean setDouble(String key, double value) {
		return config.setDouble(key, value);
	}

	/**
	 * 설정을 비동기로 저장한다.
	 */
	protected void save() {
		// Values written through the set methods are persisted only when this is called.
		config.SaveAsync();
	}
}
