/*
 * Drives the WYSIWYG template editor window against a template manager whose files live under a
 * temporary user.dir. The first test types content and a variable through the page's script,
 * saves, lists, checks the file name and deletes. The second saves a template first and checks
 * that the editor shows its paper margins and border on opening. Editor loading and saving run
 * asynchronously, so each step polls before asserting.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.ctr.PopWysiwygEditorController;
import elbelor.fx.MyFxSceneController;

/** A template made in the editor (variable inserted at the cursor, saved) is listed, then deleted. */
class TemplateEditorTest {
  /**
   * Stands in for user.dir so templates are written under report_templates in this directory.
   */
  @TempDir
  Path dir;

  @Test
  void editorMakesTemplate() throws Exception {
    // The toolkit is started and Config obtained before user.dir moves, and user.dir is restored
    // in finally.
    RptTestEnv.fx();
    Config.getInstance();
    String oldDir = System.getProperty("user.dir");
    System.setProperty("user.dir", dir.toString());
    try {
      // The manager gets an empty string and null; with these it stores templates locally.
      ReportTemplateManager mgr = new ReportTemplateManager("", null);
      PopWysiwygEditorController ctr = openEditor(mgr);
      Parent root = ctr.getRoot();
      WebView web = (WebView) root.lookup("#fxWebView");
      // Polls every 100 ms, at most 100 times, until the page script defines
      // insertHtmlAtCursorB64, which shows the editor page has loaded.
      for (int i = 0; i < 100 && !"function".equals(RptTestEnv.onFx(() -> web.getEngine().executeScript("typeof insertHtmlAtCursorB64"))); i++) {
        Thread.sleep(100);
      }
      // A fixed extra pause after the function appears, before content is set.
      Thread.sleep(500);
      RptTestEnv.onFx(() -> {
        // The HTML goes in as Base64 of its UTF-8 bytes and is decoded with atob in the page, so
        // quotes or markup never break the script string.
        web.getEngine().executeScript("setContent(atob('" + java.util.Base64.getEncoder().encodeToString(
            "<p>환자 Patient: </p>".getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "'))");
        MenuButton vars = (MenuButton) root.lookup("#fxMbtnVariable");
        // Firing the {{patient_id}} item inserts the variable at the cursor, and the saved HTML
        // marks it with data-var="patient_id".
        vars.getItems().stream().filter(m -> m.getText().contains("{{patient_id}}")).findFirst().orElseThrow().fire();
        ((TextField) root.lookup("#fxTfTemplateName")).setText("Breast A");
        ((Button) root.lookup("#fxBtnSave")).fire();
        return null;
      });
      List<HtmlReportTemplate> list = List.of();
      // The save completes asynchronously, so the list is polled for up to about 10 s.
      for (int i = 0; i < 100 && list.isEmpty(); i++) {
        Thread.sleep(100);
        list = mgr.listHtml("Test Hospital", "BUS");
      }
      assertEquals(1, list.size());
      HtmlReportTemplate t = list.get(0);
      assertEquals("Breast A", t.getName());
      assertTrue(t.getHtmlContent().contains("환자 Patient") && t.getHtmlContent().contains("data-var=\"patient_id\""), t.getHtmlContent());
      // stored beside the report profiles as <institution>_<type>_html_<name>.json
      assertTrue(dir.resolve("report_templates").toFile().list()[0].matches("Test.Hospital_BUS_html_Breast.A\\.json"));
      // Deletion is by the template id, and the list is empty afterwards.
      assertTrue(mgr.deleteHtml(t.getTemplateId()));
      assertTrue(mgr.listHtml("Test Hospital", "BUS").isEmpty());
    } finally {
      System.setProperty("user.dir", oldDir);
    }
  }

  @Test
  void loadedTemplateShowsItsStoredMarginsAndBorder() throws Exception {
    RptTestEnv.fx();
    Config.getInstance();
    String oldDir = System.getProperty("user.dir");
    System.setProperty("user.dir", dir.toString());
    try {
      ReportTemplateManager mgr = new ReportTemplateManager("", null);
      // Margins 10, 12, 14 and 16 with the page border on are saved before the editor opens, so
      // the editor has a stored template to load.
      HtmlReportTemplate t = HtmlReportTemplate.createDefault("Test Hospital", "BUS");
      t.setName("Narrow");
      t.getPaper().setMarginTop(10);
      t.getPaper().setMarginBottom(12);
      t.getPaper().setMarginLeft(14);
      t.getPaper().setMarginRight(16);
      t.getPaper().setShowPageBorder(true);
      assertNotNull(mgr.saveHtml(t));
      PopWysiwygEditorController ctr = openEditor(mgr);
      Parent root = ctr.getRoot();
      TextField name = (TextField) root.lookup("#fxTfTemplateName");
      // The name field reading "Narrow" shows the template has loaded, and only then are the
      // spinners compared.
      for (int i = 0; i < 100 && !"Narrow".equals(RptTestEnv.onFx(name::getText)); i++) {
        Thread.sleep(100);
      }
      assertEquals(List.of(10, 12, 14, 16, true), RptTestEnv.onFx(() -> List.of(
          ((Spinner<?>) root.lookup("#fxSpnMarginTop")).getValue(), ((Spinner<?>) root.lookup("#fxSpnMarginBottom")).getValue(),
          ((Spinner<?>) root.lookup("#fxSpnMarginLeft")).getValue(), ((Spinner<?>) root.lookup("#fxSpnMarginRight")).getValue(),
          ((CheckBox) root.lookup("#fxChkPageBorder")).isSelected())));
    } finally {
      System.setProperty("user.dir", oldDir);
    }
  }

  /**
   * The manager, institution and report type are all set before the stage is shown; the editor
   * lists templates for "Test Hospital" and "BUS".
   */
  private PopWysiwygEditorController openEditor(ReportTemplateManager mgr) throws Exception {
    return RptTestEnv.onFx(() -> {
      Stage stg = new Stage();
      PopWysiwygEditorController c = (PopWysiwygEditorController) MyFxSceneController.create(
          getClass().getResource("/vw/PopWysiwygEditor.fxml"), stg, 1100, 700, null, false);
      c.setTemplateManager(mgr);
      c.setInstitutionName("Test Hospital");
      c.setReportType("BUS");
      stg.show();
      return c;
    });
  }
}
