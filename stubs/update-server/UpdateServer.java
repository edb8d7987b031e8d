/*
 * Stand-in for the definition update server, for runs and tests.
 *
 * Usage: java stubs/update-server/UpdateServer.java <folder> <port> <keystore>
 *
 * The app fetches its updates over https. The app reaches this stand-in
 * through the JVM proxy setting (-Dhttps.proxyHost=127.0.0.1
 * -Dhttps.proxyPort=<port>), so each fetch starts with "CONNECT host:443";
 * the stand-in answers 200, then speaks TLS on that connection with the key
 * in <keystore> (PKCS12, password "update-server"; the build makes
 * target/update-server.p12 for the update hosts) and serves one GET.
 * A GET is served by the last path segment, read from <folder>: e.g.
 * /vdb/wa/v6/ver.htm -> <folder>/ver.htm and /vdb/wa/v6/20261201.vdb ->
 * <folder>/20261201.vdb. Replies 200 with Content-Length, or 404 when the
 * file is missing or the name is refused. Names with ".." are refused; a name
 * can hold no "/" as it is the last segment. Other requests get no answer.
 * Binds 127.0.0.1 only and prints "listening on <port>" once ready (port 0
 * picks a free port); nothing else is printed.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java UpdateServer.java <folder> <port> <keystore>");
            System.exit(2);
        }
        Path folder = Paths.get(args[0]);
        char[] password = "update-server".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[2]))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> handle(client, folder, tls)).start();
        }
    }

    private static void handle(Socket client, Path folder, SSLContext tls) {
        try (Socket socket = client) {
            if (!requestLine(socket.getInputStream()).startsWith("CONNECT ")) {
                return;
            }
            OutputStream out = socket.getOutputStream();
            // Answers 200 without opening any connection to the named host, where a real proxy
            // would tunnel to it; TLS ends here instead.
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
                secure.setUseClientMode(false);
                serve(requestLine(secure.getInputStream()), secure.getOutputStream(), folder);
            }
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }

    /** Reads a request's head up to its blank line and returns its first line. */
    private static String requestLine(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                break;
            }
        }
        String text = head.toString(StandardCharsets.US_ASCII);
        return text.contains("\r\n") ? text.substring(0, text.indexOf("\r\n")) : text;
    }

    private static void serve(String requestLine, OutputStream out, Path folder) throws IOException {
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path file = folder.resolve(name.isEmpty() ? "." : name);
        byte[] body;
        String status = "200 OK";
        if (parts[0].equals("GET") && !name.isEmpty() && !name.contains("..") && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            status = "404 Not Found";
            body = "not found\n".getBytes(StandardCharsets.US_ASCII);
        }
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
