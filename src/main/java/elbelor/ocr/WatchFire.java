package elbelor.ocr;

import java.awt.image.BufferedImage;

/**
 * @file  WatchFire.java
 * @brief Watch(계속감시) 캡쳐 발화 신호 페이로드.
 *
 * @param seq 발화 순번 — 자동검색 결과를 해당 발화와 대조하는 데 쓴다.
 * @param image 발화 시점의 캡쳐 이미지
 * @param pidText 발화 시점에 읽은 id 텍스트
 * @param bodypartText 발화 시점에 읽은 bodypart 텍스트
 * @param bodypartCategory 발화 시점의 bodypart 카테고리
 * @param patientSinceMillis 현재 환자가 처음 관측된 시각(0=알 수 없음)
 */
public record WatchFire(long seq, BufferedImage image, String pidText, String bodypartText,
		String bodypartCategory, long patientSinceMillis) {

	/** patientSinceMillis 0(알 수 없음). */
	public WatchFire(long seq, BufferedImage image, String pidText, String bodypartText,
			String bodypartCategory) {
		// A start time of 0 marks the patient's first sighting as unknown.
		this(seq, image, pidText, bodypartText, bodypartCategory, 0L);
	}
}
