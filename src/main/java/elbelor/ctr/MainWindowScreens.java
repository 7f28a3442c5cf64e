/*
 * Adds entries to the main window's File and Settings menus and opens the dialogs they lead to.
 * The constructor inserts two send items and a separator before the File menu's last item, then
 * appends five Settings items. Most actions build an FXML view in a new Stage owned by the main
 * window through open, and show then runs afterInit before displaying it. openSend passes the
 * study open in the owner's viewer to a send dialog. openOverlayEditor edits the overlay layout
 * from configuration and saves it when the window hides.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.ThemeManager;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.ol.OverlayPreview;
import elbelor.ol.OverlayText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 메인 창에서 여는 기존 화면들: File 메뉴의 DICOM 전송(열린 스터디, CD 가져온 스터디),
 * Settings 메뉴의 사용자 관리, 감사 로그, 진단 임계값, AI 결과 표시 방식, 오버레이 레이아웃.
 */
public class MainWindowScreens {
	protected static Logger log = LoggerFactory.getLogger(MainWindowScreens.class);

	private final MViewMainController owner;

	public MainWindowScreens(MViewMainController owner, Menu menuFile, Menu menuSettings) {
		this.owner = owner;
		// Exit 앞에 넣는다
		menuFile.getItems().addAll(Math.max(0, menuFile.getItems().size() - 1), List.of(
				item("menuSendDicom", "Send to PACS…", () -> openSend(false)),
				item("menuSendCdImported", "Send CD-imported study…", () -> openSend(true)),
				new SeparatorMenuItem()));
		// Settings items go at the end, unlike the File items.
		menuSettings.getItems().addAll(
				item("menuUsers", "Users…", () -> show(open("PopConfigUser", "/dialogbox.css", "Users"))),
				item("menuAuditLog", "Audit log…", () -> show(open("LogViewer", "/dialogbox.css", "Audit log"))),
				item("menuThresholds", "Diagnosis thresholds…",
						() -> show(open("PopSetThresholds", "/dialogbox.css", "Diagnosis thresholds"))),
				item("menuAiDisplayMode", "AI result display mode…",
						() -> show(open("PopSetAiResultDisplayMode", "/dialogbox.css", "AI result display mode"))),
				item("menuOverlayLayout", "Overlay layout…", this::openOverlayEditor));
	}

	private static MenuItem item(String id, String text, Runnable action) {
		MenuItem mi = new MenuItem(text);
		mi.setId(id);
		mi.setOnAction(e -> action.run());
		return mi;
	}

	/** FXML 화면을 메인 창 소유의 새 Stage 에 만든다 (보이기 전). */
	@SuppressWarnings("unchecked")
	<T extends MyFxSceneController> T open(String view, String css, String title) {
		Stage stg = new Stage();
		stg.initOwner(owner.getStage());
		stg.setTitle(title);
		// Views are read from the classpath as /vw/<view>.fxml. A missing resource or a failed
		// create gives null, which is logged, shown as an error in the status bar and returned, so
		// every caller must check it.
		URL fxml = getClass().getResource("/vw/" + view + ".fxml");
		MyFxSceneController ctr = fxml == null ? null
				: MyFxSceneController.create(fxml, stg, -1, -1, getClass().getResource(css), false);
		if (ctr == null) {
			log.error("[UI] 화면 열기 실패: {}", view);
			owner.showStatus(title + " could not be opened", true);
		}
		// Unchecked cast: the caller's target type must match the controller the FXML declares, or
		// the caller's assignment throws ClassCastException.
		return (T) ctr;
	}

	private static void show(MyFxSceneController ctr) {
		if (ctr == null) return;
		// afterInit runs before the stage is shown, so the controller is set up before the window
		// appears.
		ctr.afterInit();
		ctr.getStage().show();
	}

	/** 열린 스터디를 PACS 로 전송 (cdImported: 태그 수정 + JSON 주석 병합). */
	void openSend(boolean cdImported) {
		StudyModel smo = owner.getViewer() == null ? null : owner.getViewer().getViewModel().getSmo();
		if (smo == null) {
			owner.showStatus("Open a study first", true);
			return;
		}
		// 폴더에서 연 스터디: 그 파일들이 전송 대상
		if (smo.getLocalPaths().isEmpty() && smo.getSeriesImageModels() != null) {
			smo.getSeriesImageModels().stream().map(SeriesImageModel::getFilePath).distinct()
					.forEach(smo.getLocalPaths()::add);
		}
		// Leftover temporary files are cleared before a CD-imported send dialog is opened.
		if (cdImported) PopDcmSendCdImportedController.cleanupStaleTemporaryFiles();
		PopDcmSendController ctr = cdImported
				? open("PopDcmSendCdImported", "/dcmsend.css", "Send CD-imported study")
				: open("PopDcmSend", "/dcmsend.css", "Send to PACS");
		if (ctr == null) return;
		ctr.setSmo(smo);
		// Only the CD-imported controller gets setOriginalValues, and only after setSmo, so it
		// reads the study just set.
		if (ctr instanceof PopDcmSendCdImportedController cd) cd.setOriginalValues();
		ctr.setUser(Global.getInstance().getLoginUsr());
		// 창을 닫으면 진행 중인 전송 취소
		ctr.getStage().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> ctr.onHidded());
		show(ctr);
	}

	/** 오버레이 레이아웃 편집: 닫을 때 바뀌었으면 mView/overlay/save 에 저장하고 뷰어를 다시 그린다. */
	void openOverlayEditor() {
		Config cfg = Config.getInstance();
		OverlayText overlayText = new OverlayText();
		// The layout starts from the saved overlay JSON in the UI configuration.
		overlayText.fromJsonString(cfg.ui().getOverlaySave());
		OverlayPreview preview = new OverlayPreview();
		preview.setOverlayText(overlayText);

		Stage stg = new Stage();
		stg.initOwner(owner.getStage());
		stg.setTitle("Overlay layout");
		Scene scn = new Scene(preview);
		ThemeManager.applyTheme(scn);
		stg.setScene(scn);
		stg.setOnHidden(e -> {
			// Closing without a change saves nothing. Otherwise the JSON is stored, saved
			// asynchronously and the viewer's overlay redrawn.
			if (!preview.changedProperty().get()) return;
			cfg.ui().setOverlaySave(overlayText.toJsonString());
			cfg.SaveAsync();
			if (owner.getViewer() != null) owner.getViewer().getViewModel().drawLcs(false);
		});
		stg.show();
	}
}
