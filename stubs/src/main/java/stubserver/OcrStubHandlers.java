// Stand-in for the Selvas OCR API (AI server: /ocr/batchedSelvyocr, /v1/common/ocr/ocr-batch) and the
// PaddleOCR API (/ocr). Each posted base64 image is read with Debian's tesseract CLI (tesseract-ocr + -eng).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

public final class OcrStubHandlers {

  private OcrStubHandlers() {
  }

  /** Adds the three OCR endpoints to the server. */
  public static void register(HttpServer server) {
    server.createContext("/ocr/batchedSelvyocr", ex -> handle(ex, req -> {
      JsonArray result = new JsonArray();
      ocrAll(req.getAsJsonArray("imgData").asList().stream().map(JsonElement::getAsString).toList()).forEach(result::add);
      JsonObject rsp = new JsonObject();
      rsp.add("result", result);
      return rsp;
    }));
    server.createContext("/v1/common/ocr/ocr-batch", ex -> handle(ex, req -> {
      JsonArray results = new JsonArray();
      List<JsonObject> items = req.getAsJsonArray("image_list").asList().stream().map(JsonElement::getAsJsonObject).toList();
      List<String> texts = ocrAll(items.stream().map(i -> i.get("image_data").getAsString()).toList());
      for (int n = 0; n < items.size(); n++) {
        JsonObject item = items.get(n);
        JsonObject txt = new JsonObject();
        txt.addProperty("txt", texts.get(n));
        JsonObject one = new JsonObject();
        one.addProperty("ocr_index", 0);
        one.add("result", txt);
        JsonArray inner = new JsonArray();
        inner.add(one);
        JsonObject entry = new JsonObject();
        entry.addProperty("index", item.get("index").getAsInt());
        entry.add("results", inner);
        results.add(entry);
      }
      JsonObject rsp = new JsonObject();
      rsp.add("results", results);
      return rsp;
    }));
    server.createContext("/ocr", ex -> handle(ex, req -> {
      JsonObject rsp = new JsonObject();
      rsp.addProperty("raw_text", ocr(req.get("image_base64").getAsString()));
      return rsp;
    }));
  }

  private static void handle(HttpExchange ex, Function<JsonObject, JsonObject> body) throws IOException {
    try (ex) {
      if (!"POST".equals(ex.getRequestMethod())) {
        ex.sendResponseHeaders(405, -1);
        return;
      }
      byte[] out;
      int code = 200;
      try {
        JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        out = body.apply(req).toString().getBytes(StandardCharsets.UTF_8);
      } catch (RuntimeException e) {
        code = 400;
        out = ("{\"detail\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
      }
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(code, out.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(out);
      }
    }
  }

  /** The images of one batch are read at once (the client's read timeout covers the whole batch). */
  private static List<String> ocrAll(List<String> base64s) {
    return base64s.parallelStream().map(OcrStubHandlers::ocr).toList();
  }

  /** One line of text from an encoded image (PNG/JPEG, base64), read by the tesseract CLI. */
  static String ocr(String base64) {
    Path img = null;
    try {
      img = Files.createTempFile("ocrstub", ".img");
      Files.write(img, Base64.getDecoder().decode(base64));
      ProcessBuilder pb = new ProcessBuilder("tesseract", img.toString(), "stdout", "--psm", "7")
          .redirectError(ProcessBuilder.Redirect.DISCARD);
      // OpenMP threads only slow one small image down, badly so on a busy machine
      pb.environment().put("OMP_THREAD_LIMIT", "1");
      Process p = pb.start();
      String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      p.waitFor();
      return text.strip();
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException(e);
    } finally {
      if (img != null) {
        img.toFile().delete();
      }
    }
  }
}
