// Stand-in server part (see StubServer): annotations, reports, report templates, PACS edits and the
// patient-name translation, kept as the client sends them.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

class StubData {

  static JsonElement handle(StubServer s, String path, JsonObject in) {
    StubServer.State st = s.st;
    if (path.startsWith("/v1/template/")) return template(s, path.substring(13), in);
    StubServer.User u = s.auth(StubServer.str(in, "sessionId"));
    String uid = StubServer.str(in, "StudyInstanceUID");
    switch (path) {
      case "/v1/annotation/save-annotation": {
        String key = uid + "|" + StubServer.str(in, "worklist");
        JsonArray img = in.has("Image") ? in.getAsJsonArray("Image") : new JsonArray();
        if (img.isEmpty()) st.annotations.remove(key); else st.annotations.put(key, in.deepCopy());
        st.annotations.computeIfPresent(key, (k, v) -> { v.remove("sessionId"); return v; });
        return StubServer.obj("result", "true");
      }
      case "/v1/annotation/load-annotation": {
        JsonObject a = st.annotations.get(uid + "|" + StubServer.str(in, "worklist"));
        JsonObject o = new JsonObject();
        o.add("result", a != null ? a : new JsonArray());
        return o;
      }
      case "/v1/pacs/delete-image", "/v1/pacs/delete-study", "/v1/pacs/modify-study": {
        JsonObject rec = in.deepCopy();
        rec.remove("sessionId");
        rec.addProperty("action", path.substring(9));
        rec.addProperty("user", u.id);
        rec.addProperty("at", StubServer.now());
        st.pacs.add(rec);
        return StubServer.obj("result", "true");
      }
      case "/get": return new JsonArray(); // no legacy reports are kept by the stand-in
      case "/v1/report/delete-legacy-report": {
        JsonObject o = StubServer.obj("result", false);
        o.addProperty("detail", "no legacy report for " + uid);
        return o;
      }
      default:
    }
    // /v1/report/... and /v1/general-report/...
    String kind = path.startsWith("/v1/general-report/") ? "general" : "report";
    String op = path.substring(path.lastIndexOf('/') + 1);
    List<JsonObject> all = st.reports.computeIfAbsent(kind, k -> new ArrayList<>());
    switch (op) {
      case "save-report": {
        JsonObject r = new JsonObject();
        r.addProperty("_id", UUID.randomUUID().toString());
        r.addProperty("studyInstanceUID", StubServer.str(in, "studyInstanceUID"));
        r.addProperty("created", StubServer.now() + "." + String.format("%03d", System.currentTimeMillis() % 1000));
        r.addProperty("writer", u.id);
        r.add("report", in.get("report"));
        r.add("report_certification", in.get("report_certification"));
        all.add(r);
        JsonObject o = StubServer.obj("result", "true");
        o.addProperty("_id", r.get("_id").getAsString());
        o.addProperty("created", r.get("created").getAsString());
        return o;
      }
      case "load-reports", "load-lastreport", "load-meta-reports": {
        List<JsonObject> found = new ArrayList<>(all.stream().filter(r -> r.get("studyInstanceUID").getAsString().equals(uid)).toList());
        found.sort(Comparator.comparing((JsonObject r) -> r.get("created").getAsString()).reversed());
        if (op.equals("load-lastreport") && found.size() > 1) found = found.subList(0, 1);
        JsonArray a = new JsonArray();
        for (JsonObject r : found) {
          if (!op.equals("load-meta-reports")) { a.add(r); continue; }
          JsonObject m = new JsonObject();
          m.add("_id", r.get("_id"));
          m.add("created", r.get("created"));
          m.add("writer", r.get("writer"));
          a.add(m);
        }
        if (op.equals("load-meta-reports")) return a;
        JsonObject o = new JsonObject();
        o.add("result", a);
        return o;
      }
      case "delete-report": {
        String created = StubServer.str(in, "created");
        boolean had = all.removeIf(r -> r.get("studyInstanceUID").getAsString().equals(uid) && r.get("created").getAsString().equals(created));
        return StubServer.obj("result", had);
      }
      case "exist-report": {
        List<String> uids = Arrays.asList(uid.split(java.util.regex.Pattern.quote(StubServer.str(in, "ArraySpliter"))));
        List<String> ids = all.stream().filter(r -> uids.contains(r.get("studyInstanceUID").getAsString())).map(r -> r.get("_id").getAsString()).toList();
        return StubServer.obj("_id", String.join(",", ids));
      }
      default:
        throw new StubServer.Reply(404, StubServer.fail("no such endpoint: " + path).toString());
    }
  }

  /** Report profiles (templates): load the default of an institution and type, list, save (admin only). */
  private static JsonElement template(StubServer s, String op, JsonObject in) {
    String inst = StubServer.str(in, "institution_name"), type = StubServer.str(in, "type");
    if (op.equals("save")) {
      s.admin(StubServer.str(in, "sessionId"));
      JsonObject t = in.getAsJsonObject("template").deepCopy();
      String id = StubServer.str(t, "template_id");
      if (id == null || id.isBlank()) {
        id = "T-" + UUID.randomUUID();
        t.addProperty("template_id", id);
      }
      if (t.has("is_default") && t.get("is_default").getAsBoolean()) {
        for (JsonObject o : s.st.templates.values()) {
          if (same(o, "institution_name", StubServer.str(t, "institution_name")) && same(o, "type", StubServer.str(t, "type"))) o.addProperty("is_default", false);
        }
      }
      t.addProperty("updated", StubServer.now());
      s.st.templates.put(id, t);
      JsonObject o = StubServer.status("success");
      o.addProperty("template_id", id);
      return o;
    }
    s.auth(StubServer.str(in, "sessionId"));
    JsonArray a = new JsonArray();
    for (JsonObject t : s.st.templates.values()) {
      if ((inst == null || same(t, "institution_name", inst)) && (type == null || same(t, "type", type))) a.add(t);
    }
    if (op.equals("list")) {
      JsonObject o = new JsonObject();
      o.add("result", a);
      return o;
    }
    for (JsonElement t : a) {
      JsonObject o = t.getAsJsonObject();
      if (o.has("is_default") && o.get("is_default").getAsBoolean()) return o;
    }
    return new JsonObject(); // no default profile: blank name, the client falls back to its local files
  }

  private static boolean same(JsonObject o, String k, String v) { return v != null && v.equals(StubServer.str(o, k)); }

  // ---- /translate: romanised Korean name syllables -> Hangul (Revised Romanisation, common surname spellings) ----
  private static final String[] INI = {"g", "kk", "n", "d", "tt", "r", "m", "b", "pp", "s", "ss", "", "j", "jj", "ch", "k", "t", "p", "h"};
  private static final String[] MED = {"a", "ae", "ya", "yae", "eo", "e", "yeo", "ye", "o", "wa", "wae", "oe", "yo", "u", "wo", "we", "wi", "yu", "eu", "ui", "i"};
  private static final String[] FIN = {"", "k", "kk", "ks", "n", "nj", "nh", "t", "l", "lk", "lm", "lb", "ls", "lt", "lp", "lh", "m", "p", "ps", "t", "t", "ng", "t", "t", "k", "t", "p", "t"};
  private static final String[][] NAMES = {{"KIM", "김"}, {"LEE", "이"}, {"PARK", "박"}, {"CHOI", "최"}, {"JUNG", "정"},
      {"KANG", "강"}, {"CHO", "조"}, {"YOON", "윤"}, {"JANG", "장"}, {"LIM", "임"}, {"SHIN", "신"}, {"OH", "오"}, {"HAN", "한"},
      {"HYUN", "현"}, {"YOUNG", "영"}, {"SUNG", "성"}, {"JOO", "주"}, {"WOO", "우"}, {"YOO", "유"}, {"KYUNG", "경"}};

  static JsonElement translate(JsonObject in) {
    JsonArray data = new JsonArray();
    String sep = StubServer.str(in, "ArraySpliter");
    for (String syl : StubServer.str(in, "SyllableArray").split(java.util.regex.Pattern.quote(sep == null ? "," : sep))) {
      String ko = hangul(syl.trim());
      if (ko == null) continue;
      JsonObject o = new JsonObject();
      o.addProperty("english", syl.trim());
      o.addProperty("korean", ko);
      data.add(o);
    }
    JsonObject o = new JsonObject();
    o.add("data", data);
    return o;
  }

  static String hangul(String syl) {
    for (String[] n : NAMES) if (n[0].equalsIgnoreCase(syl)) return n[1];
    String s = syl.toLowerCase();
    for (int i = INI.length - 1; i >= 0; i--) {
      if (!s.startsWith(INI[i])) continue;
      for (int m = 0; m < MED.length; m++) {
        String rest = s.substring(INI[i].length());
        if (!rest.startsWith(MED[m])) continue;
        String tail = rest.substring(MED[m].length());
        for (int f = 0; f < FIN.length; f++) {
          if (FIN[f].equals(tail)) return String.valueOf((char) (0xAC00 + (i * 21 + m) * 28 + f));
        }
      }
    }
    return null;
  }
}
