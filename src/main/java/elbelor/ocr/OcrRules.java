package elbelor.ocr;

import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.DicomEnums;
import elbelor.cmn.DicomEnums.OCRType;

/**
 * OCR 엔진 선택 규칙과 차트번호 비교 규칙.
 */
public final class OcrRules {

  private OcrRules() {
  }

  /**
   * {@code mView/ocr/type} (콤마 구분) → 검색 엔진 목록. 알 수 없는 이름은 tesseract, 중복은 한 번만.
   * 목록은 비지 않는다.
   */
  public static List<OCRType> resolveSearchTypes(String ocrType) {
    List<OCRType> types = new ArrayList<>();
    for (String name : (ocrType == null ? "" : ocrType).split(",")) {
      OCRType t = OCRType.getTypeFromName(name);
      if (t == OCRType.none) {
        t = OCRType.tesseract;
      }
      if (!types.contains(t)) {
        types.add(t);
      }
    }
    return types;
  }

  /** {@code bus/ocr/type} → 전송 엔진. 알 수 없는 이름과 bitdoctor(영상 배치 미지원)는 selvas. */
  public static OCRType resolveBusType(String busType) {
    OCRType t = OCRType.getBusTypeFromName(busType);
    return (t == OCRType.bitdoctor) ? OCRType.selvas : t;
  }

  /** BITDoctor 폴백 엔진. 해석되지 않거나 bitdoctor 자신이면 null. */
  public static OCRType resolveFallbackType(String fallback) {
    OCRType t = OCRType.getTypeFromName(fallback);
    return (t == OCRType.none || t == OCRType.bitdoctor) ? null : t;
  }

  /** 검색 설정이 bitdoctor 단독일 때만 BITDoctor Watch 모드. */
  public static boolean isBitDoctorWatchMode(String ocrType) {
    return resolveSearchTypes(ocrType).equals(List.of(DicomEnums.OCRType.bitdoctor));
  }

  /** 느슨한 비교: 영문/숫자만 남겨 대소문자 무시. 빈 pid 는 어떤 pid 와도 같지 않다. */
  public static boolean samePid(String a, String b) {
    String na = loose(a);
    return !na.isEmpty() && na.equals(loose(b));
  }

  /** 정확한 비교: 앞뒤 공백만 무시. */
  public static boolean exactPid(String a, String b) {
    return a != null && b != null && !a.isBlank() && a.trim().equals(b.trim());
  }

  private static String loose(String pid) {
    return (pid == null) ? "" : pid.replaceAll("[^\\p{Alnum}]", "").toUpperCase(java.util.Locale.ROOT);
  }
}
