/*
 * Holds one report template: HTML body, paper layout, two display flags and preset texts per
 * category, converted to and from pretty-printed Gson JSON under the snake_case keys set by
 * @SerializedName. The no-arg constructor stamps created and updated with the current local time;
 * Gson runs it too, so JSON lacking those keys gets the parse time. fromJson repairs null members
 * after parsing, and outside parsing only touchUpdated changes updated.
 */
package elbelor.rpt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTML report template made in the WYSIWYG editor: the HTML body with data-fill slots and
 * {{variables}}, the paper settings and the preset texts per category.
 */
public class HtmlReportTemplate {
  private static final Logger log = LoggerFactory.getLogger(HtmlReportTemplate.class);
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Local time to whole seconds with a literal T and no zone; fractions of a second are dropped.
   */
  private static final DateTimeFormatter DT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * No default: null until set or read from JSON, and left null by createDefault.
   */
  @SerializedName("template_id")
  private String templateId;
  @SerializedName("institution_name")
  private String institutionName;
  private String name;
  private String type;
  @SerializedName("is_default")
  private boolean isDefault;
  private String created;
  private String updated;
  @SerializedName("html_content")
  private String htmlContent = "";
  private PaperConfig paper = new PaperConfig();
  /**
   * No setter exists, so these two flags change only through JSON; a missing key keeps true.
   */
  @SerializedName("show_clinical_images")
  private boolean showClinicalImages = true;
  @SerializedName("show_breast_composition")
  private boolean showBreastComposition = true;
  /**
   * Category key to its preset list; a LinkedHashMap keeps categories in insertion order for
   * templates built in code.
   */
  private Map<String, List<PresetEntry>> presets = new LinkedHashMap<>();

  /**
   * Page layout for rendering; the margin setters take int, so margins set in code are whole
   * numbers, while JSON can carry fractions.
   */
  public static class PaperConfig {
    @SerializedName("paper_size")
    private String paperSize = "A4";
    @SerializedName("margin_top")
    private float marginTop = 25;
    @SerializedName("margin_bottom")
    private float marginBottom = 35;
    @SerializedName("margin_left")
    private float marginLeft = 30;
    @SerializedName("margin_right")
    private float marginRight = 30;
    @SerializedName("font_family")
    private String fontFamily = "NanumGothic";
    @SerializedName("font_size")
    private float fontSize = 11;
    @SerializedName("show_page_border")
    private boolean showPageBorder = false;

    public PaperConfig() {}

    public String getPaperSize() { return paperSize; }
    public void setPaperSize(String paperSize) { this.paperSize = paperSize; }
    public float getMarginTop() { return marginTop; }
    public void setMarginTop(int v) { marginTop = v; }
    public float getMarginBottom() { return marginBottom; }
    public void setMarginBottom(int v) { marginBottom = v; }
    public float getMarginLeft() { return marginLeft; }
    public void setMarginLeft(int v) { marginLeft = v; }
    public float getMarginRight() { return marginRight; }
    public void setMarginRight(int v) { marginRight = v; }
    public String getFontFamily() { return fontFamily; }
    public float getFontSize() { return fontSize; }
    public boolean isShowPageBorder() { return showPageBorder; }
    public void setShowPageBorder(boolean showPageBorder) { this.showPageBorder = showPageBorder; }
  }

  public static class PresetEntry {
    private String name;
    private String category;
    private String text;
    @SerializedName("is_default")
    private boolean isDefault;

    public PresetEntry(String name, String category, String text) {
      this.name = name;
      this.category = category;
      this.text = text;
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getText() { return text; }
    public boolean isDefault() { return isDefault; }
  }

  public HtmlReportTemplate() {
    created = LocalDateTime.now().format(DT_FORMAT);
    updated = created;
  }

  /**
   * templateId stays null; presets gets empty findings and conclusions lists, in that order.
   */
  public static HtmlReportTemplate createDefault(String institutionName, String type) {
    HtmlReportTemplate t = new HtmlReportTemplate();
    t.institutionName = institutionName;
    t.type = type;
    t.name = "Default";
    t.isDefault = true;
    t.presets.put("findings", new ArrayList<>());
    t.presets.put("conclusions", new ArrayList<>());
    return t;
  }

  /** Null for blank or unreadable JSON. */
  public static HtmlReportTemplate fromJson(String json) {
    if (json == null || json.isBlank()) return null;
    try {
      HtmlReportTemplate t = GSON.fromJson(json, HtmlReportTemplate.class);
      // Gson returns null for the literal JSON null, which falls through to the return below.
      if (t != null) {
        // Absent keys already keep the field initializers because Gson runs the no-arg
        // constructor; these checks cover keys present with an explicit null value.
        if (t.paper == null) t.paper = new PaperConfig();
        if (t.presets == null) t.presets = new LinkedHashMap<>();
        if (t.htmlContent == null) t.htmlContent = "";
      }
      return t;
    } catch (JsonParseException e) {
      log.warn("[Report] HtmlReportTemplate JSON 파싱 실패: {}", e.getMessage());
      return null;
    }
  }

  public String toJson() {
    // Null fields such as an unset templateId are omitted from the output, since this Gson does
    // not serialize nulls.
    return GSON.toJson(this);
  }

  /**
   * Setters do not call this, so callers must invoke it after an edit for updated to change.
   */
  public void touchUpdated() {
    updated = LocalDateTime.now().format(DT_FORMAT);
  }

  public String getTemplateId() { return templateId; }
  public void setTemplateId(String templateId) { this.templateId = templateId; }
  public String getInstitutionName() { return institutionName; }
  public void setInstitutionName(String institutionName) { this.institutionName = institutionName; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public boolean isDefault() { return isDefault; }
  public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
  public String getHtmlContent() { return htmlContent; }
  public void setHtmlContent(String htmlContent) { this.htmlContent = htmlContent; }
  public PaperConfig getPaper() { return paper; }
  public void setPaper(PaperConfig paper) { this.paper = paper; }
  public boolean isShowClinicalImages() { return showClinicalImages; }
  public boolean isShowBreastComposition() { return showBreastComposition; }
  public Map<String, List<PresetEntry>> getPresets() { return presets; }
  public void setPresets(Map<String, List<PresetEntry>> presets) { this.presets = presets; }
}
