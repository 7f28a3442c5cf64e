package elbelor.util.ui;

import java.net.URL;

import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.fx.MyFxSceneController;
import elbelor.login.LoginTaskPluginLocal;
import elbelor.login.LoginTaskPluginServer;
import elbelor.login.PopLoginController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 공통 로그인 다이얼로그 팩토리<br>
 * - PopLogin.fxml을 로드하고 표준 설정을 적용하여 Stage + Controller 쌍을 반환
 * - 이벤트 핸들링/결과 반환은 하지 않음 (호출측에서 담당)
 * <pre>{@code
 * var result = LoginDialogFactory.create(ownerStage, "MP VIEW", getClass());
 * result.stage().showAndWait();
 * }</pre>
 *
 */
public class LoginDialogFactory {

    /** 로깅을 위한 SLF4J Logger */
    private static final Logger log = LoggerFactory.getLogger(LoginDialogFactory.class);

    /** 로그인 다이얼로그 아이콘 경로 */
    private static final String ICON_PATH = "/ico/Pregnant_Icon_64.png";

    /** 로그인 다이얼로그 CSS 경로 */
    private static final String LOGIN_CSS_PATH = "/login.css";

    /** 로그인 다이얼로그 FXML 경로 */
    private static final String LOGIN_FXML_PATH = "/vw/PopLogin.fxml";

    /**
     * 로그인 다이얼로그 생성 결과 DTO
     *
     * @param stage 설정이 적용된 Stage
     * @param controller afterInit 호출 완료된 PopLoginController
     */
    public record LoginDialogResult(
        Stage stage,
        PopLoginController controller
    ) {}

    /**
     * 로그인 다이얼로그 Stage + Controller 쌍을 생성합니다.
     *
     * <ul>
     *   <li>장식 없는 APPLICATION_MODAL Stage, 크기조절 불가</li>
     *   <li>FXML + CSS 로드</li>
     *   <li>NO_SERVER 기능이 있으면 LoginTaskPluginLocal, 아니면 LoginTaskPluginServer</li>
     *   <li>타이틀 설정: pluginTitleText 사용</li>
     *   <li>draggable Parent 모드</li>
     *   <li>useResizeTracker=false (다이얼로그)</li>
     *   <li>afterInit() 내부 호출 — Stage.showAndWait() 전에 Controller 준비 완료 보장</li>
     * </ul>
     *
     * @param owner 소유자 스테이지 (null 가능)
     * @param pluginTitleText Plugin 타이틀 텍스트
     * @param resourceContext 리소스 조회용 Class (보통 다이얼로그를 열은 객체의 class)
     * @return LoginDialogResult (stage, controller)
     */
    public static LoginDialogResult create(Stage owner, String pluginTitleText, Class<?> resourceContext) {
        // Stage 생성 및 설정
        Stage popLoginStg = new Stage(StageStyle.UNDECORATED);
        // A null owner leaves the dialog unowned. Owner and modality must both be set before the
        // stage is first shown.
        popLoginStg.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is open.
        popLoginStg.initModality(Modality.APPLICATION_MODAL);
        popLoginStg.setResizable(false);
        
        // 아이콘 설정
        URL iconUrl = resourceContext.getResource(ICON_PATH);
        // A missing icon only logs a warning; the dialog is still built.
        if (iconUrl != null) {
            popLoginStg.getIcons().add(new Image(iconUrl.toExternalForm()));
        } else {
            log.warn("[Login] 로그인 다이얼로그 아이콘 리소스를 찾을 수 없음: {}", ICON_PATH);
        }
        popLoginStg.setTitle(Config.getInstance().getProductName());
        
        // FXML + CSS 로드
        URL dlgCssUrl = resourceContext.getResource(LOGIN_CSS_PATH);
        URL popLoginFxml = resourceContext.getResource(LOGIN_FXML_PATH);
        PopLoginController popLoginCtr = (PopLoginController) MyFxSceneController.create(
            popLoginFxml, popLoginStg, 0, 0, dlgCssUrl, false);
        
        // 서버 없는 모드면 로컬 로그인, 아니면 서버 로그인
        if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) {
            // NO_SERVER selects the local task; every other app mode uses the server task. The
            // task and the title are both set before afterInit() runs.
            popLoginCtr.setLoginTask(new LoginTaskPluginLocal());
        } else {
            popLoginCtr.setLoginTask(new LoginTaskPluginServer());
        }
        // 타이틀 설정
        popLoginCtr.setTitle(pluginTitleText);
        
        // Controller 초기화 마무리
        popLoginCtr.afterInit();
        
        // 드래그로 다이얼로그 이동
        Parent popLoginPrt = popLoginCtr.getRoot();
        // Each press installs a fresh drag handler that replaces the previous one, so handlers
        // never pile up. The handler keeps the press offset inside the scene.
        popLoginPrt.setOnMousePressed(pressEvent -> {
            popLoginPrt.setOnMouseDragged(dragEvent -> {
                // Stage origin equals the screen point minus that offset. Pressing at scene (50,
                // 10) and dragging to screen (700, 300) puts the stage at (650, 290). This works
                // because an undecorated stage has no frame between stage and scene origin.
                popLoginStg.setX(dragEvent.getScreenX() - pressEvent.getSceneX());
                popLoginStg.setY(dragEvent.getScreenY() - pressEvent.getSceneY());
            });
        });
        
        // resize tracker 사용 안 함
        popLoginCtr.setUseResizeTracker(false);
        
        // The stage is returned unshown; the caller shows it.
        return new LoginDialogResult(popLoginStg, popLoginCtr);
    }

    /**
     * 유틸리티 클래스 — 생성자 금지
     */
    private LoginDialogFactory() {
        // 인스턴스화 금지
    }
}
