package elbelor.rpt;

import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Enums.AcousticPosterior;
import elbelor.cmn.Enums.AssociatedFeature;
import elbelor.cmn.Enums.Calcification;
import elbelor.cmn.Enums.Category;
import elbelor.cmn.Enums.EchoPattern;
import elbelor.cmn.Enums.LesionBoundary;
import elbelor.cmn.Enums.LymphNode;
import elbelor.cmn.Enums.Margin;
import elbelor.cmn.Enums.Nature;
import elbelor.cmn.Enums.Orientation;
import elbelor.cmn.Enums.Shape;
import elbelor.cmn.Enums.SurroundingTissue;
import elbelor.cmn.Enums.Vascularity;

/**
 * One lesion row of the BUS report: its position text (e.g. "R-10-2"), size in cm and BI-RADS
 * descriptors. Stored with the report data as JSON (Gson).
 */
public class MassBaseModel {
  String position = "";
  String size = "";
  Nature nature = Nature.MASS;
  Category category = Category.C3;
  EchoPattern echoPattern = EchoPattern.EMPTY;
  Shape shape = Shape.EMPTY;
  Orientation orientation = Orientation.EMPTY;
  Margin margin = Margin.EMPTY;
  LesionBoundary lesionBoundary = LesionBoundary.EMPTY;
  AcousticPosterior acoustic = AcousticPosterior.EMPTY;
  Vascularity vascularity = Vascularity.EMPTY;
  Calcification calcification = Calcification.EMPTY;
  LymphNode lymphNode = LymphNode.EMPTY;
  List<SurroundingTissue> tissues = new ArrayList<>();
  List<AssociatedFeature> features = new ArrayList<>();
  /** AI malignancy (0..1), 0 when none. */
  double malignancy = 0.0;
  boolean scar = false;

  MassBaseModel() {}

  MassBaseModel(String position, String size, Category category) {
    this.position = position;
    this.size = size;
    this.category = category;
  }
}
