package elbelor.modernizer;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 기존 FTP 설정을 Release 채널 시스템으로 마이그레이션하는 유틸리티.
 *
 * <p>기존 ftp.host/port/user/password 설정을
 * modernizer.prod.ftp.* 및 modernizer.test.ftp.* 설정으로 자동 변환한다.
 */
public class ConfigMigrator {

  private static final Logger logger = LoggerFactory.getLogger(ConfigMigrator.class);

  // 기존 Key
  private static final String LEGACY_FTP_HOST = "ftp.host";
  private static final String LEGACY_FTP_PORT = "ftp.port";
  private static final String LEGACY_FTP_USER = "ftp.user";
  private static final String LEGACY_FTP_PASSWORD = "ftp.password";

  // 신규 Key
  private static final String RELEASE_CHANNEL = "modernizer.release.channel";
  private static final String PROD_FTP_HOST = "modernizer.prod.ftp.host";
  private static final String PROD_FTP_PORT = "modernizer.prod.ftp.port";
  private static final String PROD_FTP_USER = "modernizer.prod.ftp.user";
  private static final String PROD_FTP_PASS = "modernizer.prod.ftp.password";
  private static final String PROD_FTP_PATH = "modernizer.prod.ftp.path";
  private static final String TEST_FTP_HOST = "modernizer.test.ftp.host";
  private static final String TEST_FTP_PORT = "modernizer.test.ftp.port";
  private static final String TEST_FTP_USER = "modernizer.test.ftp.user";
  private static final String TEST_FTP_PASS = "modernizer.test.ftp.password";
  private static final String TEST_FTP_PATH = "modernizer.test.ftp.path";

  /**
   * 기존 FTP 설정을 Release 채널 시스템으로 마이그레이션한다.
   * 신규 설정이 이미 존재하면 마이그레이션을 건너뛴다.
   */
  public static void migrateToReleaseChannels() {
    Config config = Config.getInstance();

    // 이미 신규 설정이 존재하면 마이그레이션 불필요
    if (!config.getString(PROD_FTP_HOST, "").isEmpty()) {
      logger.debug("Release 채널 설정이 이미 존재합니다. 마이그레이션 스킵.");
      return;
    }

    // 기존 설정이 없으면 마이그레이션 불필요
    if (config.getString(LEGACY_FTP_HOST, "").isEmpty()) {
      logger.debug("기존 FTP 설정이 없습니다. 마이그레이션 스킵.");
      return;
    }

    logger.info("FTP 설정을 Release 채널 시스템으로 마이그레이션 시작...");

    try {
      // 기존 설정 읽기
      String legacyHost = config.getString(LEGACY_FTP_HOST, "");
      // The port defaults to 21 when the legacy key is absent.
      String legacyPort = config.getString(LEGACY_FTP_PORT, "21");
      String legacyUser = config.getString(LEGACY_FTP_USER, "");
      String legacyPass = config.getString(LEGACY_FTP_PASSWORD, "");

      // 정식 Release 채널로 마이그레이션
      config.setString(PROD_FTP_HOST, legacyHost);
      config.setString(PROD_FTP_PORT, legacyPort);
      config.setString(PROD_FTP_USER, legacyUser);
      config.setString(PROD_FTP_PASS, legacyPass);
      // The path starts with a slash, unlike ReleaseChannel's segment names.
      config.setString(PROD_FTP_PATH, "/mview_release");

      // 테스트 채널도 동일하게 설정
      config.setString(TEST_FTP_HOST, legacyHost);
      config.setString(TEST_FTP_PORT, legacyPort);
      config.setString(TEST_FTP_USER, legacyUser);
      config.setString(TEST_FTP_PASS, legacyPass);
      config.setString(TEST_FTP_PATH, "/mview_test");

      // 기본 채널은 정식으로 설정
      config.setString(RELEASE_CHANNEL, ReleaseChannel.PRODUCTION.name());

      // The values set above are written out only by this call.
      config.Save(null);

      logger.info("FTP 설정 마이그레이션 완료: {} → PRODUCTION/TEST 듀얼 채널", legacyHost);

    } catch (Exception e) {
      // Exceptions are logged, not rethrown, so the caller never learns that the migration failed.
      logger.error("FTP 설정 마이그레이션 실패", e);
    }
  }

}
