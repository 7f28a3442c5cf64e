/*
 * Starts the program in a fixed order: settings and logging, HiDPI scaling, a single-instance
 * check and PID file, app mode, config migration and the server settings layer, then the JavaFX
 * launch. The nested Fx application shows the login dialog, schedules the periodic session check,
 * wires re-login on session expiry and opens the main window. Its stop cancels the timer and logs
 * out. login and showMainWindow serve both startup and the re-login callback, and the stage stored
 * by showMainWindow is what bringToFront raises.
 */
package elbelor;

import java.io.File;
import java.net.URL;
import java.util.Timer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.cmn.HidpiSettings;
import elbelor.cmn.I18nUtil;
import elbelor.ctr.MViewMainController;
import elbelor.fx.DialogButtonLocalizer;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.UserAlertHelper;
import elbelor.log.LogConfigErrorReporter;
import elbelor.log.LogLevelSupport;
import elbelor.login.PopLoginController;
import elbelor.mod.CheckSessionTask;
import elbelor.mod.SessionExpirationHandler;
import elbelor.modernizer.ConfigMigrator;
import elbelor.stat.GlobalExceptionHandler;
import elbelor.stat.UsageStatistics;
import elbelor.util.InstancePidFile;
import elbelor.util.SingleInstanceChecker;
import elbelor.util.ui.LoginDialogFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;

/**
 * 프로그램 시작점: 설정/로그/단일 인스턴스 → 로그인 → 메인 윈도우 <br>
 * main 클래스는 Application을 상속하지 않음 (classpath 실행 시 JavaFX 런처 검사 회피)
 */
public class MViewMain {
	private static final Logger log = LoggerFactory.getLogger(MViewMain.class);

	/** 로그/잠금/PID 파일 이름에 쓰는 애플리케이션 이름 */
	static final String APP_NAME = "mView";
	/**
	 * Key handed to HidpiSettings both to apply the scale and to write the launcher ini; Config
	 * registers the same key with default 1.0.
	 */
	static final String HIDPI_KEY = "mView/ui/hidpiScale";
	/**
	 * A relative path, so the file is created in the working directory.
	 */
	static final File PID_FILE = new File(APP_NAME + ".pid");

	/**
	 * Set by showMainWindow on the FX thread and read only inside Platform.runLater, so
	 * bringToFront does nothing until the main window exists.
	 */
	private static Stage mainStage = null;

	public static void main(String[] args) {
		// Creating the singleton loads config.json before any later step reads a setting.
		Config.getInstance();
		LogConfigErrorReporter.reportJoranErrors(APP_NAME, "logback.xml", (LoggerContext) LoggerFactory.getILoggerFactory(), 0L);
		LogLevelSupport.applyFromConfig();
		Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
		// JavaFX 시작 전에 적용해야 함
		HidpiSettings.applyFromConfig(HIDPI_KEY);
		HidpiSettings.writeLaunch4jIni(HIDPI_KEY);

		// A second instance returns here before it writes the PID file or launches JavaFX;
		// bringToFront is passed to the checker as its callback.
		if(!SingleInstanceChecker.create(APP_NAME).isOnlyInstance(MViewMain::bringToFront, false)) {
			log.warn("[Startup] 이미 실행 중 - 종료");
			return;
		}
		long pid = ProcessHandle.current().pid();
		InstancePidFile.write(PID_FILE, pid);
		// The hook receives the same pid, so the delete is tied to the file this process wrote.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> InstancePidFile.deleteIfOwn(PID_FILE, pid)));

		// App mode is read before loadServerConfig, which skips the server fetch when Global
		// reports no-server mode.
		Global.getInstance().readAppMode();
		ConfigMigrator.migrateToReleaseChannels();
		Config.getInstance().loadServerConfig();
		// Does not return until the JavaFX application has exited, so main ends after Fx.stop.
		Application.launch(Fx.class, args);
	}

	private static void bringToFront() {
		Platform.runLater(() -> {
			if(mainStage != null) {
				mainStage.setIconified(false);
				mainStage.toFront();
			}
		});
	}

	/** JavaFX 애플리케이션 */
	public static class Fx extends Application {
		/**
		 * A daemon timer, so a pending session check never keeps the JVM running after the toolkit
		 * exits.
		 */
		private final Timer sessionTimer = new Timer("CheckSessionTask", true);

		@Override
		public void start(Stage primaryStage) {
			I18nUtil.initBundle();
			DialogButtonLocalizer.install();
			UsageStatistics.start();

			// login(null) blocks in showAndWait. A cancelled or failed login leaves through
			// Platform.exit, which still calls stop(); no session task is registered yet, so the
			// logout there is skipped.
			if(!login(null)) {
				log.info("[Startup] 로그인 취소 - 종료");
				Platform.exit();
				return;
			}

			// 세션 감시 (비활성 로그아웃, 서버 세션 확인)
			CheckSessionTask checkSession = new CheckSessionTask();
			// The value is in seconds and is multiplied by 1000L as a long, so the default 60
			// gives 60000 ms. Because 60 is passed as the caller default, it applies when the key
			// is unset. A value of 0 or less leaves the task unscheduled, but it is still
			// registered in Global.
			long period = Config.getInstance().getInt("common/login/checksessiontime", 60) * 1000L;
			if(period > 0)
				sessionTimer.schedule(checkSession, period, period);
			Global.getInstance().setCheckSessionTask(checkSession);
			// On session expiry the handler reruns login, owned by the main window, and passes the
			// outcome to releaseAlert. The second argument lets the handler see whether a login
			// dialog is already open.
			SessionExpirationHandler.getInstance().setReLoginCallback(
					() -> SessionExpirationHandler.getInstance().releaseAlert(login(mainStage)),
					PopLoginController::isAnyLoginDialogShowing);

			showMainWindow(primaryStage);
			UserAlertHelper.showSystemMessages(Global.getInstance().getLoginUsr(), "login_success");
		}

		@Override
		public void stop() {
			// Cancelled first so that no session check runs while logging out.
			sessionTimer.cancel();
			// 서버 세션 종료 + 감사 로그(Log Out)
			if(!Global.getInstance().isNoServer() && Global.getInstance().getCheckSessionTask() != null)
				Global.getInstance().getCheckSessionTask().logout();
			UsageStatistics.shutdown();
		}
	}

	/**
	 * 로그인 다이얼로그를 띄우고 결과를 기다림
	 * @return 로그인 성공 여부
	 */
	static boolean login(Stage owner) {
		LoginDialogFactory.LoginDialogResult dlg =
				LoginDialogFactory.create(owner, Config.getInstance().getProductName(), MViewMain.class);
		// 닫기 버튼 → 취소(CANCELLED)
		if(dlg.controller().getRoot().lookup("#closeBtn") instanceof Button closeBtn)
			closeBtn.setOnAction(e -> dlg.stage().close());
		dlg.stage().showAndWait();
		PopLoginController.LoginResult result = dlg.controller().getLoginResult();
		log.info("[Startup] 로그인 결과: {}", result);
		// User settings are fetched whenever Global holds a logged-in user, before the result is
		// checked; the return value also requires SUCCESS.
		if(Global.getInstance().getLoginUsr() != null)
			Config.getInstance().loadUserConfig(Global.getInstance().getLoginUsr().getSessionId());
		return result == PopLoginController.LoginResult.SUCCESS && Global.getInstance().getLoginUsr() != null;
	}

	/**
	 * Stores the stage for bringToFront and adds the icon only when the resource exists. It builds
	 * the scene from FXML at 1280x800 with the stylesheet, then runs afterInit before the stage is
	 * shown.
	 */
	static MViewMainController showMainWindow(Stage stg) {
		mainStage = stg;
		URL icon = MViewMain.class.getResource("/ico/Pregnant_Icon_64.png");
		if(icon != null)
			stg.getIcons().add(new Image(icon.toExternalForm()));
		MViewMainController ctr = (MViewMainController) MyFxSceneController.create(
				MViewMain.class.getResource("/vw/MViewMain.fxml"), stg, 1280, 800,
				MViewMain.class.getResource("/aqua_black.css"), true);
		ctr.afterInit();
		stg.show();
		log.info("[Startup] 메인 윈도우: {}", stg.getTitle());
		return ctr;
	}
}
