package elbelor.login;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.mod.UserModel;
import elbelor.net.APIResult;
import elbelor.net.EssentialLOG;
import elbelor.net.HttpPostMessenger;
import elbelor.net.ServerChecker;
import elbelor.net.SystemMessageClient;
import elbelor.stat.UsageStatistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoginTask implements Runnable {
	protected static Logger log = LoggerFactory.getLogger(LoginTask.class);
	
	protected Stage popstg = null;
	protected PopLoginController popcontroller = null;
	protected String strErrorReason = ""; // from 'precheck_' message
	
	// 동의 배너 ack를 수행할 messageId (0=없음).
	private volatile long pendingBannerAckId = 0;
	
	public void setPendingBannerAck(long messageId) { pendingBannerAckId = messageId > 0 ? messageId : 0; }

	public void setStage(Stage popstg, PopLoginController controller) { this.popstg = popstg; popcontroller = controller; }
	
	protected void showMessage(String strMsg) {
		if(popcontroller != null)
			popcontroller.showMessage(strMsg);
	}
	
	/**
	 * 로그인 사전 검증 작업 목록 생성
	 * @return 검증 작업 목록
	 */
	protected List<Function<Void, Boolean>> createPrecheckTasks() {
		List<Function<Void, Boolean>> tasks = new ArrayList<>();
		tasks.add(v -> precheck_1_check_nouser());          // 0단계: 최초 사용자 체크
		tasks.add(v -> precheck_3_checkServerAlive());      // 1단계: 서버 생존 체크
		tasks.add(v -> precheck_5_databaseModel());         // 2단계: DB 액세스 생성
		tasks.add(v -> precheck_7_getssh());                // 3단계: SSH 세션 획득
		tasks.add(v -> precheck_11_alreadylogin());         // 4단계: 이미 로그인한 사용자 체크
		tasks.add(v -> precheck_13_login());                // 5단계: 로그인
		tasks.add(v -> precheck_20_pw_default());           // 6단계: 기본 비밀번호 사용 여부 체크
		tasks.add(v -> precheck_22_pw_expiration());        // 7단계: 비밀번호 만료 체크
		tasks.add(v -> precheck_26_application_expiration()); // 8단계: 어플리케이션 만료 체크
		tasks.add(v -> precheck_35_dbconnection());         // 9단계: DB 연결 테스트
		tasks.add(v -> precheck_36_ivdbconnection());       // 10단계: IV DB 연결 테스트 (사용 시)
		tasks.add(v -> precheck_40_systemmessage());        // 11단계: 시스템 메시지 체크
		tasks.add(v -> precheck_99_done());                 // 12단계: 완료 처리
		return tasks;
	}
	
	/**
	 * 사전 검증 진행 상태 UI 초기화
	 */
	private void resetProgressUI() {
		Platform.runLater(() -> {
			if(popcontroller != null) {
				popcontroller.getProgress().setProgress(0.0f);
				popcontroller.getLoginBtn().setDisable(true);
			}
		});
	}
	
	/**
	 * 사전 검증 진행 상태 업데이트
	 * @param step 현재 단계
	 * @param total 전체 단계 수
	 */
	private void updateProgress(int step, int total) {
		Platform.runLater(() -> {
			if(popcontroller != null) {
				popcontroller.getProgress().setProgress(((double)step / total));
			}
		});
	}
	
	/**
	 * 에러 발생 시 UI 복구
	 */
	private void showErrorAndReset() {
		Platform.runLater(() -> {
			if(popcontroller != null) {
				popcontroller.getConfigBtn().setVisible(true);
				popcontroller.getLoginBtn().setDisable(false);
				popcontroller.getProgress().setProgress(0.0f);
			}
			if(strErrorReason != null && !strErrorReason.isBlank()) {
				MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT, popstg);
			}
		});
	}
	
	/**
	 * 로그인 성공 시 로그인 버튼 활성화
	 */
	private void enableLoginBtn() {
		Platform.runLater(() -> {
			if(popcontroller != null) {
				popcontroller.getLoginBtn().setDisable(false);
			}
		});
	}
	
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		List<Function<Void, Boolean>> tasks = createPrecheckTasks();
		int taskCount = tasks.size();
		
		// 초기화
		resetProgressUI();
		String username = (popcontroller != null && popcontroller.fxIdTf != null) ? 
				popcontroller.fxIdTf.getText() : "unknown";
		
		// 로그인 이벤트 트래킹 (사용자 정보 없이)
		Map<String, Object> loginMetadata = new HashMap<>();
		loginMetadata.put("timestamp", LocalDateTime.now().toString());
		UsageStatistics.trackLoginAttempt(username, loginMetadata);
		
		// 사전 검증 실행
		try {
			for(int i = 0; i < taskCount; i++) {
				updateProgress(i, taskCount);
				boolean result = tasks.get(i).apply(null);
				if(!result) {
					long duration = System.currentTimeMillis() - startTime;
					UsageStatistics.trackLoginFailure(username, "login_precheck_failed", strErrorReason);
					log.warn("[Login] 로그인 실패: 사용자={}, 소요={}ms, 원인={}", 
							new Object[]{username, duration, strErrorReason});
					showErrorAndReset();
					return;
				}
			}
		} catch(Exception ex) {
			long duration = System.currentTimeMillis() - startTime;
			log.error("[Login] precheck 실행 중 예외 발생 - 스레드 사망 방지 및 버튼 복구: 사용자={}, 소요={}ms",
					new Object[]{username, duration, ex});
			UsageStatistics.trackLoginFailure(username, "login_precheck_exception", ex.getMessage());
			// 오류 사유가 없으면 기본 메시지 사용
			if(strErrorReason == null || strErrorReason.isBlank()) {
				strErrorReason = I18nUtil.get("login.failed");
			}
			showErrorAndReset();
			return;
		}
		
		// 완료
		updateProgress(taskCount, taskCount);
		
		// 로그인 성공 이벤트 트래킹
		long duration = System.currentTimeMillis() - startTime;
		UserModel user = Global.getInstance().getLoginUsr();
		if(user != null) {
			Map<String, Object> successMetadata = new HashMap<>();
			successMetadata.put("user_role", user.getRole());
			UsageStatistics.trackLoginSuccess(user, duration, successMetadata);
			UsageStatistics.startSession(user);
			log.info("[Login] 로그인 성공: 사용자={}, 소요={}ms, 역할={}", 
					new Object[]{user.getId(), duration, user.getRole()});
		}
		// 로그인 결과 상태 설정
		if(popcontroller != null && user != null) {
			popcontroller.setLoginResult(PopLoginController.LoginResult.SUCCESS);
		}
		// 팝업 닫기
		Platform.runLater(() -> {
			if (popstg != null) popstg.close();
		});
		
		enableLoginBtn();
	}
	
	/* Implement override methods below this comment. */
	/* Implement override methods below this comment. */
	/* Implement override methods below this comment. */

	protected abstract boolean precheck_3_checkServerAlive();

	protected abstract boolean precheck_5_databaseModel();

	protected abstract boolean precheck_7_getssh();

	protected abstract boolean precheck_1_check_nouser();
	protected abstract boolean precheck_13_login();

	/**
	 * 이전 세션 삭제 대상 여부 판정.
	 *
	 * <p>아래 세 가지를 모두 만족할 때만 이전 세션 삭제 대상으로 본다.
	 *
	 * <ol>
	 *   <li>{@code prevSessionId}가 비어있지 않을 것</li>
	 *   <li>{@code prevId}가 {@code newId}와 다를 것 (같으면 자신의 이전 세션 — 삭제 불필요)</li>
	 *   <li>{@code prevSessionId}가 {@code newSessionId}와 다를 것</li>
	 * </ol>
	 *
	 * @param prevId 이전 세션 파일에 기록된 사용자 ID
	 * @param newId 이번 로그인의 사용자 ID
	 * @param prevSessionId 이전 세션 파일에 기록된 세션 ID
	 * @param newSessionId 이번 로그인의 세션 ID
	 * @return 이전 세션을 삭제해야 하면 {@code true}
	 */
	protected static boolean shouldDeletePrevSession(String prevId, String newId, String prevSessionId, String newSessionId) {
		if (prevSessionId == null || prevSessionId.isBlank())
			return false;
		if (prevId != null && prevId.equals(newId))
			return false;
		return !prevSessionId.equals(newSessionId);
	}

	protected boolean precheck_11_alreadylogin() {
		if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER))
			return true;
		if(!Config.getInstance().getBoolean("mView/checkServer", false))
			return true;

		showMessage(I18nUtil.get("login.task.clearSession"));
		String id = popcontroller != null ? popcontroller.getLoginID() : "";
		List<Map<String, String>> sessions = ServerChecker.searchSession(id);
		log.trace("Current logged user({}) count : {}", id, sessions.size());
		if(sessions.isEmpty())
			return true;
		FutureTask<Boolean> query = new FutureTask<>(() -> MyFxAlert.showConfirmBox(I18nUtil.get("common.confirm"), I18nUtil.get("login.task.alreadyLogin")+"\n"+I18nUtil.get("login.task.alreadyLogin.question"), popstg));
		Platform.runLater(query);
		try {
			if (query.get()) {
				for(Map<String, String> session : sessions) {
					EssentialLOG.log(Global.getInstance().getLoginUsr(), EssentialLOG.LOG_OP.logout, "", "delete previous session");
					if(!ServerChecker.deleteSession(session.get("sessionId")))
						log.warn("[Login] 기존 세션 삭제 실패: id={}, sessionId={}", id, session.get("sessionId"));
				}
				strErrorReason = "";
				return true;
			} else {
				strErrorReason = I18nUtil.get("login.task.alreadyLogin");
				return false;
			}
		} catch (Exception e) {
			log.error("precheck_11_alreadylogin failed.", e);
			strErrorReason = "Failed to check if a user is already logged in. \n" + e.getLocalizedMessage();
			return false;
		}
	}

	protected boolean precheck_20_pw_default() {
		showMessage(I18nUtil.get("login.task.checkInitUser"));
		UserModel user = Global.getInstance().getLoginUsr();
		if(user != null && user.isDefaultPassword()) {
			if(popcontroller != null) {
				Pair<Boolean, String> result = popcontroller.ChangePassword();
				strErrorReason = result.getSecond();
				return result.getFirst();
			} else {
				strErrorReason = "Unable to change password. Task instance is null";
				return true;
			}
		} else {
			strErrorReason = "No need to change password.";
			return true;
		}
	}
	
	// Server password change
	protected boolean precheck_22_pw_expiration() {
		showMessage(I18nUtil.get("login.task.checkPasswordExpiry"));

		UserModel user = Global.getInstance().getLoginUsr();
		if(user != null && user.isPasswordExpired()) {
			if(popcontroller != null) {
				Pair<Boolean, String> result = popcontroller.ChangePassword();
				strErrorReason = result.getSecond();
				return result.getFirst();
			} else {
				strErrorReason = "Unable to change password. Task instance is null";
				return true;
			}
		} else {
			strErrorReason = "No need to change password.";
			return true;
		}
	}
	
	protected boolean precheck_24_id_expiration() {
		showMessage(I18nUtil.get("login.task.checkPasswordExpiry"));
		boolean idExpiration = true;
		strErrorReason = "ID has expired.\nPlease contact application administrator.";
		
		UserModel user = Global.getInstance().getLoginUsr();
		if(user != null && user.isPasswordExpired()) {
			idExpiration = false;
		}
		return idExpiration;
	}

	protected boolean precheck_26_application_expiration() {
		showMessage(I18nUtil.get("login.task.checkAppExpiry"));
		Config cfg = Config.getInstance();
		LocalDateTime now = LocalDateTime.now();
		if(now.isAfter(cfg.getInstallValidDate())) {
			StringJoiner sj = new StringJoiner("\n");
			sj.add("The application has expired.");
			sj.add("Please install a new version of the program.");
			sj.add("");
			sj.add("S/W install date : " + cfg.getInstallDateString());
			sj.add("S/W valid date : " + cfg.getInstallValidDateString());			
			strErrorReason = sj.toString();
			return false;
		} else {
			strErrorReason = "No need to change new application.";
			return true;
		}
	}
	
	protected abstract boolean precheck_35_dbconnection();

	protected abstract boolean precheck_36_ivdbconnection();

	protected boolean precheck_40_systemmessage() {		
		if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER))
			return true;
		showMessage(I18nUtil.get("login.task.getSystemMessages"));
		try {
			UserModel user = Global.getInstance().getLoginUsr();
			if (user == null) return true;
			String sessionId = user.getSessionId();
			SystemMessageClient client = new SystemMessageClient(Config.getInstance().server().getLoginReportUrl());
			// 동의 배너 ack를 먼저 보낸 뒤 활성 메시지를 받는다.
			if (pendingBannerAckId > 0) {
				boolean acked = client.acknowledge(sessionId, pendingBannerAckId);
				log.info("[Login] 동의 배너 ack(로그인 귀속): id={} 결과={}", pendingBannerAckId, acked);
				pendingBannerAckId = 0;
			}
			List<UserModel.SystemMessage> messages = client.fetchActiveMessages(sessionId);
			user.clearSystemMessages("login_success");
			for (UserModel.SystemMessage msg : messages) {
				if (msg.isValid())
					user.addSystemMessage("login_success", msg);
			}
			log.debug("[Login] 활성 시스템 메시지 적재: {}건", messages.size());
		} catch (Exception e) {
			log.warn("[Login] 시스템 메시지 처리 실패(무시, 로그인 계속): {}", e.getMessage());
		}
		return true;
	}

	protected boolean precheck_99_done() {
		Platform.runLater(() -> {
			if(popcontroller != null) popcontroller.getProgress().setProgress(1.0f);
		});
		// Server information query and notification when login is successful					
		// You can put any code you need to run on login here
		Config cfg = Config.getInstance();
		HttpPostMessenger iInfo = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, cfg.server().getLoginReportUrl(), "/info");
		// Example JsonObject 
		JsonObject reqInfo = new JsonObject();
		reqInfo.addProperty("info", "");
		APIResult apiResult = iInfo.requestPost(reqInfo);
		if(!apiResult.isSuccess()) {
			log.debug("[Login] 서버 정보 확인 실패: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());
		}

		return true;
	}
}
