// Stand-in for dcm4che3 (org.dcm4che3.net.pdu.AAssociateRJ): an A-ASSOCIATE-RJ received (PS3.8 9.3.4), thrown as IOException.
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateRJ extends IOException {
  private static final long serialVersionUID = 1L;

  private final int result;
  private final int source;
  private final int reason;

  public AAssociateRJ(int result, int source, int reason) {
    // The message holds only the three numbers, whereas dcm4che3 also spells out the meaning of
    // each code in its message.
    super("A-ASSOCIATE-RJ[result=" + result + ", source=" + source + ", reason=" + reason + "]");
    this.result = result;
    this.source = source;
    this.reason = reason;
  }

  public int getResult() { return result; }
  public int getSource() { return source; }
  public int getReason() { return reason; }
}
