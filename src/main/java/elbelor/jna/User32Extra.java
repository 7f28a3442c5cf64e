package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.W32APIOptions;

@SuppressWarnings("SpellCheckingInspection")
public interface User32Extra extends User32 {

    /**
     * These are SetWindowPos hWndInsertAfter pseudo-handles, not real windows.
     */
    WinDef.HWND HWND_TOPMOST = new WinDef.HWND(Pointer.createConstant(-1)); // maintained before others
    WinDef.HWND HWND_NOTOPMOST = new WinDef.HWND(Pointer.createConstant(-2)); // maintained after others(already topmost)

    /**
     * With JNA's default unicode setting, DEFAULT_OPTIONS binds unsuffixed names such as
     * GetClassName to their W variants, so char[] buffers hold UTF-16.
     */
    User32Extra INSTANCE = Native.load("user32", User32Extra.class, W32APIOptions.DEFAULT_OPTIONS);

    WinDef.HDC GetWindowDC(WinDef.HWND hWnd);

    boolean GetClientRect(WinDef.HWND hWnd, WinDef.RECT rect);

    @Override
    boolean EnumWindows(WinUser.WNDENUMPROC lpEnumFunc, Pointer lParam);

    /**
     * maxCount is in chars and includes the terminating null. The return value is the copied
     * length without it, with 0 on failure or empty text.
     */
    int GetWindowTextW(WinDef.HWND hWnd, char[] text, int maxCount);

    @Override
    boolean ShowWindow(WinDef.HWND hWnd, int nCmdShow);

    @Override
    boolean SetForegroundWindow(WinDef.HWND hWnd);

    WinDef.HWND SetActiveWindow(WinDef.HWND hwnd);

    boolean FlashWindowEx(WinUser.FLASHWINFO info);

    boolean AllowSetForegroundWindow(int dwProcessId);

    /**
     * Unlike GetWindowText, this reads the stored title without sending a message to the window,
     * so a hung window cannot block the call.
     */
    int InternalGetWindowText(WinDef.HWND hWnd, char[] pString, int cchMaxCount);

    /**
     * The GetWindowPlacement function retrieves the show state and the restored, minimized, and maximized positions of the specified window.
     *
     * @param
     * 	hWnd [in] Type: HWND
     *	A handle to the window.
     *
     * @param
     * 	lpwndpl [in, out] Type: WINDOWPLACEMENT*
     * 	A pointer to the WINDOWPLACEMENT structure that receives the show state and position information.
     * 	Before calling GetWindowPlacement, set the length member to sizeof(WINDOWPLACEMENT). GetWindowPlacement fails if lpwndpl->length is not set correctly.
     *
     *  @return Type: BOOL
     *  true if the function succeeds.
     *  false otherwise.
     */
    WinDef.BOOL GetWindowPlacement(WinDef.HWND hWnd, WinUser.WINDOWPLACEMENT lpwndpl);

    /** 
     * Sets the DPI awareness context to use for the process.
     */
    boolean SetProcessDpiAwarenessContext(BaseTSD.LONG_PTR value);

    /** 창이 최소화 상태이면 true. */
    boolean IsIconic(WinDef.HWND hWnd);

    boolean EnumChildWindows(WinDef.HWND hwnd, WinUser.WNDENUMPROC lpEnumFunc, Pointer lParam);

    int GetClassName(HWND hwnd, char[] szClassName, int lMaxCount);

    int SendMessage(HWND hwnd, int msg, int wparam, int lparam);

    /**
     * This overload passes the char buffer's address as lParam, for messages that fill a caller
     * buffer.
     */
    int SendMessage(HWND hwnd, int msg, int wparam, char[] lparam);

    @Override
    boolean GetWindowRect(WinDef.HWND hWnd, WinDef.RECT lpRect);

}
