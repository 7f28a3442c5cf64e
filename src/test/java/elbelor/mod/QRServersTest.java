/*
 * Checks that QRServers writes Servers.json into the folder named by the user.dir property and
 * reads the same list back. The test points user.dir at a JUnit temporary folder, adds one server,
 * saves, empties the list, loads it again and compares every field. The finally block restores
 * user.dir even when an assertion fails.
 */
package elbelor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Enums;

/** The PACS send's server list: Servers.json lies in the working folder and reads back as saved. */
class QRServersTest {

  @TempDir
  Path dir;

  @Test
  void serverListIsSavedInTheWorkingFolderAndReadBack() {
    String cwd = System.getProperty("user.dir");
    System.setProperty("user.dir", dir.toString());
    try {
      QRServers servers = QRServers.getInstance();
      servers.init();
      servers.add("PACS2", "AE2", "127.0.0.1", 11112, Enums.QRProtocol.Move).setIsUsed(true);
      servers.saveJson();
      assertTrue(Files.isRegularFile(dir.resolve("Servers.json")));

      servers.delAll();
      servers.loadJson();
      List<QRServerModel> all = servers.getAll();
      // The list read back has MPACS_Server first and PACS2 second, so the added server is taken
      // at index 1.
      assertEquals(List.of("MPACS_Server", "PACS2"), all.stream().map(QRServerModel::getServerName).toList());
      QRServerModel p = all.get(1);
      // The isUsed flag, set after add, has to survive the save and load as true.
      assertEquals(List.of("AE2", "127.0.0.1", 11112, Enums.QRProtocol.Move, true, 10),
          List.of(p.getAeTitle(), p.getIp(), p.getPort(), p.getProtocol(), p.getIsUsed(), p.getOrder()));
    } finally {
      System.setProperty("user.dir", cwd);
    }
  }
}
