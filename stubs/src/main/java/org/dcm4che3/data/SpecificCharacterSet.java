// Stand-in for dcm4che3 org.dcm4che3.data.SpecificCharacterSet: decodes and encodes text values by the
// Specific Character Set (0008,0005) defined terms of DICOM PS3.3 C.12.1.1.2 and PS3.5 §6.1 (single-byte
// sets, UTF-8 "ISO_IR 192", GB18030/GBK, and ISO 2022 code extensions such as Korean "ISO 2022 IR 149").
package org.dcm4che3.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SpecificCharacterSet {
  public static final SpecificCharacterSet ASCII = new SpecificCharacterSet(new String[0]);

  private static final Charset EUC_KR = Charset.forName("EUC-KR");

  private final String[] codes;
  /** Charset of the first value (the default repertoire when the first value is empty). */
  private final Charset initial;
  private final boolean iso2022;

  private SpecificCharacterSet(String[] codes) {
    this.codes = codes;
    Charset cs = codes.length > 0 ? charsetOf(codes[0]) : null;
    this.initial = cs != null ? cs : StandardCharsets.US_ASCII;
    boolean ext = codes.length > 1;
    for (String c : codes)
      ext |= norm(c).startsWith("ISO 2022");
    this.iso2022 = ext;
  }

  public static SpecificCharacterSet valueOf(String... codes) {
    return codes == null || codes.length == 0 ? ASCII : new SpecificCharacterSet(codes);
  }

  private static String norm(String code) {
    return code == null ? "" : code.trim().replace('_', ' ').toUpperCase();
  }

  /** Java charset of a defined term, or null for the default repertoire (ISO IR 6) or an unknown term. */
  static Charset charsetOf(String code) {
    String c = norm(code).replace("ISO 2022 IR ", "ISO IR ");
    String name;
    switch (c) {
      case "ISO IR 100": name = "ISO-8859-1"; break;
      case "ISO IR 101": name = "ISO-8859-2"; break;
      case "ISO IR 109": name = "ISO-8859-3"; break;
      case "ISO IR 110": name = "ISO-8859-4"; break;
      case "ISO IR 144": name = "ISO-8859-5"; break;
      case "ISO IR 127": name = "ISO-8859-6"; break;
      case "ISO IR 126": name = "ISO-8859-7"; break;
      case "ISO IR 138": name = "ISO-8859-8"; break;
      case "ISO IR 148": name = "ISO-8859-9"; break;
      case "ISO IR 203": name = "ISO-8859-15"; break;
      case "ISO IR 166": name = "TIS-620"; break;
      case "ISO IR 13": name = "JIS_X0201"; break;
      case "ISO IR 149": name = "EUC-KR"; break;
      case "ISO IR 58": name = "GB2312"; break;
      case "ISO IR 192": name = "UTF-8"; break;
      case "GB18030": name = "GB18030"; break;
      case "GBK": name = "GBK"; break;
      default: return null;
    }
    return Charset.forName(name);
  }

  /** Charset an ISO 2022 escape sequence (bytes after ESC) designates into G1, or null. */
  private static Charset designated(byte[] b, int i, int n) {
    if (n >= 2 && b[i] == '-') {
      switch (b[i + 1]) {
        case 'A': return StandardCharsets.ISO_8859_1;
        case 'B': return Charset.forName("ISO-8859-2");
        case 'C': return Charset.forName("ISO-8859-3");
        case 'D': return Charset.forName("ISO-8859-4");
        case 'L': return Charset.forName("ISO-8859-5");
        case 'G': return Charset.forName("ISO-8859-6");
        case 'F': return Charset.forName("ISO-8859-7");
        case 'H': return Charset.forName("ISO-8859-8");
        case 'M': return Charset.forName("ISO-8859-9");
        case 'T': return Charset.forName("TIS-620");
        default: return null;
      }
    }
    if (n >= 3 && b[i] == '$' && b[i + 1] == ')') {
      if (b[i + 2] == 'C') return EUC_KR;
      if (b[i + 2] == 'A') return Charset.forName("GB2312");
    }
    if (n >= 2 && b[i] == ')' && b[i + 1] == 'I') return Charset.forName("JIS_X0201");
    return null;
  }

  /** Length of the escape sequence at b[i] (ESC included): ESC, intermediates 0x20-0x2F, one final byte. */
  private static int escLength(byte[] b, int i) {
    int j = i + 1;
    while (j < b.length && b[j] >= 0x20 && b[j] <= 0x2F) j++;
    return Math.min(j + 1, b.length) - i;
  }

  public String decode(byte[] b) {
    if (!iso2022) return new String(b, initial);
    StringBuilder sb = new StringBuilder(b.length);
    Charset g1 = initial;
    int start = 0;
    for (int i = 0; i < b.length; i++) {
      if (b[i] != 0x1B) continue;
      sb.append(new String(b, start, i - start, g1));
      int n = escLength(b, i);
      Charset cs = designated(b, i + 1, n - 1);
      if (cs != null) g1 = cs;
      i += n - 1;
      start = i + 1;
    }
    sb.append(new String(b, start, b.length - start, g1));
    return sb.toString();
  }

  /**
   * Encodes text. Under ISO 2022 IR 149 each component ('\', '^', '=' delimited) holding Korean text
   * starts with the escape sequence ESC $ ) C that designates KS X 1001 into G1.
   */
  public byte[] encode(String s) {
    if (!iso2022 || !hasKorean()) return s.getBytes(initial);
    ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 2 + 8);
    int start = 0;
    for (int i = 0; i <= s.length(); i++) {
      if (i < s.length() && "\\^=".indexOf(s.charAt(i)) < 0) continue;
      String part = s.substring(start, i);
      if (!part.chars().allMatch(ch -> ch < 0x80)) out.writeBytes(new byte[] { 0x1B, '$', ')', 'C' });
      out.writeBytes(part.getBytes(EUC_KR));
      if (i < s.length()) out.write(s.charAt(i));
      start = i + 1;
    }
    return out.toByteArray();
  }

  private boolean hasKorean() {
    for (String c : codes)
      if (EUC_KR.equals(charsetOf(c))) return true;
    return false;
  }
}
