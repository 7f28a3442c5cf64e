// Stand-in for dcm4che3 (org.dcm4che3.net.ApplicationEntity): a local AE title with its connections;
// connect() opens an association to a remote connection.
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.net.pdu.AAssociateRQ;

public class ApplicationEntity {

  private String aeTitle;
  private Device device;
  private final List<Connection> conns = new ArrayList<>();

  public ApplicationEntity(String aeTitle) {
    this.aeTitle = aeTitle;
  }

  public String getAETitle() {
    return aeTitle;
  }

  public void setAETitle(String aeTitle) {
    this.aeTitle = aeTitle;
  }

  void setDevice(Device device) {
    this.device = device;
  }

  public void addConnection(Connection conn) {
    conns.add(conn);
  }

  /** Opens TCP to remote (local connect timeout) and negotiates the association rq asks for. */
  public Association connect(Connection remote, AAssociateRQ rq)
      throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
    if (conns.isEmpty()) throw new IncompatibleConnectionException("AE " + aeTitle + " has no connection");
    if (device == null) throw new IncompatibleConnectionException("AE " + aeTitle + " belongs to no device");
    Connection local = conns.get(0);
    if (rq.getCallingAET() == null) rq.setCallingAET(aeTitle);
    Socket sock = new Socket();
    try {
      sock.connect(new InetSocketAddress(remote.getHostname(), remote.getPort()), local.getConnectTimeout());
    } catch (IOException e) {
      sock.close();
      throw e;
    }
    Association as = new Association(device, local, sock);
    as.request(rq);
    return as;
  }
}
