package elbelor.cmn.config;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import elbelor.cmn.Config;
import elbelor.security.SecurePasswordManager;

/**
 * 보안 관련 설정 관리
 * 
 * 패스워드 관련 설정과 보안 상태 관리를 담당합니다.
 */
public class ConfigSecurity extends ConfigBase {
    
    /**
     * add returns true only for the first insert, so each key's warning is logged once per
     * instance, even across threads.
     */
    private final Set<String> warnedPasswordKeys = ConcurrentHashMap.newKeySet();

    public ConfigSecurity(Config config) {
        super(config);
    }
    
    /**
     * 보안 패스워드 조회 (설정값이 없으면 레거시 값을 fallback으로 전달)
     * 
     * @param configKey 설정 키
     * @return 보안 패스워드
     */
    public String getSecurePassword(String configKey) {
        // 환경변수 키 생성 (설정 키를 기반으로)
        String envKey = configKey.toUpperCase()
                .replace("/", "_")
                .replace(".", "_");
        
        // 레거시 패스워드 fallback
        String fallbackPassword = config.getString(configKey);
        // A whitespace-only setting counts as missing. Keys without a legacy value leave the
        // fallback null.
        if (fallbackPassword == null || fallbackPassword.trim().isEmpty()) {
            // 설정값이 없으면 레거시 값 사용
            fallbackPassword = getLegacyPasswordFallback(configKey);
        }
        
        // The environment key is derived from the config key. For example,
        // "mView/mviewserver/db/password" becomes "MVIEW_MVIEWSERVER_DB_PASSWORD", the name the
        // warning below tells operators to set.
        return SecurePasswordManager.getInstance().getSecurePassword(
            configKey, envKey, fallbackPassword);
    }
    
    /**
     * 레거시 패스워드 fallback 제공
     * 
     * @param configKey 설정 키
     * @return 레거시 패스워드 또는 null
     */
    private String getLegacyPasswordFallback(String configKey) {
        // 키별로 한 번만 경고 로그 출력
        switch (configKey) {
            case "mView/mviewserver/db/password":
                if (warnedPasswordKeys.add(configKey)) {
                    log.warn("[Login] SECURITY: mView DB 레거시 하드코딩 비밀번호 사용 중. " +
                        "운영 환경에서는 MVIEW_MVIEWSERVER_DB_PASSWORD 환경변수 또는 " +
                        "secure.properties 설정 필요.");
                }
                return "<MVIEW_DB_PASSWORD>";
            case "mView/iviewserver/db/password":
                if (warnedPasswordKeys.add(configKey)) {
                    log.warn("[Login] SECURITY: iView DB 레거시 하드코딩 비밀번호 사용 중. " +
                        "운영 환경에서는 MVIEW_IVIEWSERVER_DB_PASSWORD 환경변수 또는 " +
                        "secure.properties 설정 필요.");
                }
                return "<IVIEW_DB_PASSWORD>";
            default:
                // Other keys have no legacy value.
                return null;
        }
    }
    
    /**
     * 보안 패스워드 설정
     * 
     * @param configKey 설정 키
     * @param password 평문 패스워드
     */
    public void setSecurePassword(String configKey, String password) {
        try {
            SecurePasswordManager.getInstance().setSecurePassword(configKey, password);
        } catch (Exception e) {
            log.error("Failed to set secure password for key: {}", configKey, e);
            // The failure is rethrown unchecked with its cause, so callers need no checked
            // handling but still see the failure.
            throw new RuntimeException("Failed to set secure password", e);
        }
    }
    
    /**
     * 보안 상태 확인
     * 
     * @return 보안 상태 보고서
     */
    public String checkPasswordSecurityStatus() {
        SecurePasswordManager.SecurityStatus status = 
            SecurePasswordManager.getInstance().checkSecurityStatus();
        return status.getReport();
    }
    
    /**
     * 보안이 안전한지 확인
     * 
     * @return 모든 패스워드가 안전하면 true
     */
    public boolean areAllPasswordsSecure() {
        SecurePasswordManager.SecurityStatus status = 
            SecurePasswordManager.getInstance().checkSecurityStatus();
        return status.isAllSecure();
    }
}
