/*
 * Unchecked base for the application's exceptions, built from a message and an optional cause.
 */
package elbelor.cmn.exception;

public class MViewException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public MViewException(String msg) {
    super(msg);
  }
  public MViewException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
