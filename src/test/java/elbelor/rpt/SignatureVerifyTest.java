/*
 * Feeds the static signature verifier a stored report built from a map, under several
 * certification settings and login states. It expects uncertified in every case shown. The
 * certification type is read first and restored in finally, and the stub server is stopped there
 * too.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.Enums.DigitalCertification;
import elbelor.cmn.Global;
import elbelor.net.ServerTestEnv;
import stubserver.StubServer;

/**
 * A stored report's signature: unsigned or signing off gives uncertified; with signgate set, no
 * logged-in user gives uncertified; logged in, the Windows-only Signgate library cannot load here, which
 * the verifier answers with uncertified.
 */
class SignatureVerifyTest {

  /**
   * Builds the stored fields of a report: an empty signature comes with an empty certificate, and
   * any other signature comes with a fixed PEM-framed certificate, next to fixed signed data.
   */
  private static LoadedReport report(String sig) {
    HashMap<String, String> m = new HashMap<>();
    m.put("version", "v1");
    m.put("certSignature", sig);
    m.put("certPem", sig.isEmpty() ? "" : "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----");
    m.put("SignedData", "{\"reportDate\":\"2024-06-25 10:00\"}");
    return new LoadedReport(m);
  }

  @Test
  void verifyAnswers() throws Exception {
    StubServer stub = ServerTestEnv.start("signer:doctor");
    Config cfg = Config.getInstance();
    String oldType = cfg.getString("common/certification/type", "");
    try {
      cfg.setString("common/certification/type", "signgate");
      // With signgate set, an unsigned report is uncertified.
      assertEquals(DigitalCertification.uncertified, ReportSignatureVerifier.verify(report("")));
      // Clears the login so the next check runs with a signature but no user.
      Global.getInstance().setLoginUsr(null);
      assertEquals(DigitalCertification.uncertified, ReportSignatureVerifier.verify(report("c2ln")));
      // Logged in, the check goes on to the signing library, and the verifier answers uncertified
      // here as well.
      ServerTestEnv.login("signer", ServerTestEnv.PW);
      assertEquals(DigitalCertification.uncertified, ReportSignatureVerifier.verify(report("c2ln")));
      // With certification type "none", even a signed report reads back as uncertified.
      cfg.setString("common/certification/type", "none");
      assertEquals(DigitalCertification.uncertified, ReportSignatureVerifier.verify(report("c2ln")));
    } finally {
      cfg.setString("common/certification/type", oldType);
      stub.stop();
    }
  }
}
