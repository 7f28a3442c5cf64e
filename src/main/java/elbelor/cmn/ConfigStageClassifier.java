package elbelor.cmn;

import elbelor.cmn.config.ConfigLayer;

/**
 * ConfigStageClassifier — Config 항목 기반 계층 분류 유틸리티.
 *
 * 미등록 키 또는 null 키는 LOCAL 반환.
 */
public final class ConfigStageClassifier {

    private ConfigStageClassifier() {}

    /**
     * key의 계층 반환.
     * Config 에서 ConfigItem 의 layer 를 조회.
     * 미등록 key / null key 는 LOCAL 반환.
     */
    public static ConfigLayer getLayer(String key) {
        if (key == null) return ConfigLayer.LOCAL;
        Config.ConfigItem item = Config.getInstance().findItem(key);
        // Unregistered keys fall back to LOCAL, so isLocalConfig is true for any unknown key,
        // including null.
        return item != null ? item.getLayer() : ConfigLayer.LOCAL;
    }

    /**
     * SERVER 계층 여부.
     */
    public static boolean isServerConfig(String key) {
        return getLayer(key) == ConfigLayer.SERVER;
    }

    /**
     * USER 계층 여부.
     */
    public static boolean isUserConfig(String key) {
        return getLayer(key) == ConfigLayer.USER;
    }

    /**
     * LOCAL 계층 여부.
     */
    public static boolean isLocalConfig(String key) {
        return getLayer(key) == ConfigLayer.LOCAL;
    }
}
