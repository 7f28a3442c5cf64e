package elbelor.jna;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;

import elbelor.cmn.Config;
import elbelor.etc.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowTools extends JFrame {
	protected static Logger      log                = LoggerFactory.getLogger(WindowTools.class);

	private static final long    serialVersionUID   = 1L;

	private static final String[] BLACKLIST_TITLES  = { "Kakao", "Service", "Chrome", "GDI" };
	private static final String[] BLACKLIST_PROCESSES = { "explorer.exe" };

	public static Pair<BufferedImage, String> capture(String programStr, String processStr) {
		List<WindowEntry> windowList = enumWindowsWithHwnd();

		BufferedImage image = null;
		if (windowList.isEmpty()) {
			log.warn("WindowTools.capture failed. Program list is empty");

			// Callers get null both here and when every capture attempt fails.
			return null;
		}

		for (WindowEntry entry : windowList) {
			// Case-sensitive title prefix match in EnumWindows order. Each matching window tries
			// GDI, then Robot, before the next window. Only the Robot path always minimizes,
			// restores and brings the window to the front.
			if (entry.windowTitle.startsWith(programStr)) {   // findWindow("asda") 이런식으로 찾지 않는다.
				image = WindowTools.captureWindowGdi(entry.hwnd);
				if (image != null) {
					log.trace("WindowTools.capture(GDI) success. hwnd={}, titleLen={}", entry.hwnd, entry.windowTitle.length());

					return new Pair<>(image, "gdi");
				}

				image = WindowTools.captureWindowRobot(entry.hwnd);
				if (image != null) {
					log.trace("WindowTools.capture(Robot) success. hwnd={}, titleLen={}", entry.hwnd, entry.windowTitle.length());

					return new Pair<>(image, "robot");
				}
			}
		}

		// 위 루틴으로 image 캡처 성공하면 fallback 순회 전에 return → 순회 횟수 감소 (비용 절감)
		// javaw.exe는 폴백 skip.
		if (!processStr.equals("javaw.exe")) {
			// fallback: processName이 일치하는 창
			for (WindowEntry entry : windowList) {
				// Exact, case-sensitive match against the tasklist image name.
				if (processStr.equals(entry.processName)) {
					log.trace(
							"process fallback: hwnd={}, titleLen={}, strWinProcessName: {}",
							entry.hwnd,
							entry.windowTitle.length(),
							entry.processName
							);

					image = WindowTools.captureWindowGdi(entry.hwnd);
					if (image != null) {
						log.trace("WindowTools.capture(GDI) success. hwnd={}, titleLen={}", entry.hwnd, entry.windowTitle.length());

						return new Pair<>(image, "gdi");
					}

					image = WindowTools.captureWindowRobot(entry.hwnd);
					if (image != null) {
						log.trace("WindowTools.capture(Robot) success. process={}, hwnd={}, titleLen={}", entry.processName, entry.hwnd, entry.windowTitle.length());

						return new Pair<>(image, "robot");
					}
				}
			}
		}

		log.warn("WindowTools.capture failed. captured image is null");

		return null;
	}

	/**
	 * One enumerated window: its title, tasklist image name and handle.
	 */
	private static class WindowEntry {
		final String windowTitle;
		final String processName;
		final WinDef.HWND hwnd;

		WindowEntry(String windowTitle, String processName, WinDef.HWND hwnd) {
			this.windowTitle = windowTitle;
			this.processName = processName;
			this.hwnd = hwnd;
		}
	}

	/**
	 * Runs tasklist once, then EnumWindows. An exception ends the work and the list gathered so
	 * far is returned.
	 */
	private static List<WindowEntry> enumWindowsWithHwnd() {
		final List<WindowEntry> result = new ArrayList<>();

		List<String> pidList = new ArrayList<>();
		List<String> processesTitle = new ArrayList<>();

		Process p = null;
		try {
			p = Runtime.getRuntime().exec(new String[] {"tasklist.exe", "/nh"});
			try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = input.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						// Columns are separated by two or more spaces, so this makes them
						// splittable on one space. Single spaces inside a column stay and would
						// shift the split.
						line = line.replaceAll("\\s{2,}", " ");
						String[] splitLine = line.split(" ");
						// After collapsing, column 2 is the session name and "Services" rows are
						// skipped. A non-blank line with fewer than three columns throws here, and
						// the outer catch then returns an empty list because EnumWindows has not
						// run yet.
						String processType = splitLine[2];

						if (!processType.equals("Services")) {
							processesTitle.add(splitLine[0]);
							pidList.add(splitLine[1]);
						}
					}
				}
			}

			User32.INSTANCE.EnumWindows(new WinUser.WNDENUMPROC() {
				@Override
				public boolean callback(WinDef.HWND hwnd, Pointer data) {
					// Titles longer than the buffer are cut, which affects the prefix and
					// substring matches.
					char[] windowText = new char[512];
					User32.INSTANCE.GetWindowText(hwnd, windowText, 512);
					String wText = Native.toString(windowText);

					IntByReference pidByRef = new IntByReference(0);
					User32.INSTANCE.GetWindowThreadProcessId(hwnd, pidByRef);

					int pid = pidByRef.getValue();
					// Windows whose owning PID tasklist did not list, including those of
					// Services-session processes, are never collected.
					if (pidList.contains(Integer.toString(pid))) {
						int idx = pidList.indexOf(Integer.toString(pid));
						String process = processesTitle.get(idx);
						// IME helper windows and untitled windows are dropped.
						if (!wText.equals("MSCTFIME UI") && !wText.equals("Default IME") && !wText.isEmpty() && !process.isEmpty()) {
							if (!isBlacklisted(wText, process)) {
								// 클라이언트 영역이 비어 있지 않은 창만 수집
								WinDef.RECT bounds = new WinDef.RECT();
								User32Extra.INSTANCE.GetClientRect(hwnd, bounds);
								int width = bounds.right - bounds.left;
								int height = bounds.bottom - bounds.top;
								if (width > 0 && height > 0) {
									result.add(new WindowEntry(wText, process, hwnd));
								}
							}
						}
					}

					return true;
				}
			}, null);
		} catch (Exception ex) {
			log.warn("enumWindowsWithHwnd failed: {}", ex.getMessage(), ex);
		} finally {
			if (p != null) {
				// Runs after the output is read and also on failure, so tasklist is not left
				// running.
				p.destroyForcibly();
			}
		}

		return result;
	}

	public static List<String> getListWindowName() {
		List<String> listWindowName = new ArrayList<>();
		for (WindowEntry entry : enumWindowsWithHwnd()) {  // enumWindowsWithHwnd()는 매번 tasklist.exe를 실행하므로 1회만 호출
			// A title that itself contains "/Medical/" makes the entry ambiguous to split back.
			listWindowName.add(entry.windowTitle + "/Medical/" + entry.processName);
		}

		return listWindowName;
	}

	private static boolean isBlacklisted(String windowTitle, String processName) {
		for (String keyword : BLACKLIST_TITLES) {
			// Case-sensitive substring match, so any title containing "Chrome" is excluded.
			if (windowTitle.contains(keyword)) {
				return true;
			}
		}

		for (String proc : BLACKLIST_PROCESSES) {
			if (proc.equals(processName)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isWindow(String strWinProcessName) {
		// 인자임 ASSEMBLER 라는 문자열로는 검색이 되지만 A라고 검색이 되지는 않음.
		return User32.INSTANCE.FindWindow(null, strWinProcessName) != null;
	}

	public static void closeWindow(String strWinProcessName) {
		final int MAX_RETRY_CLOSEWINDOW = 5;

		for (int retry = 0; retry < MAX_RETRY_CLOSEWINDOW; retry++) {
			WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, strWinProcessName);
			if (hWnd == null) {
				break;
			}

			// PostMessage does not wait, so the next FindWindow may return the same window. The
			// loop stops after five posts whether or not it closed.
			User32.INSTANCE.PostMessage(hWnd, WinUser.WM_CLOSE, null, null);
		}
	}

	/**
	 * hwnd 값으로 직접 닫기 (FindWindow 없이)
	 */
	public static void closeWindowByHwnd(int hwndInt) {
		// 0 is what the find methods return when nothing matched.
		if (hwndInt == 0) return;
		for (int retry = 0; retry < 5; retry++) {
			WinDef.HWND hWnd = new WinDef.HWND(new Pointer(hwndInt));
			if (!User32.INSTANCE.IsWindow(hWnd)) {
				break;
			}
			User32.INSTANCE.PostMessage(hWnd, WinUser.WM_CLOSE, null, null);
			// The pause lets WM_CLOSE be handled before IsWindow is checked again. On interrupt
			// the flag is restored and posting stops.
			try { Thread.sleep(200); } catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * 제목에 부분 텍스트가 포함된 창을 찾아서 닫기
	 */
	public static void closeWindowByPartialTitle(String partialTitle) {
		final int MAX_RETRY = 5;
		for (int retry = 0; retry < MAX_RETRY; retry++) {
			// Each pass closes the first window still matching, so up to five windows are handled.
			// A window ignoring WM_CLOSE uses up all passes.
			int hwndInt = findWindowByPartialTitle(partialTitle);
			if (hwndInt == 0) {
				break;
			}
			closeWindowByHwnd(hwndInt);
		}
	}

	/**
	 * 제목으로 윈도우 찾기
	 * @param windowTitle 창 제목 (정확히 일치)
	 * @return hwnd 값 (찾지 못하면 0)
	 */
	public static int findWindow(String windowTitle) {
		try {
			WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
			if (hwnd == null) {
				return 0;
			}
			
			// HWND의 포인터를 int로 변환
			Pointer p = hwnd.getPointer();
			long lHwnd = Pointer.nativeValue(p);
			return (int) lHwnd;
		} catch (Exception e) {
			log.warn("findWindow failed", e);
		}
		return 0;
	}

	public static int findWindowByPartialTitle(String partialTitle) {
		return findWindowByPartialTitle(partialTitle, null);
	}

	/**
	 * 특정 프로세스(PID)가 소유한 보이는 최상위 창을 찾는다.
	 *
	 * <p>EnumWindows로 나온 보이는 창 중 owning PID가 일치하고 제목에 titleHints 중 하나가
	 * 포함된 창을 우선 고른다.</p>
	 *
	 * @param pid 창을 소유한 프로세스의 PID
	 * @param pidVerified {@code false}면 PID 소유 + hint 일치 창만 허용.
	 *        {@code true}면 hint 일치 창이 없을 때 PID 소유 창으로 폴백
	 * @param titleHints 창 제목에 포함되면 후보로 인정하는 문자열들 (대소문자 무시)
	 * @return 찾은 창의 hwnd (없으면 0)
	 */
	public static int findWindowOfProcess(long pid, boolean pidVerified, String... titleHints) {
		List<long[]> handles = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		try {
			User32.INSTANCE.EnumWindows((hwnd, data) -> {
				// Only visible windows are kept. The list covers every process and is filtered by
				// PID afterwards.
				if (User32.INSTANCE.IsWindowVisible(hwnd)) {
					IntByReference owner = new IntByReference();
					User32.INSTANCE.GetWindowThreadProcessId(hwnd, owner);
					char[] buf = new char[512];
					User32.INSTANCE.GetWindowText(hwnd, buf, buf.length);
					// The PID comes back as a signed int. Masking with 0xFFFFFFFFL keeps it
					// unsigned so it compares equal to the long pid argument, e.g. -2 becomes
					// 4294967294.
					handles.add(new long[] { Pointer.nativeValue(hwnd.getPointer()), owner.getValue() & 0xFFFFFFFFL });
					titles.add(Native.toString(buf));
				}
				return true;
			}, null);
		} catch (Exception e) {
			log.warn("findWindowOfProcess failed", e);
			return 0;
		}
		long[] owners = new long[handles.size()];
		for (int i = 0; i < owners.length; i++) {
			owners[i] = handles.get(i)[1];
		}
		// The flag is inverted here. pidVerified false means requireHint true, so only
		// hint-matching windows of the PID are accepted.
		int idx = chooseOwnedWindow(owners, titles, pid, !pidVerified, titleHints);
		return idx < 0 ? 0 : (int) handles.get(idx)[0];
	}

	/**
	 * findWindowOfProcess의 선별 로직 — EnumWindows 없이 동작하는 함수.
	 * 우선순위: (1) PID 소유 + hint 일치 (2) requireHint=false면 PID 소유 + 제목이 있는 창 (3) requireHint=false면 PID 소유 첫 창. 모두 실패 시 -1.
	 */
	static int chooseOwnedWindow(long[] owners, List<String> titles, long pid, boolean requireHint, String... titleHints) {
		// Hints are tried in argument order, so an earlier hint wins even when a later hint
		// matches an earlier window. With no hints this loop is skipped and only the fallback
		// below can match.
		for (String hint : titleHints) {
			String h = hint.toLowerCase(Locale.ROOT);
			for (int i = 0; i < owners.length; i++) {
				String t = titles.get(i);
				if (owners[i] == pid && t != null && t.toLowerCase(Locale.ROOT).contains(h)) {
					return i;
				}
			}
		}
		if (requireHint) {
			return -1;
		}
		// PID 소유 창 중 제목이 있는 첫 창, 없으면 PID 소유 첫 창
		int any = -1;
		for (int i = 0; i < owners.length; i++) {
			if (owners[i] == pid) {
				String t = titles.get(i);
				// Blank titles count as untitled.
				if (t != null && !t.isBlank()) return i;
				if (any < 0) any = i;   // 첫 후보로 기억 (계속 돌며 제목 있는 쪽 우선)
			}
		}
		return any;
	}

	/**
	 * 부분 텍스트를 포함하되 excludeTitle을 포함하지 않는 창을 찾음
	 * excludeTitle이 null이면 첫 번째 일치 창 반환
	 */
	public static int findWindowByPartialTitle(String partialTitle, String excludeTitle) {
		final int[] hwndResult = {0};

		try {
			User32.INSTANCE.EnumWindows(new WinUser.WNDENUMPROC() {
				@Override
				public boolean callback(WinDef.HWND hwnd, Pointer data) {
					char[] windowText = new char[512];
					User32.INSTANCE.GetWindowText(hwnd, windowText, 512);
					String wText = Native.toString(windowText);

					if (wText.contains(partialTitle)) {
						// excludeTitle이 지정되어 있고 현재 창 제목이 포함하면 스킵
						if (excludeTitle != null && wText.toLowerCase().contains(excludeTitle.toLowerCase())) {
							return true;  // 계속 검색
						}
						
						// HWND의 포인터를 int로 변환
						Pointer p = hwnd.getPointer();
						long lHwnd = Pointer.nativeValue(p);
						hwndResult[0] = (int) lHwnd;
						// Returning false stops EnumWindows, so only the first match in
						// enumeration order is returned.
						return false;  // 찾았으니 중단
					}

					return true;
				}
			}, null);
		} catch (Exception ex) {
			log.warn("findWindowByPartialTitle failed", ex);
		}
		
		return hwndResult[0];
	}

	/**
	 * 윈도우를 화면에서 캡처(Robot)하는 메소드
	 * 
	 * @param windowTitle 창 제목
	 * @return 캡처된 이미지 (BufferedImage), 실패 시 null
	 */
	public static BufferedImage captureWindowRobot(String windowTitle) {
		// hwnd 찾기
		WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
		if (hwnd == null) {
			log.warn("captureWindowRobot - Window not found (titleLen={})", windowTitle == null ? 0 : windowTitle.length());
			return null;
		}
		
		return captureWindowRobot(hwnd);
	}

	private static BufferedImage captureWindowRobot(WinDef.HWND hwnd) {
		if (hwnd == null) {
			return null;
		}
		
		try {
			// 1. 캡처 후 다시 전면으로 가져올 윈도우 hwnd
			WinDef.HWND hwnd_now = null;
			
			// 2. "MP VIEW" 단어가 포함되어 있는 윈도우 제목 찾기
			// 없으면 config의 productName 사용
			int mviewHwnd = findWindowByPartialTitle("MP VIEW");
			if (mviewHwnd == 0) {
				String productName = Config.getInstance().getProductName();
				if (!"MP VIEW".equals(productName)) {  // 이미 체크했으면 중복 방지
					mviewHwnd = findWindowByPartialTitle(productName);
				}
			}
			if (mviewHwnd != 0) {
				hwnd_now = new WinDef.HWND(new Pointer(mviewHwnd));
			}
			
			// 3. 해당 윈도우를 최소화한 뒤 복원
			User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_MINIMIZE);
			// Minimizing and then restoring without activation brings the window back on screen.
			// The sleep below lets it finish redrawing.
			User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_SHOWNOACTIVATE);  // 활성화 안 하고 복원
			
			try {
				// 4. 복원 대기 (0.2초)
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			// 5. 캡처 대상 윈도우를 전면으로 Set 한 다음 -> getRect
			User32.INSTANCE.SetForegroundWindow(hwnd);
			
			// Robot copies screen pixels, so whatever covers the window rectangle is captured
			// instead of the window.
			Robot robot = new Robot();
			WinDef.RECT rect = new WinDef.RECT();
			User32.INSTANCE.GetWindowRect(hwnd, rect);
			
			// GetWindowRect includes the frame, so Robot images are larger than the client-only
			// GDI images. For example, left 100 and right 900 give width 800.
			int width = rect.right - rect.left;
			int height = rect.bottom - rect.top;
			
			Rectangle windowRect = new Rectangle(rect.left, rect.top, width, height);
			BufferedImage bi = robot.createScreenCapture(windowRect);
			
			// 디버깅용: 캡처 성공 확인
			if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
				log.trace("captureWindowRobot success");
			}
			
			// 6. 1번에서 저장한 hwnd를 다시 전면으로 Set 한다.
			if (hwnd_now != null) {
				User32.INSTANCE.SetForegroundWindow(hwnd_now);
			}
			
			return bi;
		} catch (AWTException e) {
			log.error("captureWindowRobot failed", e);
			log.warn("captureWindowRobot - failed");
			return null;
		}
	}

	public static BufferedImage captureWindowGdi(String windowTitle) {
		// hwnd 찾기
		WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, windowTitle);
		if (hWnd == null) {
			log.warn("captureWindowGdi - Window not found (titleLen={})", windowTitle == null ? 0 : windowTitle.length());
			return null;
		}
		
		return captureWindowGdi(hWnd);
	}


	private static BufferedImage captureWindowGdi(WinDef.HWND hWnd) {
		if (hWnd == null) {
			return null;
		}
		
		BufferedImage bi = null;
		
		WinUser.WINDOWPLACEMENT placement = new WinUser.WINDOWPLACEMENT();
		// GetWindowPlacement requires length to hold the structure size before the call.
		placement.length = placement.size();
		WinDef.BOOL placementResult = User32Extra.INSTANCE.GetWindowPlacement(hWnd, placement);
		boolean hasPlacement = placementResult.booleanValue();
		
		boolean wasMinimized = User32Extra.INSTANCE.IsIconic(hWnd);
		boolean needsRestore = false;
		
		// 윈도우가 최소화되어 있으면 복원
		if (wasMinimized) {
			if (hasPlacement && placement.showCmd == WinUser.SW_SHOWMAXIMIZED) {
				User32.INSTANCE.ShowWindow(hWnd, WinUser.SW_SHOWMAXIMIZED);  // 최대화 상태로 복원
			} else {
				User32.INSTANCE.ShowWindow(hWnd, 9);  // SW_RESTORE = 9
			}
			needsRestore = true;
		}
		
		// 복원이 필요한 경우에만 대기
		if (needsRestore) {
			try {
				// Gives the restored window time to repaint before its DC is read.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.warn("captureWindowGdi - Sleep interrupted", e);
			}
		}
		
		WinDef.HDC hdcWindow = null;
		WinDef.HDC hdcMemDC = null;
		WinDef.HBITMAP hBitmap = null;
		WinNT.HANDLE hOld = null;
		
		try {
			hdcWindow = User32.INSTANCE.GetDC(hWnd);
			if (hdcWindow == null) {
				log.warn("captureWindowGdi - Failed to get window DC");
				return null;
			}
			
			hdcMemDC = GDI32.INSTANCE.CreateCompatibleDC(hdcWindow);
			if (hdcMemDC == null) {
				log.warn("captureWindowGdi - Failed to create compatible DC");
				return null;
			}
			
			// GetClientRect: 클라이언트 영역 크기
			WinDef.RECT bounds = new WinDef.RECT();
			if (!User32Extra.INSTANCE.GetClientRect(hWnd, bounds)) {
				log.warn("captureWindowGdi - Failed to get client rect");
				return null;
			}
			
			int width = bounds.right - bounds.left;
			int height = bounds.bottom - bounds.top;
			
			if (width <= 0 || height <= 0) {
				log.warn("captureWindowGdi - Invalid window size: {}x{}", width, height);
				return null;
			}
			
			hBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(hdcWindow, width, height);
			if (hBitmap == null) {
				log.warn("captureWindowGdi - Failed to create compatible bitmap");
				return null;
			}
			
			// The bitmap must be selected into the memory DC for PrintWindow or BitBlt to draw
			// into it. hOld is kept so the finally block can select it back before the DC and
			// bitmap are deleted.
			hOld = GDI32.INSTANCE.SelectObject(hdcMemDC, hBitmap);
			
			// PrintWindow(PW_CLIENTONLY)로 캡처 시도
			boolean success = User32.INSTANCE.PrintWindow(hWnd, hdcMemDC, 1);
			
			// PrintWindow 실패 시 BitBlt 시도 (화면에서 직접 복사)
			if (!success) {
				log.trace("captureWindowGdi - PrintWindow failed, trying BitBlt fallback");
				success = GDI32.INSTANCE.BitBlt(hdcMemDC, 0, 0, width, height, 
				                               hdcWindow, 0, 0, 0x00CC0020);  // SRCCOPY
			}
			
			if (success) {
				WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
				bmi.bmiHeader.biWidth = width;
				bmi.bmiHeader.biHeight = -height; // Top-down 방식
				bmi.bmiHeader.biPlanes = 1;
				// With 32 bits and BI_RGB, each pixel reads as one little-endian int in 0x..RRGGBB
				// order, which TYPE_INT_RGB takes directly.
				bmi.bmiHeader.biBitCount = 32;
				bmi.bmiHeader.biCompression = WinGDI.BI_RGB;
				
				// Four bytes per pixel, computed in long so large sizes do not overflow int. For
				// example, 800x600 gives 1,920,000 bytes.
				Memory buffer = new Memory((long) width * height * 4L);
				int dibResult = GDI32.INSTANCE.GetDIBits(hdcWindow, hBitmap, 0, height, buffer, bmi, WinGDI.DIB_RGB_COLORS);
				
				if (dibResult > 0) {
					bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					bi.setRGB(0, 0, width, height, buffer.getIntArray(0, width * height), 0, width);
				} else {
					log.trace("captureWindowGdi - GetDIBits failed (window may be minimized or hidden)");
				}
			} else {
				log.trace("captureWindowGdi - Both PrintWindow and BitBlt failed (window may be occluded)");
			}
			
		} catch (Exception e) {
			log.error("captureWindowGdi - Exception occurred", e);
		} finally {
			// 리소스 정리
			if (hOld != null && hdcMemDC != null) {
				GDI32.INSTANCE.SelectObject(hdcMemDC, hOld);
			}
			if (hdcMemDC != null) {
				GDI32.INSTANCE.DeleteDC(hdcMemDC);
			}
			if (hBitmap != null) {
				GDI32.INSTANCE.DeleteObject(hBitmap);
			}
			if (hdcWindow != null) {
				User32.INSTANCE.ReleaseDC(hWnd, hdcWindow);
			}
			
			// 원래 최소화 상태로 복원
			if (wasMinimized && needsRestore) {
				User32.INSTANCE.ShowWindow(hWnd, WinUser.SW_MINIMIZE);  // 다시 최소화
			}
		}
		
		return bi;
	}
}
