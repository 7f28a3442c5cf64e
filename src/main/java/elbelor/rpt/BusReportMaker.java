package elbelor.rpt;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.ObservableList;

import elbelor.cmn.DicomImage;
import elbelor.mod.StudyModel;

/**
 * The BUS report maker: mass and axilla sentences from the lesions through getBiRadsDescription,
 * the breast image from the image it is given (e.g. the viewer cell capture).
 */
public class BusReportMaker extends BaseReportMaker {

  private final List<MassBaseModel> masses;

  public BusReportMaker(BaseReportData data, StudyModel study, BufferedImage breastImage, List<MassBaseModel> masses) {
    this.reportdata = data;
    this.study = study;
    this.breastimg = breastImage;
    this.masses = masses != null ? masses : new ArrayList<>();
  }

  /** Builds the report tree again, keeping the user's edited sentences. */
  public void build() {
    HashMap<String, String> kept = getAdditionalText();
    Clear();
    makeReport();
    setAdditionalText(kept);
  }

  /** The root of the report tree (for HtmlReportRenderer). */
  public RMItem getReportRoot() {
    return report;
  }

  /** The BI-RADS sentence of one lesion, as the report prints it. */
  String sentence(MassBaseModel m) {
    String pos = m.position != null ? m.position : "";
    return getBiRadsDescription(reportdata.leftRightPosition(pos, "L", "R"),
        reportdata.directionPositionDouble(pos, ""), reportdata.distancePosition(pos, ""), pos,
        m.size, m.nature, m.category, m.echoPattern, m.shape, m.orientation, m.margin,
        m.lesionBoundary, m.acoustic, m.vascularity, m.calcification, m.lymphNode, m.tissues,
        reportdata.saPosition(pos), reportdata.axPosition(pos), m.scar, reportStyle);
  }

  @Override
  protected void AnalyzeData() {
    for (int i = 0; i < masses.size(); i++) {
      MassBaseModel m = masses.get(i);
      String pos = m.position != null ? m.position : "";
      RMItem item = new RMItem(RMItem.Type.CONTEXT, "mass" + (i + 1));
      item.text.set(sentence(m));
      item.prefix.set("- ");
      item.font.set(SmallFont);
      item.indent.set(4);
      int lr = reportdata.leftRightPosition(pos, "L", "R");
      boolean ax = reportdata.axPosition(pos);
      ObservableList<RMItem> target = lr == 1 ? (ax ? mass_desc_ax_left : mass_desc_left)
          : lr == 2 ? (ax ? mass_desc_ax_right : mass_desc_right) : mass_desc_error;
      target.add(item);
    }
  }

  @Override
  protected RMItem MakeBreastImage() {
    if (breastimg == null) return null;
    RMItem item = new RMItem(RMItem.Type.BREASTIMAGE, "imagecontainer");
    item.addImage(new DicomImage(breastimg, null, null));
    return item;
  }
}
