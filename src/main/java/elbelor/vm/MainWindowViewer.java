/*
 * Adds a DICOM viewer to an existing main window. It inserts an open-folder menu item, fills the
 * toolbar, installs a scene key filter, and places a clipped black pane in the centre for the MPR
 * cell. Opening runs on a background thread that loads the folder, builds the volume and fetches
 * annotations, then hands the result to the FX thread to show. Toolbar buttons carry their
 * shortcut name as user data, so onKey can fire the matching button. Saving annotations also runs
 * off the FX thread and clears the dirty flag only when nothing changed meanwhile.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.EnumSet;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmPersistenceService;
import elbelor.ams.AnnMea;
import elbelor.cmn.Global;
import elbelor.mod.UserModel;
import elbelor.cmn.DicomEnums;
import elbelor.cmn.Viewport;
import elbelor.fx.MyFxController;
import elbelor.mod.StudyModel;
import elbelor.shortcut.ShortcutItem;
import elbelor.shortcut.Shortcuts;
import elbelor.util.BreastImageExporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 메인 창에 뷰어를 붙인다: File 메뉴의 DICOM 폴더 열기, 툴바(Shortcuts TOOLBAR), 단축키, 중앙의 MPR 셀.
 */
public class MainWindowViewer {
	protected static Logger log = LoggerFactory.getLogger(MainWindowViewer.class);

	private final MyFxController owner;
	private final AnchorPane viewPane = new AnchorPane();
	private final LayoutViewModel3d vm;
	private final BiConsumer<String, Boolean> status;
	private final ToolBar toolBar;
	/** 어노테이션 worklist 키. */
	private static final String WKL = "MVIEW";

	/**
	 * @param status 상태바 메시지 (message, isError)
	 */
	public MainWindowViewer(MyFxController owner, Menu menuFile, ToolBar toolBar, Pane centerPane, Scene scene,
			BiConsumer<String, Boolean> status) {
		this.owner = owner;
		this.status = status;
		this.toolBar = toolBar;
		this.vm = new LayoutViewModel3d(owner);

		viewPane.setStyle("-fx-background-color: black;");
		// The clip is bound to the pane's own size, so cell content never draws outside the centre
		// area.
		javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
		clip.widthProperty().bind(viewPane.widthProperty());
		clip.heightProperty().bind(viewPane.heightProperty());
		viewPane.setClip(clip);
		// the cell lays itself out to this pane's size: content zoomed past a plane must not grow it
		viewPane.setMinSize(0, 0);
		centerPane.getChildren().add(viewPane);

		MenuItem miOpen = new MenuItem("Open DICOM folder…");
		miOpen.setOnAction(e -> chooseFolder());
		// Inserted at index 0 so it becomes the first File menu item.
		menuFile.getItems().add(0, miOpen);

		buildToolbar(toolBar);
		// A filter rather than a handler, so shortcuts are seen before the focused control handles
		// the key.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onKey);
	}

	public LayoutViewModel3d getViewModel() {
		return vm;
	}

	public AnchorPane getViewPane() {
		return viewPane;
	}

	private Button toolButton(ToolBar tb, String name, String text, Runnable action) {
		Button b = new Button(text);
		// Buttons never take focus, so clicking one does not pull keyboard focus from the view.
		b.setFocusTraversable(false);
		// name is passed both as the shortcut to look up and as the base tooltip text.
		String tip = Shortcuts.appendShortcutToTooltip(Shortcuts.Group.TOOLBAR, name, name);
		b.setTooltip(new Tooltip(tip));
		b.setOnAction(e -> action.run());
		// userData holds the shortcut name, which onKey matches to find this button.
		b.setUserData(name);
		tb.getItems().add(b);
		return b;
	}

	private void buildToolbar(ToolBar tb) {
		toolButton(tb, "Select", "Select", () -> toolMode(StageModeMgr.StageMode.SEL, StageModeMgr.MouseMode.DFT));
		toolButton(tb, "Zoom", "Zoom", () -> toolMode(StageModeMgr.StageMode.SEL, StageModeMgr.MouseMode.ZOOM));
		toolButton(tb, "Zoom Fit", "Fit", () -> vm.onSyncFit());
		toolButton(tb, "Pan", "Pan", () -> toolMode(StageModeMgr.StageMode.SEL, StageModeMgr.MouseMode.PAN));
		tb.getItems().add(new Separator());
		// annTool(null) switches to annotation mode without changing the current shape.
		toolButton(tb, "Annotation Mode", "Annotation", () -> annTool(null));
		toolButton(tb, "Annotation Text", "Text", () -> annTool(AmGlobal.AM_SHAPE.TEXT));
		toolButton(tb, "Annotation Line", "Line", () -> annTool(AmGlobal.AM_SHAPE.LINE));
		toolButton(tb, "Annotation Ellipse", "Ellipse", () -> annTool(AmGlobal.AM_SHAPE.ELLIPSE));
		toolButton(tb, "Annotation Rectangle", "Rect", () -> annTool(AmGlobal.AM_SHAPE.RECT));
		toolButton(tb, "Annotation Arrow", "Arrow", () -> annTool(AmGlobal.AM_SHAPE.ARROW));
		toolButton(tb, "Annotation Point", "Point", () -> annTool(AmGlobal.AM_SHAPE.POINT));
		toolButton(tb, "Annotation Circle", "Circle", () -> annTool(AmGlobal.AM_SHAPE.CIRCLE));
		toolButton(tb, "Annotation Polyline", "Polyline", () -> annTool(AmGlobal.AM_SHAPE.POLYLINE));
		toolButton(tb, "Annotation Polygon", "Polygon", () -> annTool(AmGlobal.AM_SHAPE.POLYGON));
		toolButton(tb, "Annotation Angle", "Angle", () -> annTool(AmGlobal.AM_SHAPE.ANG));
		toolButton(tb, "Annotation Save", "Save Ann.", this::saveAnnotations);
		tb.getItems().add(new Separator());

		MenuButton layout = new MenuButton("Layout");
		layout.setFocusTraversable(false);
		for (LayoutCellMprBase.MPRCELL_TYPE t : LayoutCellMprBase.MPRCELL_TYPE.values()) {
			// Labels drop the first four characters of the enum name; for example, MPR_FULL
			// becomes FULL.
			MenuItem mi = new MenuItem(t.name().substring(4));
			mi.setOnAction(e -> vm.setMprCellType(t));
			layout.getItems().add(mi);
		}
		tb.getItems().add(layout);
		toolButton(tb, "Rotate CW", "⟳", () -> vm.rotateCW());
		toolButton(tb, "Rotate CCW", "⟲", () -> vm.rotateCCW());
		toolButton(tb, "Invert", "Invert", () -> {
			// Invert applies only when the current cell is a LayoutCellMpr.
			if (vm.getLcCur() instanceof LayoutCellMpr c) c.invert();
		});
		toolButton(tb, "Copy Capture", "Copy", () -> {
			BufferedImage bi = capture();
			if (bi != null) BreastImageExporter.copyToClipboard(bi);
		});
		toolButton(tb, "Save Capture", "Save", () -> {
			BufferedImage bi = capture();
			StudyModel smo = vm.getSmo();
			// Without a study, the save dialog gets a null default file name.
			if (bi != null) BreastImageExporter.saveToFile(owner.getStage(), bi,
					smo == null ? null : BreastImageExporter.buildDefaultFileName(smo.getPatientId(), smo.getStudyDate()));
		});
	}

	private void toolMode(StageModeMgr.StageMode stage, StageModeMgr.MouseMode mouse) {
		// Stage mode is set before the left-mouse mode.
		StageModeMgr.getInstance().setStageMode(stage);
		StageModeMgr.getInstance().setLeftMouseMode(mouse);
	}

	private void annTool(AmGlobal.AM_SHAPE shape) {
		toolMode(StageModeMgr.StageMode.AMS, StageModeMgr.MouseMode.DFT);
		if (shape != null) AmGlobal.getInstance().setAmShape(shape);
	}

	/** 열린 study 의 어노테이션 전체를 서버에 저장 (AmPersistenceService, 전량 교체). */
	public void saveAnnotations() {
		StudyModel smo = vm.getSmo();
		if (smo == null) return;
		// The list is copied and the version read on the FX thread. The worker saves this
		// snapshot, and edits made later are detected through the version.
		List<AnnMea> ams = new ArrayList<>(vm.getAms());
		long version = vm.getAnnotationsVersion();
		UserModel user = Global.getInstance().getLoginUsr();
		Thread t = new Thread(() -> {
			// An empty list deletes every annotation for the study and worklist, so the server
			// copy is always fully replaced.
			boolean ok = ams.isEmpty() ? AmPersistenceService.deleteAllAms(user, smo, smo.getStudyInstanceUID(), vm.getWkl())
					: AmPersistenceService.saveAms(user, smo, ams);
			Platform.runLater(() -> {
				// Applied on the FX thread. The dirty flag is cleared only when the version still
				// equals the snapshot's.
				if (ok) vm.clearAnnotationsDirtyIfUnchanged(version);
				status.accept(ok ? "Annotations saved" : "Annotation save failed", !ok);
			});
		}, "AnnotationSave");
		// Daemon threads do not keep the JVM running at exit.
		t.setDaemon(true);
		t.start();
	}

	/** 현재 plane 을 어노테이션/오버레이/ruler 포함 캡처. */
	public BufferedImage capture() {
		Viewport vp = vm.getVpCur();
		if (vp == null) return null;
		// Includes annotations, overlay and ruler. Returns null when no plane viewport is current.
		return vm.capture(EnumSet.of(DicomEnums.CaptureInclude.annotation, DicomEnums.CaptureInclude.overlay,
				DicomEnums.CaptureInclude.ruler), vp);
	}

	/** TOOLBAR 단축키 → 툴바 버튼, MVIEW 단축키 중 처리기가 있는 것, 나머지는 셀(화살표/Space/Home/End). */
	void onKey(KeyEvent e) {
		Shortcuts sc = Shortcuts.getInstance();
		// TOOLBAR shortcuts are checked first. An active match fires the enabled toolbar button
		// with the same name and consumes the key; a match without such a button falls through.
		for (ShortcutItem item : sc.getShortcuts(Shortcuts.Group.TOOLBAR)) {
			if (!item.isInactived() && item.isEqual(e)) {
				for (javafx.scene.Node n : toolBar.getItems()) {
					if (n instanceof ButtonBase b && item.getName().equals(b.getUserData()) && !b.isDisabled()) {
						b.fire();
						e.consume();
						return;
					}
				}
			}
		}
		// Only two MVIEW shortcuts are handled here; any other match falls through to the view
		// model.
		for (ShortcutItem item : sc.getShortcuts(Shortcuts.Group.MVIEW)) {
			if (item.isInactived() || !item.isEqual(e)) continue;
			Viewport vp = vm.getVpCur();
			if ("Memory Cleanup".equals(item.getName())) {
				if (vp != null) vp.forceMemoryCleanup();
				else System.gc();
				e.consume();
				return;
			}
			// A BC Toggle with no viewport is not consumed and falls through.
			if ("BC Toggle".equals(item.getName()) && vp != null) {
				// 원래 밝기/대조 ↔ 조정값 전환
				if (!vp.isBcOriginalToggle()) {
					vp.backupBrightnessContrast();
					vp.setBrightness(0);
					vp.setContrast(0);
				} else {
					vp.restoreBrightnessContrast();
				}
				vp.setBcOriginalToggle(!vp.isBcOriginalToggle());
				vm.drawCur(false);
				e.consume();
				return;
			}
		}
		// Keys aimed at text inputs are left alone. Otherwise the key is consumed only if the view
		// model handled it.
		if (!(e.getTarget() instanceof javafx.scene.control.TextInputControl) && vm.onKeyDn(e))
			e.consume();
	}

	private void chooseFolder() {
		DirectoryChooser dc = new DirectoryChooser();
		dc.setTitle("Open DICOM folder");
		File dir = dc.showDialog(owner.getStage());
		// A cancelled dialog returns null and nothing is opened.
		if (dir != null) open(dir);
	}

	/** 폴더를 읽고 (백그라운드) MPR 셀로 보여준다. */
	public void open(File dir) {
		// Error messages are sent from the worker thread, so the status consumer must accept calls
		// off the FX thread.
		status.accept("Loading " + dir.getAbsolutePath() + " …", false);
		Thread t = new Thread(() -> {
			try {
				StudyModel smo = LayoutViewModel3d.loadFolder(dir);
				if (smo == null) {
					status.accept("No DICOM images in " + dir.getAbsolutePath(), true);
					return;
				}
				// Only the series with the most images is built into a volume.
				int srn = LayoutViewModel3d.mainSeriesNumber(smo);
				ViewportMpr mvp = LayoutViewModel3d.buildMpr(smo, srn, null);
				if (mvp == null) {
					status.accept("MPR volume could not be built", true);
					return;
				}
				// 서버의 어노테이션 (없으면 legacy XML 을 읽어 서버로 옮김)
				List<AnnMea> ams = AmPersistenceService.loadAms(Global.getInstance().getLoginUsr(), smo, WKL, smo.getStudyInstanceUID());
				Platform.runLater(() -> {
					// show replaces the previous cell before the annotations are set and reset, so
					// they attach to the new view.
					vm.show(viewPane, smo, WKL, mvp);
					vm.setAms(ams);
					vm.resetAm();
					status.accept(String.format("%s  series %d: %d images", smo.getPatientName(), srn,
							smo.getSeriesImages().size()), false);
				});
			} catch (RuntimeException ex) {
				log.error("[Viewer] open failed: {}", dir, ex);
				status.accept("Open failed: " + ex.getMessage(), true);
			}
		}, "ViewerOpen");
		t.setDaemon(true);
		t.start();
	}
}
