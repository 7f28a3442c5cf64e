// Stand-in for dcm4che3 (org.dcm4che3.net.Status): DIMSE status codes (PS3.7 Annex C) the project uses.
package org.dcm4che3.net;

public class Status {
  public static final int Success = 0x0000;
  public static final int ProcessingFailure = 0x0110;
  public static final int UnrecognizedOperation = 0x0211;
  public static final int Pending = 0xFF00;
  public static final int PendingWarning = 0xFF01;

  public static boolean isPending(int status) {
    return status == Pending || status == PendingWarning;
  }
}
