package elbelor.fx;

import java.net.URL;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import elbelor.cmn.I18nUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxCancellableProgressBar extends HBox {
	protected static Logger log   = LoggerFactory.getLogger(MyFxCancellableProgressBar.class);
	private final ProgressBar progressBar;
	private final Label       progressLabel; // % 표시용
	private final VBox progressBarContainer; // ProgressBar를 감싸는 컨테이너
	
	// 상태 메시지 + 버튼
	private final Button      btnCancel; // 취소 버튼
	private final Label       lblStatus;
	private final Button      btnHistory;         // 히스토리 버튼
	/**
	 * The flag is reset on the calling thread by showCancelButton, before the button update is
	 * posted.
	 */
	public final AtomicBoolean cancelRequested;   // 취소 요청 플래그 - AtomicBoolean(스레드 안전)
	private Runnable onCancelCallback;            // 취소 콜백 - Task 취소 로직과 연동
	
	// 상태 히스토리 (최근 순으로 저장)
	private final List<String> statusHistory = new ArrayList<>();
	private static final int MAX_HISTORY_SIZE = 10;  // 최대 10개 저장
	private Tooltip historyTooltip;                   // 히스토리 툴팁
	private EventHandler<MouseEvent> hideTooltipHandler; // 리스너 참조 저장 (누수 방지)
	private long tsbeg = 0;
	private long tsEnd = 0;
	
	public MyFxCancellableProgressBar() {
		super();
		this.progressBar    = new ProgressBar(0.0);
		this.progressBar.setPrefWidth(150);
		this.progressBar.setMaxWidth(150);
		this.progressBar.setPrefHeight(20);

		// ProgressBar 아래에 표시할 % 라벨 (소형 폰트)
		this.progressLabel = new Label("");
		this.progressLabel.setStyle("-fx-font-size: 10px; -fx-padding: 2 0 0 0;");
		this.progressLabel.setMaxWidth(Double.MAX_VALUE);
		this.progressLabel.setAlignment(Pos.CENTER);

		// ProgressBar + 라벨을 담는 가로 크기 고정 컨테이너
		this.progressBarContainer = new VBox(0);
		this.progressBarContainer.setAlignment(Pos.CENTER);
		this.progressBarContainer.setPrefWidth(150);
		this.progressBarContainer.setMaxWidth(150);
		this.progressBarContainer.getChildren().addAll(this.progressBar, this.progressLabel);
		
		this.lblStatus = new Label();
		this.lblStatus.setVisible(false);
		this.lblStatus.setStyle("-fx-font-size: 13px;");
		this.lblStatus.setMaxWidth(Double.MAX_VALUE);
		this.lblStatus.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(this.lblStatus, Priority.ALWAYS);
		
		this.btnCancel      = new Button(I18nUtil.get("common.cancel"));
		this.btnCancel.setVisible(false);
		this.btnCancel.setPrefWidth(70);
		this.btnCancel.setMaxWidth(70);
		this.btnCancel.setOnAction(e -> onCancelClicked());
		this.cancelRequested = new AtomicBoolean(false);
		
		// 히스토리 버튼 생성
		this.btnHistory = new Button("H");
		this.btnHistory.setVisible(false);
		this.btnHistory.setPrefSize(24, 24);
		this.btnHistory.setMaxSize(24, 24);
		this.btnHistory.setStyle("-fx-font-size: 12px; -fx-padding: 0;");
		this.btnHistory.setOnAction(e -> showHistoryPopup());
		
		this.setAlignment(Pos.CENTER_LEFT);
		this.setSpacing(10);
		this.setMaxWidth(Double.MAX_VALUE);
		this.setMaxHeight(Double.MAX_VALUE);
		HBox.setHgrow(this, Priority.ALWAYS);
		
		this.getChildren().addAll(this.progressBarContainer, this.lblStatus, this.btnCancel, this.btnHistory);

		// Scene 부착 시점에 CSS 클래스 자동 주입
		this.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene != null) injectStatusCss(newScene);
		});
		// 이미 Scene에 붙어 있는 경우도 즉시 주입 (컨테이너에 동적 추가 대응)
		if (this.getScene() != null) {
			injectStatusCss(this.getScene());
		}
	}

	public void start() {
		this.setProgress(0.0);
		tsbeg = System.currentTimeMillis();
		tsEnd = tsbeg;
		clearStatus();  // 이전 상태 메시지 초기화
	}
	
	public void end() {
		this.tsEnd = System.currentTimeMillis();
	}
	
	public String elapsedString() {
		// If end() was not called, the first call freezes tsEnd at now. For example, start at 1000
		// ms and a call at 3500 ms give "2.50 sec.", and later calls return the same value.
		if ( tsbeg == tsEnd ) tsEnd = System.currentTimeMillis();
		// This prevents a negative result if the clock steps backwards.
		double tElapsed = Math.max( (tsEnd - tsbeg)/1000.0, 0.0 );
		log.trace("MyFxCancellableProgressBar elapsed = {} sec.", tElapsed);
		return String.format("%.02f sec.", tElapsed);
	}

	public void setIndeterminate() {
		Platform.runLater(() -> {
			// A value of -1 puts the ProgressBar into indeterminate mode.
			this.progressBar.setProgress(-1.0);
			this.progressLabel.setText("");
		});
	}
	
	public void setProgress(double progress) {
		// 값 검증: NaN, Infinity, 음수, 1.0 초과 체크
		if (Double.isInfinite(progress) || Double.isNaN(progress) || progress < 0.0 || progress > 1.0) {
			log.warn("Invalid progress value: {} (should be 0.0~1.0)", progress);
			// Out-of-range values are reset rather than clamped, so 1.5 shows 0%, not 100%.
			progress = 0.0; // 안전한 기본값
		}

		final double finalProgress = progress;
		Platform.runLater(() -> {
			this.progressBar.setProgress(finalProgress);
			// 라벨은 정수형 %만 표시 — 소수점/과도값 노출 금지
			int percent = (int)(finalProgress * 100);
			this.progressLabel.setText(percent + "%");
			// UI 레벨 안전망: 0~100% 벗어나면 경고
			if (percent > 100 || percent < 0) {
				log.warn("Abnormal percent value: {}% (progress={})", percent, finalProgress);
			}
		});
	}
	
	public double getProgress() {
		return this.progressBar.getProgress();
	}
	
	public ProgressBar getProgressBar() {
		return this.progressBar;
	}

	public Label getLabel() {
		return this.progressLabel;
	}
	
	public void hideProgressBar() {
		Platform.runLater(() -> {
			this.progressBarContainer.setVisible(false);
			// The container is also unmanaged, so while hidden it takes no layout space.
			this.progressBarContainer.setManaged(false);
		});
	}

	public void showProgressBar() {
		Platform.runLater(() -> {
			this.progressBarContainer.setVisible(true);
			this.progressBarContainer.setManaged(true);
		});
	}
	/**
	 * 취소 버튼 표시 (Task 실행 시작 시 호출)
	 */
	public void showCancelButton() {
		cancelRequested.set(false); // 플래그 리셋
		Platform.runLater(() -> {
			this.btnCancel.setVisible(true);
			this.btnCancel.setText(I18nUtil.get("common.cancel"));
			this.btnCancel.setDisable(false);
		});
	}
	
	/**
	 * 취소 버튼 숨기기 (Task 완료/취소 시 호출)
	 */
	public void hideCancelButton() {
		Platform.runLater(() -> {
			this.btnCancel.setVisible(false);
		});
	}
	
	public Button getCancelButton() {
		return this.btnCancel;
	}

	/**
	 * 취소 버튼 클릭 핸들러 - Task 취소 로직과 연동
	 */
	private void onCancelClicked() {
		log.debug("[UI] 상태 바 취소 버튼 클릭");
		cancelRequested.set(true);
		// This runs on the FX thread as a button action, so the button is changed directly here.
		btnCancel.setText(I18nUtil.get("common.cancelling"));
		btnCancel.setDisable(true);
		setStatusMessage("Operation cancelled by user", StatusType.CANCELLED);

		// Task 취소 로직과 연동 (콜백 실행)
		if (onCancelCallback != null) {
			try {
				// The flag is already set before the callback runs, so polling code sees
				// cancellation even if the callback throws. Exceptions are logged, not rethrown.
				onCancelCallback.run();
				log.debug("[UI] 취소 콜백 실행 완료");
			} catch (Exception e) {
				log.error("[UI] 취소 콜백 실행 중 오류", e);
			}
		}
	}

	/**
	 * 취소 콜백 설정 - Task의 취소 로직과 연결
	 */
	public void setOnCancelCallback(Runnable callback) {
		this.onCancelCallback = callback;
		log.debug("[UI] 취소 콜백 설정: hasCallback={}", (callback != null));
	}

	/**
	 * 취소 콜백 제거
	 */
	public void clearOnCancelCallback() {
		this.onCancelCallback = null;
	}
	
	public enum StatusType {
		SUCCESS,      // 성공
		FAILED,       // 실패
		CANCELLED,    // 취소됨
		IN_PROGRESS,  // 진행 중
		WARNING,      // 경고
		PARTIAL       // 부분 완료
	}
	
	/**
	 * 상태 메시지 설정 (아이콘 자동 추가)
	 */
	public void setStatusMessage(String message, StatusType type) {
		Platform.runLater(() -> {
			String icon = getIconForType(type);
			String fullMessage = icon + " " + message;
			lblStatus.setText(fullMessage);
			lblStatus.setVisible(true);

			// 히스토리에 추가
			addToHistory(fullMessage);

			// 히스토리 버튼 표시 (2개 이상일 때)
			if (statusHistory.size() > 1) {
				btnHistory.setVisible(true);
			}

			// 타입별 스타일링
			applyStatusClass(type);
		});
	}

	/**
	 * 통계 정보를 포함한 상태 메시지
	 * @param action 작업명
	 * @param stats 통계 정보
	 * @param type 상태 타입
	 */
	public void setStatusMessageWithStats(String action, ProgressStats stats, StatusType type) {
		String message = formatMessageWithStats(action, stats);
		setStatusMessage(message, type);
	}

	/**
	 * 단순 메시지 설정 (아이콘/히스토리 없이 기본 스타일 적용)
	 */
	public void setStatusMessage(String message) {
		Platform.runLater(() -> {
			lblStatus.setText(message);
			lblStatus.setVisible(true);
			// CSS 클래스 적용 (기본값)
			lblStatus.getStyleClass().removeAll(
				"pb-status-success", "pb-status-failed", "pb-status-cancelled",
				"pb-status-in-progress", "pb-status-warning", "pb-status-partial"
			);
			lblStatus.getStyleClass().add("pb-status-default");
		});
	}
	
	public void clearStatus() {
		Platform.runLater(() -> {
			lblStatus.setText("");
			lblStatus.setVisible(false);
		});
	}
	
	public Label getStatusLabel() {
		return this.lblStatus;
	}

	/**
	 * StatusType에 따른 아이콘 반환 (이모지 대신 텍스트 기호)
	 */
	private String getIconForType(StatusType type) {
		switch (type) {
			case SUCCESS:      return "[OK]";
			case FAILED:       return "[FAIL]";
			case CANCELLED:    return "[STOP]";
			case IN_PROGRESS:  return "[...]";
			case WARNING:      return "[WARN]";
			case PARTIAL:      return "[PART]";
			default:           return "[INFO]";
		}
	}

	/**
	 * 통계 정보를 포함한 메시지 포맷
	 */
	private String formatMessageWithStats(String action, ProgressStats stats) {
		StringBuilder sb = new StringBuilder(action);

		// For example, "Copied" with (10, 8, 2, 3.4) gives "Copied 8/10 (2 failed) images in
		// 3.4s". A total of zero omits the counts, and an elapsed time of zero omits the time.
		if (stats.totalItems > 0) {
			sb.append(" ").append(stats.processedItems);
			if (stats.failedItems > 0) {
				sb.append("/").append(stats.totalItems)
				  .append(" (").append(stats.failedItems).append(" failed)");
			} else {
				sb.append("/").append(stats.totalItems);
			}
			sb.append(" images");
		}

		if (stats.elapsedTime > 0) {
			sb.append(" in ").append(String.format("%.1fs", stats.elapsedTime));
		}

		return sb.toString();
	}

	/**
	 * 상태 히스토리에 추가
	 */
	private void addToHistory(String message) {
		String timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		String entry = "[" + timestamp + "] " + message;

		// 최신 항목을 맨 앞에 추가
		statusHistory.add(0, entry);

		// 최대 개수 초과 시 오래된 항목 제거
		if (statusHistory.size() > MAX_HISTORY_SIZE) {
			// Index 10 is the oldest entry after the insert, which keeps at most 10 entries.
			statusHistory.remove(MAX_HISTORY_SIZE);
		}
	}

	/**
	 * 히스토리 팝업 표시 (매번 새로 생성 — 툴팁 재사용 시 콘텐츠 갱신 누락 방지)
	 */
	private void showHistoryPopup() {
		if (statusHistory.isEmpty()) return;

		// 기존 툴팁 닫기
		if (historyTooltip != null && historyTooltip.isShowing()) {
			historyTooltip.hide();
		}

		// 이전 리스너 제거 (누수 핵심 방지)
		if (hideTooltipHandler != null && getScene() != null) {
			// The previous filter is removed first, so at most one close filter stays on the
			// scene.
			getScene().removeEventFilter(MouseEvent.MOUSE_PRESSED, hideTooltipHandler);
		}

		// 매번 새 Tooltip 생성 (최신 히스토리 반영)
		StringBuilder tooltip = new StringBuilder(I18nUtil.get("statusBar.recentHistory") + "\n");
		// The tooltip shows at most the 5 newest of the up to 10 stored entries.
		int displayCount = Math.min(5, statusHistory.size());

		for (int i = 0; i < displayCount; i++) {
			tooltip.append(statusHistory.get(i)).append("\n");
		}

		historyTooltip = new Tooltip(tooltip.toString());
		historyTooltip.setStyle("-fx-font-size: 10px;");

		historyTooltip.show(btnHistory,
			btnHistory.localToScreen(0, 0).getX(),
			btnHistory.localToScreen(0, 0).getY() + btnHistory.getHeight()
		);

		// 클릭하면 자동으로 닫히도록 설정
		hideTooltipHandler = event -> {
			if (historyTooltip != null && historyTooltip.isShowing() &&
			    !btnHistory.contains(btnHistory.screenToLocal(event.getScreenX(), event.getScreenY()))) {
				historyTooltip.hide();
				// 닫히면 리스너 자체를 제거
				if (getScene() != null) {
					getScene().removeEventFilter(MouseEvent.MOUSE_PRESSED, hideTooltipHandler);
				}
			}
		};
		if (getScene() != null) {
			getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, hideTooltipHandler);
		}
	}

	/**
	 * 히스토리 버튼 숨기기
	 */
	public void hideHistoryButton() {
		Platform.runLater(() -> {
			btnHistory.setVisible(false);
		});
	}

	/**
	 * 히스토리 초기화
	 */
	public void clearHistory() {
		statusHistory.clear();
		hideHistoryButton();
	}

	/**
	 * CSS 클래스 적용 (모든 status 클래스 제거 후 해당 클래스만 추가)
	 */
	private void applyStatusClass(StatusType type) {
		// The default class is removed as well, so exactly one status class remains after the
		// switch.
		lblStatus.getStyleClass().removeAll(
			"pb-status-default", "pb-status-success", "pb-status-failed",
			"pb-status-cancelled", "pb-status-in-progress", "pb-status-warning",
			"pb-status-partial"
		);
		switch (type) {
			case SUCCESS:      lblStatus.getStyleClass().add("pb-status-success");      break;
			case FAILED:       lblStatus.getStyleClass().add("pb-status-failed");       break;
			case CANCELLED:    lblStatus.getStyleClass().add("pb-status-cancelled");    break;
			case IN_PROGRESS:  lblStatus.getStyleClass().add("pb-status-in-progress");  break;
			case WARNING:      lblStatus.getStyleClass().add("pb-status-warning");      break;
			case PARTIAL:      lblStatus.getStyleClass().add("pb-status-partial");      break;
		}
	}

	/**
	 * {@code /progress-bar.css}를 Scene에 반복 없이 주입한다.
	 * CSS 경로가 없거나 이미 주입된 경우는 무시한다.
	 */
	private void injectStatusCss(Scene scene) {
		URL cssUrl = getClass().getResource("/progress-bar.css");
		if (cssUrl == null) {
			log.warn("[UI] progress-bar.css 리소스를 찾을 수 없음 — 상태 색 클래스 비활성");
			return;
		}
		String ext = cssUrl.toExternalForm();
		// The stylesheet is added once per scene, and the scene listener re-adds it when the bar
		// moves to another scene.
		if (!scene.getStylesheets().contains(ext)) {
			scene.getStylesheets().add(ext);
		}
	}

	/**
	 * 진행률 통계 정보
	 */
	public static class ProgressStats {
		public int totalItems;
		public int processedItems;
		public int failedItems;
		public double elapsedTime;

		public ProgressStats(int total, int processed, int failed, double elapsed) {
			this.totalItems = total;
			this.processedItems = processed;
			this.failedItems = failed;
			this.elapsedTime = elapsed;
		}
	}
}
