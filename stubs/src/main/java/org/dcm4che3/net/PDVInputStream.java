// Stand-in for dcm4che3 (org.dcm4che3.net.PDVInputStream): the data set of a received DIMSE message,
// read from its data PDVs as they arrive.
package org.dcm4che3.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike dcm4che3, where PDVInputStream is abstract and offers readDataset(tsuid) to parse the
 * data set, this stub gives only raw bytes, copyTo and a package-private skipAll.
 */
public class PDVInputStream extends InputStream {

  private final Association as;
  private final int pcid;
  private byte[] buf;
  private int pos;
  private int end;
  private boolean last;

  PDVInputStream(Association as, int pcid) {
    this.as = as;
    this.pcid = pcid;
  }

  private boolean fill() throws IOException {
    while (pos >= end) {
      if (last) return false;
      Association.PDV p = as.nextPDV();
      if (p == null) throw new EOFException("Association closed inside a data set");
      if (p.command() || p.pcid() != pcid) throw new IOException("Unexpected PDV inside a data set");
      buf = p.buf();
      pos = p.off();
      end = p.off() + p.len();
      last = p.last();
    }
    return true;
  }

  @Override
  public int read() throws IOException {
    return fill() ? buf[pos++] & 0xFF : -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) return 0;
    if (!fill()) return -1;
    int n = Math.min(len, end - pos);
    System.arraycopy(buf, pos, b, off, n);
    pos += n;
    return n;
  }

  public void copyTo(OutputStream out) throws IOException {
    while (fill()) {
      out.write(buf, pos, end - pos);
      pos = end;
    }
  }

  /** Reads past what is left of the data set. */
  void skipAll() throws IOException {
    while (fill()) pos = end;
  }
}
