// Stand-in for dcm4che3 (org.dcm4che3.net.Device): holds AEs, connections, executors and the open
// associations; binds connections with a port to accept associations for its AEs.
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device {

  private static final Logger log = LoggerFactory.getLogger(Device.class);

  private final String deviceName;
  private final List<ApplicationEntity> aes = new ArrayList<>();
  private final List<Connection> conns = new ArrayList<>();
  private final List<Association> open = new ArrayList<>();
  private final Map<Connection, ServerSocket> bound = new LinkedHashMap<>();
  private volatile Executor executor;
  private volatile ScheduledExecutorService scheduledExecutor;
  private volatile DimseRQHandler dimseRQHandler;

  public Device(String name) {
    this.deviceName = name;
  }

  public void addApplicationEntity(ApplicationEntity ae) {
    ae.setDevice(this);
    aes.add(ae);
  }

  ApplicationEntity getApplicationEntity(String aeTitle) {
    for (ApplicationEntity ae : aes)
      if (ae.getAETitle().equals(aeTitle)) return ae;
    return null;
  }

  public void addConnection(Connection conn) {
    conns.add(conn);
  }

  public Executor getExecutor() { return executor; }
  public void setExecutor(Executor executor) { this.executor = executor; }
  public ScheduledExecutorService getScheduledExecutor() { return scheduledExecutor; }
  public void setScheduledExecutor(ScheduledExecutorService executor) { this.scheduledExecutor = executor; }

  public DimseRQHandler getDimseRQHandler() { return dimseRQHandler; }
  public void setDimseRQHandler(DimseRQHandler handler) { this.dimseRQHandler = handler; }

  public synchronized Association[] listOpenAssociations() {
    return open.toArray(new Association[0]);
  }

  synchronized void addAssociation(Association as) {
    open.add(as);
  }

  synchronized void removeAssociation(Association as) {
    open.remove(as);
  }

  /** Listens on every connection that has a port, accepting associations addressed to this device's AEs. */
  public synchronized void bindConnections() throws IOException {
    for (Connection c : conns) {
      if (c.getPort() <= 0 || bound.containsKey(c)) continue;
      ServerSocket ss = new ServerSocket();
      try {
        ss.bind(c.getHostname() == null ? new InetSocketAddress(c.getPort())
            : new InetSocketAddress(c.getHostname(), c.getPort()));
      } catch (IOException e) {
        ss.close();
        throw e;
      }
      bound.put(c, ss);
      execute(() -> acceptLoop(c, ss), deviceName + "-accept-" + c.getPort());
    }
  }

  public synchronized void unbindConnections() {
    for (ServerSocket ss : bound.values()) {
      try {
        ss.close();
      } catch (IOException e) {
        log.debug("unbind: {}", e.toString());
      }
    }
    bound.clear();
  }

  private void acceptLoop(Connection c, ServerSocket ss) {
    while (!ss.isClosed()) {
      try {
        Socket s = ss.accept();
        Association as = new Association(this, c, s);
        execute(as::accept, deviceName + "-assoc");
      } catch (IOException e) {
        if (!ss.isClosed()) log.warn("accept on port {} failed: {}", c.getPort(), e.toString());
      }
    }
  }

  /** Runs r on the device executor, or on a daemon thread of its own when there is none (or it is shut down). */
  void execute(Runnable r, String threadName) {
    // dcm4che3 Device.execute has no fallback: it throws IllegalStateException when no executor is
    // set, and a rejection from the executor reaches the caller rather than starting a thread.
    Executor e = executor;
    if (e != null) {
      try {
        e.execute(r);
        return;
      } catch (RejectedExecutionException ex) {
        log.debug("executor rejected {}: own thread", threadName);
      }
    }
    Thread t = new Thread(r, threadName);
    t.setDaemon(true);
    t.start();
  }
}
