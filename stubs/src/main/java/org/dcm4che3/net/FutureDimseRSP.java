// Stand-in for dcm4che3: a DimseRSPHandler that queues responses for DimseRSP.next() (used by Association.cecho).
package org.dcm4che3.net;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;

import org.dcm4che3.data.Attributes;

/**
 * Unlike dcm4che3, where FutureDimseRSP is public and built from a message ID alone, this stub is
 * package-private and takes the association and response timeout. Its next() aborts the
 * association itself once that timeout runs out.
 */
class FutureDimseRSP extends DimseRSPHandler implements DimseRSP {

  private final ArrayDeque<Attributes[]> queue = new ArrayDeque<>();
  private final Association as;
  private final int timeout;
  private boolean closed;
  private boolean finalRead;
  private Attributes cmd;
  private Attributes data;

  FutureDimseRSP(Association as, int msgId, int responseTimeout) {
    super(msgId);
    this.as = as;
    this.timeout = responseTimeout;
  }

  @Override
  public synchronized void onDimseRSP(Association as, Attributes cmd, Attributes data) {
    queue.add(new Attributes[] { cmd, data });
    notifyAll();
  }

  @Override
  public synchronized void onClose(Association as) {
    closed = true;
    notifyAll();
  }

  @Override
  public synchronized boolean next() throws IOException, InterruptedException {
    if (finalRead) return false;
    long deadline = System.currentTimeMillis() + timeout;
    while (queue.isEmpty()) {
      if (closed) throw new IOException("Association closed before the response to message " + getMessageID());
      if (timeout <= 0) {
        wait();
        continue;
      }
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        as.abort();
        throw new SocketTimeoutException("No response to message " + getMessageID() + " within " + timeout + " ms");
      }
      wait(left);
    }
    Attributes[] rsp = queue.poll();
    cmd = rsp[0];
    data = rsp[1];
    finalRead = !Status.isPending(cmd.getInt(Commands.Status, -1));
    return true;
  }

  @Override
  public synchronized Attributes getCommand() {
    return cmd;
  }

  @Override
  public synchronized Attributes getDataset() {
    return data;
  }
}
