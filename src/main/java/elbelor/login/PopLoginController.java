package elbelor.login;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import elbelor.async.AsyncTaskManager;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.etc.AES128Util;
import elbelor.etc.Pair;
import elbelor.fx.IconTheme;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.fx.UserAlertHelper;
import elbelor.mod.UserModel;
import elbelor.net.SystemMessageClient;
import elbelor.util.ModernizerExecutableResolver;
import elbelor.util.ui.JavaFXUtil;

/**
 * 로그인 다이얼로그 컨트롤러
 *
 * 주요 기능:
 * - 사용자 ID/비밀번호 입력
 * - 5개 언어 지원 (ComboBox 실시간 전환)
 * - 마지막 로그인 정보 복원 (AES128 복호화)
 * - 비밀번호 변경 다이얼로그 표시
 * - 로그인 실패 카운터 및 대기 시간 처리
 * - 사전인증 동의 배너 표시
 *
 * 언어 전환 메커니즘:
 * - ComboBox에서 언어 선택 시 onLanguageChanged() 호출
 * - I18nUtil.setLocale() 호출 후 현재 화면 텍스트 즉시 업데이트
 * - 설정 파일(Config)에 언어 코드 저장
 *
 * 리소스:
 * - /dialogbox.css: 대화상자 스타일시트
 */
public class PopLoginController extends MyFxSceneController {

    /** 로그인 실패 허용 횟수 및 초과 시 대기 시간(초) **/
    final int LIMIT_FAIL_PASSWORD = 3;
    final int WAITTIME_FAIL_PASSWORD = 30;
    static final String CHECK_DONE_FILE = "checkupdate.done";
    /** 업데이트 확인(Check_Update) 대기 상한 */
    private static final long CHECK_UPDATE_WAIT_MS = 20000;
    /** 완료 표식(CHECK_DONE_FILE) 폴링 주기 */
    private static final long CHECK_DONE_POLL_MS = 200;

    /** afterInit() 완료 여부 */
    private volatile boolean dialogReady = false;

    /** 사전인증 동의 배너가 이미 처리되었는지 (1회만 표시) */
    private volatile boolean preAuthBannerHandled = false;

    @FXML
    AnchorPane fxMainPane;
    @FXML
    Label fxlbVersion;
    @FXML
    ProgressBar fxPrgs1;

    @FXML
    Label lbMView;
    @FXML
    Label lbMViewLogin;
    @FXML
    Label lbWelcome;
    @FXML
    Label lbCopyRight;
    @FXML
    Label fxServerConfigWarning;
    @FXML
    Label fxlbDeviceTypeNotice;

    @FXML
    Button fxCfgBtn;
    @FXML
    Button fxUpdateBtn;
    @FXML
    Button fxLoginBtn;
    @FXML
    TextField fxIdTf;
    @FXML
    PasswordField fxPwPwf;
    @FXML
    Label fxlbMsg;

    @FXML
    ComboBox<String> cbLanguage;

     LoginTask loginTask = null;
    Thread clearMsgThread = null;
    /**
     * This field is volatile because it is written on the JavaFX thread and may be read by the
     * thread running the login task. It stays CANCELLED unless someone sets another value.
     */
    private volatile LoginResult loginResult = LoginResult.CANCELLED;
    PopChangePassword popChangePwCtr = null;
    Stage popChangePwStg = new Stage();
    /**
     * This is read and written only inside runLater and Timeline handlers, so only on the JavaFX
     * thread.
     */
    private int timeWait = 0;

    /**
     * This count is shared by every login dialog instance. isAnyLoginDialogShowing() is true while
     * at least one of them is shown.
     */
    private static final AtomicInteger SHOWING_LOGIN_DIALOGS = new AtomicInteger();
    private boolean countedAsShowing = false;
    private boolean showingCounterInstalled = false;

    /**
     * 로그인 다이얼로그 초기화
     *
     * FXML 로드 직후 호출되어 다음을 수행합니다:
     * 1. 대화상자 크기 및 배경 설정
     * 2. 폰트 설정 (버전 14pt, 메시지 12pt Arial)
     * 3. 아이콘 설정 (설정 버튼, 업데이트 버튼)
     * 4. 설정 파일에서 마지막 로그인 정보 복원 (암호화 해제)
     *
     * 비고:
     * - 설정 파일 읽기 실패 시 로그인 정보 없이 계속 진행
     *
     * @param location FXML 위치 (미사용)
     * @param resources ResourceBundle
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 1. 초기 UI 텍스트 설정 (I18n 사용)
        initializeUITexts();

        // 1-1. NO_SERVER 모드일 때 타이틀에 (local) 태그 추가
        if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) {
            // This must come after initializeUITexts(), which overwrites the title text.
            lbMViewLogin.setText(lbMViewLogin.getText() + " (local)");
        }

        // 2. 대화상자 크기 및 배경 설정
        fxMainPane.setPrefSize(600, 400);

        fxMainPane.setStyle(
            "-fx-background-image: url('/img/mview_logon600.png');\n" +
            "-fx-background-size: cover;\n" +
            "-fx-background-position: center;\n" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0.18, 0, 6);\n");

        // 3. 폰트 설정
        Font fontVersion = new Font("Arial", 14);
        fxlbVersion.setFont(fontVersion);
        Font fontMessage = new Font("Arial", 12);
        fxlbMsg.setFont(fontMessage);
        fxlbMsg.setText("");

        fxPwPwf.setSkin(new MyFxVisiblePasswordFieldSkin(fxPwPwf, true));

        // 4. 설정 버튼 아이콘 설정
        ImageView iv = new ImageView(getClass().getResource("/ico/config_16.png").toString());
        iv.setPreserveRatio(false);
        iv.setPickOnBounds(true);
        IconTheme.applyGlyph(iv, IconTheme.LegacyGlyph.INVERT);
        fxCfgBtn.setText("");
        fxCfgBtn.setTooltip(new Tooltip("Config server setting"));
        fxCfgBtn.setGraphic(iv);
        fxCfgBtn.setMnemonicParsing(false);

        ImageView ivUpdate = new ImageView(getClass().getResource("/ico/new_update_20.png").toString());
        ivUpdate.setPreserveRatio(true);
        ivUpdate.setPickOnBounds(true);

        fxUpdateBtn.setText("");
        fxUpdateBtn.setTooltip(new Tooltip("Config server setting"));
        fxUpdateBtn.setGraphic(ivUpdate);
        fxUpdateBtn.setMnemonicParsing(false);

        // Both buttons start hidden. Only the update check can reveal the update button.
        fxCfgBtn.setVisible(false);
        fxCfgBtn.setOnAction(event -> onConfigServer());

        fxUpdateBtn.setVisible(false);
        fxUpdateBtn.setOnAction(event -> onLaunchModernizer());

        // 5. 로그인 버튼 이벤트 핸들러 (afterInit() 완료 전까지 비활성)
        fxLoginBtn.setOnAction(event -> onLogin());
        // Login stays disabled until afterInit() has built the change-password dialog, which the
        // login flow may open.
        fxLoginBtn.setDisable(true);

        // 6. 새로운 프로그램 업데이트 여부 확인 — JavaFX 스레드를 막지 않도록 별도 스레드로 처리합니다.
        Config cfg = Config.getInstance();

        // The update check can block for 20 s plus polling, so it runs off the JavaFX thread.
        // initialize() returns without waiting for it.
        CompletableFuture.runAsync(this::checkNewUpdateAvailable);

        fxlbVersion.setText(cfg.getVersion());
        String versioninfo = String.format("%s (%s) / %s",
                cfg.getVersion(),cfg.getVersionPatch(),cfg.getBuildDate());
        fxlbVersion.setTooltip(new Tooltip(versioninfo));

        // 7. 마지막 로그인 정보 복원 (설정 파일)
        String lastLoginUsr = cfg.getString("common/login/lastuser", "");
        String lastLoginPwd = "";
        try {
            Global global = Global.getInstance();
            AES128Util cryptUtil = new AES128Util(global.getAesIvKey());
            // If decryption throws, the password field stays empty and the dialog continues with
            // only the saved user ID.
            lastLoginPwd = cryptUtil.aesDecode(cfg.getString("common/login/lastpassword", ""));
        } catch (Exception e) {
            log.error("[Login] 로그인 초기화 실패: {}", e.getMessage(), e);
        }

        if (lastLoginUsr != null) {
            fxIdTf.setText(lastLoginUsr);
        }

        if (lastLoginPwd != null) {
            fxPwPwf.setText(lastLoginPwd);
        }

        initLanguageComboBox();
    }

    /**
     * 언어 ComboBox 초기화 및 이벤트 핸들러 설정
     *
     * 동작:
     * 1. 5개 언어 옵션을 ComboBox에 등록 (KO/EN/ZH/JA/DE)
     * 2. Config에서 마지막 선택 언어 조회 및 현재 값 설정
     * 3. ComboBox 선택 변경 시 onLanguageChanged()를 호출하도록 이벤트 핸들러 등록
     */
    private void initLanguageComboBox() {
        if (cbLanguage == null) {
            log.warn("[UI] cbLanguage ComboBox FXML 로드 실패");
            return;
        }

        // 5개 언어 옵션 추가
        cbLanguage.getItems().addAll(
                "한국어",           // Korean
                "English",          // English (기본)
                "中文 (简体)",      // Chinese Simplified
                "日本語",           // Japanese
                "Deutsch"           // German
        );

        // 마지막 선택 언어 로드 및 설정
        String currentLang = Config.getInstance().getString("app/language", "en");
        cbLanguage.setValue(langCodeToDisplay(currentLang));

        // The handler is registered only after setValue, so restoring the saved language does not
        // fire onLanguageChanged or write to the config.
        cbLanguage.setOnAction(event -> onLanguageChanged());
    }

    /**
     * 언어 코드를 ComboBox 표시명(현지화된 언어명)으로 변환
     *
     * 역함수: displayToLangCode()와 대칭
     *
     * @param langCode ISO 639-1 언어 코드 (예: "ko", "en", "zh")
     * @return ComboBox 표시명 (예: "한국어", "English", "中文 (简体)")
     */
    private String langCodeToDisplay(String langCode) {
        if (langCode == null) return "English";
        // Unknown codes fall back to English, which matches the default of displayToLangCode.
        // Codes and names round-trip for the five supported languages only.
        return switch (langCode) {
            case "ko" -> "한국어";
            case "zh" -> "中文 (简体)";
            case "ja" -> "日本語";
            case "de" -> "Deutsch";
            default -> "English";
        };
    }

    /**
     * ComboBox 표시명을 ISO 639-1 언어 코드로 변환
     *
     * 역함수: langCodeToDisplay()와 대칭
     * 용도: 설정 파일 저장 및 I18nUtil.setLocale() 호출
     *
     * @param displayName ComboBox에서 선택된 표시명
     * @return ISO 639-1 언어 코드 (예: "ko", "en", "zh")
     */
    private String displayToLangCode(String displayName) {
        if (displayName == null) return "en";
        return switch (displayName) {
            case "한국어" -> "ko";
            case "中文 (简体)" -> "zh";
            case "日本語" -> "ja";
            case "Deutsch" -> "de";
            default -> "en";
        };
    }

    /**
     * 언어 코드를 Locale 객체로 변환
     *
     * 용도: I18nUtil.setLocale() 호출 시 필요한 Locale 객체 생성
     *
     * @param langCode ISO 639-1 언어 코드
     * @return Java Locale 객체
     */
    private Locale langCodeToLocale(String langCode) {
        if (langCode == null) return Locale.ENGLISH;
        return switch (langCode) {
            case "ko" -> Locale.KOREAN;
            case "zh" -> Locale.SIMPLIFIED_CHINESE; // CHINESE가 아닌 SIMPLIFIED_CHINESE 사용
            case "ja" -> Locale.JAPANESE;
            case "de" -> Locale.GERMAN;
            default -> Locale.ENGLISH;
        };
    }

    /**
     * 언어 ComboBox 변경 이벤트 핸들러
     *
     * 실시간 언어 전환 메커니즘:
     * 1. ComboBox에서 새로운 언어 선택 (변경 없으면 무시)
     * 2. 해당 언어 코드로 Config 언어 설정 업데이트
     * 3. I18nUtil.setLocale() 호출로 새 언어 적용
     * 4. refreshUITexts()로 현재 화면의 UI 텍스트 즉시 업데이트
     */
    private void onLanguageChanged() {
        String selectedLang = cbLanguage.getValue();
        String langCode = displayToLangCode(selectedLang);
        String currentLang = Config.getInstance().getString("app/language", "en");

        // 변경 없으면 무시
        if (langCode.equals(currentLang)) {
            return;
        }

        // 선택된 언어 저장
        Config.getInstance().setString("app/language", langCode);

        // I18n 업데이트
        Locale newLocale = langCodeToLocale(langCode);
        I18nUtil.setLocale(newLocale);

        // UI 텍스트 업데이트
        refreshUITexts();

        log.info("[UI] 언어 변경: {} -> {}", currentLang, langCode);
    }

    /**
     * 초기 UI 텍스트 설정 (I18n 지원)
     *
     * 다음 UI 요소의 텍스트를 i18n으로 설정합니다:
     * - 로그인 다이얼로그 제목
     * - 로그인/업데이트 버튼
     * - 아이디/비밀번호 필드 placeholder
     * - 저작권 정보
     * - Welcome 메시지
     * - 제품명
     * - 배포 타입 안내
     * - 메시지 라벨
     *
     * 호출되는 곳:
     * - initialize() 메서드 (FXML 로드 직후)
     *
     * 관련 메서드:
     * - refreshUITexts(): 언어 변경 시 이 메서드와 유사한 작업 수행
     */
    private void initializeUITexts() {
        // 로그인 다이얼로그 제목
        lbMViewLogin.setText(I18nUtil.get("login.title"));

        // 버튼
        fxLoginBtn.setText(I18nUtil.get("login.button"));

        // 아이디 필드 placeholder
        fxIdTf.setPromptText(I18nUtil.get("login.userId"));

        // 비밀번호 필드 placeholder
        fxPwPwf.setPromptText(I18nUtil.get("login.password"));

        // 업데이트 버튼 텍스트
        fxUpdateBtn.setText(I18nUtil.get("login.update"));

        // 저작권 정보
        lbCopyRight.setText(I18nUtil.get("about.copyright"));

        // Welcome 메시지
        if (lbWelcome != null) {
            lbWelcome.setText(I18nUtil.get("login.welcome"));
        }

        // 제목 라벨
        if (lbMView != null) {
            lbMView.setText(Config.getInstance().getProductName());
        }

        // 배포 타입 안내
        if (fxlbDeviceTypeNotice != null) {
            fxlbDeviceTypeNotice.setText(I18nUtil.get("login.deviceTypeNotice"));
        }

        // 메시지 라벨
        fxlbMsg.setText(I18nUtil.get("login.message"));
    }

    /**
     * UI 텍스트 리프레시 (언어 변경 시 호출)
     *
     * I18nUtil.setLocale()로 언어가 변경된 후,
     * onLanguageChanged() 메서드에서 호출되어 현재 화면의 UI 텍스트를 새 언어로 업데이트합니다.
     *
     * 업데이트 순서:
     * 1. initializeUITexts()와 동일한 요소들 업데이트 (버튼, 필드, 라벨)
     * 2. NO_SERVER 모드 체크 및 조건부 처리 (초기화 시와 동일)
     * 3. 서버 설정 경고 메시지 업데이트 (표시 중일 때만)
     */
    private void refreshUITexts() {
        // UI 텍스트 재설정
        lbMViewLogin.setText(I18nUtil.get("login.title"));
        fxLoginBtn.setText(I18nUtil.get("login.button"));
        fxIdTf.setPromptText(I18nUtil.get("login.userId"));
        fxPwPwf.setPromptText(I18nUtil.get("login.password"));
        fxUpdateBtn.setText(I18nUtil.get("login.update"));
        lbCopyRight.setText(I18nUtil.get("about.copyright"));

        if (fxlbDeviceTypeNotice != null) {
            fxlbDeviceTypeNotice.setText(I18nUtil.get("login.deviceTypeNotice"));
        }

        if (lbWelcome != null) {
            lbWelcome.setText(I18nUtil.get("login.welcome"));
        }

        // 제목 라벨 (productName은 언어와 무관)
        if (lbMView != null) {
            lbMView.setText(Config.getInstance().getProductName());
        }

        // NO_SERVER 모드일 때 타이틀에 (local) 태그 유지
        if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) {
            // The title was reset from the bundle a few lines above, so the tag is appended
            // exactly once per refresh. If this step ran before the reset, the tag would be lost.
            lbMViewLogin.setText(lbMViewLogin.getText() + " (local)");
        }

        // 서버 설정 경고 업데이트 (현재 표시 상태인 경우만)
        if (fxServerConfigWarning != null && fxServerConfigWarning.isVisible()) {
            // The warning text is refreshed only while the label is visible. A hidden warning gets
            // its text when afterInit makes it visible.
            fxServerConfigWarning.setText(I18nUtil.get("login.serverConfigWarning"));
        }
    }

    public static boolean isAnyLoginDialogShowing() {
        return SHOWING_LOGIN_DIALOGS.get() > 0;
    }

    private void installShowingCounter() {
        Stage dialogStage = getStage();

        // The guard flag is set only once a stage exists. A call made before the stage is
        // available can therefore install the handlers later, and it never installs them twice.
        if (showingCounterInstalled || dialogStage == null) {
            return;
        }

        showingCounterInstalled = true;
        dialogStage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
            // Each instance adds at most 1 to the shared count and removes only what it added.
            // This keeps the total from drifting on repeated show and hide events.
            if (!countedAsShowing) {
                countedAsShowing = true;
                SHOWING_LOGIN_DIALOGS.incrementAndGet();
            }
        });
        dialogStage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
            if (countedAsShowing) {
                countedAsShowing = false;
                SHOWING_LOGIN_DIALOGS.decrementAndGet();
            }
        });
    }

    @Override
    public void afterInit() {
        super.afterInit();
        installShowingCounter();
        URL dlgCssUrl = getClass().getResource("/dialogbox.css");

        // 비밀번호 변경 팝업 창 설정
        popChangePwStg = new Stage();
        popChangePwStg.setTitle(I18nUtil.get("password.title"));
        popChangePwStg.initOwner(stg);

        // 아이콘 설정
        URL url = getClass().getResource("/ico/Pregnant_Icon_64.png");
        if (url != null) {
            popChangePwStg.getIcons().add(new Image(url.toExternalForm()));
        } else {
            log.warn("[UI] 아이콘 리소스 없음: /ico/Pregnant_Icon_64.png");
        }

        // FXML 로드 및 자동 관리
        URL popChangePwFxml = getClass().getResource("/vw/PopChangePassword.fxml");
        // This replaces the Stage created at field initialization, and that earlier Stage is never
        // used.
        popChangePwCtr = (PopChangePassword) MyFxSceneController.create(popChangePwFxml, popChangePwStg,
                0, 0,
                dlgCssUrl, false);

        dialogReady = true;
        Platform.runLater(() -> {
            // Enabling is posted to the JavaFX thread because afterInit may be called from another
            // thread.
            fxLoginBtn.setDisable(false);
            log.debug("[Login] 로그인 다이얼로그 준비 완료");

            // 서버 Config 로드 실패 시 경고 레이블 표시
            if (fxServerConfigWarning != null && Config.getInstance().isServerConfigLoadFailed()) {
                fxServerConfigWarning.setText(I18nUtil.get("login.serverConfigWarning"));
                fxServerConfigWarning.setVisible(true);
                fxServerConfigWarning.setManaged(true);
                log.info("[Login] 서버 Config 로드 실패 — 경고 레이블 표시");
            }
        });

        // 사전인증 동의 배너를 백그라운드에서 조회하여 표시합니다 (로그인을 막지 않음).
        showPreAuthComplianceBanner();
    }

    @Override
    public void onShown(boolean bShow) {
        super.onShown(bShow);

        if (bShow) {
            log.debug("[Login] 로그인 다이얼로그 표시");
        }
    }


    /**
     * 사전인증 동의 시스템 메시지(배너)를 표시합니다.
     * 1회만 백그라운드로 배너를 조회해 유효한 배너가 있으면 JavaFX 스레드에서 모달로 표시합니다.
     * 조회 실패/무배너는 로그인을 막지 않으며, NO_SERVER 모드에서는 아무 동작도 하지 않습니다.
     */
    private void showPreAuthComplianceBanner() {
        if (preAuthBannerHandled) return;
        // The flag is set before the NO_SERVER check and before the fetch, so the banner is
        // requested at most once per instance even if the fetch fails.
        preAuthBannerHandled = true;

        if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) return;

        AsyncTaskManager.createDaemonThread(() -> {
            UserModel.SystemMessage banner = null;
            try {
                SystemMessageClient client =
                        new SystemMessageClient(Config.getInstance().server().getLoginReportUrl());
                banner = client.fetchComplianceBanner();
            } catch (Exception e) {
                log.warn("[Login] 동의 배너 조회 실패(무시, 로그인 계속): {}", e.getMessage());
            }
            // A failed fetch, a missing banner and an invalid banner all end here silently, and
            // login stays available.
            if (banner == null || !banner.isValid()) return;

            final UserModel.SystemMessage finalBanner = banner;
            Platform.runLater(() -> {
                try {
                    boolean agreed = UserAlertHelper.showBlockingSystemMessage(
                            finalBanner, getStage(), true);
                    if (agreed) {
                        // 수락 → 이 메시지 ack를 로그인 작업에 유예(pending)로 넘깁니다.
                        if (loginTask != null) {
                            loginTask.setPendingBannerAck(finalBanner.getId());
                        }
                    } else {
                        // 거부 → 결과를 CONSENT_DECLINED로 설정하고 로그인 창을 닫는다.
                        log.info("[Login] 동의 배너 거부 — 로그인 창 닫음(로그인 미진행; 종료/유지는 호출자 결정)");
                        // The result is set before the window closes, so code that reads
                        // getLoginResult() after close sees CONSENT_DECLINED rather than the
                        // default CANCELLED.
                        setLoginResult(LoginResult.CONSENT_DECLINED);
                        Stage s = getStage();
                        if (s != null) s.close();
                    }
                } catch (Exception e) {
                    // 배너 표시 실패 시에도 로그인은 계속되어야 함.
                    log.warn("[Login] 동의 배너 표시 실패(무시, 로그인 계속): {}", e.getMessage());
                }
            });
        }, "preauth-banner").start();
    }

    // 제목 라벨 텍스트를 설정한다 (null이면 빈 문자열)
    public void setTitle(String strTitle) {
        // A null title is shown as an empty label.
        if (strTitle == null) strTitle = "";

        lbMView.setText(strTitle);
    }

    public LoginTask getPrecheckTask() { return loginTask; }

    public void setLoginTask(LoginTask loginTask) {
        this.loginTask = loginTask;
        if (this.loginTask != null) {
            this.loginTask.setStage(getStage(), this);
        }
    }

    private void onLogin() {
        Window owner = fxMainPane.getScene() != null ? fxMainPane.getScene().getWindow() : null;
        // 아이디 검사
        if (fxIdTf.getText() == null || fxIdTf.getText().isBlank()) {
            showMessage(I18nUtil.get("error.required", I18nUtil.get("login.userId")));
            MyFxAlert.showErrBox(I18nUtil.get("error.required", I18nUtil.get("login.userId")), owner);
            fxIdTf.requestFocus();
            return;
        }
        // 비밀번호 검사
        if (fxPwPwf.getText() == null || fxPwPwf.getText().isEmpty()) {
            showMessage(I18nUtil.get("error.required", I18nUtil.get("login.password")));
            MyFxAlert.showErrBox(I18nUtil.get("error.required", I18nUtil.get("login.password")), owner);
            fxPwPwf.requestFocus();
            return;
        }

        // The button is disabled before the task starts, which prevents a second submission while
        // a login is in flight.
        fxLoginBtn.setDisable(true);
        onLogin_imp();
    }

    private void onLogin_imp() {
        if (loginTask == null) {
            log.error("[Login] 로그인 작업 미초기화");
            Window owner = fxMainPane.getScene() != null ? fxMainPane.getScene().getWindow() : null;
            MyFxAlert.showErrBox("Unable to perform login. Task instance is null", owner);
            return;
        }

        // The login runs on a daemon thread so the network work stays off the JavaFX thread.
        AsyncTaskManager.createDaemonThread(loginTask, "loginTask").start();
    }

    private void onConfigServer() { // 실제 대화상자 열기
        Stage popConfigServerStg = new Stage();
        popConfigServerStg.setTitle(I18nUtil.get("config.server.title"));

        URL url = getClass().getResource("/ico/Pregnant_Icon_64.png");
        if (url != null) {
            popConfigServerStg.getIcons().add(new Image(url.toExternalForm()));
        } else {
            log.warn("[UI] 아이콘 리소스 없음: /ico/Pregnant_Icon_64.png");
        }

        // FXML 로드 및 자동 관리
        URL dlgCssUrl = getClass().getResource("/dialogbox.css");
        URL popConfigServerFxml = getClass().getResource("/vw/PopConfigServer.fxml");
        MyFxSceneController.create(popConfigServerFxml, popConfigServerStg,
                0, 0,
                dlgCssUrl, false);

        popConfigServerStg.setResizable(false);
        fxCfgBtn.setDisable(true);

        JavaFXUtil.setupStageForCenteredDisplay(popConfigServerStg, getStage());

        // showAndWait blocks until the config dialog closes. It is normally no longer showing
        // here, so the button is re-enabled.
        popConfigServerStg.showAndWait();
        if (!popConfigServerStg.isShowing()){
            fxCfgBtn.setDisable(false);
        }
    }

    /**
     * 신규 업데이트 가능 여부 확인
     *
     * 동작:
     * 1. 현재 작업 디렉터리(user.dir)를 기준 경로로 사용
     * 2. 개발 환경(상위 디렉터리가 mViewSystems): 상위/build\\Release 경로 사용
     * 3. Modernizer 실행 파일 검색
     * 4. Modernizer 실행 (Check_Update 파라미터) 후 완료 표식 대기
     * 5. needupdate.flag 파일 존재 여부로 업데이트 필요 판단
     * 6. 업데이트 버튼 표시/숨김
    */
    private void checkNewUpdateAvailable(){
        // This method runs on a pool thread, so every change to the button is posted to the JavaFX
        // thread. The button is hidden first so that a stale visible state is not shown while the
        // check runs.
        Platform.runLater(() -> {
            fxUpdateBtn.setVisible(false);
        });

        Path currentPath = Paths.get(System.getProperty("user.dir"));
        Path parentPath = currentPath.getParent();

        if (parentPath != null && parentPath.endsWith("mViewSystems")) {
            currentPath = Paths.get(parentPath.toString(), "build\\\\Release");
        }

        // 업데이트 도구 실행 파일 경로 (없으면 null)
        String modernizer_path = ModernizerExecutableResolver.resolveExecutable(currentPath);

        // 완료 표식(CHECK_DONE_FILE)이 생기면 업데이트 확인 완료로 판정한다.
        try {
            if (modernizer_path != null) {
                Path doneFile = currentPath.resolve(CHECK_DONE_FILE);
                try {
                    // The previous run's marker is removed before the tool starts, so an old
                    // marker cannot be taken as completion of this run. If the delete fails, the
                    // check still goes ahead.
                    Files.deleteIfExists(doneFile); // 새로운 실행 전 이전 표식 제거
                } catch (IOException e) {
                    log.warn("[Startup] 업데이트 확인 완료 표식 삭제 실패: {}", e.getMessage());
                }

                long startMs = System.currentTimeMillis();
                ProcessBuilder pb = new ProcessBuilder(modernizer_path, "Check_Update");
                // The child writes to this process's console instead of to pipes nobody reads.
                // Unread pipes could fill up and stall the child until the timeout.
                pb = pb.inheritIO();
                Process process = pb.start();

                // 최대 CHECK_UPDATE_WAIT_MS 동안 대기하고, 초과하면 강제 종료한다.
                if (!process.waitFor(CHECK_UPDATE_WAIT_MS, TimeUnit.MILLISECONDS)) {
                    // 20000 ms is logged as 20 seconds.
                    log.warn("[Startup] 업데이트 확인 프로세스가 {}초 내 미종료 - 강제 종료", CHECK_UPDATE_WAIT_MS / 1000 );
                    process.destroyForcibly();
                }

                // Time already spent on the process is taken out of the shared 20 s budget. For
                // example, if the tool exits after 3000 ms, the done marker is polled for at most
                // 17000 ms more. If the process ran the full 20 s and was killed, remainMs is zero
                // or less, and the marker gets only a single existence check.
                long remainMs = CHECK_UPDATE_WAIT_MS - (System.currentTimeMillis() - startMs);

                if (waitForFile(doneFile, remainMs, CHECK_DONE_POLL_MS)) {
                    log.debug("[Startup] 업데이트 확인 완료 표식 확인({}ms)", System.currentTimeMillis() - startMs);
                } else {
                    log.info("[Startup] 업데이트 확인 완료 표식 없음({}초) - 현재 플래그로 판정", CHECK_UPDATE_WAIT_MS / 1000 );
                }
            } else {
                log.warn("[Startup] 업데이트 도구 파일 없음(mpview/mview_modernizer.exe·.tmp 모두 부재)");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored. The flag-file check below still runs afterwards.
            Thread.currentThread().interrupt();
            log.warn("[Startup] 업데이트 확인 대기 중단");
        } catch (Exception e) {
            log.warn("[Startup] 업데이트 확인 실패", e);
        }

        // The flag is read on every path, including a missing tool, a timeout, an interrupt or a
        // failed start. The button then reflects whatever flag file exists at this moment.
        File fileNeedUpdateFlag = new File(currentPath + "\\needupdate.flag");
        boolean bNeedUpdateFlag = fileNeedUpdateFlag.exists();

        Platform.runLater(() -> {
            fxUpdateBtn.setVisible(bNeedUpdateFlag);
        });
    }

    /**
     * 파일이 생길 때까지 폴링으로 대기한다.
     *
     * @param file       대기할 파일
     * @param timeoutMs  최대 대기 시간(ms)
     * @param pollMs     폴링 주기(ms)
     * @return 제한 시간 내 파일이 생기면 {@code true}, 타임아웃이면 {@code false}
     */
    static boolean waitForFile(Path file, long timeoutMs, long pollMs) throws InterruptedException {
        // A negative timeout is clamped to 0, so the deadline is never in the past before the
        // first check. The file is still tested once before giving up.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        while (!Files.exists(file)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return false;
            // The last sleep is shortened to the time left, so the wait never runs past the
            // deadline. With 17000 ms left and a 200 ms poll there are at most about 85 checks.
            Thread.sleep(Math.min(pollMs, left));
        }
        return true;
    }

    /**
     * 사용자 업데이트 버튼 액션: 업데이트 도구(Modernizer)를 별도 프로세스로 실행
     */
    private void onLaunchModernizer(){
            log.debug("[Startup] 업데이트 도구 실행");
        Path currentPath = Paths.get(System.getProperty("user.dir"));
        Path parentPath = currentPath.getParent();

        if (parentPath != null && parentPath.endsWith("mViewSystems")) {
            currentPath = Paths.get(parentPath.toString(), "build\\\\Release");
        }

        String modernizer_path = ModernizerExecutableResolver.resolveExecutable(currentPath);

            if (modernizer_path == null) {
                log.warn("[Startup] 업데이트 도구 파일 없음(mpview/mview_modernizer.exe·.tmp 모두 부재)");
        } else {
            try {
                ProcessBuilder pb = new ProcessBuilder(modernizer_path);
                pb = pb.inheritIO();
                pb.start();
                    log.info("[Startup] 업데이트 도구 실행 성공: {}", modernizer_path);
            } catch (Exception e) {
                    log.error("[Startup] 업데이트 도구 실행 실패", e);
            }
        }
    }

    protected void showMessage(String strMsg) {
        if (clearMsgThread != null && clearMsgThread.isAlive()){
            // An older clear timer is interrupted so it cannot wipe a newer message early. An
            // interrupted timer exits without clearing.
            clearMsgThread.interrupt();
        }

        Platform.runLater(() -> {
            log.debug("[UI] 메시지 설정: {}", strMsg);
            fxlbMsg.setText(strMsg);
        });

        clearMsgThread = new Thread(()->{
            try {
                Thread.sleep(5000);
                Platform.runLater(() -> {
                    log.debug("[UI] 메시지 제거: {}", fxlbMsg.getText());
                    fxlbMsg.setText("");
                });
            } catch (InterruptedException e) {}
        }, "LoginDialog-ClearMessage"); // 5초 후 메시지를 지우는 스레드
        // This is a non-daemon thread, so a pending clear keeps the JVM running for up to 5 s
        // after other threads finish.
        clearMsgThread.setDaemon(false);
        clearMsgThread.start();
    }

    // 비밀번호 변경 다이얼로그를 FX 스레드에서 표시하고 결과를 반환한다
    public Pair<Boolean, String> ChangePassword() {
        // FX 스레드에서 다이얼로그 표시
        Boolean result = JavaFXUtil.callAndWaitOnFXThread(
                () -> {
                    // afterInit() is run again before every showing, so the dialog is re-prepared
                    // each time it opens.
                    popChangePwCtr.afterInit();
                    popChangePwStg.showAndWait();
                    return popChangePwCtr.getResult();
                },
                null
        );

        // TRUE means success, FALSE means the user cancelled, and null (no result) is reported as
        // a failure.
        if (Boolean.TRUE.equals(result)) {
            return new Pair<>(true, ""); // 성공
        } else if (result == null) {
            return new Pair<>(false, "Change password failed.");
        } else {
            return new Pair<>(false, "Password change canceled.");
        }
    }

    public void checkLoginFailed() {
        Platform.runLater(() -> {
            int nFailCount = Config.getInstance().getInt("common/login/failcount", 0);
            Config.getInstance().setInt("common/login/failcount", nFailCount + 1);

            // nFailCount is the count before this failure, so with a limit of 3 the lockout starts
            // on the third consecutive failure (2 + 1 >= 3).
            if ( nFailCount + 1 >= LIMIT_FAIL_PASSWORD){
                timeWait = WAITTIME_FAIL_PASSWORD;
                Timeline timeline = new Timeline(
                    new KeyFrame(Duration.seconds(1), event -> {
                        fxLoginBtn.setDisable(true);
                        showMessage(I18nUtil.get("login.tooManyAttempts", timeWait));

                        timeWait--;
                        if (timeWait <= 0){
                            fxLoginBtn.setDisable(false);
                            Config.getInstance().setInt("common/login/failcount", 0);
                            showMessage(I18nUtil.get("login.canNowLogin"));
                        }
                   })
                );
                // There are 30 one-second ticks. The first, at 1 s, shows 30 and leaves 29. The
                // 30th, at 30 s, shows 1, brings timeWait to 0, re-enables login and resets the
                // fail count.
                timeline.setCycleCount(WAITTIME_FAIL_PASSWORD);
                timeline.play();
            }
        });
    }

    public ProgressBar getProgress(){
        return fxPrgs1;
    }

    public Button getConfigBtn(){ return fxCfgBtn; }

    public Button getLoginBtn(){ return fxLoginBtn; }

    public String getLoginID(){ return fxIdTf.getText().trim(); }

    public String getLoginPassword(){ return fxPwPwf.getText(); }

    /**
     * 로그인 결과를 설정한다 — null이면 CANCELLED로 설정한다.
    */
    public void setLoginResult(LoginResult result) {
        // A null result is stored as CANCELLED, so getLoginResult() never returns null.
        loginResult = result != null ? result : LoginResult.CANCELLED;
    }

    /**
     * 현재 설정된 로그인 결과를 반환한다.
    */
    public LoginResult getLoginResult() { return loginResult; }

    /** 로그인 대화상자 종료 사유 — 성공은 SUCCESS, 취소는 CANCELLED, 동의 배너 거부는 CONSENT_DECLINED */
    public enum LoginResult { SUCCESS, CANCELLED, CONSENT_DECLINED }
}
