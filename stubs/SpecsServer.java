/*
 * Stand-in for the two servers that the app calls and that can't be had here: specs.example
 * (the model list of Get specifications and the receiver of Share my result) and
 * collector.example (the receiver of MyHttpSender.HttpSender). stubs/hosts sends both names to
 * 127.0.0.1, where this one server answers on port 80; any other path serves a file of stubs/.
 * The tests start it; it parses results with the org.json of their class path (android-all).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpecsServer {

    static final Path ROOT = Paths.get("stubs").toAbsolutePath().normalize();

    /** Every result object that was posted, as parsed. */
    public static final List<JSONObject> results = new CopyOnWriteArrayList<>();
    /** Every "test" form field that was posted to the collector. */
    public static final List<String> tests = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SpecsServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/~novatester~/templates.php")) {
                answer(exchange, 200, "application/json", modelList());
            } else if (path.equals("/~novatester~/result.receiver.ajax.php")) {
                answer(exchange, 200, "application/json", receiveResult(body));
            } else if (path.equals("/ajax/receiver.ajax.php")) {
                answer(exchange, 200, "text/plain", receiveTest(body));
            } else {
                Path file = ROOT.resolve(path.substring(1)).normalize();
                if (file.startsWith(ROOT) && Files.isRegularFile(file)) {
                    answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                } else {
                    answer(exchange, 404, "text/plain", "not found: " + path);
                }
            }
        } catch (RuntimeException | JSONException e) {
            answer(exchange, 500, "text/plain", "error: " + e.getMessage());
        }
    }

    /** The models of stubs/models.txt ("brand;model;ma;battery" a line) as a JSON array. */
    static String modelList() throws IOException, JSONException {
        JSONArray models = new JSONArray();
        for (String line : Files.readAllLines(ROOT.resolve("models.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f.length != 4) continue;
            models.put(new JSONObject().put("brand", f[0].trim()).put("model", f[1].trim())
                    .put("ma", Integer.parseInt(f[2].trim())).put("battery", Integer.parseInt(f[3].trim())));
        }
        return models.toString();
    }

    /** Keeps a posted benchmark result: a JSON object that names the model and the run's time. */
    static String receiveResult(String body) {
        JSONObject result;
        try {
            result = new JSONObject(body);
        } catch (JSONException e) {
            return "{\"status\":\"error\"}";
        }
        if (!result.has("model") || !result.has("benchmarkTime")) {
            return "{\"status\":\"error\"}";
        }
        results.add(result);
        System.out.println("SpecsServer: result kept for " + result.opt("model"));
        return "{\"status\":\"ok\"}";
    }

    /** Keeps the "test" field of a posted form and says what was received. */
    static String receiveTest(String body) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("test")) {
                String test = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                tests.add(test);
                return "received " + test.length() + " characters: " + test;
            }
        }
        return "error: no test field";
    }

    static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        answer(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
