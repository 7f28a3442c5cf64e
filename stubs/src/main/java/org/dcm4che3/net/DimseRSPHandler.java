// Stand-in for dcm4che3 (org.dcm4che3.net.DimseRSPHandler): receives the DIMSE responses to one request,
// matched by its Message ID (PS3.7 9.3.1).
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;

public class DimseRSPHandler {

  private final int msgId;
  private volatile int pcid;

  public DimseRSPHandler(int msgId) {
    this.msgId = msgId;
  }

  public int getMessageID() {
    return msgId;
  }

  void setPCID(int pcid) {
    this.pcid = pcid;
  }

  /** Called for each response (pending ones too), on the association's reader thread. */
  public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
  }

  /** Called when the association closes before the final response. */
  public void onClose(Association as) {
  }

  /** Sends a C-CANCEL-RQ for this request. */
  public void cancel(Association as) throws IOException {
    as.cancel(pcid, msgId);
  }
}
