// Stand-in for dcm4che3 (org.dcm4che3.net.service.BasicCStoreSCP): Storage SCP (PS3.4 B.2, PS3.7 9.1.1).
// Answers each C-STORE-RQ after store() returns: Success, or the status of a DicomServiceException.
package org.dcm4che3.net.service;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRQHandler;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicCStoreSCP implements DimseRQHandler {

  private static final Logger log = LoggerFactory.getLogger(BasicCStoreSCP.class);
  private static final int C_STORE_RQ = 0x0001;
  private static final int SOP_CLASS_NOT_SUPPORTED = 0x0122;

  private final List<String> sopClasses;

  /** sopClasses: the SOP Class UIDs served, "*" for any. */
  public BasicCStoreSCP(String... sopClasses) {
    this.sopClasses = Arrays.asList(sopClasses);
  }

  @Override
  public void onDimseRQ(Association as, PresentationContext pc, Attributes rq, PDVInputStream data)
      throws IOException {
    Attributes rsp = new Attributes();
    String cuid = rq.getString(0x00000002);
    if (cuid != null) rsp.setString(0x00000002, VR.UI, cuid);
    rsp.setInt(0x00000100, VR.US, rq.getInt(0x00000100, 0) | 0x8000);
    rsp.setInt(0x00000120, VR.US, rq.getInt(0x00000110, 0));
    rsp.setInt(0x00000800, VR.US, 0x0101);
    String iuid = rq.getString(0x00001000);
    if (iuid != null) rsp.setString(0x00001000, VR.UI, iuid);
    int status = Status.Success;
    if (rq.getInt(0x00000100, 0) != C_STORE_RQ) {
      status = Status.UnrecognizedOperation;
    } else if (!sopClasses.contains("*") && !sopClasses.contains(cuid)) {
      status = SOP_CLASS_NOT_SUPPORTED;
    } else {
      try {
        store(as, pc, rq, data, rsp);
      } catch (DicomServiceException e) {
        status = e.getStatus();
        if (e.getMessage() != null) rsp.setString(0x00000902, VR.LO, trim64(e.getMessage()));
        log.info("C-STORE {} failed: status {}: {}", iuid, Integer.toHexString(status), e.getMessage());
      }
    }
    rsp.setInt(0x00000900, VR.US, status);
    as.writeDimseRSP(pc, rsp);
  }

  private static String trim64(String s) {
    return s.length() > 64 ? s.substring(0, 64) : s;
  }

  /** Stores the data set; data streams it in pc's transfer syntax. */
  protected void store(Association as, PresentationContext pc, Attributes rq, PDVInputStream data, Attributes rsp)
      throws IOException {
  }
}
