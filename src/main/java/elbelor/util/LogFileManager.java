package elbelor.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 날짜 기반 로그 파일을 자동으로 정리하는 유틸리티 클래스입니다.
 *
 * <p>기능:
 * <ul>
 *   <li>기본 1095일(3년)보다 오래된 로그 파일 자동 삭제 (지정 디렉토리 바로 아래의 *.log)</li>
 *   <li>로그 디렉토리 크기 계산 (하위 폴더 포함)</li>
 *   <li>정리 작업 로깅</li>
 * </ul>
 */
public class LogFileManager {

    private static final Logger log = LoggerFactory.getLogger(LogFileManager.class);

    /** 기본 로그 기본 경로 */
    private static final String DEFAULT_LOG_BASE_DIR = "C:/PACSDATA/LOG";

    /** 기본 로그 보관 기간 (일 단위) */
    public static final int DEFAULT_RETENTION_DAYS = 1095; // 3년

    /**
     * 지정된 로그 디렉토리에서 1095일이 지난 로그 파일을 자동 삭제.
     *
     * @param logDirName 로그 디렉토리명 (예: "Bus", "auto-upload")
     */
    public static void cleanOldLogFiles(String logDirName) {
        cleanOldLogFiles(logDirName, DEFAULT_RETENTION_DAYS);
    }

    /**
     * 지정된 로그 디렉토리에서 지정된 일수가 지난 로그 파일을 자동 삭제.
     *
     * @param logDirName 로그 디렉토리명 (예: "Bus", "auto-upload")
     * @param retentionDays 보관 기간 (일 단위)
     */
    public static void cleanOldLogFiles(String logDirName, int retentionDays) {
        cleanOldLogFiles(DEFAULT_LOG_BASE_DIR, logDirName, retentionDays);
    }

    /**
     * 지정된 기본 경로와 로그 디렉토리에서 지정된 일수가 지난 로그 파일을 자동 삭제.
     *
     * @param baseDir 로그 기본 경로 (예: "C:/PACSDATA/LOG")
     * @param logDirName 로그 디렉토리명 (예: "Bus", "auto-upload")
     * @param retentionDays 보관 기간 (일 단위)
     */
    public static void cleanOldLogFiles(String baseDir, String logDirName, int retentionDays) {
        try {
            Path logDir = Paths.get(baseDir, logDirName);

            // 로그 디렉토리가 없으면 스킵
            if (!Files.exists(logDir)) {
                return;
            }

            // 삭제 기준 시각 계산
            long cutoffTime = System.currentTimeMillis() - ((long) retentionDays * 24 * 60 * 60 * 1000);

            int deletedCount = 0;
            long deletedSize = 0;

            // 로그 디렉토리 바로 아래의 파일 탐색
            try (Stream<Path> stream = Files.list(logDir)) {
                List<Path> oldLogFiles = stream
                        .filter(p -> p.toString().endsWith(".log"))
                        .filter(p -> {
                            try {
                                FileTime lastModified = Files.getLastModifiedTime(p);
                                return lastModified.toMillis() < cutoffTime;
                            } catch (IOException e) {
                                log.warn("Failed to check modification time for {}: {}",
                                        p.getFileName(), e.getMessage());
                                // A file whose modification time cannot be read is kept.
                                return false;
                            }
                        })
                        .toList();

                // 오래된 파일 삭제
                for (Path logFile : oldLogFiles) {
                    try {
                        long fileSize = Files.size(logFile);
                        // Size and age are read before delete, because neither is available
                        // afterwards.
                        long ageDays = calculateAgeDays(Files.getLastModifiedTime(logFile).toMillis());
                        Files.delete(logFile);
                        deletedCount++;
                        deletedSize += fileSize;
                        log.debug("Deleted old log file: {} (size: {} bytes, age: {} days)",
                                logFile.getFileName(), fileSize, ageDays);
                    } catch (IOException e) {
                        log.warn("Failed to delete old log file {}: {}",
                                logFile.getFileName(), e.getMessage());
                    }
                }
            }

            if (deletedCount > 0) {
                log.info("[Startup] 오래된 로그 파일 정리 완료: {}개, {}에서 {}MB 해제 (보관: {}일)",
                        deletedCount, logDirName, deletedSize / (1024 * 1024), retentionDays);
            } else {
                log.debug("[Startup] 정리할 오래된 로그 없음: {} (보관: {}일)", logDirName, retentionDays);
            }

        } catch (IOException e) {
            log.warn("Failed to clean old log files from {}: {}", logDirName, e.getMessage());
        } catch (Exception e) {
            log.error("Unexpected error while cleaning old log files from {}: {}", logDirName, e.getMessage(), e);
        }
    }

    /**
     * 파일 수정 시각으로부터 경과한 일수를 계산합니다.
     *
     * @param lastModifiedMillis 파일 수정 시각 (밀리초)
     * @return 경과 일수
     */
    private static long calculateAgeDays(long lastModifiedMillis) {
        long ageMillis = System.currentTimeMillis() - lastModifiedMillis;
        // 86,400,000 fits in int. Truncates, so 1.9 days reports 1.
        return ageMillis / (24 * 60 * 60 * 1000);
    }

    /**
     * 지정된 로그 디렉토리의 크기를 계산합니다 (하위 폴더 포함).
     *
     * @param logDirName 로그 디렉토리명 (예: "Bus", "auto-upload")
     * @return 로그 디렉토리 크기 (바이트 단위), 실패 시 -1
     */
    public static long getLogDirectorySize(String logDirName) {
        return getLogDirectorySize(DEFAULT_LOG_BASE_DIR, logDirName);
    }

    /**
     * 지정된 기본 경로와 로그 디렉토리의 크기를 계산합니다 (하위 폴더 포함).
     *
     * @param baseDir 로그 기본 경로 (예: "C:/PACSDATA/LOG")
     * @param logDirName 로그 디렉토리명 (예: "Bus", "auto-upload")
     * @return 로그 디렉토리 크기 (바이트 단위), 실패 시 -1
     */
    public static long getLogDirectorySize(String baseDir, String logDirName) {
        try {
            Path logDir = Paths.get(baseDir, logDirName);

            if (!Files.exists(logDir)) {
                // A missing directory reports 0, which keeps it distinct from the -1 failure
                // result.
                return 0;
            }

            try (Stream<Path> stream = Files.walk(logDir)) {
                return stream
                        .filter(p -> p.toFile().isFile())
                        .mapToLong(p -> {
                            try {
                                return Files.size(p);
                            } catch (IOException e) {
                                // An unreadable file counts as 0 bytes rather than failing the
                                // whole sum.
                                return 0;
                            }
                        })
                        .sum();
            }
        } catch (IOException | UncheckedIOException e) {
            log.warn("Failed to calculate log directory size for {}: {}", logDirName, e.getMessage());
            return -1;
        }
    }
}
