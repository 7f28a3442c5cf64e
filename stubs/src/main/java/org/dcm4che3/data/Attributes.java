// Stand-in for dcm4che3 org.dcm4che3.data.Attributes: a DICOM data set (PS3.5 §7). Values read from a
// stream stay as their raw little-endian bytes and are decoded on request, text through the Specific
// Character Set (0008,0005) of the data set or of the nearest enclosing one; values set by the program
// are kept as text (string VRs) or encoded at once (binary VRs).
package org.dcm4che3.data;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.dcm4che3.io.DicomOutputStream;

/**
 * Values are always held here as little-endian bytes, text, Sequence or Fragments in a tag-ordered
 * map, whereas dcm4che3 keeps the endianness a data set was read or built with, so this stub has
 * no big-endian form.
 */
public class Attributes {
  private static final String IMPLEMENTATION_CLASS_UID = "2.25.246256758560511876478043118452747255522";
  private static final String IMPLEMENTATION_VERSION_NAME = "ELBELOR_STUB_1";

  private record Element(VR vr, Object value) {
  }

  private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
  private Attributes parent;

  public Attributes() {
  }

  public Attributes getParent() {
    return parent;
  }

  void setParent(Attributes parent) {
    this.parent = parent;
  }

  /** Values are always held little endian. */
  public boolean bigEndian() {
    return false;
  }

  public boolean contains(int tag) {
    return elements.containsKey(tag);
  }

  /** Tags in ascending order. */
  public int[] tags() {
    return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
  }

  public VR getVR(int tag) {
    Element e = elements.get(tag);
    return e != null ? e.vr : null;
  }

  /** The stored value: byte[] (read or binary), String or String[] (text set), Sequence or Fragments. */
  public Object getValue(int tag) {
    Element e = elements.get(tag);
    return e != null ? e.value : null;
  }

  public Object remove(int tag) {
    Element e = elements.remove(tag);
    return e != null ? e.value : null;
  }

  /** The Specific Character Set of this data set, else of the nearest enclosing one, else the default. */
  public SpecificCharacterSet getSpecificCharacterSet() {
    for (Attributes a = this; a != null; a = a.parent) {
      if (a.contains(Tag.SpecificCharacterSet)) {
        String[] codes = a.getStrings(Tag.SpecificCharacterSet);
        return SpecificCharacterSet.valueOf(codes);
      }
    }
    return SpecificCharacterSet.ASCII;
  }

  public Object setValue(int tag, VR vr, Object value) {
    if (value instanceof Sequence || value instanceof Fragments || value instanceof byte[]
        || value instanceof String || value instanceof String[]) {
      Element old = elements.put(tag, new Element(vr, value));
      return old != null ? old.value : null;
    }
    // A value of any other type, null included, is stored here as an empty byte array, where
    // dcm4che3 keeps the given object; for example setValue(tag, VR.US, Integer.valueOf(5)) stores
    // no bytes, so getInt(tag, 0) then gives 0.
    return setBytes(tag, vr, null);
  }

  public Object setBytes(int tag, VR vr, byte[] value) {
    Element old = elements.put(tag, new Element(vr, value != null ? value : new byte[0]));
    return old != null ? old.value : null;
  }

  public Object setString(int tag, VR vr, String value) {
    return setValue(tag, vr, value != null ? (Object) value : new byte[0]);
  }

  public Object setString(int tag, VR vr, String... values) {
    if (values == null || values.length == 0) return setBytes(tag, vr, null);
    return setValue(tag, vr, values.length == 1 ? values[0] != null ? values[0] : "" : values.clone());
  }

  public Object setInt(int tag, VR vr, int... values) {
    if (vr.isString()) {
      String[] s = new String[values.length];
      for (int i = 0; i < s.length; i++) s[i] = Integer.toString(values[i]);
      return setString(tag, vr, s);
    }
    ByteBuffer bb = buffer(vr, values.length);
    for (int v : values) {
      switch (vr) {
        case AT: bb.putShort((short) (v >>> 16)).putShort((short) v); break;
        case FL: case OF: bb.putFloat(v); break;
        case FD: case OD: bb.putDouble(v); break;
        default: putInt(bb, vr, v); break;
      }
    }
    return setBytes(tag, vr, bb.array());
  }

  public Object setFloat(int tag, VR vr, float... values) {
    double[] d = new double[values.length];
    for (int i = 0; i < d.length; i++) d[i] = values[i];
    return vr.isString() ? setString(tag, vr, formatDS(d, true)) : setNumbers(tag, vr, d);
  }

  public Object setDouble(int tag, VR vr, double... values) {
    return vr.isString() ? setString(tag, vr, formatDS(values, false)) : setNumbers(tag, vr, values);
  }

  private Object setNumbers(int tag, VR vr, double[] values) {
    ByteBuffer bb = buffer(vr, values.length);
    for (double v : values) {
      switch (vr) {
        case FL: case OF: bb.putFloat((float) v); break;
        case FD: case OD: bb.putDouble(v); break;
        default: putInt(bb, vr, (int) v); break;
      }
    }
    return setBytes(tag, vr, bb.array());
  }

  private static ByteBuffer buffer(VR vr, int n) {
    int size = vr == VR.AT ? 4 : Math.max(vr.numBytes(), 1);
    return ByteBuffer.allocate(size * n).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static void putInt(ByteBuffer bb, VR vr, int v) {
    switch (vr.numBytes()) {
      case 1: bb.put((byte) v); break;
      case 2: bb.putShort((short) v); break;
      case 8: bb.putLong(vr == VR.UV || vr == VR.OV ? v & 0xFFFFFFFFL : v); break;
      default: bb.putInt(v); break;
    }
  }

  /** Decimal strings of at most 16 characters (PS3.5 §6.2, DS). */
  private static String[] formatDS(double[] values, boolean fromFloat) {
    String[] s = new String[values.length];
    for (int i = 0; i < s.length; i++) {
      double v = values[i];
      String t = fromFloat ? Float.toString((float) v) : Double.toString(v);
      if (t.endsWith(".0")) t = t.substring(0, t.length() - 2);
      for (int digits = 16; t.length() > 16 && digits > 1; digits--)
        t = new BigDecimal(v).round(new MathContext(digits)).stripTrailingZeros().toString();
      s[i] = t;
    }
    return s;
  }

  public Sequence newSequence(int tag, int initialCapacity) {
    Sequence seq = new Sequence(this, initialCapacity);
    elements.put(tag, new Element(VR.SQ, seq));
    return seq;
  }

  public Sequence getSequence(int tag) {
    return getValue(tag) instanceof Sequence seq ? seq : null;
  }

  /** First item of a sequence, or null. */
  public Attributes getNestedDataset(int tag) {
    Sequence seq = getSequence(tag);
    return seq != null && !seq.isEmpty() ? seq.get(0) : null;
  }

  /** The values as text; null when absent or not a text-convertible value. */
  public String[] getStrings(int tag) {
    Element e = elements.get(tag);
    if (e == null) return null;
    if (e.value instanceof String s) return e.vr.singleValued() ? new String[] { s } : s.split("\\\\", -1);
    if (e.value instanceof String[] a) return a.clone();
    if (!(e.value instanceof byte[] b)) return null;
    if (b.length == 0) return new String[0];
    if (!e.vr.isString() && (e.vr.numBytes() == 0 || e.vr == VR.OB || e.vr == VR.UN)) return null;
    return e.vr.decode(b, false, e.vr.useSpecificCharacterSet() ? getSpecificCharacterSet() : null);
  }

  public String getString(int tag) {
    return getString(tag, null);
  }

  public String getString(int tag, String defVal) {
    String[] v = getStrings(tag);
    return v == null || v.length == 0 || v[0] == null || v[0].isEmpty() ? defVal : v[0];
  }

  /** The raw value bytes (text encoded in the Specific Character Set, unpadded). */
  public byte[] getBytes(int tag) throws IOException {
    Element e = elements.get(tag);
    if (e == null) return null;
    if (e.value instanceof byte[] b) return b;
    if (e.value instanceof String || e.value instanceof String[]) {
      String s = e.value instanceof String one ? one
          : String.join("\\", java.util.Arrays.stream((String[]) e.value).map(v -> v != null ? v : "").toList());
      return e.vr.useSpecificCharacterSet() ? getSpecificCharacterSet().encode(s)
          : s.getBytes(StandardCharsets.ISO_8859_1);
    }
    throw new IOException("Value of " + Integer.toHexString(tag) + " is not a byte array: " + e.vr);
  }

  public int getInt(int tag, int defVal) {
    double[] v = numbers(tag);
    return v == null || v.length == 0 ? defVal : (int) v[0];
  }

  public int[] getInts(int tag) {
    double[] v = numbers(tag);
    if (v == null) return null;
    int[] out = new int[v.length];
    for (int i = 0; i < v.length; i++) out[i] = (int) (long) v[i];
    return out;
  }

  public double getDouble(int tag, double defVal) {
    double[] v = numbers(tag);
    return v == null || v.length == 0 ? defVal : v[0];
  }

  public double[] getDoubles(int tag) {
    return numbers(tag);
  }

  public float[] getFloats(int tag) {
    double[] v = numbers(tag);
    if (v == null) return null;
    float[] out = new float[v.length];
    for (int i = 0; i < v.length; i++) out[i] = (float) v[i];
    return out;
  }

  /** Numeric values of a binary VR, or of a text value (IS, DS); null when absent. */
  private double[] numbers(int tag) {
    Element e = elements.get(tag);
    if (e == null) return null;
    if (e.value instanceof byte[] b && !e.vr.isString()) {
      ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
      int size = e.vr == VR.AT ? 4 : Math.max(e.vr.numBytes(), 1);
      double[] out = new double[b.length / size];
      for (int i = 0; i < out.length; i++) {
        switch (e.vr) {
          case AT: out[i] = ((bb.getShort() & 0xFFFF) << 16) | (bb.getShort() & 0xFFFF); break;
          case OB: case UN: out[i] = bb.get() & 0xFF; break;
          case US: case OW: out[i] = bb.getShort() & 0xFFFF; break;
          case SS: out[i] = bb.getShort(); break;
          case UL: case OL: out[i] = bb.getInt() & 0xFFFFFFFFL; break;
          case SL: out[i] = bb.getInt(); break;
          case FL: case OF: out[i] = bb.getFloat(); break;
          case FD: case OD: out[i] = bb.getDouble(); break;
          default: out[i] = bb.getLong(); break;
        }
      }
      return out;
    }
    String[] s = getStrings(tag);
    if (s == null) return null;
    int n = 0;
    double[] out = new double[s.length];
    for (String v : s) {
      if (v != null && !v.isBlank()) out[n++] = Double.parseDouble(v.trim());
    }
    return n == out.length ? out : java.util.Arrays.copyOf(out, n);
  }

  /** File Meta Information (PS3.10 §7.1) for this data set's SOP Class and Instance UIDs. */
  public Attributes createFileMetaInformation(String tsuid) {
    return createFileMetaInformation(getString(Tag.SOPInstanceUID), getString(Tag.SOPClassUID), tsuid);
  }

  public static Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
    // A null or empty UID is stored here as an empty value, where dcm4che3 throws
    // IllegalArgumentException for a missing UID; the Implementation Class UID and Version Name
    // are this stub's fixed constants, not dcm4che3's own implementation values.
    Attributes fmi = new Attributes();
    fmi.setBytes(0x00020001, VR.OB, new byte[] { 0, 1 });
    fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
    fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
    fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
    fmi.setString(0x00020012, VR.UI, IMPLEMENTATION_CLASS_UID);
    fmi.setString(0x00020013, VR.SH, IMPLEMENTATION_VERSION_NAME);
    return fmi;
  }

  /** Writes this data set in the transfer syntax of the stream. */
  public void writeTo(DicomOutputStream out) throws IOException {
    out.writeDataset(null, this);
  }
}
