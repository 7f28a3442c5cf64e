// Stand-in for dcm4che3: common part of A-ASSOCIATE-RQ and -AC (PS3.8 9.3.2 / 9.3.3), with their byte encoding.
package org.dcm4che3.net.pdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AAssociateRQAC {

  static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
  static final String IMPL_CLASS_UID = "2.25.302668497150734115262310982402137813027";
  static final String IMPL_VERSION = "STANDIN_NET_1";

  String calledAET;
  String callingAET;
  /**
   * The default here is 16384, while dcm4che3 starts from Connection.DEF_MAX_PDU_LENGTH, which is
   * 16378.
   */
  int maxPDULength = 16384;
  final List<PresentationContext> pcs = new ArrayList<>();

  public String getCalledAET() { return calledAET; }
  public void setCalledAET(String aet) { this.calledAET = aet; }
  public String getCallingAET() { return callingAET; }
  public void setCallingAET(String aet) { this.callingAET = aet; }
  public int getMaxPDULength() { return maxPDULength; }
  public void setMaxPDULength(int len) { this.maxPDULength = len; }

  public void addPresentationContext(PresentationContext pc) {
    // Duplicate PCIDs are accepted here, and getPresentationContext then returns the first match;
    // dcm4che3 throws IllegalStateException when a context with the same PCID is already present.
    pcs.add(pc);
  }

  public List<PresentationContext> getPresentationContexts() {
    return Collections.unmodifiableList(pcs);
  }

  public PresentationContext getPresentationContext(int pcid) {
    for (PresentationContext pc : pcs)
      if (pc.getPCID() == pcid) return pc;
    return null;
  }

  /** The whole PDU: type, reserved, length, then the fixed fields and items. */
  byte[] encode(int pduType, int pcItemType) {
    ByteArrayOutputStream items = new ByteArrayOutputStream();
    item(items, 0x10, ascii(APPLICATION_CONTEXT));
    for (PresentationContext pc : pcs) {
      ByteArrayOutputStream sub = new ByteArrayOutputStream();
      sub.write(pc.getPCID());
      sub.write(0);
      sub.write(pcItemType == 0x20 ? 0 : pc.getResult());
      sub.write(0);
      if (pcItemType == 0x20) item(sub, 0x30, ascii(pc.getAbstractSyntax()));
      for (String ts : pc.getTransferSyntaxes()) item(sub, 0x40, ascii(ts));
      item(items, pcItemType, sub.toByteArray());
    }
    // Only the max length, implementation class UID and version name sub-items are written;
    // dcm4che3 also encodes role selection, extended negotiation and user identity items when they
    // are set.
    ByteArrayOutputStream user = new ByteArrayOutputStream();
    item(user, 0x51, ByteBuffer.allocate(4).putInt(maxPDULength).array());
    // The implementation class UID and version name are fixed constants in this stub, while
    // dcm4che3 AAssociateRQAC has setters for both.
    item(user, 0x52, ascii(IMPL_CLASS_UID));
    item(user, 0x55, ascii(IMPL_VERSION));
    item(items, 0x50, user.toByteArray());

    ByteBuffer bb = ByteBuffer.allocate(6 + 68 + items.size());
    bb.put((byte) pduType).put((byte) 0).putInt(68 + items.size());
    bb.putShort((short) 1).putShort((short) 0);
    bb.put(aet(calledAET)).put(aet(callingAET)).put(new byte[32]);
    bb.put(items.toByteArray());
    return bb.array();
  }

  /** Reads the fixed fields and items of an RQ or AC body (the bytes after the 6-byte PDU header). */
  void decode(byte[] body, int pcItemType) throws IOException {
    if (body.length < 68) throw new IOException("A-ASSOCIATE PDU too short: " + body.length);
    calledAET = new String(body, 4, 16, StandardCharsets.US_ASCII).trim();
    callingAET = new String(body, 20, 16, StandardCharsets.US_ASCII).trim();
    ByteBuffer bb = ByteBuffer.wrap(body, 68, body.length - 68);
    while (bb.remaining() >= 4) {
      int type = bb.get() & 0xFF;
      bb.get();
      int len = bb.getShort() & 0xFFFF;
      ByteBuffer it = bb.slice(bb.position(), len);
      bb.position(bb.position() + len);
      if (type == pcItemType) {
        int pcid = it.get() & 0xFF;
        it.get();
        int result = it.get() & 0xFF;
        it.get();
        String as = null;
        List<String> tss = new ArrayList<>();
        while (it.remaining() >= 4) {
          int st = it.get() & 0xFF;
          it.get();
          int sl = it.getShort() & 0xFFFF;
          byte[] v = new byte[sl];
          it.get(v);
          if (st == 0x30) as = str(v);
          else if (st == 0x40) tss.add(str(v));
        }
        pcs.add(new PresentationContext(pcid, pcItemType == 0x20 ? 0 : result, as, tss.toArray(new String[0])));
      } else if (type == 0x50) {
        while (it.remaining() >= 4) {
          int st = it.get() & 0xFF;
          it.get();
          int sl = it.getShort() & 0xFFFF;
          // Sub-items other than the maximum length are skipped here, whereas dcm4che3 also reads
          // the implementation class UID, version name, role selection, extended negotiation and
          // user identity.
          if (st == 0x51 && sl == 4) maxPDULength = it.getInt();
          else it.position(it.position() + sl);
        }
      }
    }
  }

  private static void item(ByteArrayOutputStream out, int type, byte[] value) {
    out.write(type);
    out.write(0);
    out.write(value.length >> 8);
    out.write(value.length);
    out.writeBytes(value);
  }

  private static byte[] aet(String aet) {
    byte[] b = new byte[16];
    java.util.Arrays.fill(b, (byte) ' ');
    byte[] s = ascii(aet == null ? "" : aet);
    System.arraycopy(s, 0, b, 0, Math.min(16, s.length));
    return b;
  }

  private static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  private static String str(byte[] v) {
    int n = v.length;
    while (n > 0 && (v[n - 1] == 0 || v[n - 1] == ' ')) n--;
    return new String(v, 0, n, StandardCharsets.US_ASCII);
  }
}
