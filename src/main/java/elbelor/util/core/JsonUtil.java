package elbelor.util.core;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Gson helpers shared by the REST clients. */
public final class JsonUtil {
  private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

  private JsonUtil() {}

  /** Compact Gson (no pretty printing, no HTML escaping). */
  public static Gson createGson() {
    return new GsonBuilder().disableHtmlEscaping().create();
  }

  /** Parses text; null for null, blank or unparsable text. */
  public static JsonElement str2json_element(String s) {
    if (s == null || s.isBlank()) return null;
    try {
      return JsonParser.parseString(s);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** An object as is, an array wrapped as {"result": array}; null otherwise. */
  public static JsonObject jse2json_array_or_object(JsonElement e) {
    if (e == null) return null;
    if (e.isJsonObject()) return e.getAsJsonObject();
    if (e.isJsonArray()) {
      JsonObject jo = new JsonObject();
      jo.add("result", e);
      return jo;
    }
    return null;
  }

  /** Parses a JSON object; null if the text is not one. */
  public static JsonObject str2jsonobject(String s) {
    JsonElement e = str2json_element(s);
    return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
  }

  /** A server date (ISO-8601 with or without offset) as local "yyyy-MM-dd HH:mm"; other text unchanged. */
  public static String jsondatestr2str(String s) {
    if (s == null) return null;
    try {
      return OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).format(DISPLAY);
    } catch (RuntimeException e) {
      try {
        return LocalDateTime.parse(s).format(DISPLAY);
      } catch (RuntimeException e2) {
        return s;
      }
    }
  }
}
