// Stand-in for dcm4che3 (org.dcm4che3.net.DimseRQHandler): serves DIMSE requests an acceptor association receives.
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.pdu.PresentationContext;

public interface DimseRQHandler {
  /** Must answer the request with Association.writeDimseRSP; data is null when the request has no data set. */
  void onDimseRQ(Association as, PresentationContext pc, Attributes cmd, PDVInputStream data) throws IOException;
}
