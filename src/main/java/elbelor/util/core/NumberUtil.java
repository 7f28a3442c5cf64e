package elbelor.util.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 안전한 숫자 처리 (캐스팅, 파싱, 비교).
 */
public class NumberUtil {
  private static final Logger log = LoggerFactory.getLogger(NumberUtil.class);

  /**
   * String을 안전하게 Integer로 변환.
   *
   * @param s 파싱 대상 문자열 (null/empty/비숫자 허용)
   * @return Integer 값 또는 0 (파싱 실패 시)
   */
  public static Integer safeCastInt(String s) {
    if (s == null) {
      log.debug("safeCastInt: 입력이 null, 0 반환");
      return 0;
    }

    // After trimming, " 42 " parses. parseInt also accepts a leading '+' or '-' but rejects
    // "1,000", "4.5" and anything outside int range. All of these return 0, the same as "0".
    s = s.trim();
    if (s.isEmpty()) {
      log.debug("safeCastInt: 빈 문자열, 0 반환");
      return 0;
    }

    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      log.debug("safeCastInt: 정수 변환 실패 — '{}'", s);
      return 0;
    }
  }

  /**
   * String을 안전하게 Integer로 변환 (기본값 지정 가능).
   *
   * @param s 파싱 대상
   * @param defaultValue 파싱 실패 시 반환할 기본값
   * @return 파싱된 값 또는 defaultValue
   */
  public static Integer safeCastInt(String s, int defaultValue) {
    // Null, blank and unparsable input all return defaultValue. Only the parse failure is logged.
    if (s == null) {
      return defaultValue;
    }

    s = s.trim();
    if (s.isEmpty()) {
      return defaultValue;
    }

    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      log.debug("safeCastInt: 정수 변환 실패 — '{}', 기본값 {} 사용", s, defaultValue);
      return defaultValue;
    }
  }

  /**
   * String을 안전하게 Double로 변환.
   */
  public static Double safeCastDouble(String s) {
    if (s == null) {
      log.debug("safeCastDouble failed for input: string is null");
      return 0.0;
    }

    s = s.trim();
    if (s.isEmpty()) {
      log.debug("safeCastDouble failed for input: empty string");
      return 0.0;
    }

    try {
      // parseDouble accepts "NaN", "Infinity", "1e3" and a trailing 'd' or 'f', and returns those
      // values rather than 0.0.
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      log.debug("safeCastDouble failed for input: {}", s);
      return 0.0;
    }
  }

  /**
   * String을 안전하게 Double로 변환 (기본값 지정 가능).
   */
  public static Double safeCastDouble(String s, double defaultValue) {
    if (s == null) {
      return defaultValue;
    }

    // There is no blank check here. An empty string makes parseDouble throw, which also returns
    // defaultValue.
    s = s.trim();

    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      log.debug("safeCastDouble failed for input: {}, using default: {}", s, defaultValue);
      return defaultValue;
    }
  }

  /**
   * 두 double 값의 부동소수점 비교 (epsilon 기반).
   * epsilon이 0 이하이면 기본값 1e-6 사용.
   */
  public static boolean doubleEquals(double d1, double d2, double epsilon) {
    double defaultEpsilon = 1e-6;
    if (epsilon <= 0) {
      epsilon = defaultEpsilon;
    }
    // The tolerance is absolute and strict. A difference exactly equal to epsilon is unequal, and
    // NaN is never equal.
    return Math.abs(d1 - d2) < epsilon;
  }

  /**
   * 두 double 값의 부동소수점 비교 (기본 epsilon = 1e-6).
   */
  public static boolean doubleEquals(double d1, double d2) {
    return doubleEquals(d1, d2, 1.0e-6);
  }

  /**
   * Double 값을 [min, max] 범위로 제한 (min > max면 서로 교환).
   */
  public static double clamp(double value, double min, double max) {
    if (max < min) {
      // swap
      double temp = min;
      min = max;
      max = temp;
    }
    // A NaN value passes through both Math calls and is returned as NaN.
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Int 값을 [min, max] 범위로 제한 (min > max면 서로 교환).
   */
  public static int clamp(int value, int min, int max) {
    if (max < min) {
      // swap
      int temp = min;
      min = max;
      max = temp;
    }
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Double 값이 특정 범위 내에 있는지 확인.
   */
  public static boolean isInRange(double value, double min, double max) {
    // Both bounds are inclusive. Unlike clamp, min > max is not swapped, so the result is always
    // false.
    return value >= min && value <= max;
  }

  /**
   * Int 값이 특정 범위 내에 있는지 확인.
   */
  public static boolean isInRange(int value, int min, int max) {
    return value >= min && value <= max;
  }
}
