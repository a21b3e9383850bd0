/*
 * Replacement for the app's server, which can't be had here. Serves UuidLocation.ashx,
 * GetRaidsImg.ashx, UuidSetting.ashx, RegToken.ashx, upic.ashx and savelog.ashx over HTTPS on
 * port 443 and HTTP on port 80, keeps what each call brings in a folder and answers 200 "OK".
 * Run: java stubs/server/AppServer.java KEYSTORE PASSWORD FOLDER  (see README.md)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

    private static Path folder;
    private static final AtomicInteger uploads = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        folder = Files.createDirectories(Path.of(args[2]));

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", AppServer::handle);
            server.start();
        }
        System.out.println("AppServer: listening on 443 and 80, keeping calls in " + folder);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        try {
            if (contentType != null && contentType.startsWith("multipart/")) {
                keepUpload(contentType, body);
            } else if (body.length > 0) {
                keep(name, new String(body, StandardCharsets.UTF_8));
            } else {
                String query = exchange.getRequestURI().getRawQuery();
                keep(name, query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8));
            }
            answer(exchange, 200, "OK");
        } catch (RuntimeException e) {
            answer(exchange, 400, e.toString());
        }
    }

    /** Appends one line, the call's query or text body, to NAME.txt (one file per endpoint). */
    private static synchronized void keep(String name, String line) throws IOException {
        System.out.println("AppServer: " + name + " " + line.replace('\n', ' '));
        Files.writeString(folder.resolve(name + ".txt"), line.replace("\n", "") + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Keeps the "image" part as upload-N.jpg and the "pkinfo" part as a line of GetRaidsImg.ashx.txt. */
    private static void keepUpload(String contentType, byte[] body) throws IOException {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.ISO_8859_1);
        int number = uploads.incrementAndGet();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (headers.contains("name=\"image\"")) {
                Files.write(folder.resolve("upload-" + number + ".jpg"), content);
            } else if (headers.contains("name=\"pkinfo\"")) {
                keep("GetRaidsImg.ashx", "upload-" + number + ".jpg " + new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
