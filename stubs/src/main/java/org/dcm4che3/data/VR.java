// Stand-in for dcm4che3 org.dcm4che3.data.VR: the value representations of DICOM PS3.5 §6.2, with the
// value decoding the project calls (toStrings) and the encoding facts its readers and writers need.
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public enum VR {
  AE(0), AS(0), AT(2), CS(0), DA(0), DS(0), DT(0), FL(4), FD(8), IS(0),
  LO(0), LT(0), OB(1), OD(8), OF(4), OL(4), OV(8), OW(2), PN(0), SH(0),
  SL(4), SQ(0), SS(2), ST(0), SV(8), TM(0), UC(0), UI(0), UL(4), UN(1),
  UR(0), US(2), UT(0), UV(8);

  /** Bytes of one binary value (0 for text VRs). */
  private final int size;
  VR(int size) {
    this.size = size;
  }

  /** The two letters as the 16-bit code an explicit VR stream carries (first letter in the high byte). */
  public int code() {
    return (name().charAt(0) << 8) | name().charAt(1);
  }

  /** VR of a two-letter code, or null when it names none. */
  public static VR valueOf(int code) {
    for (VR vr : values())
      if (vr.code() == code) return vr;
    return null;
  }

  /** True when explicit VR encoding gives this VR a 4-byte length after two reserved bytes (PS3.5 §7.1.2). */
  public boolean longHeader() {
    switch (this) {
      case OB: case OD: case OF: case OL: case OV: case OW: case SQ: case SV: case UC: case UN: case UR: case UT: case UV:
        return true;
      default:
        return false;
    }
  }

  /** Bytes of one binary value, 0 for text and sequences. */
  public int numBytes() {
    return isString() ? 0 : size;
  }

  /** True for the character string VRs. */
  public boolean isString() {
    switch (this) {
      case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT: case PN: case SH:
      case ST: case TM: case UC: case UI: case UR: case UT:
        return true;
      default:
        return false;
    }
  }

  /** True when the value is text in the Specific Character Set (else the default repertoire). */
  public boolean useSpecificCharacterSet() {
    return this == LO || this == LT || this == PN || this == SH || this == ST || this == UC || this == UT;
  }

  /** True for text VRs whose value is never split at '\'. */
  public boolean singleValued() {
    return this == LT || this == ST || this == UT || this == UR;
  }

  /** Padding byte of an odd-length value. */
  public int paddingByte() {
    return isString() ? (this == UI ? 0 : ' ') : 0;
  }

  /**
   * Decodes a value: text split at '\' and trimmed, numbers of binary VRs as text. Gives a String for one
   * value and a String[] for several.
   */
  public Object toStrings(byte[] b, boolean bigEndian, SpecificCharacterSet cs) {
    String[] v = decode(b, bigEndian, cs);
    return v.length == 1 ? v[0] : v;
  }

  String[] decode(byte[] b, boolean bigEndian, SpecificCharacterSet cs) {
    if (b == null || b.length == 0) return new String[] { "" };
    if (isString()) {
      String s = useSpecificCharacterSet() && cs != null ? cs.decode(b)
          : new String(b, StandardCharsets.ISO_8859_1);
      if (singleValued()) return new String[] { trimEnd(s) };
      String[] parts = s.split("\\\\", -1);
      for (int i = 0; i < parts.length; i++)
        parts[i] = trim(parts[i]);
      return parts;
    }
    if (size == 0 || this == OB || this == UN) return new String[0];
    ByteBuffer bb = ByteBuffer.wrap(b).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    String[] out = new String[b.length / (this == AT ? 4 : size)];
    for (int i = 0; i < out.length; i++) {
      switch (this) {
        case AT: out[i] = String.format("%04X%04X", bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF); break;
        case US: case OW: out[i] = Integer.toString(bb.getShort() & 0xFFFF); break;
        case SS: out[i] = Short.toString(bb.getShort()); break;
        case UL: case OL: out[i] = Long.toString(bb.getInt() & 0xFFFFFFFFL); break;
        case SL: out[i] = Integer.toString(bb.getInt()); break;
        case FL: case OF: out[i] = Float.toString(bb.getFloat()); break;
        case FD: case OD: out[i] = Double.toString(bb.getDouble()); break;
        case UV: case OV: out[i] = Long.toUnsignedString(bb.getLong()); break;
        default: out[i] = Long.toString(bb.getLong()); break;
      }
    }
    return out;
  }

  private static String trim(String s) {
    int i = 0;
    while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\0')) i++;
    return trimEnd(s.substring(i));
  }

  private static String trimEnd(String s) {
    int n = s.length();
    while (n > 0 && (s.charAt(n - 1) == ' ' || s.charAt(n - 1) == '\0')) n--;
    return s.substring(0, n);
  }
}
