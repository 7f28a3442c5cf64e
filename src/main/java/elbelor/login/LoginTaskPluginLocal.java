/*
 * Runs the login prechecks against a local database with no server: the server, SSH and connection
 * steps pass at once, the first step makes sure at least one user exists, and the login step
 * checks the entered ID and password against that database. The base class runs
 * precheck_1_check_nouser before precheck_13_login, and dbmo is created only in the former, so the
 * login step relies on that order. On success the fail count, last ID and encoded password are
 * written to the config on the JavaFX thread.
 */
package elbelor.login;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.etc.AES128Util;
import elbelor.mod.UserModel;
import elbelor.util.ui.JavaFXUtil;

public class LoginTaskPluginLocal extends LoginTask {
	DBH2Model dbmo = null;

    @Override
    protected boolean precheck_3_checkServerAlive() { return true; }

    @Override
    protected boolean precheck_5_databaseModel() { 
        showMessage(I18nUtil.get("login.task.setupDatabase"));
        return true; 
    }

    @Override
    protected boolean precheck_7_getssh() { return true; }

    @Override
    protected boolean precheck_1_check_nouser() {
        showMessage(I18nUtil.get("login.task.checkUserNotExist"));

        dbmo = new DBH2Model("","");
        // With no stored users, a new-user dialog must succeed before login can go on; with one or
        // more users this step passes at once.
        if (dbmo.checkUserCount() < 1) {
            AtomicReference<NewUserDialog> dlgNewUser = new AtomicReference<>();

            Callable<Boolean> dialogCallable = () -> {
                dlgNewUser.set(new NewUserDialog());
                JavaFXUtil.setupAlertForCenteredDisplay_Dialog(dlgNewUser.get());
                boolean resultNewUser = dlgNewUser.get().showAndValidate();
                if (!resultNewUser) {
                    strErrorReason = "Failed to create a new user, or the user cancelled.";
                }
                return resultNewUser;
            };

            // Use FutureTask to get result from callable
            FutureTask<Boolean> future = new FutureTask<>(dialogCallable);
            
            // Run on JavaFX Application Thread
            Platform.runLater(future);
            
            // get() blocks this worker thread until the dialog closes, so the step must run off
            // the JavaFX thread, otherwise that thread would wait on a task it can never run.
            try {
                // Block and wait for result
                Boolean bResult = future.get();
                if (bResult != null && bResult && dlgNewUser.get() != null) {
                    // insert new user into db
                    dbmo.addUser(
                                dlgNewUser.get().getUserID(),
                                dlgNewUser.get().getUserPassword(),
                                dlgNewUser.get().getUserName(),
                                dlgNewUser.get().getUserGroup(),
                                dlgNewUser.get().getUserRole(), 0);                
                    return true;
                } else {
                    // On cancel or a failed check the dialog is closed here and the step fails
                    // with the reason the callable set.
                    if (dlgNewUser.get() != null) {
                        dlgNewUser.get().close();
                    }
                    return false;
                }            
            } catch (Exception e) {
                // An exception leaves strErrorReason as it was, so the base class shows a warning
                // box only if a reason is already set.
                log.error("precheck_1_check_nouser - get result failed.", e);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected boolean precheck_13_login() { 
        showMessage(I18nUtil.get("login.task.checkLoginLocal"));
        String id = popcontroller != null ? popcontroller.getLoginID() : "";
        // The ID is compared ignoring case, so ADMINISTRATOR or Administrator is rejected too.
        if(id.equalsIgnoreCase("administrator")) {
            strErrorReason = "You are using an unacceptable ID. Login failed!";
            return false;
        }        
        String pw = popcontroller != null ? popcontroller.getLoginPassword() : "";

        // Security verification through AES Encode (Do not change this code)
        UserModel user = dbmo.checkLogin(id, pw);
        // checkLogin above received the plain password; only the copy later saved to the config is
        // encoded here.
        try {
            AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
            pw = cryptUtil.aesEncode(pw);
        } catch (Exception e) {
            strErrorReason = "Login failed. Password encryption failed. " + e.getMessage();
            return false;
        }		
        
        // The global user is set even when null, so a failed attempt clears any user left from an
        // earlier login.
        Global.getInstance().setLoginUsr(user);
        if (user == null) {
            strErrorReason = "Login failed!";
            if (popcontroller != null) {
                popcontroller.checkLoginFailed(); // 로그인 실패 처리
            }
            return false;
        }
        String strPw = pw;
        Platform.runLater(() -> {
            // 로그인에 성공하였으므로 실패 횟수를 0으로 리셋함 (local)
            Config.getInstance().setInt("common/login/failcount", 0);
            // 로그인 실패시 복원하기 위한 id, password 저장
            Config.getInstance().setString("common/login/lastuser", id);
            Config.getInstance().setString("common/login/lastpassword", strPw);
            Config.getInstance().SaveAsync();
        });
        return true; 
    }

    @Override
    protected boolean precheck_35_dbconnection() { return true; }

    @Override
    protected boolean precheck_36_ivdbconnection() { return true; }
}
