/*
 * Stub server: a stand-in, for tests and local runs only, for every server the app talks to
 * (the app API hosts, restapi.amap.com, OSS bucket and images.example, the sticker hosts, the IM
 * relay im.example and the SMS service sms.example). Every answer is
 * computed from the request and the in-memory state, which starts from the seed file
 * stubs/server/stubserver/seed.json (path from system property "stub.seed", relative to the
 * working directory, i.e. the project root under Maven).
 *
 * It listens on 127.0.0.1:80 (http) and :443 (https, only when a keystore is given: system
 * property "stub.tls.keystore" or the first main argument; PKCS12, password "changeit"). Ports can
 * be moved with -Dstub.http.port / -Dstub.https.port. Hosts are routed by the Host header.
 *
 * In-process: StubServer.start() (idempotent per JVM). Standalone, from the project root (as root,
 * after `mvn test-compile`):
 *   java -cp "target/test-classes:target/classes:$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)" \
 *       stubserver.StubServer target/test-tls/server.p12
 */
package stubserver;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {

    static final String BUCKET_HOST = "example-app-bucket.oss-cn-shenzhen.aliyuncs.com";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Keys of the user JSON that only the user himself sees. */
    static final String[] SELF_ONLY = {"sessionId", "phone", "imSig", "imTimestamp", "getui", "mipush", "xgpush",
            "beansCoinNum", "freeNum", "makeMoneyBalance", "thatDayMoney"};
    /** Seed lists that are catalogues; every other seed array is a list of records (uid -> target). */
    static final Set<String> CATALOGUES = new HashSet<>(Arrays.asList("defaults", "cities", "poiTypes",
            "datingTemplates", "flowers", "beansPrices", "memberPrices", "makeMoneyMemberPrices", "apps", "stickerPacks", "users"));

    private static StubServer instance;

    private final JsonObject seed;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> rel = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, List<JsonObject>> inboxes = new HashMap<>();
    private final Map<String, Long> imSeen = new HashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Set<String> seedKeys = new HashSet<>();
    private final List<JsonObject> received = new ArrayList<>();
    private final Map<String, Api> api = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    private int nextUid = 20001;

    interface Api {
        Object call(Req r) throws Exception;
    }

    /** An answer with a code other than 200 and a message the app shows. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }

        Fail(String msg) {
            this(400, msg);
        }
    }

    /** One request as the handlers see it: form/query parameters, raw body, session user. */
    static final class Req {
        String method, host, path, body;
        byte[] raw;
        Headers headers;
        Map<String, String> p = new LinkedHashMap<>();
        JsonObject me;
        String session;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k) {
            return (int) toLong(s(k));
        }

        long l(String k) {
            return toLong(s(k));
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        JsonObject me() {
            if (me == null) throw new Fail(401, "请先登录");
            return me;
        }

        int uid() {
            return num(me(), "uid");
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonObject o) {
            return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ start and test accessors

    /** Starts the server once per JVM (http on 80, https on 443 when stub.tls.keystore is set). */
    public static synchronized StubServer start() {
        if (instance != null) return instance;
        try {
            System.setProperty("java.awt.headless", "true");
            StubServer s = new StubServer(loadSeed());
            int httpPort = Integer.getInteger("stub.http.port", 80);
            int httpsPort = Integer.getInteger("stub.https.port", 443);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
            http.createContext("/", s);
            http.setExecutor(Executors.newCachedThreadPool(daemon()));
            http.start();
            String ks = System.getProperty("stub.tls.keystore");
            if (ks != null && !ks.isEmpty()) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(ks)));
                https.createContext("/", s);
                https.setExecutor(Executors.newCachedThreadPool(daemon()));
                https.start();
            } else {
                System.out.println("StubServer: no stub.tls.keystore, https not served");
            }
            System.out.println("StubServer: listening on 127.0.0.1:" + httpPort + (ks != null ? " and :" + httpsPort : ""));
            instance = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("StubServer could not start", e);
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("stub.tls.keystore", args[0]);
        start();
    }

    /** The last SMS code sent to the phone, or null. */
    public static String smsCode(String phone) {
        synchronized (start()) {
            return instance.smsCodes.get(phone);
        }
    }

    /** Copy of the IM messages the relay holds for the user (relay fields: from, to, type, msgId, time, userData, text, ...). */
    public static List<JsonObject> imInbox(String userid) {
        synchronized (start()) {
            return instance.inboxes.getOrDefault(userid, new ArrayList<>()).stream().map(JsonObject::deepCopy).collect(Collectors.toList());
        }
    }

    /** Puts a message into the relay as if POST /im/send had been called with these form fields; returns its msgId. */
    public static String imSend(Map<String, String> form) {
        synchronized (start()) {
            Req r = new Req();
            r.p.putAll(form);
            return instance.imQueue(r);
        }
    }

    /** Parameters (form fields, query, or "_body" for a JSON body) of each request the app sent to this path, oldest first. */
    public static List<Map<String, String>> sent(String path) {
        synchronized (start()) {
            List<Map<String, String>> out = new ArrayList<>();
            for (JsonObject o : instance.received) {
                if (str(o, "path").equals(path)) out.add(GSON.fromJson(o.get("params"), new TypeToken<Map<String, String>>() { }.getType()));
            }
            return out;
        }
    }

    /** Copy of the stored user (including the private "_" keys such as _password). */
    public static JsonObject user(int uid) {
        synchronized (start()) {
            JsonObject u = instance.users.get(uid);
            return u == null ? null : u.deepCopy();
        }
    }

    /** Freezes or unfreezes an account, as the operators of the real service would. */
    public static void setFrozen(int uid, boolean frozen) {
        synchronized (start()) {
            instance.users.get(uid).addProperty("isFreeze", frozen);
        }
    }

    /**
     * Marks an order paid, as the payment platform's notice would on the real service, and credits
     * it: membership months (make-money plans also the make-money membership) or beans. Tests only.
     */
    public static void payOrder(String orderSn) {
        synchronized (start()) {
            JsonObject o = instance.rel("orders").stream().filter(x -> str(x, "orderSn").equals(orderSn)).findFirst().get();
            if (bool(o, "paid")) return;
            o.addProperty("paid", true);
            JsonObject u = instance.users.get(num(o, "uid"));
            if (str(o, "kind").equals("beans")) {
                JsonObject item = instance.catalogueItem("beansPrices", num(o, "target"));
                u.addProperty("beansCoinNum", num(u, "beansCoinNum") + num(item, "number") + num(item, "presentNum"));
                return;
            }
            JsonObject item = instance.catalogueItem("memberPrices", num(o, "target"));
            if (item == null) {
                item = instance.catalogueItem("makeMoneyMemberPrices", num(o, "target"));
                set(u, "isMakeMoneyMember", true, "makeMoneyDay", num(item, "highestMoney"));
            }
            long from = Math.max(System.currentTimeMillis(), lng(u, "deadline"));
            set(u, "isMember", true, "deadline", from + num(item, "months") * 30L * 86400000L);
        }
    }

    /** The bytes of an OSS object (uploads, IM files), or null. */
    public static byte[] object(String key) {
        synchronized (start()) {
            return instance.objects.get(key);
        }
    }

    private static ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        };
    }

    private static SSLContext sslContext(String path) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static JsonObject loadSeed() throws Exception {
        Path file = Paths.get(System.getProperty("stub.seed", "stubs/server/stubserver/seed.json"));
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ------------------------------------------------------------------ seed

    private StubServer(JsonObject seed) {
        this.seed = seed;
        prepare(seed, System.currentTimeMillis());
        JsonObject defaults = seed.getAsJsonObject("defaults");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = defaults.deepCopy();
            for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) u.add(kv.getKey(), kv.getValue());
            users.put(num(u, "uid"), u);
            nextUid = Math.max(nextUid, num(u, "uid") + 1);
        }
        for (Map.Entry<String, JsonElement> kv : seed.entrySet()) {
            if (CATALOGUES.contains(kv.getKey()) || !kv.getValue().isJsonArray()) continue;
            for (JsonElement e : kv.getValue().getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("id", nextId++);
                if (!o.has("createTime")) o.addProperty("createTime", System.currentTimeMillis());
                rel(kv.getKey()).add(o);
            }
        }
        routes();
    }

    /**
     * Seed times are relative: a key "xxxMin" (minutes from now) becomes "xxx" in epoch ms. Object keys named in the
     * seed ("seed/...", or a full images.example URL of one: pictures, icons, apks) are served as generated content though nobody uploaded them.
     */
    private void prepare(JsonElement e, long now) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) prepare(c, now);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new ArrayList<>(o.keySet())) {
                if (k.endsWith("Min") && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber()) {
                    o.addProperty(k.substring(0, k.length() - 3), now + o.get(k).getAsLong() * 60000L);
                    o.remove(k);
                } else {
                    prepare(o.get(k), now);
                }
            }
        } else if (e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("seed/")) {
            seedKeys.add(e.getAsString());
        } else if (e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("http://images.example/seed/")) {
            seedKeys.add(e.getAsString().substring("http://images.example/".length()));
        }
    }

    // ------------------------------------------------------------------ small helpers

    /** Field readers that take a missing object, key or JSON null as ""/0/false. */
    static JsonElement el(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? JsonNull.INSTANCE : e;
    }

    static String str(JsonObject o, String k) {
        return el(o, k).isJsonNull() ? "" : el(o, k).getAsString();
    }

    static int num(JsonObject o, String k) {
        return el(o, k).isJsonNull() ? 0 : el(o, k).getAsInt();
    }

    static long lng(JsonObject o, String k) {
        return el(o, k).isJsonNull() ? 0 : el(o, k).getAsLong();
    }

    static double dbl(JsonObject o, String k) {
        return el(o, k).isJsonNull() ? 0 : el(o, k).getAsDouble();
    }

    static boolean bool(JsonObject o, String k) {
        return !el(o, k).isJsonNull() && el(o, k).getAsBoolean();
    }

    static JsonObject obj(Object... kv) {
        return set(new JsonObject(), kv);
    }

    /** Puts the key/value pairs into o and returns it. */
    static JsonObject set(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    static List<JsonObject> list(JsonElement arr) {
        List<JsonObject> out = new ArrayList<>();
        if (arr != null && arr.isJsonArray()) for (JsonElement e : arr.getAsJsonArray()) out.add(e.getAsJsonObject());
        return out;
    }

    static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
        if (pageSize <= 0) return all;
        int from = (Math.max(pageNo, 1) - 1) * pageSize;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String today() {
        return LocalDate.now().toString();
    }

    private List<JsonObject> rel(String name) {
        return rel.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private JsonObject findRel(String name, int uid, int target) {
        for (JsonObject o : rel(name)) if (num(o, "uid") == uid && num(o, "target") == target) return o;
        return null;
    }

    private JsonObject addRel(String name, int uid, int target) {
        JsonObject o = obj("id", nextId++, "uid", uid, "target", target, "createTime", System.currentTimeMillis());
        rel(name).add(o);
        return o;
    }

    private List<JsonObject> newestFirst(String name, Predicate<JsonObject> keep) {
        return rel(name).stream().filter(keep).sorted(Comparator.comparingLong((JsonObject o) -> lng(o, "createTime")).reversed())
                .collect(Collectors.toList());
    }

    /** One page (pageNo, pageSize) of a record list, newest first, each record shown through the view. */
    private JsonArray rows(String name, Predicate<JsonObject> keep, Req r, Function<JsonObject, JsonObject> view) {
        JsonArray out = new JsonArray();
        for (JsonObject o : page(newestFirst(name, keep), r.i("pageNo"), r.i("pageSize"))) out.add(view.apply(o));
        return out;
    }

    /** The fields of a person shown in list rows (visitors, follows, blacklist). */
    private static JsonObject face(JsonObject row, JsonObject u, Object... more) {
        return set(obj("id", num(row, "id"), "uid", num(u, "uid"), "avatarUrl", str(u, "avatarUrl"), "nickname", str(u, "nickname"),
                "sex", num(u, "sex"), "birthday", lng(u, "birthday"), "signature", str(u, "signature")), more);
    }

    private JsonObject userOr(int uid) {
        JsonObject u = users.get(uid);
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private JsonObject catalogueItem(String list, int id) {
        for (JsonObject o : list(seed.get(list))) if (num(o, "id") == id) return o;
        return null;
    }

    private JsonObject byPhone(String phone) {
        for (JsonObject u : users.values()) if (!phone.isEmpty() && str(u, "phone").equals(phone)) return u;
        return null;
    }

    private static void checkPhone(String phone) {
        if (!phone.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
    }

    private void checkSmsCode(String phone, String code) {
        String sent = smsCodes.get(phone);
        if (sent == null) throw new Fail("请先获取验证码");
        if (!sent.equals(code)) throw new Fail("验证码错误");
    }

    // ------------------------------------------------------------------ user views

    /** Users that the viewer may see: not himself, not frozen, no blacklist either way. */
    private boolean visible(JsonObject u, int viewer) {
        int uid = num(u, "uid");
        return uid != viewer && !bool(u, "isFreeze") && findRel("blacklist", viewer, uid) == null && findRel("blacklist", uid, viewer) == null;
    }

    private boolean online(JsonObject u) {
        int uid = num(u, "uid");
        long now = System.currentTimeMillis();
        return sessions.containsValue(uid) || now - imSeen.getOrDefault(String.valueOf(uid), 0L) < 5 * 60000L
                || now - lng(u, "_lastLoginTime") < 10 * 60000L;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    private double distance(JsonObject a, JsonObject b) {
        return distance(dbl(a, "latitude"), dbl(a, "longitude"), dbl(b, "latitude"), dbl(b, "longitude"));
    }

    /** Membership ends at the deadline. */
    static boolean member(JsonObject u) {
        return bool(u, "isMember") && lng(u, "deadline") > System.currentTimeMillis();
    }

    private static boolean located(JsonObject u) {
        return dbl(u, "latitude") != 0 || dbl(u, "longitude") != 0;
    }

    private JsonArray pictures(int uid) {
        JsonArray a = new JsonArray();
        for (JsonObject p : newestFirst("pictures", p -> num(p, "uid") == uid)) a.add(picture(p));
        return a;
    }

    private JsonObject picture(JsonObject p) {
        JsonObject owner = users.get(num(p, "uid"));
        return obj("id", num(p, "id"), "uid", num(p, "uid"), "avatarUrl", str(owner, "avatarUrl"), "nickname", str(owner, "nickname"),
                "path", str(p, "path"), "createTime", lng(p, "createTime"), "width", num(p, "width"), "height", num(p, "height"),
                "size", num(p, "size"), "city", str(owner, "city"));
    }

    /** The user JSON (model.User keys) as the viewer sees it; viewer null = anonymous. */
    private JsonObject userView(JsonObject u, JsonObject viewer) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> kv : u.entrySet()) if (!kv.getKey().startsWith("_")) o.add(kv.getKey(), kv.getValue().deepCopy());
        int uid = num(u, "uid");
        o.addProperty("isOnline", online(u));
        o.add("pictures", pictures(uid));
        o.addProperty("isMember", member(u));
        if (viewer == null || num(viewer, "uid") != uid) {
            for (String k : SELF_ONLY) o.remove(k);
        }
        if (viewer != null && num(viewer, "uid") != uid) {
            o.addProperty("isFollow", findRel("follows", num(viewer, "uid"), uid) != null);
            o.addProperty("isSameCity", !str(u, "city").isEmpty() && str(u, "city").equals(str(viewer, "city")));
            if (located(u) && located(viewer)) {
                o.addProperty("distance", distance(viewer, u));
                double bearing = Math.toDegrees(Math.atan2(dbl(u, "longitude") - dbl(viewer, "longitude"), dbl(u, "latitude") - dbl(viewer, "latitude")));
                o.addProperty("offsetDirection", (int) Math.round((bearing + 360) % 360 / 45) % 8);
            }
        }
        return o;
    }

    /** The user JSON for the user himself after a login, with his session and IM credentials. */
    private JsonObject selfView(JsonObject u, String session) {
        JsonObject o = userView(u, u);
        if (session != null) o.addProperty("sessionId", session);
        String ts = String.valueOf(lng(u, "_lastLoginTime"));
        o.addProperty("imTimestamp", ts);
        o.addProperty("imSig", md5((str(u, "imAppKey") + num(u, "uid") + ts).getBytes(StandardCharsets.UTF_8)));
        return o;
    }

    /** Login answer: frozen accounts get their user with isFreeze and no session. */
    private JsonObject login(JsonObject u, boolean isNew) {
        u.addProperty("_lastLoginTime", System.currentTimeMillis());
        String session = null;
        if (!bool(u, "isFreeze")) {
            session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, num(u, "uid"));
        }
        JsonObject o = selfView(u, session);
        o.addProperty("isNewRegister", isNew);
        return o;
    }

    private JsonObject newUser(String nickname, int sex) {
        JsonObject u = set(seed.getAsJsonObject("defaults").deepCopy(), "uid", nextUid++, "nickname", nickname, "sex", sex);
        users.put(num(u, "uid"), u);
        return u;
    }

    // ------------------------------------------------------------------ HTTP entry

    @Override
    public void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req();
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            r.method = ex.getRequestMethod();
            r.path = uri.getRawPath().replaceAll("/{2,}", "/");
            r.headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) {
                r.raw = in.readAllBytes();
            }
            r.body = new String(r.raw, StandardCharsets.UTF_8);
            parseForm(uri.getRawQuery(), r.p);
            String ct = String.valueOf(r.headers.getFirst("Content-Type"));
            if (ct.contains("json")) r.p.put("_body", r.body);
            else if (ct.contains("x-www-form-urlencoded")) parseForm(r.body, r.p);
            synchronized (this) {
                if (!r.path.startsWith("/im/file") && !"PUT".equals(r.method)) {
                    received.add(obj("host", r.host, "path", r.path, "method", r.method, "params", r.p));
                }
                reply = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, obj("code", 500, "msg", String.valueOf(e)));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private Reply route(Req r) throws Exception {
        switch (r.host) {
            case "im.example":
                return im(r);
            case "sms.example":
                return sms(r);
            case "restapi.amap.com":
                return amap(r);
            case BUCKET_HOST:
            case "images.example":
                return oss(r);
            case "sticker-assets.example":
            case "sticker-storage.example":
                String key = r.path.substring(1);
                byte[] b = objects.get(key);
                return b != null ? new Reply(200, contentType(key), b) : new Reply(200, "image/png", png(160, 160, key, -1));
            default:
                return callApi(r);
        }
    }

    private Reply callApi(Req r) {
        Api a = api.get(r.path);
        if (a == null) return Reply.json(404, obj("code", 404, "msg", "接口不存在: " + r.path));
        r.session = r.headers.getFirst("session_id");
        Integer uid = r.session == null ? null : sessions.get(r.session);
        r.me = uid == null ? null : users.get(uid);
        try {
            Object data = a.call(r);
            JsonObject out = obj("code", 200, "msg", "success");
            if (data != null) out.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
            return Reply.json(200, out);
        } catch (Fail f) {
            return Reply.json(200, obj("code", f.code, "msg", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.json(200, obj("code", 500, "msg", "服务器错误"));
        }
    }

    // ------------------------------------------------------------------ app API

    private void routes() {
        // accounts
        api.put("/users/mobile_is_exist", r -> {
            checkPhone(r.s("phone"));
            return byPhone(r.s("phone")) != null;
        });
        api.put("/sms/verify", r -> {
            checkSmsCode(r.s("phone"), r.s("code"));
            if (r.i("type") == 2 && r.me != null) {
                JsonObject other = byPhone(r.s("phone"));
                if (other != null && other != r.me) throw new Fail("该手机号已绑定其他账号");
                set(r.me, "phone", r.s("phone"), "isCheckPhone", true);
            }
            return 200;
        });
        api.put("/users/register", r -> {
            String phone = r.s("phone");
            checkPhone(phone);
            if (byPhone(phone) != null) throw new Fail("该手机号已注册");
            checkSmsCode(phone, r.s("sms_code"));
            if (r.s("nickname").isEmpty() || r.s("password").isEmpty()) throw new Fail("昵称和密码不能为空");
            JsonObject u = set(newUser(r.s("nickname"), r.i("sex")), "phone", phone, "isCheckPhone", true, "_password", r.s("password"),
                    "avatarUrl", r.s("avatar_url"));
            smsCodes.remove(phone);
            return login(u, true);
        });
        api.put("/users/login", r -> {
            JsonObject u = byPhone(r.s("account"));
            if (u == null && r.s("account").matches("\\d{1,9}")) u = users.get(r.i("account"));
            if (u == null) throw new Fail("账号不存在");
            if (!str(u, "_password").equals(r.s("pwd"))) throw new Fail("密码错误");
            return login(u, false);
        });
        api.put("/users/login_qq", r -> {
            if (r.s("token").isEmpty() || r.s("openid").isEmpty()) throw new Fail("QQ授权失败");
            return thirdLogin("_qqOpenid", r.s("openid"), "QQ用户");
        });
        api.put("/users/login_wechat", r -> {
            if (r.s("code").isEmpty()) throw new Fail("微信授权失败");
            return thirdLogin("_wechatOpenid", "wx-" + r.s("code"), "微信用户");
        });
        api.put("/users/verify_login", r -> {
            if (r.me == null) throw new Fail(401, "登录已失效，请重新登录");
            r.me.addProperty("_lastLoginTime", System.currentTimeMillis());
            return selfView(r.me, r.session);
        });
        api.put("/users/logout", r -> {
            r.me();
            sessions.remove(r.session);
            return null;
        });
        api.put("/users/modify_pwd", r -> {
            if (r.s("pwd").isEmpty()) throw new Fail("密码不能为空");
            r.me().addProperty("_password", r.s("pwd"));
            return null;
        });
        api.put("/users/forget_pwd/modify", r -> {
            JsonObject u = byPhone(r.s("phone"));
            if (u == null) throw new Fail("该手机号未注册");
            checkSmsCode(r.s("phone"), r.s("code"));
            if (r.s("password").isEmpty()) throw new Fail("密码不能为空");
            u.addProperty("_password", r.s("password"));
            smsCodes.remove(r.s("phone"));
            return null;
        });

        // profile and place
        api.put("/users/info", r -> userView(userOr(r.i("uid")), r.me));
        api.put("/users/modify_info", r -> {
            JsonObject me = r.me(), in = JsonParser.parseString(r.body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> kv : in.entrySet()) {
                if (kv.getValue().isJsonNull()) continue;
                String k = kv.getKey().equals("personalityTags") ? "personalityTag" : kv.getKey().equals("interestTags") ? "interestTag" : kv.getKey();
                me.add(k, kv.getValue());
            }
            return true;
        });
        api.put("/users/front_cover", r -> {
            if (r.s("url").isEmpty()) throw new Fail("封面不能为空");
            r.me().addProperty("frontCover", r.s("url"));
            return r.s("url");
        });
        api.put("/picture/add", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject in : list(JsonParser.parseString(r.body))) {
                if (str(in, "path").isEmpty()) continue;
                JsonObject p = obj("id", nextId++, "uid", r.uid(), "path", str(in, "path"), "width", num(in, "width"),
                        "height", num(in, "height"), "size", num(in, "size"), "createTime", System.currentTimeMillis());
                rel("pictures").add(p);
                out.add(picture(p));
            }
            if (out.size() == 0) throw new Fail("没有可添加的图片");
            return out;
        });
        api.put("/picture/delete", r -> {
            int uid = r.uid();
            if (!rel("pictures").removeIf(p -> num(p, "id") == r.i("pid") && num(p, "uid") == uid)) throw new Fail("图片不存在");
            return true;
        });
        api.put("/users/locate", r -> {
            JsonObject me = r.me();
            for (String k : new String[]{"city", "province"}) if (!r.s(k).isEmpty()) me.addProperty(k, r.s(k));
            if (r.d("longitude") != 0 || r.d("latitude") != 0) set(me, "longitude", r.d("longitude"), "latitude", r.d("latitude"));
            me.addProperty("locationAddress", r.s("province") + r.s("city") + r.s("district") + r.s("street"));
            JsonArray out = new JsonArray();
            if (!today().equals(str(me, "_suggestedDay"))) {
                me.addProperty("_suggestedDay", today());
                long tomorrow = LocalDate.now().plusDays(1).atTime(19, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                int i = 0;
                for (JsonObject t : list(seed.get("datingTemplates"))) {
                    out.add(obj("type", str(t, "type"), "project", str(t, "project"), "leaveMessage", str(t, "leaveMessage"),
                            "createTime", System.currentTimeMillis(), "datingTime", tomorrow + 86400000L * i++));
                }
            }
            return out;
        });
        api.put("/user/upload_id_card", r -> {
            if (r.s("url").isEmpty()) throw new Fail("请上传身份证照片");
            set(r.me(), "_idCardUrl", r.s("url"), "idCardStatus", 1);
            return true;
        });
        api.put("/users/push_token", r -> {
            if (!r.s("platform").matches("getui|mipush|xgpush")) throw new Fail("未知推送平台");
            r.me().addProperty(r.s("platform"), r.s("token"));
            return null;
        });

        // discovery
        api.put("/users/encounters", r -> {
            JsonObject me = r.me();
            int sex = "Male".equalsIgnoreCase(r.s("gender")) ? 1 : "FeMale".equalsIgnoreCase(r.s("gender")) ? 0 : -1;
            boolean sameCity = r.i("is_same_city") == 1;
            List<JsonObject> found = users.values().stream().filter(u -> visible(u, num(me, "uid")))
                    .filter(u -> sex < 0 || num(u, "sex") == sex)
                    .filter(u -> !sameCity || str(u, "city").equals(str(me, "city")))
                    .sorted(Comparator.comparing((JsonObject u) -> !online(u)).thenComparing(u -> num(u, "uid")))
                    .collect(Collectors.toList());
            return views(page(found, r.i("pageNo"), r.i("pageSize")), me);
        });
        api.put("/users/match", r -> {
            JsonObject me = r.me();
            int uid = num(me, "uid");
            List<JsonObject> found = users.values().stream().filter(u -> visible(u, uid) && num(u, "sex") != num(me, "sex"))
                    .sorted(Comparator.comparing((JsonObject u) -> findRel("loves", uid, num(u, "uid")) != null)
                            .thenComparing(u -> distance(me, u)))
                    .collect(Collectors.toList());
            return views(page(found, 1, r.i("pageSize")), me);
        });
        api.put("/users/nearby", r -> {
            JsonObject me = r.me();
            List<JsonObject> found = users.values().stream().filter(u -> visible(u, num(me, "uid")) && located(u))
                    .sorted(Comparator.comparing((JsonObject u) -> located(me) ? distance(me, u) : num(u, "uid")))
                    .collect(Collectors.toList());
            return views(page(found, r.i("pageNo"), r.i("pageSize")), me);
        });
        api.put("/discover/picture", r -> {
            int uid = r.uid();
            return rows("pictures", p -> users.containsKey(num(p, "uid")) && visible(users.get(num(p, "uid")), uid), r, this::picture);
        });
        api.put("/visitors/add", r -> {
            JsonObject target = userOr(r.i("uid"));
            if (num(target, "uid") == r.uid()) throw new Fail("不能访问自己");
            addRel("visitors", r.uid(), num(target, "uid"));
            target.addProperty("visitorsUnreadNum", num(target, "visitorsUnreadNum") + 1);
            return null;
        });
        api.put("/visitors/list", r -> {
            int uid = r.uid();
            r.me().addProperty("visitorsUnreadNum", 0);
            Map<Integer, Integer> latest = new HashMap<>();
            for (JsonObject v : newestFirst("visitors", v -> num(v, "target") == uid && users.containsKey(num(v, "uid")))) {
                latest.putIfAbsent(num(v, "uid"), num(v, "id"));
            }
            return rows("visitors", v -> latest.containsValue(num(v, "id")), r, v -> face(v, users.get(num(v, "uid")),
                    "visitorsTime", lng(v, "createTime"), "city", str(users.get(num(v, "uid")), "city")));
        });
        api.put("/love/add", r -> {
            userOr(r.i("uid"));
            if (findRel("loves", r.uid(), r.i("uid")) == null) addRel("loves", r.uid(), r.i("uid"));
            return null;
        });
        api.put("/follow/add", r -> {
            userOr(r.i("uid"));
            if (r.i("uid") == r.uid()) throw new Fail("不能关注自己");
            JsonObject f = findRel("follows", r.uid(), r.i("uid"));
            if (f != null) rel("follows").remove(f);
            else addRel("follows", r.uid(), r.i("uid"));
            return null;
        });
        api.put("/follow/list", r -> {
            int uid = r.uid();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return rows("follows", f -> num(f, "uid") == uid && users.containsKey(num(f, "target")), r, f -> face(f, users.get(num(f, "target")),
                    "lastLoginTime", lng(users.get(num(f, "target")), "_lastLoginTime"), "followTime", fmt.format(new Date(lng(f, "createTime")))));
        });
        api.put("/blacklist/add", r -> {
            userOr(r.i("uid"));
            if (r.i("uid") == r.uid()) throw new Fail("不能拉黑自己");
            if (findRel("blacklist", r.uid(), r.i("uid")) == null) addRel("blacklist", r.uid(), r.i("uid"));
            return null;
        });
        api.put("/blacklist/list", r -> {
            int uid = r.uid();
            return rows("blacklist", b -> num(b, "uid") == uid && users.containsKey(num(b, "target")), r,
                    b -> face(b, users.get(num(b, "target")), "blackTime", lng(b, "createTime")));
        });
        api.put("/blacklist/delete", r -> {
            int uid = r.uid();
            if (!rel("blacklist").removeIf(b -> num(b, "uid") == uid && num(b, "target") == r.i("uid"))) throw new Fail("该用户不在黑名单中");
            return null;
        });
        api.put("/report/add", r -> {
            userOr(r.i("uid"));
            if (r.s("content").isEmpty()) throw new Fail("请选择举报原因");
            addRel("reports", r.uid(), r.i("uid")).addProperty("content", r.s("content"));
            return null;
        });
        api.put("/contact/add", r -> {
            JsonObject me = r.me();
            userOr(r.i("uid"));
            if (findRel("contacts", r.uid(), r.i("uid")) == null) {
                if (num(me, "freeNum") > 0) {
                    me.addProperty("freeNum", num(me, "freeNum") - 1);
                } else if (member(me) && num(me, "beansCoinNum") >= 20) {
                    me.addProperty("beansCoinNum", num(me, "beansCoinNum") - 20);
                } else {
                    throw new Fail("金币不足");
                }
                addRel("contacts", r.uid(), r.i("uid"));
            }
            return obj("code", 0, "balance", num(me, "beansCoinNum"), "uid", r.i("uid"), "freeNum", num(me, "freeNum"));
        });
        api.put("/contact/list", r -> {
            int uid = r.uid();
            return rel("contacts").stream().filter(c -> num(c, "uid") == uid).map(c -> num(c, "target")).collect(Collectors.toList());
        });

        // dating
        api.put("/dating/add", r -> {
            JsonObject target = userOr(r.i("uid"));
            if (num(target, "uid") == r.uid()) throw new Fail("不能约自己");
            if (r.l("dating_time") < System.currentTimeMillis()) throw new Fail("见面时间不能早于现在");
            if (r.s("project").isEmpty() || r.s("address").isEmpty()) throw new Fail("请填写见面内容和地点");
            return addDating(r.uid(), target, r.s("leave_message"), r.s("project"), r.l("dating_time"), r.i("time_length"),
                    r.s("address"), r.d("longitude"), r.d("latitude"), System.currentTimeMillis()).get("id");
        });
        api.put("/dating/preset", r -> {
            JsonObject me = r.me();
            int uid = num(me, "uid");
            String project = r.s("project");
            JsonObject from = users.values().stream().filter(u -> visible(u, uid) && num(u, "sex") != num(me, "sex"))
                    .filter(u -> rel("datings").stream().noneMatch(d -> num(d, "uid") == num(u, "uid") && num(d, "target") == uid
                            && str(d, "project").equals(project) && lng(d, "datingTime") > System.currentTimeMillis()))
                    .min(Comparator.comparing((JsonObject u) -> !str(u, "city").equals(str(me, "city"))).thenComparing(u -> num(u, "uid")))
                    .orElseThrow(() -> new Fail("暂无合适的约会对象"));
            long created = r.l("create_time") > 0 ? r.l("create_time") : System.currentTimeMillis();
            return addDating(num(from, "uid"), me, r.s("leave_message"), project, r.l("dating_time"), 2, r.s("address"),
                    r.d("longitude"), r.d("latitude"), created).get("id");
        });
        api.put("/dating/list", r -> {
            int uid = r.uid();
            boolean send = "send".equals(r.s("type"));
            if (!send) r.me().addProperty("datingUnreadNum", 0);
            return rows("datings", d -> num(d, send ? "uid" : "target") == uid, r, d -> dating(d, uid));
        });
        api.put("/dating/find", r -> {
            int uid = r.uid();
            for (JsonObject d : rel("datings")) {
                if (num(d, "id") == r.i("id") && (num(d, "uid") == uid || num(d, "target") == uid)) return dating(d, uid);
            }
            throw new Fail("约会不存在");
        });
        api.put("/dating/status_up", r -> {
            int uid = r.uid();
            JsonObject d = rel("datings").stream().filter(x -> num(x, "id") == r.i("id")).findFirst().orElseThrow(() -> new Fail("约会不存在"));
            if (num(d, "target") != uid) throw new Fail("只有被邀请人可以处理");
            if (num(dating(d, uid), "datingStatus") != 0) throw new Fail("该约会已处理或已过期");
            if (r.i("status") != 1 && r.i("status") != 2) throw new Fail("状态错误");
            d.addProperty("datingStatus", r.i("status"));
            return "";
        });

        // flowers and money
        api.put("/flower/list", r -> list(seed.get("flowers")).stream().sorted(Comparator.comparingInt(f -> num(f, "sequence"))).collect(Collectors.toList()));
        api.put("/flower/send", r -> {
            JsonObject me = r.me(), flower = catalogueItem("flowers", r.i("fid"));
            userOr(r.i("uid"));
            if (flower == null) throw new Fail("花不存在");
            if (r.i("uid") == r.uid()) throw new Fail("不能送给自己");
            int beans = num(me, "beansCoinNum");
            if (beans < num(flower, "price")) return obj("code", 1, "surplus", beans);
            me.addProperty("beansCoinNum", beans - num(flower, "price"));
            addRel("flowerRecords", r.uid(), r.i("uid")).addProperty("fid", num(flower, "id"));
            return obj("code", 0, "surplus", num(me, "beansCoinNum"));
        });
        api.put("/flower/record", r -> {
            int uid = r.uid();
            boolean send = "send".equals(r.s("type"));
            return rows("flowerRecords", x -> num(x, send ? "uid" : "target") == uid, r, fr -> {
                JsonObject u = users.get(num(fr, send ? "target" : "uid")), f = catalogueItem("flowers", num(fr, "fid"));
                return obj("id", num(fr, "id"), "uid", num(u, "uid"), "nickname", str(u, "nickname"), "avatarUrl", str(u, "avatarUrl"),
                        "flowerName", str(f, "flowerName"), "flowerImg", str(f, "flowerImg"), "flowerStory", str(f, "flowerStory"),
                        "createTime", lng(fr, "createTime"));
            });
        });
        api.put("/beans_coin/price/list", r -> seed.get("beansPrices"));
        api.put("/member/price/list", r -> seed.get("memberPrices"));
        api.put("/member_price/make_money_member_price_list", r -> seed.get("makeMoneyMemberPrices"));
        api.put("/member/order/create", r -> {
            JsonObject item = catalogueItem("memberPrices", r.i("mid"));
            if (item == null) item = catalogueItem("makeMoneyMemberPrices", r.i("mid"));
            return createOrder(r, "member", item);
        });
        api.put("/beans/order/create", r -> createOrder(r, "beans", catalogueItem("beansPrices", r.i("bid"))));
        for (String platform : new String[]{"alipay", "wxpay", "unionpay"}) {
            api.put("/member/order/" + platform + "/query", r -> payStatus(r, "member"));
            api.put("/beans/order/" + platform + "/query", r -> payStatus(r, "beans"));
        }
        api.put("/make_money_bill/bill_list", r -> {
            int uid = r.uid();
            return rows("bills", b -> num(b, "uid") == uid, r, b -> obj("id", num(b, "id"), "billType", num(b, "billType"),
                    "money", dbl(b, "money"), "title", str(b, "title"), "createTime", lng(b, "createTime")));
        });
        api.put("/app_list/get_app_list", r -> page(list(seed.get("apps")), r.i("pageNo"), r.i("pageSize")));
        api.put("/app_list/app_download", r -> {
            JsonObject me = r.me(), app = catalogueItem("apps", r.i("id"));
            if (app == null) throw new Fail("应用不存在");
            if (!today().equals(str(me, "_moneyDay"))) set(me, "_moneyDay", today(), "thatDayMoney", 0.0);
            int code = 0;
            if (findRel("downloads", r.uid(), num(app, "id")) == null) {
                boolean mm = bool(me, "isMakeMoneyMember");
                double cap = Math.max(mm ? dbl(me, "makeMoneyDay") : 0, dbl(me, "no_member_max_make_money_day"));
                double points = dbl(app, "points");
                if (dbl(me, "thatDayMoney") + points > cap) {
                    code = mm ? 1 : 2;
                } else {
                    addRel("downloads", r.uid(), num(app, "id"));
                    set(me, "thatDayMoney", dbl(me, "thatDayMoney") + points, "makeMoneyBalance", dbl(me, "makeMoneyBalance") + points);
                    set(addRel("bills", r.uid(), 0), "billType", 0, "money", points, "title", "下载" + str(app, "appName"));
                }
            }
            return obj("code", code, "thatDayMoney", dbl(me, "thatDayMoney"), "makeMoneyBalance", dbl(me, "makeMoneyBalance"));
        });
        api.put("/sticker_packs/list", r -> {
            int type = r.i("type");
            List<JsonObject> packs = list(seed.get("stickerPacks")).stream()
                    .filter(p -> type == 0 || (type == 1 && bool(p, "isFeatured")) || (type == 2 && bool(p, "isDefault")))
                    .collect(Collectors.toList());
            return page(packs, r.i("pageNo"), r.i("pageSize"));
        });
        api.put("/sticker_packs/add", r -> {
            JsonObject pack = catalogueItem("stickerPacks", r.i("pack_id"));
            if (pack == null) throw new Fail("表情包不存在");
            if (bool(pack, "isMember") && !member(r.me())) throw new Fail("该表情为会员专享");
            if (findRel("userStickerPacks", r.uid(), r.i("pack_id")) == null) addRel("userStickerPacks", r.uid(), r.i("pack_id"));
            return pack;
        });

        // IM queue and misc
        api.put("/user_msg/get_offline_msg", r -> {
            JsonObject me = r.me();
            List<JsonObject> held = inboxes.remove(String.valueOf(num(me, "uid")));
            JsonArray out = new JsonArray();
            if (held != null) for (JsonObject m : held) out.add(iMessage(m, me));
            return out;
        });
        api.put("/feedback/add", r -> {
            if (r.s("content").isEmpty()) throw new Fail("反馈内容不能为空");
            addRel("feedbacks", r.me == null ? 0 : r.uid(), 0).addProperty("content", r.s("content"));
            return null;
        });
        api.put("/aliyun/oss/sts", r -> {
            String ak = "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            return obj("accessKeyId", ak, "accessKeySecret", UUID.randomUUID().toString().replace("-", ""),
                    "securityToken", md5((ak + System.nanoTime()).getBytes(StandardCharsets.UTF_8)),
                    "expiration", System.currentTimeMillis() + 3600000L, "requestId", UUID.randomUUID().toString().toUpperCase());
        });
        api.put("/analytics/activation", r -> {
            String device = String.valueOf(r.headers.getFirst("device_id"));
            boolean first = rel("activations").stream().noneMatch(a -> str(a, "device").equals(device));
            if (first) {
                rel("activations").add(obj("device", device, "channel", String.valueOf(r.headers.getFirst("channel")),
                        "createTime", System.currentTimeMillis()));
            }
            return null;
        });
        api.put("/chat_msg/add", r -> {
            userOr(r.i("uid"));
            set(addRel("chatMsgs", r.uid(), r.i("uid")), "sendCount", r.i("send_count"), "msgType", r.i("msg_type"));
            return null;
        });
    }

    private JsonObject thirdLogin(String key, String openid, String namePrefix) {
        for (JsonObject u : users.values()) if (str(u, key).equals(openid)) return login(u, false);
        JsonObject u = newUser(namePrefix + openid.substring(Math.max(0, openid.length() - 4)), 1);
        u.addProperty(key, openid);
        return login(u, true);
    }

    private JsonArray views(List<JsonObject> us, JsonObject viewer) {
        JsonArray a = new JsonArray();
        for (JsonObject u : us) a.add(userView(u, viewer));
        return a;
    }

    private JsonObject addDating(int from, JsonObject to, String leaveMessage, String project, long datingTime, int timeLength,
                                 String address, double lng, double lat, long created) {
        to.addProperty("datingUnreadNum", num(to, "datingUnreadNum") + 1);
        return set(addRel("datings", from, num(to, "uid")), "leaveMessage", leaveMessage, "project", project, "datingTime", datingTime,
                "timeLength", timeLength, "address", address, "longitude", lng, "latitude", lat, "datingStatus", 0, "createTime", created);
    }

    /** A dating as the viewer sees it: the other party's face, and the status aged by the clock (3 timed out, 4 ended). */
    private JsonObject dating(JsonObject d, int viewer) {
        JsonObject other = users.get(num(d, num(d, "uid") == viewer ? "target" : "uid"));
        long now = System.currentTimeMillis(), at = lng(d, "datingTime");
        int status = num(d, "datingStatus");
        if (status == 0 && at < now) status = 3;
        if (status == 1 && at + Math.max(1, num(d, "timeLength")) * 3600000L < now) status = 4;
        return obj("id", num(d, "id"), "uid", num(other, "uid"), "leaveMessage", str(d, "leaveMessage"), "project", str(d, "project"),
                "datingTime", at, "address", str(d, "address"), "longitude", dbl(d, "longitude"), "latitude", dbl(d, "latitude"),
                "datingStatus", status, "createTime", lng(d, "createTime"), "avatarUrl", str(other, "avatarUrl"),
                "nickname", str(other, "nickname"), "sex", num(other, "sex"), "timeLength", num(d, "timeLength"));
    }

    private JsonObject createOrder(Req r, String kind, JsonObject item) {
        r.me();
        if (item == null) throw new Fail("商品不存在");
        String platform = r.s("platform");
        if (!platform.matches("alipay|wxpay|unionpay")) throw new Fail("不支持的支付方式");
        String sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1000 + nextId++);
        set(addRel("orders", r.uid(), num(item, "id")), "orderSn", sn, "kind", kind, "platform", platform, "price", num(item, "price"));
        String payInfo;
        if (platform.equals("alipay")) {
            payInfo = "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + sn + "&total_amount=" + num(item, "price") + "&subject=" + kind;
        } else if (platform.equals("wxpay")) {
            payInfo = GSON.toJson(obj("appid", str(r.me, "WX_PAY_APP_ID"), "mch_id", "stub-mch", "prepay_id", "wx" + sn,
                    "nonce_str", UUID.randomUUID().toString().replace("-", ""), "timeStamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "appSign", md5(sn.getBytes(StandardCharsets.UTF_8))));
        } else {
            payInfo = GSON.toJson(obj("orderId", sn, "tn", "tn" + sn));
        }
        return obj("payPlatform", platform, "payInfo", payInfo, "orderNum", sn);
    }

    /** No payment happens here, so a known order is reported unpaid unless a test marked it paid (payOrder). */
    private Object payStatus(Req r, String kind) {
        int uid = r.uid();
        JsonObject o = rel("orders").stream().filter(x -> num(x, "uid") == uid && str(x, "kind").equals(kind) && str(x, "orderSn").equals(r.s("orderSn")))
                .findFirst().orElse(null);
        if (o == null || !bool(o, "paid")) throw new Fail(o != null ? "订单未支付" : "订单不存在");
        JsonObject me = r.me();
        if (kind.equals("beans")) return obj("bensNum", num(me, "beansCoinNum"));
        return obj("orderSn", str(o, "orderSn"), "isMember", bool(me, "isMember"), "isMakeMoneyMember", bool(me, "isMakeMoneyMember"),
                "memberId", num(o, "target"), "deadline", lng(me, "deadline"), "orderStatus", 1);
    }

    // ------------------------------------------------------------------ IM relay

    private Reply im(Req r) {
        String userid = r.s("userid");
        if (r.path.equals("/im/login")) {
            if (userid.isEmpty()) return Reply.json(400, obj("code", 171139, "msg", "userid is empty"));
            imSeen.put(userid, System.currentTimeMillis());
            return Reply.json(200, obj("code", 200));
        }
        if (r.path.equals("/im/send")) {
            if (r.s("from").isEmpty() || r.s("to").isEmpty()) return Reply.json(400, obj("code", 171130, "msg", "from and to are required"));
            imSeen.put(r.s("from"), System.currentTimeMillis());
            return Reply.json(200, obj("code", 200, "msgId", imQueue(r)));
        }
        if (r.path.equals("/im/poll")) {
            if (userid.isEmpty()) return Reply.json(400, obj("code", 171139, "msg", "userid is empty"));
            imSeen.put(userid, System.currentTimeMillis());
            List<JsonObject> held = inboxes.remove(userid);
            return Reply.json(200, obj("code", 200, "messages", held == null ? new JsonArray() : held));
        }
        if (r.path.equals("/im/file") && "POST".equals(r.method)) {
            String name = r.s("name").isEmpty() ? "file" : r.s("name").replaceAll("[/\\\\]", "_");
            String key = "im/" + nextId++ + "/" + name;
            objects.put(key, r.raw);
            return Reply.json(200, obj("code", 200, "url", "http://im.example/" + key.replaceFirst("^im/", "im/file/")));
        }
        if (r.path.startsWith("/im/file/")) {
            byte[] b = objects.get("im/" + r.path.substring("/im/file/".length()));
            return b == null ? Reply.json(404, obj("code", 404, "msg", "no such file")) : new Reply(200, contentType(r.path), b);
        }
        return Reply.json(404, obj("code", 404, "msg", "unknown IM call " + r.path));
    }

    /** Stores a sent message in the receiver's inbox (the real peer when "to" names no user but userData.toUid does). */
    private String imQueue(Req r) {
        String[] fields = {"from", "to", "type", "msgId", "time", "userData", "text", "remoteUrl", "fileName", "duration", "length"};
        JsonObject m = new JsonObject();
        for (String f : fields) m.addProperty(f, r.s(f));
        if (r.s("msgId").isEmpty()) m.addProperty("msgId", UUID.randomUUID().toString());
        if (r.s("time").isEmpty()) m.addProperty("time", String.valueOf(System.currentTimeMillis()));
        if (r.s("type").isEmpty()) m.addProperty("type", "TXT");
        m.addProperty("serverTime", String.valueOf(System.currentTimeMillis()));
        String to = r.s("to");
        int toUid = num(userData(m), "toUid");
        if (to.matches("\\d+") && !users.containsKey(Integer.parseInt(to)) && users.containsKey(toUid)) to = String.valueOf(toUid);
        inboxes.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
        return str(m, "msgId");
    }

    private static JsonObject userData(JsonObject m) {
        try {
            JsonElement e = JsonParser.parseString(str(m, "userData"));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** A relay message as the app's IMessage JSON (offline queue), with the sender's user JSON. */
    private JsonObject iMessage(JsonObject m, JsonObject viewer) {
        JsonObject ud = userData(m);
        String from = str(m, "from"), type = str(m, "type"), tag = str(ud, "msgType"), text = str(m, "text");
        JsonObject o = obj("msgId", str(m, "msgId"), "sender", from, "sessionId", from, "content", text,
                "createTime", toLong(str(m, "time")), "serverTime", toLong(str(m, "serverTime")), "status", 2, "boxType", 1);
        JsonObject body = new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) body = e.getAsJsonObject();
        } catch (Exception ignored) {
            // plain text
        }
        if (type.equals("IMAGE") || type.equals("VOICE")) {
            String url = str(m, "remoteUrl");
            set(o, "fileUrl", url.startsWith("http://im.example/im/file/") ? "im/" + url.substring("http://im.example/im/file/".length()) : url,
                    "fileName", str(m, "fileName"), "fileSize", toLong(str(m, "length")));
            if (type.equals("IMAGE")) {
                JsonObject info = ud.has("imageInfo") && ud.get("imageInfo").isJsonObject() ? ud.getAsJsonObject("imageInfo") : new JsonObject();
                set(o, "msgType", 1, "imgW", num(info, "img_w"), "imgH", num(info, "img_h"), "isGif", "1".equals(str(info, "is_gif")));
            } else {
                set(o, "msgType", 2, "duration", toLong(str(m, "duration")));
            }
        } else if (tag.contains("Location")) {
            set(o, "msgType", 3, "latitude", dbl(body, "latitude"), "longitude", dbl(body, "longitude"), "address", str(body, "address"));
        } else if (tag.contains("Sticker")) {
            set(o, "msgType", 4, "stickerPackId", num(body, "stickerPackId"), "stickerId", num(body, "stickerId"), "stickerUri", str(body, "uri"),
                    "stickerAnimatedUri", str(body, "animatedUri"), "stickerPreviewUri", str(body, "previewUri"));
        } else {
            o.addProperty("msgType", 0);
        }
        JsonObject sender = from.matches("\\d+") ? users.get(Integer.parseInt(from)) : null;
        if (sender != null) {
            o.add("sendUser", userView(sender, viewer));
        } else if (ud.has("userInfo") && ud.get("userInfo").isJsonObject()) {
            JsonObject ui = ud.getAsJsonObject("userInfo");
            o.add("sendUser", obj("uid", num(ui, "uid"), "nickname", str(ui, "nickname"), "sex", num(ui, "sex"),
                    "avatarUrl", str(ui, "faceUrl"), "birthday", lng(ui, "birthday"), "signature", str(ui, "signature")));
        }
        return o;
    }

    // ------------------------------------------------------------------ SMS service

    private Reply sms(Req r) {
        String phone = r.s("phone");
        if (r.path.equals("/sms/send")) {
            if (!phone.matches("\\d{11}")) return Reply.json(400, obj("code", 603, "msg", "phone must have 11 digits"));
            String code = String.format("%04d", random.nextInt(10000));
            smsCodes.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return Reply.json(200, obj("code", 200));
        }
        return Reply.json(404, obj("code", 404, "msg", "unknown SMS call " + r.path));
    }

    // ------------------------------------------------------------------ restapi.amap.com

    private Reply amap(Req r) throws Exception {
        List<JsonObject> cities = list(seed.get("cities"));
        // Real AMap web service calls need a key parameter and answer with status 0 when no valid
        // key is given. This stub reads no key on any of these paths.
        if (r.path.equals("/v3/ip")) {
            // Real AMap looks the address up in its IP database and, when ip is absent, uses the
            // caller's address. Here a seed city is chosen by the hash of the ip string, so the
            // same string always gives the same city, and an absent ip is treated as the string
            // 127.0.0.1.
            String ip = r.s("ip").isEmpty() ? "127.0.0.1" : r.s("ip");
            JsonObject c = cities.get(Math.floorMod(ip.hashCode(), cities.size()));
            double lng = dbl(c, "lng"), lat = dbl(c, "lat");
            return Reply.json(200, obj("status", "1", "info", "OK", "infocode", "10000", "province", str(c, "province"),
                    "city", str(c, "name"), "adcode", str(c, "adcode"),
                    "rectangle", String.format("%.6f,%.6f;%.6f,%.6f", lng - 0.2, lat - 0.15, lng + 0.2, lat + 0.15)));
        }
        if (r.path.equals("/v3/staticmap")) {
            String[] size = r.s("size").split("\\*");
            int w = 400, h = 300;
            try {
                w = Math.max(1, Math.min(2048, Integer.parseInt(size[0])));
                h = Math.max(1, Math.min(2048, Integer.parseInt(size[1])));
            } catch (Exception ignored) {
                // default size
            }
            // Real AMap returns a rendered map and draws its markers, labels and paths parameters.
            // This stub ignores those parameters and draws only a street grid spaced by zoom, plus
            // one centre marker. The location string is used only as a hash for the grid offset.
            return new Reply(200, "image/png", png(w, h, r.s("location"), Math.max(0, r.i("zoom"))));
        }
        // Real AMap answers from its point-of-interest data. These points are made up from the
        // seed poiTypes names, or from three placeholder names for an unknown type. Each is placed
        // around the location by a Random seeded with the name and the location, so repeated calls
        // give the same points.
        if (r.path.equals("/v3/place/around")) {
            String[] loc = r.s("location").split(",");
            double lng, lat;
            try {
                lng = Double.parseDouble(loc[0]);
                lat = Double.parseDouble(loc[1]);
            } catch (Exception e) {
                return Reply.json(200, obj("status", "0", "info", "INVALID_PARAMS", "infocode", "20000"));
            }
            int radius = r.i("radius") > 0 ? Math.min(50000, r.i("radius")) : 3000;
            JsonObject near = cities.stream().min(Comparator.comparingDouble(c -> distance(lat, lng, dbl(c, "lat"), dbl(c, "lng")))).get();
            JsonObject poiTypes = seed.getAsJsonObject("poiTypes");
            List<String> types = r.s("types").isEmpty() ? new ArrayList<>(poiTypes.keySet()) : Arrays.asList(r.s("types").split("\\|"));
            List<JsonObject> pois = new ArrayList<>();
            for (String t : types) {
                String code = poiTypes.keySet().stream().filter(k -> k.equals(t) || str(poiTypes.getAsJsonObject(k), "type").startsWith(t))
                        .findFirst().orElse(t);
                JsonObject def = poiTypes.has(code) ? poiTypes.getAsJsonObject(code) : null;
                List<String> names = new ArrayList<>();
                if (def != null) for (JsonElement n : def.getAsJsonArray("names")) names.add(n.getAsString());
                else for (int i = 1; i <= 3; i++) names.add(t + "场所" + i);
                for (String name : names) {
                    Random g = new Random((name + r.s("location")).hashCode());
                    double dist = 50 + g.nextInt(Math.max(1, radius - 50)), angle = g.nextDouble() * 2 * Math.PI;
                    double pLat = lat + dist * Math.cos(angle) / 111320.0;
                    double pLng = lng + dist * Math.sin(angle) / (111320.0 * Math.cos(Math.toRadians(lat)));
                    pois.add(obj("id", "B0" + md5(name.getBytes(StandardCharsets.UTF_8)).substring(0, 8), "name", name,
                            "type", def == null ? t : str(def, "type"), "typecode", code, "address", str(near, "name") + name.length() + "号",
                            "location", String.format("%.6f,%.6f", pLng, pLat), "pname", str(near, "province"), "cityname", str(near, "name"),
                            "adname", str(near, "name"), "distance", String.valueOf((long) distance(lat, lng, pLat, pLng))));
                }
            }
            pois.sort(Comparator.comparingLong(p -> Long.parseLong(str(p, "distance"))));
            int offset = r.i("offset") > 0 ? r.i("offset") : 20;
            return Reply.json(200, obj("status", "1", "info", "OK", "infocode", "10000", "count", String.valueOf(pois.size()),
                    "pois", page(pois, r.i("page"), offset)));
        }
        return Reply.json(200, obj("status", "0", "info", "UNKNOWN_API", "infocode", "20001"));
    }

    // ------------------------------------------------------------------ OSS bucket and images.example

    private Reply oss(Req r) throws Exception {
        String key = URLDecoder.decode(r.path.substring(1), StandardCharsets.UTF_8);
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase().substring(0, 24);
        Reply reply;
        // Real OSS rejects an unsigned PUT unless the bucket allows anonymous writes. This stub
        // stores the body under the key without reading Authorization or any STS token.
        if ("PUT".equals(r.method) && r.host.equals(BUCKET_HOST)) {
            objects.put(key, r.raw);
            reply = new Reply(200, "application/xml", new byte[0]);
            reply.headers.put("ETag", "\"" + md5(r.raw) + "\"");
        } else {
            byte[] b = objects.get(key);
            // Real OSS returns only stored objects. Here a key named in the seed but never
            // uploaded is answered with made-up content: a 480 by 480 picture for picture
            // extensions, otherwise a short text.
            if (b == null && seedKeys.contains(key)) b = key.matches(".*\\.(png|jpe?g|gif|webp)$") ? png(480, 480, key, -1) : ("stub file " + key).getBytes(StandardCharsets.UTF_8);
            if (b == null) {
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message>"
                        + "<RequestId>" + requestId + "</RequestId><HostId>" + r.host + "</HostId><Key>" + key + "</Key></Error>";
                reply = new Reply(404, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
            } else {
                // Real OSS replies with the Content-Type given at upload. This stub derives the
                // type from the key's extension, so an upload stored as a.bin with an image type
                // comes back as application/octet-stream.
                reply = new Reply(200, contentType(key), b);
                reply.headers.put("ETag", "\"" + md5(b) + "\"");
            }
        }
        reply.headers.put("x-oss-request-id", requestId);
        reply.headers.put("Server", "AliyunOSS");
        return reply;
    }

    static String contentType(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".png")) return "image/png";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".gif")) return "image/gif";
        if (k.endsWith(".amr")) return "audio/amr";
        if (k.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /**
     * Generated pictures. zoom < 0: a picture for content nobody uploaded (seed pictures, stickers), colours and
     * rings derived from the key. zoom >= 0: the static map, a street grid whose spacing follows the zoom and a marker.
     */
    static byte[] png(int w, int h, String key, int zoom) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = key.hashCode();
        g.setColor(zoom < 0 ? new Color(Color.HSBtoRGB((hash & 0xff) / 255f, 0.35f, 0.95f)) : new Color(0xF2EFE9));
        g.fillRect(0, 0, w, h);
        if (zoom < 0) {
            g.setColor(new Color(Color.HSBtoRGB(((hash >> 8) & 0xff) / 255f, 0.6f, 0.7f)));
            g.setStroke(new BasicStroke(Math.max(2, w / 40f)));
            for (int i = 1; i <= 3; i++) g.drawOval(w / 2 - i * w / 8, h / 2 - i * h / 8, i * w / 4, i * h / 4);
        } else {
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(3));
            int step = Math.max(8, 4 * Math.min(zoom, 20)), shift = Math.floorMod(hash, step), r = Math.max(4, Math.min(w, h) / 12);
            for (int x = shift; x < w; x += step) g.drawLine(x, 0, x, h);
            for (int y = shift; y < h; y += step) g.drawLine(0, y, w, y);
            g.setColor(new Color(0xE53935));
            g.fillOval(w / 2 - r / 2, h / 2 - r, r, r);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
