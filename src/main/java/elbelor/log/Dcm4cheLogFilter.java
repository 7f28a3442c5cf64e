package elbelor.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Set;

import org.slf4j.Marker;

/**
 * dcm4che 로거({@code org.dcm4che3.*})가 logback으로 남기는 라인을 거르는 {@code TurboFilter}.
 *
 * <ul>
 *   <li>차단 로거 — e.g. {@code org.dcm4che3.net.Dimse},
 *       {@code org.dcm4che3.media.DicomDirWriter} (DEBUG 이하 레벨이면 DENY)</li>
 *   <li>WARN+만 허용할 로거 — e.g. {@code org.dcm4che3.data.PersonName}
 *       (WARN 미만이면 DENY)</li>
 *   <li>그 밖의 dcm4che 로거는 ROOT 레벨이 DEBUG보다 높을 때 WARN 미만 라인을 DENY</li>
 * </ul>
 */
public class Dcm4cheLogFilter extends TurboFilter {

    static final String DCM4CHE_PREFIX = "org.dcm4che3.";

    /** DEBUG/TRACE 레벨에서 항상 DENY할 로거 */
    static final Set<String> BLOCKED_LOGGERS = Set.of(
            "org.dcm4che3.net.Dimse",
            "org.dcm4che3.media.DicomDirWriter");

    /** WARN+에서만 허용하고 그 미만은 DENY할 로거 */
    static final Set<String> BLOCKED_BELOW_WARN = Set.of(
            "org.dcm4che3.data.PersonName");

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level,
                              String format, Object[] params, Throwable t) {
        String name = logger.getName();
        // Only loggers under the org.dcm4che3. prefix are judged. Every other logger gets NEUTRAL
        // and follows the normal configuration.
        if (name == null || !name.startsWith(DCM4CHE_PREFIX)) return FilterReply.NEUTRAL;
        if (level == null) return FilterReply.NEUTRAL;

        // Names must match exactly, so child loggers of a blocked name are not caught here. This
        // covers TRACE and DEBUG.
        if (level.toInt() <= Level.DEBUG_INT && BLOCKED_LOGGERS.contains(name)) return FilterReply.DENY;
        if (level.toInt() < Level.WARN_INT && BLOCKED_BELOW_WARN.contains(name)) return FilterReply.DENY;
        /** ROOT가 DEBUG보다 높게 설정되어 있으면 dcm4che의 WARN 미만 라인은 DENY */
        if (level.toInt() < Level.WARN_INT) {
            // ROOT's level is read on every call, so a later ROOT change takes effect at once.
            // DENY wins even when a dcm4che logger is set lower on its own. A null ROOT level
            // denies nothing.
            Level root = logger.getLoggerContext().getLogger(Logger.ROOT_LOGGER_NAME).getLevel();
            if (root != null && root.toInt() > Level.DEBUG_INT) return FilterReply.DENY;
        }
        return FilterReply.NEUTRAL;
    }
}
