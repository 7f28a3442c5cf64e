/*
 * Runs CMoveSCU against dcmtk's dcmqrscp. storescu first loads synthetic images into the archive.
 * A C-MOVE then names a destination AE that dcmqrscp maps to the local port where CMoveSCU's
 * receiver writes into a folder. The results are checked through RetrieveResult's outcome and file
 * list, against the files on disk. stop() is called after each move to free the receiver's port.
 */
package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CMoveSCU retrieves a study held by dcmtk's dcmqrscp into a local folder through CStoreSCP. */
class CMoveSCUTest {

  @TempDir
  Path dir;

  @Test
  void moveRetrievesTheStudyAndTellsAnUnknownDestination() throws Exception {
    String study = "1.2.826.0.1.3680043.9999.4";
    Path in = Files.createDirectories(dir.resolve("in"));
    // Each image's SOP instance UID is the study UID plus ".1" or ".2", which later serves as the
    // received file name.
    File a = DcmtkPeer.image(in, study, study + ".1");
    File b = DcmtkPeer.image(in, study, study + ".2");
    int localPort = DcmtkPeer.freePort();
    Path recv = dir.resolve("recv");
    Attributes keys = new Attributes();
    keys.setString(0x00080052, VR.CS, "STUDY"); // Query/Retrieve Level
    keys.setString(Tag.StudyInstanceUID, VR.UI, study);
    // "MVIEWDEST=port" tells dcmqrscp where the MVIEWDEST AE listens, so the moved images come
    // back to this test's receiver.
    try (DcmtkPeer qr = DcmtkPeer.dcmqrscp(Files.createDirectories(dir.resolve("qr")), "MVIEWDEST=" + localPort)) {
      DcmtkPeer.run("storescu", "-aec", "QRSCP", "127.0.0.1", String.valueOf(qr.port), a.getPath(), b.getPath());

      // The receiver listens on localPort and writes into recv.
      CMoveSCU scu = new CMoveSCU("MP_VCAD", localPort, recv.toString());
      RetrieveResult r = scu.move("QRSCP", "127.0.0.1", qr.port, "MVIEWDEST", keys);
      scu.stop();
      assertEquals(RetrieveOutcome.Kind.SUCCESS, r.outcome().kind(), r.outcome().toString());
      // Both stored images are counted as received.
      assertEquals(2, r.outcome().received());
      assertEquals(List.of(study + ".1", study + ".2"), r.files().stream().map(File::getName).sorted().toList());
      try (DicomInputStream din = new DicomInputStream(r.files().get(0))) {
        Attributes fmi = din.readFileMetaInformation();
        // A received file is named after the SOP instance UID in its file meta information.
        assertEquals(r.files().get(0).getName(), fmi.getString(Tag.MediaStorageSOPInstanceUID));
        assertEquals(study, din.readDataset().getString(Tag.StudyInstanceUID));
      }
      // The same two names are on disk, so the result's list matches the folder.
      assertEquals(List.of(study + ".1", study + ".2"), DcmtkPeer.names(recv).stream().sorted().toList());

      CMoveSCU other = new CMoveSCU("MP_VCAD", DcmtkPeer.freePort(), dir.resolve("recv2").toString());
      // NOSUCHAE is not known to dcmqrscp, so the move ends as DEST_UNKNOWN and nothing arrives.
      RetrieveResult u = other.move("QRSCP", "127.0.0.1", qr.port, "NOSUCHAE", keys);
      other.stop();
      assertEquals(RetrieveOutcome.Kind.DEST_UNKNOWN, u.outcome().kind(), u.outcome().toString());
      assertTrue(u.files().isEmpty());
    }
  }

  @Test
  void aUserStopSendsCCancelAndKeepsWhatArrived() throws Exception {
    String study = "1.2.826.0.1.3680043.9999.6";
    Path in = Files.createDirectories(dir.resolve("in"));
    // Index 4 holds "0" until the archive's port is known.
    List<String> paths = new java.util.ArrayList<>(List.of("storescu", "-aec", "QRSCP", "127.0.0.1", "0"));
    // Forty images, so the transfer is still running when the first progress report arrives.
    for (int i = 1; i <= 40; i++) paths.add(DcmtkPeer.image(in, study, study + "." + i).getPath());
    int localPort = DcmtkPeer.freePort();
    Path recv = dir.resolve("recv");
    Attributes keys = new Attributes();
    keys.setString(0x00080052, VR.CS, "STUDY");
    keys.setString(Tag.StudyInstanceUID, VR.UI, study);
    try (DcmtkPeer qr = DcmtkPeer.dcmqrscp(Files.createDirectories(dir.resolve("qr")), "MVIEWDEST=" + localPort)) {
      paths.set(4, String.valueOf(qr.port));
      DcmtkPeer.run(paths.toArray(new String[0]));
      CMoveSCU scu = new CMoveSCU("MP_VCAD", localPort, recv.toString());
      // the first progress report (after 500 ms) asks to stop
      RetrieveResult r = scu.move("QRSCP", "127.0.0.1", qr.port, "MVIEWDEST", keys, (done, total) -> false,
          CMoveSCU.DEFAULT_IDLE_LIMIT_MS, CMoveSCU.DEFAULT_CANCEL_GRACE_MS);
      scu.stop();
      assertEquals(RetrieveOutcome.Kind.CANCELLED, r.outcome().kind(), r.outcome().toString());
      assertEquals(0xFE00, r.outcome().status(), "dcmqrscp answers the C-CANCEL with Cancel");
      // Fewer than all 40 arrive, which shows the cancel cut the transfer short.
      assertTrue(r.files().size() < 40, r.outcome().toString());
      // Counting the folder against the result shows that no unfinished file is left behind.
      assertEquals(r.files().size(), DcmtkPeer.names(recv).size(), "no .part file is left");
    }
  }
}
