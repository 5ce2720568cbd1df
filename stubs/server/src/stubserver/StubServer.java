// Stand-in for the app's server (http://{api,app,service,jryq}.example/genki/, https:// for
// sign-in): answers the app's POSTed services from stubs/server/data.tsv and from what its users
// do (kept in memory), and serves the files its URLs name. JDK only, so the same code runs in
// the test JVM and standalone.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {
    static final String FILES = "http://api.example/genki/files/";
    static final int PAGE = 10;
    static final char[] TLS_PASSWORD = "stubserver".toCharArray();

    // uper: uid type nick avatar intro fans; article: aid uid title tag cover video playTime site
    // source create_time view like hd editor flag; banner: imageUrl redirectUrl; version: number url
    final Map<String, List<String[]>> data = new HashMap<>();
    final Map<String, String[]> upers = new LinkedHashMap<>();
    final Map<String, String[]> articles = new LinkedHashMap<>();
    final File dir;

    // State, kept as the app's users change it. Lists are newest first.
    final Map<String, Map<String, Object>> users = new HashMap<>();
    final Map<String, String> uidByOpenId = new HashMap<>();
    final Map<String, List<String>> follows = new HashMap<>();
    final Map<String, List<String>> likes = new HashMap<>();
    final Map<String, List<String>> history = new HashMap<>();
    final Map<String, Integer> views = new HashMap<>();
    final List<Map<String, Object>> comments = new ArrayList<>();
    final Map<String, Set<String>> commentLikes = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    public final List<String[]> feedback = new ArrayList<>();
    public final List<String[]> suggestedVideos = new ArrayList<>();
    public final List<String[]> reports = new ArrayList<>();
    /** The services asked for over TLS, in order. */
    public final List<String> overTls = new ArrayList<>();
    /** The instance this class loader started, if it started one. */
    public static volatile StubServer running;
    /**
     * Lets a test answer a service otherwise: given the service name, a body to send in place of
     * the answer, "" to close the connection with no answer, or null to answer as usual.
     */
    public static volatile Function<String, String> override;
    int nextUid = 1001, nextCommentId = 1, nextUpload = 1;

    StubServer(File dir) throws IOException {
        this.dir = dir;
        List<String[]> rows = null;
        for (String line : Files.readAllLines(new File(dir, "data.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                rows = new ArrayList<>();
                data.put(line.substring(1, line.length() - 1), rows);
            } else {
                rows.add(line.split("\t", -1));
            }
        }
        for (String[] u : data.get("uper")) upers.put(u[0], u);
        for (String[] a : data.get("article")) articles.put(a[0], a);
    }

    // ---- starting ----

    /** Starts the stand-in on 127.0.0.1:80 and 443 with daemon threads, unless something already listens there. */
    public static synchronized void ensureRunning() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 80), 1000);
            return;
        } catch (IOException notListening) {
            // start it below
        }
        final Exception[] failed = new Exception[1];
        // The server's threads take their daemon flag from the thread that starts it.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    start(true);
                } catch (BindException takenMeanwhile) {
                    // another class loader started it first
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failed[0] != null) throw new IllegalStateException("stub server did not start", failed[0]);
    }

    public static void main(String[] args) throws IOException {
        start(false);
        System.out.println("stub server: http://127.0.0.1:80/genki/ and https://127.0.0.1:443/genki/ (data from " + dir() + ")");
    }

    static File dir() {
        return new File(System.getProperty("stub.server.dir", "stubs/server"));
    }

    static void start(final boolean daemon) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        StubServer handler = new StubServer(dir());
        server.createContext("/genki/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(daemon);
            return t;
        }));
        server.start();
        // The app signs in over TLS: the same answers on 443, with the self-signed key of
        // stubs/server/tls.p12, which the tests' JVM trusts (-Djavax.net.ssl.trustStore).
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        try (InputStream in = new FileInputStream(new File(dir(), "tls.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, TLS_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, TLS_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        tls.createContext("/genki/", handler);
        tls.setExecutor(server.getExecutor());
        tls.start();
        running = handler;
    }

    // ---- HTTP ----

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/genki/files/")) {
                serveFile(ex, path.substring("/genki/files/".length()));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] file = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                file = multipart(body, boundary(type), p);
            } else {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            Function<String, String> o = override;
            String instead = o == null ? null : o.apply(p.getOrDefault("service", ""));
            if (instead != null) {
                if (!instead.isEmpty()) send(ex, 200, "application/json; charset=utf-8", instead.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            synchronized (this) {
                try {
                    if (ex instanceof HttpsExchange) overTls.add(p.getOrDefault("service", ""));
                    Object d = call(p.getOrDefault("service", ""), p, file);
                    answer.put("ret", 200);
                    answer.put("data", d);
                    answer.put("msg", "");
                } catch (IllegalArgumentException e) {
                    answer.put("ret", 400);
                    answer.put("data", null);
                    answer.put("msg", e.getMessage());
                }
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = uploads.get(name);
        }
        File f = new File(new File(dir, "files"), name);
        if (bytes == null && f.isFile()) bytes = Files.readAllBytes(f.toPath());
        if (bytes == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("no file " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".apk")
                    ? "application/vnd.android.package-archive" : name.endsWith(".mp4") ? "video/mp4"
                    : "application/octet-stream", bytes);
        }
    }

    // No cache headers: the app's Volley cache keys POSTs by URL alone.
    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static String boundary(String type) {
        String b = type.substring(type.indexOf("boundary=") + 9);
        if (b.indexOf(';') >= 0) b = b.substring(0, b.indexOf(';'));
        return b.replace("\"", "").trim();
    }

    static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    /** Puts the text parts into p and returns the bytes of the file part (null without one). */
    static byte[] multipart(byte[] b, String boundary, Map<String, String> p) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int at = indexOf(b, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            int next = indexOf(b, delim, start);
            int headEnd = indexOf(b, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + blank.length, to = next - 2;
            Matcher m = PART_NAME.matcher(head);
            if (head.contains("filename=")) {
                file = Arrays.copyOfRange(b, from, to);
            } else if (m.find()) {
                p.put(m.group(1), new String(b, from, to - from, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return file;
    }

    static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- services ----

    Object call(String service, Map<String, String> p, byte[] file) {
        String user = p.getOrDefault("userId", "");
        String page = p.get("page");
        switch (service) {
            case "User.OpenLogin": {
                String openId = p.getOrDefault("openId", "");
                if (openId.isEmpty()) throw new IllegalArgumentException("openId missing");
                String uid = uidByOpenId.get(openId);
                if (uid == null) {
                    uid = String.valueOf(nextUid++);
                    Map<String, Object> u = new LinkedHashMap<>();
                    u.put("uid", uid);
                    u.put("openId", openId);
                    u.put("openFrom", p.getOrDefault("openFrom", ""));
                    u.put("nick", p.getOrDefault("nick", ""));
                    u.put("avatar", p.getOrDefault("avatar", ""));
                    u.put("gender", p.getOrDefault("gender", ""));
                    u.put("createTime", now("yyyy-MM-dd HH:mm:ss"));
                    users.put(uid, u);
                    uidByOpenId.put(openId, uid);
                }
                return users.get(uid);
            }
            case "User.UpdateNick": {
                Map<String, Object> u = users.get(user);
                if (u == null) return false;
                u.put("nick", p.getOrDefault("nick", ""));
                return true;
            }
            case "User.UpdateAvatar": {
                Map<String, Object> u = users.get(user);
                if (u == null || file == null) return "";
                String name = "upload/" + user + "-" + nextUpload++ + ".png";
                uploads.put(name, file);
                u.put("avatar", FILES + name);
                return FILES + name;
            }
            case "User.getFollowUper": {
                List<Object> out = new ArrayList<>();
                for (String uid : page(list(follows, user), page)) out.add(uper(upers.get(uid), user));
                return out;
            }
            case "User.delHistory": {
                String aid = p.getOrDefault("aid", "");
                if (aid.isEmpty()) list(history, user).clear();
                else list(history, user).remove(aid);
                return true;
            }
            case "User.addLike": {
                needUser(user);
                article(p.get("aid"));
                List<String> l = list(likes, user);
                if (l.contains(p.get("aid"))) return false;
                l.add(0, p.get("aid"));
                return true;
            }
            case "User.delLike":
                list(likes, user).remove(p.getOrDefault("aid", ""));
                return true;
            case "User.Feedback":
                feedback.add(new String[] {user, p.getOrDefault("content", "")});
                return true;
            case "Uper.addFollow":
            case "Uper.delFollow": {
                needUser(user);
                String uperId = p.getOrDefault("uperId", "");
                if (!upers.containsKey(uperId)) throw new IllegalArgumentException("no uploader " + uperId);
                List<String> l = list(follows, user);
                l.remove(uperId);
                if (service.equals("Uper.addFollow")) l.add(0, uperId);
                return true;
            }
            case "Uper.getUperHome": {
                String[] u = upers.get(p.getOrDefault("uperId", ""));
                if (u == null) throw new IllegalArgumentException("no uploader " + p.get("uperId"));
                List<String[]> own = articlesOf(u[0]);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("uperInfo", uper(u, user));
                m.put("articleCount", own.size());
                m.put("fansCount", fans(u));
                m.put("articleList", articleList(page(own, page), user));
                return m;
            }
            case "Explore.GetUperList":
            case "Explore.GetUperStarList": {
                String type = service.equals("Explore.GetUperList") ? "0" : "1";
                List<String[]> ofType = new ArrayList<>();
                for (String[] u : upers.values()) if (u[1].equals(type)) ofType.add(u);
                List<Object> out = new ArrayList<>();
                for (String[] u : page(ofType, page)) out.add(uper(u, user));
                return out;
            }
            case "Article.GetArticleListRecommend": {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> banners = new ArrayList<>();
                if (pageNumber(page) == 1) {
                    for (String[] b : data.get("banner")) {
                        Map<String, Object> bm = new LinkedHashMap<>();
                        bm.put("imageUrl", b[0]);
                        bm.put("redirectUrl", b[1]);
                        banners.add(bm);
                    }
                }
                m.put("bannerList", banners);
                List<String[]> pageRows = page(new ArrayList<>(articles.values()), page);
                m.put("articleList", articleList(pageRows, user));
                // An uploader the user does not follow yet, a different one on each page.
                List<String[]> notFollowed = new ArrayList<>();
                for (String[] u : upers.values()) {
                    if (!list(follows, user).contains(u[0]) && !articlesOf(u[0]).isEmpty()) notFollowed.add(u);
                }
                if (!pageRows.isEmpty() && !notFollowed.isEmpty()) {
                    String[] u = notFollowed.get((pageNumber(page) - 1) % notFollowed.size());
                    Map<String, Object> rec = new LinkedHashMap<>();
                    rec.put("uperInfo", uper(u, user));
                    List<String[]> own = articlesOf(u[0]);
                    rec.put("articleList", articleList(own.subList(0, Math.min(6, own.size())), user));
                    m.put("recUper", rec);
                }
                return m;
            }
            case "Article.GetArticleListFollow": {
                List<String[]> rows = new ArrayList<>();
                for (String[] a : articles.values()) if (list(follows, user).contains(a[1])) rows.add(a);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("followUperNumber", list(follows, user).size());
                m.put("articleList", articleList(page(rows, page), user));
                return m;
            }
            case "Article.GetArticleListHis":
            case "Article.GetArticleListFav": {
                List<String[]> rows = new ArrayList<>();
                for (String aid : list(service.endsWith("His") ? history : likes, user)) rows.add(articles.get(aid));
                return articleList(page(rows, page), user);
            }
            case "Article.getListRank": {
                List<String[]> rows = new ArrayList<>(articles.values());
                rows.sort((a, b) -> Integer.compare(view(b), view(a)));
                return articleList(page(rows, page), user);
            }
            case "Article.getListEditorLike": {
                List<String[]> rows = new ArrayList<>();
                for (String[] a : articles.values()) if (a[13].equals("1")) rows.add(a);
                return articleList(page(rows, page), user);
            }
            case "Article.search": {
                String text = p.getOrDefault("text", "").toLowerCase();
                List<String[]> rows = new ArrayList<>();
                for (String[] a : articles.values()) {
                    if (a[2].toLowerCase().contains(text) || a[3].toLowerCase().contains(text)) rows.add(a);
                }
                return articleList(page(rows, page), user);
            }
            case "Article.GetArticle": {
                String[] a = article(p.get("aid"));
                views.merge(a[0], 1, Integer::sum);
                if (!user.isEmpty()) {
                    list(history, user).remove(a[0]);
                    list(history, user).add(0, a[0]);
                }
                Map<String, Object> m = article(a, user);
                int total = 0;
                for (Map<String, Object> c : comments) if (c.get("aid").equals(a[0])) total++;
                m.put("totalComment", total);
                return m;
            }
            case "Article.AddVideo":
                suggestedVideos.add(new String[] {user, p.getOrDefault("url", ""), p.getOrDefault("title", "")});
                return true;
            case "Tag.getHotKey": {
                List<Object> out = new ArrayList<>();
                for (String[] k : data.get("hotkey")) out.add(k[0]);
                return out;
            }
            case "Comment.GetCommentList": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> c : comments) {
                    if (c.get("aid").equals(p.getOrDefault("aid", ""))) out.add(comment(c, user));
                }
                return out;
            }
            case "Comment.Comment": {
                needUser(user);
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("id", String.valueOf(nextCommentId++));
                c.put("aid", p.getOrDefault("aid", ""));
                c.put("content", p.getOrDefault("content", ""));
                c.put("isReply", "1".equals(p.get("isReply")) ? 1 : 0);
                c.put("userId", user);
                c.put("avatar", p.getOrDefault("avatar", ""));
                c.put("nick", p.getOrDefault("nick", ""));
                for (String k : new String[] {"replyContent", "replyAvatar", "replyNick", "replyUserId"}) {
                    c.put(k, p.getOrDefault(k, ""));
                }
                c.put("datetime", now("yyyy-MM-dd HH:mm"));
                comments.add(0, c);
                return comment(c, user);
            }
            case "Comment.Like": {
                needUser(user);
                Map<String, Object> c = findComment(p.get("commentId"));
                return commentLikes.computeIfAbsent((String) c.get("id"), k -> new HashSet<>()).add(user);
            }
            case "Comment.Del": {
                Map<String, Object> c = findComment(p.get("commentId"));
                // Only the comment's own user may delete it; for anyone else nothing changes.
                if (user.isEmpty() || !user.equals(c.get("userId"))) return false;
                comments.remove(c);
                return true;
            }
            case "Comment.Report":
                findComment(p.get("commentId"));
                reports.add(new String[] {user, p.get("commentId"), p.getOrDefault("content", "")});
                return true;
            case "Tool.getVersion": {
                String[] v = data.get("version").get(0);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("version", Integer.parseInt(v[0]));
                m.put("url", v[1]);
                return m;
            }
            default:
                throw new IllegalArgumentException("unknown service " + service);
        }
    }

    // ---- answers' shapes ----

    Map<String, Object> uper(String[] u, String user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", u[0]);
        m.put("nick", u[2]);
        m.put("avatar", u[3]);
        m.put("intro", u[4]);
        m.put("type", u[1]);
        m.put("fansNumber", String.valueOf(fans(u)));
        m.put("videoNumber", String.valueOf(articlesOf(u[0]).size()));
        m.put("isFollow", list(follows, user).contains(u[0]));
        return m;
    }

    Map<String, Object> article(String[] a, String user) {
        String[] u = upers.get(a[1]);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("uid", u[0]);
        info.put("nick", u[2]);
        info.put("type", u[1]);
        info.put("avatar", u[3]);
        int likeCount = Integer.parseInt(a[11]);
        for (List<String> l : likes.values()) if (l.contains(a[0])) likeCount++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("aid", a[0]);
        m.put("title", a[2]);
        m.put("tag", a[3]);
        m.put("cover", a[4]);
        m.put("video", a[5]);
        m.put("playTime", a[6]);
        m.put("site", a[7]);
        m.put("source", a[8]);
        m.put("create_time", a[9]);
        m.put("view", String.valueOf(view(a)));
        m.put("likeNumber", String.valueOf(likeCount));
        m.put("shitNumber", "0");
        m.put("hd", a[12].equals("1"));
        m.put("star", Integer.parseInt(a[13]));
        m.put("flag", Integer.parseInt(a[14]));
        m.put("isLike", list(likes, user).contains(a[0]));
        m.put("isShit", false);
        m.put("uperInfo", info);
        return m;
    }

    List<Object> articleList(List<String[]> rows, String user) {
        List<Object> out = new ArrayList<>();
        for (String[] a : rows) out.add(article(a, user));
        return out;
    }

    Map<String, Object> comment(Map<String, Object> c, String user) {
        Set<String> liked = commentLikes.getOrDefault((String) c.get("id"), Collections.<String>emptySet());
        Map<String, Object> m = new LinkedHashMap<>(c);
        m.put("likeNumber", String.valueOf(liked.size()));
        m.put("isLike", liked.contains(user));
        return m;
    }

    // ---- helpers ----

    int fans(String[] u) {
        int n = Integer.parseInt(u[5]);
        for (List<String> l : follows.values()) if (l.contains(u[0])) n++;
        return n;
    }

    int view(String[] a) {
        return Integer.parseInt(a[10]) + views.getOrDefault(a[0], 0);
    }

    List<String[]> articlesOf(String uid) {
        List<String[]> out = new ArrayList<>();
        for (String[] a : articles.values()) if (a[1].equals(uid)) out.add(a);
        return out;
    }

    String[] article(String aid) {
        String[] a = articles.get(aid == null ? "" : aid);
        if (a == null) throw new IllegalArgumentException("no article " + aid);
        return a;
    }

    Map<String, Object> findComment(String id) {
        for (Map<String, Object> c : comments) if (c.get("id").equals(id)) return c;
        throw new IllegalArgumentException("no comment " + id);
    }

    static void needUser(String user) {
        if (user.isEmpty()) throw new IllegalArgumentException("not logged in");
    }

    static List<String> list(Map<String, List<String>> m, String user) {
        return m.computeIfAbsent(user, k -> new ArrayList<>());
    }

    static int pageNumber(String page) {
        try {
            return Math.max(1, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Page n (from 1) of 10 rows; an empty list past the end. */
    static <T> List<T> page(List<T> all, String page) {
        int from = (pageNumber(page) - 1) * PAGE;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
