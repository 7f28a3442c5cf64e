package elbelor.ctr;

import java.util.Timer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.etc.HeapSizeTmChk;
import elbelor.etc.MemoryMonitorTask;
import elbelor.fx.AboutLabelSpec;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.ThemeManager;
import elbelor.mod.UserModel;
import elbelor.vm.MainWindowViewer;

/**
 * 메인 윈도우 (메뉴, 툴바, 중앙 영역, 상태바)
 */
public class MViewMainController extends MyFxSceneController {
	/** 힙 검사 주기(ms) */
	static final long HEAP_CHECK_MS = 2000;

	@FXML
	MenuBar menuBar;
	@FXML
	Menu menuFile;
	@FXML
	Menu menuSettings;
	@FXML
	Menu menuHelp;
	@FXML
	MenuItem menuExit;
	@FXML
	MenuItem menuAbout;
	@FXML
	MenuItem menuUserInfo;
	@FXML
	ToolBar toolBar;
	@FXML
	StackPane centerPane;
	@FXML
	HBox statusBar;
	@FXML
	Label statusLbl;
	@FXML
	Label heapLbl;
	@FXML
	ProgressBar memPrgs;

	private final Timer heapTimer = new Timer("HeapMonitor", true);
	private final HeapSizeTmChk heapChk = new HeapSizeTmChk();
	private final MemoryMonitorTask memTask = new MemoryMonitorTask();
	/** 뷰어 (File 메뉴의 DICOM 폴더 열기, 툴바, 단축키, 중앙 MPR 셀) */
	private MainWindowViewer viewer = null;

	@Override
	public void afterInit() {
		super.afterInit();
		Global global = Global.getInstance();
		UserModel user = global.getLoginUsr();
		String product = Config.getInstance().getProductName();
		stg.setTitle(user == null ? product : String.format("%s - %s (%s)", product, user.getName(), user.getId()));

		// 상태바: 전역 상태 메시지 / 리포트 저장 알림
		global.setStatusMessageListener(this::showStatus);
		global.setReportSavedListener(type -> showStatus("Report saved: " + type, false));

		// 상태바: 힙 사용량 (committed heap / max heap)
		heapChk.setListener((heapSz, usedSz, freeSz) -> Platform.runLater(() ->
				heapLbl.setText(String.format("Heap %d / %d MB", usedSz >> 20, heapSz >> 20))));
		memTask.setListener((heapSz, usedSz, freeSz) -> Platform.runLater(() -> {
			memPrgs.setProgress(memTask.getUsagePercent());
			Tooltip.install(memPrgs, new Tooltip(String.format("%d / %d MB (max)", usedSz >> 20, heapSz >> 20)));
		}));
		heapTimer.schedule(heapChk, 0, HEAP_CHECK_MS);
		heapTimer.schedule(memTask, 0, HEAP_CHECK_MS);

		// 사용자 입력이 있으면 세션 비활성 시간 초기화
		getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, e -> global.updateLastAliveAction());
		getScene().addEventFilter(KeyEvent.KEY_PRESSED, e -> global.updateLastAliveAction());

		viewer = new MainWindowViewer(this, menuFile, toolBar, centerPane, getScene(), this::showStatus);
		// File: 열린 스터디 전송, Settings: 사용자/감사 로그/임계값/AI 표시/오버레이
		new MainWindowScreens(this, menuFile, menuSettings);
		// BUS 리포트 (열린 study + 뷰어 캡처) / 리포트 템플릿 편집기
		toolBar.getItems().add(elbelor.rpt.BusReportWindow.reportButton(stg, () -> viewer.getViewModel().getSmo(), viewer::capture));
		// OCR Patient ID 버튼 (검색, 우클릭 미리보기/대상 창 설정) 과 OCR Search/Watch 단축키
		elbelor.ocr.OcrToolbarAction.install(toolBar, stg, () -> user == null ? "" : user.getId(), this::showStatus);
		menuSettings.getItems().add(elbelor.rpt.BusReportWindow.templateEditorMenuItem());
	}

	public MainWindowViewer getViewer() {
		return viewer;
	}

	@Override
	public void onShown(boolean bShow) {
		super.onShown(bShow);
		if(!bShow) {
			heapTimer.cancel();
			// 뷰어 셀 해제: 3D pane 의 렌더 타이머가 창이 닫힌 뒤에도 돌지 않도록
			if(viewer != null)
				viewer.getViewModel().detach();
		}
	}

	/**
	 * 상태바 메시지 표시 (어느 스레드에서나)
	 */
	public void showStatus(String message, boolean isError) {
		Platform.runLater(() -> {
			statusLbl.setText(message);
			statusLbl.getStyleClass().remove("status-error");
			if(isError)
				statusLbl.getStyleClass().add("status-error");
		});
	}

	@FXML
	void onExit() {
		stg.close();
		Platform.exit();
	}

	@FXML
	void onAbout() {
		String product = Config.getInstance().getProductName();
		MyFxGui.aboutbox(product, product, Global.getInstance().getAppMode().getDescription(),
				!ThemeManager.isLightBackground(), AboutLabelSpec.forCurrentProduct());
	}

	@FXML
	void onUserInfo() {
		MyFxGui.UserInfo(Global.getInstance().getLoginUsr());
	}
}
