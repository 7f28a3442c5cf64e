package elbelor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.net.ServerTestEnv;
import stubserver.StubServer;

/** Romanised patient names go to the server's /translate at once; the Korean names reach the DB write-back (not run here: no SQL Server). */
class NameTranslationTest {

  private static StudyModel study(String uid, String name) {
    StudyModel sm = new StudyModel();
    sm.setStudyInstanceUID(uid);
    sm.setPatientName(name);
    return sm;
  }

  @Test
  void namesAreTranslatedAndHandedToTheWriteBack() throws Exception {
    StubServer stub = ServerTestEnv.start();
    List<List<String>> written = new ArrayList<>();
    DatabaseModel db = new DatabaseModel() {
      @Override
      protected void updateKoreanName(List<String> stdinstuids, List<String> newnames) {
        written.add(stdinstuids);
        written.add(newnames);
      }
    };
    List<StudyModel> studies = List.of(study("1.1", "KIM MIN SU"), study("1.2", "CHOI_JI-HO"), study("1.3", "PARK XQZ"), study("1.4", "LEE"));
    try {
      db.updateKoreanNameFromDb(studies);
      assertEquals(List.of("1.1", "1.2", "1.3", "1.4"), written.get(0));
      // a name with an untranslatable syllable, or a single one, is written blank
      assertEquals(List.of("김민수", "최지호", "", ""), written.get(1));

      // server away: nothing is written
      written.clear();
      Config.getInstance().setString("common/server/Login_Report/connect", "http://127.0.0.1:9");
      db.updateKoreanNameFromDb(studies);
      assertTrue(written.isEmpty());
    } finally {
      stub.stop();
    }
  }
}
