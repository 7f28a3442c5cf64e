/*
 * Adds the SRCCOPY raster-operation code, typed as DWORD for BitBlt's dwRop.
 */
package elbelor.jna;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;

public interface WinGDIExtra extends WinGDI {
  WinDef.DWORD SRCCOPY = new WinDef.DWORD(0xCC0020);
}
