// Stand-in for the Google Cloud Storage JSON API, for local runs and tests: an in-memory HTTP
// server that answers the requests jclouds' google-cloud-storage provider sends. Google's OAuth
// sign-in is not rebuilt: runs use -Djclouds.oauth.credential-type=bearerTokenCredentials and no
// token is checked.
package org.evdevex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/** Usage: PORT BUCKET... */
public final class GcsServer {
  private static final String API = "/storage/v1/b/";
  private static final String UPLOAD = "/upload/storage/v1/b/";

  /** A stored object. */
  private record StoredObject(
      byte[] data, long generation, String contentType, String contentDisposition,
      Instant updated) {}

  private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();
  private final AtomicLong generations = new AtomicLong();
  private String endpoint;

  public static void main(String[] args) throws IOException {
    String[] buckets = new String[args.length - 1];
    System.arraycopy(args, 1, buckets, 0, buckets.length);
    start(Integer.parseInt(args[0]), buckets);
    System.out.println("Google Cloud Storage stand-in listening on http://127.0.0.1:" + args[0]);
  }

  /** Starts a server on 127.0.0.1:port (0 picks a free port) with the given buckets. */
  public static HttpServer start(int port, String... bucketNames) throws IOException {
    GcsServer service = new GcsServer();
    for (String name : bucketNames) {
      service.buckets.put(name, new TreeMap<>());
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    service.endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", service::handle);
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String rawPath = exchange.getRequestURI().getRawPath();
      boolean upload = rawPath.startsWith(UPLOAD);
      if (!upload && !rawPath.startsWith(API)) {
        error(exchange, 404, "Not Found");
        return;
      }
      // {bucket}/o[/{object}[/compose]]
      String[] parts = rawPath.substring(upload ? UPLOAD.length() : API.length()).split("/");
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String method = exchange.getRequestMethod();
      String bucket = decode(parts[0]);
      String name = parts.length > 2 ? decode(parts[2]) : query.get("name");
      Map<String, StoredObject> objects = buckets.get(bucket);
      // Requests on a bucket itself, such as getting or creating it, get 404 No such bucket here,
      // while the real JSON API serves bucket resources.
      if (objects == null || parts.length < 2 || !parts[1].equals("o")) {
        error(exchange, 404, "No such bucket");
      } else if (upload && method.equals("POST") && "multipart".equals(query.get("uploadType"))) {
        multipart(exchange, bucket, objects);
      } else if (upload && method.equals("POST")) {
        byte[] data = exchange.getRequestBody().readAllBytes();
        store(exchange, bucket, objects, name, data, exchange.getRequestHeaders().getFirst(
            "Content-Type"), null);
      } else if (parts.length == 2 && method.equals("GET")) {
        // pageToken and maxResults are ignored and no nextPageToken is sent, so the whole listing
        // is one page, whereas the real API caps a page at 1000 items.
        list(exchange, bucket, objects, query);
      } else if (parts.length == 4 && parts[3].equals("compose") && method.equals("POST")) {
        // Sources are joined with no limit on their count and no generation preconditions checked,
        // while the real API allows at most 32 sources.
        compose(exchange, bucket, objects, name);
      } else if (parts.length == 3 && !objects.containsKey(name)) {
        error(exchange, 404, "No such object");
      } else if (parts.length == 3 && method.equals("DELETE")) {
        objects.remove(name);
        send(exchange, 204, null, null);
      } else if (parts.length == 3 && method.equals("GET")) {
        StoredObject object = objects.get(name);
        if ("media".equals(query.get("alt"))) {
          // Range headers are ignored and the whole object is sent with 200, where the real API
          // answers a range request with 206.
          send(exchange, 200, object.contentType(), object.data());
        } else {
          sendJson(exchange, 200, toJson(bucket, name, object));
        }
      } else {
        error(exchange, 400, "Unsupported request");
      }
    }
  }

  private void compose(
      HttpExchange exchange, String bucket, Map<String, StoredObject> objects, String name)
      throws IOException {
    JsonObject request =
        JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
            .getAsJsonObject();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    for (JsonElement source : request.getAsJsonArray("sourceObjects")) {
      StoredObject part = objects.get(source.getAsJsonObject().get("name").getAsString());
      if (part == null) {
        error(exchange, 404, "No such source object");
        return;
      }
      data.write(part.data());
    }
    JsonObject destination = request.getAsJsonObject("destination");
    store(exchange, bucket, objects, name, data.toByteArray(),
        string(destination, "contentType"), string(destination, "contentDisposition"));
  }

  /** One body of two parts: the object's JSON metadata, then its bytes. */
  private void multipart(HttpExchange exchange, String bucket, Map<String, StoredObject> objects)
      throws IOException {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
    String[] parts =
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
            .split(Pattern.quote(boundary));
    JsonObject metadata =
        JsonParser.parseString(
                new String(content(parts[1]).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8))
            .getAsJsonObject();
    store(exchange, bucket, objects, string(metadata, "name"),
        content(parts[2]).getBytes(StandardCharsets.ISO_8859_1),
        string(metadata, "contentType"), string(metadata, "contentDisposition"));
  }

  /** What follows a part's headers, less the line end before the next boundary. */
  private static String content(String part) {
    return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
  }

  private void store(
      HttpExchange exchange, String bucket, Map<String, StoredObject> objects, String name,
      byte[] data, String contentType, String contentDisposition) throws IOException {
    StoredObject object =
        new StoredObject(data, generations.incrementAndGet(),
            contentType == null ? "application/octet-stream" : contentType, contentDisposition,
            Instant.now());
    objects.put(name, object);
    sendJson(exchange, 200, toJson(bucket, name, object));
  }

  private void list(
      HttpExchange exchange, String bucket, Map<String, StoredObject> objects,
      Map<String, String> query) throws IOException {
    String prefix = query.getOrDefault("prefix", "");
    String delimiter = query.get("delimiter");
    JsonArray items = new JsonArray();
    TreeSet<String> prefixes = new TreeSet<>();
    for (Map.Entry<String, StoredObject> entry : objects.entrySet()) {
      String name = entry.getKey();
      int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
      if (!name.startsWith(prefix)) {
        continue;
      } else if (cut >= 0) {
        prefixes.add(name.substring(0, cut + delimiter.length()));
      } else {
        items.add(toJson(bucket, name, entry.getValue()));
      }
    }
    JsonObject answer = new JsonObject();
    answer.addProperty("kind", "storage#objects");
    answer.add("items", items);
    JsonArray prefixArray = new JsonArray();
    prefixes.forEach(prefixArray::add);
    answer.add("prefixes", prefixArray);
    sendJson(exchange, 200, answer);
  }

  private JsonObject toJson(String bucket, String name, StoredObject object) {
    String path = bucket + "/o/" + encode(name);
    JsonObject json = new JsonObject();
    json.addProperty("kind", "storage#object");
    json.addProperty("id", bucket + "/" + name + "/" + object.generation());
    json.addProperty("selfLink", endpoint + API + path);
    json.addProperty("mediaLink", endpoint + API + path + "?alt=media");
    json.addProperty("name", name);
    json.addProperty("bucket", bucket);
    json.addProperty("generation", object.generation());
    // metageneration is fixed at 1 and no crc32c is given, unlike the real API, which includes
    // crc32c in every object resource.
    json.addProperty("metageneration", 1);
    json.addProperty("etag", Long.toHexString(object.generation()));
    json.addProperty("contentType", object.contentType());
    json.addProperty("contentDisposition", object.contentDisposition());
    json.addProperty("storageClass", "STANDARD");
    json.addProperty("size", object.data().length);
    json.addProperty("updated", object.updated().toString());
    json.addProperty("timeCreated", object.updated().toString());
    return json;
  }

  private static String string(JsonObject json, String member) {
    JsonElement value = json == null ? null : json.get(member);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  private static String decode(String text) {
    return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  private static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        query.put(eq < 0 ? pair : pair.substring(0, eq),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static void error(HttpExchange exchange, int code, String message) throws IOException {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    JsonObject answer = new JsonObject();
    answer.add("error", error);
    // The error body carries only code and message, without the errors array the real API adds.
    sendJson(exchange, code, answer);
  }

  private static void sendJson(HttpExchange exchange, int status, JsonObject json)
      throws IOException {
    send(exchange, status, "application/json; charset=UTF-8",
        json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
      throws IOException {
    if (contentType != null) {
      exchange.getResponseHeaders().add("Content-Type", contentType);
    }
    if (body == null || body.length == 0) {
      exchange.getResponseHeaders().add("Content-Length", "0");
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
