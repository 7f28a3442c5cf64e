package elbelor.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import elbelor.etc.AES128Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 보안 패스워드 관리자
 * 
 * 우선순위:
 * 1. 환경변수
 * 2. 암호화된 설정 파일
 * 3. 기본값 (경고 메시지 출력)
 */
public class SecurePasswordManager {
    private static final Logger log = LoggerFactory.getLogger(SecurePasswordManager.class);
    
    private static final String SECURE_CONFIG_FILE = "secure.properties";
    private static final String KEY_FILE = ".mview.key";
    
    private Properties secureProperties;
    private String encryptionKey;
    private boolean secureLoadFailed = false;
    
    private SecurePasswordManager() {
        initialize();
    }
    
    public static SecurePasswordManager getInstance() {
        return SecurePasswordManagerHolder.INSTANCE;
    }
    

    private static class SecurePasswordManagerHolder {
        private static final SecurePasswordManager INSTANCE = new SecurePasswordManager();
    }
    
    private void initialize() {
        try {
            // 암호화 키 로드 또는 생성
            loadOrCreateEncryptionKey();
            
            // 보안 설정 파일 로드
            loadSecureProperties();
            
        } catch (Exception e) {
            log.error("[Config] 보안 패스워드 관리자 초기화 실패", e);
            secureProperties = new Properties();
        }
    }
    
    /**
     * 패스워드 조회 (보안 우선순위 적용)
     * 
     * @param configKey 설정파일 키 (예: "mView/mviewserver/db/password")
     * @param envKey 환경변수명
     * @param fallbackValue 기본값 (경고 출력)
     * @return 패스워드 또는 null
     */
    public String getSecurePassword(String configKey, String envKey, String fallbackValue) {
        // 1순위: 환경변수 
        String envPassword = System.getenv(envKey);
        if (envPassword != null && !envPassword.trim().isEmpty()) {
            log.debug("[Config] 환경변수 패스워드 사용: {}", envKey);
            return envPassword;
        }
        
        // 2순위: 암호화된 설정 파일
        String secureKey = configKey.replace("/", ".");
        String encryptedPassword = secureProperties.getProperty(secureKey);
        if (encryptedPassword != null && !encryptedPassword.trim().isEmpty()) {
            try {
                String decrypted = decryptPassword(encryptedPassword);
                log.debug("[Config] 암호화된 설정 파일에서 패스워드 로드: {}", configKey);
                return decrypted;
            } catch (Exception e) {
                log.warn("[Config] 패스워드 복호화 실패: {}", configKey, e);
            }
        }
        
        // 3순위: 기본값 (경고)
        if (fallbackValue != null && !fallbackValue.trim().isEmpty()) {
            log.warn("[Config] 기본값 패스워드 사용 중: {}. 환경변수 {} 또는 보안 설정 파일을 구성하세요.", 
                    configKey, envKey);
            return fallbackValue;
        }
        
        log.error("[Config] 패스워드 미설정: {}. 환경변수 {} 또는 보안 설정 파일을 구성하세요.", configKey, envKey);
        return null;
    }
    
    /**
     * 안전한 패스워드 설정 (설정 파일에 암호화하여 저장)
     */
    public void setSecurePassword(String configKey, String plainPassword) throws Exception {
        String secureKey = configKey.replace("/", ".");
        String encrypted = encryptPassword(plainPassword);
        secureProperties.setProperty(secureKey, encrypted);
        saveSecureProperties();
        log.info("[Config] 보안 패스워드 업데이트: {}", configKey);
    }
    
    private void loadOrCreateEncryptionKey() throws Exception {
        Path keyPath = Paths.get(System.getProperty("user.home"), KEY_FILE);
        
        if (Files.exists(keyPath)) {
            // 기존 키 로드
            encryptionKey = Files.readString(keyPath, StandardCharsets.UTF_8).trim();
            log.debug("[Config] 기존 암호화 키 로드: {}", keyPath);
        } else {
            // 새 키 생성
            encryptionKey = generateRandomKey();
            Files.writeString(keyPath, encryptionKey, StandardCharsets.UTF_8);
            
            // 키 파일 권한 설정 (소유자만 읽기/쓰기)
            try {
                Files.setPosixFilePermissions(keyPath, 
                    PosixFilePermissions.fromString("rw-------"));
            } catch (Exception e) {
                log.debug("[Config] POSIX 파일 권한 설정 불가(Windows 환경): {}", e.getMessage());
            }
            
            log.info("[Config] 새 암호화 키 생성: {}", keyPath);
        }
    }
    
    private void loadSecureProperties() {
        secureProperties = new Properties();
        Path configPath = Paths.get(System.getProperty("user.dir"), SECURE_CONFIG_FILE);
        
        if (Files.exists(configPath)) {
            try (InputStream is = Files.newInputStream(configPath)) {
                secureProperties.load(is);
                log.debug("[Config] 보안 설정 파일 로드: {}", configPath);
            } catch (Exception e) {
                log.warn("[Config] 보안 설정 파일 로드 실패", e);
                secureProperties = new Properties();
                secureLoadFailed = true;
            }
        } else {
            log.info("[Config] 보안 설정 파일 없음: {}. 첫 패스워드 저장 시 생성됩니다.", configPath);
        }
    }
    
    private void saveSecureProperties() throws Exception {
        Path configPath = Paths.get(System.getProperty("user.dir"), SECURE_CONFIG_FILE);
        if (secureLoadFailed) {
            throw new java.io.IOException("보안 설정 파일을 읽지 못해 저장하지 않습니다: " + configPath);
        }
        
        try (OutputStream os = Files.newOutputStream(configPath)) {
            secureProperties.store(os, "MP VIEW Secure Configuration - DO NOT EDIT MANUALLY");
            log.debug("[Config] 보안 설정 파일 저장: {}", configPath);
        }
        
        // 파일 권한 설정
        try {
            Files.setPosixFilePermissions(configPath, 
                PosixFilePermissions.fromString("rw-------"));
        } catch (Exception e) {
            // POSIX 권한을 지원하지 않는 환경에서는 무시
        }
    }
    
    private String encryptPassword(String plainPassword) throws Exception {
        AES128Util aes = new AES128Util(encryptionKey);
        String encrypted = aes.aesEncode(plainPassword);
        return Base64.getEncoder().encodeToString(encrypted.getBytes(StandardCharsets.UTF_8));
    }
    
    private String decryptPassword(String encryptedPassword) throws Exception {
        String decoded = new String(Base64.getDecoder().decode(encryptedPassword), 
            StandardCharsets.UTF_8);
        AES128Util aes = new AES128Util(encryptionKey);
        return aes.aesDecode(decoded);
    }
    
    private String generateRandomKey() {
        SecureRandom random = new SecureRandom();
        byte[] keyBytes = new byte[16]; // 128-bit 키
        random.nextBytes(keyBytes);
        return Base64.getEncoder().encodeToString(keyBytes);
    }
    
    /**
     * 보안 상태 확인 (관리자용)
     */
    public SecurityStatus checkSecurityStatus() {
        SecurityStatus status = new SecurityStatus();
        
        String[] criticalPasswords = {
            "mView/mviewserver/db/password",
            "mView/iviewserver/db/password"  
        };
        
        for (String key : criticalPasswords) {
            String envKey = key.toUpperCase().replace("/", "_").replace(".", "_");
            boolean hasEnvVar = System.getenv(envKey) != null;
            boolean hasSecureConfig = secureProperties.containsKey(key.replace("/", "."));
            
            if (hasEnvVar) {
                status.addSecurePassword(key, "Environment Variable");
            } else if (hasSecureConfig) {
                status.addSecurePassword(key, "Encrypted Config");
            } else {
                status.addInsecurePassword(key, "Hardcoded Default");
            }
        }
        
        return status;
    }
    
    public static class SecurityStatus {
        private final StringBuilder report = new StringBuilder();
        private int secureCount = 0;
        private int insecureCount = 0;
        
        void addSecurePassword(String key, String method) {
            report.append("✅ ").append(key).append(" - ").append(method).append("\n");
            secureCount++;
        }
        
        void addInsecurePassword(String key, String method) {
            report.append("⚠️  ").append(key).append(" - ").append(method).append("\n");
            insecureCount++;
        }
        
        public boolean isAllSecure() {
            return insecureCount == 0;
        }
        
        public String getReport() {
            return String.format("Password Security Status:\n%s\nSecure: %d, Insecure: %d",
                report.toString(), secureCount, insecureCount);
        }
    }
}
