package elbelor.util;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import elbelor.cmn.Config;
import elbelor.jna.WindowTools;
import elbelor.net.PortOccupancy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MViewProcessChecker - MP VIEW 프로세스 실행 상태 확인 유틸리티
 *
 * <p>MP VIEW 실행 여부 확인 수단:
 * <ol>
 *     <li>1️⃣ RMI 포트 점유 상태 확인 (PortOccupancy.isPortOpen)</li>
 *     <li>2️⃣ 윈도우 제목 기반 확인 (WindowTools.findWindowByPartialTitle)</li>
 * </ol>
 * 그 밖에 임시 디렉토리의 신호 파일(mview_started.signal, mview_ready.signal)을 관리합니다.
 * </p>
 *
 * <h3>사용 예시</h3>
 * <pre>{@code
 * // 실행 여부 확인
 * boolean isRunning = MViewProcessChecker.isMViewRunning();
 *
 * // 윈도우 존재 여부 확인
 * boolean hasWindow = MViewProcessChecker.isWindowRunning("MP VIEW");
 *
 * // started 신호 확인
 * if (MViewProcessChecker.isStartedSignalPresent()) {
 *     // ...
 * }
 *
 * // 종료 대기
 * boolean stopped = MViewProcessChecker.waitForMViewToStop(5);
 * }</pre>
 */
public class MViewProcessChecker {

    private static final Logger log = LoggerFactory.getLogger(MViewProcessChecker.class);

    /**
     * MP VIEW RMI 포트 번호
     */
    public static final int MVIEW_RMI_PORT = 32311;

    /**
     * MP VIEW 시작 신호 파일
     *
     * <p>위치: %TEMP%/mview_started.signal</p>
     */
    public static final File STARTED_SIGNAL_FILE =
        new File(System.getProperty("java.io.tmpdir"), "mview_started.signal");

    /**
     * MP VIEW 준비 완료 신호 파일
     *
     * <p>위치: %TEMP%/mview_ready.signal</p>
     */
    public static final File READY_SIGNAL_FILE =
        new File(System.getProperty("java.io.tmpdir"), "mview_ready.signal");

    // ========== 1️⃣ RMI 포트 기반 확인 ==========

    /**
     * MP VIEW 실행 상태 확인 (윈도우 제목 체크도 동반)
     *
     * @return true: MP VIEW 실행 중, false: 실행 중이 아님
     * @see #checkMViewDetailed()
     */
    public static boolean isMViewRunning() {
        DetectionResult result = checkMViewDetailed();
        return result.isRunning;
    }

    /**
     * MP VIEW 실행 상태 상세 확인 (대체 방식 지원)
     *
     * <p>확인 순서:</p>
     * <ol>
     *     <li>RMI 포트(32311) 점유 여부 확인</li>
     *     <li>RMI 포트 닫혀있으면 윈도우 제목 확인("mView"+"modernizer", "MP VIEW", 제품명 순)</li>
     * </ol>
     *
     * @return 탐지 결과 (탐지 여부 + 탐지 방식)
     */
    public static DetectionResult checkMViewDetailed() {
        DetectionResult result = new DetectionResult();

        // 1️⃣ RMI 포트 확인
        boolean rmiPortOccupied = PortOccupancy.isPortOpen(MVIEW_RMI_PORT);
        result.rmiPortOccupied = rmiPortOccupied;
        log.trace("[MViewProcessChecker] RMI port {} check: {}",
                 MVIEW_RMI_PORT, rmiPortOccupied ? "OCCUPIED" : "FREE");

        // An occupied port ends detection here, so windowFound and windowHandle keep their
        // defaults of false and 0.
        if (rmiPortOccupied) {
            result.isRunning = true;
            result.detectionMethod = "RMI port " + MVIEW_RMI_PORT;
            log.debug("[MViewProcessChecker] MP VIEW detected via RMI port");
            return result;
        }

        // 2️⃣ 윈도우 제목 확인 (대체 방식)
        int hwnd_mView = WindowTools.findWindowByPartialTitle("mView", "modernizer");
        // Holds the result of either the "MP VIEW" search or the product-name search. The trace
        // log below labels both as 'MP VIEW'.
        int hwnd_mViewSpaced = 0;

        // Each title fallback runs only when every earlier search returned 0.
        if (hwnd_mView == 0) {
            // "mView"로 찾지 못하면 "MP VIEW"로 시도
            hwnd_mViewSpaced = WindowTools.findWindowByPartialTitle("MP VIEW");
        }

        if (hwnd_mView == 0 && hwnd_mViewSpaced == 0) {
            // "MP VIEW"로도 찾지 못하면 productName으로 시도
            String productName = Config.getInstance().getProductName();
            // Skips a second search with the same title when the product name is "MP VIEW".
            if (!"MP VIEW".equals(productName)) {
                hwnd_mViewSpaced = WindowTools.findWindowByPartialTitle(productName);
            }
        }

        // A non-zero handle from the first search takes precedence.
        int hwnd = (hwnd_mView != 0) ? hwnd_mView : hwnd_mViewSpaced;
        boolean windowFound = (hwnd != 0);
        result.windowFound = windowFound;
        result.windowHandle = hwnd;

        log.trace("[MViewProcessChecker] Window title check: hwnd={} (mView={}, 'MP VIEW'={})",
                 hwnd, hwnd_mView, hwnd_mViewSpaced);

        if (windowFound) {
            result.isRunning = true;
            result.detectionMethod = "Window title (hwnd: " + hwnd + ")";
            log.debug("[MViewProcessChecker] MP VIEW detected via window title");
            return result;
        }

        // 3️⃣ 실행되지 않음
        result.isRunning = false;
        result.detectionMethod = "Not detected";
        log.trace("[MViewProcessChecker] MP VIEW not detected");
        return result;
    }

    /**
     * 탐지 결과 저장 클래스
     */
    public static class DetectionResult {
        /**
         * The fields are public and mutable. The window fields are filled only when the port check
         * found the port free.
         */
        public boolean isRunning = false;           // 탐지 여부
        public String detectionMethod = "Not detected";  // 탐지 방식 설명
        public boolean rmiPortOccupied = false;     // RMI 포트 점유 여부
        public boolean windowFound = false;         // 윈도우 발견 여부
        public int windowHandle = 0;                // 윈도우 핸들

        @Override
        public String toString() {
            return String.format(
                "DetectionResult{running=%s, method='%s', rmiPort=%s, window=%s, hwnd=%d}",
                isRunning, detectionMethod, rmiPortOccupied, windowFound, windowHandle);
        }
    }

    // ========== MP VIEW 종료 대기 ==========

    /**
     * MP VIEW 종료 대기
     *
     * <p>MP VIEW가 종료될 때까지 폴링으로 대기합니다.
     * 기본 최대 대기 시간은 5초입니다.</p>
     *
     * @return true: MP VIEW가 종료됨, false: 타임아웃
     */
    public static boolean waitForMViewToStop() {
        return waitForMViewToStop(5);
    }

    /**
     * MP VIEW 종료 대기 (타임아웃 지정)
     *
     * @param maxSeconds 최대 대기 시간 (초)
     * @return true: MP VIEW가 종료됨, false: 타임아웃 또는 인터럽트
     */
    public static boolean waitForMViewToStop(int maxSeconds) {
        log.debug("[MViewProcessChecker] Waiting for MP VIEW to stop (max {}s)...", maxSeconds);

        // LockSupport.parkNanos 로 1초씩 대기, 인터럽트 상태는 보존한다.
        for (int i = 0; i < maxSeconds; i++) {
            if (!isMViewRunning()) {
                // i counts parks, not measured elapsed time.
                log.info("[MViewProcessChecker] MP VIEW stopped after {}s", i);
                return true;
            }
            // parkNanos can return early, for example on an interrupt. Each loop still counts as
            // one second.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1000));
            // Thread.interrupted() clears the flag, and the next line restores it for the caller.
            if (Thread.interrupted()) {
                Thread.currentThread().interrupt();
                log.warn("[MViewProcessChecker] Wait interrupted");
                return false;
            }
        }

        if (!isMViewRunning()) {
            log.info("[MViewProcessChecker] MP VIEW stopped after {}s", maxSeconds);
            return true;
        }

        // 체크할 때마다 로그 출력하지 않고, 타임아웃만 로그
        log.warn("[MViewProcessChecker] MP VIEW still running after {}s timeout", maxSeconds);
        return false;
    }

    // ========== 범용 윈도우/프로세스 확인 ==========

    /**
     * 특정 윈도우 제목으로 실행 상태 확인
     *
     * @param windowTitle 윈도우 제목
     * @return true: 해당 윈도우 존재, false: 없음
     */
    public static boolean isWindowRunning(String windowTitle) {
        int hwnd = WindowTools.findWindowByPartialTitle(windowTitle);
        boolean found = (hwnd != 0);
        log.trace("[MViewProcessChecker] Window '{}' check: {} (hwnd: {})",
                 windowTitle, found ? "FOUND" : "NOT FOUND", hwnd);
        return found;
    }

    /**
     * 프로세스명으로 실행 상태 확인
     *
     * <p>현재 실행 중인 프로세스(ProcessHandle.allProcesses()) 중 명령의
     * 실행 파일명이 {@code executableName}과 일치하는지 검사.
     *
     * @param executableName 실행 파일 이름 또는 경로
     * @return true 일치 프로세스 존재, false 없음 / 인자가 널·빈 값 / 조회 중 오류 시
     */
    public static boolean isProcessRunning(String executableName) {
        if (executableName == null || executableName.isBlank()) {
            return false;
        }
        try {
            // Processes whose command cannot be read map to null and never match. Any exception
            // during the scan yields false.
            boolean found = ProcessHandle.allProcesses()
                    .map(ph -> ph.info().command().orElse(null))
                    .anyMatch(command -> matchesExecutable(command, executableName));
            log.trace("[MViewProcessChecker] Process '{}' check: {}",
                     executableName, found ? "FOUND" : "NOT FOUND");
            return found;
        } catch (Exception e) {
            log.warn("[MViewProcessChecker] Process '{}' check failed: {}",
                     executableName, e.getMessage());
            return false;
        }
    }

    /** 명령 경로의 실행 파일명(.exe 무시, 대소문자 무시)과 대상 실행 파일명이 일치하는지 검사. */
    static boolean matchesExecutable(String command, String targetExecutable) {
        if (command == null || targetExecutable == null) {
            return false;
        }
        String commandBase = stripExeSuffix(baseName(command));
        String targetBase = stripExeSuffix(baseName(targetExecutable));
        // An empty command base never matches, so a target of ".exe" or one ending in a separator
        // matches nothing.
        return !commandBase.isEmpty() && commandBase.equalsIgnoreCase(targetBase);
    }

    private static String baseName(String path) {
        String trimmed = path.trim();
        // Accepts both '\\' and '/' as separators. A trailing separator gives an empty base name.
        int sep = Math.max(trimmed.lastIndexOf('\\'), trimmed.lastIndexOf('/'));
        return sep >= 0 ? trimmed.substring(sep + 1) : trimmed;
    }

    private static String stripExeSuffix(String name) {
        // The length check keeps the offset non-negative. ".exe" alone becomes "".
        if (name.length() >= 4 && name.regionMatches(true, name.length() - 4, ".exe", 0, 4)) {
            return name.substring(0, name.length() - 4);
        }
        return name;
    }

    // ========== 윈도우 종료 ==========

    /**
     * 윈도우 닫기 요청
     *
     * @param windowTitle 윈도우 제목
     * @return true: 닫기 요청 시도함, false: 윈도우를 찾을 수 없음
     */
    public static boolean closeWindow(String windowTitle) {
        int hwnd = WindowTools.findWindowByPartialTitle(windowTitle);
        if (hwnd == 0) {
            log.debug("[MViewProcessChecker] Window '{}' not found, cannot close", windowTitle);
            return false;
        }

        // true means only that the close request was sent. Use waitForWindowToClose to confirm the
        // window actually closed.
        WindowTools.closeWindowByHwnd(hwnd);
        log.info("[MViewProcessChecker] Close window '{}' (hwnd: {}) attempted", windowTitle, hwnd);
        return true;
    }

    /**
     * 윈도우가 종료될 때까지 대기
     *
     * @param windowTitle 윈도우 제목
     * @param maxSeconds 최대 대기 시간 (초)
     * @return true: 윈도우가 종료됨, false: 타임아웃 또는 인터럽트
     */
    public static boolean waitForWindowToClose(String windowTitle, int maxSeconds) {
        log.debug("[MViewProcessChecker] Waiting for '{}' to close (max {}s)...",
                 windowTitle, maxSeconds);

        // LockSupport.parkNanos 로 1초씩 대기, 인터럽트 상태는 보존한다.
        for (int i = 0; i < maxSeconds; i++) {
            if (!isWindowRunning(windowTitle)) {
                log.info("[MViewProcessChecker] '{}' closed after {}s", windowTitle, i);
                return true;
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1000));
            if (Thread.interrupted()) {
                Thread.currentThread().interrupt();
                log.warn("[MViewProcessChecker] Wait interrupted");
                return false;
            }
        }

        if (!isWindowRunning(windowTitle)) {
            log.info("[MViewProcessChecker] '{}' closed after {}s", windowTitle, maxSeconds);
            return true;
        }

        log.warn("[MViewProcessChecker] '{}' still running after {}s timeout",
                windowTitle, maxSeconds);
        return false;
    }

    // ========== Signal 파일 관리 ==========

    /**
     * MP VIEW 준비 완료 신호 생성
     *
     * @return true: 생성 성공, false: 생성 실패
     */
    public static boolean createReadySignal() {
        try {
            // 기존 파일이 있으면 삭제
            if (READY_SIGNAL_FILE.exists()) {
                READY_SIGNAL_FILE.delete();
            }

            // 신호 파일 생성
            boolean created = READY_SIGNAL_FILE.createNewFile();
            if (created) {
                log.info("[MViewProcessChecker] Ready signal created: {}",
                    READY_SIGNAL_FILE.getAbsolutePath());
            }
            return created;
        } catch (Exception e) {
            log.warn("[MViewProcessChecker] Failed to create ready signal: {}", e.getMessage());
            return false;
        }
    }

    /**
     * MP VIEW 시작 신호 생성
     *
     * @return true: 생성 성공, false: 생성 실패
     */
    public static boolean createStartedSignal() {
        try {
            if (STARTED_SIGNAL_FILE.exists()) {
                STARTED_SIGNAL_FILE.delete();
            }
            boolean created = STARTED_SIGNAL_FILE.createNewFile();
            if (created) {
                log.info("[MViewProcessChecker] Started signal created: {}",
                    STARTED_SIGNAL_FILE.getAbsolutePath());
            }
            return created;
        } catch (Exception e) {
            log.warn("[MViewProcessChecker] Failed to create started signal: {}", e.getMessage());
            return false;
        }
    }

    /**
     * MP VIEW 시작 신호 삭제
     *
     * @return true: 삭제 성공 또는 파일 없음, false: 삭제 실패
     */
    public static boolean deleteStartedSignal() {
        try {
            // A missing file counts as success, so this may be called unconditionally.
            if (!STARTED_SIGNAL_FILE.exists()) {
                return true;
            }
            boolean deleted = STARTED_SIGNAL_FILE.delete();
            if (deleted) {
                log.debug("[MViewProcessChecker] Started signal deleted: {}",
                    STARTED_SIGNAL_FILE.getAbsolutePath());
            }
            return deleted;
        } catch (Exception e) {
            log.warn("[MViewProcessChecker] Failed to delete started signal: {}", e.getMessage());
            return false;
        }
    }

    /**
     * MP VIEW 시작 신호 파일 존재 여부 확인
     *
     * @return true: 파일 존재, false: 파일 없음
     */
    public static boolean isStartedSignalPresent() {
        boolean exists = STARTED_SIGNAL_FILE.exists();
        if (exists) {
            log.trace("[MViewProcessChecker] Started signal found: {}",
                STARTED_SIGNAL_FILE.getAbsolutePath());
        }
        return exists;
    }

    /**
     * MP VIEW 준비 완료 신호 삭제
     *
     * @return true: 삭제 성공 또는 파일 없음, false: 삭제 실패
     */
    public static boolean deleteReadySignal() {
        try {
            if (!READY_SIGNAL_FILE.exists()) {
                // 이미 없으면 성공으로 처리
                return true;
            }

            boolean deleted = READY_SIGNAL_FILE.delete();
            if (deleted) {
                log.debug("[MViewProcessChecker] Ready signal deleted: {}",
                    READY_SIGNAL_FILE.getAbsolutePath());
            }
            return deleted;
        } catch (Exception e) {
            log.warn("[MViewProcessChecker] Failed to delete ready signal: {}", e.getMessage());
            return false;
        }
    }

    /**
     * MP VIEW 준비 완료 신호 파일 존재 여부 확인
     *
     * @return true: 파일 존재, false: 파일 없음
     */
    public static boolean isReadySignalPresent() {
        boolean exists = READY_SIGNAL_FILE.exists();
        if (exists) {
            log.trace("[MViewProcessChecker] Ready signal found: {}",
                READY_SIGNAL_FILE.getAbsolutePath());
        }
        return exists;
    }
}
