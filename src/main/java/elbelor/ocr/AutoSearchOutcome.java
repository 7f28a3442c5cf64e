package elbelor.ocr;

/**
 * Watch 발화(seq)에 대한 자동검색 결과: 적용 여부와 결과의 bodypart 카테고리(없으면 null).
 */
public record AutoSearchOutcome(long seq, boolean applied, String category) {
}
