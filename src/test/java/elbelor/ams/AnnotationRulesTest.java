/*
 * Tests annotation behaviour: mm labels from pixel spacing, JSON round trips of ten shape kinds,
 * dash arrays after loading, rectangle handle flipping, point colour, migration of a legacy XML
 * file to a StubServer, and parsing of iView binary files. Each test runs annotation code on the
 * FX thread through onFx; all but the migration test start the toolkit with FxTestSupport.start.
 * The ints helper writes the little-endian 32-bit values of the binary fixtures.
 */
package elbelor.ams;

import static elbelor.net.ServerTestEnv.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elbelor.cmn.Config;
import elbelor.cmn.Viewport;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.net.ServerTestEnv;
import elbelor.vm.FxTestSupport;
import elbelor.vm.ViewportMpr;
import stubserver.StubServer;

/** Annotation rules: measure labels in mm, the wire JSON of every shape, the legacy XML import and migration, the iView binary import. */
class AnnotationRulesTest {
  @TempDir
  Path tmp;

  /** Labels follow the viewport's pixel spacing: x and y spacing differ, zoom 2. */
  @Test
  void lineLabelIsInMillimetres() throws Exception {
    FxTestSupport.start();
    List<String> labels = onFx(() -> {
      // A 400x400 viewport over a 200x200 source, which the expected labels treat as zoom 2; x
      // spacing is twice y spacing so that swapped axes would show in the labels.
      Viewport vp = new Viewport(null, 400, 400);
      vp.setSourceDimension(200, 200, true);
      vp.setPixelSpacingX(0.5);
      vp.setPixelSpacingY(0.25);
      AnnMea am = new AnnMea("MVIEW", "1.2.3", 1, 0, ViewportMpr.MPRPLANE.XY, null);
      am.setViewport(vp);
      Pane pn = new Pane();
      AmLine horizontal = new AmLine();
      // attach takes screen coordinates: the horizontal line spans 100 px in x, the vertical one
      // 100 px in y.
      horizontal.attach(pn, 100, 100, 200, 100);
      AmLine vertical = new AmLine();
      vertical.attach(pn, 100, 100, 100, 200);
      am.addAmObj(horizontal);
      am.addAmObj(vertical);
      // Recomputes source coordinates and labels from the current zoom and pan with these
      // spacings; the labels are read only after this call.
      am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
      return List.of(horizontal.toJson().get("measureText").getAsString(), vertical.toJson().get("measureText").getAsString());
    });
    // 100 screen px at zoom 2 = 50 image px: 25 mm across (0.5 mm), 12.5 mm down (0.25 mm)
    assertEquals(List.of("25.00 mm", "12.50 mm"), labels);
  }

  /** Each shape's Data comes back unchanged through AmPersistenceService.fromJson / toJson. */
  @Test
  void everyShapeRoundTripsThroughJson() throws Exception {
    FxTestSupport.start();
    // Each entry is one shape's Data without the common keys shape, color and source, which are
    // spliced in below.
    Map<String, String> data = Map.of(
        "POINT", "{ptstyle:'BLACK_TRI',sx:3.5,sy:4.5}",
        "LINE", "{ptstyle:'PLUS_SIGN',lnstyle:'BROKEN1',lnwidth:3.0,sx1:1.0,sy1:2.0,sx2:30.0,sy2:40.0}",
        "ARROW", "{lnstyle:'SOLID',lnwidth:1.0,sx1:5.0,sy1:6.0,sx2:25.0,sy2:26.0}",
        "RECT", "{lnstyle:'BROKEN2',lnwidth:5.0,sx1:10.0,sy1:11.0,sx2:40.0,sy2:31.0}",
        "CIRCLE", "{lnstyle:'SOLID',lnwidth:1.0,scx:50.0,scy:51.0,r:12.0}",
        "ELLIPSE", "{lnstyle:'SOLID',lnwidth:1.0,scx:60.0,scy:61.0,srx:20.0,sry:8.0}",
        "POLYLINE", "{lnstyle:'SOLID',lnwidth:1.0,points:[{x:1.0,y:1.0},{x:5.0,y:9.0},{x:9.0,y:2.0}]}",
        "POLYGON", "{lnstyle:'SOLID',lnwidth:1.0,points:[{x:2.0,y:2.0},{x:8.0,y:2.0},{x:8.0,y:7.0}]}",
        "ANG", "{ptstyle:'WHITE_SQUARE',lnstyle:'SOLID',lnwidth:1.0,scx:20.0,scy:20.0,slx1:40.0,sly1:20.0,slx2:20.0,sly2:5.0}",
        "TEXT", "{font:'Arial',fontweight:'BOLD',txsizeratio:30.0,sx:7.0,sy:8.0,text:'two\\nlines'}");
    StringBuilder measures = new StringBuilder();
    // Builds the comma-separated Measures list; replaceFirst inserts the common keys after the
    // first brace, e.g. POINT's {ptstyle:'BLACK_TRI',...} becomes
    // {shape:'POINT',color:'0x00ffffff',source:'user-drawn',ptstyle:'BLACK_TRI',...}.
    data.forEach((shape, d) -> measures.append(measures.isEmpty() ? "" : ",").append("{Shape:'").append(shape)
        .append("',Data:").append(d.replaceFirst("\\{", "{shape:'" + shape + "',color:'0x00ffffff',source:'user-drawn',")).append("}"));
    // Gson's lenient parsing accepts the single quotes and unquoted names of this fixture.
    JsonObject in = JsonParser.parseString("{StudyInstanceUID:'1.2.3',worklist:'MVIEW',Image:[{seriesNumber:3,imageIndex:7,plane:'ZY',"
        + "dicomFrameNumber:1,seriesInstanceUID:'1.2.3.4',Measures:[" + measures + "]}]}").getAsJsonObject();

    // Loads into AnnMea objects and writes them back, both on the FX thread.
    JsonObject out = onFx(() -> AmPersistenceService.toJson(AmPersistenceService.fromJson(in)));
    JsonObject image = out.getAsJsonArray("Image").get(0).getAsJsonObject();
    assertEquals("ZY", image.get("plane").getAsString());
    assertEquals(data.size(), image.getAsJsonArray("Measures").size());
    // Output measures are matched by Shape rather than by position; each input key must reappear,
    // numbers within 1e-9 and all other values exactly.
    for (JsonElement m : in.getAsJsonArray("Image").get(0).getAsJsonObject().getAsJsonArray("Measures")) {
      String shape = m.getAsJsonObject().get("Shape").getAsString();
      JsonObject want = m.getAsJsonObject().getAsJsonObject("Data");
      JsonObject got = null;
      for (JsonElement o : image.getAsJsonArray("Measures"))
        if (o.getAsJsonObject().get("Shape").getAsString().equals(shape)) got = o.getAsJsonObject().getAsJsonObject("Data");
      assertTrue(got != null, shape);
      for (String key : want.keySet()) {
        JsonElement w = want.get(key), g = got.get(key);
        assertTrue(g != null, shape + "." + key + " missing");
        if (w.isJsonPrimitive() && w.getAsJsonPrimitive().isNumber())
          assertEquals(w.getAsDouble(), g.getAsDouble(), 1e-9, shape + "." + key);
        else
          assertEquals(w, g, shape + "." + key);
      }
    }
  }

  /** A dashed shape loaded from JSON gets the dash pattern of its stored width, not of the default width. */
  @Test
  void loadedDashFollowsStoredWidth() throws Exception {
    FxTestSupport.start();
    List<List<Double>> dashes = onFx(() -> {
      AmLine line = new AmLine();
      // Only style and width are given; the loaded dash array must be the BROKEN1 array for width
      // 3, for both line and rectangle.
      line.fromJson(JsonParser.parseString("{shape:'LINE',lnstyle:'BROKEN1',lnwidth:3.0}").getAsJsonObject());
      AmRect rect = new AmRect();
      rect.fromJson(JsonParser.parseString("{shape:'RECT',lnstyle:'BROKEN1',lnwidth:3.0}").getAsJsonObject());
      return List.of(List.copyOf(line.line.getStrokeDashArray()), List.copyOf(rect.rect.getStrokeDashArray()));
    });
    List<Double> width3 = AmGeometryUtil.getType2DashArray(AmGlobal.AM_LINE_STYLE.BROKEN1, 3.0);
    assertEquals(List.of(width3, width3), dashes);
  }

  /** Dragging a rectangle's top-left handle past its right edge: the old right edge becomes the left one. */
  @Test
  void rectHandleDraggedAcrossTheOppositeEdge() throws Exception {
    FxTestSupport.start();
    List<Double> box = onFx(() -> {
      AmRect rect = new AmRect();
      // Top-left (100,100), 40 wide and 30 high, so the right edge is at 140.
      rect.attach(new Pane(), 100, 100, 40, 30);
      rect.select(100, 100);
      // The handle grabbed at (100,100) moves to x 160, past the right edge at 140, so the box now
      // runs from 140 to 160: x 140, width 20.
      rect.move(160, 110);
      return List.of(rect.rect.getX(), rect.rect.getWidth());
    });
    assertEquals(List.of(140.0, 20.0), box);
  }

  /** A point drawn in a colour is saved in that colour. */
  @Test
  void pointKeepsItsDrawnColour() throws Exception {
    FxTestSupport.start();
    String color = onFx(() -> {
      AmPoint point = new AmPoint();
      point.attach(new Pane(), AmGlobal.AM_POINT_STYLE.BLACK_TRI, 10, 10, Color.RED);
      return point.toJson().get("color").getAsString();
    });
    // The colour is stored as Color.toString's hex text.
    assertEquals(Color.RED.toString(), color);
  }

  /**
   * With nothing on the server, the legacy XML in <cache>/ams/AM_<uid>.xml is read, saved to the server and
   * deleted; the next load comes from the server.
   */
  @Test
  void legacyXmlIsReadAndMigrated() throws Exception {
    StubServer stub = ServerTestEnv.start("reader2:doctor");
    try {
      UserModel user = ServerTestEnv.login("reader2", ServerTestEnv.PW);
      Config.getInstance().setString("mView/file/cache/dir", tmp.toString());
      // The legacy file lives at <cache>/ams/AM_<study uid>.xml, with the cache pointed at tmp.
      File xml = tmp.resolve("ams").resolve("AM_1.2.9.xml").toFile();
      xml.getParentFile().mkdirs();
      // Five objects with differing attribute sets; the asserts expect iin as image index and pln
      // "0" as plane XY.
      Files.writeString(xml.toPath(), """
          <?xml version="1.0" encoding="UTF-8"?>
          <AnnMeaList stdinstuid="1.2.9">
            <AnnMea srn="3" iin="12" pln="0" seriesInstanceUID="1.2.9.1">
              <obj shape="LINE" ptstyle="PLUS_SIGN" lnstyle="SOLID" lnwidth="3" color="0xff0000ff"><sx1>1</sx1><sy1>2</sy1><sx2>31</sx2><sy2>42</sy2></obj>
              <obj shape="RECT" lnwidth="1"><sx1>5</sx1><sy1>6</sy1><sx2>25</sx2><sy2>16</sy2></obj>
              <obj shape="ANG"><scx>20</scx><scy>20</scy><slx1>40</slx1><sly1>20</sly1><slx2>20</slx2><sly2>5</sly2></obj>
              <obj shape="POLYGON"><pt x="1" y="1"/><pt x="9" y="1"/><pt x="5" y="8"/></obj>
              <obj shape="TEXT" font="Arial" txsizeratio="20"><sx>3</sx><sy>4</sy><text>note</text></obj>
            </AnnMea>
          </AnnMeaList>
          """);
      StudyModel smo = new StudyModel();
      smo.setStudyInstanceUID("1.2.9");
      // First load: the server holds nothing for study 1.2.9, so the objects come from the XML.
      List<AnnMea> ams = onFx(() -> AmPersistenceService.loadAms(user, smo, "MVIEW", "1.2.9"));
      assertEquals(1, ams.size());
      AnnMea am = ams.getFirst();
      assertEquals(12, am.getImageIndex());
      assertEquals(ViewportMpr.MPRPLANE.XY, am.getPlane());
      assertEquals(List.of(AmGlobal.AM_SHAPE.LINE, AmGlobal.AM_SHAPE.RECT, AmGlobal.AM_SHAPE.ANG, AmGlobal.AM_SHAPE.POLYGON, AmGlobal.AM_SHAPE.TEXT),
          am.getAmObjs().stream().map(IAmObj::getShapeType).toList());
      // Coordinates stay source values: the XML sx2 of 31 is the line's second source point.
      assertEquals(31.0, ((AmLine) am.getAmObjs().get(0)).getSourcePt2().x);
      assertEquals("note", ((AmText) am.getAmObjs().get(4)).getText());
      assertFalse(xml.exists(), "migrated file is deleted");

      // With the XML deleted, this load must come from the server copy: five items, and the
      // rectangle's bottom-right y equals the XML sy2 of 16.
      List<AnnMea> again = onFx(() -> AmPersistenceService.loadAms(user, smo, "MVIEW", "1.2.9"));
      assertEquals(5, again.getFirst().getHasItemCnt());
      assertEquals(16.0, ((AmRect) again.getFirst().getAmObjs().get(1)).getSourceRbPt().y);
    } finally {
      stub.stop();
    }
  }

  /** iView binary files: little-endian records; unknown trailing CobbAngle data skipped; the newer format is skipped whole. */
  @Test
  void iViewBinaryIsParsed() throws Exception {
    FxTestSupport.start();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Record count first, then each record as a type code followed by its ints.
    ints(b, 5);
    ints(b, 1, 10, 20, 110, 70);                 // Rect
    ints(b, 10, 3, 50, 50, 90, 50, 50, 10);      // Angle, 3 points
    // The CobbAngle payload is 52 bytes the parser must step over to reach the Text record.
    ints(b, 11);                                 // CobbAngle: 52 bytes skipped
    b.write(new byte[52]);
    // Multibyte EUC-KR text; the stored length counts bytes, not characters.
    byte[] txt = "판독 note".getBytes(Charset.forName("EUC-KR"));
    ints(b, 0, 5, 6, 0, 36, txt.length);         // Text: x, y, skip, y2, n
    b.write(txt);
    ints(b, 2, 1, 2, 3, 4);                      // Line
    File f = tmp.resolve("iview.ann").toFile();
    Files.write(f.toPath(), b.toByteArray());

    // Four objects in file order: the CobbAngle record yields none.
    List<IAmObj> objs = onFx(() -> AmGlobal.loadIViewAms(f.getPath(), "Arial"));
    assertEquals(List.of(AmGlobal.AM_SHAPE.RECT, AmGlobal.AM_SHAPE.ANG, AmGlobal.AM_SHAPE.TEXT, AmGlobal.AM_SHAPE.LINE),
        objs.stream().map(IAmObj::getShapeType).toList());
    assertEquals(110.0, ((AmRect) objs.get(0)).getSourceRbPt().x);
    // The third angle point (50,10) ends the second leg.
    assertEquals(10.0, ((AmArc) objs.get(1)).getSourceLine2EndPt().y);
    assertEquals("판독 note", ((AmText) objs.get(2)).getText());
    assertEquals(4.0, ((AmLine) objs.get(3)).getSourcePt2().y);
    // Every object loaded from the file is tagged with the iView file source.
    assertTrue(objs.stream().allMatch(o -> o.toJson().get("source").getAsString().equals(AnnotationSource.IVIEW_FILE.getValue())));

    ByteArrayOutputStream nf = new ByteArrayOutputStream();
    ints(nf, 1);
    // A count of 1 followed by this marker is the newer format, so even the valid Rect record
    // after it yields an empty list.
    nf.write("#iViewAnnotationFile".getBytes());
    ints(nf, 1, 10, 20, 110, 70);
    Files.write(f.toPath(), nf.toByteArray());
    assertTrue(onFx(() -> AmGlobal.loadIViewAms(f.getPath(), "Arial")).isEmpty());
  }

  /**
   * Appends each value as a 4-byte little-endian int, e.g. 1 becomes 01 00 00 00.
   */
  static void ints(ByteArrayOutputStream b, int... v) {
    ByteBuffer bb = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
    for (int i : v) bb.putInt(i);
    b.writeBytes(bb.array());
  }
}
