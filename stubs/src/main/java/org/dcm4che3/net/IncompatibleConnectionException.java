// Stand-in for dcm4che3 (org.dcm4che3.net.IncompatibleConnectionException): the local AE has no usable connection.
package org.dcm4che3.net;

public class IncompatibleConnectionException extends Exception {
  private static final long serialVersionUID = 1L;

  public IncompatibleConnectionException(String message) {
    super(message);
  }
}
