// Stand-in for the login/report/config/statistics/OCR HTTP server the program talks to (the real one can't
// be had here). JDK HttpServer + Gson on loopback; state in memory, kept in a JSON file with --state.
// Only the endpoints the program calls (the OCR APIs come from OcrStubHandlers). Calls carrying a session need
// a live one issued at login: 401 "session is not activate" for an ended one; admin-only routes answer 403
// to other roles. Passwords are kept as the AES text the client sends (etc.AES128Util; key --aes-key, else
// env MVIEW_AES_IV_KEY, else "PLACEHOLDER_IV16", as Global picks it).
// Start: java stubserver.StubServer [--port N] [--user id:password[:role]]... [--banner "title|summary|detail"]
//   [--message "CATEGORY|ONCE|title|summary|detail"]... [--config key=value]... [--app-key K] [--state file]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import elbelor.etc.AES128Util;

public class StubServer {
  static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
  static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  static class User {
    String id, password, role, name, group, modified;
    int expiration;
    Map<String, String> certificate = new LinkedHashMap<>();
  }
  static class Session { String sessionId, id, created, clientInfo; }
  static class Msg { long id; String category, showMode, title, summary, detail, publishedAt; int version = 1; }

  /** Everything the server keeps; written whole to the state file after each change. */
  static class State {
    Map<String, User> users = new LinkedHashMap<>();
    Map<String, Session> sessions = new LinkedHashMap<>();
    Set<String> ended = new HashSet<>();
    List<JsonObject> logs = new ArrayList<>();
    List<Msg> messages = new ArrayList<>();
    Msg banner;
    long nextId = 1;
    Set<String> acks = new HashSet<>();
    List<JsonObject> events = new ArrayList<>();
    Map<String, JsonObject> serverConfig = new TreeMap<>();
    Map<String, Map<String, String>> userConfig = new HashMap<>();
    Map<String, JsonObject> annotations = new HashMap<>();
    Map<String, List<JsonObject>> reports = new HashMap<>();
    Map<String, JsonObject> templates = new LinkedHashMap<>();
    List<JsonObject> pacs = new ArrayList<>();
  }

  /** An HTTP answer other than 200, thrown from a handler. */
  static class Reply extends RuntimeException {
    final int code; final String body;
    Reply(int code, String body) { super(body, null, false, false); this.code = code; this.body = body; }
  }

  State st = new State();
  final AES128Util aes;
  final Path stateFile;
  String appKey = "YOUR_APP_KEY";
  private HttpServer http;

  public StubServer(String aesKey, Path stateFile) {
    this.aes = new AES128Util(aesKey != null ? aesKey : defaultAesKey());
    this.stateFile = stateFile;
    if (stateFile != null && Files.exists(stateFile)) {
      try { st = GSON.fromJson(Files.readString(stateFile), State.class); } catch (IOException e) { throw new IllegalStateException(e); }
    }
  }

  static String defaultAesKey() {
    String k = System.getenv("MVIEW_AES_IV_KEY");
    return k == null || k.isBlank() ? "PLACEHOLDER_IV16" : k;
  }

  public static void main(String[] args) throws Exception {
    int port = 0; Path state = null; String key = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
      if (args[i].equals("--state")) state = Path.of(args[i + 1]);
      if (args[i].equals("--aes-key")) key = args[i + 1];
    }
    StubServer s = new StubServer(key, state);
    for (int i = 0; i + 1 < args.length; i += 2) {
      String v = args[i + 1];
      switch (args[i]) {
        case "--user" -> { String[] u = v.split(":", 3); s.addUser(u[0], u[1], u.length > 2 ? u[2] : "doctor"); }
        case "--banner" -> { String[] m = (v + "||").split("\\|", -1); s.setBanner(m[0], m[1], m[2]); }
        case "--message" -> { String[] m = (v + "||||").split("\\|", -1); s.addMessage(m[0], m[1], m[2], m[3], m[4]); }
        case "--config" -> { int e = v.indexOf('='); s.setServerConfig(v.substring(0, e), v.substring(e + 1)); }
        case "--app-key" -> s.appKey = v;
        default -> { }
      }
    }
    s.start(port);
    System.out.println("StubServer listening on " + s.url());
  }

  public StubServer start(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
    http.createContext("/", this::handle);
    OcrStubHandlers.register(http);
    http.start();
    return this;
  }

  public void stop() { if (http != null) http.stop(0); }
  public int port() { return http.getAddress().getPort(); }
  public String url() { return "http://127.0.0.1:" + port(); }

  // ---- setup calls (command line and tests) ----
  public synchronized void addUser(String id, String plainPassword, String role) {
    User u = new User();
    u.id = id; u.password = aes.aesEncode(plainPassword); u.role = role; u.name = id; u.group = "";
    u.modified = now();
    st.users.put(id, u);
    save();
  }
  public synchronized long addMessage(String category, String showMode, String title, String summary, String detail) {
    Msg m = msg(category, showMode, title, summary, detail);
    st.messages.add(m);
    save();
    return m.id;
  }
  public synchronized long setBanner(String title, String summary, String detail) {
    st.banner = msg("COMPLIANCE", "EVERY_LOGIN", title, summary, detail);
    save();
    return st.banner.id;
  }
  public synchronized void setServerConfig(String key, String value) { putServerConfig(key, value, "stubserver"); save(); }
  /** Ends every session of a user, as an administrator would on the real server. */
  public synchronized int removeSessions(String userId) {
    int n = endSessions(userId);
    save();
    return n;
  }

  private int endSessions(String userId) {
    int n = st.sessions.size();
    st.sessions.values().removeIf(s -> s.id.equals(userId) && st.ended.add(s.sessionId));
    return n - st.sessions.size();
  }
  public synchronized List<JsonObject> logs() { return new ArrayList<>(st.logs); }
  public synchronized List<JsonObject> events() { return new ArrayList<>(st.events); }
  public synchronized Set<String> acks() { return new HashSet<>(st.acks); }

  private Msg msg(String category, String showMode, String title, String summary, String detail) {
    Msg m = new Msg();
    m.id = st.nextId++; m.category = category; m.showMode = showMode.isBlank() ? "ONCE" : showMode;
    m.title = title; m.summary = summary; m.detail = detail; m.publishedAt = now();
    return m;
  }

  // ---- HTTP plumbing ----
  private void handle(HttpExchange ex) throws IOException {
    Reply r;
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      byte[] raw = ex.getRequestBody().readAllBytes();
      String ctype = ex.getRequestHeaders().getFirst("Content-Type");
      synchronized (this) {
        JsonElement out = route(ex.getRequestMethod(), path, q, ex.getRequestHeaders(), raw, ctype);
        r = new Reply(200, out == null ? "" : GSON.toJson(out));
        if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) save();
      }
    } catch (Reply e) {
      r = e;
    } catch (Exception e) {
      r = new Reply(400, fail(e.toString()).toString());
    }
    byte[] b = r.body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.sendResponseHeaders(r.code, -1);
    } else {
      ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
      if (b.length > 0) ex.getResponseBody().write(b);
    }
    ex.close();
  }

  private JsonElement route(String method, String path, Map<String, String> q, Headers h, byte[] raw, String ctype) throws Exception {
    if (method.equals("HEAD")) return null;
    JsonObject in = raw.length == 0 || (ctype != null && ctype.startsWith("multipart/"))
        ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
    if (path.startsWith("/api/system-messages/") && path.endsWith("/acknowledge")) {
      return acknowledge(Long.parseLong(path.split("/")[3]), q.get("sessionId"));
    }
    switch (path) {
      case "/", "/info": return status("OK");
      case "/alive": return status("OK");
      case "/ready": throw new Reply(503, "{\"checks\":{\"mssql\":\"not ready: no SQL Server behind the stand-in\"}}");
      case "/v1/oauth/login", "/login": return login(in, path.equals("/login"));
      case "/v1/oauth/search-session": return searchSession(str(in, "id"));
      case "/v1/oauth/remove-session": {
        Session s = st.sessions.remove(str(in, "session"));
        if (s != null) st.ended.add(s.sessionId);
        return obj("result", s != null ? "removed" : "false");
      }
      case "/v1/oauth/change-password": {
        User u = auth(str(in, "session"));
        u.password = str(in, "password");
        u.modified = now();
        return obj("result", true);
      }
      case "/v1/oauth/get-user": {
        admin(str(in, "session"));
        JsonArray a = new JsonArray();
        for (User u : st.users.values()) a.add(GSON.toJsonTree(u));
        JsonObject o = obj("result", true);
        o.add("user", a);
        return o;
      }
      case "/v1/oauth/update-user": {
        admin(str(in, "session"));
        User u = GSON.fromJson(in.get("user"), User.class);
        User old = st.users.get(u.id);
        if (u.password == null || u.password.isBlank()) u.password = old != null ? old.password : null;
        if (u.password == null) throw new Reply(400, fail("password required").toString());
        if (u.certificate == null) u.certificate = new LinkedHashMap<>();
        if (old == null || !u.password.equals(old.password)) u.modified = now(); else u.modified = old.modified;
        st.users.put(u.id, u);
        return obj("result", true);
      }
      case "/v1/oauth/remove-user": {
        admin(str(in, "session"));
        boolean had = st.users.remove(str(in, "id")) != null;
        endSessions(str(in, "id"));
        return obj("result", had);
      }
      case "/v1/oauth/get-certificate-dn": {
        auth(str(in, "session"));
        User u = st.users.get(str(in, "id"));
        if (u == null) return obj("result", false);
        JsonObject list = new JsonObject();
        list.add(u.id, GSON.toJsonTree(u.certificate));
        JsonObject o = obj("result", true);
        o.add("list", list);
        return o;
      }
      case "/log": return addLog(in);
      case "/get_log": {
        admin(str(in, "sessionId"));
        JsonArray a = new JsonArray();
        st.logs.forEach(a::add);
        JsonObject o = status("OK");
        o.add("logs", a);
        return o;
      }
      case "/api/system-messages/active-messages": return activeMessages(q.get("sessionId"));
      case "/api/system-messages/compliance-banner": {
        JsonObject o = obj("success", true);
        o.add("data", st.banner == null ? null : GSON.toJsonTree(st.banner));
        return o;
      }
      case "/api/config/server", "/api/admin/config/server": return config(method, path, h, in);
      case "/api/config/user": {
        User u = auth(str(in, "sessionId"));
        Map<String, String> items = st.userConfig.computeIfAbsent(u.id, k -> new TreeMap<>());
        if (method.equals("PUT")) {
          items.clear();
          in.getAsJsonObject("items").entrySet().forEach(e -> items.put(e.getKey(), e.getValue().getAsString()));
          return obj("success", true);
        }
        JsonObject o = new JsonObject();
        o.add("items", GSON.toJsonTree(items));
        return o;
      }
      case "/v1/usage/events/batch": return StubStats.addEvents(this, in);
      case "/v1/usage/get_usage_stats": return StubStats.usageStats(this, in);
      case "/translate": return StubData.translate(in);
      default:
    }
    if (path.startsWith("/v1/usage/statistics/")) return StubStats.query(this, path.substring(21), q);
    if (path.startsWith("/v1/") || path.equals("/get")) return StubData.handle(this, path, in);
    throw new Reply(404, fail("no such endpoint: " + method + " " + path).toString());
  }

  // ---- login, sessions, audit log, messages, config ----
  private JsonElement login(JsonObject in, boolean legacy) {
    User u = st.users.get(str(in, "id"));
    if (u == null || !u.password.equals(str(in, "password"))) throw new Reply(401, fail("invalid id or password").toString());
    Session s = new Session();
    s.sessionId = "S-" + UUID.randomUUID();
    s.id = u.id; s.created = now(); s.clientInfo = str(in, "client_info");
    st.sessions.put(s.sessionId, s);
    JsonObject o = new JsonObject();
    o.addProperty("sessionId", s.sessionId);
    o.addProperty("role", u.role);
    o.addProperty("name", u.name);
    o.addProperty("group", u.group);
    o.add("certificate", GSON.toJsonTree(u.certificate));
    if (!legacy) {
      o.addProperty("expiration", u.expiration);
      o.addProperty("modified", u.modified);
    }
    return o;
  }

  private JsonElement searchSession(String id) {
    JsonArray a = new JsonArray();
    for (Session s : st.sessions.values()) {
      if (s.id.equals(id)) a.add(GSON.toJsonTree(s));
    }
    JsonObject o = new JsonObject();
    o.add("result", a);
    return o;
  }

  private JsonElement addLog(JsonObject in) {
    User u = auth(str(in, "sessionId"));
    JsonObject e = new JsonObject();
    e.addProperty("timestamp", now());
    e.addProperty("userID", u.id);
    for (String k : new String[] {"operation", "detail", "memo", "connectInfo"}) e.add(k, in.get(k));
    st.logs.add(e);
    return status("OK");
  }

  private JsonElement activeMessages(String sid) {
    User u = auth(sid);
    JsonArray a = new JsonArray();
    for (Msg m : st.messages) {
      if (!("ONCE".equalsIgnoreCase(m.showMode) && st.acks.contains(u.id + "#" + m.id))) a.add(GSON.toJsonTree(m));
    }
    JsonObject o = obj("success", true);
    o.add("data", a);
    return o;
  }

  private JsonElement acknowledge(long id, String sid) {
    User u = auth(sid);
    boolean known = (st.banner != null && st.banner.id == id) || st.messages.stream().anyMatch(m -> m.id == id);
    if (!known) throw new Reply(404, fail("no message " + id).toString());
    st.acks.add(u.id + "#" + id);
    return obj("success", true);
  }

  private JsonElement config(String method, String path, Headers h, JsonObject in) {
    if (path.equals("/api/config/server") && method.equals("GET")) {
      if (!appKey.equals(h.getFirst("X-App-Key"))) throw new Reply(401, fail("invalid app key").toString());
      JsonObject items = new JsonObject();
      st.serverConfig.forEach((k, v) -> items.add(k, v.get("value")));
      JsonObject o = new JsonObject();
      o.add("items", items);
      return o;
    }
    User u = admin(str(in, "sessionId"));
    if (method.equals("GET")) {
      JsonArray a = new JsonArray();
      st.serverConfig.values().forEach(a::add);
      return a;
    }
    if (method.equals("PUT")) putServerConfig(str(in, "key"), str(in, "value"), u.id);
    else if (method.equals("DELETE")) st.serverConfig.remove(str(in, "key"));
    return obj("success", true);
  }

  private void putServerConfig(String key, String value, String by) {
    JsonObject e = new JsonObject();
    e.addProperty("key", key);
    e.addProperty("value", value);
    e.addProperty("description", "");
    e.addProperty("updatedAt", now());
    e.addProperty("updatedBy", by);
    st.serverConfig.put(key, e);
  }

  /** The user of a live session; 401 "session is not activate" for an ended one, 401 for one never issued. */
  User auth(String sid) {
    Session s = sid == null ? null : st.sessions.get(sid);
    User u = s == null ? null : st.users.get(s.id);
    if (u == null) throw new Reply(401, fail(st.ended.contains(sid) ? "session is not activate" : "no session").toString());
    return u;
  }

  User admin(String sid) {
    User u = auth(sid);
    if (!"admin".equals(u.role)) throw new Reply(403, fail("admin only").toString());
    return u;
  }

  // ---- small helpers ----
  static String now() { return LocalDateTime.now().format(TS); }
  static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null; }
  static JsonObject status(String s) { return obj("status", s); }
  static JsonObject fail(String detail) { JsonObject o = status("FAIL"); o.addProperty("detail", detail); return o; }
  static JsonObject obj(String k, Object v) {
    JsonObject o = new JsonObject();
    o.add(k, GSON.toJsonTree(v));
    return o;
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String p : raw.split("&")) {
      int e = p.indexOf('=');
      if (e > 0) q.put(URLDecoder.decode(p.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private void save() {
    if (stateFile == null) return;
    try { Files.writeString(stateFile, GSON.toJson(st)); } catch (IOException e) { throw new IllegalStateException(e); }
  }
}
