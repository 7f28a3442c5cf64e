package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * kernel32 additions (Windows only; loading fails elsewhere at first use).
 * OpenProcess and CloseHandle come from Kernel32.
 */
public interface Kernel32Extra extends Kernel32 {

    Kernel32Extra INSTANCE = Native.load("kernel32", Kernel32Extra.class, W32APIOptions.DEFAULT_OPTIONS);

    boolean QueryFullProcessImageNameW(WinNT.HANDLE hProcess, int dwFlags, char[] lpExeName, IntByReference lpdwSize);
}
