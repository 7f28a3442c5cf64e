package elbelor.util.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 날짜 유틸리티 — 안전한 패턴 기반 파싱/포맷팅.
 *
 * 1. null/empty 안전 처리
 * 2. 다양한 형식 자동 감지 (yyyy-MM-dd, yyyyMMdd, yyyy.MM.dd 등)
 * 3. 나이 계산 시 예외 처리
 */
public class DateUtil {
  private static final Logger log = LoggerFactory.getLogger(DateUtil.class);

  /** 비숫자 문자 제거용 패턴. */
  private static final Pattern NON_DIGITS =
      Pattern.compile("\\D+");
  /** yyyyMMdd 포맷터 재사용 (매번 생성 방지). */
  private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

  /** YYMMDD(6자리) 파서 — 기준 연도 1930 (30~99면 1900년대, 00~29면 2000년대). */
  private static final DateTimeFormatter YYMMDD_PARSER = new DateTimeFormatterBuilder()
      .appendValueReduced(ChronoField.YEAR, 2, 2, 1930)
      .appendValue(ChronoField.MONTH_OF_YEAR, 2)
      .appendValue(ChronoField.DAY_OF_MONTH, 2)
      .toFormatter();

  /** 자주 쓰는 패턴 리스트 (시도 순서). */
  private static final DateTimeFormatter[] LOCAL_DATETIME_PATTERNS = {
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
      DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
      DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"),
      DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"),
      DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")
  };

  /**
   * java.util.Date → LocalDate 변환.
   *
   * @param date Date 객체 (null 허용)
   * @return LocalDate (null이면 null 반환)
   */
  public static LocalDate dateToLocalDate(Date date) {
    if (date == null) return null;
    // The day depends on the system default zone. Epoch millisecond 0 is 1970-01-01 in UTC but
    // 1969-12-31 in a zone west of UTC.
    return LocalDate.from(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()));
  }

  /**
   * String을 다양한 패턴으로 LocalDate에 자동 파싱 시도.
   * 지원 형식:
   * - yyyy-MM-dd (ISO)
   * - yyyy.MM.dd
   * - yyyy/MM/dd
   * - yyyyMMdd
   * - dd-MM-yyyy (역순)
   * - dd.MM.yyyy
   *
   * @param str 파싱 대상 문자열
   * @return LocalDate (실패 시 null 반환)
   */
  public static LocalDate stringToLocalDate(String str) {
    // The input is not trimmed before parsing. Every pattern must match the whole string, so "
    // 2023-01-15" returns null.
    if (str == null || str.trim().isEmpty()) return null;

    try {
      // 일반적인 패턴 시도 순서
      String[] patterns = {
          "yyyy-MM-dd",
          "yyyy.MM.dd",
          "yyyy/MM/dd",
          "yyyyMMdd",
          "dd-MM-yyyy",
          "dd.MM.yyyy"
      };

      for (String pattern : patterns) {
        try {
          // ofPattern uses SMART resolving, so a day past the month's end is pulled back to the
          // last valid day. For example, 2023-02-30 becomes 2023-02-28.
          return LocalDate.parse(str, DateTimeFormatter.ofPattern(pattern));
        } catch (Exception e) {
          // 다음 패턴 시도
        }
      }
      return null;
    } catch (Exception e) {
      log.trace("Unable to parse str {} to LocalDate", str, e);
      return null;
    }
  }

  /**
   * 다양한 문자열 포맷을 표준 LocalDateTime으로 자동 파싱.
   *
   * 지원 포맷 (모두 null-safe):
   * - "yyyy-MM-dd HH:mm:ss" (예: "2023-01-15 14:30:45")
   * - "yyyy-MM-dd HH:mm" (예: "2023-01-15 14:30")
   * - "yyyy/MM/dd HH:mm:ss"
   * - "yyyy/MM/dd HH:mm"
   * - "yyyy.MM.dd HH:mm:ss"
   * - "yyyy.MM.dd HH:mm"
   * - ISO 8601 (예: "2023-01-15T14:30:45")
   *
   * @param s 파싱 대상 문자열
   * @return LocalDateTime (실패 시 Optional.empty())
   */
  public static Optional<LocalDateTime> parseLocalDateTime(String s) {
    if (s == null || s.trim().isEmpty()) {
      return Optional.empty();
    }

    String trimmed = s.trim();

    // 고정 패턴 시도
    for (DateTimeFormatter fmt : LOCAL_DATETIME_PATTERNS) {
      try {
        return Optional.of(LocalDateTime.parse(trimmed, fmt));
      } catch (Exception ignored) {
        // 다음 패턴 시도
      }
    }

    // ISO 8601 시도 (예: "2023-01-15T14:30:45")
    try {
      // The default ISO_LOCAL_DATE_TIME accepts the 'T' separator, optional seconds and fractions.
      // It rejects an offset or zone, such as "2023-01-15T14:30:45Z".
      return Optional.of(LocalDateTime.parse(trimmed));
    } catch (Exception ignored) {
      log.trace("Unable to parse str {} to LocalDateTime", trimmed);
      return Optional.empty();
    }
  }

  /**
   * 다양한 날짜 포맷을 yyyyMMdd 형식의 문자열로 정규화.
   *
   * 지원 입력:
   * - yyyyMMdd (예: 20230115)
   * - yyyy-MM-dd, yyyy.MM.dd, yyyy/MM/dd (구분자 포함)
   * - yyyyMMddHHmm, yyyyMMddHHmmss (시간 포함, 날짜부만 추출)
   * - YYYYMMDDTHHmmss (T 구분자)
   * - YYMMDD (6자리)
   *
   * @param s 파싱 대상 문자열
   * @return 정규화된 날짜 문자열 "yyyyMMdd" (실패 시 Optional.empty())
   */
  public static Optional<String> normalizeToYyyyMMdd(String s) {
    if (s == null || s.trim().isEmpty()) {
      return Optional.empty();
    }

    String trimmed = s.trim();

    // 1. tryParseDateFlexible()로 일반 포맷 먼저 시도
    Optional<LocalDate> localDate = tryParseDateFlexible(trimmed);
    if (localDate.isPresent()) {
      return Optional.of(localDate.get().format(YYYYMMDD));
    }

    // 2. 숫자만 추출하여 재시도 (비숫자 제거 — compile된 패턴 재사용)
    String digitsOnly = NON_DIGITS.matcher(trimmed).replaceAll("");

    if (digitsOnly.length() == 8) {
      // yyyyMMdd 형식
      try {
        LocalDate d = LocalDate.parse(digitsOnly, YYYYMMDD);
        return Optional.of(d.format(YYYYMMDD));
      } catch (Exception ignored) {}
    } else if (digitsOnly.length() > 8) {
      // yyyyMMddHHmm 형식 → 앞 8자리만 추출
      String dateOnly = digitsOnly.substring(0, 8);
      try {
        LocalDate d = LocalDate.parse(dateOnly, YYYYMMDD);
        return Optional.of(d.format(YYYYMMDD));
      } catch (Exception ignored) {}
    } else if (digitsOnly.length() == 6) {
      // YYMMDD (2자리 연도) — 20세기/21세기 경계(30년)로 추정
      try {
        // With base 1930, "290115" becomes 2029-01-15 and "300115" becomes 1930-01-15. Digit
        // counts of 7 or below 6 give empty.
        LocalDate d = LocalDate.parse(digitsOnly, YYMMDD_PARSER);
        return Optional.of(d.format(YYYYMMDD));
      } catch (Exception ignored) {}
    }

    return Optional.empty();
  }

  /**
   * 내부 헬퍼: 단일 메서드로 여러 포맷 시도.
   * patterns 배열에서 순차 시도.
   */
  private static Optional<LocalDate> tryParseDateFlexible(String s) {
    String[] patterns = {
        "yyyy-MM-dd",
        "yyyy/MM/dd",
        "yyyy.MM.dd",
        "yyyyMMdd",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
        "yyyy.MM.dd HH:mm:ss",
        "yyyy.MM.dd HH:mm"
    };

    for (String pattern : patterns) {
      try {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(pattern);
        return Optional.of(LocalDate.parse(s, fmt));
      } catch (Exception ignored) {
        // 다음 패턴 시도
      }
    }
    return Optional.empty();
  }

  /**
   * 생년월일 문자열에서 나이 계산.
   * 안전한 패턴 기반 파싱 사용.
   *
   * @param birthDateString 다양한 형식의 생년월일 (yyyy-MM-dd, yyyyMMdd, 등)
   * @return 나이 (계산 실패 시 Optional.empty())
   */
  public static Optional<Integer> calculateAge(String birthDateString) {
    Optional<String> normalized = normalizeToYyyyMMdd(birthDateString);
    if (normalized.isEmpty()) {
      return Optional.empty();
    }

    try {
      LocalDate birthDate = LocalDate.parse(normalized.get(), YYYYMMDD);
      // Only completed years count. Someone born 2000-06-10 is 23 on 2024-06-09. A future birth
      // date gives a negative age.
      int age = Period.between(birthDate, LocalDate.now()).getYears();
      return Optional.of(age);
    } catch (Exception e) {
      log.trace("Failed to calculate age for: {}", birthDateString, e);
      return Optional.empty();
    }
  }

  /**
   * Null-safe 나이 계산. 입력이 null이면 0 반환.
   *
   * @param birthDate LocalDate (null 허용)
   * @return 나이 (null 입력 시 0)
   */
  public static int calculateAge(LocalDate birthDate) {
    // Null yields 0, which cannot be told apart from an age under one year.
    if (birthDate == null) return 0;
    return Period.between(birthDate, LocalDate.now()).getYears();
  }

  /**
   * 기준일 시점의 만 나이.
   *
   * @param birthDate 생년월일 (null이면 empty)
   * @param reference 기준일 (null이면 empty)
   */
  public static Optional<Integer> calculateAge(LocalDate birthDate, LocalDate reference) {
    if (birthDate == null || reference == null) return Optional.empty();
    return Optional.of(Period.between(birthDate, reference).getYears());
  }

  /**
   * 현재 날짜를 yyyyMMdd 형식 문자열로 반환.
   */
  public static String getCurrentDateAsString() {
    return LocalDate.now().format(YYYYMMDD);
  }

  /**
   * LocalDate를 yyyyMMdd 형식으로 포맷.
   * null 처리 포함.
   */
  public static String formatAsYyyyMMdd(LocalDate date) {
    // Null yields "" rather than null.
    if (date == null) return "";
    return date.format(YYYYMMDD);
  }
}
