package elbelor.dcm;

/**
 * 현재 스레드에서 VTK MPR 구축 작업이 수행 중인 경로 태그를 추적하는 스레드 로컬 컨텍스트이다.
 *
 * <p>
 * set/clear 스코프 밖에서는 "UNKNOWN"을 반환한다.
 * </p>
 */
public final class MprVtkProfileCtx {

  /**
   * remove() in clear restores this initial value, so get after clear returns "UNKNOWN".
   */
  private static final ThreadLocal<String> PATH_TAG =
      ThreadLocal.withInitial(() -> "UNKNOWN");

  private MprVtkProfileCtx() {}

  /**
   * 현재 스레드의 경로 태그를 설정한다. 스레드 풀 워커에서 태그가 다음 태스크로 남지 않도록 {@link #clear()}와 함께 사용한다.
   */
  public static void set(String tag) {
    PATH_TAG.set(tag);
  }

  /** 현재 경로 태그를 반환하며, 미설정 시 "UNKNOWN"을 반환한다. */
  public static String get() {
    return PATH_TAG.get();
  }

  /** 현재 스레드의 경로 태그를 해제한다. */
  public static void clear() {
    PATH_TAG.remove();
  }
}
