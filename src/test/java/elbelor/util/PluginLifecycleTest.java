/*
 * Tests the signals that tell that the MView process runs, and the update-close handshake a plugin
 * answers. The started and ready signal files are created, checked and deleted, and an RMI port
 * held open on loopback makes isMViewRunning report true. For the handshake, the watcher is
 * installed with user.dir pointing at a temp folder. A request file for target bus and this
 * process id is then written there, and the test waits for the close callback and the CLOSING
 * state. Request freshness and state parsing are checked as pure functions.
 */
package elbelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;

/** MP VIEW detection and signal files, and the update-close handshake with the updater. */
class PluginLifecycleTest {

  @Test
  void signalFilesAndRmiPortTellThatMViewRuns() throws Exception {
    assertTrue(MViewProcessChecker.createStartedSignal());
    assertTrue(MViewProcessChecker.createReadySignal());
    assertTrue(MViewProcessChecker.isStartedSignalPresent() && MViewProcessChecker.isReadySignalPresent());
    assertTrue(MViewProcessChecker.deleteStartedSignal() && MViewProcessChecker.deleteReadySignal());
    assertFalse(MViewProcessChecker.isReadySignalPresent());
    // Binding the port on loopback is enough for isMViewRunning to report true; the socket closes
    // at the end of the try, which frees the port.
    try (ServerSocket busy = new ServerSocket(MViewProcessChecker.MVIEW_RMI_PORT, 1, InetAddress.getLoopbackAddress())) {
      assertTrue(MViewProcessChecker.isMViewRunning());
    }
  }

  @Test
  void updaterRequestClosesThePluginBeforeReady(@TempDir Path dir) throws Exception {
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // the toolkit is shared by the tests of this JVM
    }
    String userDir = System.getProperty("user.dir");
    CountDownLatch closed = new CountDownLatch(1);
    // user.dir is changed only around install and restored in finally, so install picks up the
    // temp folder while the rest of the JVM keeps its working directory.
    System.setProperty("user.dir", dir.toString());
    try {
      PluginUpdateClose.install("bus", closed::countDown);
    } finally {
      System.setProperty("user.dir", userDir);
    }
    long pid = ProcessHandle.current().pid();
    // The request file holds the current time in ms, the value its freshness is judged by.
    Files.writeString(dir.resolve(UpdateCloseHandshake.targetRequestFileName("bus", pid)),
        Long.toString(System.currentTimeMillis()));
    assertTrue(closed.await(10, TimeUnit.SECONDS), "the watcher saw the request and closed");
    var state = UpdateCloseHandshake.forTarget(dir, "bus", pid).readState();
    assertEquals(UpdateCloseHandshake.State.CLOSING, state.state());
    assertTrue(PluginUpdateClose.isUpdateClose());
  }

  @Test
  void staleOrMalformedRequestsAndStatesAreIgnored() {
    // With a first argument of 1000, a second of 61000 (60000 apart) is still fresh and 61001 is
    // not; a first argument above the second fails as well.
    assertFalse(UpdateCloseHandshake.isRequestFresh(1000L, 61001));
    assertTrue(UpdateCloseHandshake.isRequestFresh(1000L, 61000));
    assertFalse(UpdateCloseHandshake.isRequestFresh(2000L, 1000));
    assertNull(UpdateCloseHandshake.parseState("waiting 12"));
    // forTarget rejects target other with IllegalArgumentException, while bus is accepted above.
    assertThrows(IllegalArgumentException.class, () -> UpdateCloseHandshake.forTarget(Path.of("."), "other", 1));
  }
}
