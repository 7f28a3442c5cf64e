package elbelor.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 설정 기반 로그 레벨 적용을 담당하는 static 헬퍼.
 *
 * <p>설정값 적용:
 * <pre>{@code
 * LogLevelSupport.applyFromConfig();
 * }</pre>
 *
 * <p>직접 변경:
 * <pre>{@code
 * LogLevelSupport.applyRootLevel("DEBUG");
 * }</pre>
 */
public final class LogLevelSupport {

    private static final Logger log = LoggerFactory.getLogger(LogLevelSupport.class);

    private LogLevelSupport() {}

    /**
     * {@link Config#getLogLevel()}의 로그 레벨을 읽어 Logback ROOT 레벨에 반영한다.
     * 설정값이 없거나 비어 있으면 INFO를 적용한다.
     */
    public static void applyFromConfig() {
        try {
            String level = Config.getInstance().getLogLevel();
            applyRootLevel(level);
            // Logs the raw config text, not the resolved Level. At WARN or ERROR this INFO line
            // itself is suppressed.
            log.info("[Startup] 로그 레벨 설정: {}", level);
        } catch (Exception e) {
            log.warn("[Startup] 로그 레벨 설정 실패, 기존 레벨 유지", e);
        }
    }

    /**
     * Logback ROOT 로거의 레벨을 직접 변경한다.
     *
     * @param level "TRACE", "DEBUG", "INFO", "WARN", "ERROR" 중 하나
     */
    public static void applyRootLevel(String level) {
        try {
            // Assumes Logback is the SLF4J binding. If not, the cast fails, a warning is logged
            // and ROOT keeps its level.
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger root =
                    context.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
            root.setLevel(toLevel(level));
        } catch (Exception e) {
            log.warn("[Startup] 로그 레벨 변경 실패", e);
        }
    }

    /**
     * 문자열을 Logback {@link Level}로 변환한다.
     * 알 수 없는 레벨은 INFO로 폴백한다.
     */
    static Level toLevel(String level) {
        // Null, blank and unrecognised names such as "OFF" all become INFO rather than an error.
        if (level == null || level.isBlank()) return Level.INFO;
        return switch (level.trim().toUpperCase()) {
            case "TRACE" -> Level.TRACE;
            case "DEBUG" -> Level.DEBUG;
            case "INFO"  -> Level.INFO;
            case "WARN"  -> Level.WARN;
            case "ERROR" -> Level.ERROR;
            default      -> Level.INFO;
        };
    }
}
