/*
 * Builds a BUS report from BaseReportData, a study, a blank image and the two masses from
 * RptTestEnv, then publishes it into a VBox. Sentence nodes are found by their user data ("mass1",
 * "mass2") and edited through the dialog a click opens; maker.Find reads the stored text back. The
 * edited report is then written to PDF and to the clipboard. Two more tests publish hand-built
 * COLUMN_2 and TABLE_COL4 items and compare the grid's minimum height with calcHeight. All JavaFX
 * work runs through RptTestEnv.onFx.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Enums;
import elbelor.net.ServerTestEnv;

/** The BUS report from report data and two lesions: pages, click-to-edit, PDF, clipboard. */
class BusReportTest {
  @TempDir
  Path dir;

  /**
   * Depth-first search for the first node whose user data equals the key. It descends only into
   * Parent nodes and returns null when nothing matches.
   */
  private static Node find(Node n, String userData) {
    if (userData.equals(n.getUserData())) return n;
    if (n instanceof javafx.scene.Parent p) {
      for (Node c : p.getChildrenUnmodifiable()) {
        Node f = find(c, userData);
        if (f != null) return f;
      }
    }
    return null;
  }

  @Test
  void pagesEditPdfAndClipboard() throws Exception {
    RptTestEnv.fx();
    BaseReportData data = new BaseReportData();
    data.setImpression("Probably benign right breast mass.");
    BusReportMaker maker = new BusReportMaker(data, RptTestEnv.study(),
        new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), RptTestEnv.masses());
    VBox box = new VBox();
    Node mass1 = RptTestEnv.onFx(() -> {
      maker.build();
      // build fills the report items that Publish lays out, and both run on the FX thread. The
      // click-to-edit steps below use the nodes that Publish creates.
      maker.editable.set(true);
      assertTrue(maker.Publish(box));
      return find(box, "mass1");
    });
    assertFalse(box.getChildren().isEmpty());
    // The mass1 node is an EditableArea, and its text is the sentence generated from the first
    // mass.
    String sentence = ((EditableArea) mass1).getText();
    assertTrue(sentence.contains("oval mass at the 10 o'clock, 2cm from nipple"), sentence);
    assertNotNull(find(box, "mass2"));

    // click-to-edit: the click opens the edit dialog; OK stores the sentence after the one "- " prefix
    String second = maker.Find("mass2").getText();
    // An unchanged edit must leave the text exactly as it was, so the "- " prefix is not added
    // twice.
    edit(find(box, "mass2"), t -> t);
    assertEquals(second, maker.Find("mass2").getText());
    // The rest of the sentence, prefix included, must survive a one-word change.
    edit(mass1, t -> t.replace("oval", "round"));
    assertEquals(sentence.replace("oval", "round"), maker.Find("mass1").getText());
    // A new text without a prefix gets exactly one "- " when stored.
    edit(mass1, t -> "Edited right breast lesion sentence.");
    assertEquals("- Edited right breast lesion sentence.", maker.Find("mass1").getText());
    // needUpdate becomes true after the edits.
    assertTrue(maker.needUpdate.get());

    File pdf = dir.resolve("report.pdf").toFile();
    // The PDF must contain both the edited sentence and the impression from the report data.
    assertTrue(RptTestEnv.onFx(() -> maker.PublishPDF(pdf.getPath(), Enums.DigitalCertification.uncertified)));
    String text = RptTestEnv.pdfText(pdf);
    assertTrue(text.contains("Edited right breast lesion sentence."), text);
    assertTrue(text.contains("Probably benign right breast mass."), text);

    String clip = RptTestEnv.onFx(() -> {
      // PublishClipboard writes to the system clipboard, which is read back within the same FX
      // call.
      maker.PublishClipboard();
      return Clipboard.getSystemClipboard().getString();
    });
    assertTrue(clip.contains("Edited right breast lesion sentence."), clip);
  }

  /** Clicks the sentence, changes the text of the edit box and presses OK. */
  private static void edit(Node sentence, UnaryOperator<String> change) throws Exception {
    // The click is posted with runLater, not onFx, so the test thread is free to wait for the
    // dialog with waitWindow.
    javafx.application.Platform.runLater(() -> sentence.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
        MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
    Window dlg = ServerTestEnv.waitWindow(ServerTestEnv::isDialog);
    RptTestEnv.onFx(() -> {
      DialogPane dp = (DialogPane) dlg.getScene().getRoot();
      // The dialog may hold several TextAreas; the first editable one is the edit box.
      TextArea edit = (TextArea) dp.lookupAll(".text-area").stream().filter(t -> ((TextArea) t).isEditable()).findFirst().orElseThrow();
      edit.setText(change.apply(edit.getText()));
      return null;
    });
    ServerTestEnv.press(dlg, ButtonBar.ButtonData.OK_DONE);
    // The pause after OK gives the FX thread time to store the text before the caller asserts on
    // it.
    Thread.sleep(300);
  }

  /** COLUMN_2 rows take the height of their first child, not of the container (which throws). */
  @Test
  void column2MeasuresChild() throws Exception {
    RptTestEnv.fx();
    // Study, image and masses are null, so only the hand-built items are laid out.
    BusReportMaker maker = new BusReportMaker(new BaseReportData(), null, null, null);
    RMItem col = new RMItem(RMItem.Type.COLUMN_2, "col");
    RMItem label = new RMItem(RMItem.Type.LABEL, "collabel");
    label.text.set("Label");
    RMItem ctx = new RMItem(RMItem.Type.CONTEXT, "colctx");
    ctx.text.set("Context text");
    col.addChild(label);
    col.addChild(ctx);
    // Adding the column directly under the report root makes it the only row that Publish lays
    // out.
    maker.getReportRoot().addChild(col);
    VBox box = new VBox();
    GridPane grid = RptTestEnv.onFx(() -> {
      assertTrue(maker.Publish(box));
      // The first child of the first page is the grid built for that row.
      return (GridPane) maker.getPages().get(0).getChildren().get(0);
    });
    // The expected value is the height of the first child, the label, measured at width 520.
    double expected = RptTestEnv.onFx(() -> maker.calcHeight(label, 520));
    assertEquals(expected, grid.getMinHeight(), 0.01);
  }

  /** A TABLE_COL4 row with fewer than four cells still counts in the table height. */
  @Test
  void tableCol4CountsLastRow() throws Exception {
    RptTestEnv.fx();
    BusReportMaker maker = new BusReportMaker(new BaseReportData(), null, null, null);
    RMItem table = new RMItem(RMItem.Type.TABLE_COL4, "tbl");
    RMItem label = new RMItem(RMItem.Type.LABEL, "tbllabel");
    label.text.set("Label");
    RMItem ctx = new RMItem(RMItem.Type.CONTEXT, "tblctx");
    ctx.text.set("Text");
    table.addChild(label);
    table.addChild(ctx);
    maker.getReportRoot().addChild(table);
    VBox box = new VBox();
    GridPane grid = RptTestEnv.onFx(() -> {
      assertTrue(maker.Publish(box));
      return (GridPane) maker.getPages().get(0).getChildren().get(0);
    });
    // With two of the four cells filled, the row height is the taller of the two cells at width
    // 130 each.
    double expected = RptTestEnv.onFx(() -> Math.max(maker.calcHeight(label, 130), maker.calcHeight(ctx, 130)));
    // Makes sure the height comparison cannot pass as 0 against 0.
    assertTrue(expected > 0);
    assertEquals(expected, grid.getMinHeight(), 0.01);
  }
}
