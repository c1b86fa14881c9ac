// Stand-in for the Polarion web-service client and server (not the real client): the server state.
// One JSON file per server (host_port.json) in the folder named by the system property
// polarion.standin.dir (default stubs-data/polarion); re-read on each call, written after each change.
// Attachment contents are served over HTTP on localhost. See stubs/polarion/README.md.
package com.polarion.alm.ws.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Function;

public final class StandIn {
  public static final ObjectMapper JSON = new ObjectMapper();
  static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  private static HttpServer http;

  private StandIn() {}

  static Path file(String key) {
    return Paths.get(System.getProperty("polarion.standin.dir", "stubs-data/polarion"), key + ".json");
  }

  /** The file's text, or null when there is none. */
  public static synchronized String raw(String key) {
    try {
      Path p = file(key);
      return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : null;
    } catch (IOException e) { throw new RuntimeException(e); }
  }

  /** Puts the file back as it was (text, or none when null). */
  public static synchronized void restore(String key, String text) {
    try {
      Path p = file(key);
      if (text == null) Files.deleteIfExists(p);
      else Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) { throw new RuntimeException(e); }
  }

  /** Runs fn on the current state and saves the state when fn changed it. */
  public static synchronized <T> T with(String key, Function<ObjectNode, T> fn) {
    try {
      String text = raw(key);
      ObjectNode st = text == null || text.trim().isEmpty() ? JSON.createObjectNode() : (ObjectNode) JSON.readTree(text);
      ObjectNode before = st.deepCopy();
      T r = fn.apply(st);
      if (!st.equals(before)) {
        Path p = file(key);
        if (p.toAbsolutePath().getParent() != null) Files.createDirectories(p.toAbsolutePath().getParent());
        Files.write(p, JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(st));
      }
      return r;
    } catch (IOException e) { throw new RuntimeException(e); }
  }

  public static ArrayNode arr(ObjectNode o, String f) {
    return o.get(f) instanceof ArrayNode ? (ArrayNode) o.get(f) : o.putArray(f);
  }

  public static ObjectNode obj(ObjectNode o, String f) {
    return o.get(f) instanceof ObjectNode ? (ObjectNode) o.get(f) : o.putObject(f);
  }

  /** The element of array a whose field f has text v, or null. */
  public static ObjectNode find(JsonNode a, String f, String v) {
    if (a != null) for (JsonNode n : a) if (n.isObject() && v != null && v.equals(n.path(f).asText(null))) return (ObjectNode) n;
    return null;
  }

  public static String txt(JsonNode o, String f) {
    JsonNode n = o.get(f);
    return n == null || n.isNull() ? null : n.asText();
  }

  public static String now() { return TIME.format(Instant.now()); }

  public static String time(Calendar c) { return TIME.format(c.toInstant()); }

  public static String date(Date d) { return LocalDate.from(d.toInstant().atZone(ZoneOffset.UTC)).toString(); }

  /** Millis of a stored time: "2024-01-31T12:00:00.000Z" or a plain date "2024-01-31" (UTC). */
  public static long millis(String s) {
    return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() : Instant.parse(s).toEpochMilli();
  }

  public static Calendar cal(String s) {
    if (s == null) return null;
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis(s));
    return c;
  }

  public static Date day(String s) { return s == null ? null : new Date(millis(s)); }

  static String enc(String s) {
    try { return URLEncoder.encode(s, "UTF-8"); } catch (IOException e) { throw new RuntimeException(e); }
  }

  /** The loopback URL that serves an attachment's content. */
  public static synchronized String attachmentUrl(String key, String project, String id, String attId) {
    if (http == null) startHttp();
    return "http://localhost:" + http.getAddress().getPort() + "/" + enc(key) + "/" + enc(project) + "/" + enc(id) + "/" + enc(attId);
  }

  private static void startHttp() {
    try {
      final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
      s.createContext("/", ex -> {
        byte[] body = null;
        try {
          String[] p = ex.getRequestURI().getRawPath().substring(1).split("/");
          for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
          if (p.length == 4) body = with(p[0], st -> {
            ObjectNode it = null;
            for (JsonNode n : arr(st, "workItems"))
              if (p[1].equals(txt(n, "project")) && p[2].equals(txt(n, "id"))) it = (ObjectNode) n;
            ObjectNode a = it == null ? null : find(it.get("attachments"), "id", p[3]);
            return a == null ? null : Base64.getMimeDecoder().decode(a.path("content").asText(""));
          });
        } catch (RuntimeException e) { body = null; }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        ex.close();
      });
      // started from a daemon thread so that its dispatcher thread does not keep the JVM alive
      Thread t = new Thread(s::start);
      t.setDaemon(true);
      t.start();
      t.join();
      http = s;
    } catch (IOException | InterruptedException e) { throw new RuntimeException(e); }
  }
}
