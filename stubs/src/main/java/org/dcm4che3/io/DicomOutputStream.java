// Stand-in for dcm4che3 org.dcm4che3.io.DicomOutputStream: writes DICOM files (PS3.10: 128-byte preamble,
// "DICM", File Meta Information group 0002 in Explicit VR Little Endian) and data sets in Implicit VR
// Little Endian, Explicit VR Little Endian or Explicit VR Big Endian (PS3.5 §7, annex A). Sequences and
// items are written with undefined length, encapsulated pixel data as items (PS3.5 A.4).
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomOutputStream extends FilterOutputStream {
  private static final int ITEM = 0xFFFEE000;
  private static final int ITEM_DELIMITATION = 0xFFFEE00D;
  private static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;

  private boolean explicitVR = true;
  private boolean bigEndian;

  /** A Part-10 file: call writeFileMetaInformation (or writeDataset with a File Meta Information) first. */
  public DicomOutputStream(File file) throws IOException {
    super(new BufferedOutputStream(new FileOutputStream(file), 65536));
  }

  /** A bare data set stream in the given transfer syntax (no preamble, no File Meta Information). */
  public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
    super(out);
    setTransferSyntax(tsuid);
  }

  private void setTransferSyntax(String tsuid) throws IOException {
    if (tsuid == null) throw new IOException("Missing Transfer Syntax UID");
    String ts = tsuid.trim();
    if (ts.equals(UID.DeflatedExplicitVRLittleEndian)) throw new IOException("Deflated Transfer Syntax not supported: " + ts);
    explicitVR = !ts.equals(UID.ImplicitVRLittleEndian);
    bigEndian = ts.equals(UID.ExplicitVRBigEndian);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  /** Preamble, "DICM" and group 0002 with its group length; later data sets use its Transfer Syntax. */
  public void writeFileMetaInformation(Attributes fmi) throws IOException {
    String tsuid = fmi.getString(Tag.TransferSyntaxUID);
    explicitVR = true;
    bigEndian = false;
    ByteArrayOutputStream group = new ByteArrayOutputStream();
    writeElements(group, fmi, 0x00020000, true);
    out.write(new byte[128]);
    out.write(new byte[] { 'D', 'I', 'C', 'M' });
    writeHeader(out, 0x00020000, VR.UL, 4);
    writeInt(out, group.size());
    group.writeTo(out);
    setTransferSyntax(tsuid);
  }

  /** The File Meta Information (when not null) and the data set (its group 0002 left out). */
  public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
    if (fmi != null) writeFileMetaInformation(fmi);
    writeElements(out, dataset, 0x00020000, false);
  }

  /** The elements of one group (only) or, with only=false, every element outside that group. */
  private void writeElements(OutputStream o, Attributes attrs, int group, boolean only) throws IOException {
    for (int tag : attrs.tags()) {
      if (((tag & 0xFFFF0000) == group) != only) continue;
      if ((tag & 0xFFFF) == 0) continue; // group lengths are not written (PS3.5 §7.2)
      writeElement(o, attrs, tag);
    }
  }

  private void writeElement(OutputStream o, Attributes attrs, int tag) throws IOException {
    VR vr = attrs.getVR(tag);
    Object value = attrs.getValue(tag);
    if (value instanceof Sequence seq) {
      writeHeader(o, tag, VR.SQ, -1);
      for (Attributes item : seq) {
        writeHeader(o, ITEM, null, -1);
        writeElements(o, item, -1, false);
        writeHeader(o, ITEM_DELIMITATION, null, 0);
      }
      writeHeader(o, SEQUENCE_DELIMITATION, null, 0);
    } else if (value instanceof Fragments frags) {
      writeHeader(o, tag, frags.vr() != null ? frags.vr() : vr, -1);
      for (Object f : frags) {
        byte[] b = f instanceof byte[] bytes ? bytes : new byte[0];
        writeHeader(o, ITEM, null, b.length + (b.length & 1));
        o.write(b);
        if ((b.length & 1) != 0) o.write(0);
      }
      writeHeader(o, SEQUENCE_DELIMITATION, null, 0);
    } else {
      byte[] b = attrs.getBytes(tag);
      if (b == null) b = new byte[0];
      if (bigEndian) b = DicomInputStream.swap(vr, b.clone());
      int len = b.length + (b.length & 1);
      if (!vr.longHeader() && len > 0xFFFF && explicitVR)
        throw new IOException("Value of " + Integer.toHexString(tag) + " too long for VR " + vr + ": " + len);
      writeHeader(o, tag, vr, len);
      o.write(b);
      if ((b.length & 1) != 0) o.write(vr.paddingByte());
    }
  }

  /** Tag, VR (explicit, not for item tags) and length; -1 writes the undefined length. */
  private void writeHeader(OutputStream o, int tag, VR vr, int len) throws IOException {
    writeShort(o, tag >>> 16);
    writeShort(o, tag);
    if (vr == null || !explicitVR) {
      writeInt(o, len);
      return;
    }
    o.write(vr.name().charAt(0));
    o.write(vr.name().charAt(1));
    if (vr.longHeader()) {
      writeShort(o, 0);
      writeInt(o, len);
    } else {
      writeShort(o, len);
    }
  }

  private void writeShort(OutputStream o, int v) throws IOException {
    if (bigEndian) {
      o.write(v >>> 8);
      o.write(v);
    } else {
      o.write(v);
      o.write(v >>> 8);
    }
  }

  private void writeInt(OutputStream o, int v) throws IOException {
    if (bigEndian) {
      writeShort(o, v >>> 16);
      writeShort(o, v);
    } else {
      writeShort(o, v);
      writeShort(o, v >>> 16);
    }
  }
}
