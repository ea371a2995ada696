// Stand-in for an RSH image host, for runs and tests: a small HTTP server on 127.0.0.1. It takes
// the multipart POST that pics.RSHPictureUploader sends (file field "filename") to the host URL,
// stores the file in a temp dir and answers with the page the uploader reads the link from
// ("<center><a href=\"LINK\">"); GET on LINK serves the stored file. Point the pic_hosting
// setting at it: "RSH,http://127.0.0.1:<port>|". Run: java rsh.RshHostStub <port>
package rsh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class RshHostStub {
    private static final String PICS = "/pics/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("RSH host stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the host on 127.0.0.1:port (0 picks a free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        final File dir = Files.createTempDirectory("rsh").toFile();
        final AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                // bytes as ISO-8859-1 chars, so offsets in the text are offsets in the body
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
                int field = body.indexOf("name=\"filename\"; filename=\"");
                int nameStart = field + 27;
                String name = count.incrementAndGet() + "_" + new File(body.substring(nameStart, body.indexOf('"', nameStart))).getName();
                int start = body.indexOf("\r\n\r\n", field) + 4;
                Files.write(new File(dir, name).toPath(),
                        body.substring(start, body.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
                String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + PICS + name;
                answer(exchange, 200, "text/html; charset=UTF-8", ("<html><body><center><a href=\"" + link
                        + "\"><img src=\"" + link + "\"></a></center></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(PICS) && new File(dir, new File(path).getName()).isFile()) {
                File f = new File(dir, new File(path).getName());
                answer(exchange, 200, URLConnection.guessContentTypeFromName(f.getName()), Files.readAllBytes(f.toPath()));
            } else {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.ISO_8859_1));
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
