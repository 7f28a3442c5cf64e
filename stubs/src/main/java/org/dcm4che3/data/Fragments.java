// Stand-in for dcm4che3 org.dcm4che3.data.Fragments: the items of encapsulated pixel data (PS3.5 A.4),
// the Basic Offset Table first, each item a byte[].
package org.dcm4che3.data;

import java.util.ArrayList;

public class Fragments extends ArrayList<Object> {
  private static final long serialVersionUID = 1L;

  private final VR vr;

  public Fragments(VR vr, int initialCapacity) {
    super(initialCapacity);
    this.vr = vr;
  }

  public VR vr() {
    return vr;
  }
}
