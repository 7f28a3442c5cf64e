// Stand-in server part (see StubServer): usage events (batch upload) and the statistics computed from them.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

class StubStats {

  /** POST /v1/usage/events/batch: keeps every event that names its user, session, type and time. */
  static JsonElement addEvents(StubServer s, JsonObject in) {
    int n = 0;
    for (JsonElement e : in.getAsJsonArray("events")) {
      JsonObject ev = e.getAsJsonObject();
      if (StubServer.str(ev, "userId") == null || StubServer.str(ev, "sessionId") == null
          || StubServer.str(ev, "eventType") == null || StubServer.str(ev, "timestamp") == null) continue;
      LocalDateTime.parse(StubServer.str(ev, "timestamp"));
      s.st.events.add(ev);
      n++;
    }
    JsonObject o = StubServer.obj("success", true);
    o.addProperty("insertedCount", n);
    return o;
  }

  private static LocalDateTime ts(JsonObject e) { return LocalDateTime.parse(StubServer.str(e, "timestamp")); }
  private static String meta(JsonObject e, String k) {
    JsonObject m = e.getAsJsonObject("metadata");
    return m == null ? null : StubServer.str(m, k);
  }

  private static List<JsonObject> select(StubServer s, String start, String end, String module) {
    LocalDate a = LocalDate.parse(start), b = LocalDate.parse(end);
    return s.st.events.stream().filter(e -> {
      LocalDate d = ts(e).toLocalDate();
      return !d.isBefore(a) && !d.isAfter(b) && (module == null || module.equals(StubServer.str(e, "module")));
    }).toList();
  }

  private static double avgSessionSeconds(List<JsonObject> evs) {
    Map<String, List<LocalDateTime>> bySession = new HashMap<>();
    for (JsonObject e : evs) bySession.computeIfAbsent(StubServer.str(e, "sessionId"), k -> new ArrayList<>()).add(ts(e));
    return bySession.values().stream().mapToLong(l -> ChronoUnit.SECONDS.between(
        l.stream().min(Comparator.naturalOrder()).get(), l.stream().max(Comparator.naturalOrder()).get())).average().orElse(0);
  }

  private static long distinct(List<JsonObject> evs, String k) { return evs.stream().map(e -> StubServer.str(e, k)).distinct().count(); }

  private static JsonArray counts(List<JsonObject> evs, Function<JsonObject, String> key, String name) {
    Map<String, Long> c = evs.stream().filter(e -> key.apply(e) != null).collect(Collectors.groupingBy(key, Collectors.counting()));
    JsonArray a = new JsonArray();
    c.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).forEach(en -> {
      JsonObject o = StubServer.obj(name, en.getKey());
      o.addProperty("count", en.getValue());
      a.add(o);
    });
    return a;
  }

  private static double pct(long part, long whole) { return whole == 0 ? 0 : 100.0 * part / whole; }

  /** GET /v1/usage/statistics/{kind}?start_date&end_date[&module]. */
  static JsonElement query(StubServer s, String kind, Map<String, String> q) {
    List<JsonObject> evs = select(s, q.get("start_date"), q.get("end_date"), q.get("module"));
    JsonObject o = new JsonObject();
    switch (kind) {
      case "daily" -> {
        JsonArray data = new JsonArray();
        new TreeMap<>(evs.stream().collect(Collectors.groupingBy(e -> ts(e).toLocalDate().toString()))).forEach((day, l) -> {
          JsonObject d = StubServer.obj("date", day);
          d.addProperty("activeUsers", distinct(l, "userId"));
          d.addProperty("totalSessions", distinct(l, "sessionId"));
          d.addProperty("totalEvents", l.size());
          d.addProperty("averageSessionDuration", avgSessionSeconds(l));
          JsonObject tc = new JsonObject();
          l.stream().collect(Collectors.groupingBy(e -> StubServer.str(e, "eventType"), Collectors.counting())).forEach(tc::addProperty);
          d.add("eventTypeCounts", tc);
          data.add(d);
        });
        o.add("data", data);
      }
      case "feature-usage" -> o.add("features", counts(evs, e -> StubServer.str(e, "eventName"), "eventName"));
      case "summary" -> {
        long users = distinct(evs, "userId");
        o.addProperty("totalUsers", s.st.users.size());
        o.addProperty("totalSessions", distinct(evs, "sessionId"));
        o.addProperty("totalEvents", evs.size());
        o.addProperty("activeUsers", users);
        o.addProperty("avgEventsPerUser", users == 0 ? 0 : (double) evs.size() / users);
        o.addProperty("avgSessionDuration", avgSessionSeconds(evs));
        JsonArray top = counts(evs, e -> StubServer.str(e, "eventName"), "eventName");
        while (top.size() > 10) top.remove(10);
        o.add("topEvents", top);
        o.add("eventsByCategory", counts(evs, e -> StubServer.str(e, "eventType"), "category"));
      }
      case "hourly-usage" -> {
        JsonArray dist = new JsonArray();
        int peak = 0; long peakN = 0;
        for (int h = 0; h < 24; h++) {
          final int hour = h;
          List<JsonObject> l = evs.stream().filter(e -> ts(e).getHour() == hour).toList();
          JsonObject d = StubServer.obj("hour", h);
          d.addProperty("eventCount", l.size());
          d.addProperty("userCount", distinct(l, "userId"));
          dist.add(d);
          if (l.size() > peakN) { peak = h; peakN = l.size(); }
        }
        o.addProperty("peakHour", peak);
        o.addProperty("peakHourEvents", peakN);
        o.add("hourlyDistribution", dist);
      }
      case "crash-rate" -> {
        List<JsonObject> errs = evs.stream().filter(e -> "ERROR_EVENT".equals(StubServer.str(e, "eventType"))).toList();
        Set<String> crashed = new HashSet<>();
        errs.stream().filter(e -> "uncaught_exception".equals(StubServer.str(e, "eventName"))).forEach(e -> crashed.add(StubServer.str(e, "sessionId")));
        long sessions = distinct(evs, "sessionId");
        o.addProperty("totalSessions", sessions);
        o.addProperty("crashedSessions", crashed.size());
        o.addProperty("crashRate", pct(crashed.size(), sessions));
        o.addProperty("totalErrors", errs.size());
        o.addProperty("errorRate", pct(errs.size(), evs.size()));
        o.add("errorsByType", counts(errs, e -> meta(e, "error_type"), "errorType"));
        o.add("topErrors", counts(errs, e -> meta(e, "error_message"), "errorMessage"));
      }
      case "report-completion-rate" -> {
        JsonArray byModule = new JsonArray();
        long opened = 0, saved = 0;
        for (Map.Entry<String, List<JsonObject>> en : evs.stream().collect(Collectors.groupingBy(e -> StubServer.str(e, "module"), TreeMap::new, Collectors.toList())).entrySet()) {
          long op = en.getValue().stream().filter(e -> "plugin_opened".equals(StubServer.str(e, "eventName"))).count();
          long sv = en.getValue().stream().filter(e -> "report_saved".equals(StubServer.str(e, "eventName"))).count();
          if (op == 0 && sv == 0) continue;
          JsonObject m = StubServer.obj("module", en.getKey());
          m.addProperty("opened", op);
          m.addProperty("saved", sv);
          m.addProperty("completionRate", pct(sv, op));
          byModule.add(m);
          opened += op; saved += sv;
        }
        o.addProperty("pluginOpened", opened);
        o.addProperty("reportsSaved", saved);
        o.addProperty("completionRate", pct(saved, opened));
        o.addProperty("avgTimeToReport", avgOpenToSave(evs));
        o.add("reportsByModule", byModule);
      }
      default -> throw new StubServer.Reply(404, StubServer.fail("no statistics " + kind).toString());
    }
    return o;
  }

  /** Mean seconds from a session's first plugin_opened to its first report_saved after it. */
  private static double avgOpenToSave(List<JsonObject> evs) {
    Map<String, List<JsonObject>> bySession = evs.stream().collect(Collectors.groupingBy(e -> StubServer.str(e, "sessionId")));
    List<Long> spans = new ArrayList<>();
    for (List<JsonObject> l : bySession.values()) {
      LocalDateTime open = l.stream().filter(e -> "plugin_opened".equals(StubServer.str(e, "eventName"))).map(StubStats::ts).min(Comparator.naturalOrder()).orElse(null);
      if (open == null) continue;
      l.stream().filter(e -> "report_saved".equals(StubServer.str(e, "eventName"))).map(StubStats::ts)
          .filter(t -> !t.isBefore(open)).min(Comparator.naturalOrder()).ifPresent(t -> spans.add(ChronoUnit.SECONDS.between(open, t)));
    }
    return spans.stream().mapToLong(Long::longValue).average().orElse(0);
  }

  /** POST /v1/usage/get_usage_stats: performance_metrics (duration_ms of one metric) or user_activities. */
  static JsonElement usageStats(StubServer s, JsonObject in) {
    List<JsonObject> evs = select(s, StubServer.str(in, "start_date"), StubServer.str(in, "end_date"), StubServer.str(in, "module"));
    JsonObject o = StubServer.status("OK");
    if ("user_activities".equals(StubServer.str(in, "type"))) {
      JsonArray a = new JsonArray();
      evs.stream().filter(e -> StubServer.str(in, "userId").equals(StubServer.str(e, "userId"))).forEach(e -> {
        JsonObject act = e.deepCopy();
        act.remove("sessionId");
        act.remove("userId");
        act.remove("version");
        a.add(act);
      });
      o.add("activities", a);
      return o;
    }
    List<Double> v = evs.stream().filter(e -> "PERFORMANCE_METRIC".equals(StubServer.str(e, "eventType"))
        && StubServer.str(in, "metric_name").equals(StubServer.str(e, "eventName")) && meta(e, "duration_ms") != null)
        .map(e -> Double.parseDouble(meta(e, "duration_ms"))).sorted().toList();
    JsonObject m = new JsonObject();
    m.addProperty("count", v.size());
    m.addProperty("avg", v.stream().mapToDouble(Double::doubleValue).average().orElse(0));
    m.addProperty("p50", v.isEmpty() ? 0 : v.get((int) Math.ceil(0.50 * v.size()) - 1));
    m.addProperty("p95", v.isEmpty() ? 0 : v.get((int) Math.ceil(0.95 * v.size()) - 1));
    m.addProperty("min", v.isEmpty() ? 0 : v.getFirst());
    m.addProperty("max", v.isEmpty() ? 0 : v.getLast());
    o.add("metrics", m);
    return o;
  }
}
