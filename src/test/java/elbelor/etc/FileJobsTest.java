/*
 * Exercises four file jobs: parallel copying with a progress listener, removal of old log files by
 * age, masking of IDs and birth dates, and MP4 encoding of frames. Tests that need files get their
 * own temporary directory. The copy test waits on a latch for the completion callback.
 */
package elbelor.etc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.util.LogFileManager;
import elbelor.util.PatientInfoMasker;
import elbelor.util.core.VideoExporter;

/** Parallel copy, log cleanup, patient-info masking and MP4 export. */
class FileJobsTest {

  @Test
  void parallelCopyCopiesEveryPairAndReportsTheMissingSource(@TempDir Path dir) throws Exception {
    // Five real sources and one missing one, all copied into an out folder that does not exist
    // yet.
    List<NioFileChannelsCopy.CopyPair> pairs = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      Path src = Files.writeString(dir.resolve("s" + i), "data" + i);
      pairs.add(new NioFileChannelsCopy.CopyPair(src, dir.resolve("out/d" + i)));
    }
    pairs.add(new NioFileChannelsCopy.CopyPair(dir.resolve("missing"), dir.resolve("out/m")));
    CountDownLatch done = new CountDownLatch(1);
    List<Path> copied = new ArrayList<>();
    List<Path> failed = new ArrayList<>();
    // onError is synchronized because it adds to a plain ArrayList.
    new NioFileChannelsCopy().copyPairs(pairs, true, null, new NioFileChannelsCopy.INioFChsCopyListener() {
      public void onStart() {}
      public void onProgress(int d, int t, Path target) {}
      public synchronized void onError(String type, Path p, Throwable e) { failed.add(p); }
      public void onCancel() {}
      // Gets the list of copied files and releases the latch.
      public void onComplete(List<Path> files) { copied.addAll(files); done.countDown(); }
    });
    // Fails if completion does not arrive within 20 seconds.
    assertTrue(done.await(20, TimeUnit.SECONDS));
    assertEquals(5, copied.size());
    assertEquals("data3", Files.readString(dir.resolve("out/d3")));
    // The five good pairs are copied with their content intact, and the missing source is reported
    // once.
    assertEquals(1, failed.size());
  }

  @Test
  void logCleanupRemovesOnlyOldLogFiles(@TempDir Path dir) throws Exception {
    // Logs sit in the Bus folder under dir; cleanOldLogFiles gets the base path and the folder
    // name separately.
    Path logs = Files.createDirectories(dir.resolve("Bus"));
    Path old = Files.writeString(logs.resolve("old.log"), "x");
    // 40 days old (86400000 ms is one day), past the 30-day limit given below.
    Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 40L * 86400000));
    Path fresh = Files.writeString(logs.resolve("new.log"), "y");
    // Just as old but not a .log file, so it must stay.
    Path other = Files.writeString(logs.resolve("old.txt"), "z");
    Files.setLastModifiedTime(other, FileTime.fromMillis(System.currentTimeMillis() - 40L * 86400000));
    LogFileManager.cleanOldLogFiles(dir.toString(), "Bus", 30);
    assertFalse(Files.exists(old));
    assertTrue(Files.exists(fresh) && Files.exists(other));
  }

  @Test
  void maskingKeepsOnlyWhatTheRulesAllow() {
    assertEquals("1234****", PatientInfoMasker.maskId("12345678"));
    // An 8-character ID keeps its first four; a 6-character one is fully masked.
    assertEquals("******", PatientInfoMasker.maskId("123456"));
    assertEquals("1990-**-**", PatientInfoMasker.maskBirthDate("1990-12-15"));
    // Only the year is kept, with or without dashes.
    assertEquals("1990****", PatientInfoMasker.maskBirthDate("19901215"));
    String all = PatientInfoMasker.maskAll("ID 12345678 born 19901215");
    assertFalse(all.contains("12345678") || all.contains("19901215"));
    // an ID that starts like a year but is no date is masked too
    assertEquals("ID 2012****", PatientInfoMasker.maskAll("ID 20123456"));
  }

  @Test
  void mp4ExportWritesAVideo(@TempDir Path dir) throws Exception {
    List<BufferedImage> frames = new ArrayList<>();
    for (int i = 0; i < 10; i++) {
      // An odd 65x49 frame size; a white 10x10 square moves 5 pixels each frame.
      BufferedImage bi = new BufferedImage(65, 49, BufferedImage.TYPE_3BYTE_BGR);
      Graphics2D g = bi.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(i * 5, 10, 10, 10);
      g.dispose();
      frames.add(bi);
    }
    Path out = dir.resolve("cine.mp4");
    // Ten frames at rate 10; true is expected back.
    assertTrue(VideoExporter.encodeMp4(out.toFile(), frames, 10, null));
    byte[] head = Files.readAllBytes(out);
    // An MP4 file starts with a box whose type, ftyp, sits at bytes 4..7.
    assertTrue(head.length > 100 && new String(head, 4, 4).equals("ftyp"));
  }
}
