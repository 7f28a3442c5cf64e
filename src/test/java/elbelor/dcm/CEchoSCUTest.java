/*
 * Runs the login precheck's PACS echo, ServerChecker.checkMPACSServerAlive, against a live dcmtk
 * storescp and then a closed port. The closed case is checked both through CEchoSCU directly,
 * which throws ConnectException, and through the checker, which instead reports false with a
 * "Connection refused" message.
 */
package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.etc.Pair;
import elbelor.net.ServerChecker;

/** The PACS echo of the login precheck against dcmtk's storescp, and against a closed port. */
class CEchoSCUTest {

  @TempDir
  Path dir;

  @Test
  void echoSucceedsAgainstStorescpAndFailsOnAClosedPort() throws Exception {
    // try-with-resources stops storescp before the closed-port half runs.
    try (DcmtkPeer peer = DcmtkPeer.storescp(dir)) {
      // The checker takes an http URL with host and port, the called AE title and the calling AE
      // title.
      Pair<Boolean, String> ok = ServerChecker.checkMPACSServerAlive("http://127.0.0.1:" + peer.port, "STORESCP", "MP_VCAD");
      assertEquals(true, ok.getFirst(), ok.getSecond());
      assertEquals("OK", ok.getSecond());
    }
    // freePort returns a port that nothing is expected to listen on, which is what gives the
    // refused connection.
    int closed = DcmtkPeer.freePort();
    assertThrows(ConnectException.class, () -> new CEchoSCU("MP_VCAD").echo("STORESCP", "127.0.0.1", closed));
    Pair<Boolean, String> down = ServerChecker.checkMPACSServerAlive("http://127.0.0.1:" + closed, "STORESCP", "MP_VCAD");
    assertFalse(down.getFirst());
    assertTrue(down.getSecond().startsWith("check (MPACS) server failed. Connection refused"), down.getSecond());
  }
}
