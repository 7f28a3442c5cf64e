package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Debian dcmtk peers (storescp, dcmqrscp) on free loopback ports, and DICOM files made with dump2dcm. */
public final class DcmtkPeer implements AutoCloseable {

  public static final String SC_IMAGE = "1.2.840.10008.5.1.4.1.1.7";

  public final int port;
  private final Process proc;

  private DcmtkPeer(int port, Process proc) {
    this.port = port;
    this.proc = proc;
  }

  /** storescp as AE "STORESCP", writing what it receives into dir. */
  public static DcmtkPeer storescp(Path dir) throws Exception {
    int port = freePort();
    return start(port, tool("storescp"), "-aet", "STORESCP", "-od", dir.toString(), String.valueOf(port));
  }

  /** storescp with a transfer syntax option, e.g. "+xa" to accept every syntax. */
  public static DcmtkPeer storescp(Path dir, String tsOption) throws Exception {
    int port = freePort();
    return start(port, tool("storescp"), tsOption, "-aet", "STORESCP", "-od", dir.toString(), String.valueOf(port));
  }

  /** dcmqrscp as AE "QRSCP" with its database in dir; move destinations are "AE=port" on 127.0.0.1. */
  public static DcmtkPeer dcmqrscp(Path dir, String... destinations) throws Exception {
    int port = freePort();
    Path db = Files.createDirectories(dir.resolve("db"));
    StringBuilder hosts = new StringBuilder();
    for (String d : destinations) {
      String[] aePort = d.split("=");
      hosts.append(aePort[0].toLowerCase()).append(" = (").append(aePort[0]).append(", 127.0.0.1, ")
          .append(aePort[1]).append(")\n");
    }
    Path cfg = dir.resolve("dcmqrscp.cfg");
    Files.writeString(cfg, "NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
        + "HostTable BEGIN\n" + hosts + "HostTable END\nVendorTable BEGIN\nVendorTable END\n"
        + "AETable BEGIN\nQRSCP " + db + " RW (100, 64mb) ANY\nAETable END\n");
    return start(port, tool("dcmqrscp"), "-c", cfg.toString());
  }

  private static DcmtkPeer start(int port, String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    DcmtkPeer peer = new DcmtkPeer(port, p);
    long deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      assertTrue(p.isAlive(), cmd[0] + " exited with " + (p.isAlive() ? "" : p.exitValue()));
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
        return peer;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    peer.close();
    fail(cmd[0] + " did not listen on port " + port);
    return null;
  }

  /** The path of a dcmtk tool; the test fails when dcmtk is not installed. */
  public static String tool(String name) {
    for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
      File f = new File(dir, name);
      if (f.canExecute()) return f.getPath();
    }
    fail(name + " not found: install Debian's dcmtk");
    return null;
  }

  public static int freePort() throws IOException {
    try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return ss.getLocalPort();
    }
  }

  /** Runs a dcmtk tool to its end; fails on a non-zero exit. Returns its output. */
  public static String run(String... cmd) throws Exception {
    cmd[0] = tool(cmd[0]);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor() == 0, String.join(" ", cmd) + " failed: " + out);
    return out;
  }

  /** A small Secondary Capture Part-10 file (Explicit VR LE) made by dump2dcm. */
  public static File image(Path dir, String studyUid, String iuid) throws Exception {
    return image(dir, SC_IMAGE, studyUid, iuid);
  }

  /** The same image under another SOP class. */
  public static File image(Path dir, String cuid, String studyUid, String iuid) throws Exception {
    Path dump = dir.resolve(iuid + ".dump");
    Files.writeString(dump, String.join("\n", List.of(
        "(0008,0016) UI [" + cuid + "]",
        "(0008,0018) UI [" + iuid + "]",
        "(0008,0052) CS [IMAGE]",
        "(0008,0060) CS [OT]",
        "(0010,0010) PN [Test^Patient]",
        "(0010,0020) LO [PID1]",
        "(0020,000d) UI [" + studyUid + "]",
        "(0020,000e) UI [" + studyUid + ".1]",
        "(0028,0002) US 1",
        "(0028,0004) CS [MONOCHROME2]",
        "(0028,0010) US 2",
        "(0028,0011) US 2",
        "(0028,0100) US 8",
        "(0028,0101) US 8",
        "(0028,0102) US 7",
        "(0028,0103) US 0",
        "(7fe0,0010) OB 00\\01\\02\\03")) + "\n");
    File f = dir.resolve(iuid + ".dcm").toFile();
    run("dump2dcm", dump.toString(), f.getPath());
    Files.delete(dump);
    return f;
  }

  /** Names of the regular files in dir. */
  public static List<String> names(Path dir) throws IOException {
    List<String> l = new ArrayList<>();
    try (var s = Files.list(dir)) {
      s.filter(Files::isRegularFile).forEach(p -> l.add(p.getFileName().toString()));
    }
    return l;
  }

  @Override
  public void close() throws InterruptedException {
    proc.destroy();
    proc.waitFor();
  }
}
