/*
 * Reads the motherboard serial number: on Windows from the wmic tool's output, elsewhere from the
 * DMI board_serial file. Returns the string "unknown" when neither gives a non-empty value or any
 * step throws.
 */
package elbelor.util.system;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 하드웨어 정보
 */
public class HardwareUtil {
  private static final Logger log = LoggerFactory.getLogger(HardwareUtil.class);

  /**
   * 메인보드 시리얼 번호 (Windows: wmic, 그 외: DMI board_serial).
   *
   * @return 읽지 못하면 "unknown"
   */
  public static String getMotherboardSerialNumber() {
    try {
      if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
        Process p = new ProcessBuilder("wmic", "baseboard", "get", "serialnumber").redirectErrorStream(true).start();
        // readAllBytes blocks until the process closes its output, so the 5-second waitFor only
        // bounds the wait after that.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor(5, TimeUnit.SECONDS);
        for (String line : out.split("\\R")) {
          String s = line.trim();
          // Skips blank lines and the column header, returning the first remaining trimmed line.
          if (!s.isEmpty() && !s.equalsIgnoreCase("SerialNumber")) {
            return s;
          }
        }
      } else {
        Path p = Path.of("/sys/class/dmi/id/board_serial");
        if (Files.isReadable(p)) {
          String s = Files.readString(p).trim();
          if (!s.isEmpty()) {
            return s;
          }
        }
      }
    } catch (Exception e) {
      log.debug("getMotherboardSerialNumber failed: {}", e.getMessage());
    }
    return "unknown";
  }
}
