/*
 * Builds the surrounding-tissue and associated-feature pickers from their FXML loaders and checks
 * that each enum value maps to a fixed checkbox, in both directions. It also checks the AI badge
 * text under the BI-RADS display mode and that a comment row with no content lays out without
 * error. All steps run on the FX thread inside one callable.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.Enums.AssociatedFeature;
import elbelor.cmn.Enums.SurroundingTissue;

/** The lesion pickers, the AI badge and the comment row of the lesion table. */
class LesionPickerTest {

  @Test
  void pickersBadgeAndRow() throws Exception {
    // The toolkit must be up before any control is built, and the callable returns null only
    // because onFx takes a Callable.
    RptTestEnv.fx();
    RptTestEnv.onFx(() -> {
      FXMLLoader tl = TissueWindow.CreateTissueWindowLoader();
      Parent tp = tl.load();
      TissueWindow tw = tl.getController();
      // The tissue checks below fix the order of the boxes: EDEMA is index 2 and is selected, and
      // index 0 is not; setting index 0 and clearing index 4 gives DUCT_CHANGES plus EDEMA, so
      // index 0 is DUCT_CHANGES and index 4 is SKIN_THICKENING.
      tw.setTissue(EnumSet.of(SurroundingTissue.EDEMA, SurroundingTissue.SKIN_THICKENING));
      assertTrue(((CheckBox) tp.lookup("#tissueChkidx2")).isSelected());
      assertFalse(((CheckBox) tp.lookup("#tissueChkidx0")).isSelected());
      ((CheckBox) tp.lookup("#tissueChkidx0")).setSelected(true);
      ((CheckBox) tp.lookup("#tissueChkidx4")).setSelected(false);
      assertEquals(EnumSet.of(SurroundingTissue.DUCT_CHANGES, SurroundingTissue.EDEMA), tw.getTissue());
      // A null selection is read back as the one-element set {EMPTY}, not as an empty set.
      tw.setTissue(null);
      assertEquals(EnumSet.of(SurroundingTissue.EMPTY), tw.getTissue());

      FXMLLoader al = AssociatedFeatureWindow.CreateAssociatedFeatureWindowLoader();
      Parent ap = al.load();
      AssociatedFeatureWindow aw = al.getController();
      // Index 1 is DUCT_DILATATION, and ticking index 2 adds ARCHITECTURAL_DISTORTION to what
      // getFeatures returns.
      aw.setFeatures(EnumSet.of(AssociatedFeature.DUCT_DILATATION));
      assertTrue(((CheckBox) ap.lookup("#afChkidx1")).isSelected());
      ((CheckBox) ap.lookup("#afChkidx2")).setSelected(true);
      assertEquals(EnumSet.of(AssociatedFeature.DUCT_DILATATION, AssociatedFeature.ARCHITECTURAL_DISTORTION), aw.getFeatures());

      // AI badge: BI-RADS category from the configured thresholds; hidden without a result outside a table
      Config.getInstance().setString("bus/diagnosis/displaymode", "BI-RADS");
      // The display mode is set first because the badge text depends on it: a score of 0.97 reads
      // "5" and 0.05 reads "4A".
      assertEquals("5", new ShapeCategory(0.97, true).getCommonText());
      assertEquals("4A", new ShapeCategory(0.05, true).getCommonText());
      // A zero score with the second argument false gives a badge that is not visible.
      assertFalse(new ShapeCategory(0.0, false).isVisible());

      // a comment row without content lays out like a plain row
      CommentTableRow<String> row = new CommentTableRow<>();
      // The skin is attached by hand and then sized and laid out; the check is only that layout
      // completes without throwing.
      row.setSkin(new CommentTableRowSkin<>(row));
      row.resize(200, 24);
      row.layout();
      return null;
    });
  }

  /** Malignancy badge: a value over the threshold is grey also where the decimal mark is a comma. */
  @Test
  void malignancyBadgeInCommaLocale() throws Exception {
    RptTestEnv.fx();
    java.util.Locale old = java.util.Locale.getDefault();
    try {
      java.util.Locale.setDefault(java.util.Locale.GERMANY);
      Config.getInstance().setString("bus/diagnosis/displaymode", "Malignancy");
      javafx.scene.paint.Paint fill = RptTestEnv.onFx(() -> ((javafx.scene.shape.Rectangle) new ShapeCategory(0.97, true)
          .getChildren().stream().filter(n -> n instanceof javafx.scene.shape.Rectangle).findFirst().orElseThrow()).getFill());
      assertEquals(javafx.scene.paint.Color.GRAY, fill);
    } finally {
      java.util.Locale.setDefault(old);
      Config.getInstance().setString("bus/diagnosis/displaymode", "BI-RADS");
    }
  }
}
