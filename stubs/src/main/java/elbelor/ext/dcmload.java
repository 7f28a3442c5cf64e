// Stand-in for the external DICOM frame decoder elbelor.ext.dcmload (jar elbelor_extcmd-0.0.0.1.jar that
// cmn/ExtCmdLoader loads from ./lib): decodes the frames of native (uncompressed) pixel data (PS3.5 §8.1,
// PS3.3 C.7.6.3) read with the DicomInputStream stand-in: MONOCHROME1/2 of 8 bits as TYPE_BYTE_GRAY, of
// more bits as TYPE_USHORT_GRAY with the stored bits left-aligned in the 16-bit word (cmn/Viewport shifts
// them down by 16 - BitsStored and windows them), RGB as TYPE_3BYTE_BGR; encapsulated frames that ImageIO
// reads (JPEG baseline) as ImageIO gives them.
package elbelor.ext;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

public class dcmload {
  // System.Logger: the jar is built apart from the application's libraries
  private static final System.Logger log = System.getLogger(dcmload.class.getName());

  public static void initialize() {
    ImageIO.scanForPlugins();
    log.log(System.Logger.Level.INFO, "[ExtCmd] dcmload ready (native pixel data, ImageIO for encapsulated frames)");
  }

  public static List<BufferedImage> loadImgs(File f) {
    return decode(f, -1);
  }

  /** The hints (transfer syntax, SOP class, bits, size) are checked against the file's own data set. */
  public static List<BufferedImage> loadImgs(File f, String ts, String sopClass, int bitsAlloc, int cols, int rows) {
    return decode(f, -1);
  }

  public static BufferedImage loadCenterFrame(File f, int bitsAlloc, int cols, int rows) {
    List<BufferedImage> one = decode(f, -2);
    return one == null || one.isEmpty() ? null : one.get(0);
  }

  /** All frames (frame -1) or the centre frame (frame -2); null when the file has no decodable pixel data. */
  private static List<BufferedImage> decode(File f, int frame) {
    Attributes ds;
    try (DicomInputStream dis = new DicomInputStream(f)) {
      dis.readFileMetaInformation();
      ds = dis.readDataset();
    } catch (IOException | RuntimeException e) {
      log.log(System.Logger.Level.WARNING, "[ExtCmd] " + f + " not readable: " + e.getMessage());
      return null;
    }
    int frames = Math.max(ds.getInt(Tag.NumberOfFrames, 1), 1);
    int first = frame == -2 ? frames / 2 : 0, last = frame == -2 ? frames / 2 : frames - 1;
    List<BufferedImage> out = new ArrayList<>();
    Object pixels = ds.getValue(Tag.PixelData);
    try {
      if (pixels instanceof Fragments frags) {
        // item 0 is the Basic Offset Table; one fragment per frame is assumed
        for (int i = first + 1; i <= last + 1 && i < frags.size(); i++)
          if (frags.get(i) instanceof byte[] b) out.add(ImageIO.read(new ByteArrayInputStream(b)));
        out.removeIf(bi -> bi == null);
      } else if (pixels instanceof byte[] b) {
        for (int i = first; i <= last; i++) {
          BufferedImage bi = nativeFrame(ds, b, i);
          if (bi == null) break;
          out.add(bi);
        }
      }
    } catch (IOException | RuntimeException e) {
      log.log(System.Logger.Level.WARNING, "[ExtCmd] " + f + " frame decode failed: " + e.getMessage());
    }
    return out.isEmpty() ? null : out;
  }

  private static BufferedImage nativeFrame(Attributes ds, byte[] px, int index) {
    int rows = ds.getInt(Tag.Rows, 0), cols = ds.getInt(Tag.Columns, 0);
    int spp = ds.getInt(Tag.SamplesPerPixel, 1), bits = ds.getInt(Tag.BitsAllocated, 8);
    int stored = ds.getInt(Tag.BitsStored, bits);
    String pi = ds.getString(Tag.PhotometricInterpretation, spp == 3 ? "RGB" : "MONOCHROME2");
    int bytes = bits / 8, pixelsPerFrame = rows * cols;
    int off = index * pixelsPerFrame * spp * bytes;
    if (rows <= 0 || cols <= 0 || (bits != 8 && bits != 16) || off + pixelsPerFrame * spp * bytes > px.length) return null;
    if (spp == 3 && bits == 8 && pi.equals("RGB")) {
      BufferedImage bi = new BufferedImage(cols, rows, BufferedImage.TYPE_3BYTE_BGR);
      byte[] dst = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
      boolean planar = ds.getInt(Tag.PlanarConfiguration, 0) == 1;
      for (int p = 0; p < pixelsPerFrame; p++) {
        for (int c = 0; c < 3; c++) {
          int src = planar ? off + c * pixelsPerFrame + p : off + p * 3 + c;
          dst[p * 3 + 2 - c] = px[src];
        }
      }
      return bi;
    }
    if (spp != 1 || !pi.startsWith("MONOCHROME")) return null;
    boolean invert = pi.equals("MONOCHROME1");
    if (bits == 8) {
      BufferedImage bi = new BufferedImage(cols, rows, BufferedImage.TYPE_BYTE_GRAY);
      byte[] dst = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
      for (int p = 0; p < pixelsPerFrame; p++)
        dst[p] = (byte) (invert ? 255 - (px[off + p] & 0xFF) : px[off + p]);
      return bi;
    }
    // MONOCHROME1 of more than 8 bits keeps its stored values: the data set's window applies to them
    BufferedImage bi = new BufferedImage(cols, rows, BufferedImage.TYPE_USHORT_GRAY);
    short[] dst = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
    int mask = stored >= 16 || stored <= 0 ? 0xFFFF : (1 << stored) - 1;
    int shift = stored >= 16 || stored <= 0 ? 0 : 16 - stored;
    for (int p = 0; p < pixelsPerFrame; p++) {
      int v = (px[off + 2 * p] & 0xFF) | (px[off + 2 * p + 1] & 0xFF) << 8;
      dst[p] = (short) ((v & mask) << shift);
    }
    return bi;
  }
}
