/*
 * Round-trips structured reports: builds SR datasets from viewer measurements and from an AI
 * result, writes them, checks the dump text, and parses them back with StructuredReportParser.
 * Each parsed report then goes through the readers in turn: viewer JSON conversion on an image
 * plane, AI lesion reading and contour projection, and extraction of findings, assessment and
 * annotations. Writer and readers are thus checked against the same file.
 */
package elbelor.dicom.sr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.dicom.DicomFiles;
import elbelor.dicom.sr.ai.AiLesion;
import elbelor.dicom.sr.ai.AiLesionReader;
import elbelor.dicom.sr.ai.AiOverlayLogic;
import elbelor.dicom.sr.cornerstone.CornerstoneSRToJsonConverter;
import elbelor.dicom.sr.cornerstone.CornerstoneSRToJsonConverter.ConvertedAnnotation;
import elbelor.dicom.sr.mapper.CornerstoneShapeMapper;

/** Annotations and an AI result written as SR files that dcmdump reads, parsed back by each reader. */
class StructuredReportRoundTripTest {

  /**
   * Used both as the source image UID and as the image the readers select by.
   */
  private static final String SOP = "1.2.826.0.1.3680043.9999.8.1.1";

  @TempDir
  Path dir;

  /**
   * Wraps shape data in the Shape/Data map form that AnnotationToSRConverter takes as one
   * measurement.
   */
  private static Map<String, Object> measure(String shape, Map<String, Object> data) {
    return Map.of("Shape", shape, "Data", data);
  }

  @Test
  void annotationsToComprehensive3dSrAndBackToViewerJsonAndAiLesions() throws Exception {
    Attributes src = DicomFiles.sourceImage(SOP, 1);
    // A 20-pixel horizontal line, a circle of radius 8 and a text note; the checks below find only
    // the line and the circle in the SR content.
    Attributes srAttrs = new AnnotationToSRConverter().convert(src, List.of(
        measure("LINE", Map.of("sx1", 10.0, "sy1", 10.0, "sx2", 30.0, "sy2", 10.0, "measureText", "10.00 mm")),
        measure("CIRCLE", Map.of("scx", 32.0, "scy", 32.0, "r", 8.0)),
        measure("TEXT", Map.of("sx", 1.0, "sy", 1.0, "text", "no SR form"))), "Test SR");
    // the same document as an AI module would send it
    srAttrs.setString(Tag.Manufacturer, VR.LO, "AI Module");
    // Written after the Manufacturer change, so the file the readers parse carries it.
    File f = DicomFiles.write(dir, srAttrs);
    String dump = DicomFiles.dump(f);
    // The dump must show the document title, and the source image data carried into the report.
    assertTrue(dump.contains("Imaging Measurement Report") && dump.contains("홍^길동"), dump);
    // SCOORD3D has no CIRCLE graphic type
    assertTrue(dump.contains("[ELLIPSE]") && !dump.contains("[CIRCLE]"), dump);

    StructuredReport sr = new StructuredReportParser().parse(f);
    // Template 1500 and the title come back; two content items carry concept 125007, as many as
    // the line and circle.
    assertEquals("1500", sr.getTemplateIdentifier());
    assertEquals("Imaging Measurement Report", sr.getDocumentTitle());
    assertEquals(2, sr.findByConceptName("125007").size());
    assertEquals(List.of(SOP), sr.getReferencedImages().stream().map(ImageReference::getReferencedSOPInstanceUID).toList());

    // Plane at the origin, rows along x and columns along y, with spacing 0.5 on both axes.
    ScoordProjector.ImagePlane plane = new ScoordProjector.ImagePlane(
        new double[] {0, 0, 0}, new double[] {1, 0, 0}, new double[] {0, 1, 0}, 0.5, 0.5);
    // Back to viewer annotations for SOP on that plane: the ELLIPSE written for the circle returns
    // as a CIRCLE with its radius and centre, and the line keeps its end x of 30.
    List<ConvertedAnnotation> json = CornerstoneSRToJsonConverter.convert(sr, plane, SOP, new CornerstoneShapeMapper(), null);
    assertEquals(List.of(AM_SHAPE.LINE, AM_SHAPE.CIRCLE), json.stream().map(ConvertedAnnotation::getShape).toList());
    assertEquals(30.0, json.get(0).getJson().get("sx2").getAsDouble(), 1e-3);
    assertEquals(8.0, json.get(1).getJson().get("r").getAsDouble(), 1e-3);
    assertEquals(32.0, json.get(1).getJson().get("scx").getAsDouble(), 1e-3);
    // Another SOP instance gets no annotations.
    assertTrue(CornerstoneSRToJsonConverter.convert(sr, plane, "1.2.3.other", new CornerstoneShapeMapper(), null).isEmpty());

    assertTrue(AiLesionReader.isAiSR(sr));
    List<AiLesion> lesions = AiLesionReader.read(sr);
    // Each of the two measurements becomes an AI lesion; the first one, the line, has one contour
    // on SOP.
    assertEquals(2, lesions.size());
    var contours = AiOverlayLogic.selectContoursForSop(lesions.get(0), SOP);
    assertEquals(1, contours.size());
    // Projected through the plane, the line's points land back at x 10 and 30, where they were
    // drawn.
    var px = AiOverlayLogic.projectContours(contours, plane).get(0);
    assertEquals(10.0, px.get(0).x, 1e-3);
    assertEquals(30.0, px.get(1).x, 1e-3);
  }

  @Test
  void circleCenterIsItsFirstPoint() {
    assertArrayEquals(new float[] {10, 20}, SpatialCoordinate.createCircle(10, 20, 4).getCenter());
  }

  @Test
  void aiResultToSrAndBackToAnnotationsWithFinding() throws Exception {
    Attributes src = DicomFiles.sourceImage(SOP, 1);
    // Class, confidence, free-text description, BI-RADS grade and one triangle as flat x, y pairs.
    Attributes srAttrs = new AIResultToSRConverter().convert(src, Map.of(
        "classification", "Mass", "confidence", 0.87, "description", "irregular margin", "birads", "4A",
        "polygons", List.of(List.of(10.0, 10.0, 20.0, 10.0, 20.0, 20.0))), "BUS-AI");
    File f = DicomFiles.write(dir, srAttrs);
    String dump = DicomFiles.dump(f);
    assertTrue(dump.contains("Probability of malignancy"), dump);

    StructuredReport sr = new StructuredReportParser().parse(f);
    assertEquals(1, sr.extractFindings().size());
    // One finding carries the class, description, confidence as probability, algorithm name and a
    // Breast site.
    Finding finding = sr.extractFindings().get(0);
    assertEquals("Mass", finding.getType());
    assertEquals("irregular margin", finding.getDescription());
    assertEquals(0.87, finding.getProbability(), 1e-6);
    assertEquals("BUS-AI", finding.getAlgorithmName());
    assertEquals("Breast", finding.getSite());
    // Grade 4A gives an assessment that starts with BI-RADS 4.
    assertTrue(sr.extractAssessment().startsWith("BI-RADS 4"), sr.extractAssessment());
    // Unlike the first report, this one is not read as an AI SR.
    assertTrue(!AiLesionReader.isAiSR(sr));

    List<SRToAnnotationConverter.AnnotationData> anns = new SRToAnnotationConverter().convertForImage(sr, SOP);
    assertEquals(1, anns.size());
    SRToAnnotationConverter.AnnotationData ann = anns.get(0);
    assertEquals("POLYGON", ann.getShapeType());
    // The triangle comes back as a polygon closed by repeating its first point.
    assertEquals(List.of(10.0, 10.0, 20.0, 10.0, 20.0, 20.0, 10.0, 10.0), ann.getPoints());
    assertEquals("Mass", ann.getLabel());
    // Labelled with the class and drawn red.
    assertEquals("#FF0000", ann.getColor());
    assertEquals(sr.extractAssessment(), ann.getFinding().getAssessment());

    // a grade with no code of its own is kept as text, not coded as another grade
    dump = DicomFiles.dump(DicomFiles.write(dir, new AIResultToSRConverter().convert(src, Map.of("birads", "7"), "BUS-AI")));
    // The bracketed text value and the absence of any RADLEX scheme in the dump are what show
    // this.
    assertTrue(dump.contains("[BI-RADS 7]") && !dump.contains("RADLEX"), dump);
  }
}
