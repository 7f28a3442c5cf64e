/*
 * Fills {{key}} placeholders from values stored with put, either as plain text or HTML-escaped, in
 * one regex pass; the static helpers list the keys the editor offers per report type and build a
 * preview resolver with sample values.
 */
package elbelor.rpt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves {{key}} placeholders of report templates. Unknown keys are left as they are.
 */
public class TemplateVariableResolver {

  /**
   * Whitespace inside the braces is allowed and keys are letters, digits or underscores: "{{
   * patient_id }}" captures patient_id, while "{{patient-id}}" never matches and stays as text.
   */
  private static final Pattern VAR_PATTERN = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_]+)\\s*\\}\\}");

  private final Map<String, String> values = new HashMap<>();

  public static boolean containsVariables(String text) {
    return text != null && VAR_PATTERN.matcher(text).find();
  }

  public void put(String key, String value) {
    // Null is stored as an empty string, so a key put with null removes its placeholder instead of
    // leaving it.
    values.put(key, value != null ? value : "");
  }

  public String resolve(String text) {
    return replace(text, false);
  }

  /** Same as resolve, with the values HTML-escaped. */
  public String resolveForHtml(String html) {
    return replace(html, true);
  }

  private String replace(String text, boolean escape) {
    if (text == null) return null;
    Matcher m = VAR_PATTERN.matcher(text);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String v = values.get(m.group(1));
      // An unknown key keeps the whole matched text, inner spaces included.
      String rep = v == null ? m.group() : (escape ? escapeHtml(v) : v);
      // Without quoting, a $ or backslash in a value would be read as a group reference by
      // appendReplacement.
      m.appendReplacement(sb, Matcher.quoteReplacement(rep));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String escapeHtml(String s) {
    // & is replaced first so entities made by later steps are not escaped again: "<" becomes
    // "&lt;", not "&amp;lt;".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Variables offered by the editor for a report type: key → description. */
  public static Map<String, String> getVariableDescriptions(String reportType) {
    Map<String, String> m = new LinkedHashMap<>();
    m.put("hospital_name", "Hospital name");
    m.put("patient_id", "Patient ID");
    m.put("patient_name", "Patient name");
    m.put("patient_gender", "Patient gender");
    m.put("patient_age", "Patient age");
    m.put("study_date", "Study date");
    m.put("modality", "Modality");
    m.put("accession_number", "Accession number");
    m.put("referring_physician", "Referring physician");
    m.put("report_date", "Report date");
    m.put("writer", "Report writer");
    // body_part is added last, only for these two types, compared without case.
    if ("BUS".equalsIgnoreCase(reportType) || "ABUS3D".equalsIgnoreCase(reportType)) {
      m.put("body_part", "Body part");
    }
    return m;
  }

  /** A resolver filled with sample values for the editor preview. */
  public static TemplateVariableResolver createSampleResolver(String reportType) {
    TemplateVariableResolver r = new TemplateVariableResolver();
    r.put("hospital_name", "Sample Hospital");
    r.put("patient_id", "P0000001");
    r.put("patient_name", "HONG GILDONG");
    r.put("patient_gender", "F");
    r.put("patient_age", "45");
    r.put("study_date", "2024-06-25");
    r.put("modality", "ABUS3D".equalsIgnoreCase(reportType) ? "ABUS" : "US");
    r.put("accession_number", "A0000001");
    r.put("referring_physician", "Dr. Kim");
    r.put("report_date", "2024-06-25");
    r.put("writer", "Dr. Lee");
    r.put("body_part", "BREAST");
    return r;
  }
}
