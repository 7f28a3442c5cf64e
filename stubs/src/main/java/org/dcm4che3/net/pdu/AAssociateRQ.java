// Stand-in for dcm4che3 (org.dcm4che3.net.pdu.AAssociateRQ): A-ASSOCIATE-RQ PDU (PS3.8 9.3.2).
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateRQ extends AAssociateRQAC {

  public AAssociateRQ() {
  }

  public byte[] toPDU() {
    return encode(0x01, 0x20);
  }

  public static AAssociateRQ fromPDU(byte[] body) throws IOException {
    AAssociateRQ rq = new AAssociateRQ();
    rq.decode(body, 0x20);
    return rq;
  }
}
