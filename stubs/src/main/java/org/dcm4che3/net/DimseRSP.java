// Stand-in for dcm4che3 (org.dcm4che3.net.DimseRSP): the responses of one request, read one by one.
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;

public interface DimseRSP {

  /** Waits for the next response; false once the final one has been read. */
  boolean next() throws IOException, InterruptedException;

  Attributes getCommand();

  Attributes getDataset();
}
