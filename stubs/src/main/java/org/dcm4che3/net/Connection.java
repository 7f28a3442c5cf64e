// Stand-in for dcm4che3 (org.dcm4che3.net.Connection): one network end of a DICOM association.
// Written from its callers and PS3.8; a Connection with a port set can be bound to listen.
package org.dcm4che3.net;

public class Connection {

  private String hostname;
  private int port = -1;
  private int connectTimeout;
  private int requestTimeout;
  private int acceptTimeout;
  private int releaseTimeout;
  private int responseTimeout;
  private int abortTimeout;
  private int retrieveTimeout;

  public Connection() {
  }

  /**
   * The commonName argument is not stored in this stub, unlike dcm4che3 Connection, which keeps it
   * and returns it from getCommonName.
   */
  public Connection(String commonName, String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  public String getHostname() { return hostname; }
  public void setHostname(String hostname) { this.hostname = hostname; }
  public int getPort() { return port; }
  public void setPort(int port) { this.port = port; }

  public int getConnectTimeout() { return connectTimeout; }
  public void setConnectTimeout(int ms) { this.connectTimeout = ms; }
  public int getRequestTimeout() { return requestTimeout; }
  public void setRequestTimeout(int ms) { this.requestTimeout = ms; }
  public int getAcceptTimeout() { return acceptTimeout; }
  public void setAcceptTimeout(int ms) { this.acceptTimeout = ms; }
  public int getReleaseTimeout() { return releaseTimeout; }
  public void setReleaseTimeout(int ms) { this.releaseTimeout = ms; }
  public int getResponseTimeout() { return responseTimeout; }
  public void setResponseTimeout(int ms) { this.responseTimeout = ms; }
  public int getAbortTimeout() { return abortTimeout; }
  public void setAbortTimeout(int ms) { this.abortTimeout = ms; }
  public int getRetrieveTimeout() { return retrieveTimeout; }
  public void setRetrieveTimeout(int ms) { this.retrieveTimeout = ms; }
}
