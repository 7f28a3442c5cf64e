package elbelor.cmn;

import java.util.Map;

import elbelor.fx.RegulatoryProfile;
import elbelor.interaction.InteractionProfile;
import elbelor.interaction.InteractionProfileManager;
import elbelor.mod.CheckSessionTask;
import elbelor.mod.ReportArchiver;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder of login, session and UI callback state, reached through getInstance().
 */
public class Global {
	protected static Logger log = LoggerFactory.getLogger(Global.class);
	// 싱글톤
	private static final Global instance = new Global();
	/**
	 * This runs during class initialization. An exception from Config here surfaces as
	 * ExceptionInInitializerError the first time Global is used.
	 */
	private Global() {
		// AES IV 키 우선순위: 환경변수 → 설정 → 레거시 폴백
		String ivKey = System.getenv("MVIEW_AES_IV_KEY");
		// A blank value counts as unset, so the next source in order is tried.
		if (ivKey == null || ivKey.trim().isEmpty()) {
			ivKey = Config.getInstance().getString("security/aes_iv_key");
		}
		if (ivKey == null || ivKey.trim().isEmpty()) {
			ivKey = getLegacyAesIvKeyFallback();
			log.warn("[Startup] SECURITY: 레거시 하드코딩 AES IV Key 사용 중. 운영 환경에서는 MVIEW_AES_IV_KEY 환경변수 또는 security/aes_iv_key 설정 필요.");
		}
		setAesIvKey(ivKey);
	}
	private String getLegacyAesIvKeyFallback() {
		return "PLACEHOLDER_IV16";
	}
	public static Global getInstance() {
		return instance;
	}

	// volatile: 멀티스레드 환경에서 가시성 보장
    private volatile StatusMessageListener statusMessageListener = null; // Status Bar 메시지 리스너
	private volatile UserModel loginUsr              = null;
	private volatile CheckSessionTask checkSession   = null;
	// InteractionProfile 정책 캐시. 로그인 변경 시 invalidate, 접근 시 lazy 로드.
	// {@link #invalidateInteractionProfile()} 호출 전에는 재로드 안 함.
	private volatile InteractionProfile interactionProfile = null;
	private       String _ivKey = ""; // AES IV 키
	private ReportArchiver _reportArchiver = null;
	// 기본값 normal
	private Enums.APP_MODE appMode  = Enums.APP_MODE.normal;

	/**
	 * This returns null for a user without an ID or session but leaves the field set.
	 * getInstitutionName reads the field directly and can still use such a user's group.
	 */
	public UserModel getLoginUsr() {
		// 방어적 검증: ID나 세션 정보 없으면 null 반환
		if(loginUsr != null && (loginUsr.getId() == null || loginUsr.getId().isBlank() || 
								 loginUsr.getSessionId() == null || loginUsr.getSessionId().isBlank())) {
			log.warn("[Login] user model이 비어있음 (ID 또는 세션 없음)");
			return null;
		}
		return loginUsr;
	}
	/**
	 * Passing null logs the user out in effect and also drops the cached profile.
	 */
	public void setLoginUsr(UserModel usr) {
		loginUsr = usr;
		invalidateInteractionProfile(); // 사용자 변경 → 프로파일 캐시 무효화
	}
	public void setLoginUsr(final String sessionId, final String id, final String pw, 
	                        final String role, final String name, final String group, 
	                        final Map<String, String> dns, final int pw_expiration) {

		loginUsr = new UserModel(sessionId, id, pw, role, name, group, dns, pw_expiration);
		invalidateInteractionProfile(); // 사용자 변경 → 프로파일 캐시 무효화
	}

	/**
	 * 현재 세션의 InteractionProfile 반환 (lazy load + 캐시).
	 * 로드 실패 시 CLASSIC 기본값으로 폴백.
	 */
	public InteractionProfile getInteractionProfile() {
		// The volatile field is read once into a local. Concurrent first callers may each load a
		// profile, and the last assignment wins.
		InteractionProfile p = interactionProfile;
		if (p == null) {
			try {
				p = InteractionProfileManager.loadActiveProfile();
			} catch (Exception e) {
				log.warn("[Interaction] 프로파일 로드 실패 — CLASSIC(현행) 폴백: {}", e.getMessage());
				// The fallback is cached too, so CLASSIC stays in effect until
				// invalidateInteractionProfile() or a login change.
				p = InteractionProfileManager.getClassicDefault();
			}
			interactionProfile = p;
		}
		return p;
	}

	/** 캐시 무효화 — 다음 접근 시 재로드. */
	public void invalidateInteractionProfile() {
		interactionProfile = null;
	}

	public String getInstitutionName() {
		// The configured name takes precedence, and the user's group is used only when it is
		// empty. The result is "" when neither exists.
		String name = Config.getInstance().getString("mView/user/institutionName", "");
		if (name.isEmpty()) {
			UserModel usr = loginUsr;
			if (usr != null && usr.getGroup() != null) {
				name = usr.getGroup();
			}
		}
		return name;
	}

	public void setCheckSessionTask(CheckSessionTask task) {
		checkSession = task;
	}
	public CheckSessionTask getCheckSessionTask() {
		// 세션 유무검사하는 쓰레드
		return checkSession;
	}
	/**
	 * No-op until a session task has been registered.
	 */
	public void updateLastAliveAction() {
		if(checkSession == null)
			return;
		checkSession.updateLastAliveAction();
	}

	public String getAesIvKey() {
		return _ivKey;
	}
	public void setAesIvKey(String s) {
		_ivKey = s;
	}

	public ReportArchiver getReportArchiver() {
		return _reportArchiver;
	}
	public void setReportArchiver(ReportArchiver reportArchiver) {
		_reportArchiver = reportArchiver;
	}

	public void readAppMode() {
		String mode = Config.getInstance().getString("common/application/mode");
		try {
			appMode = Enums.APP_MODE.fromString(mode);
		} catch(Exception ex) {
			// 예: 잘못된 값(abc), 빈 값, null 처리 → 기본값 normal
			appMode = Enums.APP_MODE.normal;
		}
		log.debug("[Startup] 앱 모드: {}", appMode);
	}
	public Enums.APP_MODE getAppMode() {
		return appMode;
	}

	/**
	 * AI 기능 비활성화 여부 확인.
	 *
	 * @return 규제 프로파일이 허용하지 않거나 앱 모드에 DISABLE_AI가 있으면 true
	 */
	public boolean isBusAiDisabled() {
		return computeBusAiDisabled(
			RegulatoryProfile.current().isBusAiPermitted(),
			appMode.hasFeature(Enums.APP_MODE.AppFeature.DISABLE_AI));
	}

	/**
	 * Gate 순수 합성(테스트 가능) — 하나라도 막히면 차단.
	 */
	static boolean computeBusAiDisabled(boolean busAiPermitted, boolean disableAiFeature) {
		// Both gates must allow AI. If busAiPermitted is false, AI is disabled regardless of the
		// app-mode feature.
		if (!busAiPermitted) return true;
		return disableAiFeature;
	}

	/**
	 * 서버 배제 모드 확인
	 *
	 * @return 서버 배제 모드 시 true
	 */
	public boolean isNoServer() {
		return getAppMode() != null && getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER);
	}

	/**
	 * Status Bar 메시지 표시 리스너
	 */
	@FunctionalInterface
	public interface StatusMessageListener {
		void showStatusMessage(String message, boolean isError);
	}
	
	/**
	 * Status Bar 메시지 표시 리스너 설정
	 * @param listener StatusBar 업데이트 콜백
	 */
	public void setStatusMessageListener(StatusMessageListener listener) {
        this.statusMessageListener = listener;
	}

	/**
	 * Status Bar 메시지 표시
	 * 리스너가 설정되지 않은 경우 로그만 출력
	 */
	public void showStatusMessage(String message, boolean isError) {
		// Listener exceptions are logged and swallowed, so a failing status bar never breaks the
		// caller.
		if(statusMessageListener != null) {
			try {
				statusMessageListener.showStatusMessage(message, isError);
			} catch(Exception e) {
				log.warn("[UI] Status Bar 메시지 표시 실패: {}", e.getMessage());
			}
		} else {
			// 리스너 없으면 로그만 남김
			if(isError) log.warn("[Status] {}", message);
			else        log.info("[Status] {}", message);
		}
	}
	
	/**
	 * 리포트 저장 완료 콜백 리스너
	 */
	@FunctionalInterface
	public interface ReportSavedListener {
		void onReportSaved(Enums.ReportSaveType reportType);
	}
	
	private volatile ReportSavedListener reportSavedListener = null;
	
	/**
	 * 리포트 저장 완료 리스너 설정
	 * @param listener 리포트 저장 콜백
	 */
	public void setReportSavedListener(ReportSavedListener listener) {
		this.reportSavedListener = listener;
	}
	
	/**
	 * 리포트 저장 완료 알림
	 * @param reportType 저장된 리포트 타입
	 */
	public void notifyReportSaved(Enums.ReportSaveType reportType) {
		// Without a listener, the notification is dropped without any log, unlike
		// showStatusMessage.
		if(reportSavedListener != null) {
			try {
				reportSavedListener.onReportSaved(reportType);
				// This is logged only when the listener returns normally.
				log.debug("[Report] 리포트 저장 알림 전송: type={}", reportType);
			} catch(Exception e) {
				log.warn("[Report] 리포트 저장 알림 실패: {}", e.getMessage());
			}
		}
	}
}
