package elbelor.cmn;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 다국어 문자열 (classpath i18n/messages*.properties, UTF-8).
 *
 * <p>언어는 설정 {@code app/language} 에서 처음 사용할 때 읽고, {@link #setLocale} 로 바꾼다.
 * 없는 키는 키 자체를 돌려준다.</p>
 */
public final class I18nUtil {
    private static final Logger log = LoggerFactory.getLogger(I18nUtil.class);

    public static final String BUNDLE_BASE_NAME = "i18n/messages";

    private static final Locale[] SUPPORTED_LOCALES = {
        Locale.ENGLISH, Locale.KOREAN, Locale.SIMPLIFIED_CHINESE, Locale.JAPANESE, Locale.GERMAN
    };

    private static volatile Locale locale;
    private static volatile ResourceBundle bundle;

    private I18nUtil() {
    }

    /** 번들이 없으면 설정 언어로 읽는다. 여러 번 불러도 한 번만 읽는다. */
    public static synchronized void initBundle() {
        if (bundle != null) return;
        if (locale == null) locale = localeOf(Config.getInstance().getString("app/language", "en"));
        bundle = load(locale);
    }

    public static synchronized void setLocale(Locale newLocale) {
        locale = newLocale != null ? newLocale : Locale.ENGLISH;
        bundle = load(locale);
        log.info("[I18n] locale: {}", locale);
    }

    public static Locale getLocale() {
        initBundle();
        return locale;
    }

    public static Locale[] getSupportedLocales() {
        return SUPPORTED_LOCALES.clone();
    }

    /** FXML %key 용 번들. 없는 키는 키 자체를 돌려준다. */
    public static ResourceBundle getBundle() {
        initBundle();
        return bundle;
    }

    /** 가공 없는 값 (없으면 키). */
    public static String get(String key) {
        if (key == null) return "";
        String v = lookup(key);
        return v != null ? v : key;
    }

    /**
     * 인자가 있으면 MessageFormat 으로 채운다. 키가 없을 때 인자가 문자열 하나뿐이면 그것이 대체 문구다.
     */
    public static String get(String key, Object... args) {
        if (args == null || args.length == 0) return get(key);
        if (key == null) return "";
        String v = lookup(key);
        if (v == null) {
            return (args.length == 1 && args[0] instanceof String s) ? s : key;
        }
        // Values without a placeholder are returned as they are, so their apostrophes survive.
        if (v.indexOf('{') < 0) return v;
        try {
            return new MessageFormat(v, getLocale()).format(args);
        } catch (IllegalArgumentException e) {
            log.warn("[I18n] 형식 오류: {} = {}", key, v);
            return v;
        }
    }

    private static String lookup(String key) {
        ResourceBundle b = getBundle();
        return ((KeyFallbackBundle) b).find(key);
    }

    static Locale localeOf(String lang) {
        if (lang == null) return Locale.ENGLISH;
        return switch (lang.trim()) {
            case "ko" -> Locale.KOREAN;
            case "zh" -> Locale.SIMPLIFIED_CHINESE;
            case "ja" -> Locale.JAPANESE;
            case "de" -> Locale.GERMAN;
            default -> Locale.ENGLISH;
        };
    }

    private static ResourceBundle load(Locale loc) {
        ResourceBundle rb = null;
        try {
            rb = ResourceBundle.getBundle(BUNDLE_BASE_NAME, loc,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            log.warn("[I18n] 번들 없음: {} ({})", BUNDLE_BASE_NAME, loc);
        }
        return new KeyFallbackBundle(rb);
    }

    /** 없는 키에 키 자체를 돌려주는 번들. */
    private static final class KeyFallbackBundle extends ResourceBundle {
        private final ResourceBundle delegate;

        KeyFallbackBundle(ResourceBundle delegate) {
            this.delegate = delegate;
        }

        String find(String key) {
            return (delegate != null && delegate.containsKey(key)) ? delegate.getString(key) : null;
        }

        @Override
        protected Object handleGetObject(String key) {
            String v = find(key);
            return v != null ? v : key;
        }

        @Override
        public Enumeration<String> getKeys() {
            return delegate != null ? delegate.getKeys() : Collections.emptyEnumeration();
        }

        @Override
        public Locale getLocale() {
            return delegate != null ? delegate.getLocale() : Locale.ROOT;
        }
    }
}
