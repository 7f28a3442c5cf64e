/*
 * Runs a report profile through a round trip against a stub server. The profile is saved and
 * listed as an admin, synced into local files under a temporary user.dir, and then edited, saved
 * and restored as a deployed file. user.dir is changed only after the server steps and is put back
 * in finally, together with stopping the stub.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.net.ServerTestEnv;
import stubserver.StubServer;

/** A report profile deployed to the server is listed, synced to the local files and edited there with a .orig. */
class ProfileServerTest {
  @TempDir
  Path dir;

  @Test
  void profileSavedListedSyncedEdited() throws Exception {
    // The stub server is started with one account, profadmin, whose role is admin.
    StubServer stub = ServerTestEnv.start("profadmin:admin");
    // The Config singleton is obtained before user.dir is pointed at the temp directory.
    Config.getInstance();
    String oldDir = System.getProperty("user.dir");
    try {
      // The manager takes the session id of the login, so the server calls below run as profadmin.
      ReportProfileManager mgr = new ReportProfileManager(ServerTestEnv.login("profadmin", ServerTestEnv.PW).getSessionId());
      ReportProfile p = ReportProfile.createDefault("Test Hospital", "BUS");
      p.setName("Server Profile");
      p.getLayout().setMassNatureLabel("lesion");
      assertTrue(mgr.saveToServer(p));
      List<ReportProfile> list = mgr.listFromServer("Test Hospital", "BUS");
      assertEquals(List.of("Server Profile"), list.stream().map(ReportProfile::getName).toList());

      // From here on the local profile files resolve under the temp directory.
      System.setProperty("user.dir", dir.toString());
      // The sync returns the number of profiles it wrote: one on the first pass, and zero on the
      // second because the content is unchanged.
      assertEquals(1, mgr.syncLocalFromServer(list));
      assertEquals(0, mgr.syncLocalFromServer(list)); // same content: untouched
      ReportProfile local = ReportProfileManager.loadDefaultLocalOnly("Test Hospital", "BUS");
      assertEquals("lesion", local.toReportStyle().getMassNatureLabel());

      // deployed copy edited by the admin editor keeps the first original as .orig
      File deployed = dir.resolve("report_templates/Test Hospital_BUS_Server Profile.json").toFile();
      deployed.getParentFile().mkdirs();
      java.nio.file.Files.writeString(deployed.toPath(), local.toJson());
      ReportProfileManager.DeployedTemplate d = ReportProfileManager.loadDeployedForEdit("Test Hospital", "BUS");
      d.template.getLayout().setMassNatureLabel("nodule");
      // Saving over the deployed file leaves a sibling copy with ".orig" appended to its path.
      assertTrue(ReportProfileManager.saveToDeployed(d.template, d.file));
      assertTrue(new File(d.file.getPath() + ".orig").isFile());
      assertEquals("nodule", ReportProfileManager.loadDeployedForEdit("Test Hospital", "BUS").template.getLayout().getMassNatureLabel());
      // The restore brings back the .orig content, so the label reads "lesion" again.
      assertTrue(ReportProfileManager.restoreDeployed(d.file));
      assertEquals("lesion", ReportProfileManager.loadDeployedForEdit("Test Hospital", "BUS").template.getLayout().getMassNatureLabel());
    } finally {
      System.setProperty("user.dir", oldDir);
      stub.stop();
    }
  }
}
