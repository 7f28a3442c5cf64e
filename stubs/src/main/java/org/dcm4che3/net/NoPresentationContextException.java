// Stand-in for dcm4che3 (org.dcm4che3.net.NoPresentationContextException): no accepted context fits a request.
package org.dcm4che3.net;

import java.io.IOException;

public class NoPresentationContextException extends IOException {
  private static final long serialVersionUID = 1L;

  public NoPresentationContextException(String message) {
    super(message);
  }
}
