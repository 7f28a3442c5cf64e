// Stand-in for dcm4che3 (org.dcm4che3.net.service.DicomServiceException): a failure with the DIMSE status to answer.
package org.dcm4che3.net.service;

import java.io.IOException;

public class DicomServiceException extends IOException {
  private static final long serialVersionUID = 1L;

  private final int status;

  public DicomServiceException(int status, String message) {
    super(message);
    this.status = status;
  }

  public DicomServiceException(int status, Throwable cause) {
    super(cause);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
