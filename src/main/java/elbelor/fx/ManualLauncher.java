/*
 * Opens a URL in the system browser through java.awt.Desktop on a separate daemon thread, logging
 * instead of throwing when no browser is supported or the call fails.
 */
package elbelor.fx;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 전자 사용설명서(EIFU) 열기
 */
public class ManualLauncher {
	private static final Logger log = LoggerFactory.getLogger(ManualLauncher.class);

	/**
	 * 기본 브라우저로 설명서 URL을 연다 (별도 스레드)
	 */
	public static void openManual(String url) {
		// Null or blank URLs are ignored without logging.
		if(url==null || url.isBlank())
			return;
		// Browsing runs off the calling thread, so a slow browser launch does not block the UI.
		Thread t = new Thread(() -> {
			try {
				if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI(url));
				} else {
					log.warn("openManual: no browser available for {}", url);
				}
			} catch (Exception e) {
				log.warn("openManual failed: {} ({})", url, e.getMessage());
			}
		}, "ManualLauncher");
		// Daemon status lets the JVM exit even if the browse call is still running.
		t.setDaemon(true);
		t.start();
	}
}
