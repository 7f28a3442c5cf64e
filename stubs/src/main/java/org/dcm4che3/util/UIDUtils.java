// Stand-in for dcm4che3 org.dcm4che3.util.UIDUtils: new unique UIDs under the UUID-derived root 2.25
// (PS3.5 B.2).
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {
  private UIDUtils() {
  }

  public static String createUID() {
    UUID u = UUID.randomUUID();
    byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    return "2.25." + new BigInteger(1, b);
  }
}
