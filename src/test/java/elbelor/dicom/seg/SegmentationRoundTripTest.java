/*
 * Writes segmentations through each SEG exporter, checks the written file in its DICOM dump, then
 * rebuilds a Segmentation model from the dataset and traces contours back with
 * SEGToAnnotationConverter. roundTrip is the shared path: write, check the dump, read the dataset,
 * then copy size, frame count, type, pixel data, segments and each frame's segment number and
 * source SOP reference into the model. bounds reduces each traced contour for one SOP instance to
 * its bounding box, so each test can compare it with the square it drew. JUnit creates a new test
 * instance, and with it a new temporary directory, for each test.
 */
package elbelor.dicom.seg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.dicom.DicomFiles;
import elbelor.dicom.pr.PresentationStateLoader;
import elbelor.dicom.sr.CodedEntry;

/** Each SEG exporter writes a file that dcmdump reads; its frames trace back to the drawn square. */
class SegmentationRoundTripTest {

  /**
   * Source image SOP Instance UID; volume slices use it with a ".n" suffix, and bounds selects
   * traced frames by it.
   */
  private static final String SOP = "1.2.826.0.1.3680043.9999.8.1.1";

  /**
   * Injected by JUnit before each test; DicomFiles.write puts the written SEG files here.
   */
  @TempDir
  Path dir;

  /** A filled square from (x0, y0) to (x1, y1) inclusive on a 64x64 grid. */
  private static byte[][] square(int x0, int y0, int x1, int y1) {
    // Indexed row first, so m[y][x] is column x of row y; for example, square(10, 12, 29, 31) sets
    // 20x20 pixels and leaves the rest 0.
    byte[][] m = new byte[64][64];
    for (int y = y0; y <= y1; y++) {
      for (int x = x0; x <= x1; x++) {
        m[y][x] = 1;
      }
    }
    return m;
  }

  /** Writes seg, checks it with dcmdump, reads it back into the model SEGToAnnotationConverter takes. */
  private Segmentation roundTrip(Attributes segAttrs, String type) throws Exception {
    File f = DicomFiles.write(dir, segAttrs);
    String dump = DicomFiles.dump(f);
    // The dump must show both the SEG modality and the expected SegmentationType; the whole dump
    // is the failure message, so a failure shows what was written.
    assertTrue(dump.contains("(0008,0060) CS [SEG]") && dump.contains("(0062,0001) CS [" + type + "]"), dump);
    Attributes a;
    try (DicomInputStream in = new DicomInputStream(f)) {
      a = in.readDataset();
    }
    Segmentation seg = new Segmentation();
    seg.setRows(a.getInt(Tag.Rows, 0));
    seg.setColumns(a.getInt(Tag.Columns, 0));
    // A missing NumberOfFrames counts as one frame, and a missing MaximumFractionalValue as 255.
    seg.setNumberOfFrames(a.getInt(Tag.NumberOfFrames, 1));
    seg.setSegmentationType(a.getString(Tag.SegmentationType));
    seg.setMaximumFractionalValue(a.getInt(Tag.MaximumFractionalValue, 255));
    seg.setPixelData(a.getBytes(Tag.PixelData));
    // One Segment per SegmentSequence item, keyed by its SegmentNumber (0 if absent).
    for (Attributes s : a.getSequence(Tag.SegmentSequence)) {
      seg.addSegment(new Segment(s.getInt(Tag.SegmentNumber, 0), s.getString(Tag.SegmentLabel)));
    }
    // Per-frame item i describes frame i of the pixel data; its segment comes from the first
    // SegmentIdentificationSequence item.
    Sequence frames = a.getSequence(Tag.PerFrameFunctionalGroupsSequence);
    for (int i = 0; i < frames.size(); i++) {
      FrameInfo fi = new FrameInfo(i);
      fi.setSegmentNumber(frames.get(i).getSequence(Tag.SegmentIdentificationSequence).get(0)
          .getInt(Tag.ReferencedSegmentNumber, 0));
      Sequence deriv = frames.get(i).getSequence(Tag.DerivationImageSequence);
      // A frame without a DerivationImageSequence keeps no referenced SOP instance.
      if (deriv != null) {
        fi.setReferencedSOPInstanceUID(deriv.get(0).getSequence(Tag.SourceImageSequence).get(0)
            .getString(Tag.ReferencedSOPInstanceUID));
      }
      seg.addFrameInfo(fi);
    }
    return seg;
  }

  /** x/y bounds {minX, minY, maxX, maxY} of the one contour traced on each frame for sop. */
  private static List<List<Double>> bounds(Segmentation seg, String sop) {
    List<List<Double>> out = new ArrayList<>();
    // convertForImage traces the frames that reference sop; each point list is flat x, y pairs,
    // which the step-by-two loop below relies on.
    for (SEGToAnnotationConverter.AnnotationData ann : new SEGToAnnotationConverter().convertForImage(seg, sop)) {
      List<Double> p = ann.getPoints();
      // Sentinels far outside a 64x64 grid, so the first point replaces them; an empty point list
      // would leave them in the result.
      double minX = 1e9, minY = 1e9, maxX = -1e9, maxY = -1e9;
      for (int i = 0; i < p.size(); i += 2) {
        minX = Math.min(minX, p.get(i));
        maxX = Math.max(maxX, p.get(i));
        minY = Math.min(minY, p.get(i + 1));
        maxY = Math.max(maxY, p.get(i + 1));
      }
      // Coordinates are pixel indices, not pixel edges: square(10, 12, 29, 31) traces to [10, 12,
      // 29, 31].
      out.add(List.of(minX, minY, maxX, maxY));
    }
    return out;
  }

  @Test
  void binaryAndFractionalExportersTraceBackToTheirSquares() throws Exception {
    // One source image with SOP, from which every exporter below derives its SEG.
    Attributes src = DicomFiles.sourceImage(SOP, 1);
    // Expected bounds of square(10, 12, 29, 31) as {minX, minY, maxX, maxY}.
    List<Double> sq = List.of(10.0, 12.0, 29.0, 31.0);

    // MaskToSEGConverter takes a boolean mask, so the byte square is turned into one.
    boolean[][] mask = new boolean[64][64];
    byte[][] b = square(10, 12, 29, 31);
    for (int y = 0; y < 64; y++) {
      for (int x = 0; x < 64; x++) {
        mask[y][x] = b[y][x] != 0;
      }
    }
    // Segment with a label, two coded entries and red given as RGB {255, 0, 0}.
    MaskToSEGConverter.SegmentDefinition def = new MaskToSEGConverter.SegmentDefinition("Lesion",
        new CodedEntry("M-01000", "SRT", "Morphologically Altered Structure"),
        new CodedEntry("M-03000", "SRT", "Mass"), null, new int[] {255, 0, 0});
    Attributes maskSeg = new MaskToSEGConverter().convert(MaskToSEGConverter.MaskInput.from2D(mask, src, def, "algo"));
    // red is stored as its CIELab value
    assertArrayEquals(PresentationStateLoader.rgbToCieLab(0xFF0000),
        maskSeg.getNestedDataset(Tag.SegmentSequence).getInts(Tag.RecommendedDisplayCIELabValue));
    // The binary mask yields exactly one contour with the square's bounds, and the label comes
    // back from the segment sequence.
    Segmentation seg = roundTrip(maskSeg, "BINARY");
    assertEquals(List.of(sq), bounds(seg, SOP));
    assertEquals("Lesion", new SEGToAnnotationConverter().convert(seg).get(0).getSegmentLabel());

    // One map per lesion, given either as a byte mask or as a polygon of pixel corners; both
    // become segments of one BINARY SEG.
    seg = roundTrip(new BUSSegmentationToSEGConverter().convert(src, List.of(
        Map.of("label", "Mass", "type", "MASS", "birads", "4A", "mask", b),
        Map.of("label", "Cyst", "type", "CYST", "polygon", new double[][] {{40, 40}, {50, 40}, {50, 50}, {40, 50}})),
        "BUS", "algo"), "BINARY");
    // Two contours come back for SOP; the mask lesion comes first with the square's bounds, and
    // the polygon's bounds go unchecked.
    List<List<Double>> both = bounds(seg, SOP);
    assertEquals(2, both.size());
    assertEquals(sq, both.get(0));

    // The polygon lists the square's four corners as flat x, y pairs; only the contour count is
    // checked.
    seg = roundTrip(new PolygonToSEGConverter().convert(List.of(Map.of("attributes", src,
        "polygons", List.of(List.of(10.0, 12.0, 29.0, 12.0, 29.0, 31.0, 10.0, 31.0)))), "Lesion", "algo"), "BINARY");
    assertEquals(1, bounds(seg, SOP).size());

    // Heat of 0.9 over the same square; GradCAM export writes a FRACTIONAL SEG.
    float[][] heat = new float[64][64];
    for (int y = 12; y <= 31; y++) {
      for (int x = 10; x <= 29; x++) {
        heat[y][x] = 0.9f;
      }
    }
    heat[0][0] = 0.3f; // below the 0.5 threshold
    seg = roundTrip(new GradCAMToSEGConverter().convert(List.of(Map.of("attributes", src, "gradcam", heat)),
        "AI Attention", "algo"), "FRACTIONAL");
    // The lone 0.3 pixel at (0, 0) leaves no contour, so only the square's bounds come back.
    assertEquals(List.of(sq), bounds(seg, SOP));
  }

  @Test
  void aRegionJoinedAtItsFirstPixelTracesAsOneContour() throws Exception {
    // two squares hang diagonally from the single pixel (20,10) where the trace starts
    byte[][] b = square(10, 11, 19, 20);
    // Right square spans x 21..30 and the left one x 10..19, both over rows 11..20, so column 20
    // stays empty below row 10.
    byte[][] right = square(21, 11, 30, 20);
    for (int y = 0; y < 64; y++) {
      for (int x = 0; x < 64; x++) {
        b[y][x] |= right[y][x];
      }
    }
    // (20, 10) touches the left square's corner (19, 11) and the right square's corner (21, 11)
    // diagonally.
    b[10][20] = 1;
    Segmentation seg = roundTrip(new BUSSegmentationToSEGConverter().convert(DicomFiles.sourceImage(SOP, 1),
        List.of(Map.of("label", "Mass", "type", "MASS", "mask", b)), "BUS", "algo"), "BINARY");
    // One contour spans both squares: x 10..30, and y from 10 (the joining pixel) to 20.
    assertEquals(List.of(List.of(10.0, 10.0, 30.0, 20.0)), bounds(seg, SOP));
  }

  @Test
  void volumeMaskKeepsOnlyNonEmptySlices() throws Exception {
    // Three 64x64 slices, referenced as SOP.0, SOP.1 and SOP.2.
    Seg3DToSEGConverter.VolumeInfo vol = volumeInfo(64, SOP + ".0", SOP + ".1", SOP + ".2");
    vol.setPatientName("홍^길동");
    Seg3DToSEGConverter conv = new Seg3DToSEGConverter();
    // Only the middle slice has set pixels.
    byte[][][] volume = {new byte[64][64], square(10, 12, 29, 31), new byte[64][64]};

    Segmentation seg = roundTrip(conv.convertVolumeMask(vol, volume, "ABUS", "algo"), "BINARY");
    // Empty slices are dropped, so one frame is left.
    assertEquals(1, seg.getNumberOfFrames());
    // That frame keeps the middle slice's UID, so its contour is found under SOP.1 and none under
    // SOP.0.
    assertEquals(List.of(List.of(10.0, 12.0, 29.0, 31.0)), bounds(seg, SOP + ".1"));
    assertTrue(bounds(seg, SOP + ".0").isEmpty());

    // A volume with no set pixel gives null, not an empty SEG.
    assertNull(conv.convertVolumeMask(vol, new byte[3][64][64], "ABUS", "algo"));
  }

  @Test
  void binaryFramesFollowEachOtherWithoutPadding() throws Exception {
    // 10x10 frames are 100 bits, so the second frame starts in the middle of byte 12
    Seg3DToSEGConverter.VolumeInfo vol = volumeInfo(10, SOP + ".0", SOP + ".1");
    // Frame 0 gets rows 4..7 and columns 1..7, and frame 1 gets rows 1..4 and columns 2..8, so
    // each frame's bounds differ and show where its bits were read from.
    byte[][][] volume = new byte[2][10][10];
    for (int y = 1; y <= 4; y++) {
      for (int x = 2; x <= 8; x++) {
        volume[0][y + 3][x - 1] = 1;
        volume[1][y][x] = 1;
      }
    }
    Segmentation seg = roundTrip(new Seg3DToSEGConverter().convertVolumeMask(vol, volume, "ABUS", "algo"), "BINARY");
    // Frame 0 box: x 1..7, y 4..7.
    assertEquals(List.of(List.of(1.0, 4.0, 7.0, 7.0)), bounds(seg, SOP + ".0"));
    // Frame 1 box: x 2..8, y 1..4, read from the bits that start inside byte 12.
    assertEquals(List.of(List.of(2.0, 1.0, 8.0, 4.0)), bounds(seg, SOP + ".1"));
  }

  /** A square volume of side x side pixels, one slice for each SOP instance UID. */
  private static Seg3DToSEGConverter.VolumeInfo volumeInfo(int side, String... sliceUids) {
    // Only the size and the slice UIDs vary; the study UID, spacing, thickness, origin and axial
    // identity orientation are fixed.
    Seg3DToSEGConverter.VolumeInfo vol = new Seg3DToSEGConverter.VolumeInfo();
    vol.setStudyInstanceUID("1.2.826.0.1.3680043.9999.8");
    vol.setRows(side);
    vol.setColumns(side);
    // The slice count follows the UID count, so the volume array passed with this info should have
    // as many slices.
    vol.setSlices(sliceUids.length);
    vol.setPixelSpacing(new double[] {0.5, 0.5});
    vol.setSliceThickness(1);
    vol.setImagePosition(new double[] {0, 0, 0});
    vol.setImageOrientation(new double[] {1, 0, 0, 0, 1, 0});
    vol.setSliceSOPInstanceUIDs(List.of(sliceUids));
    return vol;
  }
}
