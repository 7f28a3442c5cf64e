/*
 * Opens the main viewer window on a generated test series, then waits for its study model to
 * appear. It fills and saves a BUS report for that study to a stub server and reads the report
 * back in a new report window. Last, it fires the main toolbar's report button to check that the
 * report window opens and the tooltip marks the report as saved. The FX toolkit is ended after all
 * tests so the JVM can exit.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Enums;
import elbelor.ctr.MViewMainController;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.ReportToggleSplitMenuButton;
import elbelor.mod.StudyModel;
import elbelor.net.ServerTestEnv;
import elbelor.vm.FxTestSupport;
import elbelor.vm.TestSeries;
import stubserver.StubServer;

/**
 * The report of the study opened in the main window, saved on the server from the report window,
 * comes back when the report is opened again from the main window's toolbar.
 */
class ReportArchiveTest {
  /**
   * Holds the DICOM test series the viewer opens.
   */
  @TempDir
  Path dir;

  /** The viewer's 3D pane keeps AWT busy; the FX toolkit is ended so the test JVM can exit. */
  @AfterAll
  static void exitFx() {
    javafx.application.Platform.exit();
  }

  @Test
  void savedReportComesBack() throws Exception {
    // The stub server gets one user, reporter, with the doctor role; the reloaded report names
    // this user as its writer.
    StubServer stub = ServerTestEnv.start("reporter:doctor");
    MViewMainController main = null;
    try {
      ServerTestEnv.login("reporter", ServerTestEnv.PW);
      main = RptTestEnv.onFx(() -> {
        // The main window is built from its FXML and shown on the FX thread, and afterInit runs
        // before the stage is shown.
        MViewMainController c = (MViewMainController) MyFxSceneController.create(
            getClass().getResource("/vw/MViewMain.fxml"), new Stage(), 1000, 700, null, true);
        c.afterInit();
        c.getStage().show();
        return c;
      });
      MViewMainController mw = main;
      // The series is written into the temp directory and opened in the viewer; loading completes
      // asynchronously.
      mw.getViewer().open(TestSeries.write(dir.resolve("s").toFile()));
      StudyModel smo = null;
      // Polls every 100 ms, at most 200 times (about 20 s), until the view model holds a study
      // model.
      for (int i = 0; i < 200 && smo == null; i++) {
        Thread.sleep(100);
        smo = RptTestEnv.onFx(() -> mw.getViewer().getViewModel().getSmo());
      }
      assertNotNull(smo);
      StudyModel study = smo;

      // The window gets the study and null as its second argument.
      BusReportWindow w = RptTestEnv.onFx(() -> new BusReportWindow(study, null));
      assertTrue(RptTestEnv.onFx(() -> {
        w.masses.setAll(RptTestEnv.masses());
        w.data.setImpression("Benign looking lesions.");
        // forward() runs before the added text for mass2 is set, and that text comes back prefixed
        // with "- ".
        w.forward();
        w.maker.UpdateAdditionalText("mass2", "Left lesion, stable.");
        return w.saveToServer();
      }));

      // A second window on the same study starts empty and must take its masses, impression, texts
      // and writer from the server.
      BusReportWindow again = RptTestEnv.onFx(() -> new BusReportWindow(study, null));
      assertTrue(RptTestEnv.onFx(again::loadFromServer));
      assertEquals(2, again.masses.size());
      assertEquals(Enums.Shape.OVAL, again.masses.get(0).shape);
      assertEquals("Benign looking lesions.", again.data.getImpression());
      assertEquals("- Left lesion, stable.", again.maker.Find("mass2").getText());
      assertEquals("reporter", again.data.getReportWriter());
      // Nothing was signed, so the stored report reads back as uncertified.
      assertEquals(Enums.DigitalCertification.uncertified, again.certification);

      // the main window: the toolbar's report button opens the report of the open study, marked as saved;
      // Settings holds the template editor
      ReportToggleSplitMenuButton b = RptTestEnv.onFx(() -> (ReportToggleSplitMenuButton) ((ToolBar) mw.getRoot().lookup("#toolBar"))
          .getItems().stream().filter(n -> n instanceof ReportToggleSplitMenuButton).findFirst().orElseThrow());
      // The button is fired on the FX thread, and the report window is then found by a title that
      // starts with "BUS Report".
      RptTestEnv.onFx(() -> { b.fire(); return null; });
      Window rw = ServerTestEnv.waitWindow(x -> x instanceof Stage s && s.getTitle() != null && s.getTitle().startsWith("BUS Report"));
      // The tooltip reads "Show report - BUS Report" once the open study has a saved report.
      assertEquals("Show report - BUS Report", RptTestEnv.onFx(() -> b.getTooltip().getText()));
      RptTestEnv.onFx(() -> { rw.hide(); return null; });
      Menu settings = RptTestEnv.onFx(() -> ((MenuBar) mw.getRoot().lookup("#menuBar")).getMenus().stream()
          .filter(m -> "menuSettings".equals(m.getId())).findFirst().orElseThrow());
      assertTrue(settings.getItems().stream().anyMatch(mi -> mi.getText().contains("Template Editor")));
    } finally {
      // Viewer windows are closed only if the main controller was built; the stub stops in every
      // case.
      if (main != null && main.getViewer() != null) FxTestSupport.closeAll(main.getViewer().getViewModel());
      stub.stop();
    }
  }
}
