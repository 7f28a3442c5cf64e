package elbelor.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * 로그 설정 로딩 실패 시 원인을 기록하는 유틸 클래스.
 *
 * <p>원인을 {@link #FILE_NAME} 에 남긴다.
 *
 * <p>기록 경로 규칙:
 * {@code C:/PACSDATA/LOG/<appLogDirName>/logconfig_error.txt}
 *
 * <p>기록 실패는 밖으로 던지지 않는다(최선 노력). 동시에 {@code System.err} 로도 내용을 그대로 출력한다.
 *
 * <p>기록 대상은 2종류:
 * <ul>
 *   <li>{@link #reportException} — 로그 설정이 예외로 끝났을 때</li>
 *   <li>{@link #reportJoranErrors} — 예외 없이 끝났더라도 Joran 이 ERROR 상태를 남겼을 때</li>
 * </ul>
 */
public final class LogConfigErrorReporter {

    static final String DEFAULT_LOG_BASE_DIR = "C:/PACSDATA/LOG";
    public static final String FILE_NAME = "logconfig_error.txt";

    /** 이 크기를 넘었으면 기존 내용을 비우고 새로 시작(축적하지 않음) */
    static final long MAX_BYTES = 1024L * 1024L;

    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private LogConfigErrorReporter() {}

    public static void reportException(String appLogDirName, String configPath, Throwable error) {
        List<String> linesToWrite = new ArrayList<>();
        linesToWrite.add(formatLine(configPath, "EXCEPTION", describe(error)));
        write(Paths.get(DEFAULT_LOG_BASE_DIR), appLogDirName, linesToWrite);
    }

    /**
     * Any failure, including one inside the Joran scan, gives false. True means error lines were
     * found, whether or not the file write worked.
     */
    public static boolean reportJoranErrors(String appLogDirName, String configPath,
                                            LoggerContext context, long sinceMillis) {
        try {
            List<String> linesToWrite = collectJoranErrorLines(configPath, context, sinceMillis);
            if (linesToWrite.isEmpty()) return false;
            write(Paths.get(DEFAULT_LOG_BASE_DIR), appLogDirName, linesToWrite);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** context 의 StatusManager 에서 ERROR 레벨이며 sinceMillis 이후 유입된 항목만 꺼낸다 */
    static List<String> collectJoranErrorLines(String configPath, LoggerContext context, long sinceMillis) {
        List<String> lines = new ArrayList<>();
        if (context == null) return lines;

        StatusUtil statusUtil = new StatusUtil(context);
        // A quick exit when nothing at ERROR or above arrived since sinceMillis.
        if (statusUtil.getHighestLevel(sinceMillis) < Status.ERROR) return lines;

        for (Status status : context.getStatusManager().getCopyOfStatusList()) {
            // Uses the same two limits as the highest-level check: ERROR or above, and no older
            // than sinceMillis.
            if (status.getLevel() < Status.ERROR || status.getTimestamp() < sinceMillis) continue;
            String text = status.getMessage();
            Throwable cause = status.getThrowable();
            if (cause != null) text = text + " | " + describe(cause);
            lines.add(formatLine(configPath, "JORAN_ERROR", text));
        }
        // The highest-level check already saw an ERROR. A placeholder line makes sure something is
        // still reported.
        if (lines.isEmpty()) {
            lines.add(formatLine(configPath, "JORAN_ERROR", "ERROR 상태가 있으나 문구를 읽지 못함"));
        }
        return lines;
    }

    static boolean write(Path baseDir, String appLogDirName, List<String> lines) {
        StringBuilder textBuilder = new StringBuilder();
        for (String line : lines) {
            textBuilder.append(line).append(System.lineSeparator());
        }

        // Goes to stderr first, so the text is seen even if the file cannot be written.
        try { System.err.print(textBuilder); } catch (Throwable ignored) {}

        /** 어떤 것도 이 경로를 죽이면 안 됨 */
        try {
            /** 경로 규칙: C:/PACSDATA/LOG/<애플리케이션 LOG 서브디렉터리명>/logconfig_error.txt */
            Path targetDir = baseDir.resolve(appLogDirName);
            Files.createDirectories(targetDir);
            Path target = targetDir.resolve(FILE_NAME);
            byte[] body = textBuilder.toString().getBytes(StandardCharsets.UTF_8);
            // Over 1 MiB (1,048,576 bytes), this batch replaces the whole file. At exactly that
            // size it still appends, so the file can grow past the limit by one batch.
            if (Files.exists(target) && Files.size(target) > MAX_BYTES) {
                Files.write(target, body, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            } else {
                Files.write(target, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            return true;

        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static String formatLine(String configPath, String kind, String detail) {
        String time = LocalDateTime.now().format(TIME_FORMAT);
        // Local time with no zone. A null detail becomes empty text.
        return time + " | config=" + (configPath == null ? "(알 수 없음)" : configPath)
                + " | " + kind + " | " + oneLine(detail);
    }

    /** 예외 타입 + 메시지 한 줄 */
    private static String describe(Throwable error) {
        if (error == null) return "(예외 정보 없음)";
        return error.getClass().getName() + ": " + error.getMessage();
    }

    private static String oneLine(String s) {
        // CR and LF become spaces, so each entry stays on one physical line.
        return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ');
    }
}
