/*
 * JNA binding to Windows dwmapi.dll exposing DwmFlush and DwmGetWindowAttribute, which fills a
 * RECT of caller-given byte size.
 */
package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

public interface DwmapiExtra extends StdCallLibrary {
    DwmapiExtra INSTANCE = Native.load("dwmapi", DwmapiExtra.class);
    
    int DwmFlush();
    
    int DwmGetWindowAttribute(WinDef.HWND hwnd, int dwAttribute, WinDef.RECT pvAttribute, int cbAttribute);
}
