/*
 * Stand-in for the definition update server, for runs and tests.
 *
 * Usage: java stubs/update-server/UpdateServer.java <folder> <port>
 *
 * Serves GET requests for any host and path by the last path segment, read
 * from <folder>: e.g. /vdb/wa/v6/ver.htm -> <folder>/ver.htm and
 * /vdb/wa/v6/20261201.vdb -> <folder>/20261201.vdb. Replies 200 with
 * Content-Length, or 404 when the file is missing or the name is refused.
 * The app reaches it through the JVM proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests carry an
 * absolute URI; HttpServer matches its context on that URI's path.
 * Names with ".." are refused; a name can hold no "/" as it is the last
 * segment. Binds 127.0.0.1 only and prints "listening on <port>" once ready
 * (port 0 picks a free port); nothing else is printed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java UpdateServer.java <folder> <port>");
            System.exit(2);
        }
        Path folder = Paths.get(args[0]);
        InetSocketAddress address =
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        Path file = folder.resolve(name.isEmpty() ? "." : name);
        byte[] body;
        int status = 200;
        if (!name.isEmpty() && !name.contains("..") && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            status = 404;
            body = "not found\n".getBytes(StandardCharsets.US_ASCII);
        }
        // A length of -1 tells HttpServer to send "Content-Length: 0".
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
