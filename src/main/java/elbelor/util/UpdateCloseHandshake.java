package elbelor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mpview-modernizer 가 대상 프로그램에 업데이트 전 종료를 요청할 때 사용하는 <b>파일 핸드셰이크</b>.
 *
 * <p>대상 프로그램의 설치 폴더에 놓이는 파일:
 * <ul>
 *   <li>{@code update_close_request.&lt;key&gt;.&lt;pid&gt;} — 요청 파일.
 *       내용: 1줄 = 요청 발행 시각 {@code System.currentTimeMillis()}.</li>
 *   <li>{@code update_close_state.&lt;key&gt;.&lt;pid&gt;} — 상태 파일.
 *       내용: {@code "<STATE> <현재시각ms>"} (STATE: CLOSING / WAITING / CANCELLED).</li>
 *   <li>{@code mpview_modernizer.exe} — 설치 루트를 찾을 때 사용하는 marker 파일.</li>
 * </ul>
 * key 는 {@link #TARGET_KEYS} 중 하나이고, pid 로 같은 설치의 여러 인스턴스를 구분한다.
 *
 * <p>본 클래스는 경로와 읽기/쓰기만 담당한다.
 */
public final class UpdateCloseHandshake {
    private static final Logger log = LoggerFactory.getLogger(UpdateCloseHandshake.class);

    /** 요청 파일명 (값 = 요청 발행 시각 ms, 1줄). */
    public static final String REQUEST_FILE = "update_close_request";
    /** 상태 파일명 (내용 {@code "<STATE> <현재시각ms>"}). */
    public static final String STATE_FILE = "update_close_state";
    /** 요청 유효 시간 (발행 시각 기준). */
    public static final long REQUEST_VALID_MS = 60_000L;
    /**
     * 응답 대상 프로그램 key — 핸드셰이크 파일명의 두 번째 세그먼트.
     * <b>변경/추가 시 {@link #TARGET_FILE_PATTERN} 과 함께 바뀐다.</b>
     */
    public static final List<String> TARGET_KEYS =
            List.of("abus3d", "bus", "submit", "busreceiver");

    /**
     * 핸드셰이크 파일명 패턴 —
     * {@code update_close_(request|state).<key>.<pid>[.tmp]}.
     */
    public static final Pattern TARGET_FILE_PATTERN = Pattern.compile(
            "^update_close_(request|state)\\.("
                    + String.join("|", TARGET_KEYS) + ")\\.\\d+(\\.tmp)?$");

    /** 설치 루트 판별용 marker 파일명. */
    public static final String MODERNIZER_EXE = "mpview_modernizer.exe";
    /**
     * {@link #resolveRoot} 가 marker 를 찾는 깊이 — exe 디렉토리(0단계)부터
     * 이 단계 수만큼 위까지만 본다.
     */
    public static final int ROOT_SEARCH_LEVELS = 2;

    /** 핸드셰이크 상태 — 이름이 곧 파일에 기록되는 토큰 ("CLOSING" 등). */
    public enum State {
        CLOSING,
        WAITING,
        CANCELLED
    }

    /** 파싱된 상태 기록 ({@code "<STATE> <시각ms>"} 의 두 토큰). */
    public record StateRecord(State state, long timeMs) {}

    /**
     * 상태 파일 조회 결과 종류 — "파일 없음"({@link ReadStatus#ABSENT})과
     * "읽기/파싱 실패"({@link ReadStatus#UNREADABLE})를 구분한다.
     */
    public enum ReadStatus { ABSENT, PRESENT, UNREADABLE }

    /** 상태 파일 조회 결과. {@code record} 는 {@code status == PRESENT} 일 때만 non-null. */
    public record StateRead(ReadStatus status, StateRecord record) {}

    /**
     * {@link #writeAtomically} 의 파일 이동 동작.
     * 기본 구현은 ATOMIC_MOVE + REPLACE_EXISTING 이동이며, 테스트에서 대체할 수 있다.
     */
    @FunctionalInterface
    interface Mover {
        void move(Path tmp, Path target) throws IOException;
    }

    /**
     * Moving the finished temp file under ATOMIC_MOVE means a reader sees either the old content
     * or the whole new content, never a half-written file. A file system that cannot do this
     * throws AtomicMoveNotSupportedException, and the write falls back to a direct write.
     */
    private static final Mover ATOMIC_MOVER = (src, dst) ->
            Files.move(src, dst,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);

    private final Path dir;
    private final String requestName;
    private final String stateName;
    private final Mover mover;

    /** {@code user.dir} 을 디렉토리로 쓰는 기본 핸드셰이크. */
    public UpdateCloseHandshake() {
        // user.dir is the JVM working directory, so the plain constructor works against wherever
        // the process was started.
        this(Paths.get(System.getProperty("user.dir")));
    }

    public UpdateCloseHandshake(Path dir) {
        this(dir, REQUEST_FILE, STATE_FILE, ATOMIC_MOVER);
    }

    /**
     * Package-private so the file names and the Mover can be replaced. Nothing here checks the
     * names against TARGET_FILE_PATTERN.
     */
    UpdateCloseHandshake(Path dir, String requestName, String stateName, Mover mover) {
        this.dir = dir;
        this.requestName = requestName;
        this.stateName = stateName;
        this.mover = mover;
    }

    // ===== 대상 프로그램 단위 팩토리 (멀티 인스턴스) =====

    /**
     * (root, key, pid) 대상 핸드셰이크 팩토리 — {@code update_close_*.<key>.<pid>}.
     *
     * @param key {@link #TARGET_KEYS} 의 프로그램 key
     * @param pid 대상 프로세스 PID (동일 key 인스턴스 간 파일 분리)
     * @throws IllegalArgumentException {@link #TARGET_KEYS} 에 없는 key, 또는 음수 pid
     */
    public static UpdateCloseHandshake forTarget(Path dir, String key, long pid) {
        return forTarget(dir, key, pid, ATOMIC_MOVER);
    }

    /** {@link Mover} 주입 버전. */
    static UpdateCloseHandshake forTarget(Path dir, String key, long pid, Mover mover) {
        // Only listed keys reach a file name, so every handshake file stays matchable by
        // TARGET_FILE_PATTERN and can be swept by deleteAllKeys.
        if (!TARGET_KEYS.contains(key)) {
            throw new IllegalArgumentException("알 수 없는 대상 key: " + key);
        }
        // The pattern accepts only digits after the key, so a "-1" pid would make files that
        // deleteAllKeys never matches.
        if (pid < 0) {
            throw new IllegalArgumentException("PID 는 0 이상이어야 함: " + pid);
        }
        return new UpdateCloseHandshake(dir,
                targetRequestFileName(key, pid), targetStateFileName(key, pid), mover);
    }

    /** {@code "update_close_request.<key>.<pid>"} — 요청 파일명. */
    public static String targetRequestFileName(String key, long pid) {
        return REQUEST_FILE + "." + key + "." + pid;
    }

    /** {@code "update_close_state.<key>.<pid>"} — 상태 파일명. */
    public static String targetStateFileName(String key, long pid) {
        return STATE_FILE + "." + key + "." + pid;
    }

    /**
     * 주어진 파일명이 핸드셰이크 파일({@code update_close_{request|state}.<key>.<pid>[.tmp]},
     * key 는 {@link #TARGET_KEYS}) 인지.
     */
    public static boolean isTargetFileName(String fileName) {
        // A null name gives false instead of a NullPointerException from the matcher.
        return fileName != null && TARGET_FILE_PATTERN.matcher(fileName).matches();
    }

    // ===== 설치 루트 판별 =====

    /**
     * 런치4j 실행 exe 경로로부터 설치 루트를 판별한다.
     *
     * <p>exe 의 부모 디렉토리부터 {@link #ROOT_SEARCH_LEVELS} 단계 위까지 올라가며
     * {@link #MODERNIZER_EXE} 가 있는 첫 디렉토리를 돌려준다. 경로가 없거나(null/빈 값),
     * 해석할 수 없거나, marker 를 찾지 못하면 {@code userDir} 을 돌려준다.
     * 따옴표로 감싼 경로도 받는다.
     */
    public static Path resolveRoot(String launch4jExefile, Path userDir, Predicate<Path> isFile) {
        if (launch4jExefile == null) {
            return userDir;
        }
        String s = launch4jExefile.trim();
        // The length check stops a lone `"` from counting as both opening and closing quote. The
        // inner text is trimmed again, so `" "` ends up empty.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        if (s.isEmpty()) {
            return userDir;
        }
        Path dir;
        try {
            // A relative path resolves against the working directory. A root path has no parent,
            // so dir is null, the loop is skipped and userDir is returned.
            dir = Paths.get(s).toAbsolutePath().getParent();
        } catch (InvalidPathException e) {
            return userDir;
        }
        // Levels 0..2 inclusive check three directories. For C:\a\b\c\x.exe these are C:\a\b\c,
        // C:\a\b and C:\a. The climb stops early at the file system root.
        for (int level = 0; level <= ROOT_SEARCH_LEVELS && dir != null; level++, dir = dir.getParent()) {
            if (isFile.test(dir.resolve(MODERNIZER_EXE))) {
                return dir;
            }
        }
        return userDir;
    }

    /** {@link #resolveRoot(String, Path, Predicate)} — 실제 파일 시스템으로 marker 를 확인. */
    public static Path resolveRoot(String launch4jExefile, Path userDir) {
        // Files.isRegularFile means a directory named like the marker does not count.
        return resolveRoot(launch4jExefile, userDir, p -> Files.isRegularFile(p));
    }

    /**
     * 요청 발행 시각이 {@code nowMs} 이전이고 {@link #REQUEST_VALID_MS} 이내(경계 포함)인지.
     * {@code requestTimeMs} 가 {@code null} 이면 {@code false}.
     */
    public static boolean isRequestFresh(Long requestTimeMs, long nowMs) {
        if (requestTimeMs == null) {
            return false;
        }
        // A negative age (request stamped in the future) is not fresh. The limit is inclusive: a
        // request at 1000 is still fresh at 61000 and stale at 61001.
        long age = nowMs - requestTimeMs;
        return age >= 0 && age <= REQUEST_VALID_MS;
    }

    /**
     * 상태 기록 파싱 (파일 IO 무관). {@code "<STATE> <시각ms>"} 두 토큰이 아니거나
     * 알 수 없는 STATE / 숫자가 아닌 시각이면 {@code null}.
     */
    public static StateRecord parseState(String content) {
        if (content == null) {
            return null;
        }
        // Splitting on whitespace tolerates a trailing newline or repeated spaces. Empty content
        // splits into one empty token and gives null. State.valueOf is case-sensitive, so
        // "waiting" gives null.
        String[] parts = content.trim().split("\\s+");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new StateRecord(State.valueOf(parts[0]), Long.parseLong(parts[1]));
        } catch (IllegalArgumentException e) { // parseLong 은 NFE(=IAE) 상속
            return null;
        }
    }

    /** 핸드셰이크가 운영되는 디렉토리. */
    public Path dir() {
        return dir;
    }

    public Path requestPath() {
        return dir.resolve(requestName);
    }

    public Path statePath() {
        return dir.resolve(stateName);
    }

    /** 요청 파일 본문의 발행 시각이 현재 기준 유효한지 ({@link #isRequestFresh}). */
    public boolean hasFreshRequest() {
        // A missing, unreadable or non-numeric request file reads as null, which counts as not
        // fresh.
        return isRequestFresh(readLong(requestPath()), System.currentTimeMillis());
    }

    public boolean requestExists() {
        return Files.isRegularFile(requestPath());
    }

    /** 요청 파일 삭제. */
    public void deleteRequest() {
        delete(requestPath());
    }

    /**
     * 요청 파일 기록 — 내용은 {@code System.currentTimeMillis()} 1줄.
     *
     * @return 기록 성공 여부
     */
    public boolean writeRequest() {
        return writeAtomically(requestPath(), Long.toString(System.currentTimeMillis()));
    }

    /** 이 핸드셰이크의 요청 + 상태 파일 삭제. 파일이 없으면 무동작. */
    public void deleteAll() {
        delete(requestPath());
        delete(statePath());
    }

    /**
     * 이 핸드셰이크 디렉토리에서 {@link #isTargetFileName} 에 걸리는 파일을 모두 삭제.
     *
     * @return 실제 삭제된 파일 수
     */
    public int deleteAllKeys() {
        return deleteAllKeys(this.dir);
    }

    /**
     * {@code root} 에 있는 모든 핸드셰이크 파일(key/pid 무관)을 삭제.
     *
     * @return 실제 삭제된 파일 수
     */
    public static int deleteAllKeys(Path root) {
        int deleted = 0;
        if (root == null || !Files.isDirectory(root)) {
            return 0;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(root,
                entry -> isTargetFileName(entry.getFileName().toString()))) {
            for (Path p : ds) {
                // Entries that are not regular files are skipped. The count grows only when
                // deleteIfExists actually removed something.
                if (Files.isRegularFile(p) && delete(p)) {
                    deleted++;
                }
            }
        } catch (IOException e) {
            // A listing failure is logged, and the count reached so far is returned instead of
            // thrown.
            log.warn("[Update] 대상 프로그램 종료 표식 목록 읽기 실패: {}", e.getMessage());
        }
        return deleted;
    }

    /**
     * 같은 디렉토리의 임시 파일에 쓴 뒤 대상 경로로 이동한다. 임시 파일 쓰기나 이동이
     * 실패하면 대상 경로에 직접 쓴다. 임시 파일은 항상 정리한다.
     *
     * @return 기록 성공 여부
     */
    synchronized boolean writeAtomically(Path target, String content) {
        // The temp file sits in the same directory so the move stays on one file system, which
        // atomic rename requires. Its ".tmp" suffix matches TARGET_FILE_PATTERN, so a stray temp
        // file is swept by deleteAllKeys.
        Path tmp = target.resolveSibling(target.getFileName().toString() + TMP_SUFFIX);
        try {
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            if (moveWithRetry(tmp, target)) {
                return true;
            }
        } catch (IOException e) {
            log.debug("[Update] 표식 임시 파일 쓰기 실패({}): {}", tmp.getFileName(), e.getMessage());
        }
        // This direct write is not atomic. A reader racing it may see partial content, which
        // parses as UNREADABLE or as not fresh.
        try {
            Files.writeString(target, content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            log.warn("[Update] 표식 기록 실패({}): {}", target.getFileName(), e.getMessage());
            return false;
        } finally {
            // Only reached on the fallback path. It removes a partial temp file; after a
            // successful move there is nothing left to delete.
            delete(tmp);
        }
    }

    /**
     * 임시 파일 이동. {@link FileSystemException} 은 {@link #MOVE_RETRIES} 회까지
     * {@link #MOVE_RETRY_INTERVAL_MS} 간격으로 재시도하고, 그 밖의 실패는 바로 {@code false}.
     */
    private boolean moveWithRetry(Path tmp, Path target) {
        // With MOVE_RETRIES = 3 there are up to 4 move attempts and 3 sleeps of 50 ms, about 150
        // ms at most.
        for (int attempt = 0; ; attempt++) {
            try {
                mover.move(tmp, target);
                return true;
            } catch (AtomicMoveNotSupportedException e) {
                log.debug("[Update] 원자적 이동 미지원 — 직접 쓰기({})", target.getFileName());
                return false;
            } catch (NoSuchFileException e) {
                log.debug("[Update] 표식 임시 파일 사라짐 — 직접 쓰기({})", target.getFileName());
                return false;
            } catch (FileSystemException e) {
                if (attempt >= MOVE_RETRIES) {
                    log.debug("[Update] 표식 이동 {}회 실패 — 직접 쓰기({}): {}",
                            attempt + 1, target.getFileName(), e.getMessage());
                    return false;
                }
                try {
                    Thread.sleep(MOVE_RETRY_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored for the caller, and the write falls back to
                    // the direct path.
                    Thread.currentThread().interrupt();
                    return false;
                }
            } catch (IOException e) {
                log.debug("[Update] 표식 이동 실패 — 직접 쓰기({}): {}",
                        target.getFileName(), e.getMessage());
                return false;
            }
        }
    }

    /** 상태 기록 — {@code "<STATE> <현재시각ms>"} 1줄. */
    public void writeState(State state) {
        // The success result is dropped; a failed write only shows up in the log.
        writeAtomically(statePath(), state.name() + " " + System.currentTimeMillis());
    }

    /**
     * 상태 기록 읽기. 파일 없음/읽기 실패/불량이면 {@code null}.
     *
     * <p>"파일 없음"(ABSENT) 과 "읽기 실패"(UNREADABLE) 를 구분해야 하는 호출자는
     * {@link #readStateResult()} 를 사용한다.
     */
    public StateRecord readState() {
        StateRead r = readStateResult();
        return r.status() == ReadStatus.PRESENT ? r.record() : null;
    }

    /**
     * 상태 기록을 읽고 조회 결과 <b>종류</b>까지 함께 분류한다.
     *
     * <p>{@link ReadStatus#UNREADABLE} 은 상태 파일이 존재하지만 {@code IOException} 으로 읽을 수 없거나
     * {@link #parseState} 가 파싱하지 못하는 경우, {@link ReadStatus#ABSENT} 는 상태 파일이 없는 경우다.
     */
    public StateRead readStateResult() {
        Path p = statePath();
        // A directory with the state file's name also counts as ABSENT.
        if (!Files.isRegularFile(p)) {
            return new StateRead(ReadStatus.ABSENT, null);
        }
        String content;
        try {
            content = Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // 읽기 실패 — 파일이 여전히 존재하면 UNREADABLE, 읽는 도중 사라졌으면 ABSENT.
            return new StateRead(Files.exists(p) ? ReadStatus.UNREADABLE : ReadStatus.ABSENT, null);
        }
        StateRecord rec = parseState(content);
        // Empty or garbled content, such as a partially written file, is UNREADABLE, not ABSENT.
        return rec != null
                ? new StateRead(ReadStatus.PRESENT, rec)
                : new StateRead(ReadStatus.UNREADABLE, null);
    }

    // ===== 내부 유틸 =====

    /** 임시 파일명 접미사. */
    static final String TMP_SUFFIX = ".tmp";

    /** {@link FileSystemException} 발생 시 이동 재시도 횟수. */
    static final int MOVE_RETRIES = 3;
    static final long MOVE_RETRY_INTERVAL_MS = 50;

    private static Long readLong(Path p) {
        try {
            if (!Files.isRegularFile(p)) {
                return null;
            }
            // trim drops a trailing newline. Any read or number failure gives null rather than an
            // exception.
            return Long.parseLong(Files.readString(p, StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static boolean delete(Path p) {
        try {
            // Returns false when the file was already gone. Failures, including a non-empty
            // directory at the path, are logged and never thrown.
            return Files.deleteIfExists(p);
        } catch (IOException e) {
            log.warn("[Update] 업데이트 종료 표식 삭제 실패({}): {}", p.getFileName(), e.getMessage());
            return false;
        }
    }
}
