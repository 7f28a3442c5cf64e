// Stand-in for dcm4che3: DIMSE command sets (PS3.7 9.3 and E.1), always encoded Implicit VR Little Endian.
package org.dcm4che3.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;

final class Commands {

  static final int AffectedSOPClassUID = 0x00000002;
  static final int CommandField = 0x00000100;
  static final int MessageID = 0x00000110;
  static final int MessageIDBeingRespondedTo = 0x00000120;
  static final int MoveDestination = 0x00000600;
  static final int Priority = 0x00000700;
  static final int CommandDataSetType = 0x00000800;
  static final int Status = 0x00000900;
  static final int ErrorComment = 0x00000902;
  static final int AffectedSOPInstanceUID = 0x00001000;

  static final int C_STORE_RQ = 0x0001;
  static final int C_MOVE_RQ = 0x0021;
  static final int C_ECHO_RQ = 0x0030;
  static final int C_CANCEL_RQ = 0x0FFF;
  static final int RSP = 0x8000;
  static final int NO_DATASET = 0x0101;

  /** The command elements this layer reads and writes, in tag order, with their VR. */
  private static final int[] TAGS = { 0x00000002, 0x00000003, 0x00000100, 0x00000110, 0x00000120,
      0x00000600, 0x00000700, 0x00000800, 0x00000900, 0x00000902, 0x00001000, 0x00001001,
      0x00001020, 0x00001021, 0x00001022, 0x00001023, 0x00001030, 0x00001031 };

  private Commands() {
  }

  static VR vrOf(int tag) {
    switch (tag) {
      case 0x00000000: return VR.UL;
      case 0x00000002: case 0x00000003: case 0x00001000: case 0x00001001: return VR.UI;
      case 0x00000600: case 0x00001030: return VR.AE;
      case 0x00000902: return VR.LO;
      case 0x00000100: case 0x00000110: case 0x00000120: case 0x00000700: case 0x00000800:
      case 0x00000900: case 0x00001020: case 0x00001021: case 0x00001022: case 0x00001023:
      case 0x00001031: return VR.US;
      default: return null;
    }
  }

  static Attributes mkRQ(int commandField, int msgId, String cuid, boolean withData) {
    Attributes cmd = new Attributes();
    if (cuid != null) cmd.setString(AffectedSOPClassUID, VR.UI, cuid);
    cmd.setInt(CommandField, VR.US, commandField);
    cmd.setInt(MessageID, VR.US, msgId);
    cmd.setInt(CommandDataSetType, VR.US, withData ? 0 : NO_DATASET);
    return cmd;
  }

  /** A response to rq with the given status and no data set. */
  static Attributes mkRSP(Attributes rq, int status) {
    Attributes rsp = new Attributes();
    String cuid = rq.getString(AffectedSOPClassUID);
    if (cuid != null) rsp.setString(AffectedSOPClassUID, VR.UI, cuid);
    rsp.setInt(CommandField, VR.US, rq.getInt(CommandField, 0) | RSP);
    rsp.setInt(MessageIDBeingRespondedTo, VR.US, rq.getInt(MessageID, 0));
    rsp.setInt(CommandDataSetType, VR.US, NO_DATASET);
    rsp.setInt(Status, VR.US, status);
    String iuid = rq.getString(AffectedSOPInstanceUID);
    if (iuid != null) rsp.setString(AffectedSOPInstanceUID, VR.UI, iuid);
    return rsp;
  }

  static byte[] encode(Attributes cmd) {
    ByteArrayOutputStream els = new ByteArrayOutputStream();
    // Only elements listed in TAGS are written, so any other command element a caller sets is
    // dropped here; dcm4che3 encodes every element of the command set.
    for (int tag : TAGS) {
      VR vr = vrOf(tag);
      byte[] v;
      if (vr == VR.US) {
        int i = cmd.getInt(tag, -1);
        if (i == -1) continue;
        v = new byte[] { (byte) i, (byte) (i >> 8) };
      } else {
        String s = cmd.getString(tag);
        if (s == null) continue;
        if ((s.length() & 1) != 0) s += vr == VR.UI ? "\0" : " ";
        v = s.getBytes(StandardCharsets.US_ASCII);
      }
      writeElement(els, tag, v);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeElement(out, 0x00000000, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(els.size()).array());
    out.writeBytes(els.toByteArray());
    return out.toByteArray();
  }

  private static void writeElement(ByteArrayOutputStream out, int tag, byte[] v) {
    ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
    bb.putShort((short) (tag >>> 16)).putShort((short) tag).putInt(v.length);
    out.writeBytes(bb.array());
    out.writeBytes(v);
  }

  static Attributes decode(byte[] b) throws IOException {
    Attributes cmd = new Attributes();
    ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    while (bb.remaining() >= 8) {
      int tag = (bb.getShort() & 0xFFFF) << 16 | (bb.getShort() & 0xFFFF);
      int len = bb.getInt();
      if (len < 0 || len > bb.remaining()) throw new IOException("Bad command element length " + len);
      byte[] v = new byte[len];
      bb.get(v);
      VR vr = vrOf(tag);
      if (vr == null || tag == 0) continue;
      if (vr == VR.US) {
        if (len >= 2) cmd.setInt(tag, vr, (v[0] & 0xFF) | (v[1] & 0xFF) << 8);
      } else {
        int n = len;
        while (n > 0 && (v[n - 1] == 0 || v[n - 1] == ' ')) n--;
        cmd.setString(tag, vr, new String(v, 0, n, StandardCharsets.US_ASCII));
      }
    }
    return cmd;
  }
}
