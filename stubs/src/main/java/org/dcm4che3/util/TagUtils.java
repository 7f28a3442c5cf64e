// Stand-in for dcm4che3 org.dcm4che3.util.TagUtils: group and element number of a tag.
package org.dcm4che3.util;

public class TagUtils {
  private TagUtils() {
  }

  public static int groupNumber(int tag) {
    return tag >>> 16;
  }

  public static int elementNumber(int tag) {
    return tag & 0xFFFF;
  }
}
