// Stand-in for the publisher's content service: a small working replacement that answers from stubs/data.
package com.maven.mavenflip.stub;

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.stream.*;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ContentServiceStub {
    static final String TEXT = "text/plain; charset=utf-8";
    record J(String s) { public String toString() { return s; } }

    final List<String[]> rows = new ArrayList<>();
    final Map<String, String[]> users = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        var stub = new ContentServiceStub();
        for (String l : Files.readAllLines(data(), UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) stub.rows.add(l.split("\\|", -1));
        stub.kind("U").forEach(u -> stub.users.put(u[1], u));
        var s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", stub::handle);
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        var s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }

    /** stub.data, else stubs/data/content.txt of the working directory or a parent. */
    static Path data() {
        String p = System.getProperty("stub.data");
        Path d = Path.of("").toAbsolutePath();
        while (p == null && d.getParent() != null && !Files.exists(d.resolve("stubs/data"))) d = d.getParent();
        return p != null ? Path.of(p) : d.resolve("stubs/data/content.txt");
    }

    Stream<String[]> kind(String k) { return rows.stream().filter(r -> r[0].equals(k)); }

    List<String[]> pages(String ed) { return kind("G").filter(g -> g[2].equals(ed)).toList(); }

    static String q(String s) {
        var b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static J o(Object... kv) {
        var j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2)
            j.add(q((String) kv[i]) + ":" + (kv[i + 1] instanceof String s ? q(s) : String.valueOf(kv[i + 1])));
        return new J(j.toString());
    }

    static J a(Stream<?> s) { return new J(s.map(String::valueOf).collect(Collectors.joining(",", "[", "]"))); }

    static String url(String base, String path, String[] e, String page) {
        return base + path + "?cd=" + URLEncoder.encode(e[2], UTF_8) + "&ed=" + URLEncoder.encode(e[3], UTF_8) + "&page=" + page;
    }

    J issue(String[] e, String base, boolean full) {
        var pg = pages(e[3]);
        List<Object> kv = new ArrayList<>(List.of("id", e[1], "ed", e[3], "titulo", e[4],
                "data", LocalDate.parse(e[5]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                "capaedicao", pg.isEmpty() ? "" : url(base, "page", e, pg.get(0)[1]), "linkshare", e[6]));
        if (full) kv.addAll(List.of("cd", e[2],
                "pages", a(pg.stream().map(g -> o("pageId", new J(g[1]), "image", url(base, "page", e, g[1]),
                        "textURL", url(base, "text", e, g[1])))),
                "indexes", a(kind("I").filter(i -> i[1].equals(e[3])).map(i -> o("title", i[2], "pageId", new J(i[3])))),
                "banners", a(kind("B").filter(b -> b[1].equals(e[3])).map(b -> o("type", b[2], "src", url(base, "page", e, b[3]))))));
        return o(kv.toArray());
    }

    static Map<String, String> form(String s) {
        var m = new HashMap<String, String>();
        if (s != null) for (String p : s.split("&")) {
            String[] kv = p.split("=", 2);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
            if (!v.isEmpty()) m.put(URLDecoder.decode(kv[0], UTF_8), v);
        }
        return m;
    }

    static boolean is(String want, String... have) { return want == null || List.of(have).contains(want); }

    void handle(HttpExchange x) throws IOException {
        try {
            var p = form(x.getRequestURI().getRawQuery());
            p.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
            String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
            String[] e = kind("E").filter(r -> r[2].equals(p.get("cd")) && r[3].equals(p.get("ed"))).findFirst().orElse(null);
            String[] g = e == null ? null : pages(e[3]).stream().filter(r -> r[1].equals(p.get("page"))).findFirst().orElse(null);
            Object out = switch (x.getRequestURI().getPath()) {
                case "/catalog" -> a(kind("P").map(c -> o("cd", c[2], "titulo", c[3],
                        "issues", a(kind("E").filter(i -> i[2].equals(c[2])).map(i -> issue(i, base, false))))));
                case "/issue" -> e == null ? 404 : issue(e, base, true);
                case "/text" -> g == null ? 404 : g[3];
                case "/page" -> g == null ? 404 : png();
                case "/search" -> search(p);
                case "/subjects" -> a(kind("E").filter(i -> i[1].equals(p.get("idEdition"))).flatMap(i -> {
                    var pg = pages(i[3]);
                    var ids = pg.stream().map(r -> r[1]).toList();
                    return kind("I").filter(r -> r[1].equals(i[3]))
                            .map(r -> o("title", r[2], "text", pg.get(ids.indexOf(r[3]))[3], "indexEdition", ids.indexOf(r[3])));
                }));
                case "/menu" -> a(kind("M").map(m -> o("id", new J(m[1]), "name", m[2])));
                case "/news" -> a(kind("N").filter(n -> is(p.get("menuId"), n[2])).sorted((m, n) -> n[3].compareTo(m[3]))
                        .map(n -> o("id", new J(n[1]), "menuId", new J(n[2]), "title", n[4], "text", n[5])));
                case "/media" -> a(kind("V").map(v -> o("type", v[1], "title", v[2], "url", v[3])));
                case "/login" -> users.containsKey(p.get("cpf")) && users.get(p.get("cpf"))[2].equals(p.get("password")) ? 200 : 401;
                case "/register" -> Stream.of("name", "cpf", "password").anyMatch(k -> !p.containsKey(k)) ? 400
                        : users.putIfAbsent(p.get("cpf"), new String[]{"U", p.get("cpf"), p.get("password"), p.get("name")}) != null ? 409 : 200;
                default -> 404;
            };
            if (out instanceof Integer code) send(x, code, TEXT, "");
            else send(x, 200, out instanceof byte[] ? "image/png" : out instanceof J ? "application/json; charset=utf-8" : TEXT, out);
        } catch (RuntimeException ex) {
            send(x, 400, TEXT, ex);
        } finally {
            x.close();
        }
    }

    J search(Map<String, String> p) {
        String w = p.getOrDefault("word", "").toLowerCase(), t = p.get("titulo"), from = p.get("dateFrom"), to = p.get("dateTo");
        int dir = "asc".equalsIgnoreCase(p.get("order")) ? 1 : -1;
        return o("listIssue", a(kind("E").filter(e -> is(p.get("cd"), e[2]) && is(p.get("ed"), e[3]) && is(p.get("id"), e[1])
                        && kind("P").anyMatch(c -> c[2].equals(e[2]) && is(p.get("idPublish"), c[1], c[2]))
                        && (t == null || e[4].toLowerCase().contains(t.toLowerCase()))
                        && (from == null || e[5].compareTo(from) >= 0) && (to == null || e[5].compareTo(to) <= 0)
                        && is(p.get("year"), e[5].substring(0, 4))
                        && (p.get("month") == null || Integer.parseInt(p.get("month")) == Integer.parseInt(e[5].substring(5, 7))))
                .sorted((m, n) -> dir * m[5].compareTo(n[5]))
                .flatMap(e -> pages(e[3]).stream().filter(g -> !w.isEmpty() && g[3].toLowerCase().contains(w))
                        .map(g -> o("cd", e[2], "ed", e[3], "titulo", e[4], "pageId", new J(g[1]), "text", g[3])))
                .skip(20L * (Integer.parseInt(p.getOrDefault("page", "1")) - 1)).limit(20)));
    }

    static byte[] png() throws IOException {
        var im = new BufferedImage(300, 420, BufferedImage.TYPE_INT_RGB);
        var g = im.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 420);
        g.setColor(Color.LIGHT_GRAY);
        g.drawRect(0, 0, 299, 419);
        var b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    static void send(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] bytes ? bytes : String.valueOf(body).getBytes(UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }
}
