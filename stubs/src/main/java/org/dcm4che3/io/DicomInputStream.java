// Stand-in for dcm4che3 org.dcm4che3.io.DicomInputStream: reads DICOM files (PS3.10: preamble, "DICM",
// File Meta Information) and bare data sets in Implicit VR Little Endian, Explicit VR Little Endian,
// Deflated Explicit VR Little Endian and Explicit VR Big Endian (PS3.5 §7, annex A): sequences and items
// of defined or undefined length, UN of undefined length as an implicit sequence (PS3.5 §6.2.2), and
// encapsulated pixel data as Fragments (PS3.5 A.4). Big endian values are turned little endian on reading.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomInputStream extends FilterInputStream {
  private static final int ITEM = 0xFFFEE000;
  private static final int ITEM_DELIMITATION = 0xFFFEE00D;
  private static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
  private static final int UNDEFINED = -1;

  private long pos;
  private long limit = Long.MAX_VALUE;
  private String tsuid;
  private boolean explicitVR;
  private boolean bigEndian;
  private boolean fmiDone;
  private Attributes fmi;

  public DicomInputStream(File file) throws IOException {
    this(new FileInputStream(file));
    limit = file.length();
  }

  /** A Part-10 file or a bare data set whose transfer syntax is guessed from its first element. */
  private DicomInputStream(InputStream in) throws IOException {
    super(new BufferedInputStream(in, 65536));
    try {
      guessTransferSyntax();
    } catch (IOException e) {
      close();
      throw e;
    }
  }

  /** A bare data set (no preamble, no File Meta Information) in the given transfer syntax. */
  public DicomInputStream(InputStream in, String tsuid) throws IOException {
    super(new BufferedInputStream(in, 65536));
    fmiDone = true;
    setTransferSyntax(tsuid);
  }

  public String getTransferSyntax() {
    return tsuid;
  }

  /** Bytes read so far (from the start of the file, preamble included). */
  public long getPosition() {
    return pos;
  }

  @Override
  public int read() throws IOException {
    int b = in.read();
    if (b >= 0) pos++;
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0) pos += n;
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    long k = in.skip(n);
    pos += k;
    return k;
  }

  private void setTransferSyntax(String ts) throws IOException {
    if (ts == null || ts.isBlank()) throw new IOException("Missing Transfer Syntax UID");
    tsuid = ts.trim();
    explicitVR = !tsuid.equals(UID.ImplicitVRLittleEndian);
    bigEndian = tsuid.equals(UID.ExplicitVRBigEndian);
    if (tsuid.equals(UID.DeflatedExplicitVRLittleEndian)) {
      in = new BufferedInputStream(new InflaterInputStream(in, new Inflater(true)), 65536);
      limit = Long.MAX_VALUE; // positions now count inflated bytes
    }
  }

  private void guessTransferSyntax() throws IOException {
    byte[] b = new byte[132];
    in.mark(140);
    int n = in.readNBytes(b, 0, 132);
    if (n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
      pos = 132;
      return;
    }
    in.reset();
    if (n < 8) throw new IOException("Not a DICOM stream: too short");
    int groupLE = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    int groupBE = (b[1] & 0xFF) | (b[0] & 0xFF) << 8;
    boolean vrBytes = VR.valueOf((b[4] & 0xFF) << 8 | (b[5] & 0xFF)) != null;
    if (groupLE == 2) return; // File Meta Information without preamble
    if (groupLE <= 0x0010 && (groupLE & 1) == 0) {
      tsuid = vrBytes ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian;
    } else if (groupBE <= 0x0010 && (groupBE & 1) == 0 && vrBytes) {
      tsuid = UID.ExplicitVRBigEndian;
    } else {
      throw new IOException("Not a DICOM stream");
    }
    setTransferSyntax(tsuid);
    fmiDone = true;
  }

  /** Group 0002 (Explicit VR Little Endian), or null when the stream has none. */
  public Attributes readFileMetaInformation() throws IOException {
    if (fmiDone) return fmi;
    fmiDone = true;
    explicitVR = true;
    bigEndian = false;
    Attributes a = new Attributes();
    while (peekGroup() == 0x0002)
      readElement(a);
    fmi = a;
    String ts = a.getString(Tag.TransferSyntaxUID);
    if (ts == null) throw new IOException("File Meta Information without Transfer Syntax UID");
    setTransferSyntax(ts);
    return fmi;
  }

  /** The data set up to the end of the stream, without group 0002. */
  public Attributes readDataset() throws IOException {
    return readDataset(false);
  }

  /** The data set up to (not including) the top-level Pixel Data (7FE0,0010). */
  public Attributes readDatasetUntilPixelData() throws IOException {
    return readDataset(true);
  }

  private Attributes readDataset(boolean stopAtPixelData) throws IOException {
    readFileMetaInformation();
    Attributes a = new Attributes();
    while (true) {
      int group = peekGroup();
      if (group < 0) break;
      if (stopAtPixelData && peekTag() == Tag.PixelData) break;
      if (readElement(a) == ITEM_DELIMITATION) throw new IOException("Unexpected Item Delimitation Item at " + pos);
    }
    return a;
  }

  /** Group number of the next element, or -1 at the end of the stream. */
  private int peekGroup() throws IOException {
    int tag = peekTag();
    return tag == -1 && atEnd() ? -1 : tag >>> 16;
  }

  private boolean atEnd() throws IOException {
    in.mark(1);
    int b = in.read();
    in.reset();
    return b < 0;
  }

  private int peekTag() throws IOException {
    in.mark(4);
    byte[] b = in.readNBytes(4);
    in.reset();
    if (b.length < 4) {
      if (b.length > 0) throw new EOFException("Truncated element at " + pos);
      return -1;
    }
    return bigEndian
        ? (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF)
        : (b[1] & 0xFF) << 24 | (b[0] & 0xFF) << 16 | (b[3] & 0xFF) << 8 | (b[2] & 0xFF);
  }

  private int readShort() throws IOException {
    int b0 = read(), b1 = read();
    if ((b0 | b1) < 0) throw new EOFException("Unexpected end of stream at " + pos);
    return bigEndian ? b0 << 8 | b1 : b1 << 8 | b0;
  }

  private int readInt() throws IOException {
    int hi, lo;
    if (bigEndian) {
      hi = readShort();
      lo = readShort();
    } else {
      lo = readShort();
      hi = readShort();
    }
    return hi << 16 | lo;
  }

  private int readTag() throws IOException {
    int group = readShort();
    return group << 16 | readShort();
  }

  private byte[] readValue(int len) throws IOException {
    if (len < 0 || pos + len > limit) throw new EOFException("Value length " + (len & 0xFFFFFFFFL) + " past the end at " + pos);
    byte[] b = readNBytes(len);
    if (b.length < len) throw new EOFException("Unexpected end of stream at " + pos);
    return b;
  }

  /** Reads one element into a; gives its tag (ITEM_DELIMITATION ends an undefined-length item). */
  private int readElement(Attributes a) throws IOException {
    int tag = readTag();
    if (tag == ITEM_DELIMITATION || tag == SEQUENCE_DELIMITATION) {
      readInt();
      return tag;
    }
    if (tag == ITEM) throw new IOException("Unexpected Item at " + pos);
    VR vr;
    int len;
    if (explicitVR) {
      int code = read() << 8 | read();
      vr = VR.valueOf(code);
      if (vr == null) throw new IOException(String.format("Invalid VR 0x%04X of (%04X,%04X) at %d", code & 0xFFFF, tag >>> 16, tag & 0xFFFF, pos));
      if (vr.longHeader()) {
        readShort();
        len = readInt();
      } else {
        len = readShort();
      }
    } else {
      vr = ElementDictionary.vrOf(tag, null);
      len = readInt();
    }
    if (vr == VR.SQ || (len == UNDEFINED && vr == VR.UN && tag != Tag.PixelData)) {
      readSequence(a.newSequence(tag, 0), len, vr == VR.UN);
    } else if (len == UNDEFINED) {
      VR fvr = explicitVR && vr != VR.UN ? vr : VR.OB;
      a.setValue(tag, fvr, readFragments(fvr));
    } else {
      byte[] value = readValue(len);
      a.setBytes(tag, vr, bigEndian ? swap(vr, value) : value);
    }
    return tag;
  }

  private void readSequence(Sequence seq, int len, boolean implicitUN) throws IOException {
    boolean explicit = explicitVR, be = bigEndian;
    if (implicitUN) {
      explicitVR = false;
      bigEndian = false;
    }
    try {
      long end = len == UNDEFINED ? -1 : pos + (len & 0xFFFFFFFFL);
      while (end < 0 || pos < end) {
        int tag = readTag();
        int itemLen = readInt();
        if (tag == SEQUENCE_DELIMITATION) break;
        if (tag != ITEM) throw new IOException(String.format("Expected Item, got (%04X,%04X) at %d", tag >>> 16, tag & 0xFFFF, pos));
        Attributes item = new Attributes();
        seq.add(item);
        long itemEnd = itemLen == UNDEFINED ? -1 : pos + (itemLen & 0xFFFFFFFFL);
        while (itemEnd < 0 || pos < itemEnd) {
          if (readElement(item) == ITEM_DELIMITATION) break;
        }
      }
    } finally {
      explicitVR = explicit;
      bigEndian = be;
    }
  }

  private Fragments readFragments(VR vr) throws IOException {
    Fragments frags = new Fragments(vr, 8);
    while (true) {
      int tag = readTag();
      int len = readInt();
      if (tag == SEQUENCE_DELIMITATION) return frags;
      if (tag != ITEM) throw new IOException(String.format("Expected fragment Item, got (%04X,%04X) at %d", tag >>> 16, tag & 0xFFFF, pos));
      frags.add(readValue(len));
    }
  }

  /** Reverses the byte order of each binary value (big endian <-> little endian); text is left alone. */
  static byte[] swap(VR vr, byte[] b) {
    int n = vr == VR.AT ? 2 : vr.numBytes();
    for (int i = 0; n > 1 && i + n <= b.length; i += n) {
      for (int j = 0; j < n / 2; j++) {
        byte t = b[i + j];
        b[i + j] = b[i + n - 1 - j];
        b[i + n - 1 - j] = t;
      }
    }
    return b;
  }
}
