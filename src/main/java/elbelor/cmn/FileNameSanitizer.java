package elbelor.cmn;

/** File-name-safe form of a text (never null), by the segment rules of FilePathSanitizer. */
public final class FileNameSanitizer {
  private FileNameSanitizer() {}

  public static String sanitize(String name) {
    return FilePathSanitizer.sanitizeSegment(name);
  }
}
