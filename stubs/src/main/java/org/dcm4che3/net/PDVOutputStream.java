// Stand-in for dcm4che3 (org.dcm4che3.net.PDVOutputStream): splits a command or data set into
// P-DATA-TF PDUs of one PDV each (PS3.8 9.3.5, Annex E); close() sends the last fragment.
package org.dcm4che3.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Unlike dcm4che3, where PDVOutputStream is abstract and adds copyFrom(InputStream), this stub is
 * a plain OutputStream with no copyFrom.
 */
public class PDVOutputStream extends OutputStream {

  private final Association as;
  private final int pcid;
  private final boolean command;
  private final byte[] buf;
  private int count;
  private boolean closed;

  PDVOutputStream(Association as, int pcid, boolean command, int maxPDVLength) {
    this.as = as;
    this.pcid = pcid;
    this.command = command;
    this.buf = new byte[maxPDVLength];
  }

  @Override
  public void write(int b) throws IOException {
    if (count == buf.length) flushFragment(false);
    buf[count++] = (byte) b;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      if (count == buf.length) flushFragment(false);
      int n = Math.min(len, buf.length - count);
      System.arraycopy(b, off, buf, count, n);
      count += n;
      off += n;
      len -= n;
    }
  }

  private void flushFragment(boolean last) throws IOException {
    as.writePDV(pcid, (command ? 1 : 0) | (last ? 2 : 0), buf, count);
    count = 0;
  }

  @Override
  public void close() throws IOException {
    if (closed) return;
    closed = true;
    flushFragment(true);
  }
}
