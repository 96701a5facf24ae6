/*
 * Stand-in for the Drive file store that DriveBackup uploads to (Google Drive is an outside
 * service). Plain HTTP on this machine: PUT /files/<account>/<name> stores the body, GET returns it
 * or 404. Files are kept on disk, one folder per account.
 * Run: java stubs/drive/src/drive/DriveStore.java [port=8788] [dir=drive-data]
 */
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DriveStore {
    final HttpServer http;
    final File dir;

    DriveStore(HttpServer http, File dir) { this.http = http; this.dir = dir; }

    /** Starts a store on 127.0.0.1 (port 0 picks a free one). */
    public static DriveStore start(int port, File dir) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        DriveStore s = new DriveStore(h, dir);
        h.createContext("/files/", s::handle);
        h.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); }

    void handle(HttpExchange x) throws IOException {
        try (x) {
            // /files/<account>/<name>, each part URL-encoded; names stay inside the account folder
            String[] p = x.getRequestURI().getRawPath().split("/");
            if (p.length != 4) { reply(x, 400, new byte[0]); return; }
            String acc = URLDecoder.decode(p[2], StandardCharsets.UTF_8), name = URLDecoder.decode(p[3], StandardCharsets.UTF_8);
            if (acc.isEmpty() || name.isEmpty() || name.contains("/") || name.startsWith(".")) { reply(x, 400, new byte[0]); return; }
            File f = new File(new File(dir, safe(acc)), name);
            switch (x.getRequestMethod()) {
                case "PUT": {
                    f.getParentFile().mkdirs();
                    File tmp = new File(f.getPath() + ".part");
                    Files.copy(x.getRequestBody(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    reply(x, 200, new byte[0]); break;
                }
                case "GET":
                    if (!f.isFile()) reply(x, 404, new byte[0]); else reply(x, 200, Files.readAllBytes(f.toPath()));
                    break;
                case "DELETE": reply(x, f.delete() ? 200 : 404, new byte[0]); break;
                default: reply(x, 405, new byte[0]);
            }
        }
    }

    /** Folder name for an account: letters, digits and . _ @ - kept, anything else as %XX. */
    static String safe(String acc) {
        StringBuilder b = new StringBuilder();
        for (byte c : acc.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '@' || c == '-' || (c == '.' && b.length() > 0)) b.append((char) c);
            else b.append(String.format("%%%02X", c & 0xFF));
        }
        return b.toString();
    }

    static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    public static void main(String[] a) throws IOException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8788;
        File dir = new File(a.length > 1 ? a[1] : "drive-data");
        DriveStore s = start(port, dir);
        System.out.println("drive store on " + s.url() + ", files in " + dir.getAbsolutePath());
    }
}
