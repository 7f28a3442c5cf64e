/*
 * Runs the login prechecks against a login server: it checks that the servers answer, builds the
 * plugin database model, then logs in through it with the encoded password. The base class calls
 * precheck_5_databaseModel before precheck_13_login, and dbmo is created only in the former, so
 * the login step needs that order. A failed login either goes to the controller's failure handling
 * or, when the message looks like a network or server fault, resets the fail count instead, so
 * outages do not count against the user.
 */
package elbelor.login;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.etc.AES128Util;
import elbelor.etc.Pair;
import elbelor.mod.CheckSessionTask;
import elbelor.net.EssentialLOG;
import elbelor.net.ServerChecker;

public class LoginTaskPluginServer extends LoginTask {
    PluginDatabaseModel dbmo = null;

    @Override
    protected boolean precheck_3_checkServerAlive() {
        // checkServer=false면 체크를 완전히 건너뛴다.
        if(!Config.getInstance().getBoolean("mView/checkServer", false))
            return true;

        showMessage(I18nUtil.get("login.task.checkServer"));

        // MPACS 서버 상태 확인 - 실패 시 로그인 중단
        if (Config.getInstance().getBoolean("mView/checkServer", false) && !Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.STANDALONE)) {
            // Each server is checked in turn and the first that fails stops the step with its
            // message; the MPACS check is skipped in STANDALONE mode and the login-server check in
            // NO_SERVER mode.
            Pair<Boolean, String> checkAlive = ServerChecker.checkMPACSServerAlive();
            if(!checkAlive.getFirst()){
                strErrorReason = checkAlive.getSecond();
                return false;
            }
        }

        // LoginServer 상태 확인 - 실패 시 로그인 중단
        if (!Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) {
            Pair<Boolean, String> checkAlive = ServerChecker.checkLoginServerAlive();
            if(!checkAlive.getFirst()){
                strErrorReason = checkAlive.getSecond();
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean precheck_5_databaseModel() { 
        showMessage(I18nUtil.get("login.task.setupDatabase"));
        dbmo = new PluginDatabaseModel();
        Pair<Boolean, String> result = dbmo.checkDB();
        if (!result.getFirst()) {
            strErrorReason = result.getSecond();
        }
        return result.getFirst(); 
    }

    @Override
    protected boolean precheck_7_getssh() { return true; }

    @Override
    protected boolean precheck_1_check_nouser() { return true; }

    @Override
    protected boolean precheck_13_login() { 
        Config cfg = Config.getInstance();
        String id = popcontroller != null ? popcontroller.getLoginID() : "";
        if(id.equalsIgnoreCase("administrator")) {
            strErrorReason = "You are using an unacceptable ID. Login failed!";
            return false;
        }        
        String pw = popcontroller != null ? popcontroller.getLoginPassword() : "";

        log.trace("Id: {}", id);

        // AES Encode를 통해 보안 검증
        try {
            // mv_login_mongoDb receives only the encoded password, and a cipher failure stops the
            // step before any earlier session is touched.
            AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
            pw = cryptUtil.aesEncode(pw);
        } catch (Exception e) {
            strErrorReason = "Password encryption failed. " + e.getMessage();
            return false;
        }        
        
        // 이전 로그인 사용자의 세션이 남아 있으면 로그아웃한다.
        if(Global.getInstance().getLoginUsr() != null) {
            // A user left from an earlier login with a non-blank session ID is logged out before
            // the new attempt is sent.
            String lastSessionID = Global.getInstance().getLoginUsr().getSessionId();
            if(lastSessionID != null && !lastSessionID.isBlank()) {
                CheckSessionTask logout = new CheckSessionTask();
                logout.logout();            
            }
        }
        Pair<Boolean, String> result = new Pair<>(false, "Failed for unknown reasons.");
        try {
            showMessage(I18nUtil.get("login.task.checkLoginServer"));
            result = dbmo.mv_login_mongoDb(id,pw);
        } catch (Exception ex) {
            strErrorReason = "Login failed! " + ex.getMessage();
            return false;
        }
          
        // The fail count is only touched when a controller is present; without one the step just
        // fails with the returned message.
        if(!result.getFirst()){
            strErrorReason = result.getSecond();
            if (popcontroller != null) {
                // 인터넷 연결/서버 오류인 경우: 실패 횟수 초기화
                if(isConnectionError(strErrorReason)){
                    // Example: "Connection refused" matches, so the count is reset to 0 on the
                    // JavaFX thread instead of calling checkLoginFailed.
                    Platform.runLater(() -> cfg.setInt("common/login/failcount", 0));
                }else{
                    popcontroller.checkLoginFailed(); // 로그인 실패 처리
                }
            }
            return false;
        }
        // Login logging
        EssentialLOG.log(Global.getInstance().getLoginUsr(), EssentialLOG.LOG_OP.login, Global.getInstance().getLoginUsr().toString(), "");
        // An effectively final copy is needed because pw was reassigned and the lambda below
        // cannot capture it.
        String strPw = pw;
        // These config writes and the save are queued on the JavaFX thread, so they may run after
        // this step has already returned true.
        Platform.runLater(() -> {
            // 로그인에 성공하였으므로 실패 횟수를 0으로 리셋함
            cfg.setInt("common/login/failcount", 0);
            // 로그인 실패시 복원하기 위한 id, password 저장
            cfg.setString("common/login/lastuser", id);
            cfg.setString("common/login/lastpassword", strPw);
            cfg.Save(null);
        });

        return true;
    }

    @Override
    protected boolean precheck_35_dbconnection() { return true; }

    @Override
    protected boolean precheck_36_ivdbconnection() { return true; }
    
    /**
     * 인터넷 연결 오류 또는 서버 오류 여부 판단
     * @param errorMessage 오류 메시지
     * @return 인터넷 연결 오류 또는 서버 오류 시 true
     */
    private boolean isConnectionError(String errorMessage) {
        // Null or blank messages never count as connection errors, so they go through
        // checkLoginFailed.
        if(errorMessage == null || errorMessage.isBlank()) {
            return false;
        }
        
        // English keywords are matched on a lower-cased copy, so "Timed Out" matches; Korean
        // keywords are matched on the original text.
        String lowerMsg = errorMessage.toLowerCase();
        
        // 연결 실패 관련 키워드 (영어)
        if(lowerMsg.contains("connection failure") || 
           lowerMsg.contains("connection") ||
           lowerMsg.contains("unreachable") ||
           lowerMsg.contains("tcpprobe") ||
           lowerMsg.contains("timeout") ||
           lowerMsg.contains("timed out") ||
           lowerMsg.contains("network") ||
           lowerMsg.contains("server is not available")) {
            return true;
        }
        
        // 연결 실패 관련 키워드 (한국어)
        if(errorMessage.contains("시간 초과") || 
           errorMessage.contains("응답 시간") ||
           errorMessage.contains("타임아웃") ||
           errorMessage.contains("연결 실패") ||
           errorMessage.contains("연결 오류")) {
            return true;
        }
        
        // 서버 오류 관련 키워드
        if(lowerMsg.contains("http 5") || // HTTP 5xx 오류
           lowerMsg.contains("server_error") ||
           lowerMsg.contains("internal server error") ||
           errorMessage.contains("서버 내부 오류") ||
           lowerMsg.contains("service unavailable") ||
           lowerMsg.contains("bad gateway") ||
           lowerMsg.contains("gateway timeout")) {
            // Example: "HTTP 503" lower-cases to "http 503", which contains "http 5" and so counts
            // as a server error.
            return true;
        }
        
        // Any other message, such as a wrong-password reply with none of these words, counts as a
        // real failed attempt.
        return false;
    }
}
