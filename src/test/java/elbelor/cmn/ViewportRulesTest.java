/*
 * Checks the viewer's Viewport rules on small synthetic frames. frame12 builds 16-bit grey frames
 * with 12 stored bits, and ds builds a DcmDataSet with chosen pixel spacing and slice thickness.
 * Those frames and data sets feed applyDisplayLut, updateFromDS, window/level and stack
 * navigation. Each test builds its own Viewport, so no state is shared between tests.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.util.List;

import javafx.scene.image.ImageView;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

import elbelor.dcm.DcmDataSet;

/** Rules the viewer rests on: 16-bit window/level, spacing read from the data set, stack bounds. */
class ViewportRulesTest {
  /** A 4x1 frame, 12 bits stored and left-aligned as the decoder delivers them. */
  private static BufferedImage frame12(int... values) {
    // Width is the number of values and height is one, so x in gray() indexes the values directly.
    BufferedImage bi = new BufferedImage(values.length, 1, BufferedImage.TYPE_USHORT_GRAY);
    short[] d = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
    // Shifting left by 4 puts the 12 stored bits at the top of the 16-bit sample: 4095 becomes
    // 65520. The display LUT is expected to undo this, because bits stored is given as 12.
    for (int i = 0; i < values.length; i++) d[i] = (short) (values[i] << 4);
    return bi;
  }

  private static int gray(BufferedImage bi, int x) {
    // Reads band 0, the only band of a grey image.
    return bi.getRaster().getSample(x, 0, 0);
  }

  private static DcmDataSet ds(String pixelSpacing, String thickness) {
    Attributes a = new Attributes();
    a.setInt(Tag.BitsStored, VR.US, 12);
    // The string is split on a single backslash, the DICOM value separator, so "0.4\\0.6" becomes
    // two DS values.
    if (pixelSpacing != null) a.setString(Tag.PixelSpacing, VR.DS, pixelSpacing.split("\\\\"));
    if (thickness != null) a.setString(Tag.SliceThickness, VR.DS, thickness);
    // retrieveDataSet copies the tags into a fresh DcmDataSet, which then goes to updateFromDS or
    // DicomImage.
    return DcmDataSet.retrieveDataSet(a, new DcmDataSet());
  }

  @Test
  void windowLevelOn16Bit() {
    BufferedImage raw = frame12(0, 1000, 2000, 4095);
    // window 2000 +/- 1000 over rescaled values (slope 2, intercept -1000): 0 -> -1000, 1000 -> 1000, 2000 -> 3000
    BufferedImage out = Viewport.applyDisplayLut(raw, new Viewport.DisplayLut(2000, 2000, 2.0, -1000, 12, null));
    // The output is always 8-bit grey, whatever the input depth.
    assertEquals(BufferedImage.TYPE_BYTE_GRAY, out.getType());
    // Stored 0 rescales to -1000, which is below the window floor of 2000 - 1000 = 1000, so it
    // maps to black.
    assertEquals(0, gray(out, 0));
    // Stored 1000 rescales to 1000, which is exactly the window floor, so it is still 0.
    assertEquals(0, gray(out, 1));
    // Stored 2000 rescales to 3000, the window top, so it is 255.
    assertEquals(255, gray(out, 2));
    // no window: the frame's own range spans 0..255
    BufferedImage auto = Viewport.applyDisplayLut(raw, new Viewport.DisplayLut(Double.NaN, Double.NaN, 1, 0, 12, null));
    assertEquals(0, gray(auto, 0));
    // With no window the frame's range is 0..4095, so 1000 maps to 1000 / 4095 * 255 ≈ 62.3. The
    // delta of 1 allows for rounding.
    assertEquals(62, gray(auto, 1), 1);
    assertEquals(255, gray(auto, 3));
    // an 8-bit frame is left to the view
    BufferedImage b8 = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
    // Checked by identity: an 8-bit input is returned as the same object, not a copy.
    assertTrue(b8 == Viewport.applyDisplayLut(b8, new Viewport.DisplayLut(10, 10, 1, 0, 8, null)));

    Viewport vp = new Viewport(null, 100, 100);
    // The boolean argument is passed as true while the image is set, before window/level is
    // applied.
    vp.setDcmImg(new DicomImage(raw, ds("0.5\\0.5", null), null), true);
    ImageView iv = new ImageView();
    // The call succeeds and stores 1000 as the window centre, and an image is put into the
    // ImageView.
    assertTrue(vp.applyWindowLevel(iv, 1000, 2));
    assertNotNull(iv.getImage());
    assertEquals(1000, vp.getDicomWindowCenter(), 1e-9);
    // A NaN centre is refused: the call returns false and the earlier centre of 1000 stays.
    assertFalse(vp.applyWindowLevel(iv, Double.NaN, 100));
    assertEquals(1000, vp.getDicomWindowCenter(), 1e-9);
  }

  @Test
  void spacingFromDataSet() {
    Viewport vp = new Viewport(null, 100, 100);
    vp.updateFromDS(ds("0.4\\0.6", "2.5"));
    assertEquals(0.4, vp.getPixelSpacingX(), 1e-9);
    assertEquals(0.6, vp.getPixelSpacingY(), 1e-9);
    assertEquals(2.5, vp.getSliceThickness(), 1e-9);
    // The source reports that the values came from the PixelSpacing tag.
    assertEquals(Viewport.PixelSpacingSource.PIXEL_SPACING, vp.getPixelSpacingSource());
    // a single token is not a spacing pair: the 0.1 default
    vp.updateFromDS(ds("0.7", null));
    // Stored spacing falls back to 0.1 rather than keeping the 0.4 from the previous data set.
    assertEquals(0.1, vp.getPixelSpacingX(), 1e-9);
    vp.updateFromDS(ds("0.4\\0.6", null));
    // rotated by a quarter turn the display spacing swaps axes
    vp.setRotate90Count(1);
    // After a quarter turn the display X spacing is the row spacing 0.6, not the stored X of 0.4.
    assertEquals(0.6, vp.getDisplayPixelSpacingX(), 1e-9);
  }

  @Test
  void nextDataSetDropsThePreviousRescaleAndWindow() {
    Viewport vp = new Viewport(null, 100, 100);
    Attributes a = new Attributes();
    a.setString(Tag.RescaleSlope, VR.DS, "2");
    a.setString(Tag.RescaleIntercept, VR.DS, "-1000");
    a.setString(Tag.WindowCenter, VR.DS, "40");
    a.setString(Tag.WindowWidth, VR.DS, "400");
    // This data set sets slope 2, intercept -1000 and a 40/400 window on the same viewport as the
    // next one.
    vp.updateFromDS(DcmDataSet.retrieveDataSet(a, new DcmDataSet()));
    assertEquals(2.0, vp.getRescaleSlope(), 1e-9);
    // a data set without these tags: identity rescale and no window of its own
    vp.updateFromDS(ds("0.5\\0.5", null));
    // Slope, intercept and window centre are reset on each updateFromDS, not carried over from the
    // data set before.
    assertEquals(1.0, vp.getRescaleSlope(), 1e-9);
    assertEquals(0.0, vp.getRescaleIntercept(), 1e-9);
    assertTrue(Double.isNaN(vp.getDicomWindowCenter()));
  }

  @Test
  void stackNavigationStopsAtBothEnds() {
    Viewport vp = new Viewport(null, 100, 100);
    DcmDataSet d = ds("0.5\\0.5", null);
    // Three one-row frames, so the valid indices are 0, 1 and 2.
    vp.setDcmImgs(List.of(new DicomImage(frame12(1, 2), d, null), new DicomImage(frame12(3, 4), d, null),
        new DicomImage(frame12(5, 6), d, null)));
    ImageView iv = new ImageView();
    // At index 0 there is nothing before, so prevImg returns false.
    assertFalse(vp.prevImg(iv));
    // A step of 5 from 0 is clamped to the last index, 2, and still counts as a move.
    assertTrue(vp.nextImg(iv, 5));
    assertEquals(2, vp.getImageNumber());
    assertFalse(vp.nextImg(iv));
    // An index past the end is refused, not clamped.
    assertFalse(vp.setImageNumber(iv, 99));
    // Relative position 0.0 selects the first image.
    assertTrue(vp.posImg(iv, 0.0));
    assertEquals(0, vp.getImageNumber());
    // A negative index is clamped to 0.
    assertEquals(0, Viewport.clampStackIndex(-3, 0));
  }

  @Test
  void aNewStackStartsAtItsFirstImage() {
    Viewport vp = new Viewport(null, 100, 100);
    DcmDataSet d = ds("0.5\\0.5", null);
    ImageView iv = new ImageView();
    vp.setDcmImgs(List.of(new DicomImage(frame12(1, 2), d, null), new DicomImage(frame12(3, 4), d, null)));
    // Moves to the last image, so the next assertion shows that a new stack resets the position.
    vp.lastImg(iv);
    DicomImage only = new DicomImage(frame12(5, 6), d, null);
    vp.setDcmImgs(List.of(only));
    assertEquals(0, vp.getImageNumber());
    // Checked by identity: the current image is the list's own object.
    assertTrue(only == vp.getCurrentImage());
    // an empty stack has no position to move to
    vp.setDcmImgs(List.of());
    // With no images there is no position, so posImg returns false.
    assertFalse(vp.posImg(iv, 0.5));
  }
}
