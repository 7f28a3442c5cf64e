/*
 * Shows JavaFX alert dialogs, a modal confirm dialog and toast popups, each styled with the app's
 * dialog stylesheet plus the active theme's stylesheet. Non-modal alerts and toasts re-post
 * themselves onto the FX application thread when called from any other thread. They then close
 * after wait seconds through a PauseTransition, unless wait is INFINITE_WAIT or less. Error boxes
 * always use INFINITE_WAIT and stay open. Toasts are transparent, always-on-top stages that are
 * positioned on the primary screen once shown, because their size is only known at that point.
 */
package elbelor.fx;

import java.net.URL;
import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 알림창/확인창/토스트 <br>
 * wait: 자동으로 닫힐 때까지의 초, INFINITE_WAIT는 자동으로 닫지 않음
 */
public class MyFxAlert {
	private static final Logger log = LoggerFactory.getLogger(MyFxAlert.class);

	/** 기본 자동 닫힘 시간(초), common/ui/alertNormalWaitSec */
	public static int NORMAL_WAIT = Config.getInstance().getInt("common/ui/alertNormalWaitSec", 5);
	/** 자동으로 닫지 않음 */
	public static int INFINITE_WAIT = 0;

	public static void showWarningBox(String msg, int wait) {
		show(AlertType.WARNING, I18nUtil.get("alert.warning.title"), msg, wait, null);
	}

	public static void showWarningBox(String msg, int wait, Window owner) {
		show(AlertType.WARNING, I18nUtil.get("alert.warning.title"), msg, wait, owner);
	}

	public static void showWarningBox(String title, String msg, int wait) {
		show(AlertType.WARNING, title, msg, wait, null);
	}

	public static void showErrBox(String msg) {
		show(AlertType.ERROR, I18nUtil.get("alert.error.title"), msg, INFINITE_WAIT, null);
	}

	public static void showErrBox(String msg, Window owner) {
		show(AlertType.ERROR, I18nUtil.get("alert.error.title"), msg, INFINITE_WAIT, owner);
	}

	public static void showMsgBox(String msg, int wait) {
		show(AlertType.INFORMATION, I18nUtil.get("alert.info.title"), msg, wait, null);
	}

	public static boolean showConfirmBox(String title, String msg) {
		return showConfirmBox(title, msg, null);
	}

	/**
	 * 확인창 (모달, 응답까지 대기)
	 * @return OK를 누르면 true
	 */
	public static boolean showConfirmBox(String title, String msg, Window owner) {
		// Unlike show, this does not hop to the FX thread; showAndWait blocks the caller until the
		// dialog closes.
		Alert alert = new Alert(AlertType.CONFIRMATION, msg, ButtonType.OK, ButtonType.CANCEL);
		if(owner!=null)
			alert.initOwner(owner);
		alert.setTitle(title);
		alert.setHeaderText(null);
		apply_css(alert);
		Optional<ButtonType> r = alert.showAndWait();
		// Any result other than OK, including an empty result, returns false.
		return r.isPresent() && r.get()==ButtonType.OK;
	}

	public static boolean isSaveSuccessAlertEnabled() {
		return true;
	}

	/**
	 * 앱/테마 스타일시트를 Alert에 적용
	 */
	public static void apply_css(Alert alert) {
		if(alert==null)
			return;
		// The dialog stylesheet is added first and the theme second, so theme rules of equal
		// specificity override base rules; either one is skipped when its resource is missing.
		URL css = MyFxAlert.class.getResource("/dialogbox.css");
		if(css!=null)
			alert.getDialogPane().getStylesheets().add(css.toExternalForm());
		URL theme = ThemeManager.getThemeCssResource();
		if(theme!=null)
			alert.getDialogPane().getStylesheets().add(theme.toExternalForm());
	}

	private static void show(AlertType type, String title, String msg, int wait, Window owner) {
		if(!Platform.isFxApplicationThread()) {
			// Re-posts the same call on the FX thread and returns at once, so callers on worker
			// threads do not wait.
			Platform.runLater(()->show(type, title, msg, wait, owner));
			return;
		}
		Alert alert = new Alert(type, msg, ButtonType.OK);
		if(owner!=null)
			alert.initOwner(owner);
		alert.setTitle(title);
		alert.setHeaderText(null);
		apply_css(alert);
		alert.show();
		// The alert is shown non-modally with show(), so this method returns at once and the timer
		// can close the alert later.
		autoClose(wait, alert::close);
	}

	private static void autoClose(int wait, Runnable close) {
		// A zero or negative wait disables auto-close; for example, a wait of 5 schedules close
		// after 5 seconds.
		if(wait<=INFINITE_WAIT)
			return;
		PauseTransition pt = new PauseTransition(Duration.seconds(wait));
		pt.setOnFinished(e->close.run());
		pt.play();
	}

	public static void showToast(String msg, int wait, Pos pos, AlertType type) {
		// Dark styling is chosen when the theme background is not light, and the toast gets no
		// action button.
		showToast(msg, wait, pos, type, !ThemeManager.isLightBackground(), null, null);
	}

	/**
	 * 화면에 잠시 표시되는 토스트 (투명 Stage)
	 * @param action 동작 버튼 실행 내용, null이면 버튼 없음
	 * @param actionLabel 동작 버튼 문구
	 */
	public static void showToast(String msg, int wait, Pos pos, AlertType type, boolean dark, Runnable action, String actionLabel) {
		if(!Platform.isFxApplicationThread()) {
			Platform.runLater(()->showToast(msg, wait, pos, type, dark, action, actionLabel));
			return;
		}
		Stage stg = new Stage(StageStyle.TRANSPARENT);
		stg.setAlwaysOnTop(true);
		Label lb = new Label(msg);
		lb.setWrapText(true);
		lb.setMaxWidth(600);
		// A null type is treated as NONE and gets the default accent, as INFORMATION and
		// CONFIRMATION do.
		String accent = switch(type==null ? AlertType.NONE : type) {
			case ERROR -> "#d9534f";
			case WARNING -> "#f0ad4e";
			default -> "#5bc0de";
		};
		lb.setStyle("-fx-text-fill:"+(dark ? "white" : "black")+";");
		HBox box = new HBox(10, lb);
		box.setAlignment(Pos.CENTER_LEFT);
		box.setPadding(new Insets(12, 18, 12, 18));
		// The accent colour appears only as a 5px left border.
		box.setStyle("-fx-background-color:"+(dark ? "rgba(40,40,40,0.92)" : "rgba(250,250,250,0.95)")
				+";-fx-background-radius:8;-fx-border-color:"+accent+";-fx-border-radius:8;-fx-border-width:0 0 0 5;");
		if(action!=null && actionLabel!=null) {
			Button btn = new Button(actionLabel);
			// The stage closes before the action runs.
			btn.setOnAction(e->{ stg.close(); action.run(); });
			box.getChildren().add(btn);
		}
		// Clicking anywhere on the toast dismisses it.
		box.setOnMouseClicked(e->stg.close());
		Scene scn = new Scene(box);
		scn.setFill(Color.TRANSPARENT);
		stg.setScene(scn);
		// Placement waits for onShown because the stage's width and height are only known after it
		// has been laid out and shown.
		stg.setOnShown(e->place(stg, pos==null ? Pos.BOTTOM_CENTER : pos));
		stg.show();
		// The timer starts after show, and a click can close the toast earlier.
		autoClose(wait, stg::close);
		log.debug("toast: {}", msg);
	}

	private static void place(Stage stg, Pos pos) {
		Rectangle2D b = Screen.getPrimary().getVisualBounds();
		// LEFT and RIGHT keep a 20px margin and other positions centre; with bounds starting at x
		// 0 and 1920 wide, a 400px toast is centred at x 760.
		double x = switch(pos.getHpos()) {
			case LEFT -> b.getMinX()+20;
			case RIGHT -> b.getMaxX()-stg.getWidth()-20;
			default -> b.getMinX()+(b.getWidth()-stg.getWidth())/2;
		};
		// TOP sits 40px below the top and CENTER is centred vertically; BOTTOM and BASELINE sit
		// 60px above the bottom edge.
		double y = switch(pos.getVpos()) {
			case TOP -> b.getMinY()+40;
			case CENTER -> b.getMinY()+(b.getHeight()-stg.getHeight())/2;
			default -> b.getMaxY()-stg.getHeight()-60;
		};
		stg.setX(x);
		stg.setY(y);
	}
}
