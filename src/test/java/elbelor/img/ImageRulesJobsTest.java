package elbelor.img;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;
import java.util.Random;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

import elbelor.cmn.DicomEnums.COORD_ANCHOR;
import elbelor.cmn.DicomImage;
import elbelor.cmn.image.CropTools;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.MprFallback;
import elbelor.dcm.NonBmodeDetector;
import elbelor.geom.Rectangle;

/** Image jobs nothing calls yet — MG tissue fit, US auto-crop, non-B-mode detection, pure-Java MPR. */
class ImageRulesJobsTest {

  /** A 600x800 16-bit mammogram: dark noisy background, a bright half-ellipse breast on the left, a small bright label on the right. */
  private static BufferedImage mammogram() {
    BufferedImage img = new BufferedImage(600, 800, BufferedImage.TYPE_USHORT_GRAY);
    WritableRaster r = img.getRaster();
    Random rnd = new Random(1);
    for (int y = 0; y < 800; y++) {
      for (int x = 0; x < 600; x++) {
        double e = Math.pow(x / 300.0, 2) + Math.pow((y - 400) / 330.0, 2);
        boolean label = x >= 480 && x < 560 && y >= 60 && y < 120;
        r.setSample(x, y, 0, (e <= 1 || label ? 2000 : 100) + rnd.nextInt(50));
      }
    }
    return img;
  }

  @Test
  void mgTissueBoxCoversTheBreastOnTheAnchorSide() {
    BufferedImage mg = mammogram();
    // breast box x 0..300, y 70..730 (sampled every 2nd pixel), widened by 3 % on each side; the label is left out
    Rectangle r = MgTissueDetector.detect(mg, COORD_ANCHOR.Left);
    assertEquals(0, r.x, 1e-9);
    assertEquals(311, r.w, 2);
    assertEquals(50, r.y, 2);
    assertEquals(702, r.h, 2);
    // left anchor: width from the left edge, height symmetric about the centre row
    double[] ext = MgTissueDetector.toExtent(r, 600, 800, COORD_ANCHOR.Left);
    assertEquals(r.w, ext[0], 1e-9);
    assertEquals(2 * (r.y + r.h - 400), ext[1], 1e-9);
    // nothing bright touches the right side, and a flat image has no tissue
    assertNull(MgTissueDetector.detect(mg, COORD_ANCHOR.Right));
    assertNull(MgTissueDetector.detect(new BufferedImage(600, 800, BufferedImage.TYPE_USHORT_GRAY), COORD_ANCHOR.Left));
  }

  /** An 800x600 ultrasound screen: black frame, text bars at top and bottom, a speckled grey image area. */
  private static BufferedImage ultrasoundScreen() {
    BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.BLACK);
    g.fillRect(0, 0, 800, 600);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
    g.drawString("BREAST  L  12MHz  GAIN 54  DR 66", 20, 30);
    g.drawString("Frq 12.0  Gn 54  D 4.0cm  FR 27Hz", 20, 580);
    g.dispose();
    Random rnd = new Random(2);
    for (int y = 100; y < 500; y++) {
      for (int x = 200; x < 600; x++) {
        int v = 40 + rnd.nextInt(160);
        img.setRGB(x, y, new Color(v, v, v).getRGB());
      }
    }
    return img;
  }

  @Test
  void usAutoCropFindsTheImageArea() {
    // image area x 200..599, y 100..499; the text bars and the black frame are cut away
    List<Rectangle> rc = CropTools.autoCrop(ultrasoundScreen());
    assertEquals(1, rc.size());
    assertEquals(1, CropTools.GetROICount());
    Rectangle r = rc.getFirst();
    assertEquals(200, r.x, 2);
    assertEquals(100, r.y, 2);
    assertEquals(400, r.w, 2);
    assertEquals(400, r.h, 2);
  }

  @Test
  void usAutoCropOfAScreenNarrowerThanTheSplitSearch() {
    // 360 wide: the +/-200 pixel search for a split around the centre reaches past both sides
    BufferedImage img = new BufferedImage(360, 300, BufferedImage.TYPE_INT_RGB);
    Random rnd = new Random(3);
    for (int y = 50; y < 250; y++) {
      for (int x = 80; x < 280; x++) {
        int v = 40 + rnd.nextInt(160);
        img.setRGB(x, y, new Color(v, v, v).getRGB());
      }
    }
    assertEquals(1, CropTools.autoCrop(img, false).size());
  }

  private static DicomImage usImage(int... regionDataTypes) {
    Attributes a = new Attributes();
    a.setString(Tag.Modality, VR.CS, "US");
    Sequence regions = a.newSequence(Tag.SequenceOfUltrasoundRegions, regionDataTypes.length);
    for (int t : regionDataTypes) {
      Attributes item = new Attributes();
      item.setInt(Tag.RegionDataType, VR.US, t);
      regions.add(item);
    }
    return new DicomImage(ultrasoundScreen(), DcmDataSet.retrieveDataSet(a, null), null);
  }

  @Test
  void nonBmodeIsTheImageWithADopplerRegion() {
    assertFalse(NonBmodeDetector.isNonBmode(usImage(1)), "tissue region only");
    assertTrue(NonBmodeDetector.isNonBmode(usImage(1, 2)), "tissue plus colour-flow region");
  }

  @Test
  void mprFallbackSlicesASmallVolume() {
    int w = 8, h = 6, d = 4;
    short[] vox = new short[w * h * d];
    for (int z = 0; z < d; z++)
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) vox[z * w * h + y * w + x] = (short) (x + 10 * y + 100 * z);
    MprFallback mpr = new MprFallback(vox, w, h, d, (short) -1, false);
    assertFalse(mpr.isEnabled());
    BufferedImage axial = mpr.extractAxial(2);
    assertEquals(243, axial.getRaster().getSample(3, 4, 0));
    BufferedImage sagittal = mpr.extractSagittal(3);
    assertEquals(d, sagittal.getWidth());
    assertEquals(123, sagittal.getRaster().getSample(1, 2, 0));
    BufferedImage coronal = mpr.extractCoronal(1);
    assertEquals(d, coronal.getHeight());
    assertEquals(315, coronal.getRaster().getSample(5, 3, 0));
    assertEquals(0xFFFF, mpr.extractAxial(d).getRaster().getSample(0, 0, 0), "outside the volume: background");
    // identity plane through the volume centre is the middle axial slice
    double[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    BufferedImage oblique = mpr.extractOblique(identity, w, h);
    assertEquals(axial.getRaster().getSample(3, 4, 0), oblique.getRaster().getSample(3, 4, 0));
    assertEquals(105.5f, mpr.sampleTrilinear(0.5f, 0.5f, 1.0f), 1e-4);
  }

  @Test
  void grayCropSurvivesSerialization() {
    BufferedImage gray = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = gray.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(2, 0, 2, 4);
    g.dispose();
    BufferedImage restored = new SerializableBi(gray.getSubimage(2, 0, 2, 4)).getBufferedImage();
    assertEquals(0xFFFFFF, restored.getRGB(1, 3) & 0xFFFFFF, "cropped white stays white");
  }

  @Test
  void paletteImageInvertsItsColours() {
    BufferedImage indexed = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED);
    indexed.setRGB(0, 0, 0xFFFFFFFF);
    indexed.setRGB(1, 0, 0xFF0000FF);
    BufferedImage inv = ImgProc.invert(indexed);
    assertEquals(0x000000, inv.getRGB(0, 0) & 0xFFFFFF, "white becomes black");
    assertEquals(0xFFFF00, inv.getRGB(1, 0) & 0xFFFFFF, "blue becomes yellow");
  }
}
