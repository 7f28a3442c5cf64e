/*
 * Unchecked MViewException subtype for DICOM processing errors, with a message and an optional
 * cause.
 */
package elbelor.cmn.exception;

public class DicomProcessingException extends MViewException {
  private static final long serialVersionUID = 1L;

  public DicomProcessingException(String msg) {
    super(msg);
  }
  public DicomProcessingException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
