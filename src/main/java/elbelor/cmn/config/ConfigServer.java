package elbelor.cmn.config;

import elbelor.cmn.Config;

/**
 * 서버 관련 설정을 관리하는 클래스입니다.
 * Login/Report, PACS, DB, AI 등 다양한 서버 접속 정보를 관리합니다.
 */
public class ConfigServer extends ConfigBase {

    // === 서버 URL 설정 키 ===
    private static final String KEY_LOGIN_REPORT_URL = "common/server/Login_Report/connect";
    /**
     * These key strings are the paths under which values are stored. Changing one reads and writes
     * a different entry, so anything saved under the old path is no longer seen.
     */
    private static final String KEY_BREAST_US_SAVE_URL = "common/server/breastussave/connect";
    private static final String KEY_WEB_SERVER_URL = "common/server/WEB/connect";
    private static final String KEY_AI_BUS_URL = "common/server/AI/connect";
    private static final String KEY_AI_MG_URL = "mgai/server_url";
    private static final String KEY_AI_MG_LOCAL_PATH = "mgai/local_path";
    private static final String KEY_PACS_URL = "common/server/PACS/connect";
    private static final String KEY_PACS_AE_TITLE = "common/server/PACS/aetitle";
    private static final String KEY_PACS_PROTOCOL = "common/server/PACS/protocol";
    private static final String KEY_OCR_PADDLE_URL = "common/server/OCR/paddle/connect";

    // === mPACS 데이터베이스 설정 키 ===
    private static final String KEY_MPACS_DB_URL = "mView/mviewserver/db/connect";
    private static final String KEY_MPACS_DB_USER = "mView/mviewserver/db/user";
    private static final String KEY_MPACS_DB_PASSWORD = "mView/mviewserver/db/password";

    // === iView 데이터베이스 설정 키 ===
    private static final String KEY_IVIEW_DB_URL = "mView/iviewserver/db/connect";
    private static final String KEY_IVIEW_DB_USER = "mView/iviewserver/db/user";
    private static final String KEY_IVIEW_DB_PASSWORD = "mView/iviewserver/db/password";
    private static final String KEY_IVIEW_SMB_PATH = "mView/iviewserver/smb/path";

    // === QR 서비스 설정 키 ===
    private static final String KEY_QR_LOCAL_AET = "mView/qrservice/localaet";
    private static final String KEY_QR_LOCAL_PORT = "mView/qrservice/localport";
    private static final String KEY_QR_LAST_SCP = "mView/qrscp/lastqrn";

    // === BusReceiver 설정 키 ===
    private static final String KEY_BUS_RECEIVER_AET = "busreceiver/server/PACS/aetitle";
    /**
     * BusReceiver keys sit under their own "busreceiver" root rather than "common" or "mView", so
     * they are stored apart from the PACS keys above.
     */
    private static final String KEY_BUS_RECEIVER_PORT = "busreceiver/server/PACS/port";
    private static final String KEY_BUS_RECEIVER_STORE_PATH = "busreceiver/server/storepath";

    // === 기본값 ===
    private static final String DEFAULT_LOGIN_REPORT_URL = "http://192.168.0.202:7393";
    /**
     * The two AI defaults hold the same address but are separate constants, so changing one leaves
     * the other as it is.
     */
    private static final String DEFAULT_AI_BUS_URL = "http://192.168.10.227:3000";
    private static final String DEFAULT_AI_MG_URL = "http://192.168.10.227:3000";
    private static final String DEFAULT_PACS_URL = "http://192.168.10.227:13486";
    private static final String DEFAULT_PACS_AE_TITLE = "MVIEW";
    private static final String DEFAULT_MPACS_DB_URL = "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs";
    private static final String DEFAULT_IVIEW_DB_URL = "jdbc:sqlserver://192.168.0.222:1433;DatabaseName=mView";

    /**
     * ConfigServer 생성자.
     *
     * @param config Config 인스턴스
     */
    public ConfigServer(Config config) {
        super(config);
    }

    // =====================================================
    // 서버 URL 설정
    // =====================================================

    /**
     * Login/Report 서버 URL을 가져옵니다.
     *
     * @return Login/Report 서버 URL
     */
    public String getLoginReportUrl() {
        // This is the only getter that passes its value through config.convertUrl. Every other URL
        // here is returned exactly as stored.
        return config.convertUrl(getString(KEY_LOGIN_REPORT_URL, DEFAULT_LOGIN_REPORT_URL));
    }

    /**
     * Login/Report 서버 주소(IP:Port)만 가져옵니다.
     * 
     * @return "192.168.10.68:7392" 형식. 
     */
    public String getLoginReportHost() {
        String url = getLoginReportUrl();
        if (url.startsWith("https://")) {
            return url.substring(8);
        }
        if (url.startsWith("http://")) {
            return url.substring(7);
        }
        // A value with no scheme is returned as it is.
        return url;
    }

    /**
     * Login/Report 서버 URL을 설정합니다.
     *
     * @param url Login/Report 서버 URL
     * @return 성공 여부
     */
    public boolean setLoginReportUrl(String url) {
        return setString(KEY_LOGIN_REPORT_URL, url);
    }

    /**
     * Breast US 저장 서버 URL을 가져옵니다.
     *
     * @return Breast US 서버 URL
     */
    public String getBreastUsSaveUrl() {
        return getString(KEY_BREAST_US_SAVE_URL, "http://192.168.10.227:7393");
    }

    /**
     * Breast US 저장 서버 URL을 설정합니다.
     *
     * @param url Breast US 서버 URL
     * @return 성공 여부
     */
    public boolean setBreastUsSaveUrl(String url) {
        return setString(KEY_BREAST_US_SAVE_URL, url);
    }

    /**
     * Web 서버 URL을 가져옵니다.
     *
     * @return Web 서버 URL
     */
    public String getWebServerUrl() {
        return getString(KEY_WEB_SERVER_URL, "http://192.168.10.227:5173");
    }

    /**
     * Web 서버 URL을 설정합니다.
     *
     * @param url Web 서버 URL
     * @return 성공 여부
     */
    public boolean setWebServerUrl(String url) {
        return setString(KEY_WEB_SERVER_URL, url);
    }

    /**
     * AI Bus 서버 URL을 가져옵니다.
     *
     * @return AI Bus 서버 URL
     */
    public String getAiBusUrl() {
        return getString(KEY_AI_BUS_URL, DEFAULT_AI_BUS_URL);
    }

    /**
     * AI Bus 서버 URL을 설정합니다.
     *
     * @param url AI Bus 서버 URL
     * @return 성공 여부
     */
    public boolean setAiBusUrl(String url) {
        return setString(KEY_AI_BUS_URL, url);
    }

    /**
     * AI MG 서버 URL을 가져옵니다.
     * 우선순위: 환경변수 MVIEW_MGAI_SERVER_URL > Config 파일 > 기본값
     *
     * @return AI MG 서버 URL
     */
    public String getAiMgUrl() {
        // Read on every call and not cached, so a change to the variable needs no config reload.
        // An empty value counts as unset and falls through to the config file.
        String envUrl = System.getenv("MVIEW_MGAI_SERVER_URL");
        if (envUrl != null && !envUrl.isEmpty()) {
            return envUrl;
        }
        return getString(KEY_AI_MG_URL, DEFAULT_AI_MG_URL);
    }

    /**
     * AI MG 서버 URL을 설정합니다.
     *
     * @param url AI MG 서버 URL
     * @return 성공 여부
     */
    public boolean setAiMgUrl(String url) {
        // Writes only the config entry. While MVIEW_MGAI_SERVER_URL is set and non-empty,
        // getAiMgUrl keeps returning the variable, so this value is not seen until the variable is
        // cleared.
        return setString(KEY_AI_MG_URL, url);
    }

    /**
     * AI MG 분석 결과 로컬 저장 경로를 가져옵니다.
     * 우선순위: 환경변수 MVIEW_MGAI_LOCAL_PATH > Config 파일 > 기본값
     *
     * @return AI MG 로컬 저장 경로
     */
    public String getAiMgLocalPath() {
        // Same precedence as getAiMgUrl: a non-empty MVIEW_MGAI_LOCAL_PATH always wins over the
        // stored path.
        String envPath = System.getenv("MVIEW_MGAI_LOCAL_PATH");
        if (envPath != null && !envPath.isEmpty()) {
            return envPath;
        }
        // The default ends with a separator. Stored values are not checked for a trailing
        // separator.
        return getString(KEY_AI_MG_LOCAL_PATH, "C:\\pacsdata\\mg_ai\\");
    }

    /**
     * AI MG 분석 결과 로컬 저장 경로를 설정합니다.
     *
     * @param path 로컬 저장 경로
     * @return 성공 여부
     */
    public boolean setAiMgLocalPath(String path) {
        // Has no effect on reads while MVIEW_MGAI_LOCAL_PATH is set and non-empty.
        return setString(KEY_AI_MG_LOCAL_PATH, path);
    }

    /**
     * PACS 서버 URL을 가져옵니다.
     *
     * @return PACS 서버 URL
     */
    public String getPacsUrl() {
        return getString(KEY_PACS_URL, DEFAULT_PACS_URL);
    }

    /**
     * PACS 서버 URL을 설정합니다.
     *
     * @param url PACS 서버 URL
     * @return 성공 여부
     */
    public boolean setPacsUrl(String url) {
        return setString(KEY_PACS_URL, url);
    }

    /**
     * PACS AE Title을 가져옵니다.
     *
     * @return PACS AE Title
     */
    public String getPacsAeTitle() {
        return getString(KEY_PACS_AE_TITLE, DEFAULT_PACS_AE_TITLE);
    }

    /**
     * PACS AE Title을 설정합니다.
     *
     * @param aeTitle PACS AE Title
     * @return 성공 여부
     */
    public boolean setPacsAeTitle(String aeTitle) {
        return setString(KEY_PACS_AE_TITLE, aeTitle);
    }

    /**
     * PACS 프로토콜을 가져옵니다.
     *
     * @return PACS 프로토콜 (기본값: Get)
     */
    public String getPacsProtocol() {
        // Stored as free text. Nothing here checks it against a set of protocol names.
        return getString(KEY_PACS_PROTOCOL, "Get");
    }

    /**
     * PACS 프로토콜을 설정합니다.
     *
     * @param protocol PACS 프로토콜
     * @return 성공 여부
     */
    public boolean setPacsProtocol(String protocol) {
        return setString(KEY_PACS_PROTOCOL, protocol);
    }

    /**
     * OCR PaddleOCR 서버 URL을 가져옵니다.
     *
     * @return OCR PaddleOCR 서버 URL
     */
    public String getOcrPaddleUrl() {
        return getString(KEY_OCR_PADDLE_URL, "http://192.168.10.227:8001");
    }

    /**
     * OCR PaddleOCR 서버 URL을 설정합니다.
     *
     * @param url OCR PaddleOCR 서버 URL
     * @return 성공 여부
     */
    public boolean setOcrPaddleUrl(String url) {
        return setString(KEY_OCR_PADDLE_URL, url);
    }

    // =====================================================
    // mPACS 데이터베이스 설정
    // =====================================================

    /**
     * mPACS 데이터베이스 URL을 가져옵니다.
     *
     * @return mPACS 데이터베이스 URL
     */
    public String getMpacsDbUrl() {
        return getString(KEY_MPACS_DB_URL,
                "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs");
    }

    /**
     * mPACS 데이터베이스 URL을 설정합니다.
     *
     * @param url mPACS 데이터베이스 URL
     * @return 성공 여부
     */
    public boolean setMpacsDbUrl(String url) {
        return setString(KEY_MPACS_DB_URL, url);
    }

    /**
     * mPACS 데이터베이스 사용자를 가져옵니다.
     *
     * @return mPACS 데이터베이스 사용자
     */
    public String getMpacsDbUser() {
        return getString(KEY_MPACS_DB_USER, "sa");
    }

    /**
     * mPACS 데이터베이스 사용자를 설정합니다.
     *
     * @param user 데이터베이스 사용자
     * @return 성공 여부
     */
    public boolean setMpacsDbUser(String user) {
        return setString(KEY_MPACS_DB_USER, user);
    }

    // =====================================================
    // iView 데이터베이스 설정
    // =====================================================

    /**
     * iView 데이터베이스 URL을 가져옵니다.
     *
     * @return iView 데이터베이스 URL
     */
    public String getIviewDbUrl() {
        return getString(KEY_IVIEW_DB_URL,
                "jdbc:sqlserver://192.168.0.222:1433;DatabaseName=mView");
    }

    /**
     * iView 데이터베이스 URL을 설정합니다.
     *
     * @param url iView 데이터베이스 URL
     * @return 성공 여부
     */
    public boolean setIviewDbUrl(String url) {
        return setString(KEY_IVIEW_DB_URL, url);
    }

    /**
     * iView 데이터베이스 사용자를 가져옵니다.
     *
     * @return iView 데이터베이스 사용자
     */
    public String getIviewDbUser() {
        return getString(KEY_IVIEW_DB_USER, "sa");
    }

    /**
     * iView 데이터베이스 사용자를 설정합니다.
     *
     * @param user 데이터베이스 사용자
     * @return 성공 여부
     */
    public boolean setIviewDbUser(String user) {
        return setString(KEY_IVIEW_DB_USER, user);
    }

    /**
     * iView 데이터베이스 설정이 유효한지 확인합니다.
     *
     * @return iView 설정 유효 여부
     */
    public boolean isIviewEnabled() {
        String url = getIviewDbUrl();
        // "none" in any case, such as "NONE", switches iView off just like an empty URL. Any other
        // non-empty text counts as enabled, even if it is not a valid JDBC URL.
        return url != null && !url.isEmpty() && !"none".equalsIgnoreCase(url);
    }

    /**
     * iView SMB 경로를 가져옵니다.
     *
     * @return iView SMB 경로
     */
    public String getIviewSmbPath() {
        // The Java literal holds two leading backslashes, which form the UNC share prefix.
        return getString(KEY_IVIEW_SMB_PATH, "\\\\192.168.0.222");
    }

    /**
     * iView SMB 경로를 설정합니다.
     *
     * @param path iView SMB 경로
     * @return 성공 여부
     */
    public boolean setIviewSmbPath(String path) {
        return setString(KEY_IVIEW_SMB_PATH, path);
    }

    // =====================================================
    // QR 서비스 설정
    // =====================================================

    /**
     * 로컬 AE Title를 가져옵니다.
     *
     * @return 로컬 AE Title
     */
    public String getQrLocalAeTitle() {
        return getString(KEY_QR_LOCAL_AET, "MVIEW");
    }

    /**
     * 로컬 AE Title를 설정합니다.
     *
     * @param aeTitle 로컬 AE Title
     * @return 성공 여부
     */
    public boolean setQrLocalAeTitle(String aeTitle) {
        return setString(KEY_QR_LOCAL_AET, aeTitle);
    }

    /**
     * 로컬 QR 포트를 가져옵니다.
     *
     * @return 로컬 QR 포트
     */
    public int getQrLocalPort() {
        // Ports are stored as integers. Neither this getter nor setQrLocalPort checks the 0 to
        // 65535 range.
        return getInt(KEY_QR_LOCAL_PORT, 13485);
    }

    /**
     * 로컬 QR 포트를 설정합니다.
     *
     * @param port 로컬 QR 포트
     * @return 성공 여부
     */
    public boolean setQrLocalPort(int port) {
        return setInt(KEY_QR_LOCAL_PORT, port);
    }

    /**
     * 마지막 QR SCP를 가져옵니다.
     *
     * @return 마지막 QR SCP
     */
    public String getLastQrScp() {
        // The fallback "Unknown" is a plain string, so callers cannot tell it apart from an SCP
        // actually named that.
        return getString(KEY_QR_LAST_SCP, "Unknown");
    }

    /**
     * 마지막 QR SCP를 설정합니다.
     *
     * @param scp 마지막 QR SCP
     * @return 성공 여부
     */
    public boolean setLastQrScp(String scp) {
        return setString(KEY_QR_LAST_SCP, scp);
    }

    // =====================================================
    // BusReceiver 설정
    // =====================================================

    /**
     * BusReceiver AE Title을 가져옵니다.
     *
     * @return BusReceiver AE Title
     */
    public String getBusReceiverAeTitle() {
        return getString(KEY_BUS_RECEIVER_AET, "BUSRECEIVER");
    }

    /**
     * BusReceiver AE Title을 설정합니다.
     *
     * @param aeTitle BusReceiver AE Title
     * @return 성공 여부
     */
    public boolean setBusReceiverAeTitle(String aeTitle) {
        return setString(KEY_BUS_RECEIVER_AET, aeTitle);
    }

    /**
     * BusReceiver 포트를 가져옵니다.
     *
     * @return BusReceiver 포트
     */
    public int getBusReceiverPort() {
        return getInt(KEY_BUS_RECEIVER_PORT, 13487);
    }

    /**
     * BusReceiver 포트를 설정합니다.
     *
     * @param port BusReceiver 포트
     * @return 성공 여부
     */
    public boolean setBusReceiverPort(int port) {
        return setInt(KEY_BUS_RECEIVER_PORT, port);
    }

    /**
     * BusReceiver 저장 경로를 가져옵니다.
     *
     * @return BusReceiver 저장 경로
     */
    public String getBusReceiverStorePath() {
        return getString(KEY_BUS_RECEIVER_STORE_PATH, "c:\\pacsdata\\busreceiver");
    }

    /**
     * BusReceiver 저장 경로를 설정합니다.
     *
     * @param path BusReceiver 저장 경로
     * @return 성공 여부
     */
    public boolean setBusReceiverStorePath(String path) {
        return setString(KEY_BUS_RECEIVER_STORE_PATH, path);
    }

    // =====================================================
    // 서버 설정 유틸리티
    // =====================================================

    /**
     * 서버 설정이 존재하는지 확인합니다.
     *
     * @return 기본 서버 설정 존재 여부
     */
    public boolean hasBasicServerConfiguration() {
        String loginUrl = getLoginReportUrl();
        String mpacsDbUrl = getMpacsDbUrl();

        // Both the Login/Report URL and the mPACS DB URL must be non-empty. The null checks cover
        // a getter returning null.
        return loginUrl != null && !loginUrl.isEmpty() &&
                mpacsDbUrl != null && !mpacsDbUrl.isEmpty();
    }

    /**
     * AI 서버 설정이 존재하는지 확인합니다.
     *
     * @return AI 서버 설정 존재 여부
     */
    public boolean hasAiServerConfiguration() {
        String busUrl = getAiBusUrl();
        String mgUrl = getAiMgUrl();

        // Either AI URL is enough. The MG URL counts even when it comes only from the environment
        // variable.
        return (busUrl != null && !busUrl.isEmpty()) ||
                (mgUrl != null && !mgUrl.isEmpty());
    }

    /**
     * 서버 설정을 로그에 출력합니다.
     */
    public void logServerConfiguration() {
        // Logged at debug level. Each value is re-read here, so the output shows the environment
        // override for the MG AI URL and the current iView state. Only the DB user names are
        // logged, not passwords.
        log.debug("[Config] === 서버 설정 ===");
        log.debug("[Config] Login/Report URL: {}", getLoginReportUrl());
        log.debug("[Config] BUS AI URL: {}", getAiBusUrl());
        log.debug("[Config] MG AI URL: {}", getAiMgUrl());
        log.debug("[Config] PACS URL: {}", getPacsUrl());
        log.debug("[Config] PACS AE Title: {}", getPacsAeTitle());
        log.debug("[Config] MPACS DB URL: {}", getMpacsDbUrl());
        log.debug("[Config] MPACS DB User: {}", getMpacsDbUser());
        log.debug("[Config] IView DB URL: {}", getIviewDbUrl());
        log.debug("[Config] IView Enabled: {}", isIviewEnabled());
        log.debug("[Config] IView SMB Path: {}", getIviewSmbPath());
        log.debug("[Config] OCR Paddle URL: {}", getOcrPaddleUrl());
        log.debug("[Config] QR Local AET: {}", getQrLocalAeTitle());
        log.debug("[Config] QR Local Port: {}", getQrLocalPort());
        log.debug("[Config] ===================");
    }
}
