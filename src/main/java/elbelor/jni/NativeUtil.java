package elbelor.jni;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeUtil {
    private static final Logger log = LoggerFactory.getLogger(NativeUtil.class);

    static {
        System.loadLibrary("nativeUtil");
        log.info("[Startup] NativeUtil 네이티브 라이브러리 로드 완료");
    }

    /**
     * 주변 DPI 스케일 값 반환
     *
     * @param x 포인트 좌표 X
     * @param y 포인트 좌표 Y
     * @return 특정 좌표에 위치한 모니터의 DPI 스케일 값 (예: 96 DPI -> 1.0, 120 DPI -> 1.25, 144 DPI -> 1.5)
     */
    public static native double getDpiScaleForMonitorByPoint(int x, int y);

    /**
     * 주어진 HWND의 화면 좌표(스크린 기준) 등 정보를 반환
     *
     * @param hwnd HWND 값 (64비트 정수)
     * @return [x_on_screen, y_on_screen, width, height, d_window, d_client_top, d_client_bottom, d_client_left, d_client_right]
     */
    public static native int[] getWindowRect(long hwnd);

    /**
     * 루트 윈도우 위에 직사각형을 오버레이 그린다.
     *
     * @param x         화면 좌측상단 기준 X 좌표
     * @param y         화면 좌측상단 기준 Y 좌표
     * @param width     직사각형 너비
     * @param height    직사각형 높이
     * @param thickness 선 두께 (0은 채우기)
     * @param r         색상 R 값
     * @param g         색상 G 값
     * @param b         색상 B 값
     */
    public static native void drawRectangle(int x, int y, int width, int height, int thickness, int r, int g, int b);

    // Helpers
    public static long hwnd(WinDef.HWND hwnd) {
        return hwnd == null ? 0 : Pointer.nativeValue(hwnd.getPointer());
    }

    public static WinDef.HWND hwnd(long hwnd) {
        return hwnd == 0 ? null : new WinDef.HWND(new Pointer(hwnd));
    }
}
