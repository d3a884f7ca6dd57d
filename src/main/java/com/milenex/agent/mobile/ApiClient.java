/*
 * Sends JSON POST requests and raw upload chunks to a fixed HTTPS backend and turns each reply
 * into its "data" object or an ApiException. The api and config methods differ only in the
 * endpoint name; both go through post, which adds "action" to a copy of the body, streams it, and
 * passes the connection to decode. decode enforces the status, size and envelope rules shared by
 * every call. ApiException carries a numeric code and whether the backend said the task was never
 * dispatched, and uncertain() marks codes where the request may still have taken effect.
 */
package com.milenex.agent.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
  static final String BASE = "https://api-backend.example";
  static final int CHUNK_SIZE = 4 * 1024 * 1024;

  /**
   * Only prepares the connection. Redirects are not followed, so a 3xx reaches decode as a
   * failure; the connect timeout is fixed at 20 s, and the read timeout is given by the caller in
   * milliseconds.
   */
  static HttpsURLConnection connect(String url, String method, int readTimeout) throws Exception {
    URL parsed = new URL(url);
    if (!"https".equalsIgnoreCase(parsed.getProtocol())) throw new Exception("仅支持安全 HTTPS 连接");
    HttpsURLConnection conn = (HttpsURLConnection) parsed.openConnection();
    conn.setRequestMethod(method);
    conn.setConnectTimeout(20000);
    conn.setReadTimeout(readTimeout);
    conn.setInstanceFollowRedirects(false);
    conn.setUseCaches(false);
    conn.setRequestProperty("Accept", "application/json");
    return conn;
  }

  static JSONObject api(String action, JSONObject body) throws Exception {
    return post("webApi", action, body);
  }

  static JSONObject config(String action, JSONObject body) throws Exception {
    return post("getConfig", action, body);
  }

  private static JSONObject post(String endpoint, String action, JSONObject body) throws Exception {
    // Copying through toString keeps the caller's body unchanged; an "action" key already in the
    // body is overwritten.
    JSONObject request = new JSONObject(body.toString());
    byte[] data = request.put("action", action).toString().getBytes(StandardCharsets.UTF_8);
    HttpsURLConnection conn = connect(BASE + "/" + endpoint, "POST", 120000);
    try {
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(data.length);
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream o = conn.getOutputStream()) { o.write(data); }
      return decode(conn);
    } catch (IOException e) {
      throw new ApiException(0, "网络连接中断或超时，请核对任务状态，不要重复提交");
    } finally { conn.disconnect(); }
  }

  static JSONObject uploadChunk(String token, String uploadId, int index, byte[] data, int size) throws Exception {
    // The action value is already percent-encoded, while token and uploadId are encoded here.
    HttpsURLConnection conn = connect(BASE + "/webApi?action=rh%2Fupload-chunk&token=" + enc(token) + "&uploadId=" + enc(uploadId) + "&index=" + index, "POST", 120000);
    try {
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(size);
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      // Only the first size bytes are sent, so a buffer larger than the final chunk can be reused.
      try (OutputStream o = conn.getOutputStream()) { o.write(data, 0, size); }
      return decode(conn);
    } catch (IOException e) { throw new ApiException(0, "素材上传中断，请检查网络后重新选择文件"); }
    finally { conn.disconnect(); }
  }

  private static String enc(String value) throws Exception {
    return URLEncoder.encode(value, "UTF-8");
  }

  // True when the backend states the task was never dispatched, at top level or in "data"
  static boolean explicitlyRejected(JSONObject data) {
    JSONObject nested = data.optJSONObject("data");
    // The identity comparison with Boolean constants matches only real JSON booleans; a string
    // "false" does not count.
    return data.opt("dispatched") == Boolean.FALSE || data.opt("quickRejected") == Boolean.TRUE
      || (nested != null && (nested.opt("dispatched") == Boolean.FALSE || nested.opt("quickRejected") == Boolean.TRUE));
  }

  /**
   * A 3xx maps to 503. A body over 12 MiB (12,582,912 bytes) or one that is not a JSON object also
   * maps to 503. A missing "code" defaults to the HTTP status when it is 400 or above and to 503
   * otherwise. So HTTP 200 {"code":0,"data":{}} returns data, HTTP 200 {"msg":"x"} throws 503 "x",
   * and HTTP 404 {"code":0} throws 404.
   */
  static JSONObject decode(HttpsURLConnection conn) throws Exception {
    int status = conn.getResponseCode();
    if (status >= 300 && status < 400) throw new ApiException(503, "后台连接异常，请稍后再试");
    try (InputStream input = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
      if (input == null) throw new ApiException(status < 400 ? 503 : status, "后台暂时没有响应");
      try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[16384]; int total = 0, read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          if (total > 12 * 1024 * 1024) throw new ApiException(503, "后台返回过大，请稍后再试");
          output.write(buffer, 0, read);
        }
        JSONObject json;
        try { json = new JSONObject(output.toString("UTF-8")); }
        catch (JSONException e) { throw new ApiException(503, "后台返回异常，请核对作品后重试"); }
        int code = json.optInt("code", status >= 400 ? status : 503);
        if (status >= 400 || code != 0) {
          String message = json.optString("msg", "后台暂不可用，请稍后再试");
          // Messages over 300 characters are replaced with a generic one.
          throw new ApiException(code != 0 ? code : status, message.length() > 300 ? "后台请求失败，请稍后再试" : message, explicitlyRejected(json));
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) throw new ApiException(503, "后台返回格式异常，请核对作品后重试");
        return data;
      }
    }
  }

  static final class ApiException extends Exception {
    final int code;
    final boolean quickRejected;
    ApiException(int code, String message) { this(code, message, false); }
    ApiException(int code, String message, boolean quickRejected) { super(message); this.code = code; this.quickRejected = quickRejected; }
    /**
     * Code 0 from network failures and the 503 assigned locally to malformed replies both count as
     * uncertain.
     */
    boolean uncertain() { return code == 408 || code == 409 || code >= 500 || code == 0; }
  }
}
