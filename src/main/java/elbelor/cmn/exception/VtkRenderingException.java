/*
 * Unchecked MViewException subtype for VTK rendering errors, with a message and an optional cause.
 */
package elbelor.cmn.exception;

public class VtkRenderingException extends MViewException {
  private static final long serialVersionUID = 1L;

  public VtkRenderingException(String msg) {
    super(msg);
  }
  public VtkRenderingException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
