package elbelor.fx;

import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report 토글 SplitMenuButton - 리포트 생성 결과 표시 기능 추가
 */
public class ReportToggleSplitMenuButton extends MyFxToggleSplitMenuButton {
	
	protected static Logger log = LoggerFactory.getLogger(ReportToggleSplitMenuButton.class);
	
	// 원본 아이콘 저장용 (표시 원형을 다시 그리기 위해)
	private Image originalIcon;
	
	public ReportToggleSplitMenuButton() {
		super();
	}
	
	public ReportToggleSplitMenuButton(MenuItem... items) {
		super(items);
	}
	
	/**
	 * 리포트 생성 결과에 따라 버튼 툴팁과 아이콘 업데이트
	 * 
	 * @param hasBusReport BUS 리포트 생성 여부
	 * @param hasGeneralReport General 리포트 생성 여부
	 */
	public void updateReportStatus(boolean hasBusReport, boolean hasGeneralReport) {
		// 툴팁 텍스트 업데이트 (항상)
		String tooltipText = "Show report";
		if (hasBusReport && hasGeneralReport) {
			tooltipText += " - BUS Report, General Report";
		} else if (hasBusReport) {
			tooltipText += " - BUS Report";
		} else if (hasGeneralReport) {
			tooltipText += " - General Report";
		} else {
			tooltipText += " - No reports available";
		}
		
		// Only an existing tooltip is updated; none is created here.
		if (getTooltip() != null) {
			getTooltip().setText(tooltipText);
		}
		
		// 아이콘에 색상 원형 표시
		updateButtonIcon(hasBusReport, hasGeneralReport);
	}
	
	/**
	 * 버튼 아이콘에 상태 표시 원형을 그려넣음
	 */
	private void updateButtonIcon(boolean hasBusReport, boolean hasGeneralReport) {
		try {
			// A graphic that is not an ImageView throws ClassCastException. The catch below logs
			// it and leaves the icon as it was.
			ImageView currentGraphic = (ImageView) getGraphic();
			if (currentGraphic == null) {
				return;
			}
			
			// 첫 호출 시 원본 이미지 저장
			if (originalIcon == null) {
				// The first image is kept and every later call draws on it, so dots from an
				// earlier status never pile up on the icon.
				originalIcon = currentGraphic.getImage();
			}
			
			// ImageView의 Effect 제거
			currentGraphic.setEffect(null);
			
			// 이미지에 색상 원형을 그려넣어 새 이미지 생성
			Image modifiedIcon = createIconWithIndicators(originalIcon, hasBusReport, hasGeneralReport);
			currentGraphic.setImage(modifiedIcon);
			
			log.debug("Icon updated with indicators - BUS: {}, General: {}", hasBusReport, hasGeneralReport);
			
		} catch (Exception e) {
			log.warn("Failed to update button icon: {}", e.getMessage());
		}
	}
	
	/**
	 * 원본 이미지의 글리프를 테마 색으로 바꾸고 색상 원형을 그려넣은 새 이미지 생성
	 * PixelWriter를 사용하여 픽셀 직접 조작
	 * 
	 * @param baseIcon 원본 이미지
	 * @param hasBusReport BUS 리포트 여부
	 * @param hasGeneralReport General 리포트 여부
	 * @return 색상 원형이 추가된 새 이미지
	 */
	private Image createIconWithIndicators(Image baseIcon, boolean hasBusReport, boolean hasGeneralReport) {
		int width = (int) baseIcon.getWidth();
		int height = (int) baseIcon.getHeight();
		
		WritableImage newIcon = IconTheme.recolorGlyphToWritable(baseIcon);
		// If recoloring fails, the plain original is returned with no dots.
		if (newIcon == null) return baseIcon; // 실패시 원본 유지
		PixelWriter pw = newIcon.getPixelWriter();
		
		// For a 16x16 icon the BUS dot is centred at (13,13) and the General dot at (10,13), both
		// with radius 3. They overlap, and General is drawn last, so it covers the shared pixels.
		if(hasBusReport)
			drawCircle(pw, width - 3, height - 3, 3, Color.DODGERBLUE); // 오른쪽 아래
		if(hasGeneralReport)
			drawCircle(pw, width - 6, height - 3, 3, Color.LIMEGREEN); // 왼쪽 아래
		
		return newIcon;
	}
	
	
	/**
	 * 이미지에 직접 원형을 그려넣는 헬퍼 함수
	 */
	private void drawCircle(PixelWriter pw, int centerX, int centerY, int radius, Color color) {
		for (int x = centerX - radius; x <= centerX + radius; x++) {
			for (int y = centerY - radius; y <= centerY + radius; y++) {
				// 범위 체크
				if (x < 0 || y < 0) continue;
				
				// 원의 경계 내부 확인
				if ((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY) <= radius * radius) {
					try {
						pw.setColor(x, y, color);
					} catch (IndexOutOfBoundsException e) {
						// 이미지 범위 초과는 무시
					}
				}
			}
		}
	}
}
