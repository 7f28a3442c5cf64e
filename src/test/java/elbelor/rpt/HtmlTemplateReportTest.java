/*
 * Renders the built BUS report tree to PDF through an HTML template. A default template is
 * round-tripped through JSON, and its HTML is replaced with a header section, {{...}} variables
 * and two data-fill slots. The variables come from a TemplateVariableResolver, and
 * HtmlReportRenderer fills the slots from the maker's report root. The PDF text must hold the
 * variables, a generated mass sentence, the edited sentence and the impression. A second test
 * checks injectDynamicData on a mix of slot styles.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Enums;

/** The BUS report rendered to PDF through an HTML template made in the editor. */
class HtmlTemplateReportTest {
  @TempDir
  Path dir;

  @Test
  void rendersReportThroughTemplate() throws Exception {
    RptTestEnv.fx();
    BaseReportData data = new BaseReportData();
    data.setImpression("Follow up in six months.");
    BusReportMaker maker = new BusReportMaker(data, RptTestEnv.study(), null, RptTestEnv.masses());
    RptTestEnv.onFx(() -> { maker.build(); return null; });
    // Changing mass2's sentence after build must reach the report root, which is what the renderer
    // reads.
    maker.UpdateAdditionalText("mass2", "Left lesion edited in the report window.");

    // toJson then fromJson checks that the template survives serialisation before it is used.
    HtmlReportTemplate t = HtmlReportTemplate.fromJson(HtmlReportTemplate.createDefault("Test Hospital", "BUS").toJson());
    // Each slot holds a placeholder "x" that the filled data must replace; both slots here end
    // with the closing "/data-fill" comment marker.
    t.setHtmlContent("<section class=\"tmpl-section\" data-section=\"header\"><p>{{hospital_name}}</p></section>"
        + "<h3>Patient {{patient_id}}</h3>"
        + "<div class=\"tmpl-dynamic\" data-fill=\"findings_content\">x<!-- /data-fill --></div>"
        + "<div class=\"tmpl-dynamic\" data-fill=\"conclusion_content\">x<!-- /data-fill --></div>");
    TemplateVariableResolver r = new TemplateVariableResolver();
    r.put("hospital_name", "Test Hospital");
    r.put("patient_id", "P0001");
    File pdf = dir.resolve("html.pdf").toFile();
    assertTrue(new HtmlReportRenderer().renderToPdf(t, maker.getReportRoot(), r, pdf.getPath(), Enums.DigitalCertification.uncertified));
    String text = RptTestEnv.pdfText(pdf);
    assertTrue(text.contains("Test Hospital") && text.contains("Patient P0001"), text);
    assertTrue(text.contains("oval mass at the 10 o'clock"), text);
    assertTrue(text.contains("Left lesion edited in the report window."), text);
    assertTrue(text.contains("Follow up in six months."), text);
  }

  /** A legacy slot before a new-marker slot leaves the template text between them in place. */
  @Test
  void mixedSlotsKeepTemplateText() {
    // The first slot has no closing marker and the second has one. The paragraph between them must
    // survive the injection.
    String html = new HtmlReportRenderer().injectDynamicData("<div data-fill=\"old_slot\">x</div><p>Keep me</p>"
        + "<div data-fill=\"conclusion_content\">x<!-- /data-fill --></div>", new RMItem(RMItem.Type.CONTAINER, "root"));
    assertTrue(html.contains("<p>Keep me</p>"), html);
  }
}
