// Stand-in for the portal web server the app talks to (the real one can't be had). JDK only
// (com.sun.net.httpserver). It serves the contract read off the app's callers (ExtraDataDao,
// CommonDataManager, SoundFileDownloader, the download/move logs and the WebView pages) from the
// small data folder stubs/server/data: it zips and splits each app's files, computes every CRC
// and size from the bytes, and answers version questions by comparing with the version it holds.
//
// Run: java -cp <classes> stubs.server.PortalServer [port (default 18080, 0 = any)] [data dir]
// Tests: PortalServer.start(0) returns the port; stop(); setCorrupt(true) makes every served part
// differ from the joined CRC that index.txt announces.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PortalServer {

    public static final int DEFAULT_PORT = 18080;
    /** Bytes per split part (the app only uses the real 5 MiB for its space estimate). */
    static final int PART_SIZE = 512;
    /** Fixed zip entry time, so every request gets identical bytes (downloads resume by skipping). */
    private static final long ENTRY_TIME = 946684800000L;

    private static HttpServer server;
    private static ExecutorService executor;
    private static File dataDir;
    private static volatile boolean corrupt;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private PortalServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        System.out.println("Portal stand-in server on http://127.0.0.1:" + start(port, data) + " (data: " + data + ")");
    }

    /** Starts on 127.0.0.1 with the default data folder; port 0 picks a free port. Returns the port. */
    public static int start(int port) throws IOException {
        return start(port, new File("stubs/server/data"));
    }

    public static synchronized int start(int port, File data) throws IOException {
        if (!new File(data, "apps").isDirectory()) {
            throw new IOException("no data folder: " + data.getAbsolutePath());
        }
        dataDir = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PortalServer::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public static void setCorrupt(boolean on) {
        corrupt = on;
    }

    /** Requests seen so far, as "METHOD path?query" plus " body" for POSTs. */
    public static List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseForm(query);
            String body = "";
            if ("POST".equals(ex.getRequestMethod())) {
                body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                q.putAll(parseForm(body));
            }
            requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body));
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            route(ex, path, q, base);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
        String id = q.get("id");
        switch (path) {
            case Paths.DOWNLOAD_INFO:
                json(ex, "{\"url\":\"" + downloadUrl(base, id, "1".equals(q.get("is_install_small"))) + "\"}");
                return;
            case Paths.VERSION_INFO:
                json(ex, versionInfo(id, intParam(q, "v"), "1".equals(q.get("is_install_small"))));
                return;
            case Paths.EXTERNAL_CHECK:
                json(ex, "{\"external\":" + flag(id, "external") + ",\"union\":" + flag(id, "union") + "}");
                return;
            case Paths.PLAYING_CHECK:
                json(ex, "{\"playing\":" + flag(id, "playing") + "}");
                return;
            case Paths.INSTALL_STAT:
            case Paths.DOWNLOAD_LOG:
            case Paths.MOVE_LOG:
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                return;
            case Paths.HAS_DOWNLOADER_APP:
                json(ex, "{\"errorCode\":0,\"result\":" + (app(q.get("app_id")) != null) + "}");
                return;
            case Paths.COMMON_DATA: {
                int version = commonVersion();
                json(ex, "{\"url\":\"" + base + "/common/\",\"version\":" + version + ",\"is_newest\":" + (intParam(q, "v") == version) + "}");
                return;
            }
            case Paths.FIGURE_CRC:
                send(ex, 200, "text/plain", Long.toHexString(crc(read(new File(dataDir, "figure.pb")))).getBytes(StandardCharsets.UTF_8));
                return;
            case Paths.FIGURE:
                sendFile(ex, new File(dataDir, "figure.pb"));
                return;
            case Paths.AVATAR:
                sendFile(ex, new File(dataDir, "avatar.dat"));
                return;
            case Paths.HEADER:
                send(ex, 200, "application/json", read(new File(dataDir, "header.json")));
                return;
            case Paths.UA_KEY:
                send(ex, 200, "text/plain", read(new File(dataDir, "uakey.txt")));
                return;
            case Paths.SOUND: {
                String name = q.get("file_name");
                if (name == null) {
                    // Without file_name: the sound list, a "name,size" line per file.
                    StringBuilder list = new StringBuilder();
                    for (File f : new File(dataDir, "sounds").listFiles()) {
                        list.append(f.getName()).append(',').append(f.length()).append('\n');
                    }
                    send(ex, 200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                sendFile(ex, name == null || !name.matches("[A-Za-z0-9_.-]+") ? null : new File(dataDir, "sounds/" + name));
                return;
            }
            default:
        }
        if (path.startsWith("/res/") || path.startsWith("/light/res/")) {
            serveResource(ex, path);
        } else if (path.startsWith("/common/")) {
            serveCommon(ex, path);
        } else if ("GET".equals(ex.getRequestMethod())) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Portal</title></head>"
                    + "<body><h1>Portal</h1><p>" + path.replace("<", "&lt;") + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- apps

    /** data/apps/<id>/app.properties, or null for an unknown id. */
    private static Properties app(String id) throws IOException {
        if (id == null || !id.matches("[0-9A-Za-z_]+")) {
            return null;
        }
        File f = new File(dataDir, "apps/" + id + "/app.properties");
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    private static boolean hasLight(String id) {
        return new File(dataDir, "apps/" + id + "/light").isDirectory();
    }

    private static int version(Properties p, boolean light) {
        return Integer.parseInt(p.getProperty(light ? "light_version" : "version", "0"));
    }

    /** Base folder URL ending in "/"; the light one already holds "/light/" (toLightUrl drops the port). */
    private static String downloadUrl(String base, String id, boolean light) throws IOException {
        if (app(id) == null || (light && !hasLight(id))) {
            return "";
        }
        return base + (light ? "/light" : "") + "/res/" + id + "/";
    }

    private static String versionInfo(String id, int v, boolean light) throws IOException {
        Properties p = app(id);
        if (p == null) {
            return "{\"is_newest\":false,\"version\":0,\"normal_version\":0,\"light_version\":0,\"isExtSmallFlg\":\"0\"}";
        }
        boolean lightOk = hasLight(id);
        int current = version(p, light && lightOk);
        return "{\"is_newest\":" + (v == current) + ",\"version\":" + current
                + ",\"normal_version\":" + version(p, false)
                + ",\"light_version\":" + (lightOk ? version(p, true) : 0)
                + ",\"isExtSmallFlg\":\"" + (lightOk ? 1 : 0) + "\"}";
    }

    private static int flag(String id, String key) throws IOException {
        Properties p = app(id);
        return p == null ? 0 : Integer.parseInt(p.getProperty(key, "0"));
    }

    /** /res/<id>/<name> or /light/res/<id>/<name>: index.txt or a part zip. */
    private static void serveResource(HttpExchange ex, String path) throws IOException {
        boolean light = path.startsWith("/light/");
        String[] seg = path.substring(light ? "/light/res/".length() : "/res/".length()).split("/");
        Properties p = seg.length == 2 ? app(seg[0]) : null;
        if (p == null || (light && !hasLight(seg[0]))) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String index = buildIndex(seg[0], p, light, parts);
        if ("index.txt".equals(seg[1])) {
            send(ex, 200, "text/plain; charset=utf-8", index.getBytes(StandardCharsets.UTF_8));
        } else if (parts.containsKey(seg[1])) {
            send(ex, 200, "application/zip", parts.get(seg[1]));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * index.txt as the app parses it: a tab-separated header (app id, package, version, folder,
     * title, label, total size, light flag), then one row per part (zip name, joined file name,
     * split index, timestamp, zip CRC, resource version, joined size, joined CRC). Each file of
     * the variant's folder is cut into PART_SIZE pieces, each zipped as the single entry
     * "<base>_<n>" in "<base>_<n>.zip"; the zips are put into parts.
     */
    static String buildIndex(String id, Properties p, boolean light, Map<String, byte[]> parts) throws IOException {
        File dir = new File(dataDir, "apps/" + id + (light ? "/light" : "/normal"));
        File[] files = dir.listFiles();
        Arrays.sort(files);
        int version = version(p, light);
        StringBuilder rows = new StringBuilder();
        long total = 0;
        for (File f : files) {
            byte[] bytes = read(f);
            total += bytes.length;
            String base = f.getName().replaceAll("\\..*$", "");
            int n = 0;
            for (int off = 0; off == 0 || off < bytes.length; off += PART_SIZE, n++) {
                byte[] piece = Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + PART_SIZE));
                if (corrupt && piece.length > 0) {
                    piece[0] ^= 0x55;
                }
                String zipName = base + "_" + n + ".zip";
                byte[] zip = zip(base + "_" + n, piece);
                parts.put(zipName, zip);
                rows.append('\n').append(zipName).append('\t').append(f.getName()).append('\t').append(n)
                        .append('\t').append(f.lastModified()).append('\t').append(Long.toHexString(crc(zip)))
                        .append('\t').append(version).append('\t').append(bytes.length)
                        .append('\t').append(Long.toHexString(crc(bytes)));
            }
        }
        return id + '\t' + p.getProperty("package") + '\t' + version + "\tdata\t" + p.getProperty("title")
                + '\t' + p.getProperty("label") + '\t' + total + '\t' + (light ? 1 : 0) + rows + '\n';
    }

    private static byte[] zip(String entryName, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry(entryName);
            e.setTime(ENTRY_TIME);
            zip.putNextEntry(e);
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- common data

    /** data/common/common.properties: version and file (the file sits beside it). */
    private static Properties common() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "common/common.properties"))) {
            p.load(in);
        }
        return p;
    }

    private static int commonVersion() throws IOException {
        return Integer.parseInt(common().getProperty("version"));
    }

    /** /common/<version>/index.txt ("version,name,size,crcHex") or /common/<version>/<name>. */
    private static void serveCommon(HttpExchange ex, String path) throws IOException {
        Properties p = common();
        String[] seg = path.substring("/common/".length()).split("/");
        String name = p.getProperty("file");
        File file = new File(dataDir, "common/" + name);
        if (seg.length != 2 || !seg[0].equals(p.getProperty("version"))) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if ("index.txt".equals(seg[1])) {
            byte[] bytes = read(file);
            String line = p.getProperty("version") + "," + name + "," + bytes.length + "," + Long.toHexString(crc(bytes)) + "\n";
            send(ex, 200, "text/plain", line.getBytes(StandardCharsets.UTF_8));
        } else {
            sendFile(ex, seg[1].equals(name) ? file : null);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static int intParam(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static Map<String, String> parseForm(String s) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    static long crc(byte[] bytes) {
        CRC32 c = new CRC32();
        c.update(bytes);
        return c.getValue();
    }

    private static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", read(f));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
