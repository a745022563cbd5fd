// Stand-in for an Elasticsearch server: keeps its indices in memory and answers, in Elasticsearch's
// own response shapes, the requests of ElasticsearchService and of a log writer. Argument: the port.
package stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EsServer {
    private final Map<String, List<String>> indices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public EsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new EsServer(Integer.parseInt(args[0]));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String index = path[0];
        String action = path.length > 1 ? path[1] : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        List<String> docs = indices.get(index);
        int status = 200;
        Object reply;
        if ("_cat".equals(index)) {
            // Any _cat path gets only index names, one per line; Elasticsearch's _cat/indices also
            // gives health, status, uuid and size columns.
            reply = indices.isEmpty() ? "" : String.join("\n", indices.keySet()) + "\n";
        } else if ("PUT".equals(method) && action.isEmpty()) {
            // The request body is ignored, so settings and mappings Elasticsearch would apply are
            // dropped.
            reply = indices.putIfAbsent(index, new CopyOnWriteArrayList<>()) == null
                    ? Map.of("acknowledged", true, "shards_acknowledged", true, "index", index)
                    : error(status = 400, "resource_already_exists_exception", index, "index [" + index + "] already exists");
        } else if ("POST".equals(method) && "_doc".equals(action)) {
            List<String> target = indices.computeIfAbsent(index, name -> new CopyOnWriteArrayList<>());
            target.add(body);
            status = 201;
            // The id is the document's position in the index, where Elasticsearch generates a
            // unique id of its own.
            reply = Map.of("_index", index, "_id", String.valueOf(target.size()), "result", "created");
        } else if (docs == null) {
            reply = error(status = 404, "index_not_found_exception", index, "no such index [" + index + "]");
        } else if ("GET".equals(method) && "_stats".equals(action)) {
            // Store size sums the bodies' bytes, unlike Elasticsearch's on-disk size.
            long size = docs.stream().mapToLong(doc -> doc.getBytes(UTF_8).length).sum();
            Map<String, Object> total = Map.of("docs", Map.of("count", docs.size(), "deleted", 0), "store", Map.of("size_in_bytes", size));
            reply = Map.of("_all", Map.of("primaries", total, "total", total), "indices", Map.of(index, Map.of("primaries", total, "total", total)));
        } else {
            reply = error(status = 405, "method_not_allowed", index, method + " " + exchange.getRequestURI() + " is not allowed");
        }
        byte[] bytes = (reply instanceof String ? (String) reply : JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect)).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, Object> error(int status, String type, String index, String reason) {
        return Map.of("error", Map.of("root_cause", List.of(Map.of("type", type, "reason", reason, "index", index)),
                "type", type, "reason", reason, "index", index), "status", status);
    }
}
