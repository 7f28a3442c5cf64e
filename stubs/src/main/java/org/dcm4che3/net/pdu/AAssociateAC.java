// Stand-in for dcm4che3 (org.dcm4che3.net.pdu.AAssociateAC): A-ASSOCIATE-AC PDU (PS3.8 9.3.3).
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateAC extends AAssociateRQAC {

  public AAssociateAC() {
  }

  public byte[] toPDU() {
    return encode(0x02, 0x21);
  }

  public static AAssociateAC fromPDU(byte[] body) throws IOException {
    AAssociateAC ac = new AAssociateAC();
    ac.decode(body, 0x21);
    return ac;
  }
}
