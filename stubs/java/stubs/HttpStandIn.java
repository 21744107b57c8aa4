package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the phone's HTTP server, on 127.0.0.1, in memory. Tests and runs only.
 *   GET /file/NAME serves a stored file (404 if none); PUT or POST /file/NAME stores the body.
 *   POST /upload/NAME stores an upload under "upload/NAME".
 *   POST /api with a comma-separated list of names answers "name:1,..." for the names it was
 *   given as users (constructor, main arguments, or stored files "users/NAME").
 *   /license is the licence server: it always answers "REFUSED".
 *   Anything else: 404.
 * Run: HttpStandIn [port [user,user...]]
 */
public class HttpStandIn implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Set<String> users = ConcurrentHashMap.newKeySet();
    public volatile int licenseRequests;
    private final HttpServer server;

    public HttpStandIn(int port, String... users) throws IOException {
        this.users.addAll(Arrays.asList(users));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String method = ex.getRequestMethod();
        int code = 200;
        byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
        if (path.startsWith("/file/") && method.equals("GET")) {
            answer = files.get(path.substring(6));
            if (answer == null) { code = 404; answer = "not found".getBytes(StandardCharsets.UTF_8); }
        } else if (path.startsWith("/file/")) {
            files.put(path.substring(6), body);
        } else if (path.startsWith("/upload/")) {
            files.put(path.substring(1), body);
        } else if (path.equals("/api")) {
            StringBuilder sb = new StringBuilder();
            for (String n : new String(body, StandardCharsets.UTF_8).split(",")) {
                n = n.trim();
                if (n.length() > 0 && (users.contains(n) || files.containsKey("users/" + n))) {
                    sb.append(sb.length() > 0 ? "," : "").append(n).append(":1");
                }
            }
            answer = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/license")) {
            licenseRequests++;
            answer = "REFUSED".getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
            answer = "not found".getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    @Override
    public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        HttpStandIn s = new HttpStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1].split(",") : new String[0]);
        System.out.println("HTTP stand-in on " + s.url());
        Thread.currentThread().join();
    }
}
