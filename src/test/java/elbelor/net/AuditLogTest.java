/*
 * Checks audit logging against a StubServer with one admin and one doctor. EssentialLOG.log sends
 * an entry under the given user's session, and getLog reads the entries back for whoever is logged
 * in. Without a user nothing is stored. A doctor's entry is stored with its id, operation name and
 * connect info, and the doctor reads an empty log. After the admin logs in, the same entry comes
 * back.
 */
package elbelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import elbelor.cmn.Global;
import stubserver.StubServer;

/** Audit entries go to the server's /log under the user's session; /get_log reads them back, for admins only. */
class AuditLogTest {
  static StubServer stub;

  @BeforeAll
  static void setUp() throws Exception {
    stub = ServerTestEnv.start("auditor:admin", "reader1:doctor");
  }

  @AfterAll
  static void tearDown() {
    Global.getInstance().setLoginUsr(null);
    stub.stop();
  }

  @Test
  void entriesAreStoredAndOnlyAnAdminReadsThem() {
    // With a null user, log returns false and the stub stores nothing.
    assertFalse(EssentialLOG.log(null, EssentialLOG.LOG_OP.login, "", ""), "no session before login");
    assertTrue(stub.logs().isEmpty());

    var reader = ServerTestEnv.login("reader1", ServerTestEnv.PW);
    assertTrue(EssentialLOG.log(reader, EssentialLOG.LOG_OP.saveReport, "study 1.2.3", ""));
    JsonObject e = stub.logs().getFirst();
    assertEquals("reader1", e.get("userID").getAsString());
    assertEquals("Save Report", e.get("operation").getAsString());
    assertTrue(e.get("connectInfo").getAsString().startsWith("LocalHost:"));
    assertTrue(EssentialLOG.getLog().isEmpty(), "a doctor gets no log");

    // getLog takes no user, so logging in as the admin changes whose rights it is called with.
    ServerTestEnv.login("auditor", ServerTestEnv.PW);
    List<EssentialLOG.logItem> log = EssentialLOG.getLog();
    assertEquals(1, log.size());
    assertEquals("reader1", log.getFirst().getId());
    assertEquals("Save Report", log.getFirst().getOperation());
    assertEquals("study 1.2.3", log.getFirst().getDetail());
  }
}
