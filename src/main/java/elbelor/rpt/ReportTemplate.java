/*
 * Parses a JsonObject into this ReportProfile subclass and runs ensureDefaults on the result.
 */
package elbelor.rpt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * ReportProfile's older name, used by ReportTemplateManager: the same members.
 */
public class ReportTemplate extends ReportProfile {
  private static final Gson GSON = new GsonBuilder().serializeNulls().create();

  public static ReportTemplate fromJsonObject(JsonObject jsonObj) {
    if (jsonObj == null) return null;
    try {
      ReportTemplate t = GSON.fromJson(jsonObj, ReportTemplate.class);
      if (t != null) t.ensureDefaults();
      return t;
    } catch (JsonParseException e) {
      // Content that does not bind to the fields yields null, as does a null object.
      return null;
    }
  }
}
