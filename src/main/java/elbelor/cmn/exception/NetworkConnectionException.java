/*
 * Unchecked MViewException subtype for network connection errors, with a message and an optional
 * cause.
 */
package elbelor.cmn.exception;

public class NetworkConnectionException extends MViewException {
  private static final long serialVersionUID = 1L;

  public NetworkConnectionException(String msg) {
    super(msg);
  }
  public NetworkConnectionException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
