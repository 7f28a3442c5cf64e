package elbelor.util;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import elbelor.jna.User32Extra;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 업데이트 확인창(모달)을 사용자 앞으로 끌어올리기 위한 Win32 유틸.
 *
 * <ol>
 *   <li>본문 실행 중 새로 생기는 모달 스테이지를 감시한다</li>
 *   <li>표시된 자기 프로세스의 네이티브 창을 찾아 전면 요청 → 성공 시 포커스까지 주고,
 *       거부되면 작업 표시줄 깜빡임으로 주의를 끈다</li>
 *   <li>본문이 끝나면 다른 프로세스의 Modernizer 창에 전면 전환 권한을 넘긴다</li>
 * </ol>
 *
 * 어떤 단계든 실패하면 기존 동작(다이얼로그 표시)으로 진행한다. Windows 전용; 그 외 OS는
 * 단순 본문 실행.
 */
public final class ForegroundHelper {

    private static final Logger log = LoggerFactory.getLogger(ForegroundHelper.class);

    /** 확인창을 찾아 전면으로 올리는 재시도 간격/횟수 (총 ~1초). */
    private static final long FIND_RETRY_MS = 100;
    private static final int FIND_RETRIES = 10;

    /**
     * A missing os.name defaults to empty and counts as not Windows.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase().contains("win");
    private static final int GA_ROOTOWNER = 3;

    private ForegroundHelper() {}

    /**
     * 본문을 실행하는 동안 떠오르는 모달 확인창을 사용자 앞으로 끌어올린다. 본문 시작 직후부터
     * 새로 생기는 FX 창을 감시해 첫 모달 스테이지에 전면 요청하고, 본문이 끝나면 Modernizer에
     * 전면 전환 권한을 넘긴다.
     */
    public static <T> T runUpdateDialog(Supplier<T> body) {
        ListChangeListener<Window> onShown = null;
        if (WINDOWS) {
            // A one-element array lets the listener lambda flip the flag. Only the first modal
            // stage added during this call is raised; later ones are ignored.
            boolean[] raised = {false};
            onShown = change -> {
                while (change.next()) {
                    for (Window w : change.getAddedSubList()) {
                        // Only windows added while body runs are seen. A modal that was already
                        // open before the call is never raised.
                        if (!raised[0] && w instanceof Stage s && s.getModality() != Modality.NONE) {
                            raised[0] = true;
                            // 창이 실제로 표시된 뒤 처리되도록 전면 요청은 다음 FX 틱에 수행한다.
                            Platform.runLater(() -> bringToFront(s, FIND_RETRIES));
                        }
                    }
                }
            };
            try {
                Window.getWindows().addListener(onShown);
            } catch (RuntimeException e) {
                log.warn("[Update] 확인창 앞으로 가져오기 준비 실패 - 기존 표시로 진행: {}", e.toString());
                // Cleared so the finally block does not remove a listener that was never added.
                onShown = null;
            }
        }
        try {
            return body.get();
        } finally {
            // Runs even when body throws. The listener is removed and the right is handed over on
            // every exit path.
            if (onShown != null) Window.getWindows().removeListener(onShown);
            if (WINDOWS) grantToModernizer();
        }
    }

    /** 새 창이 보일 때까지 짧게 재시도하며, 뜨면 자기 창을 찾아 전면 요청한다. */
    private static void bringToFront(Stage stage, int retriesLeft) {
        try {
            if (!stage.isShowing()) {
                // While the stage is not yet showing, this polls every FIND_RETRY_MS up to
                // FIND_RETRIES times, about 1 second in all. When the retries run out here, it
                // returns without logging.
                if (retriesLeft > 0) {
                    PauseTransition later = new PauseTransition(Duration.millis(FIND_RETRY_MS));
                    later.setOnFinished(e -> bringToFront(stage, retriesLeft - 1));
                    later.play();
                }
                return;
            }
            // 소유 창이 최소화돼 있으면 먼저 복원한다.
            if (stage.getOwner() instanceof Stage owner && owner.isIconified()) {
                owner.setIconified(false);
            }

            // The window lookup shares the retriesLeft countdown with the showing check above, so
            // the total wait stays bounded by FIND_RETRIES.
            WinDef.HWND hwnd = findOwnWindow(stage.getTitle());
            if (hwnd == null) {
                if (retriesLeft > 0) {
                    PauseTransition retry = new PauseTransition(Duration.millis(FIND_RETRY_MS));
                    retry.setOnFinished(e -> bringToFront(stage, retriesLeft - 1));
                    retry.play();
                    return;
                }
                log.warn("[Update] 확인창 네이티브 창을 찾지 못해 앞으로 가져오지 못함");
                return;
            }

            User32Extra u = User32Extra.INSTANCE;
            if (u.IsIconic(hwnd)) {
                u.ShowWindow(hwnd, 9); // SW_RESTORE
            }
            u.SetForegroundWindow(hwnd);
            // The result of SetForegroundWindow is not used. Success is judged by whether the
            // window really became the foreground window, because Windows may refuse the switch.
            boolean front = Objects.equals(u.GetForegroundWindow(), hwnd);
            if (front) {
                // 포커스까지 받아야 사용자가 즉시 조작할 수 있다
                stage.requestFocus();
                log.info("[Update] 확인창 앞으로 가져오기 성공(PID {})", ProcessHandle.current().pid());
            } else {
                // 전면 전환이 거부되면 작업 표시줄을 깜빡여 사용자의 주의를 끈다.
                flash(hwnd);
                log.info("[Update] 확인창 앞으로 가져오기 실패(Windows 포커스 제한) - 작업 표시줄 깜빡임("
                        + "PID {})", ProcessHandle.current().pid());
            }
        } catch (RuntimeException | LinkageError e) {
            log.warn("[Update] 확인창 앞으로 가져오기 오류 - 기존 표시 유지: {}", e.toString());
        }
    }

    /**
     * 다른 프로세스의 Modernizer 창(제목이 "MP VIEW Modernizer"로 시작하는 소유자 없는 보이는
     * 최상위 창)에 전면 전환 권한을 넘긴다.
     */
    private static void grantToModernizer() {
        try {
            var wins = new ArrayList<WindowEntry>();
            enumerate(wins, null);
            int idx = chooseModernizer(wins, ProcessHandle.current().pid());
            if (idx < 0) {
                log.info("[Update] 모더나이저 창 없음 - 앞 창 권한 되돌리기 생략");
                return;
            }
            long pid = wins.get(idx).pid();
            boolean ok = User32Extra.INSTANCE.AllowSetForegroundWindow((int) pid);
            log.info("[Update] 모더나이저(PID {})에 앞 창 권한 되돌리기 {}", pid, ok ? "성공" : "실패");
        } catch (RuntimeException | LinkageError e) {
            log.warn("[Update] 모더나이저에 앞 창 권한 되돌리기 오류: {}", e.toString());
        }
    }

    /** 자기 프로세스의 보이는 창 중 확인창 네이티브 창을 반환한다(없으면 null). */
    private static WinDef.HWND findOwnWindow(String title) {
        var wins = new ArrayList<WindowEntry>();
        var handles = new ArrayList<WinDef.HWND>();
        enumerate(wins, handles);
        int idx = chooseOwnDialog(wins, ProcessHandle.current().pid(), title);
        // enumerate appends to wins and handles together, so the same index addresses both lists.
        return idx < 0 ? null : handles.get(idx);
    }

    /**
     * 보이는 최상위 창을 나열한다. 선택은 별도의 순수 함수({@link #chooseOwnDialog},
     * {@link #chooseModernizer})에서 수행해 테스트 가능하게 한다.
     */
    private static void enumerate(List<WindowEntry> out, List<WinDef.HWND> handles) {
        User32Extra u = User32Extra.INSTANCE;
        u.EnumWindows((hwnd, data) -> {
            if (u.IsWindowVisible(hwnd)) {
                // A title longer than the buffer comes back truncated, so a full-title match can
                // fail.
                char[] buf = new char[512];
                u.InternalGetWindowText(hwnd, buf, buf.length);
                IntByReference pid = new IntByReference();
                u.GetWindowThreadProcessId(hwnd, pid);
                boolean owned = u.GetWindow(hwnd, new WinDef.DWORD(4L)) != null; // GW_OWNER
                // The DWORD process id is masked to an unsigned value so it compares equal to
                // ProcessHandle's pid and keeps its bits through the (int) cast in
                // grantToModernizer.
                out.add(new WindowEntry(pid.getValue() & 0xFFFFFFFFL, Native.toString(buf), owned));
                if (handles != null) handles.add(hwnd);
            }
            return true;
        }, null);
    }

    /**
     * 작업 표시줄 버튼을 깜빡여 사용자의 주의를 끈다(전면 전환이 거부된 경우의 폴백).
     * 루트 소유 창이 있으면 그 창을 깜빡이며, count 0이면 창이 전면으로 올 때까지 계속된다.
     */
    private static void flash(WinDef.HWND hwnd) {
        try {
            WinDef.HWND root = User32Extra.INSTANCE.GetAncestor(hwnd, GA_ROOTOWNER);
            WinUser.FLASHWINFO info = new WinUser.FLASHWINFO();
            info.cbSize = info.size();
            info.hWnd = root != null ? root : hwnd;
            info.dwFlags = 0x0000000F; // FLASHW_ALL | FLASHW_TIMERNOFG
            info.uCount = 0; // 전면 획득 시까지 연속
            info.dwTimeout = 0;
            User32Extra.INSTANCE.FlashWindowEx(info);
        } catch (RuntimeException | LinkageError e) {
            log.debug("[Update] 작업 표시줄 깜빡임 실패: {}", e.toString());
        }
    }

    record WindowEntry(long pid, String title, boolean owned) {}

    /**
     * 자기 프로세스의 확인창 네이티브 창 인덱스를 선택한다(없으면 -1). 제목이 주어지면 같은
     * 제목의 창 중 owner 있는 창을 우선하고, 없으면 처음 일치한 창을 쓴다. 제목이 없으면 처음
     * 나온 owner 있는 창을 고른다.
     */
    static int chooseOwnDialog(List<WindowEntry> wins, long selfPid, String title) {
        // A null or blank title picks the first owned window of this process instead of matching
        // by title.
        boolean byTitle = title != null && !title.isBlank();
        int fallback = -1;
        for (int i = 0; i < wins.size(); i++) {
            WindowEntry w = wins.get(i);
            if (w.pid() != selfPid) continue;
            if (!byTitle) {
                if (w.owned()) return i;
            } else if (title.equals(w.title())) {
                if (w.owned()) return i;
                // A same-title owned window wins over an earlier same-title unowned one. With
                // title "A" and own windows [("A", unowned), ("A", owned)] the result is 1; with
                // only the first entry it is 0.
                if (fallback < 0) fallback = i;
            }
        }
        return fallback;
    }

    /** 다른 프로세스의 소유자 없는 Modernizer 창 인덱스(없으면 -1). */
    static int chooseModernizer(List<WindowEntry> wins, long selfPid) {
        for (int i = 0; i < wins.size(); i++) {
            WindowEntry w = wins.get(i);
            // This is a prefix match. The first such window in enumeration order is used.
            if (w.pid() != selfPid && !w.owned() && w.title() != null
                    && w.title().startsWith(MODERNIZER_WINDOW_TITLE)) {
                return i;
            }
        }
        return -1;
    }

    /** Modernizer 창 제목 머리말. */
    static final String MODERNIZER_WINDOW_TITLE = "MP VIEW Modernizer";
}
