// Stand-in for dcm4che3 (org.dcm4che3.net.Priority): DIMSE priority values (PS3.7 C.4).
package org.dcm4che3.net;

public class Priority {
  public static final int NORMAL = 0;
  public static final int HIGH = 1;
  public static final int LOW = 2;
}
