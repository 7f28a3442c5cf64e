// Stand-in for dcm4che3 org.dcm4che3.data.Sequence: the items of a sequence element (VR SQ), each an
// Attributes whose parent is the dataset holding the sequence.
package org.dcm4che3.data;

import java.util.ArrayList;

public class Sequence extends ArrayList<Attributes> {
  private static final long serialVersionUID = 1L;

  private final Attributes parent;

  Sequence(Attributes parent, int initialCapacity) {
    super(Math.max(initialCapacity, 0));
    this.parent = parent;
  }

  @Override
  public boolean add(Attributes item) {
    item.setParent(parent);
    return super.add(item);
  }

  @Override
  public void add(int index, Attributes item) {
    item.setParent(parent);
    super.add(index, item);
  }
}
