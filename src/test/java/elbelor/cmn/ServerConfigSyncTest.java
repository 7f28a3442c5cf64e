/*
 * Tests ServerConfigSync with a fetch function that, on its first call, records an admin save and
 * removal as if they arrived while the response was in flight. The response map is copied before
 * the change, so it is stale; the recorded admin changes must overlay it until a later fetch
 * carries them, and losing the server address drops back to local values.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigSyncTest {

    @TempDir
    Path dir;

    @Test
    void adminChangeDuringFetchSurvivesStaleResponseThenIsDropped() {
        ConfigStage stage = new ConfigStage();
        AtomicReference<ServerConfigSync> ref = new AtomicReference<>();
        Map<String, String> serverSide = new HashMap<>(Map.of("k", "old", "gone", "x"));
        // The lambda needs the sync it is passed to, so it reaches it through ref, set right after
        // construction.
        ServerConfigSync sync = new ServerConfigSync(stage, new AtomicLong(), () -> {
            Map<String, String> answer = new HashMap<>(serverSide);
            // The guard lets the in-flight change happen only on the first fetch.
            if (ref.get().state().adminChanges().isEmpty() && serverSide.get("k").equals("old")) {
                // the admin saves and removes while this response is in flight
                ref.get().onAdminSaved("k", "new");
                ref.get().onAdminRemoved("gone");
                serverSide.put("k", "new");
                serverSide.remove("gone");
            }
            return answer;
        }, () -> dir.resolve("cache.json"), LocalDateTime::now);
        ref.set(sync);

        assertTrue(sync.fetchAndApply());
        assertEquals("new", stage.resolve("k", "local"));
        assertEquals("local", stage.resolve("gone", "local"));
        assertEquals(2, sync.state().adminChanges().size());
        assertEquals(ServerConfigState.ChipKind.SERVER, sync.state().chipForServerKey("k"));

        // the next fetch already carries the changes, so they are no longer overlaid
        assertTrue(sync.fetchAndApply());
        assertTrue(sync.state().adminChanges().isEmpty());
        assertEquals("new", stage.resolve("k", "local"));

        // Without a server address every key resolves to the caller's local value again.
        sync.onNoServerAddress();
        assertEquals("local", stage.resolve("k", "local"));
        assertEquals(ServerConfigState.Status.NO_SERVER, sync.state().status());
    }
}
