package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Enums;
import elbelor.net.ServerTestEnv;
import stubserver.StubServer;

/** R6: the report saved from the window on the server comes back when the study's report is opened again. */
class ReportArchiveTest {

  @Test
  void savedReportComesBack() throws Exception {
    StubServer stub = ServerTestEnv.start("reporter:doctor");
    try {
      ServerTestEnv.login("reporter", ServerTestEnv.PW);
      BusReportWindow w = RptTestEnv.onFx(() -> new BusReportWindow(RptTestEnv.study(), null));
      assertTrue(RptTestEnv.onFx(() -> {
        w.masses.setAll(RptTestEnv.masses());
        w.data.setImpression("Benign looking lesions.");
        w.forward();
        w.maker.UpdateAdditionalText("mass2", "Left lesion, stable.");
        return w.saveToServer();
      }));

      BusReportWindow again = RptTestEnv.onFx(() -> new BusReportWindow(RptTestEnv.study(), null));
      assertTrue(RptTestEnv.onFx(again::loadFromServer));
      assertEquals(2, again.masses.size());
      assertEquals(Enums.Shape.OVAL, again.masses.get(0).shape);
      assertEquals("Benign looking lesions.", again.data.getImpression());
      assertEquals("- Left lesion, stable.", again.maker.Find("mass2").getText());
      assertEquals(Enums.DigitalCertification.uncertified, again.certification);
      assertEquals("reporter", again.data.getReportWriter());
    } finally {
      stub.stop();
    }
  }
}
