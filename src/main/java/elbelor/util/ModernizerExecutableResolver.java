package elbelor.util;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 설치 디렉토리에서 실행할 modernizer 실행 파일의 절대 경로를 찾는다.
 * mpview_modernizer.exe 가 없으면 mpview_modernizer.tmp 로부터 생성(materialize)하고,
 * 그래도 없으면 구 이름 mview_modernizer.exe 를 사용한다.
 */
public final class ModernizerExecutableResolver {

    private static final Logger log = LoggerFactory.getLogger(ModernizerExecutableResolver.class);

    private static final String NEW_EXE = "mpview_modernizer.exe";
    private static final String NEW_TMP = "mpview_modernizer.tmp";
    private static final String LEGACY_EXE = "mview_modernizer.exe";

    private ModernizerExecutableResolver() {
    }

    /**
     * @param installDir 모더나이저가 있는 디렉토리.
     * @return 실행할 modernizer 의 절대 경로 문자열, 또는 null(없음).
     */
    public static String resolveExecutable(Path installDir) {
        // 1) 정식 .exe 가 이미 존재하면 그대로
        Path exe = installDir.resolve(NEW_EXE);
        if (Files.isRegularFile(exe)) {
            return exe.toAbsolutePath().toString();
        }
        // 2) .tmp 에서 실행 가능한 .exe 로 복원(materialize).
        Path tmp = installDir.resolve(NEW_TMP);
        if (Files.isRegularFile(tmp)) {
            // If materializing fails, resolution falls through to the legacy name.
            String materialized = materialize(tmp, exe);
            if (materialized != null) return materialized;
        }
        // 3) 구 이름(mview_modernizer.exe) - 있으면 그 절대 경로
        Path legacy = installDir.resolve(LEGACY_EXE);
        if (Files.isRegularFile(legacy)) {
            return legacy.toAbsolutePath().toString();
        }
        return null;
    }

    /**
     * src 의 바이트를 임시 파일로 복사한 뒤 target 으로 원자 이동(이미 있으면 그대로 재사용).
     * @return materialize 된 exe 의 절대 경로, 실패 시 null.
     */
    private static String materialize(Path src, Path target) {
        if (Files.isRegularFile(target)) {
            return target.toAbsolutePath().toString();
        }
        // The nanoTime suffix gives each call its own temporary name, so concurrent callers do not
        // copy onto one file. Keeping it in the same directory as the target lets the move stay
        // atomic.
        Path tmpTarget = target.resolveSibling(target.getFileName().toString() + "."
                + System.nanoTime() + ".materializing");
        try {
            // Copies without REPLACE_EXISTING, so an existing file with the same temporary name
            // fails this call.
            Files.copy(src, tmpTarget);
            try {
                Files.move(tmpTarget, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (FileAlreadyExistsException race) {
                Files.deleteIfExists(tmpTarget);
            }
            log.info("[Startup] {} 부재 - .tmp 로부터 생성(materialize): {}", NEW_EXE, target);
            return target.toAbsolutePath().toString();
        } catch (IOException e) {
            try {
                Files.deleteIfExists(tmpTarget);
            } catch (IOException ignored) {
            }
            // Even after a failure, a target created by another caller is still returned.
            if (Files.isRegularFile(target)) {
                return target.toAbsolutePath().toString();
            }
            log.warn("[Startup] {} materialize 실패(.tmp→.exe): {}", NEW_EXE, e.getMessage());
            return null;
        }
    }
}
