/*
 * Stand-in server. Replacement for the outside servers the app calls (radar-api.example,
 * mesonet1-3.agron.iastate.edu, alerts.weather.gov, forecast.weather.gov), for runs and tests on a
 * machine with no internet; every answer is computed from the request and the data files in
 * stubs/data.
 *
 * Usage: java -Djava.awt.headless=true -cp <classes> server.ReplacementServer <dataDir> <keystore.p12> <password>
 * Serves HTTPS on 127.0.0.1:443 and plain HTTP on 127.0.0.1:80 with the same handlers.
 */
package server;

import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class ReplacementServer {

    /** One line of alerts.txt: id|event|polygon|headline|description|instruction. */
    record Alert(String id, String event, String polygon, String headline, String description, String instruction) {}

    /** A response: status, content type and body. */
    record Reply(int status, String type, byte[] body) {
        static Reply text(int status, String type, String s) { return new Reply(status, type, s.getBytes(StandardCharsets.UTF_8)); }
        static Reply error(int status, String msg) { return text(status, "text/plain; charset=utf-8", msg + "\n"); }
    }

    static class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;
        BadRequest(String m) { super(m); }
    }

    private static final Pattern TILE = Pattern.compile(
            "/cache/tile\\.py/1\\.0\\.0/nexrad-n0r-900913-m(\\d{2,})m/(\\d{1,2})/(\\d{1,9})/(\\d{1,9})\\.png");
    /** Weather forecast office that issues the FTM of a radar site; other sites use their own id. */
    private static final Map<String, String> OFFICES = Map.of("ENX", "ALY", "BGM", "BGM", "TYX", "BGM", "OKX", "OKX", "BOX", "BOX");

    private final Path dataDir;

    ReplacementServer(Path dataDir) { this.dataDir = dataDir; }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: ReplacementServer <dataDir> <keystore.p12> <password>");
            System.exit(2);
        }
        ReplacementServer app = new ReplacementServer(Paths.get(args[0]));
        char[] pw = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        var pool = Executors.newFixedThreadPool(8);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", app::handle);
            s.setExecutor(pool);
            s.start();
        }
        System.out.println("ReplacementServer listening on https://127.0.0.1:443 and http://127.0.0.1:80, data " + app.dataDir);
    }

    void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            if (!ex.getRequestMethod().equals("GET")) r = Reply.error(405, "method not allowed");
            else r = dispatch(ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()));
        } catch (BadRequest e) {
            r = Reply.error(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.error(500, "internal error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body()); }
    }

    Reply dispatch(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/getimage.php": return radarFrame(q);
            case "/widget/getmap.php": return mapTile(q);
            case "/cap/us.atom": return atomFeed();
            case "/cap/wwacapget.php": return capAlert(q.get("x"));
            case "/product.php": return ftmPage(q);
        }
        Matcher m = TILE.matcher(path);
        if (m.matches()) {
            int z = Integer.parseInt(m.group(2)), x = Integer.parseInt(m.group(3)), y = Integer.parseInt(m.group(4));
            if (z <= 24 && x < (1L << z) && y < (1L << z)) return reflectivityTile(Integer.parseInt(m.group(1)), z, x, y);
        }
        return Reply.error(404, "not found: " + path);
    }

    // ---------------------------------------------------------------- radar-api.example

    Reply radarFrame(Map<String, String> q) throws Exception {
        String rid = need(q, "rid"), product = need(q, "product");
        int index = intParam(q, "index", 0, 5);
        String down = outages().get(rid.toUpperCase(Locale.ROOT));
        if (down != null) {
            BufferedImage img = new BufferedImage(599, 550, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = canvas(img, new Color(20, 20, 28));
            g.setColor(new Color(230, 80, 80));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
            g.drawString("Radar out of service", 110, 260);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
            g.drawString("K" + rid.toUpperCase(Locale.ROOT) + " " + product, 250, 300);
            return png(img);
        }
        int w = 900, h = 825;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(img, new Color(12, 14, 22));
        g.setColor(new Color(45, 50, 65));
        for (int i = 0; i <= w; i += 75) g.drawLine(i, 0, i, h);
        for (int i = 0; i <= h; i += 75) g.drawLine(0, i, w, i);
        g.drawOval(w / 2 - 400, h / 2 - 400, 800, 800);
        Random rnd = new Random((rid + "/" + product).hashCode());
        Color[] echo = {new Color(0, 200, 60), new Color(0, 140, 40), new Color(240, 230, 0), new Color(250, 140, 0), new Color(230, 20, 20)};
        int blobs = 4 + rnd.nextInt(4);
        for (int b = 0; b < blobs; b++) {
            int bx = 80 + rnd.nextInt(w - 260), by = 80 + rnd.nextInt(h - 260), size = 60 + rnd.nextInt(120);
            int dx = rnd.nextInt(21) - 10, dy = rnd.nextInt(21) - 10, core = 1 + rnd.nextInt(echo.length - 1);
            int cx = bx + dx * index * 3, cy = by + dy * index * 3;
            for (int level = 0; level <= core; level++) {   // nested ellipses, stronger echoes inside
                int s = size - level * size / (core + 2);
                g.setColor(echo[Math.min(level, echo.length - 1)]);
                g.fillOval(cx + (size - s) / 2, cy + (size - s) * 2 / 5, s, s * 3 / 4);
            }
        }
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        g.drawString(rid + " " + product + " frame " + index, 20, h - 20);
        return png(img);
    }

    Reply mapTile(Map<String, String> q) throws Exception {
        int x = intParam(q, "x", Integer.MIN_VALUE, Integer.MAX_VALUE), y = intParam(q, "y", Integer.MIN_VALUE, Integer.MAX_VALUE);
        int zoom = intParam(q, "zoom", 0, 30), theme = intParam(q, "theme", 0, 2);
        Color[][] palette = {   // background, land, grid, text per theme: 0 dark, 1 light, 2 satellite
            {new Color(22, 28, 48), new Color(48, 52, 60), new Color(70, 78, 100), new Color(200, 200, 210)},
            {new Color(238, 230, 210), new Color(214, 226, 190), new Color(190, 180, 160), new Color(60, 60, 60)},
            {new Color(24, 48, 30), new Color(92, 74, 44), new Color(60, 90, 60), new Color(235, 235, 220)}};
        Color[] c = palette[theme];
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(img, c[0]);
        Random rnd = new Random(Objects.hash(x, y, zoom));
        g.setColor(c[1]);
        for (int i = 0, n = 2 + rnd.nextInt(3); i < n; i++) {   // "land" polygons
            Polygon p = new Polygon();
            int px = rnd.nextInt(256), py = rnd.nextInt(256), r = 40 + rnd.nextInt(80);
            for (int k = 0; k < 7; k++) {
                double a = k * Math.PI * 2 / 7, rr = r * (0.6 + 0.4 * rnd.nextDouble());
                p.addPoint(px + (int) (rr * Math.cos(a)), py + (int) (rr * Math.sin(a)));
            }
            g.fillPolygon(p);
        }
        g.setColor(c[2]);
        for (int i = 0; i <= 256; i += 64) { g.drawLine(i, 0, i, 256); g.drawLine(0, i, 256, i); }
        g.setColor(c[3]);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString(zoom + "/" + x + "/" + y, 8, 20);
        return png(img);
    }

    // ---------------------------------------------------------------- mesonet*.agron.iastate.edu

    Reply reflectivityTile(int minutes, int z, int x, int y) throws IOException {
        // Unlike the real tile service, which shows observed radar echoes, this draws two to four
        // random translucent blobs. They are seeded by z, x and y, so a tile is the same on every
        // request. They are shifted 2 px left and 1 px up per unit of the path's first number,
        // wrapping at 256.
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Random rnd = new Random(Objects.hash(z, x, y));
        Color[] dbz = {new Color(0, 200, 0, 150), new Color(240, 240, 0, 170), new Color(240, 0, 0, 190)};
        for (int b = 0, n = 2 + rnd.nextInt(3); b < n; b++) {
            int size = 30 + rnd.nextInt(60);
            int cx = Math.floorMod(rnd.nextInt(256) - minutes * 2, 256), cy = Math.floorMod(rnd.nextInt(256) - minutes, 256);
            int core = rnd.nextInt(dbz.length);
            for (int level = 0; level <= core; level++) {
                int s = size - level * size / 3;
                g.setColor(dbz[level]);
                g.fillOval(cx - s / 2, cy - s / 2, s, s * 4 / 5);
            }
        }
        g.dispose();
        return png(img);
    }

    // ---------------------------------------------------------------- alerts.weather.gov

    Reply atomFeed() throws IOException {
        // Unlike the real feed of live alerts, the entries come from alerts.txt, read again on
        // each request. Every updated stamp, for the feed and each entry alike, is that file's
        // last-modified time.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cap=\"urn:oasis:names:tc:emergency:cap:1.1\">\n")
            .append("<id>https://alerts.weather.gov/cap/us.atom</id>\n")
            .append("<title>Current Watches, Warnings and Advisories for the United States Issued by the National Weather Service</title>\n")
            .append("<updated>").append(stamp("alerts.txt")).append("</updated>\n");
        for (Alert a : alerts()) {
            sb.append("<entry>\n<id>https://alerts.weather.gov/cap/wwacapget.php?x=").append(esc(a.id())).append("</id>\n")
              .append("<updated>").append(stamp("alerts.txt")).append("</updated>\n")
              .append("<title>").append(esc(a.headline())).append("</title>\n")
              .append("<summary>").append(esc(firstLine(a.description()))).append("</summary>\n")
              .append("<cap:event>").append(esc(a.event())).append("</cap:event>\n")
              .append("<cap:polygon>").append(esc(a.polygon())).append("</cap:polygon>\n</entry>\n");
        }
        return Reply.text(200, "application/atom+xml; charset=utf-8", sb.append("</feed>\n").toString());
    }

    /**
     * Real weather service CAP messages also carry fields such as urgency, severity and expiry;
     * this one builds only identifier, sender, sent, status, type, scope and one info block from
     * alerts.txt.
     */
    Reply capAlert(String id) throws IOException {
        for (Alert a : alerts()) {
            if (!a.id().equals(id)) continue;
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.1\">\n")
                .append("<identifier>").append(esc(a.id())).append("</identifier>\n")
                .append("<sender>w-nws.webmaster@noaa.gov</sender>\n<sent>").append(stamp("alerts.txt"))
                .append("</sent>\n<status>Actual</status>\n<msgType>Alert</msgType>\n<scope>Public</scope>\n<info>\n")
                .append("<event>").append(esc(a.event())).append("</event>\n")
                .append("<headline>").append(esc(a.headline())).append("</headline>\n")
                .append("<description>").append(esc(a.description())).append("</description>\n");
            if (!a.instruction().isEmpty()) sb.append("<instruction>").append(esc(a.instruction())).append("</instruction>\n");
            sb.append("<area>\n<polygon>").append(esc(a.polygon())).append("</polygon>\n</area>\n</info>\n</alert>\n");
            return Reply.text(200, "application/xml; charset=utf-8", sb.toString());
        }
        return Reply.error(404, "no such alert: " + id);
    }

    // ---------------------------------------------------------------- forecast.weather.gov

    Reply ftmPage(Map<String, String> q) throws Exception {
        // Instead of a text product issued by the weather service, the message comes from
        // outages.txt. It is stamped with that file's modified time in UTC as day, hour and
        // minute. A site with no line there gets one fixed sentence.
        String site = need(q, "issuedby").toUpperCase(Locale.ROOT);
        String msg = outages().get(site), pre;
        if (msg != null) {
            String when = DateTimeFormatter.ofPattern("ddHHmm").format(Files.getLastModifiedTime(dataDir.resolve("outages.txt")).toInstant().atOffset(ZoneOffset.UTC));
            pre = "\n000\nNOUS61 K" + OFFICES.getOrDefault(site, site) + " " + when + "\nFTM" + site + "\n\n" + msg + "\n";
        } else {
            pre = "No FTM message is in effect for K" + site + ".";
        }
        String html = "<!DOCTYPE html>\n<html><head><title>National Weather Service Text Product Display</title></head>\n<body>\n"
            + "<div id=\"content\">\n<pre class=\"glossaryProduct\">" + esc(pre) + "</pre>\n</div>\n</body></html>\n";
        return Reply.text(200, "text/html; charset=utf-8", html);
    }

    // ---------------------------------------------------------------- data files

    List<Alert> alerts() throws IOException {
        List<Alert> list = new ArrayList<>();
        for (String[] f : records("alerts.txt")) {
            if (f.length < 5) continue;
            String poly = f[2].trim().replaceAll("\\s+", " ");
            String first = poly.split(" ")[0];
            if (!poly.endsWith(" " + first)) poly += " " + first;   // close the ring as CAP does
            list.add(new Alert(f[0].trim(), f[1].trim(), poly, f[3].trim(), f[4].trim(), f.length > 5 ? f[5].trim() : ""));
        }
        return list;
    }

    /** Site id (upper-case) to status message. */
    Map<String, String> outages() throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] f : records("outages.txt")) if (f.length >= 2) m.put(f[0].trim().toUpperCase(Locale.ROOT), String.join("|", Arrays.copyOfRange(f, 1, f.length)).trim());
        return m;
    }

    /** Non-blank, non-comment lines split on '|', with a literal \n turned into a line break. */
    List<String[]> records(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            out.add(line.replace("\\n", "\n").split("\\|", -1));
        }
        return out;
    }

    String stamp(String file) throws IOException {
        return Files.getLastModifiedTime(dataDir.resolve(file)).toInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            try { m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException ignored) { /* malformed escape: parameter dropped */ }
        }
        return m;
    }

    static String need(Map<String, String> q, String name) throws BadRequest {
        String v = q.get(name);
        if (v == null || v.isBlank()) throw new BadRequest("missing parameter " + name);
        return v.trim();
    }

    static int intParam(Map<String, String> q, String name, int min, int max) throws BadRequest {
        try {
            int v = Integer.parseInt(need(q, name));
            if (v < min || v > max) throw new BadRequest(name + " out of range " + min + ".." + max);
            return v;
        } catch (NumberFormatException e) { throw new BadRequest("invalid integer " + name); }
    }

    static Graphics2D canvas(BufferedImage img, Color bg) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return g;
    }

    static Reply png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return new Reply(200, "image/png", bos.toByteArray());
    }

    static String firstLine(String s) { int i = s.indexOf('\n'); return i < 0 ? s : s.substring(0, i); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");   // text content only, never attributes
    }
}
