/*
 * Runs a first-run dialog where the user enters a server URL, tests it, and saves it to Config. A
 * test click checks the text, then hands an HTTP GET to a single background thread. The result
 * comes back on the FX thread, which sets testPassed and the Next button together. Editing the URL
 * clears that result, so Next works only for the exact text that last passed. Next writes the URL
 * and sets confirmed before closing, Cancel closes with confirmed false, and both stop the
 * executor.
 */
package elbelor.login;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import elbelor.async.AsyncTaskManager;
import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopFirstRunWizardController extends MyFxSceneController {

    private static final Logger log = LoggerFactory.getLogger(PopFirstRunWizardController.class);

    private static final String TEST_PATH      = "/info";
    private static final int    TEST_TIMEOUT_MS = 5000;

    @FXML private Label              fxTitleLabel;
    @FXML private TextField          fxUrlTf;
    @FXML private Button             fxTestBtn;
    @FXML private ProgressIndicator  fxSpinner;
    @FXML private Label              fxResultLabel;
    @FXML private Button             fxCancelBtn;
    @FXML private Button             fxNextBtn;

    /**
     * Both flags are written only on the FX thread in this class; volatile lets isConfirmed be
     * read from another thread.
     */
    private volatile boolean  testPassed  = false;
    private volatile boolean  confirmed   = false;

    /**
     * With one worker, a second test queued while one runs waits for it instead of running
     * alongside.
     */
    private final ExecutorService testExecutor =
            Executors.newSingleThreadExecutor(AsyncTaskManager.createDaemonThreadFactory("wizard-test"));

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        fxTitleLabel.setText(Config.getInstance().getProductName() + " 초기 설정");

        fxTestBtn.setOnAction(event -> runConnectionTest());
        fxNextBtn.setOnAction(event -> onNext());
        fxCancelBtn.setOnAction(event -> onCancel());

        // URL 텍스트 변경 시 이전 테스트 결과 초기화
        fxUrlTf.textProperty().addListener((obs, oldV, newV) -> {
            testPassed = false;
            fxNextBtn.setDisable(true);
            fxResultLabel.setText("");
        });
    }

    /** 연결 테스트를 백그라운드에서 실행한다. */
    private void runConnectionTest() {
        final String rawUrl = fxUrlTf.getText().trim();
        if (rawUrl.isEmpty()) {
            setResult("서버 URL을 입력해 주세요.", false);
            return;
        }

        // URL 형식 검사
        try {
            // Checks only that the text parses as an absolute URL with a known protocol. For
            // example "server:7393" parses as a URI with scheme "server", fails in toURL, and
            // shows the format message.
            URI.create(rawUrl).toURL();
        } catch (Exception e) {
            setResult("URL 형식이 올바르지 않습니다. (예: http://192.168.x.x:7393)", false);
            return;
        }

        // The test button stays disabled until the result is posted, which allows only one test in
        // flight per click.
        setSpinnerVisible(true);
        fxTestBtn.setDisable(true);
        setResult("연결 테스트 중...", null);

        testExecutor.execute(() -> {
            final boolean ok = testConnection(rawUrl);
            Platform.runLater(() -> {
                setSpinnerVisible(false);
                fxTestBtn.setDisable(false);
                // If the field changed while the request ran, the listener has already reset the
                // state, so this late result is dropped; the spinner and button are still restored
                // first.
                if (!rawUrl.equals(fxUrlTf.getText().trim())) return;
                if (ok) {
                    testPassed = true;
                    fxNextBtn.setDisable(false);
                    setResult("연결 성공", true);
                } else {
                    testPassed = false;
                    fxNextBtn.setDisable(true);
                    setResult("연결 실패 — URL을 확인해 주세요.", false);
                }
            });
        });
    }

    /**
     * {@code baseUrl + /info} 에 GET 요청을 보내 연결 가능 여부를 반환한다.
     * HTTP 2xx~4xx 응답이면 서버 응답 확인으로 간주한다.
     *
     * @param baseUrl 서버 기본 URL
     * @return 연결 성공이면 {@code true}
     */
    private boolean testConnection(String baseUrl) {
        final String testUrl = baseUrl.stripTrailing() + TEST_PATH;
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(testUrl).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TEST_TIMEOUT_MS);
            conn.setReadTimeout(TEST_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Any status from 200 to 499 counts as a reachable server. A 404 or 401 passes, while
            // a 500, a timeout or a refused connection gives false.
            return code >= 200 && code < 500;
        } catch (Exception e) {
            log.debug("[Net] 최초 실행 마법사 연결 테스트 실패: {}", e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /** "다음" 버튼 클릭 시 URL을 Config에 저장하고 마법사를 닫는다. */
    private void onNext() {
        // Guards against a stale enabled button; the URL is read and trimmed again so the saved
        // value matches what was tested.
        if (!testPassed) return;
        final String url = fxUrlTf.getText().trim();
        Config.getInstance().setString("common/server/Login_Report/connect", url);
        Config.getInstance().Save(null);
        log.info("[Login] 최초 실행 마법사: 서버 URL 저장 완료: {}", url);
        confirmed = true;
        closeStage();
    }

    private void onCancel() {
        confirmed = false;
        closeStage();
    }

    private void closeStage() {
        Stage stage = (Stage) fxUrlTf.getScene().getWindow();
        stage.close();
        // shutdownNow interrupts a test still running, and afterwards the executor accepts no new
        // work, so the dialog cannot be reused.
        testExecutor.shutdownNow();
    }

    private void setSpinnerVisible(boolean visible) {
        fxSpinner.setVisible(visible);
        // The spinner is unmanaged while hidden so it takes no layout space.
        fxSpinner.setManaged(visible);
    }

    /**
     * 테스트 결과 레이블을 업데이트하고 성공/실패에 따라 클래스를 붙인다.
     *
     * @param msg     표시 메시지
     * @param ok      {@code true} 성공, {@code false} 실패, {@code null} 중립
     */
    private void setResult(String msg, Boolean ok) {
        fxResultLabel.setText(msg);
        // Clearing all three classes first leaves exactly one status class on the label.
        fxResultLabel.getStyleClass().removeAll("status-success", "status-error", "status-neutral");
        if (ok == null) {
            fxResultLabel.getStyleClass().add("status-neutral");
        } else if (ok) {
            fxResultLabel.getStyleClass().add("status-success");
        } else {
            fxResultLabel.getStyleClass().add("status-error");
        }
    }

    /**
     * 사용자가 "다음"을 눌렀으면 {@code true}를 반환한다.
     *
     * @return confirmed 여부
     */
    public boolean isConfirmed() {
        return confirmed;
    }
}
