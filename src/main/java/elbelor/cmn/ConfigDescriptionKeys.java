package elbelor.cmn;

/**
 * 설정 키 사용자 설명의 번역 키 해석.
 */
public final class ConfigDescriptionKeys {

    private ConfigDescriptionKeys() {
    }

    /**
     * 메타의 번역 키로 찾은 사용자 설명. 키가 없거나 번역이 없으면 {@code null}.
     */
    public static String userText(ConfigKeyMeta meta) {
        if (meta == null || meta.descriptionI18nKey() == null || meta.descriptionI18nKey().isBlank()) {
            return null;
        }
        String key = meta.descriptionI18nKey();
        String text = I18nUtil.get(key);
        // I18nUtil returns the key itself when there is no translation.
        return (text == null || text.equals(key) || text.isBlank()) ? null : text;
    }
}
