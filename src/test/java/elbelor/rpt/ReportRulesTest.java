/*
 * Pins down the BI-RADS mass sentence for one fixed lesion, with the size, subareolar flag and
 * profile sentence format varied. It also covers the switch that hides the category and the
 * {{name}} template variables, both plain and HTML-escaped. The variables are filled from the
 * shared test study.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.Enums.AcousticPosterior;
import elbelor.cmn.Enums.Calcification;
import elbelor.cmn.Enums.Category;
import elbelor.cmn.Enums.EchoPattern;
import elbelor.cmn.Enums.LesionBoundary;
import elbelor.cmn.Enums.LymphNode;
import elbelor.cmn.Enums.Margin;
import elbelor.cmn.Enums.Nature;
import elbelor.cmn.Enums.Orientation;
import elbelor.cmn.Enums.Shape;
import elbelor.cmn.Enums.Vascularity;

/** Rules the report rests on: the BI-RADS mass sentence and the template variables. */
class ReportRulesTest {

  /**
   * Every feature except echo pattern and shape is EMPTY; the expected texts show this lesion at
   * the 3 o'clock, 2 cm from the nipple, category C3.
   */
  private static String sentence(String size, boolean sa, ReportStyle style) {
    return BaseReportMaker.getBiRadsDescription(2, 3.0, 2.0, null, size, Nature.MASS, Category.C3,
        EchoPattern.HYPOECHOIC, Shape.OVAL, Orientation.EMPTY, Margin.EMPTY, LesionBoundary.EMPTY,
        AcousticPosterior.EMPTY, Vascularity.EMPTY, Calcification.EMPTY, LymphNode.EMPTY, null, sa, false, false, style);
  }

  @Test
  void biradsMassSentence() {
    assertEquals("1.2 cm, hypoechoic, oval mass at the 3 o'clock, 2cm from nipple, category 3.", sentence("1.2", false, null));
    // subareolar: area instead of clock, no nipple distance
    assertEquals("1.2 cm, hypoechoic, oval mass at subareolar area, category 3.", sentence("1.2", true, null));
    // a size beyond the bounds is left out
    assertEquals("hypoechoic, oval mass at the 3 o'clock, 2cm from nipple, category 3.", sentence("45", false, null));
    // the profile's sentence format: [..] segments drop when their tokens are empty
    ReportStyle style = new ReportStyle();
    // In this format {clock} renders as "3:00" rather than "the 3 o'clock", and {article} becomes
    // "an" before "oval".
    style.setMassSentenceFormat("{article} {shape} {nature}[, {size} cm][ at {clock}][ ({category})].");
    assertEquals("an oval mass, 1.2 cm at 3:00 (category 3).", sentence("1.2", false, style));
    // An empty size empties the "[, {size} cm]" segment, so its comma goes with it.
    assertEquals("an oval mass at 3:00 (category 3).", sentence("", false, style));
    // the category can be switched off
    Config.getInstance().setBoolean("bus/report/showCategory", false);
    try {
      assertEquals("1.2 cm, hypoechoic, oval mass at the 3 o'clock, 2cm from nipple.", sentence("1.2", false, null));
    } finally {
      Config.getInstance().setBoolean("bus/report/showCategory", true);
    }
  }

  @Test
  void templateVariables() {
    TemplateVariableResolver r = new TemplateVariableResolver();
    r.put("patient_name", "Kim <Jr>");
    // Only the double-brace form counts as a variable; "{patient_name}" does not.
    assertTrue(TemplateVariableResolver.containsVariables("Dear {{ patient_name }}"));
    assertFalse(TemplateVariableResolver.containsVariables("{patient_name}"));
    // An unknown variable is left as written, and resolve does not escape the value.
    assertEquals("Dear Kim <Jr>, {{unknown}}", r.resolve("Dear {{ patient_name }}, {{unknown}}"));
    // resolveForHtml escapes the angle brackets of the value but not those of the template markup.
    assertEquals("<p>Kim &lt;Jr&gt;</p>", r.resolveForHtml("<p>{{patient_name}}</p>"));
    // the report maker fills them from the open study
    BusReportMaker maker = new BusReportMaker(new BaseReportData(), RptTestEnv.study(), null, null);
    // The values come from RptTestEnv.study(): patient id P0001, modality US, study date
    // 2024-06-25.
    assertEquals("ID P0001, US 2024-06-25", maker.resolveTemplateVariables("ID {{patient_id}}, {{modality}} {{study_date}}"));
    Map<String, String> vars = TemplateVariableResolver.getVariableDescriptions("BUS");
    assertTrue(vars.keySet().containsAll(java.util.List.of("patient_id", "hospital_name", "report_date")));
  }
}
