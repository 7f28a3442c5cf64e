/*
 * Builds a multipart/form-data body by writing each part into an in-memory buffer under one random
 * boundary per builder. build appends the closing delimiter to a copy of that buffer, so it can be
 * called more than once. Callers must put getBoundary into the request's Content-Type header so it
 * matches the body.
 */
package elbelor.util.system;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * multipart/form-data 요청 본문 (RFC 7578)
 */
public class MultipartBodyBuilder {
  /**
   * A fixed prefix plus a UUID with its dashes removed, giving 32 hex characters that change for
   * every builder.
   */
  private final String boundary = "----mview" + UUID.randomUUID().toString().replace("-", "");
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();

  /** 텍스트 파트 추가. */
  public MultipartBodyBuilder addPart(String name, String value) {
    head("form-data; name=\"" + name + "\"", "text/plain; charset=UTF-8");
    body.writeBytes(value.getBytes(StandardCharsets.UTF_8));
    body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    return this;
  }

  /** 파일 파트 추가. */
  public MultipartBodyBuilder addPart(String name, byte[] data, String filename, String contentType) {
    head("form-data; name=\"" + name + "\"; filename=\"" + filename + "\"", contentType);
    body.writeBytes(data);
    body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    return this;
  }

  private void head(String disposition, String contentType) {
    // A null contentType leaves out the Content-Type line. The blank line that ends the part
    // headers is always written.
    String h = "--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\n"
        + (contentType != null ? "Content-Type: " + contentType + "\r\n" : "") + "\r\n";
    body.writeBytes(h.getBytes(StandardCharsets.UTF_8));
  }

  public String getBoundary() {
    return boundary;
  }

  /** 끝 경계를 붙인 본문. */
  public HttpRequest.BodyPublisher build() {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    all.writeBytes(body.toByteArray());
    all.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return HttpRequest.BodyPublishers.ofByteArray(all.toByteArray());
  }
}
