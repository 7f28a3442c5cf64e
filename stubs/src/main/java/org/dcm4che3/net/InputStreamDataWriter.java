// Stand-in for dcm4che3 (org.dcm4che3.net.InputStreamDataWriter): a data set already encoded in the
// negotiated transfer syntax, copied from a stream.
package org.dcm4che3.net;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamDataWriter implements DataWriter {

  private final InputStream in;

  public InputStreamDataWriter(InputStream in) {
    this.in = in;
  }

  @Override
  public void writeTo(PDVOutputStream out, String tsuid) throws IOException {
    in.transferTo(out);
  }
}
