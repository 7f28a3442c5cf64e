/*
 * Calls DcmVtkLib's modifyStudy, deleteImage and deleteStudy against a StubServer from
 * ServerTestEnv while logged in as one user. After each call it reads the last request the stub
 * logged to check what was sent. Each call returns a Pair whose first value signals success and
 * whose second is used as the failure message.
 */
package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elbelor.cmn.Global;
import elbelor.etc.Pair;
import elbelor.mod.UserModel;
import elbelor.net.ServerTestEnv;
import stubserver.StubServer;

/** Study edits and deletions go to the server under the user's session, tags named by their keywords. */
class DcmVtkLibServerEditTest {

  @Test
  void modifyAndDeleteReachTheServer() throws Exception {
    StubServer stub = ServerTestEnv.start("editor:doctor");
    try {
      UserModel user = ServerTestEnv.login("editor", ServerTestEnv.PW);
      Attributes edit = new Attributes();
      edit.setString(Tag.PatientName, VR.PN, "Lee^Min");
      edit.setString(Tag.StudyDescription, VR.LO, "Breast US");

      Pair<Boolean, String> r = DcmVtkLib.modifyStudy(user, "1.2.410.9", edit);
      assertTrue(r.getFirst(), r.getSecond());
      // The modify request's detail field holds a JSON object keyed by attribute keyword, and it
      // is parsed here to check both edited values.
      JsonObject sent = JsonParser.parseString(stub.logs().getLast().get("detail").getAsString()).getAsJsonObject();
      assertEquals("Lee^Min", sent.get("PatientName").getAsString());
      assertEquals("Breast US", sent.get("StudyDescription").getAsString());

      // For a deletion, the detail field carries only the UID.
      assertTrue(DcmVtkLib.deleteImage(user, "1.2.410.9.1.1").getFirst());
      assertEquals("1.2.410.9.1.1", stub.logs().getLast().get("detail").getAsString());
      assertTrue(DcmVtkLib.deleteStudy(user, "1.2.410.9").getFirst());
      assertEquals("1.2.410.9", stub.logs().getLast().get("detail").getAsString());
    } finally {
      // The global login user is cleared and the stub stopped even when an assertion fails, so
      // later tests do not start logged in.
      Global.getInstance().setLoginUsr(null);
      stub.stop();
    }
  }
}
