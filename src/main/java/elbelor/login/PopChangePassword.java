/*
 * Drives a JavaFX dialog that replaces the logged-in user's password when it has expired or is
 * still the default one. afterInit loads the user from Global and enables the fields only if
 * checkValid agrees a change is needed. onOK repeats that check, validates the inputs and encrypts
 * the new password, then saves it either to the local H2 store (no-server mode) or through the
 * change-password API. On success it updates the shared login user and saved config, and closes
 * the stage. Callers read the outcome afterwards through getResult and getErrorReason.
 */
package elbelor.login;

import com.google.gson.JsonObject;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.etc.AES128Util;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.mod.UserModel;
import elbelor.net.APIResult;
import elbelor.net.EssentialLOG;
import elbelor.net.HttpPostMessenger;
import elbelor.util.security.ValidationUtil;

public class PopChangePassword extends MyFxSceneController
{

    /**
     * Stays null until afterInit copies the login user from Global; checkValid rejects a null
     * value, so onOK never reaches the user-dependent code without it.
     */
    UserModel	user = null;
    /**
     * Holds the last message shown, whether a warning, the completion text or the cancel text, so
     * the caller can read it after the dialog closes.
     */
    String	strErrorReason = "";
    /**
     * Becomes true only at the very end of a fully successful onOK; onOK resets it at the start
     * and onCancel clears it.
     */
    boolean	bSuccess = false;

    @FXML
    private Label lbTitle;

    @FXML
    private Label lbDescription;

    @FXML
    private Label lbCurrentPw;

    @FXML
    private Label lbNewPw;

    @FXML
    private Label lbRepeatPw;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnOK;

    @FXML
    private PasswordField repeatPw;

    @FXML
    private PasswordField newPw;

    @FXML
    private PasswordField curPw;

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
	    // Button handlers are wired in code rather than in FXML, so the view only has to supply
	    // the fx:id fields.
	    btnOK.setOnAction(event -> onOK());
	    btnCancel.setOnAction(event -> onCancel());
	    
	    // All three password fields get the same custom skin so they share one look and behaviour.
	    curPw.setSkin(new MyFxVisiblePasswordFieldSkin(curPw, false));
	    newPw.setSkin(new MyFxVisiblePasswordFieldSkin(newPw, false));
	    repeatPw.setSkin(new MyFxVisiblePasswordFieldSkin(repeatPw, false));
	    
	    // Initialize UI texts
	    initializeUITexts();
    }
    
    /**
     * Initialize UI texts with i18n keys
     */
    private void initializeUITexts() {
	    // Each label and button is null-checked so a view that leaves out any of these nodes still
	    // loads without an exception.
	    if (lbTitle != null) {
	        lbTitle.setText(I18nUtil.get("password.title"));
	    }
	    if (lbCurrentPw != null) {
	        lbCurrentPw.setText(I18nUtil.get("password.current"));
	    }
	    if (lbNewPw != null) {
	        lbNewPw.setText(I18nUtil.get("password.new"));
	    }
	    if (lbRepeatPw != null) {
	        lbRepeatPw.setText(I18nUtil.get("password.confirm"));
	    }
	    if (btnOK != null) {
	        btnOK.setText(I18nUtil.get("common.ok"));
	    }
	    if (btnCancel != null) {
	        btnCancel.setText(I18nUtil.get("common.cancel"));
	    }
    }

    @Override
    public void afterInit()
    {
	super.afterInit();

        Global	global = Global.getInstance();

	// The user must be set before checkValid runs, because that check reads this field.
	user = global.getLoginUsr();

	// When the check fails it has already shown its warning; the inputs and OK stay disabled so
	// only Cancel is usable.
	boolean	valid = checkValid();
	btnOK.setDisable(!valid);
	curPw.setDisable(!valid);
	newPw.setDisable(!valid);
	repeatPw.setDisable(!valid);
	if(user == null)
	    return;
	// If the password is both expired and default, the default text below overwrites this one.
	if(user.isPasswordExpired())
	    lbDescription.setText(I18nUtil.get("password.description.expired"));
	if(user.isDefaultPassword()) {
	    lbDescription.setText(I18nUtil.get("password.description.default"));
	    // Filling the current-password field means the user only types the new password twice, and
	    // focus moves straight to the new field.
	    curPw.setText("<DEFAULT_PASSWORD>");
	    newPw.requestFocus();
	}

    }

    public String getErrorReason()
    {
	return strErrorReason;
    }

    public boolean getResult()
    {
	return bSuccess;
    }

    /**
     * Shared by afterInit and onOK; on failure it records the reason and shows a warning itself,
     * so callers just stop.
     */
    protected boolean checkValid()
    {
	// user가 전달되었는지
	if(user == null) {
	    strErrorReason = I18nUtil.get("password.error.userEmpty");
	    MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    return false;
	}

	// 비밀번호 변경이 필요한 경우인지 (만료되었거나 기본 비밀번호)
	if(!user.isPasswordExpired() && !user.isDefaultPassword()) {
	    strErrorReason = I18nUtil.get("password.error.noNeed");
	    MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    return false;
	}

	return true;
    }

    protected void onOK()
    {
	// Cleared first so any early return below reports failure.
	bSuccess = false;

	if(checkValid() == false)
	    return;

	String curPwText = curPw.getText();
	String newPwText = newPw.getText();
	String repeatPwText = repeatPw.getText();

	// 현재 비밀번호 확인 (기본 비밀번호인 경우 현재 비밀번호 검증 생략)
	if(user.isDefaultPassword() == false && user.getPassword().equals(curPwText) == false) {
	    strErrorReason = I18nUtil.get("password.error.currentIncorrect");
	    MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    return;
	}

	// 새 비밀번호 확인
	if(newPwText.equals(repeatPwText) == false) {
	    strErrorReason = I18nUtil.get("password.error.notMatch");
	    MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    return;
	}

	// 현재 비밀번호와 새 비밀번호가 동일한지 확인
	if(curPwText.equals(newPwText)) {
	    strErrorReason = I18nUtil.get("password.error.sameCurrent");
	    MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    return;
	}

	// 비밀번호 형식 검증
	AbstractMap.SimpleEntry<Boolean, String> passwordValidationResult = 
	    ValidationUtil.validatePassword(newPwText);
	
	// The validator's message is inserted into the localized error so the user sees which rule
	// failed.
	if (!passwordValidationResult.getKey()) {
	    strErrorReason = I18nUtil.get("password.error.validation", 
	                                   passwordValidationResult.getValue());
	    MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    return;
	}

	Global	global = Global.getInstance();
	// Encryption uses the IV key from Global; if it throws, nothing has been saved yet, so
	// returning here leaves all stored state unchanged.
	AES128Util cryptUtil = new AES128Util(global.getAesIvKey());
	    
	String encryptedNewPw;
	try {
	   encryptedNewPw = cryptUtil.aesEncode(newPwText);
	} catch (Exception e) {
	    strErrorReason = I18nUtil.get("password.error.encryptFailed", e.getMessage());
	    MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    return;
	}
	    
	try {
	    if (global.isNoServer()) {
	    	// model0 (NO_SERVER): 사용자는 로컬 H2 에 있으므로 DBH2Model 로 저장한다 (modified 가 새로 찍힌다).
	    	UserModel changed = new UserModel(user);
	    	changed.setPassword(newPwText);
	    	if (!new DBH2Model("", "").changeUser(changed)) {
	    		strErrorReason = I18nUtil.get("password.error.resultFalse");
	    		MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    		return;
	    	}
	    } else {
	    	// API 서버를 통해서 비밀번호 변경
	    	JsonObject   jsonReq = new JsonObject();
	    	jsonReq.addProperty("session", Global.getInstance().getLoginUsr().getSessionId());
	    	jsonReq.addProperty("password", encryptedNewPw);
	    	String	strUrl = Config.getInstance().server().getLoginReportUrl();
	    	HttpPostMessenger changePwCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, 
	    			strUrl, "/v1/oauth/change-password");
	    	// Both timeouts are set to 3000 so the dialog does not wait indefinitely on the
	    	// server.
	    	changePwCon.setTimeout(3000, 3000);
	    	
	    	APIResult apiResult = changePwCon.requestPost(jsonReq);
	    	
	    	// Transport or HTTP errors end here; the full error goes to the log while the user
	    	// gets the friendlier text.
	    	if(!apiResult.isSuccess()) {
	    		// 에러 메시지를 사용자 친화적으로 표시
	    		String errorMsg = apiResult.getUserFriendlyErrorMessage();
	    		strErrorReason = I18nUtil.get("password.error.updateFailed", errorMsg);
	    		log.error("modify user({}) failed: {} (ErrorType: {})", 
	    				user.getId(), apiResult.getErrorAsString(), apiResult.getErrorType());
	    		MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    		return;
	    	}
	    	
	    	JsonObject jsonResp = apiResult.getResultAsJsonObject();
	    	
	    	// 응답 형식: {result: true} 또는 {status: "OK"}
	    	boolean isSuccess = isResponseSuccess(jsonResp);
	    	if(!isSuccess) {
	    		strErrorReason = I18nUtil.get("password.error.resultFalse");
	    		MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    		log.warn("[Login] 비밀번호 변경 실패: 사용자={}, 응답={}", user.getId(), jsonResp);
	    		return;
	    	}
	    }
	    
	    log.debug("[Login] 비밀번호 변경 성공: 사용자={}", user.getId());
	    EssentialLOG.log(user, EssentialLOG.LOG_OP.modifyUser, 
		    		user.toString(), "Change password");
	    	    
	    // 현재 사용자 정보 업데이트 (비밀번호 만료 상태 해제)
	    UserModel loginUsr = Global.getInstance().getLoginUsr();
	    // Clearing the expired flag in the shared user means later checkValid calls report that no
	    // change is needed.
	    loginUsr.setPasswordExpired(false);
	    // 새 비밀번호로 업데이트 (로컬에서 사용하는 비밀번호)
	    loginUsr.setPassword(newPwText);
	    // 로그인 창이 다음에 채우는 마지막 비밀번호도 새 것으로
	    Config.getInstance().setString("common/login/lastpassword", encryptedNewPw);
	    // The encrypted password is stored under the last-password key and the config is saved
	    // asynchronously.
	    Config.getInstance().SaveAsync();
	    
	    // 비밀번호 만료일도 업데이트
	    if(loginUsr.getPasswordExpiration() > 0) {
	    	// A value of 0 or less leaves the expiration date unchanged; for example, 90 sets it
	    	// to now plus 90 days.
	    	loginUsr.setExpirationDate(LocalDateTime.now().plusDays(loginUsr.getPasswordExpiration()));
	    }
	    	    
	    strErrorReason = I18nUtil.get("password.completed");
	    bSuccess = true;
	    
	    // 팝업 창 닫기
	    if(getStage() != null) {
	    	// The stage closes before the completion box is shown, so the message appears after
	    	// the dialog is gone.
	    	getStage().close();
	    }
	    
	    MyFxAlert.showMsgBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	    	    
	} catch (Exception e) {
	    // Any exception during saving lands here; bSuccess keeps its reset value of false.
	    log.error("onApply modify user({}) failed", user.getId(), e);
	    strErrorReason = I18nUtil.get("password.error.general");
	    MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
	}
    }

    /**
     * API 응답 성공 여부 판별
     * {result: true} 또는 {status: "OK"} 형식 모두 지원
     * 
     * @param jsonResp API 응답 JSON
     * @return 성공 여부
     */
    private boolean isResponseSuccess(JsonObject jsonResp) {
        if (jsonResp == null) return false;
        
        // 1. result 필드 확인
        if (jsonResp.has("result")) {
            // A present "result" field decides alone, so {result:false, status:"OK"} counts as
            // failure.
            return jsonResp.get("result").getAsBoolean();
        }
        
        // 2. status 필드 확인
        if (jsonResp.has("status")) {
            // The match ignores case, so "ok" is also success; a body with neither field counts as
            // failure.
            return "OK".equalsIgnoreCase(jsonResp.get("status").getAsString());
        }
        
        return false;
    }

    protected void onCancel()
    {
	// Cancelling leaves a message and false result so the caller can tell it apart from an error.
	strErrorReason = I18nUtil.get("password.cancelled");
	bSuccess = false;
	if(getStage() != null) {
	    getStage().close();
	}
    }

    
}
