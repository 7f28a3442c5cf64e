/*
 * Records this process's PID in a file and later judges whether that record still describes a live
 * process. write puts the number in a sibling ".tmp" file and atomically renames it over the
 * target, retrying the rename, so readers see either the whole old content or the whole new
 * content. read parses the PID, looks it up with ProcessHandle, and passes the process start time
 * and the file's modification time to isRecordValid to tell a genuine record from a reused PID.
 * deleteIfOwn removes the file only while it still holds the caller's PID.
 */
package elbelor.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstancePidFile {

    private static final Logger log = LoggerFactory.getLogger(InstancePidFile.class);

    public static final Duration WRITE_WINDOW = Duration.ofMinutes(5);

    /**
     * Counts total attempts, not retries: 5 attempts with at most 4 sleeps, about 200 ms of
     * waiting.
     */
    static final int MOVE_RETRY = 5;
    static final long MOVE_RETRY_SLEEP_MS = 50L;

    private InstancePidFile() {
    }

    public static void write(File pidFile, long pid) {
        Path target = pidFile.toPath();
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, Long.toString(pid), StandardCharsets.US_ASCII);
            moveWithRetry(tmp, target);
        } catch (IOException e) {
            log.warn("[Startup] 인스턴스 PID 파일 기록 실패 — 이전 기록 삭제: {}", e.getMessage());
            deleteQuietly(tmp);
            // 갱신 실패 시 옛 파일을 남기지 않는다.
            deleteQuietly(target);
        }
    }

    // 원자 rename(ATOMIC_MOVE)을 최대 MOVE_RETRY 회 재시도(MOVE_RETRY_SLEEP_MS 간격).
    // 모두 실패하거나 대기 중 인터럽트되면 마지막 예외를 던진다.
    private static void moveWithRetry(Path tmp, Path target) throws IOException {
        IOException last = null;
        for (int i = 0; i < MOVE_RETRY; i++) {
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (IOException e) {
                last = e;
                // There is no sleep after the final attempt, because nothing follows it.
                if (i == MOVE_RETRY - 1) break;
                try {
                    Thread.sleep(MOVE_RETRY_SLEEP_MS);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored for the caller, and the last move error is
                    // thrown without further attempts.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw last;
    }

    private static void deleteQuietly(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException e) {
            log.debug("[Startup] 인스턴스 PID 파일 정리 실패({}): {}", p.getFileName(), e.getMessage());
        }
    }

    // 자신의 PID 가 기록된 파일만 삭제(다른 인스턴스 소유 파일 보호).
    public static void deleteIfOwn(File pidFile, long pid) {
        try {
            if (pidFile.isFile()) {
                String w = Files.readString(pidFile.toPath(), StandardCharsets.US_ASCII).trim();
                if (Long.toString(pid).equals(w)) {
                    Files.deleteIfExists(pidFile.toPath());
                }
            }
        } catch (IOException | RuntimeException e) {
            log.debug("[Startup] 인스턴스 PID 파일 삭제 실패: {}", e.getMessage());
        }
    }

    public enum Trust {
        VERIFIED, UNVERIFIABLE
    }

    public record Entry(long pid, Trust trust) {
    }

    public static Optional<Entry> read(File pidFile) {
        try {
            if (!pidFile.isFile()) {
                return Optional.empty();
            }
            // Empty or non-numeric content throws NumberFormatException, which is caught below and
            // gives an empty result.
            long pid = Long.parseLong(Files.readString(pidFile.toPath(), StandardCharsets.US_ASCII).trim());
            Instant written = Files.getLastModifiedTime(pidFile.toPath()).toInstant();

            // A PID with no process or a dead process still yields an entry, marked UNVERIFIABLE,
            // so the caller gets the number without confirmation.
            Optional<ProcessHandle> ph = ProcessHandle.of(pid).filter(ProcessHandle::isAlive);
            if (ph.isEmpty()) {
                log.info("[Startup] 인스턴스 PID {} 조회 불가(종료 또는 조회 차단) — 제품명 제목 창으로만 확인", pid);
                return Optional.of(new Entry(pid, Trust.UNVERIFIABLE));
            }
            Instant started = ph.get().info().startInstant().orElse(null);
            if (started == null) {
                return Optional.of(new Entry(pid, Trust.UNVERIFIABLE));
            }
            // A write time outside the window falls through to the reuse warning and an empty
            // result.
            if (isRecordValid(started, written)) {
                return Optional.of(new Entry(pid, Trust.VERIFIED));
            }
            log.warn("[Startup] 인스턴스 PID 파일 무효(PID 재사용: PID {}, 시작={}, 기록={})", pid, started, written);
        } catch (IOException | NumberFormatException e) {
            log.warn("[Startup] 인스턴스 PID 파일 읽기 실패: {}", e.getMessage());
        }
        return Optional.empty();
    }

    public static boolean isRecordValid(Instant processStart, Instant written) {
        if (processStart == null || written == null) {
            return false;
        }
        // Allows 2 s of clock skew. For a start time t, a write at t-1 s passes and a write at t-3
        // s fails.
        if (written.isBefore(processStart.minusSeconds(2))) {
            return false;
        }
        // A write at t+180 s passes (180 ≤ 300). A write at t+360 s fails.
        return Duration.between(processStart, written).compareTo(WRITE_WINDOW) <= 0;
    }
}
