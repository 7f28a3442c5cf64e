/*
 * Runs DicomStoreSCU, created with "MP_VCAD", against storescp processes from DcmtkPeer, then
 * inspects the files storescp writes using dcmdump. setRemote chooses the target before echo or
 * store, and it can be called again on the same instance to point it elsewhere. Each test ends
 * with shutdown.
 */
package elbelor.dicom.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.dcm.DcmtkPeer;

/** DicomStoreSCU stores an instance at dcmtk's storescp and echoes it; a closed port fails both. */
class DicomStoreSCUTest {

  @TempDir
  Path dir;

  @Test
  void storesAndEchoesAndFailsOnAClosedPort() throws Exception {
    Path out = Files.createDirectories(dir.resolve("out"));
    String study = "1.2.826.0.1.3680043.9999.5";
    File a = DcmtkPeer.image(Files.createDirectories(dir.resolve("in")), study, study + ".1");
    DicomStoreSCU scu = new DicomStoreSCU("MP_VCAD");
    try (DcmtkPeer peer = DcmtkPeer.storescp(out)) {
      scu.setRemote("127.0.0.1", peer.port, "STORESCP");
      // Echo runs first, then store, and getLastStatus reads 0 after the successful store.
      assertTrue(scu.echo());
      assertTrue(scu.store(a));
      assertEquals(0, scu.getLastStatus());
    }
    // The output directory is checked only after the peer has been closed.
    assertEquals(List.of("SC." + study + ".1"), DcmtkPeer.names(out));
    String dump = DcmtkPeer.run("dcmdump", out.resolve("SC." + study + ".1").toString());
    assertTrue(dump.contains("(0010,0010) PN [Test^Patient]"), dump);

    // freePort closes its probe socket before returning, and nothing is started on that port. On
    // that port echo is expected to return false, while store is expected to throw
    // ConnectException.
    scu.setRemote("127.0.0.1", DcmtkPeer.freePort(), "STORESCP");
    assertFalse(scu.echo());
    assertThrows(ConnectException.class, () -> scu.store(a));
    scu.shutdown();
  }

  @Test
  void storesAJpegFileInItsOwnTransferSyntax() throws Exception {
    Path in = Files.createDirectories(dir.resolve("in"));
    Path out = Files.createDirectories(dir.resolve("out"));
    File jpg = in.resolve("a.jpg").toFile();
    // This is an all-black 16x16 grey JPEG, which img2dcm keeps encapsulated, so the DICOM file
    // carries JPEG pixel data.
    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY), "jpg", jpg);
    File a = in.resolve("a.dcm").toFile();
    DcmtkPeer.run("img2dcm", jpg.getPath(), a.getPath());
    DicomStoreSCU scu = new DicomStoreSCU("MP_VCAD");
    // With +xa, storescp accepts any transfer syntax; the dump below shows the stored file is
    // still JPEGBaseline, so the SCU sent it without converting it.
    try (DcmtkPeer peer = DcmtkPeer.storescp(out, "+xa")) {
      scu.setRemote("127.0.0.1", peer.port, "STORESCP");
      assertTrue(scu.store(a));
    }
    List<String> stored = DcmtkPeer.names(out);
    assertEquals(1, stored.size(), stored.toString());
    String dump = DcmtkPeer.run("dcmdump", out.resolve(stored.get(0)).toString());
    assertTrue(dump.contains("=JPEGBaseline"), dump);
    scu.shutdown();
  }
}
