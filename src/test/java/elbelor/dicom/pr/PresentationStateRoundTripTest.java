/*
 * Converts viewer annotation maps and 3D MPR lines and points into Presentation State datasets and
 * writes them with DicomFiles. dcmdump must read each file without errors, and each is loaded back
 * through PresentationStateLoader and PRToAnnotationConverter. The first test sends one shape of
 * each kind through and checks counts, layer, order and coordinates on the way back. The second
 * test checks which 3D objects land on a given plane and how they are projected onto it. JavaFX is
 * started once for the class, and a toolkit that is already running is tolerated.
 */
package elbelor.dicom.pr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dcm4che3.data.Attributes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.ams.AnnotationSource;
import elbelor.ams.IAmObj;
import elbelor.dicom.DicomFiles;
import javafx.application.Platform;

/** Viewer annotations and MPR lines written as GSPS files that dcmdump reads, read back into annotations. */
class PresentationStateRoundTripTest {

  /**
   * This is the SOP Instance UID of the source image that the annotations refer to.
   */
  private static final String SOP = "1.2.826.0.1.3680043.9999.8.1.1";

  @TempDir
  Path dir;

  @BeforeAll
  static void startFx() {
    // Platform.startup throws IllegalStateException when the toolkit is already running, and that
    // case is ignored.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // another test started it
    }
  }

  /**
   * Builds one annotation map in the form the converter takes: the shape name under "Shape" and
   * its values under "Data".
   */
  private static Map<String, Object> measure(String shape, Map<String, Object> data) {
    return Map.of("Shape", shape, "Data", data);
  }

  @Test
  void everyViewerShapeRoundTripsThroughGsps() throws Exception {
    Attributes src = DicomFiles.sourceImage(SOP, 3);
    // Eight shapes go in with the label "Chest CT #1" and frame number 2 of a three-frame source
    // image.
    Attributes pr = new AnnotationToPRConverter().convert(src, List.of(
        measure("LINE", Map.of("sx1", 1.0, "sy1", 2.0, "sx2", 11.0, "sy2", 2.0, "color", "0x00ff00ff",
            "measureText", "5.00 mm")),
        measure("RECT", Map.of("sx1", -20.0, "sy1", -10.0, "sx2", -5.0, "sy2", -2.0)),
        measure("CIRCLE", Map.of("scx", 32.0, "scy", 30.0, "r", 8.0)),
        measure("ELLIPSE", Map.of("scx", 40.0, "scy", 20.0, "srx", 6.0, "sry", 3.0)),
        measure("ANG", Map.of("scx", 10.0, "scy", 10.0, "slx1", 20.0, "sly1", 10.0, "slx2", 10.0, "sly2", 25.0)),
        measure("POINT", Map.of("sx", 7.0, "sy", 8.0)),
        measure("POLYLINE", Map.of("points", List.of(Map.of("x", 1.0, "y", 1.0), Map.of("x", 5.0, "y", 9.0),
            Map.of("x", 9.0, "y", 1.0)))),
        measure("TEXT", Map.of("sx", 3.0, "sy", 4.0, "text", "메모", "txsizeratio", 0.02, "color", "#FF0000"))),
        "Chest CT #1", 2);
    File f = DicomFiles.write(dir, pr);
    String dump = DicomFiles.dump(f);
    // The label appears upper-cased without the '#', the graphics sit in layer MPVIEW_ANNOTATIONS,
    // and the Korean text is readable in the dump.
    assertTrue(dump.contains("[CHEST CT 1]") && dump.contains("[MPVIEW_ANNOTATIONS]") && dump.contains("메모"), dump);
    assertFalse(dump.contains("(0070,0249)"), "no font size in Bold: " + dump);

    PresentationState ps = PresentationStateLoader.load(f);
    // There are seven graphics, one for every shape except TEXT, and two texts: the LINE's
    // measureText and the TEXT itself.
    assertEquals(7, ps.getTotalGraphicCount());
    assertEquals(2, ps.getTotalTextCount());
    assertEquals(0xFFFF00, ps.getLayerByName("MPVIEW_ANNOTATIONS").getColor());

    List<Map<String, Object>> maps = new PRToAnnotationConverter().convert(ps);
    // When a shape appears twice, the first map is kept, so byShape holds the first POLYGON and
    // the first TEXT.
    Map<String, Map<String, Object>> byShape = maps.stream().collect(Collectors.toMap(
        m -> (String) m.get("Shape"), m -> m, (a, b) -> a));
    // ANG and POLYLINE both come back as POLYGON, and the LINE's measure text comes back as a
    // separate TEXT after all the shapes.
    assertEquals(List.of("LINE", "RECT", "CIRCLE", "ELLIPSE", "POLYGON", "POINT", "POLYGON", "TEXT", "TEXT"),
        maps.stream().map(m -> m.get("Shape")).toList());
    // The line refers to the source SOP instance and to frame 2, as given to convert.
    assertEquals(SOP, byShape.get("LINE").get("referencedSOPInstanceUID"));
    assertEquals(2, byShape.get("LINE").get("referencedFrameNumber"));
    // Coordinates come back as Float, so the maps are compared with float literals, and negative
    // values pass through unchanged.
    assertEquals(Map.of("sx1", -20f, "sy1", -10f, "sx2", -5f, "sy2", -2f), byShape.get("RECT").get("Data"));
    assertEquals(Map.of("scx", 32f, "scy", 30f, "r", 8f), byShape.get("CIRCLE").get("Data"));
    assertEquals(Map.of("scx", 40f, "scy", 20f, "srx", 6f, "sry", 3f), byShape.get("ELLIPSE").get("Data"));
    // The angle becomes a three-point polygon made of the first arm end (20,10), the vertex
    // (10,10) and the second arm end (10,25).
    assertEquals("20.0,10.0 10.0,10.0 10.0,25.0", ((Map<?, ?>) maps.get(4).get("Data")).get("points"));
    assertEquals(Map.of("sx", 7f, "sy", 8f), byShape.get("POINT").get("Data"));
    assertEquals(List.of("5.00 mm", "메모"), maps.subList(7, 9).stream().map(m -> ((Map<?, ?>) m.get("Data")).get("text")).toList());

    // 400 is passed to convertToAmObjs as it stands, and each of the 9 maps becomes one object
    // marked DICOM_PR.
    List<IAmObj> objs = new PRToAnnotationConverter().convertToAmObjs(ps, 400);
    assertEquals(9, objs.size());
    assertTrue(objs.stream().allMatch(o -> o.getSource() == AnnotationSource.DICOM_PR));
  }

  @Test
  void mprLinesAndPointsProjectOntoTheirPlanes() throws Exception {
    Attributes src = DicomFiles.sourceImage(SOP, 1);
    MprAnnotationToPRConverter conv = new MprAnnotationToPRConverter();
    // The first line runs in z from 10 to 12, and the second from 40 to 42.
    List<MprAnnotationToPRConverter.Line3D> lines = List.of(
        new MprAnnotationToPRConverter.Line3D(new double[] {1, 2, 10}, new double[] {4, 6, 12}),
        new MprAnnotationToPRConverter.Line3D(new double[] {1, 2, 40}, new double[] {4, 6, 42}));

    // Plane XY at 11 keeps only the first line, whose z range contains 11, and projects it onto x
    // and y, giving (1,2) to (4,6).
    File f = DicomFiles.write(dir, conv.convertLines3D(src, lines, MprAnnotationToPRConverter.MprPlane.XY, 11, "MPR"));
    assertTrue(DicomFiles.dump(f).contains("[MPR_XY]"));
    PresentationState ps = PresentationStateLoader.load(f);
    List<Map<String, Object>> maps = new PRToAnnotationConverter().convert(ps);
    assertEquals(1, maps.size());
    assertEquals(Map.of("sx1", 1f, "sy1", 2f, "sx2", 4f, "sy2", 6f), maps.get(0).get("Data"));

    // On plane XZ at 11 only the point whose middle coordinate is 11 is kept; it comes back as sx
    // = 3 and sy = 7, its first and third coordinates.
    f = DicomFiles.write(dir, conv.convertPoints3D(src, List.of(new MprAnnotationToPRConverter.Point3D(3, 11, 7),
        new MprAnnotationToPRConverter.Point3D(3, 20, 7)), MprAnnotationToPRConverter.MprPlane.XZ, 11, 0.5, "MPR"));
    DicomFiles.dump(f);
    maps = new PRToAnnotationConverter().convert(PresentationStateLoader.load(f));
    assertEquals(List.of(Map.of("sx", 3f, "sy", 7f)), maps.stream().map(m -> m.get("Data")).toList());

    // convertAllPlanes writes one layer per plane, in the order XY, XZ, ZY.
    f = DicomFiles.write(dir, conv.convertAllPlanes(src, lines.subList(0, 1), "MPR"));
    DicomFiles.dump(f);
    ps = PresentationStateLoader.load(f);
    assertEquals(List.of("MPR_XY", "MPR_XZ", "MPR_ZY"), ps.getLayers().stream().map(GraphicLayer::getName).toList());
    // In MPR_ZY the first coordinate is z and the second is y, so the line becomes (10,2) to
    // (12,6).
    assertEquals(List.of(Map.of("sx1", 10f, "sy1", 2f, "sx2", 12f, "sy2", 6f)),
        new PRToAnnotationConverter().convert(ps).stream().filter(m -> "MPR_ZY".equals(m.get("layer")))
            .map(m -> m.get("Data")).toList());
  }
}
