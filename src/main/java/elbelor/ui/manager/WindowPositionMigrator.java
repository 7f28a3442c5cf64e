package elbelor.ui.manager;

import java.util.prefs.Preferences;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 기존 창 위치 설정을 신규 스키마로 마이그레이션합니다.
 *
 * <p>마이그레이션 대상:
 * <ul>
 *   <li>login_dialog: Preferences API → windows namespace</li>
 *   <li>bus_plugin: bus/window/* → windows/bus_plugin/*</li>
 *   <li>bus_login: bus/geometry/loginpopupposition → windows/bus_login/*</li>
 *   <li>mgai_login: mgai/geometry/loginpopupposition → windows/mgai_login/*</li>
 * </ul>
 *
 * <p>마이그레이션은 프로세스당 한 번만 실행되며,
 * 마이그레이션 대상 레거시 키가 없는 항목은 건너뜁니다.</p>
 */
public class WindowPositionMigrator {

    private static final Logger log = LoggerFactory.getLogger(WindowPositionMigrator.class);
    private static final String NEW_PREFIX = "windows/";
    /**
     * Set only after all four steps run. Each step catches its own exceptions, so a step that
     * fails still counts the run as done and is not retried in this process.
     */
    private static boolean migrated = false;

    private WindowPositionMigrator() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * 모든 창 위치 설정을 마이그레이션합니다.
     *
     * <p>이 메서드는 프로세스당 한 번만 실행됩니다.</p>
     * <p>레거시 키가 없는 항목은 자동 스킵됩니다.</p>
     */
    public static synchronized void migrate() {
        // migrate() is synchronized, so concurrent callers wait here and only the first runs the
        // steps.
        if (migrated) {
            log.debug("[Startup] 창 위치 마이그레이션 이미 완료됨");
            return;
        }

        log.info("[Startup] 창 위치 마이그레이션 시작...");

        try {
            int migratedCount = 0;

            // 1. login_dialog (Preferences API)
            if (migrateLoginDialog()) {
                migratedCount++;
            }

            // 2. bus_plugin window
            if (migrateBusWindows()) {
                migratedCount++;
            }

            // 3. bus_login popup
            if (migrateBusLoginPopup()) {
                migratedCount++;
            }

            // 4. mgai_login popup
            if (migrateMgAiLoginPopup()) {
                migratedCount++;
            }

            if (migratedCount > 0) {
                log.info("[Startup] 창 위치 마이그레이션 완료: {}건", migratedCount);
            } else {
                log.debug("[Startup] 창 위치 마이그레이션 대상 없음 (이미 신 형식 또는 미존재)");
            }

            // Reached only if nothing escapes to the outer catch; otherwise the flag stays false
            // and the next call runs every step again.
            migrated = true;

        } catch (Exception e) {
            log.error("[Startup] 창 위치 마이그레이션 실패", e);
        }
    }

    /**
     * login_dialog 위치 마이그레이션.
     * Preferences API → windows namespace
     *
     * @return 마이그레이션 수행 여부
     */
    private static boolean migrateLoginDialog() {
        try {
            // Preferences API에서 기존 위치 읽기
            Preferences oldPrefs = Preferences.userNodeForPackage(
                    Class.forName("elbelor.login.PopLoginController")
            );

            // -1 marks "not stored", so any negative coordinate is treated as absent and left in
            // the old node.
            double x = oldPrefs.getDouble("x", -1);
            double y = oldPrefs.getDouble("y", -1);

            // 유효한 위치만 마이그레이션 (-1 = 저장된 값 없음)
            if (x >= 0 && y >= 0) {
                Config config = Config.getInstance();
                config.setDouble(NEW_PREFIX + "login_dialog/x", x);
                config.setDouble(NEW_PREFIX + "login_dialog/y", y);
                // Saved before the old keys are removed: if Save throws, the legacy values remain
                // and the step runs again on the next start.
                config.Save(null);

                // 기존 Preferences 값 제거
                oldPrefs.remove("x");
                oldPrefs.remove("y");
                // If flush throws, the new keys are already saved, but the step is reported as not
                // migrated.
                oldPrefs.flush();

                log.info("[Startup] login_dialog 위치 마이그레이션: x={}, y={}", x, y);
                return true;
            }

            return false;

        } catch (Exception e) {
            log.warn("[Startup] login_dialog 위치 마이그레이션 실패: {}", e.getMessage());
            return false;
        }
    }

    /**
     * bus_plugin 창 위치 마이그레이션.
     * bus/window/* → windows/bus_plugin/*
     *
     * <p>마이그레이션 대상 레거시 키가 없으면 자동 스킵됩니다.</p>
     *
     * @return 마이그레이션 수행 여부
     */
    private static boolean migrateBusWindows() {
        try {
            Config config = Config.getInstance();

            // 레거시 키 확인
            String xStr = config.getString("bus/window/x", null);
            // Only x and y are required; a missing width or height is simply not copied.
            String yStr = config.getString("bus/window/y", null);
            String wStr = config.getString("bus/window/width", null);
            String hStr = config.getString("bus/window/height", null);

            // 레거시 키가 없으면 스킵
            if (xStr == null || yStr == null || xStr.isBlank() || yStr.isBlank()) {
                return false;
            }

            // 새 위치로 복사
            config.setString(NEW_PREFIX + "bus_plugin/x", xStr);
            config.setString(NEW_PREFIX + "bus_plugin/y", yStr);
            if (wStr != null) {
                config.setString(NEW_PREFIX + "bus_plugin/width", wStr);
            }
            if (hStr != null) {
                config.setString(NEW_PREFIX + "bus_plugin/height", hStr);
            }
            // The bus/window x and y keys are cleared, so this step does not overwrite
            // windows/bus_plugin on later process starts.
            config.setString("bus/window/x", "");
            config.setString("bus/window/y", "");
            config.Save(null);

            log.info("[Startup] bus_plugin 위치 마이그레이션: x={}, y={}, w={}, h={}",
                    xStr, yStr, wStr, hStr);
            return true;

        } catch (Exception e) {
            log.warn("[Startup] bus_plugin 위치 마이그레이션 실패: {}", e.getMessage());
            return false;
        }
    }

    /**
     * bus_login 팝업 위치 마이그레이션.
     * bus/geometry/loginpopupposition → windows/bus_login/*
     *
     * @return 마이그레이션 수행 여부
     */
    private static boolean migrateBusLoginPopup() {
        try {
            Config config = Config.getInstance();
            String position = config.getString("bus/geometry/loginpopupposition", null);

            if (position == null || position.isBlank()) {
                return false;
            }

            // "x,y" 형식 파싱
            String[] coords = position.split(",");
            if (coords.length < 2) {
                return false;
            }

            String xStr = coords[0].trim();
            String yStr = coords[1].trim();

            // 새 위치로 복사
            config.setString(NEW_PREFIX + "bus_login/x", xStr);
            config.setString(NEW_PREFIX + "bus_login/y", yStr);
            config.setString("bus/geometry/loginpopupposition", "");
            config.Save(null);

            log.info("[Startup] bus_login 위치 마이그레이션: x={}, y={}", coords[0], coords[1]);
            return true;

        } catch (Exception e) {
            log.warn("[Startup] bus_login 위치 마이그레이션 실패: {}", e.getMessage());
            return false;
        }
    }

    /**
     * mgai_login 팝업 위치 마이그레이션.
     * mgai/geometry/loginpopupposition → windows/mgai_login/*
     *
     * @return 마이그레이션 수행 여부
     */
    private static boolean migrateMgAiLoginPopup() {
        try {
            Config config = Config.getInstance();
            String position = config.getString("mgai/geometry/loginpopupposition", null);

            if (position == null || position.isBlank()) {
                return false;
            }

            // "x,y" 형식 파싱
            String[] coords = position.split(",");
            if (coords.length < 2) {
                return false;
            }

            String xStr = coords[0].trim();
            String yStr = coords[1].trim();

            // 새 위치로 복사
            config.setString(NEW_PREFIX + "mgai_login/x", xStr);
            config.setString(NEW_PREFIX + "mgai_login/y", yStr);
            config.setString("mgai/geometry/loginpopupposition", "");
            config.Save(null);

            log.info("[Startup] mgai_login 위치 마이그레이션: x={}, y={}", coords[0], coords[1]);
            return true;

        } catch (Exception e) {
            log.warn("[Startup] mgai_login 위치 마이그레이션 실패: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 마이그레이션이 이미 수행되었는지 확인합니다.
     *
     * @return 마이그레이션 완료 여부
     */
    public static boolean isMigrated() {
        return migrated;
    }

    /**
     * 테스트용: 마이그레이션 상태를 리셋합니다.
     *
     * <p><b>주의:</b> 프로덕션 코드에서 사용하지 마세요.</p>
     */
    static void resetMigrationState() {
        migrated = false;
        log.warn("Migration state has been reset (should only be used in tests!)");
    }
}
