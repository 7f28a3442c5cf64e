/*
 * Helpers shared by the report tests. They start the FX toolkit once, run code on the FX thread,
 * and build a fixed study and two masses. They also pull a PDF's text with whitespace collapsed.
 */
package elbelor.rpt;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import elbelor.cmn.Enums;
import elbelor.mod.StudyModel;
import elbelor.net.ServerTestEnv;

/** Shared set-up of the report tests: FX toolkit, an open study, two lesions, PDF text. */
final class RptTestEnv {
  /**
   * Only static helpers, so no instances are made.
   */
  private RptTestEnv() {
  }

  /**
   * Platform.startup throws IllegalStateException when the toolkit is already running, which is
   * expected when several test classes share a JVM.
   */
  static void fx() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test class
    }
    // Without this, closing the last window would end the toolkit and the FX calls of later tests
    // would never run.
    Platform.setImplicitExit(false);
  }

  static <T> T onFx(Callable<T> c) throws Exception {
    return ServerTestEnv.onFx(c);
  }

  /**
   * The report tests rely on these arguments: accession A100, study date 2024-06-25, patient id
   * P0001, modality US and institution "Test Hospital".
   */
  static StudyModel study() {
    return new StudyModel("A100", "1.2.410.200.1.1", "2024-06-25", "14:30", "P0001", "HONG^GILDONG", "F", "19800101",
        "044Y", "US", "BREAST", 1, "", "KIM^REF", "", "Breast US", "", java.util.EnumSet.noneOf(Enums.ContentType.class),
        "Test Hospital", "", "");
  }

  /** A right 10 o'clock oval mass and a left 3:30 lesion. */
  static List<MassBaseModel> masses() {
    // Sizes are strings; the right mass is C4A, hypoechoic and oval, and the left one is C3 and
    // round.
    MassBaseModel r = new MassBaseModel("R-10-2", "1.2", Enums.Category.C4A);
    r.echoPattern = Enums.EchoPattern.HYPOECHOIC;
    r.shape = Enums.Shape.OVAL;
    MassBaseModel l = new MassBaseModel("L-3:30-5", "0.8", Enums.Category.C3);
    l.shape = Enums.Shape.ROUND;
    // Copied into an ArrayList because List.of is immutable, so callers can change the list.
    return new java.util.ArrayList<>(List.of(r, l));
  }

  static String pdfText(File pdf) throws Exception {
    try (PDDocument d = PDDocument.load(pdf)) {
      // Collapsing each whitespace run into a single space lets the tests match phrases across the
      // extractor's line breaks.
      return new PDFTextStripper().getText(d).replaceAll("\\s+", " ");
    }
  }
}
