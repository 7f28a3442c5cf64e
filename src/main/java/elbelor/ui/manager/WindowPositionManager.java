/*
 * Persists and restores JavaFX stage geometry in the shared Config store, under keys of the form
 * windows.<id>/<field>. A restore reads the position (keyed by the group id when one is given,
 * else the window id) and the size and window state (always keyed by the window id). It checks and
 * clamps them against the current screens, places the stage, and then attaches property listeners.
 * Those listeners debounce changes through one daemon Timer, whose tasks hop back to the FX thread
 * to write the values and request an async save. A screen-list listener, installed once, recenters
 * managed stages left on no screen, and flushPendingSaves cancels pending tasks and then saves
 * synchronously.
 */
package elbelor.ui.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Dialog;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created singleton, so the timer, pending tasks, managed stages and the screen-listener
 * flag below each exist only once.
 */
public class WindowPositionManager {
	private static final Logger logger = LoggerFactory.getLogger(WindowPositionManager.class);
	private static final String PROP_PREFIX = "windows.";

	/**
	 * Free space left when a restored size is clamped to a screen. Each margin drops to 0 when the
	 * screen's visual bounds are not more than three times the margin. For example, a 200 px high
	 * screen is under 240, so the 80 px height margin is not applied.
	 */
	private static final double CLAMP_MARGIN_W = 40.0;
	private static final double CLAMP_MARGIN_H = 80.0;

	private static WindowPositionManager instance;

	private final Config config;

	/**
	 * A daemon timer, so pending saves never keep the JVM alive. java.util.Timer runs every
	 * debounce task on its single background thread.
	 */
	private final Timer globalTimer = new Timer("WindowPositionSaveTimer", true);
	/**
	 * Holds the latest pending save task for each window id, so a newer change can cancel the
	 * previous task.
	 */
	private final Map<String, TimerTask> saveTasks = new ConcurrentHashMap<>();

	/**
	 * Weakly keyed, so this set alone does not keep a discarded stage reachable. It is wrapped as
	 * synchronized, and rescueOrphanedWindows copies it under its lock before iterating.
	 */
	private final Set<Stage> managedStages =
			Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private volatile boolean screenChangeListenerRegistered = false;

	/**
	 * Stage property marker that keeps registerPositionListeners from attaching a second set of
	 * listeners to the same stage.
	 */
	private static final String PROP_LISTENERS_REGISTERED = "WPM_REGISTERED";

	/**
	 * Stage property set while rescueOrphanedWindows moves a stage. The x and y listeners fire
	 * during those setX and setY calls, and scheduleSave returns early while this flag is set.
	 */
	private static final String PROP_SUPPRESS_SAVE = "WPM_SUPPRESS_SAVE";

	private WindowPositionManager() {
		this.config = Config.getInstance();
		logger.info("[Startup] WindowPositionManager 초기화 (Config.json 사용)");
	}

	public static synchronized WindowPositionManager getInstance() {
		if (instance == null) {
			instance = new WindowPositionManager();
		}
		return instance;
	}

	/**
	 * Writes the stage's current geometry to Config and calls SaveAsync. Width and height are
	 * skipped while the stage is maximized, so the stored size stays the un-maximized one. Any
	 * exception is logged and not rethrown.
	 */
	public void saveWindowPosition(Stage stage, String windowId, String groupId) {
		if (stage == null || windowId == null || windowId.isEmpty()) {
			logger.warn("Invalid parameters: stage or windowId is null/empty");
			return;
		}

		try {
			// With windowId "a" and groupId "g", x and y go to windows.g/x and windows.g/y, while
			// the size goes to windows.a/width. Windows that share a group therefore share one
			// position but keep their own sizes.
			String positionId = (groupId != null && !groupId.isEmpty()) ? groupId : windowId;
			String positionPrefix = PROP_PREFIX + positionId + "/";
			String sizePrefix = PROP_PREFIX + windowId + "/";

			config.setDouble(positionPrefix + "x", stage.getX());
			config.setDouble(positionPrefix + "y", stage.getY());

			if (!stage.isMaximized()) {
				config.setDouble(sizePrefix + "width", stage.getWidth());
				config.setDouble(sizePrefix + "height", stage.getHeight());
			}

			config.setBoolean(sizePrefix + "maximized", stage.isMaximized());
			config.setBoolean(sizePrefix + "fullScreen", stage.isFullScreen());

			config.setString(sizePrefix + "lastSaved", String.valueOf(System.currentTimeMillis()));

			config.SaveAsync();

			logger.debug("Saved window position: {} (position={}, x={}, y={}, w={}, h={})",
					windowId, positionId, stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());

		} catch (Exception e) {
			logger.error("[UI] 창 위치 저장 실패: {}", windowId, e);
		}
	}

	/**
	 * Restore with no group and no owner, so the position is keyed by windowId and placement falls
	 * back to the primary screen.
	 */
	public void restoreWindowPosition(Stage stage, String windowId) {
		restoreWindowPosition(stage, windowId, null, null);
	}

	/**
	 * Only the width key under the window id is checked, so groupId plays no part in the result.
	 */
	public boolean hasSavedPosition(String windowId, String groupId) {
		if (windowId == null || windowId.isEmpty()) return false;
		return !Double.isNaN(config.getDouble(
				PROP_PREFIX + windowId + "/width", Double.NaN));
	}

	/**
	 * Places the stage from saved values, in this order of preference: centered on the owner's
	 * screen when the saved point lies on a different screen; the saved point, nudged back onto
	 * its screen; centered on the saved screen or the owner's screen. In every non-failing path,
	 * listeners are registered afterwards.
	 */
	public void restoreWindowPosition(Stage stage, String windowId, String groupId, Stage ownerStage) {
		if (stage == null || windowId == null || windowId.isEmpty()) {
			logger.warn("restoreWindowPosition: Invalid parameters");
			return;
		}

		// A stage that is not showing yet is made fully transparent, so it is not seen before it
		// is placed. The finally block schedules opacity 1 for the first WINDOW_SHOWN, including
		// when this method fails or returns early.
		boolean applyOpacityTrick = !stage.isShowing();
		if (applyOpacityTrick) {
			stage.setOpacity(0.0);
		}

		try {
			String positionId = (groupId != null && !groupId.isEmpty()) ? groupId : windowId;
			String positionPrefix = PROP_PREFIX + positionId + "/";
			String sizePrefix = PROP_PREFIX + windowId + "/";

			// NaN for x, y and -1 for width, height mean "not saved". Only x, y >= 0 is looked up
			// on a screen, and only width and height > 0 are used for sizing.
			double x = config.getDouble(positionPrefix + "x", Double.NaN);
			double y = config.getDouble(positionPrefix + "y", Double.NaN);

			double width = config.getDouble(sizePrefix + "width", -1.0);
			double height = config.getDouble(sizePrefix + "height", -1.0);

			boolean maximized = config.getBoolean(sizePrefix + "maximized", false);
			boolean fullScreen = config.getBoolean(sizePrefix + "fullScreen", false);

			Screen targetScreen = null;

			// A negative coordinate, which is possible on a screen left of or above the origin,
			// gets no target screen here. Clamping then falls back to the owner's screen or the
			// primary screen.
			if (x >= 0 && y >= 0) {
				targetScreen = getScreenContaining(x, y);
			}

			// Size clamp example: a saved size of 2000x1200 on visual bounds of 1920x1040 gives
			// margins of 40 and 80. That becomes a width of min(2000, 1880) = 1880 and a height of
			// min(1200, 960) = 960.
			if (width > 0 && height > 0) {
				Screen clampScreen = targetScreen;
				if (clampScreen == null && ownerStage != null && ownerStage.isShowing()) {
					clampScreen = getScreenForStage(ownerStage);
				}
				if (clampScreen == null) {
					clampScreen = Screen.getPrimary();
				}

				if (clampScreen != null) {
					Rectangle2D clampBounds = clampScreen.getVisualBounds();
					double marginW = clampBounds.getWidth() > CLAMP_MARGIN_W * 3 ? CLAMP_MARGIN_W : 0;
					double marginH = clampBounds.getHeight() > CLAMP_MARGIN_H * 3 ? CLAMP_MARGIN_H : 0;
					width = Math.min(width, clampBounds.getWidth() - marginW);
					height = Math.min(height, clampBounds.getHeight() - marginH);
				}
			}

			// When the owner is showing on a screen other than the one holding the saved point,
			// the saved position is ignored. Only the size is applied, and the stage is centered
			// on the owner's screen. The early return still runs the finally block.
			if (ownerStage != null && ownerStage.isShowing() && targetScreen != null) {
				Screen ownerScreen = getScreenForStage(ownerStage);
				if (ownerScreen != null && !ownerScreen.equals(targetScreen)) {
					logger.debug("Saved position is on different screen than owner, centering on owner screen");
					if (width > 0 && height > 0) {
						stage.setWidth(width);
						stage.setHeight(height);
					}
					centerOnOwnerScreen(stage, ownerStage);
					registerPositionListeners(stage, windowId, groupId);
					return;
				}
			}

			// Unsaved NaN coordinates fail every containment test in isValidPosition, so those
			// stages take the centering branch below.
			if (isValidPosition(x, y, width, height)) {
				stage.setX(x);
				stage.setY(y);

				if (width > 0 && height > 0) {
					stage.setWidth(width);
					stage.setHeight(height);
				}

				// Read back from the stage, so that when no size was saved the stage's current
				// size is used for the edge checks.
				double finalX = stage.getX();
				double finalY = stage.getY();
				double finalW = stage.getWidth();
				double finalH = stage.getHeight();

				// Probes a point 50 px inside the top-left corner. If no screen holds it,
				// centerOnOwnerScreen centers the stage on the owner's screen, or on the primary
				// screen when there is no owner.
				Screen visibleScreen = getScreenContaining(finalX + 50, finalY + 50);
				if (visibleScreen == null) {
					logger.info("Window {} position ({},{}) is not visible on any screen, centering on primary", windowId, finalX, finalY);
					centerOnOwnerScreen(stage, ownerStage);
				} else {
					Rectangle2D bounds = visibleScreen.getVisualBounds();
					boolean adjusted = false;

					// Each rule snaps the window to an edge when less than 100 px of it stays
					// inside that edge. For example, with minX 0, x = -700 and width 750, the
					// right edge at 50 is below 100, so x becomes 0.
					if (finalX + finalW < bounds.getMinX() + 100) {
						stage.setX(bounds.getMinX());
						adjusted = true;
					}
					if (finalX > bounds.getMaxX() - 100) {
						stage.setX(bounds.getMaxX() - finalW);
						adjusted = true;
					}
					if (finalY + finalH < bounds.getMinY() + 100) {
						stage.setY(bounds.getMinY());
						adjusted = true;
					}
					if (finalY > bounds.getMaxY() - 100) {
						stage.setY(bounds.getMaxY() - finalH);
						adjusted = true;
					}

					if (adjusted) {
						logger.info("Adjusted window {} position to fit within screen bounds", windowId);
					}
				}

				// Maximize and full screen are queued with runLater, so they run after the plain
				// position and size set above.
				if (maximized) {
					final Stage maxStage = stage;
					Platform.runLater(() -> maxStage.setMaximized(true));
				}

				if (fullScreen) {
					final Stage fsStage = stage;
					Platform.runLater(() -> fsStage.setFullScreen(true));
				}

				logger.debug("Restored position: {} (x={}, y={}, w={}, h={})",
						windowId, x, y, width, height);
			} else {
				// No usable saved position: apply the saved size, if there is one, and center on
				// the screen holding the saved point, or else on the owner's or the primary
				// screen.
				if (width > 0 && height > 0) {
					stage.setWidth(width);
					stage.setHeight(height);
				}

				if (targetScreen != null) {
					centerOnScreen(stage, targetScreen);
				} else {
					centerOnOwnerScreen(stage, ownerStage);
				}
			}

			// On a stage's first restore the listeners do not exist yet, so the moves above
			// schedule no save. On later restores the existing listeners do see them.
			registerPositionListeners(stage, windowId, groupId);

		} catch (Exception e) {
			logger.error("[UI] 창 위치 복원 실패: {}", windowId, e);
			// The failure fallback only centers the stage and does not register listeners.
			centerOnOwnerScreen(stage, ownerStage);
		} finally {
			if (applyOpacityTrick) {
				scheduleOpacityRestore(stage);
			}
		}
	}

	/**
	 * The handler removes itself on the first WINDOW_SHOWN, so the opacity is reset once, on a
	 * later FX pulse after the window appears.
	 */
	private void scheduleOpacityRestore(Stage stage) {
		javafx.event.EventHandler<javafx.stage.WindowEvent> handler = new javafx.event.EventHandler<>() {
			@Override
			public void handle(javafx.stage.WindowEvent e) {
				stage.removeEventHandler(javafx.stage.WindowEvent.WINDOW_SHOWN, this);
				Platform.runLater(() -> stage.setOpacity(1.0));
			}
		};
		stage.addEventHandler(javafx.stage.WindowEvent.WINDOW_SHOWN, handler);
		logger.debug("Opacity restore handler registered for stage (isShowing={})",
				stage.isShowing());
	}

	/**
	 * Returns the first screen, in Screen.getScreens order, whose visual bounds (the area
	 * excluding OS task bars) contain the point, or null when none does.
	 */
	private Screen getScreenContaining(double x, double y) {
		for (Screen screen : Screen.getScreens()) {
			Rectangle2D bounds = screen.getVisualBounds();
			if (bounds.contains(x, y)) {
				return screen;
			}
		}
		return null;
	}

	/**
	 * Clamps the point into each screen's bounds and compares squared distances, so a screen that
	 * holds the point scores 0. For example, the point (-100, 50) against a screen spanning x 0 to
	 * 1920 clamps to (0, 50), giving a distance of 10000. Ties keep the earlier screen, and an
	 * empty list yields the primary screen.
	 */
	private Screen getNearestScreen(double x, double y) {
		Screen nearest = Screen.getPrimary();
		double best = Double.MAX_VALUE;
		for (Screen screen : Screen.getScreens()) {
			Rectangle2D b = screen.getVisualBounds();
			double cx = Math.max(b.getMinX(), Math.min(x, b.getMaxX()));
			double cy = Math.max(b.getMinY(), Math.min(y, b.getMaxY()));
			double dx = x - cx, dy = y - cy;
			double dist = dx * dx + dy * dy;
			if (dist < best) {
				best = dist;
				nearest = screen;
			}
		}
		return nearest;
	}

	/**
	 * True when either the top-left corner or, for a positive size, the center of the window lies
	 * in some screen's visual bounds.
	 */
	private boolean isValidPosition(double x, double y, double width, double height) {
		for (Screen screen : Screen.getScreens()) {
			Rectangle2D bounds = screen.getVisualBounds();

			if (bounds.contains(x, y)) {
				return true;
			}

			if (width > 0 && height > 0) {
				double centerX = x + width / 2;
				double centerY = y + height / 2;
				if (bounds.contains(centerX, centerY)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the stage's current width and height as they are, with no default size, unlike the
	 * other centering methods. For example, an 800x600 stage on bounds of 1920x1040 at the origin
	 * lands at (560, 220). Errors are only logged.
	 */
	private void centerOnScreen(Stage stage, Screen screen) {
		if (stage == null || screen == null) return;

		try {
			Rectangle2D screenBounds = screen.getVisualBounds();

			double centerX = screenBounds.getMinX() +
					(screenBounds.getWidth() - stage.getWidth()) / 2;
			double centerY = screenBounds.getMinY() +
					(screenBounds.getHeight() - stage.getHeight()) / 2;

			stage.setX(centerX);
			stage.setY(centerY);

			logger.debug("Centered stage on screen: x={}, y={} (screen={})",
					centerX, centerY, screen.getBounds());

		} catch (Exception e) {
			logger.error("Failed to center stage on screen", e);
		}
	}

	/**
	 * The owner's screen comes from getScreenForStage, which yields the primary screen when the
	 * owner is not showing. The 800x600 defaults only feed the arithmetic; the stage's own size is
	 * not changed.
	 */
	public void centerOnOwnerScreen(Stage stage, Stage ownerStage) {
		if (stage == null) return;

		try {
			Screen targetScreen;
			if (ownerStage != null) {
				targetScreen = getScreenForStage(ownerStage);
			} else {
				targetScreen = Screen.getPrimary();
			}

			double stageWidth = stage.getWidth();
			double stageHeight = stage.getHeight();

			if (Double.isNaN(stageWidth) || stageWidth <= 0) stageWidth = 800;
			if (Double.isNaN(stageHeight) || stageHeight <= 0) stageHeight = 600;

			Rectangle2D screenBounds = targetScreen.getVisualBounds();

			double centerX = screenBounds.getMinX() + (screenBounds.getWidth() - stageWidth) / 2;
			double centerY = screenBounds.getMinY() + (screenBounds.getHeight() - stageHeight) / 2;

			stage.setX(centerX);
			stage.setY(centerY);

		} catch (Exception e) {
			logger.error("Failed to center stage on owner screen", e);
		}
	}

	/**
	 * Defers centering to the dialog's first DIALOG_SHOWN event. The one-element array lets the
	 * lambda refer to itself, so it can remove itself in its finally block. Each call therefore
	 * centers once, with a default size of 400x200 when none is known.
	 */
	public void centerOnOwnerScreen(Dialog<?> dialog) {
		if (dialog == null) {
			logger.warn("centerOnOwnerScreen: dialog is null");
			return;
		}

		final javafx.event.EventHandler<javafx.scene.control.DialogEvent>[] handlerRef = new javafx.event.EventHandler[1];
		handlerRef[0] = event -> {
			try {
				Screen targetScreen = Screen.getPrimary();

				Window owner = dialog.getOwner();
				if (owner instanceof Stage) {
					targetScreen = getScreenForStage((Stage) owner);
				}

				Rectangle2D bounds = targetScreen.getVisualBounds();

				double dialogWidth = dialog.getWidth();
				double dialogHeight = dialog.getHeight();

				if (Double.isNaN(dialogWidth) || dialogWidth <= 0) {
					dialogWidth = 400;
				}
				if (Double.isNaN(dialogHeight) || dialogHeight <= 0) {
					dialogHeight = 200;
				}

				double centerX = bounds.getMinX() + (bounds.getWidth() - dialogWidth) / 2;
				double centerY = bounds.getMinY() + (bounds.getHeight() - dialogHeight) / 2;

				dialog.setX(centerX);
				dialog.setY(centerY);

				logger.debug("Centered dialog on screen: ({}, {})", centerX, centerY);

			} catch (Exception e) {
				logger.error("Failed to center dialog", e);
			} finally {
				dialog.removeEventHandler(javafx.scene.control.DialogEvent.DIALOG_SHOWN, handlerRef[0]);
			}
		};

		dialog.addEventHandler(javafx.scene.control.DialogEvent.DIALOG_SHOWN, handlerRef[0]);
	}

	/**
	 * Only chooses a screen from the saved data and centers the stage on it; the saved position
	 * itself is not applied. The top-left point is tried first, then the center, then the primary
	 * screen, with a default size of 400x300.
	 */
	public void centerOnSavedWindowScreen(Stage stage, String windowId) {
		if (stage == null || windowId == null || windowId.isEmpty()) return;

		try {
			double savedX = Double.NaN;
			double savedY = Double.NaN;
			double savedW = Double.NaN;
			double savedH = Double.NaN;

			// For ids with this prefix, the keys with suffixes 0 through 9 are tried in order. The
			// first one that has both x and y saved wins, whatever suffix the given id carries.
			if (windowId.startsWith("mview_instance_")) {
				for (int i = 0; i <= 9; i++) {
					String tryWindowId = "mview_instance_" + i;
					String tryPrefix = PROP_PREFIX + tryWindowId + "/";
					double tryX = config.getDouble(tryPrefix + "x", Double.NaN);
					double tryY = config.getDouble(tryPrefix + "y", Double.NaN);
					if (!Double.isNaN(tryX) && !Double.isNaN(tryY)) {
						savedX = tryX;
						savedY = tryY;
						savedW = config.getDouble(tryPrefix + "width", Double.NaN);
						savedH = config.getDouble(tryPrefix + "height", Double.NaN);
						break;
					}
				}
			} else {
				String prefix = PROP_PREFIX + windowId + "/";
				savedX = config.getDouble(prefix + "x", Double.NaN);
				savedY = config.getDouble(prefix + "y", Double.NaN);
				savedW = config.getDouble(prefix + "width", Double.NaN);
				savedH = config.getDouble(prefix + "height", Double.NaN);
			}

			Screen targetScreen = Screen.getPrimary();

			if (!Double.isNaN(savedX) && !Double.isNaN(savedY)) {
				Screen foundScreen = null;

				foundScreen = getScreenContaining(savedX, savedY);

				if (foundScreen == null && !Double.isNaN(savedW) && !Double.isNaN(savedH)) {
					double cx = savedX + savedW / 2;
					double cy = savedY + savedH / 2;
					foundScreen = getScreenContaining(cx, cy);
				}

				if (foundScreen != null) {
					targetScreen = foundScreen;
				}
			}

			double stageWidth = stage.getWidth();
			double stageHeight = stage.getHeight();
			if (Double.isNaN(stageWidth) || stageWidth <= 0) stageWidth = 400;
			if (Double.isNaN(stageHeight) || stageHeight <= 0) stageHeight = 300;

			Rectangle2D bounds = targetScreen.getVisualBounds();
			double centerX = bounds.getMinX() + (bounds.getWidth() - stageWidth) / 2;
			double centerY = bounds.getMinY() + (bounds.getHeight() - stageHeight) / 2;

			stage.setX(centerX);
			stage.setY(centerY);

		} catch (Exception e) {
			logger.error("Failed to center stage on saved window screen", e);
			centerOnOwnerScreen(stage, null);
		}
	}

	/**
	 * Group-aware variant. It reads the position under the group id and tries the center point,
	 * then the top-left point, then getNearestScreen. Any saved position therefore resolves to
	 * some screen.
	 */
	public void centerOnSavedWindowScreen(Stage stage, String windowId, String groupId) {
		if (stage == null || windowId == null || windowId.isEmpty()) return;

		try {
			String positionId = (groupId != null && !groupId.isEmpty()) ? groupId : windowId;
			String positionPrefix = PROP_PREFIX + positionId + "/";
			String sizePrefix = PROP_PREFIX + windowId + "/";

			double savedX = config.getDouble(positionPrefix + "x", Double.NaN);
			double savedY = config.getDouble(positionPrefix + "y", Double.NaN);
			double savedW = config.getDouble(sizePrefix + "width", Double.NaN);
			double savedH = config.getDouble(sizePrefix + "height", Double.NaN);

			Screen targetScreen = Screen.getPrimary();

			if (!Double.isNaN(savedX) && !Double.isNaN(savedY)) {
				Screen found = null;
				if (!Double.isNaN(savedW) && !Double.isNaN(savedH)) {
					found = getScreenContaining(savedX + savedW / 2, savedY + savedH / 2);
				}
				if (found == null) {
					found = getScreenContaining(savedX, savedY);
				}
				if (found == null) {
					found = getNearestScreen(savedX, savedY);
				}
				if (found != null) {
					targetScreen = found;
				}
			}

			double stageWidth = stage.getWidth();
			double stageHeight = stage.getHeight();
			if (Double.isNaN(stageWidth) || stageWidth <= 0) stageWidth = 400;
			if (Double.isNaN(stageHeight) || stageHeight <= 0) stageHeight = 300;

			Rectangle2D bounds = targetScreen.getVisualBounds();
			stage.setX(bounds.getMinX() + (bounds.getWidth() - stageWidth) / 2);
			stage.setY(bounds.getMinY() + (bounds.getHeight() - stageHeight) / 2);

		} catch (Exception e) {
			logger.error("Failed to center stage on saved window screen (group-aware)", e);
			centerOnOwnerScreen(stage, null);
		}
	}

	/**
	 * Resolves a stage's screen by its center point, then its top-left corner, and finally the
	 * primary screen. A stage that is not showing, or has NaN coordinates, maps straight to the
	 * primary screen.
	 */
	private Screen getScreenForStage(Stage stage) {
		if (stage == null || !stage.isShowing()) {
			return Screen.getPrimary();
		}

		double stageX = stage.getX();
		double stageY = stage.getY();
		double stageW = stage.getWidth();
		double stageH = stage.getHeight();

		if (Double.isNaN(stageX) || Double.isNaN(stageY)) {
			return Screen.getPrimary();
		}

		double centerX = stageX + (Double.isNaN(stageW) ? 0 : stageW / 2);
		double centerY = stageY + (Double.isNaN(stageH) ? 0 : stageH / 2);

		for (Screen screen : Screen.getScreens()) {
			Rectangle2D bounds = screen.getVisualBounds();
			if (bounds.contains(centerX, centerY)) {
				return screen;
			}
		}

		for (Screen screen : Screen.getScreens()) {
			Rectangle2D bounds = screen.getVisualBounds();
			if (bounds.contains(stageX, stageY)) {
				return screen;
			}
		}

		return Screen.getPrimary();
	}

	/**
	 * putIfAbsent makes registration happen once per stage, so ids passed on later restores are
	 * ignored by the listeners. Full-screen changes are not watched; that value is written only
	 * when another change triggers a save.
	 */
	private void registerPositionListeners(Stage stage, String windowId, String groupId) {
		if (stage.getProperties().putIfAbsent(PROP_LISTENERS_REGISTERED, Boolean.TRUE) != null) {
			logger.debug("Position listeners already registered for {} (group: {}), skipping", windowId, groupId);
			return;
		}

		managedStages.add(stage);

		ensureScreenChangeListener();

		stage.xProperty().addListener((obs, oldVal, newVal) ->
				scheduleSave(stage, windowId, groupId));
		stage.yProperty().addListener((obs, oldVal, newVal) ->
				scheduleSave(stage, windowId, groupId));
		stage.widthProperty().addListener((obs, oldVal, newVal) ->
				scheduleSave(stage, windowId, groupId));
		stage.heightProperty().addListener((obs, oldVal, newVal) ->
				scheduleSave(stage, windowId, groupId));
		stage.maximizedProperty().addListener((obs, oldVal, newVal) ->
				scheduleSave(stage, windowId, groupId));

		logger.debug("Registered position listeners for {} (group: {})", windowId, groupId);
	}

	/**
	 * Runs at most once per manager. Afterwards, any change to the screen list queues
	 * rescueOrphanedWindows on the FX thread.
	 */
	private void ensureScreenChangeListener() {
		if (screenChangeListenerRegistered) return;
		screenChangeListenerRegistered = true;

		Screen.getScreens().addListener((Observable obs) ->
				Platform.runLater(this::rescueOrphanedWindows));
		logger.info("Screen configuration change listener registered");
	}

	/**
	 * Moves every showing, non-maximized, non-full-screen managed stage that sits on no screen
	 * onto the primary screen. Stages after the first are offset by a further 30 px each, so the
	 * second is offset by 30 and the third by 60. The offset is clamped to keep the stage within
	 * the primary bounds.
	 */
	private void rescueOrphanedWindows() {
		List<Stage> snapshot;
		synchronized (managedStages) {
			snapshot = new ArrayList<>(managedStages);
		}
		Screen primary = Screen.getPrimary();
		if (primary == null) return;
		int rescued = 0;
		for (Stage stage : snapshot) {
			if (stage == null || !stage.isShowing()) continue;
			if (stage.isMaximized() || stage.isFullScreen()) continue;
			double w = stage.getWidth();
			double h = stage.getHeight();
			if (Double.isNaN(w) || Double.isNaN(h) || w <= 0 || h <= 0) continue;

			// The probe point is 50 px in, or half the size for smaller windows. For example, a
			// 60x40 window is probed 30 px right and 20 px down from its corner.
			double probeX = stage.getX() + Math.min(50, w / 2);
			double probeY = stage.getY() + Math.min(50, h / 2);
			if (getScreenContaining(probeX, probeY) != null) continue;

			logger.info("Window orphaned by screen change at ({}, {}) — recentering on primary",
					stage.getX(), stage.getY());
			stage.getProperties().put(PROP_SUPPRESS_SAVE, Boolean.TRUE);
			try {
				centerOnScreen(stage, primary);
				if (rescued > 0) {
					Rectangle2D pb = primary.getVisualBounds();
					double offset = 30.0 * rescued;
					stage.setX(clamp(stage.getX() + offset, pb.getMinX(), pb.getMaxX() - w));
					stage.setY(clamp(stage.getY() + offset, pb.getMinY(), pb.getMaxY() - h));
				}
			} finally {
				stage.getProperties().remove(PROP_SUPPRESS_SAVE);
			}
			rescued++;
		}
	}

	/**
	 * When the range is empty (max < min) the minimum wins. For example, clamp(500, 0, -100)
	 * returns 0, which puts a window wider than the screen at the screen's left edge.
	 */
	private static double clamp(double value, double min, double max) {
		if (max < min) return min;
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * Debounces by window id only. A drag that fires many x events within 500 ms cancels each
	 * earlier task, leaving one save 500 ms after the last event. That save runs on the FX thread
	 * through runLater.
	 */
	private void scheduleSave(Stage stage, String windowId, String groupId) {
		if (Boolean.TRUE.equals(stage.getProperties().get(PROP_SUPPRESS_SAVE))) return;
		String debounceKey = windowId;

		TimerTask oldTask = saveTasks.get(debounceKey);
		if (oldTask != null) {
			oldTask.cancel();
		}

		TimerTask newTask = new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(() -> saveWindowPosition(stage, windowId, groupId));
			}
		};

		saveTasks.put(debounceKey, newTask);
		globalTimer.schedule(newTask, 500);
	}

	/**
	 * Deletes only the keys under windowId, so a position stored under a group id stays in place.
	 */
	public void resetWindowPosition(String windowId) {
		if (windowId == null || windowId.isEmpty()) return;

		try {
			String prefix = PROP_PREFIX + windowId + "/";

			config.deleteConfig(prefix + "x");
			config.deleteConfig(prefix + "y");
			config.deleteConfig(prefix + "width");
			config.deleteConfig(prefix + "height");
			config.deleteConfig(prefix + "maximized");
			config.deleteConfig(prefix + "fullScreen");
			config.deleteConfig(prefix + "lastSaved");

			config.SaveAsync();

			logger.info("Reset window position for {}", windowId);

		} catch (Exception e) {
			logger.error("[UI] 창 위치 초기화 실패: {}", windowId, e);
		}
	}

	/**
	 * Resets a fixed list of window ids, each of which also requests its own async save.
	 */
	public void resetAllPositions() {
		try {
			String[] windowIds = {"bus_plugin", "login_dialog", "usb_publish",
					"dcm_send", "dcm_send_cd", "config", "about"};

			for (String windowId : windowIds) {
				resetWindowPosition(windowId);
			}

			config.SaveAsync();

			logger.info("Reset all window positions");

		} catch (Exception e) {
			logger.error("Failed to reset all window positions", e);
		}
	}

	/**
	 * Null, empty or unparseable text yields the default, and parse failures are logged.
	 */
	private double parseDouble(String value, double defaultValue) {
		if (value == null || value.isEmpty()) return defaultValue;
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			logger.warn("Failed to parse double: {}", value);
			return defaultValue;
		}
	}

	/**
	 * Null or empty text yields the default. Any other text except "true", in any letter case,
	 * yields false.
	 */
	private boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null || value.isEmpty()) return defaultValue;
		return Boolean.parseBoolean(value);
	}

	/**
	 * Serializes eight comma-separated fields in the order marked below, which
	 * restoreFullStageState reads back. A null stage or an error gives an empty string.
	 */
	public String getFullStageState(Stage stage) {
		if (stage == null) return "";
		try {
			StringJoiner sj = new StringJoiner(",");
			sj.add(Double.toString(stage.getX()));           // 0
			sj.add(Double.toString(stage.getY()));           // 1
			sj.add(Double.toString(stage.getWidth()));       // 2
			sj.add(Double.toString(stage.getHeight()));      // 3
			sj.add(Boolean.toString(stage.isMaximized()));   // 4
			sj.add(Boolean.toString(stage.isIconified()));   // 5
			sj.add(Boolean.toString(stage.isFullScreen()));  // 6
			sj.add(Boolean.toString(stage.isAlwaysOnTop())); // 7
			return sj.toString();
		} catch (Exception e) {
			logger.error("Failed to get full stage state", e);
			return "";
		}
	}

	/**
	 * Parses the state string, recenters a position that is off-screen, and applies the size and
	 * window flags. It returns true only when everything was applied. Missing or NaN widths and
	 * heights fall back to 800x600.
	 */
	public boolean restoreFullStageState(String stateString, Stage stage, Stage ownerStage) {
		if (stage == null || stateString == null || stateString.isBlank()) {
			logger.warn("restoreFullStageState: Invalid parameters");
			return false;
		}

		// String.split drops trailing empty fields, so a string ending in empty fields fails the
		// count check.
		String[] parts = stateString.split(",");
		if (parts.length != 8) {
			logger.warn("restoreFullStageState: Invalid state format, expected 8 parts, got {}", parts.length);
			return false;
		}

		try {
			double x = parseDoubleSafe(parts[0], Double.NaN);
			double y = parseDoubleSafe(parts[1], Double.NaN);
			double width = parseDoubleSafe(parts[2], 800);
			double height = parseDoubleSafe(parts[3], 600);
			boolean maximized = Boolean.parseBoolean(parts[4]);
			boolean iconified = Boolean.parseBoolean(parts[5]);
			boolean fullScreen = Boolean.parseBoolean(parts[6]);
			boolean alwaysOnTop = Boolean.parseBoolean(parts[7]);

			boolean isOnScreen = !Double.isNaN(x) && !Double.isNaN(y)
					&& isPositionVisible(x, y, width, height);

			// The fallback centers using the parsed width and height, on the owner's screen when
			// the owner is showing, otherwise on the primary screen.
			if (!isOnScreen) {
				Screen targetScreen = (ownerStage != null && ownerStage.isShowing())
						? getScreenForStage(ownerStage) : Screen.getPrimary();
				Rectangle2D bounds = targetScreen.getVisualBounds();
				x = bounds.getMinX() + (bounds.getWidth() - width) / 2;
				y = bounds.getMinY() + (bounds.getHeight() - height) / 2;
				logger.debug("restoreFullStageState: Position off-screen, using center fallback");
			}

			stage.setX(x);
			stage.setY(y);

			// The size is set only for a normal window. The state flags follow in the order
			// iconified, maximized, full screen, then always on top.
			if (!maximized && !fullScreen) {
				stage.setWidth(width);
				stage.setHeight(height);
			}

			stage.setIconified(iconified);
			stage.setMaximized(maximized);
			stage.setFullScreen(fullScreen);
			stage.setAlwaysOnTop(alwaysOnTop);

			logger.debug("Restored full stage state: ({}, {}, {}x{}) max={} full={}",
					x, y, width, height, maximized, fullScreen);
			return true;

		} catch (Exception e) {
			logger.error("Failed to restore full stage state", e);
			return false;
		}
	}

	/**
	 * Visible means at least 100 px of overlap on both axes with a single screen. For example, on
	 * bounds 0 to 1920, x = 1850 fails because 1850 is not less than 1820.
	 */
	private boolean isPositionVisible(double x, double y, double width, double height) {
		double MIN_VISIBLE = 100;

		for (Screen screen : Screen.getScreens()) {
			Rectangle2D bounds = screen.getVisualBounds();

			boolean xVisible = x + width > bounds.getMinX() + MIN_VISIBLE &&
					x < bounds.getMaxX() - MIN_VISIBLE;
			boolean yVisible = y + height > bounds.getMinY() + MIN_VISIBLE &&
					y < bounds.getMaxY() - MIN_VISIBLE;

			if (xVisible && yVisible) {
				return true;
			}
		}
		return false;
	}

	/**
	 * NaN text, null and bad input all give the default, since Double.parseDouble throws on null
	 * and invalid text. Infinity passes through unchanged.
	 */
	private double parseDoubleSafe(String value, double defaultValue) {
		try {
			double d = Double.parseDouble(value);
			return Double.isNaN(d) ? defaultValue : d;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Cancels every pending debounced task, so values those tasks had not yet written are not
	 * written, and then saves the Config synchronously.
	 */
	public void flushPendingSaves() {
		logger.debug("Flushing {} pending save tasks", saveTasks.size());

		for (Map.Entry<String, TimerTask> entry : saveTasks.entrySet()) {
			TimerTask task = entry.getValue();
			if (task != null) {
				task.cancel();
			}
		}
		saveTasks.clear();

		try {
			config.Save(null);
			logger.debug("Config saved during flush");
		} catch (Exception e) {
			logger.error("[Config] 종료 시 Config 저장 실패", e);
		}
	}
}
