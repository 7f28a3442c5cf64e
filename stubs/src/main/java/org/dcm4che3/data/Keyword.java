// Stand-in for dcm4che3 org.dcm4che3.data.Keyword: the keyword (PS3.6) of a tag.
package org.dcm4che3.data;

public class Keyword {
  private Keyword() {
  }

  public static String valueOf(int tag) {
    return ElementDictionary.keywordOf(tag, null);
  }
}
