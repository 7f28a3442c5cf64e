/*
 * Extends JNA's GDI32 binding with BitBlt, which copies a width-by-height pixel block between
 * device contexts using the given raster operation.
 */
package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

public interface GDI32Extra extends GDI32 {
  GDI32Extra INSTANCE = Native.load("gdi32", GDI32Extra.class, W32APIOptions.DEFAULT_OPTIONS);

  boolean BitBlt(WinDef.HDC hdcDest, int nXDest, int nYDest, int nWidth, int nHeight, WinDef.HDC hdcSrc, int nXSrc, int nYSrc, WinDef.DWORD dwRop);
}
