package elbelor.util.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 파일 유틸리티
 */
public class FileUtil {
  private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

  /** 일반 파일 존재 여부 (null 안전). */
  public static boolean fileExists(String path) {
    return path != null && new File(path).isFile();
  }

  /**
   * 클래스패스 리소스를 실제 파일로 꺼냄 (임시 파일로 복사).
   *
   * @param classpathPath 앞 '/' 없는 리소스 경로 (예: img/marker.png)
   * @return 리소스 내용을 담은 파일
   * @throws IOException 리소스가 없거나 복사 실패
   */
  public static File getResourceAsFile(String classpathPath) throws IOException {
    String p = classpathPath.startsWith("/") ? classpathPath.substring(1) : classpathPath;
    try (InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(p)) {
      if (in == null) {
        throw new IOException("resource not found: " + p);
      }
      String name = new File(p).getName();
      int dot = name.lastIndexOf('.');
      File f = File.createTempFile("res_", dot >= 0 ? name.substring(dot) : ".tmp");
      f.deleteOnExit();
      Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return f;
    }
  }

  /**
   * 폴더 안에서 수정 시각이 days일보다 오래된 파일 삭제 (하위 폴더 제외).
   *
   * @param dir 대상 폴더
   * @param days 보관 일수
   */
  public static void removeOldDateFiles(String dir, int days) {
    File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
    if (files == null) {
      return;
    }
    long limit = Instant.now().minus(days, ChronoUnit.DAYS).toEpochMilli();
    for (File f : files) {
      if (f.lastModified() < limit && !f.delete()) {
        log.debug("removeOldDateFiles: cannot delete {}", f);
      }
    }
  }
}
