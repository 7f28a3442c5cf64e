/*
 * JNA binding to shcore.dll exposing SetProcessDpiAwareness, which sets the process DPI awareness
 * level.
 */
package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

public interface ShcoreExtra extends StdCallLibrary {
  ShcoreExtra INSTANCE = Native.load("shcore", ShcoreExtra.class);

  int SetProcessDpiAwareness(int value);
}
