/*
 * Checks the layers of Config against a StubServer. A value from the server config overrides the
 * local one, a user's own values load after login, and a cache file in the working folder supplies
 * the server values when the server doesn't answer. setUp notes whether the cache existed, so
 * tearDown deletes only a cache the test created. tearDown also clears both layers, so other
 * classes read local values again.
 */
package elbelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.cmn.RemoteConfigClient;
import stubserver.StubServer;

/** The config's server layer: server values override local ones, user values come after login, the cache stands in when the server is away. */
class ServerConfigLayerTest {
  static StubServer stub;
  static final Path CACHE = Path.of(System.getProperty("user.dir"), Config.SERVER_CACHE_FILE_NAME);
  static boolean cacheWasThere;

  @BeforeAll
  static void setUp() throws Exception {
    cacheWasThere = Files.exists(CACHE);
    stub = ServerTestEnv.start("cfgadmin:admin", "cfguser:doctor");
  }

  @AfterAll
  static void tearDown() throws Exception {
    Config.getInstance().getConfigStage().clearServerLayer();
    Config.getInstance().getConfigStage().clearUserLayer();
    Global.getInstance().setLoginUsr(null);
    stub.stop();
    if (!cacheWasThere) Files.deleteIfExists(CACHE);
  }

  @Test
  void serverThenUserThenLocal() throws Exception {
    Config cfg = Config.getInstance();
    // The local value is 0 and the server value is 30; after loading, both getString and getInt
    // return the server's 30.
    cfg.setString("common/login/usertimeout", "0");
    cfg.setString("mView/ocr/type", "tesseract");
    stub.setServerConfig("common/login/usertimeout", "30");
    assertTrue(cfg.loadServerConfig());
    assertEquals("30", cfg.getString("common/login/usertimeout"));
    assertEquals(30, cfg.getInt("common/login/usertimeout", 0));

    // only an admin may change the server layer; a user's own values come back after login
    String doctor = ServerTestEnv.login("cfguser", ServerTestEnv.PW).getSessionId();
    RemoteConfigClient client = new RemoteConfigClient(stub.url(), null);
    // The doctor's session is refused for a server key but accepted for its own user config.
    assertFalse(client.pushServerConfigKey(doctor, "common/login/usertimeout", "1"));
    assertTrue(client.pushUserConfig(doctor, Map.of("mView/ocr/type", "paddle")));
    assertTrue(cfg.loadUserConfig(doctor));
    assertEquals("paddle", cfg.getString("mView/ocr/type"));
    // With the admin's session the push is accepted, and a reload shows 45 instead of 30.
    String admin = ServerTestEnv.login("cfgadmin", ServerTestEnv.PW).getSessionId();
    assertTrue(client.pushServerConfigKey(admin, "common/login/usertimeout", "45"));
    assertTrue(cfg.loadServerConfig());
    assertEquals("45", cfg.getString("common/login/usertimeout"));

    // server away: the last fetched values come from the cache file
    cfg.setString("common/server/Login_Report/connect", "http://127.0.0.1:9");
    // The layer is cleared before the failing load, so the 45 read afterwards can only come from
    // the cache file.
    cfg.getConfigStage().clearServerLayer();
    // The failed load returns false and sets the flag that isServerConfigLoadFailed reports.
    assertFalse(cfg.loadServerConfig());
    assertTrue(cfg.isServerConfigLoadFailed());
    assertEquals("45", cfg.getString("common/login/usertimeout"));
  }
}
