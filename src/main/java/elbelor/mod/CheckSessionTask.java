/*
 * A periodic timer job that ends a login after inactivity or when the server no longer accepts the
 * session. Each run calls the initalize hook, then checkAlive, and polls the server in
 * checkSession only when checkAlive returns false. Callers reset the inactivity clock with
 * updateLastAliveAction. showAlert decides whether an expiry goes to SessionExpirationHandler or
 * just clears the login user.
 */
package elbelor.mod;

import java.util.TimerTask;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.etc.Pair;
import elbelor.net.EssentialLOG;
import elbelor.net.ServerChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSessionTask extends TimerTask {
	protected static Logger log = LoggerFactory.getLogger(CheckSessionTask.class);

	Global global = Global.getInstance();

	BooleanProperty showAlert = new SimpleBooleanProperty(true);

	/**
	 * The clock starts at construction, so the first timeout is measured from when the task was
	 * created.
	 */
	private long lastAlive = System.currentTimeMillis();

	public boolean getShowAlert() { return this.showAlert.get(); }
	public void setShowAlert(boolean value) { this.showAlert.set(value); }

	// NOTE: side effect on activity time
	public void updateLastAliveAction() {
		lastAlive = System.currentTimeMillis();
	}

	@Override
	public void run() {
		log.trace("CheckSessionTask start");

		initalize();

		if(checkAlive())
			return;

		checkSession();
	}

	protected boolean checkAlive() {
		if(global.getLoginUsr()== null) return true;

		// A value of 0 turns the inactivity check off and lets the server poll run.
		int usrTimeout = Config.getInstance().getInt("common/login/usertimeout", 0);
		if(usrTimeout == 0) return false;

		// Counts whole minutes, truncated: 125 s idle gives 2, so with a timeout of 2 the user is
		// kept until 3 full minutes pass.
		int userTime = (int)((System.currentTimeMillis() - lastAlive) / 1000.0 / 60.0);

		log.trace("CheckSessionTask.checkAlive");

		if(userTime > usrTimeout) {
			// logout only writes the log record and deletes the server session; the login user is
			// cleared by the branch below or by the handler.
			logout();
			if (showAlert.get()) {
				SessionExpirationHandler.getInstance().handleSessionExpired(
						"inactivity timeout (" + usrTimeout + " min)");
			} else {
				global.setLoginUsr(null);
			}
			return true;
		}

		return false;
	}

	protected boolean checkSession() {
		if (global.getLoginUsr() == null) {
			log.debug("checkSession: loginUsr is null - session already invalidated, skipping poll");
			return true;
		}

		Pair<Boolean, String> checkSession = ServerChecker.checSession(global.getLoginUsr());
		if(checkSession.getFirst())
			return false;

		if(showAlert.get()) {
			SessionExpirationHandler.getInstance().handleSessionExpired(
					"session polling: " + checkSession.getSecond());
		} else {
			global.setLoginUsr(null);
		}
		return true;
	}

	/**
	 * An empty hook that subclasses may override; run and logout both call it first.
	 */
	protected void initalize() {}

	// no alert popup
	public void logout() {
		log.trace("CheckSessionTask logout");
		initalize();

		if (global.getLoginUsr() == null) {
			log.warn("[Login] 로그아웃 실패: 로그인 사용자 없음");
			return;
		}

		String strUserId = global.getLoginUsr().getId();
		if(strUserId == null || strUserId.isBlank()) {
			log.warn("[Login] 로그아웃 실패: 사용자 ID 없음");
			return;
		}
		String strCurSessionID = global.getLoginUsr().getSessionId();

		// The record is written before the delete, so it exists even when the server delete fails.
		EssentialLOG.log(global.getLoginUsr(), EssentialLOG.LOG_OP.logout, global.getLoginUsr().toString(), "");

		if( ! ServerChecker.deleteSession(strCurSessionID) )
			log.warn("[Login] 로그아웃 실패: 세션 삭제 실패");

		log.trace("CheckSessionTask logout success");
	}
}
