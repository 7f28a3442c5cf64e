package elbelor.util.system;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elbelor.cmn.FilePathSanitizer;

/**
 * 시스템/경로 유틸리티
 */
public class SysUtil {

  /**
   * 하위 폴더의 절대 경로 목록 (이름 순).
   *
   * @param dir 대상 폴더
   * @return 없으면 빈 목록
   */
  public static List<String> listDirs(String dir) {
    List<String> list = new ArrayList<>();
    File[] dirs = dir == null ? null : new File(dir).listFiles(File::isDirectory);
    if (dirs != null) {
      Arrays.sort(dirs);
      for (File d : dirs) {
        list.add(d.getAbsolutePath());
      }
    }
    return list;
  }

  /** 파일명에 쓸 수 있는 문자열로 변환. */
  public static String validPathname(String s) {
    return FilePathSanitizer.sanitizeSegment(s);
  }
}
