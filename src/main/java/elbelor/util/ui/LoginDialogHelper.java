package elbelor.util.ui;

import java.net.URL;
import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import elbelor.cmn.Global;
import elbelor.fx.MyFxSceneController;
import elbelor.login.LoginTask;
import elbelor.login.PopLoginController;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 로그인 다이얼로그 헬퍼 클래스.
 * 로그인 창을 생성하고 표시하는 공통 로직을 제공합니다.
 * 
 * 사용법:
 * <ul>
 *   <li>표시 후 결과 대기: Optional&lt;UserModel&gt; result = LoginDialogHelper.showLoginDialog(stage, null, loginTask)</li>
 *   <li>컨트롤러만 생성: PopLoginController controller = LoginDialogHelper.createLoginDialog(null, null, loginTask)</li>
 * </ul>
 * 
 * 이 클래스는 static 메서드만 제공합니다.
 * </pre>
 */
public class LoginDialogHelper {
	
	private static final Logger log = LoggerFactory.getLogger(LoginDialogHelper.class);
	
	/** 로그인 FXML 리소스 경로 */
	private static final String LOGIN_FXML_PATH = "/vw/PopLogin.fxml";
	
	/** 로그인 CSS 리소스 경로 */
	private static final String LOGIN_CSS_PATH = "/login.css";
	
	/** 애플리케이션 아이콘 리소스 경로 */
	private static final String APP_ICON_PATH = "/ico/Pregnant_Icon_64.png";

	/**
	 * JavaFX 로그인 다이얼로그 표시
	 * 
	 * 로그인 창을 생성하고 사용자 입력을 받은 후, 로그인 결과를 반환합니다.
	 * 로그인 성공 시 UserModel을 반환하고, 실패 시 Optional.empty()를 반환합니다.
	 * 이 메서드는 사용자가 창을 닫을 때까지 대기합니다.
	 * 
	 * @param owner     부모 Stage (null 가능, null이면 독립 창으로 표시)
	 * @param title     다이얼로그 제목 (null이면 기본 제목 "MP VIEW Login" 사용)
	 * @param loginTask 로그인 처리 작업 (null이면 외부에서 controller.setLoginTask()로 설정 필요)
	 * @return 로그인 성공 시 Optional에 UserModel 포함, 실패나 오류 시 Optional.empty()
	 */
	public static Optional<UserModel> showLoginDialog(Stage owner, String title, LoginTask loginTask) {
		// 제목이 없으면 기본 제목 사용
		if (title == null || title.isBlank()) {
			// A blank title such as "  " also gets the default.
			title = "MP VIEW Login";
		}

		// Stage creation and showAndWait must run on the JavaFX application thread, or JavaFX
		// throws and the result is empty.
		try {
			// 새로운 Stage 생성하여 다이얼로그 창 구성
			Stage loginStage = new Stage();
			loginStage.setTitle(title);
			// 부모 창 설정
			if (owner != null) {
				// JavaFX only accepts an owner before the stage is first shown, so this must stay
				// ahead of showAndWait.
				loginStage.initOwner(owner);
			}
			
			// 애플리케이션 아이콘 설정
			URL iconUrl = LoginDialogHelper.class.getResource(APP_ICON_PATH);
			if (iconUrl != null) {
				loginStage.getIcons().add(new Image(iconUrl.toExternalForm()));
			} else {
				log.warn("[UI] 아이콘 리소스를 찾을 수 없습니다: {}", APP_ICON_PATH);
			}

			// FXML 및 CSS 리소스 로드
			URL fxmlUrl = LoginDialogHelper.class.getResource(LOGIN_FXML_PATH);
			// A missing stylesheet does not stop the dialog; the null URL is passed on as is, and
			// only a missing FXML aborts.
			URL cssUrl = LoginDialogHelper.class.getResource(LOGIN_CSS_PATH);
			if (fxmlUrl == null) {
				log.error("[Login] 로그인 FXML을 찾을 수 없습니다: {}", LOGIN_FXML_PATH);
				return Optional.empty();
			}

			// 로그인 컨트롤러 생성 및 Scene 설정
			PopLoginController controller = (PopLoginController) MyFxSceneController.create(
					fxmlUrl, loginStage, 0, 0, cssUrl, false);
			// The cast above throws if the FXML declares another controller type; the catch below
			// then turns that into an empty result.
			if (controller == null) {
				log.error("[Login] PopLoginController 생성 실패");
				return Optional.empty();
			}

			// 로그인 작업 콜백 설정
			if (loginTask != null) {
				controller.setLoginTask(loginTask);
			} else {
				log.warn("[Login] LoginTask가 제공되지 않았습니다. 호출자가 setLoginTask()를 수동으로 호출해야 합니다.");
			}

			// 닫기 버튼 이벤트 핸들러 등록 (다이얼로그를 닫음)
			if (controller.getRoot() != null) {
				// The close handler is attached only if the root holds a Button with id closeBtn;
				// otherwise the window can close only through its own frame.
				Object closeBtnObj = controller.getRoot().lookup("#closeBtn");
				if (closeBtnObj instanceof Button) {
					Button closeBtn = (Button) closeBtnObj;
					closeBtn.setOnAction(e -> loginStage.close());
				}
			}

			// 초기화 완료 콜백 호출 (필요한 초기화 작업 수행)
			controller.afterInit();
			// 다이얼로그 표시 (사용자가 창을 닫을 때까지 대기)
			loginStage.showAndWait();

			// 로그인 결과 확인 및 반환
			if (controller.getLoginResult() == PopLoginController.LoginResult.SUCCESS) {
				// 로그인 성공 시 전역 변수에서 사용자 정보 가져오기
				UserModel user = Global.getInstance().getLoginUsr();
				log.info("[Login] 로그인 성공: {}", controller.getLoginID());
				// A SUCCESS result with no user set in Global also gives an empty Optional, the
				// same as a failed login.
				return Optional.ofNullable(user);
			} else {
				// 로그인 실패 또는 취소 시 빈 Optional 반환
				log.info("[Login] 로그인 취소 또는 실패");
				return Optional.empty();
			}
		} catch (Exception e) {
			// Missing resources, a failed cast and off-thread use all end here, so callers cannot
			// tell an error from a cancelled login.
			log.error("[Login] 로그인 다이얼로그 표시 중 오류 발생", e);
			return Optional.empty();
		}
	}

	/**
	 * JavaFX 로그인 다이얼로그 표시
	 * 
	 * loginTask를 직접 제공하지 않는 경우를 위한 오버로드 메서드입니다.
	 * 외부에서 controller.setLoginTask()를 통해 loginTask를 설정해야 합니다.
	 * 
	 * @param owner 부모 Stage (null 가능)
	 * @param title 다이얼로그 제목 (null이면 기본 제목 사용)
	 * @return 로그인 성공 시 Optional에 UserModel 포함, 실패나 오류 시 Optional.empty()
	 */
	public static Optional<UserModel> showLoginDialog(Stage owner, String title) {
		return showLoginDialog(owner, title, null);
	}

	/**
	 * JavaFX 로그인 다이얼로그 표시 (최소 버전)
	 * 
	 * 부모 창만 지정하고 기본 제목을 사용하는 가장 간단한 버전입니다.
	 * loginTask는 외부에서 controller.setLoginTask()를 통해 설정해야 합니다.
	 * 
	 * @param owner 부모 Stage (null 가능)
	 * @return 로그인 성공 시 Optional에 UserModel 포함, 실패나 오류 시 Optional.empty()
	 */
	public static Optional<UserModel> showLoginDialog(Stage owner) {
		return showLoginDialog(owner, null, null);
	}

	/**
	 * 로그인 다이얼로그 컨트롤러 생성과 설정
	 * 
	 * 로그인 창을 생성하고 컨트롤러를 반환합니다. 창은 표시하지 않습니다.
	 * Stage를 생성하므로 FX 스레드에서 호출해야 합니다.
	 * 
	 * @param owner     부모 Stage (null 가능)
	 * @param title     다이얼로그 제목 (null이면 기본 제목 사용)
	 * @param loginTask 로그인 처리 작업 (null이면 외부에서 controller.setLoginTask()로 설정 필요)
	 * @return 생성된 컨트롤러 (실패 시 null)
	 */
	public static PopLoginController createLoginDialog(Stage owner, String title, LoginTask loginTask) {
		if (title == null || title.isBlank()) {
			title = "MP VIEW Login";
		}

		try {
			// 새로운 Stage 생성하여 다이얼로그 창 구성
			Stage loginStage = new Stage();
			loginStage.setTitle(title);
			// 부모 창 설정
			if (owner != null) {
				loginStage.initOwner(owner);
			}
			
			// 애플리케이션 아이콘 설정
			URL iconUrl = LoginDialogHelper.class.getResource(APP_ICON_PATH);
			if (iconUrl != null) {
				// A missing icon is skipped here without a warning.
				loginStage.getIcons().add(new Image(iconUrl.toExternalForm()));
			}

			// FXML 및 CSS 리소스 로드
			URL fxmlUrl = LoginDialogHelper.class.getResource(LOGIN_FXML_PATH);
			URL cssUrl = LoginDialogHelper.class.getResource(LOGIN_CSS_PATH);
			if (fxmlUrl == null) {
				log.error("[Login] 로그인 FXML을 찾을 수 없습니다: {}", LOGIN_FXML_PATH);
				// This variant reports every failure as null rather than as an empty Optional.
				return null;
			}

			// 로그인 컨트롤러 생성 및 Scene 설정
			PopLoginController controller = (PopLoginController) MyFxSceneController.create(
					fxmlUrl, loginStage, 0, 0, cssUrl, false);
			// Unlike showLoginDialog, this path wires no close button and does not call afterInit.
			if (controller == null) {
				log.error("[Login] PopLoginController 생성 실패");
				return null;
			}

			// 로그인 작업 콜백 설정
			if (loginTask != null) {
				controller.setLoginTask(loginTask);
			}

			// 컨트롤러 반환하지만 창은 표시하지 않음 (호출자가 표시해야 함)
			return controller;
		} catch (Exception e) {
			log.error("[Login] 로그인 다이얼로그 생성 중 오류 발생", e);
			return null;
		}
	}
}
