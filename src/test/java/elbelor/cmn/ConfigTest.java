/*
 * Exercises Config on a temporary config file: built-in defaults and caller fallbacks, save and
 * reload of typed values and item metadata, layering of server, user and local values with a local
 * HTTP server and its cache file, and the install-date check that reads mpview.hcs from user.dir.
 * Each test builds fresh instances through newConfig, so a second instance sees what the first
 * saved to dir.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

class ConfigTest {

    @TempDir
    Path dir;

    private Config newConfig() {
        return new Config(dir.resolve(Config.CONFIG_FILE_NAME));
    }

    @Test
    void defaultsForOneArgumentReads() {
        Config c = newConfig();
        // One-argument reads of registered keys return the built-in default, even an empty one.
        assertEquals("All,US,MG,CT,MR,OT", c.getString("common/dicom/type/modality"));
        assertEquals("", c.getString("mView/ocr/capture/pid/targetprocess"));
        assertEquals("0.95", c.getString("bus/diagnosis/birads/C5"));
        // unregistered: null for one argument, the caller's default for two
        assertNull(c.getString("no/such/key"));
        assertEquals("d", c.getString("no/such/key", "d"));
        // a two-argument read keeps the caller's default even for a registered key
        assertEquals("MVIEW", c.getString("mView/qrservice/localaet", "MVIEW"));
        // A value that can't be parsed as an int yields the caller's default.
        c.setString("x/int", "abc");
        assertEquals(7, c.getInt("x/int", 7));
        assertTrue(c.getBoolean("x/missing", true));
    }

    @Test
    void saveAndReloadKeepsTreeValuesAndItems() throws Exception {
        Config c = newConfig();
        c.setString("mView/search/fill modality", "MG");
        c.setInt("mView/qrservice/localport", 11112);
        c.setBoolean("mView/flag", true);
        c.setColor("mView/overlay/textcolor", new Color(1, 0.5, 0, 1));
        c.setFont("mView/overlay/font", Font.font("System", 13));
        // Stores value, default and description; value F2 differs from default F1, which makes the
        // item customised.
        c.setString("common/shortcut/mview/OCR Search", "F2", "F1", "shortcut.mview.ocrSearch.desc");
        // A child key under the shortcut; the shortcut keeps its own value next to its children.
        c.setString("common/shortcut/mview/OCR Search/stray", "x");
        assertTrue(c.Save(null));

        // Path segments become nested JSON objects, and a segment may contain spaces.
        JsonObject root = JsonParser.parseString(Files.readString(dir.resolve("config.json"))).getAsJsonObject();
        assertEquals("MG", root.getAsJsonObject("mView").getAsJsonObject("search").get("fill modality").getAsString());

        Config r = newConfig();
        assertEquals("MG", r.getString("mView/search/fill modality"));
        assertEquals(11112, r.getInt("mView/qrservice/localport", 0));
        assertTrue(r.getBoolean("mView/flag", false));
        assertEquals(new Color(1, 0.5, 0, 1), r.getColor("mView/overlay/textcolor", Color.WHITE));
        assertEquals(13.0, r.getFont("mView/overlay/font").getSize());
        // A font of size 0 reads back as null.
        r.setString("mView/overlay/font", "System,NORMAL,REGULAR,0");
        assertNull(r.getFont("mView/overlay/font"));
        Config.ConfigItem it = r.findItem("common/shortcut/mview/OCR Search");
        assertEquals("F2", it.value);
        assertEquals("F1", it.defvalue);
        assertEquals("shortcut.mview.ocrSearch.desc", it.description);
        assertTrue(Config.isCustomizedItem(it));
        assertEquals(List.of("stray"), r.getChildrenKey("common/shortcut/mview/OCR Search"));
        assertTrue(r.deleteConfig("common/shortcut/mview/OCR Search/stray"));
        assertEquals(List.of(), r.getChildrenKey("common/shortcut/mview/OCR Search"));
        assertEquals("F2", r.getString("common/shortcut/mview/OCR Search"));
        // An unknown path yields null, while a known one without children yields an empty list.
        assertNull(r.getChildrenKey("common/none"));
    }

    @Test
    void serverLayerWinsOverUserAndLocal() throws Exception {
        // Port 0 lets the system choose a free port; the handler returns a single server item.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/api/config/server", ex -> {
            byte[] b = "{\"items\":{\"bus/diagnosis/birads/C5\":\"0.9\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        srv.start();
        try {
            Config c = newConfig();
            // The server base URL comes from this key; loadServerConfig reaches the handler's path
            // under it.
            c.setString("common/server/Login_Report/connect", "http://127.0.0.1:" + srv.getAddress().getPort() + "/");
            c.setString("bus/diagnosis/birads/C5", "0.8");
            c.setString("mView/u", "local");
            // The user layer overrides local values for both keys.
            c.getConfigStage().applyUserConfig(Map.of("bus/diagnosis/birads/C5", "0.85", "mView/u", "user"));
            assertEquals("user", c.getString("mView/u"));
            assertEquals("0.85", c.getString("bus/diagnosis/birads/C5"));
            // a local write of a key the user layer holds is not shadowed by the old user value
            c.setString("mView/u", "changed");
            assertEquals("changed", c.getString("mView/u"));
            // The server value 0.9 then wins over user 0.85 and local 0.8, and a cache file is
            // written.
            assertTrue(c.loadServerConfig());
            assertEquals("0.9", c.getString("bus/diagnosis/birads/C5"));
            assertEquals(0.9, c.getDouble("bus/diagnosis/birads/C5", 0), 1e-9);
            assertFalse(c.isServerConfigLoadFailed());
            assertTrue(Files.exists(dir.resolve(Config.SERVER_CACHE_FILE_NAME)));
            assertTrue(c.Save(null));
        } finally {
            srv.stop(0);
        }
        // Server gone: the next start falls back to the cache file and reports the failure.
        Config r = newConfig();
        assertFalse(r.loadServerConfig());
        assertTrue(r.isServerConfigLoadFailed());
        assertEquals("0.9", r.getString("bus/diagnosis/birads/C5"));
        assertEquals("0.8", r.findItem("bus/diagnosis/birads/C5").value);
        assertEquals(ServerConfigState.ChipKind.CACHE, r.getServerConfigState().chipForServerKey("bus/diagnosis/birads/C5"));
    }

    @Test
    void installExpiryGateReadsHcsInstallDate() throws Exception {
        // user.dir is redirected to dir so mpview.hcs is found there, and restored in finally.
        String old = System.getProperty("user.dir");
        // Unpadded date parts, read back zero-padded to two digits.
        Files.writeString(dir.resolve("mpview.hcs"), "Installation Date and Time=2020-1-2 3:4:5\n");
        try {
            System.setProperty("user.dir", dir.toString());
            Config c = newConfig();
            assertEquals("2020-01-02 03:04:05", c.getInstallDateString());
            assertTrue(java.time.LocalDateTime.now().isAfter(c.getInstallValidDate()));
            // Save records the config.json hash in the HCS file
            c.setString("a/b", "1");
            assertTrue(c.Save(null));
            assertTrue(Files.readString(dir.resolve("mpview.hcs")).contains("config.json hash="));
        } finally {
            System.setProperty("user.dir", old);
        }
    }
}
