/*
 * Unchecked MViewException subtype for database errors, with a message and an optional cause.
 */
package elbelor.cmn.exception;

public class DatabaseException extends MViewException {
  private static final long serialVersionUID = 1L;

  public DatabaseException(String msg) {
    super(msg);
  }
  public DatabaseException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
