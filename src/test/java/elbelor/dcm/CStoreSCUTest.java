/*
 * Runs CStoreSCU against a storescp process that DcmtkPeer starts on a loopback port, and checks
 * how the CStoreSendResult passed to the listener's end() counts each selected file. Each send is
 * awaited through a CountDownLatch that end() releases, with a 60-second limit. Afterwards the
 * test lists the files stored in the output directory. The second test reuses one CStoreSCU after
 * cancel() and checks that the cancel does not stop the next send.
 */
package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.dcm.CStoreSendResult.FailureKind;

/** CStoreSCU sends a selection to dcmtk's storescp and accounts for every file in CStoreSendResult. */
class CStoreSCUTest {

  @TempDir
  Path dir;

  @Test
  void sendStoresTheImagesAndReportsTheOthersPerFile() throws Exception {
    Path in = Files.createDirectories(dir.resolve("in"));
    Path out = Files.createDirectories(dir.resolve("out"));
    String study = "1.2.826.0.1.3680043.9999.2";
    File a = DcmtkPeer.image(in, study, study + ".1");
    File b = DcmtkPeer.image(in, study, study + ".2");
    // 'DICM' present but cut inside the pixel data: a corrupt file, counted as FILE_READ
    byte[] whole = Files.readAllBytes(a.toPath());
    File cut = in.resolve("cut.dcm").toFile();
    // The last 3 bytes removed lie inside the 4-byte OB pixel value that DcmtkPeer.image writes,
    // so only the pixel data is short.
    Files.write(cut.toPath(), java.util.Arrays.copyOf(whole, whole.length - 3));
    // no DICOM at all: left out of the send
    File text = in.resolve("notes").toFile();
    Files.writeString(text.toPath(), "not a DICOM file");
    // a SOP class storescp does not accept: REJECTED_SOP_CLASS
    File odd = DcmtkPeer.image(in, "1.2.826.0.1.3680043.9999.77", study, study + ".3");

    // The listener callbacks store their values here, and the test thread reads them only after
    // the latch opens.
    List<String> errors = Collections.synchronizedList(new ArrayList<>());
    AtomicReference<CStoreSendResult> result = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(1);
    try (DcmtkPeer peer = DcmtkPeer.storescp(out)) {
      // Five paths go in, and the plain text file is among them; the assertions below expect it to
      // be dropped before counting.
      new CStoreSCU("STORESCP", "127.0.0.1", peer.port).send(
          List.of(a.getPath(), text.getPath(), cut.getPath(), b.getPath(), odd.getPath()), false,
          new CStoreSCU.ICltFileSenderListener() {
            public void beg(int totalFiles) { }
            public void process(int currentFile, int totalFiles) { }
            public void error(int currentFile, int totalFiles, String message) { errors.add(message); }
            public void end(CStoreSendResult r) { result.set(r); done.countDown(); }
          });
      assertTrue(done.await(60, TimeUnit.SECONDS), "send did not end");
    }
    CStoreSendResult r = result.get();
    // The total is 4, from a, b, cut and odd, with the text file not counted; the two successes
    // are a and b.
    assertEquals(4, r.getTotal(), r.toString());
    assertEquals(2, r.getSuccessCount(), r.toString());
    // FILE_READ failures are grouped under an empty key, while REJECTED_SOP_CLASS failures are
    // keyed by the rejected SOP class UID; each has a count of 1.
    assertEquals(Map.of(FailureKind.FILE_READ, Map.of("", 1),
        FailureKind.REJECTED_SOP_CLASS, Map.of("1.2.826.0.1.3680043.9999.77", 1)), r.getFailures());
    assertEquals(CStoreSendResult.Status.PARTIAL, r.status());
    assertEquals(0, r.getFatalCode());
    // Only the rejected SOP class reaches error(), as the kind name and the UID joined by ": ";
    // the corrupt file is counted in the result without an error() call.
    assertEquals(List.of("REJECTED_SOP_CLASS: 1.2.826.0.1.3680043.9999.77"), errors);
    List<String> stored = DcmtkPeer.names(out);
    // Stored files are named "SC." plus the SOP instance UID, and exactly the two good images
    // arrive.
    assertTrue(stored.contains("SC." + study + ".1") && stored.contains("SC." + study + ".2"), stored.toString());
    assertEquals(2, stored.size(), stored.toString());
  }

  /**
   * Sends a single file and blocks until end() hands over the result, failing after 60 seconds;
   * error messages are ignored.
   */
  private static CStoreSendResult send(CStoreSCU scu, File f) throws Exception {
    AtomicReference<CStoreSendResult> result = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(1);
    scu.send(List.of(f.getPath()), false, new CStoreSCU.ICltFileSenderListener() {
      public void beg(int totalFiles) { }
      public void process(int currentFile, int totalFiles) { }
      public void error(int currentFile, int totalFiles, String message) { }
      public void end(CStoreSendResult r) { result.set(r); done.countDown(); }
    });
    assertTrue(done.await(60, TimeUnit.SECONDS), "send did not end");
    return result.get();
  }

  @Test
  void aSendAfterACancelledOneStoresAgain() throws Exception {
    Path out = Files.createDirectories(dir.resolve("out"));
    String study = "1.2.826.0.1.3680043.9999.3";
    File a = DcmtkPeer.image(Files.createDirectories(dir.resolve("in")), study, study + ".1");
    try (DcmtkPeer peer = DcmtkPeer.storescp(out)) {
      CStoreSCU scu = new CStoreSCU("STORESCP", "127.0.0.1", peer.port);
      // cancel() is called before any send, so the send that follows must report itself cancelled.
      scu.cancel();
      assertTrue(send(scu, a).isCancelled());
      // The same SCU is used again with no reset call in between; this send must store the file,
      // and out ends up holding exactly one file.
      CStoreSendResult r = send(scu, a);
      assertEquals(1, r.getSuccessCount(), r.toString());
    }
    assertEquals(List.of("SC." + study + ".1"), DcmtkPeer.names(out));
  }
}
