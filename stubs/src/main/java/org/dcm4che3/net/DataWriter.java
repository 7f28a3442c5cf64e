// Stand-in for dcm4che3 (org.dcm4che3.net.DataWriter): writes the data set of a DIMSE request.
package org.dcm4che3.net;

import java.io.IOException;

public interface DataWriter {
  void writeTo(PDVOutputStream out, String tsuid) throws IOException;
}
