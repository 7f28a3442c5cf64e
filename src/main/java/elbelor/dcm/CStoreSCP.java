/*
 * Runs a temporary DICOM storage receiver on one port under one AE title, using a dcm4che Device.
 * The constructor wires the application entity to its connection. start creates the folder,
 * installs a SessionStoreScp with the current activity clock as request handler and binds the
 * port, so a clock set after start has no effect. getStoredFiles reads from that handler.
 * abortReceiving and stop close the port and abort any open associations.
 */
package elbelor.dcm;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C-MOVE 목적지로 쓰는 임시 C-STORE SCP. 지정 포트에서 aeTitle 로 들어오는 연결을 받아
 * {@link SessionStoreScp} 로 파일을 저장한다.
 */
public class CStoreSCP {

  private static final Logger log = LoggerFactory.getLogger(CStoreSCP.class);

  private final Device device = new Device("c-store-scp");
  private final File storeDir;
  private RetrieveWait.ActivityClock activity = new RetrieveWait.ActivityClock();
  private SessionStoreScp scp;

  public CStoreSCP(String aeTitle, int port, String storeDir) {
    this.storeDir = new File(storeDir);
    ApplicationEntity ae = new ApplicationEntity(aeTitle);
    Connection conn = new Connection();
    conn.setPort(port);
    device.addApplicationEntity(ae);
    device.addConnection(conn);
    ae.addConnection(conn);
  }

  public void setActivityClock(RetrieveWait.ActivityClock activity) {
    this.activity = activity;
  }

  public void setExecutor(ExecutorService executor) {
    device.setExecutor(executor);
  }

  public void setScheduledExecutor(ScheduledExecutorService executor) {
    device.setScheduledExecutor(executor);
  }

  /** 저장 폴더를 만들고 포트를 연다. 포트를 열지 못하면 예외. */
  public void start() throws Exception {
    // An existing folder is reused; if it cannot be created, start throws IOException before any
    // port is opened.
    if (!storeDir.isDirectory() && !storeDir.mkdirs())
      throw new java.io.IOException("저장 폴더를 만들 수 없음: " + storeDir);
    scp = new SessionStoreScp(storeDir, activity);
    device.setDimseRQHandler(scp);
    device.bindConnections();
  }

  /** 지금까지 저장된 파일(저장 순서). */
  public List<File> getStoredFiles() {
    // Read once into a local; before start there is no handler and the result is an empty list.
    SessionStoreScp s = scp;
    return s == null ? List.of() : s.getStoredFiles();
  }

  /** 포트를 닫고 아직 열린 수신 연결을 끊는다. */
  public void abortReceiving() {
    // Unbinding first stops new associations from arriving while the open ones are aborted.
    device.unbindConnections();
    for (Association as : device.listOpenAssociations()) {
      log.debug("[QR] 남은 수신 연결 끊음: {}", as);
      as.abort();
    }
  }

  public void stop() {
    abortReceiving();
  }
}
