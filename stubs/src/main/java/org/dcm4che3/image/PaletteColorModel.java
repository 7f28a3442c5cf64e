// Stand-in for dcm4che3 org.dcm4che3.image.PaletteColorModel: the colour model of a PALETTE COLOR image
// (PS3.3 C.7.6.3.1.5), entries looked up from red, green and blue lookup tables.
package org.dcm4che3.image;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;

public class PaletteColorModel extends ColorModel {
  private final byte[] r, g, b;

  public PaletteColorModel(int bits, byte[] r, byte[] g, byte[] b) {
    super(bits, new int[] { 8, 8, 8 }, ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, OPAQUE,
        bits <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT);
    this.r = r;
    this.g = g;
    this.b = b;
  }

  private static int at(byte[] lut, int pixel) {
    return lut[Math.max(0, Math.min(pixel, lut.length - 1))] & 0xFF;
  }

  @Override
  public int getRed(int pixel) {
    return at(r, pixel);
  }

  @Override
  public int getGreen(int pixel) {
    return at(g, pixel);
  }

  @Override
  public int getBlue(int pixel) {
    return at(b, pixel);
  }

  @Override
  public int getAlpha(int pixel) {
    return 255;
  }
}
