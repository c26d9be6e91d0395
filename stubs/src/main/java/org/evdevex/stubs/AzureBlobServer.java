// Stand-in for the Azure Blob Storage service, for local runs and tests: an in-memory HTTP server
// that answers the requests jclouds' azureblob provider sends for the endpoint
// http://127.0.0.1:PORT. It does not check signatures: Azure's sign-in is not rebuilt.
package org.evdevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Usage: PORT CONTAINER... */
public final class AzureBlobServer {
  private static final Pattern BLOCK_ID =
      Pattern.compile("<(?:Latest|Committed|Uncommitted)>([^<]*)</");

  /** Blobs by name, per container. */
  private final Map<String, Map<String, byte[]>> containers = new ConcurrentHashMap<>();
  /** Uncommitted blocks by "container/blob" and block id. */
  private final Map<String, Map<String, byte[]>> blocks = new ConcurrentHashMap<>();
  /**
   * Taken once when the server starts and sent for every blob, so Last-Modified never changes
   * here, while Azure updates it on each write.
   */
  private final String lastModified =
      DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));

  public static void main(String[] args) throws IOException {
    String[] containers = new String[args.length - 1];
    System.arraycopy(args, 1, containers, 0, containers.length);
    start(Integer.parseInt(args[0]), containers);
    System.out.println("Azure Blob stand-in listening on http://127.0.0.1:" + args[0]);
  }

  /** Starts a server on 127.0.0.1:port (0 picks a free port) with the given containers. */
  public static HttpServer start(int port, String... containerNames) throws IOException {
    AzureBlobServer service = new AzureBlobServer();
    for (String name : containerNames) {
      service.containers.put(name, new ConcurrentSkipListMap<>());
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", service::handle);
    // Requests are answered at once: jclouds asks for the container's ACL while it reads a blob.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath().substring(1);
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      int slash = path.indexOf('/');
      String container = slash < 0 ? path : path.substring(0, slash);
      String blob = slash < 0 ? null : path.substring(slash + 1);
      String method = exchange.getRequestMethod();
      byte[] body = exchange.getRequestBody().readAllBytes();

      // Creating a container that already exists answers 201 in this stub, where Azure answers 409
      // ContainerAlreadyExists.
      if (blob == null && method.equals("PUT") && "container".equals(query.get("restype"))) {
        containers.putIfAbsent(container, new ConcurrentSkipListMap<>());
        send(exchange, 201, null);
        return;
      }
      Map<String, byte[]> blobs = containers.get(container);
      if (blobs == null) {
        error(exchange, "ContainerNotFound");
      } else if (blob == null && method.equals("HEAD")) {
        send(exchange, 200, null);
      } else if (blob == null && method.equals("GET")) {
        String endpoint = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        send(exchange, 200, list(endpoint, container, blobs, query));
      } else if (method.equals("PUT") && "block".equals(query.get("comp"))) {
        blocks.computeIfAbsent(path, k -> new ConcurrentHashMap<>())
            .put(query.get("blockid"), body);
        send(exchange, 201, null);
      } else if (method.equals("PUT") && "blocklist".equals(query.get("comp"))) {
        commitBlocks(exchange, path, blobs, blob, new String(body, StandardCharsets.UTF_8));
      } else if (method.equals("GET") && blobs.containsKey(blob)) {
        byte[] content = blobs.get(blob);
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().add("x-ms-blob-type", "BlockBlob");
        exchange.getResponseHeaders().add("ETag", etag(content));
        exchange.getResponseHeaders().add("Last-Modified", lastModified);
        // The whole blob is sent with 200 whatever Range header comes, while Azure answers a
        // ranged read with 206 and only that range.
        send(exchange, 200, content);
      } else {
        // Put Blob without a comp parameter, DELETE and HEAD on a blob all end here as
        // BlobNotFound, though Azure serves them.
        error(exchange, "BlobNotFound");
      }
    }
  }

  private void commitBlocks(
      HttpExchange exchange, String path, Map<String, byte[]> blobs, String blob, String blockList)
      throws IOException {
    Map<String, byte[]> uploaded = blocks.getOrDefault(path, Map.of());
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    Matcher matcher = BLOCK_ID.matcher(blockList);
    while (matcher.find()) {
      // Only blocks uploaded since this blob's last commit are looked up, so an id naming a block
      // of the already stored blob fails here, unlike Azure.
      byte[] block = uploaded.get(matcher.group(1).trim());
      if (block == null) {
        error(exchange, "InvalidBlockList");
        return;
      }
      content.write(block);
    }
    blobs.put(blob, content.toByteArray());
    blocks.remove(path);
    exchange.getResponseHeaders().add("ETag", etag(blobs.get(blob)));
    exchange.getResponseHeaders().add("Last-Modified", lastModified);
    send(exchange, 201, null);
  }

  private byte[] list(
      String endpoint, String container, Map<String, byte[]> blobs, Map<String, String> query) {
    String prefix = query.getOrDefault("prefix", "");
    String delimiter = query.get("delimiter");
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    xml.append("<EnumerationResults ServiceEndpoint=\"").append(escape(endpoint))
        .append("\" ContainerName=\"").append(escape(container)).append("\">");
    xml.append("<Prefix>").append(escape(prefix)).append("</Prefix><Blobs>");
    TreeSet<String> prefixes = new TreeSet<>();
    for (Map.Entry<String, byte[]> entry : blobs.entrySet()) {
      String name = entry.getKey();
      if (!name.startsWith(prefix)) {
        continue;
      }
      int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
      if (cut >= 0) {
        prefixes.add(name.substring(0, cut + delimiter.length()));
        continue;
      }
      xml.append("<Blob><Name>").append(escape(name)).append("</Name><Properties>")
          .append("<Last-Modified>").append(lastModified).append("</Last-Modified>")
          .append("<Etag>").append(etag(entry.getValue())).append("</Etag>")
          .append("<Content-Length>").append(entry.getValue().length).append("</Content-Length>")
          .append("<Content-Type>application/octet-stream</Content-Type>")
          .append("<BlobType>BlockBlob</BlobType><LeaseStatus>unlocked</LeaseStatus>")
          .append("</Properties><Metadata/></Blob>");
    }
    for (String blobPrefix : prefixes) {
      xml.append("<BlobPrefix><Name>").append(escape(blobPrefix)).append("</Name></BlobPrefix>");
    }
    // NextMarker is always empty and maxresults is ignored, so all matches come in one page,
    // whereas Azure pages at 5000.
    xml.append("</Blobs><NextMarker/></EnumerationResults>");
    return xml.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static String etag(byte[] content) {
    return "\"0x" + Integer.toHexString(Arrays.hashCode(content)) + "\"";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        query.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static void error(HttpExchange exchange, String code) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", "application/xml");
    exchange.getResponseHeaders().add("x-ms-error-code", code);
    String xml =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + code + "</Code><Message>"
            + code + "</Message></Error>";
    // Every error is sent as 404, including InvalidBlockList, for which Azure answers 400.
    send(exchange, 404, xml.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    if (body == null || body.length == 0 || exchange.getRequestMethod().equals("HEAD")) {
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
