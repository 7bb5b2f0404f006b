/*
 * Stand-in for the app's API servers (their hosts are rewritten here through the api.host system
 * property; path and query are kept). One plain JDK HTTP server on 127.0.0.1, routed by path, with
 * the catalogue read from seed.json (next to this class) and users, SMS codes, purchases, orders and
 * VIP terms kept in memory. It answers unpaid to everything: nothing here marks an order paid or
 * gives 乐豆. The few public methods at the end only read that state, for tests.
 */
package com.quavivex.lectekfm.apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ApiServer {

    // ---- seed data (seed.json) ----
    static class Seed {
        List<Type> types; List<Anchor> anchors; List<Item> items; List<Subject> subjects; List<Plan> plans;
        List<Integer> collection;
    }
    static class Type { int id; String name; }
    static class Anchor { int id; String name, description, headUrl, bigPic; }
    static class Item { int id; String name; int typeId, authorId; String url, price; }
    static class Subject { int id; String name, pic, bigPic, introduction, price; int module; List<Integer> items; }
    /** A VIP plan; days is the term one paid order adds. */
    static class Plan { int statuteId; String statuteName, price; int days; }

    // ---- in-memory state ----
    static class User {
        String id, account, password, nickname, photoUrl, location;
        int balance, sex;
        long vipEnd;
        Set<Integer> items = new HashSet<Integer>();
        Set<Integer> subjects = new HashSet<Integer>();
    }

    static class Order { String id, userId; Plan plan; boolean paid; }

    /** One parsed request: query and form/multipart fields in params, uploaded parts in files. */
    static class Req {
        String method, path;
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        com.sun.net.httpserver.Headers headers;

        /** A parameter, else a header of that name (login sends userName/password as headers too). */
        String p(String name) {
            String v = params.get(name);
            return v != null ? v : headers.getFirst(name);
        }

        int num(String name, int def) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (Exception e) {
                return def;
            }
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Seed seed;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Random random = new Random();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private int nextUserId = 1001;
    private int nextOrderNo = 1;
    private String lastOrderId;
    private volatile long delayMillis;

    private ApiServer() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("seed.json");
        seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        in.close();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-stub");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Binds 127.0.0.1 on a free port and returns the running server. */
    public static ApiServer start() {
        try {
            ApiServer s = new ApiServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req req = parse(ex);
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            Object reply;
            synchronized (this) {
                reply = route(req);
            }
            if (reply == null) {
                status = 404;
                out = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof byte[]) {
                type = "image/jpeg";
                out = (byte[]) reply;
            } else {
                out = (reply instanceof String ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = GSON.toJson(obj("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        req.headers = ex.getRequestHeaders();
        decodeForm(ex.getRequestURI().getRawQuery(), req.params);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        String ctype = req.headers.getFirst("Content-Type");
        if (ctype != null && ctype.startsWith("multipart/form-data")) {
            parseMultipart(buf.toByteArray(), ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", ""), req);
        } else if (buf.size() > 0) {
            decodeForm(new String(buf.toByteArray(), StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static void decodeForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!into.containsKey(k)) {
                into.put(k, v);
            }
        }
    }

    /** Splits a multipart body; parts with a filename go to files, the others to params. */
    private static void parseMultipart(byte[] body, String boundary, Req req) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                req.files.put(m.group(1), bytes);
            } else {
                req.params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> status(String code, String desc) {
        return obj("code", code, "desc", desc);
    }

    private static <T> List<T> page(List<T> all, Req req) {
        int start = Math.max(0, req.num("start", 0));
        int end = Math.min(all.size(), start + Math.max(0, req.num("count", 10)));
        return start >= end ? new ArrayList<T>() : new ArrayList<T>(all.subList(start, end));
    }

    private static String tail(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // ---- routes ----

    private Object route(Req r) throws Exception {
        String p = r.path;
        boolean post = "POST".equals(r.method);
        if (p.equals("/reader/login")) return login(r);
        if (p.equals("/reader/user")) return register(r);
        if (p.equals("/reader/sms/sendSMS/add") || p.equals("/api/sms/sendSMS/add")) return sendSms(r);
        if (p.equals("/reader/sms/sendSMS/check")) return checkSms(r);
        if (p.equals("/api/user/findPwd")) return findPwd(r);
        if (p.equals("/app/user/icon")) return uploadIcon(r);
        if (p.startsWith("/app/user/")) return post ? updateUser(r, tail(p)) : accountOf(users.get(tail(p)));
        if (p.startsWith("/photo/")) return photos.get(p.substring(7));
        if (p.equals("/lereader/audio/audioType/queryList")) return obj("datas", page(seed.types, r));
        if (p.equals("/lereader/audio/audioSubject/queryList")) return subjectList(r);
        if (p.equals("/lereader/audio/audioAuthor/queryList")) return anchorList(r);
        if (p.startsWith("/app/audio/audioAuthor/query/")) return anchor(tail(p));
        if (p.startsWith("/api/audio/audioSubject/query/")) return subjectDetail(r, tail(p));
        if (p.equals("/audio/audio/queryListByTypeId")) return itemsWhere(r, "typeId", r.p("typeId"));
        if (p.equals("/app/audio/audio/queryListByAuthorId")) return itemsWhere(r, "authorId", r.p("authorId"));
        if (p.equals("/api/audio/audio/searchListByKey")) return itemsWhere(r, "key", r.p("key"));
        if (p.startsWith("/api/audio/audioSubjectRelation/queryList/")) return itemsWhere(r, "subjectId", tail(p));
        if (p.equals("/lereader/mp/mpWxResourceMusic/query/list/0")) return collection(r);
        if (p.equals("/api/audio/audioOrder/save")) return buy(r);
        if (p.startsWith("/reader/vip/vipUser/isVip/")) return isVip(users.get(tail(p)));
        if (p.startsWith("/reader/vip/vipUser/query/")) return vipInfo(users.get(tail(p)));
        if (p.startsWith("/reader/vip/vipStatute/queryList/")) return seed.plans;
        if (p.equals("/reader/vip/vipOrder/vipDownOrder")) return vipOrder(r);
        if (p.startsWith("/gdcdreader/pay/recharge/query/order/")) return orderStatus(tail(p));
        return null;
    }

    // ---- users, SMS ----

    private User byAccount(String account) {
        for (User u : users.values()) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    private static Map<String, Object> accountOf(User u) {
        if (u == null) {
            return obj("error", "用户不存在");
        }
        return obj("userId", u.id, "account", u.account, "nickname", u.nickname, "photoUrl", u.photoUrl,
                "balance", u.balance, "sex", u.sex, "location", u.location);
    }

    private Object register(Req r) {
        String account = r.p("account");
        if (account == null || account.isEmpty() || byAccount(account) != null) {
            return "{\"id\":null}";
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.account = account;
        u.password = r.p("password");
        u.nickname = r.p("nickname");
        users.put(u.id, u);
        return obj("id", u.id);
    }

    private Object login(Req r) {
        User u = byAccount(r.p("account") != null ? r.p("account") : r.p("userName"));
        if (u == null) {
            return obj("error", "该手机号尚未注册");
        }
        boolean ok = u.password != null && u.password.equalsIgnoreCase(r.p("password"));
        return ok ? accountOf(u) : obj("error", "密码错误");
    }

    private Object updateUser(Req r, String userId) {
        User u = users.get(userId);
        if (u == null) {
            return obj("result", false);
        }
        if (r.params.containsKey("map:nickname")) u.nickname = r.p("map:nickname");
        if (r.params.containsKey("map:photoUrl")) u.photoUrl = r.p("map:photoUrl");
        if (r.params.containsKey("map:location")) u.location = r.p("map:location");
        u.sex = r.num("map:sex", u.sex);
        return obj("result", true);
    }

    private Object uploadIcon(Req r) {
        User u = users.get(r.p("userId"));
        byte[] file = r.files.get("file");
        if (u == null || file == null) {
            return obj("photoUrl", null);
        }
        String key = u.id + "/" + (photos.size() + 1) + ".jpg";
        photos.put(key, file);
        u.photoUrl = baseUrl() + "/photo/" + key;
        return obj("photoUrl", u.photoUrl);
    }

    private Object sendSms(Req r) {
        String phone = r.p("phoneNum");
        if (phone == null || phone.isEmpty()) {
            return status("1", "手机号不能为空");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone + "|" + r.p("type"), code);
        System.out.println("[ApiServer] SMS code for " + phone + " (type " + r.p("type") + "): " + code);
        return status("0", "发送成功");
    }

    private boolean codeMatches(String phone, String type, String code) {
        return code != null && code.equals(smsCodes.get(phone + "|" + type));
    }

    private Object checkSms(Req r) {
        return codeMatches(r.p("phoneNum"), r.p("type"), r.p("smsCode"))
                ? status("0", "验证成功") : status("1", "验证码错误");
    }

    private Object findPwd(Req r) {
        if (!codeMatches(r.p("phoneNum"), "2", r.p("smsCode"))) {
            return status("1", "验证码错误");
        }
        User u = byAccount(r.p("phoneNum"));
        if (u == null) {
            return status("1", "该手机号尚未注册");
        }
        u.password = r.p("newPwd");
        return status("0", "密码修改成功");
    }

    // ---- catalogue ----

    // Lookups by id; the id may come as a number or as the text of a request parameter.
    private Item item(Object id) {
        for (Item i : seed.items) {
            if (String.valueOf(i.id).equals(String.valueOf(id))) return i;
        }
        return null;
    }

    private Subject subject(Object id) {
        for (Subject s : seed.subjects) {
            if (String.valueOf(s.id).equals(String.valueOf(id))) return s;
        }
        return null;
    }

    private Anchor anchor(Object id) {
        for (Anchor a : seed.anchors) {
            if (String.valueOf(a.id).equals(String.valueOf(id))) return a;
        }
        return null;
    }

    private boolean bought(User u, Item it) {
        if (u == null) return false;
        if (u.items.contains(it.id) || isVip(u)) return true;
        for (Subject s : seed.subjects) {
            if (u.subjects.contains(s.id) && s.items.contains(it.id)) return true;
        }
        return false;
    }

    /** An item in the shape of ChannelBean / AudioSubjectRelationBean / QueryListByAuthorIdBean. */
    private Map<String, Object> itemBean(Item it, User u) {
        Anchor a = anchor(it.authorId);
        return obj("id", it.id, "name", it.name, "authorName", a == null ? null : a.name, "url", it.url,
                "price", it.price, "isBuy", bought(u, it) ? 1 : 0);
    }

    private Map<String, Object> subjectBean(Subject s, User u) {
        return obj("id", s.id, "name", s.name, "pic", s.pic, "bigPic", s.bigPic, "introduction", s.introduction,
                "price", s.price, "isBuy", u != null && u.subjects.contains(s.id) ? 1 : 0);
    }

    private Object subjectList(Req r) {
        User u = users.get(r.p("userId"));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Subject s : seed.subjects) {
            if (String.valueOf(s.module).equals(r.p("module"))) list.add(subjectBean(s, u));
        }
        return obj("datas", page(list, r));
    }

    private Object subjectDetail(Req r, String id) {
        Subject s = subject(id);
        return s == null ? null : subjectBean(s, users.get(r.p("userId")));
    }

    private Object anchorList(Req r) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Anchor a : seed.anchors) {
            int n = 0;
            for (Item i : seed.items) {
                if (i.authorId == a.id) n++;
            }
            list.add(obj("id", a.id, "name", a.name, "audioNums", n, "description", a.description,
                    "headUrl", a.headUrl));
        }
        return obj("datas", page(list, r));
    }

    /** Items of a type, an anchor, a subject (in the subject's order) or matching a search key. */
    private Object itemsWhere(Req r, String field, String value) {
        User u = users.get(r.p("userId"));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (field.equals("subjectId")) {
            Subject s = subject(value);
            if (s != null) {
                for (int id : s.items) list.add(itemBean(item(id), u));
            }
            return obj("datas", page(list, r));
        }
        for (Item it : seed.items) {
            boolean match;
            if (field.equals("typeId")) {
                match = String.valueOf(it.typeId).equals(value);
            } else if (field.equals("authorId")) {
                match = String.valueOf(it.authorId).equals(value);
            } else {
                Anchor a = anchor(it.authorId);
                match = value != null && !value.trim().isEmpty() && (it.name.contains(value.trim())
                        || (a != null && a.name.contains(value.trim())));
            }
            if (match) list.add(itemBean(it, u));
        }
        return obj("datas", page(list, r));
    }

    private Object collection(Req r) {
        User u = users.get(r.p("userId"));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int id : seed.collection) list.add(itemBean(item(id), u));
        return page(list, r);
    }

    // ---- purchases with 乐豆 ----

    private Object buy(Req r) {
        User u = users.get(r.p("userId"));
        if (u == null) {
            return obj("code", 1, "msg", "用户不存在，请重新登录");
        }
        boolean isSubject = "2".equals(r.p("objType"));
        Subject s = isSubject ? subject(r.p("objId")) : null;
        Item it = isSubject ? null : item(r.p("objId"));
        if (s == null && it == null) {
            return obj("code", 1, "msg", "商品不存在");
        }
        if (isSubject ? u.subjects.contains(s.id) : bought(u, it)) {
            return obj("code", 0, "msg", "已购买");
        }
        int cost = (int) Math.round(Double.parseDouble(isSubject ? s.price : it.price) * 100);
        if (u.balance < cost) {
            return obj("code", 1, "msg", "乐豆余额不足，请充值");
        }
        u.balance -= cost;
        if (isSubject) u.subjects.add(s.id); else u.items.add(it.id);
        return obj("code", 0, "msg", "购买成功");
    }

    // ---- VIP ----

    private boolean isVip(User u) {
        return u != null && u.vipEnd > System.currentTimeMillis();
    }

    private Object vipInfo(User u) {
        String end = u == null || u.vipEnd == 0 ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(u.vipEnd));
        return obj("endDate", end);
    }

    private Object vipOrder(Req r) throws NoSuchAlgorithmException {
        User u = users.get(r.p("userId"));
        Plan plan = null;
        for (Plan p : seed.plans) {
            if (String.valueOf(p.statuteId).equals(r.p("calObj"))) plan = p;
        }
        if (u == null || plan == null) {
            return obj("code", 1, "msg", u == null ? "用户不存在" : "套餐不存在");
        }
        Order o = new Order();
        o.id = "VO" + System.currentTimeMillis() / 1000 + String.format("%04d", nextOrderNo++);
        o.userId = u.id;
        o.plan = plan;
        orders.put(o.id, o);
        lastOrderId = o.id;
        String nonce = Long.toHexString(random.nextLong());
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String appid = "YOUR_WECHAT_APP_ID", partner = "stub-partner";
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((appid + partner + o.id + nonce + ts)
                .getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02X", b));
        }
        String orderInfo = "out_trade_no=" + o.id + "&subject=" + plan.statuteName + "&total_amount=" + plan.price
                + "&pay_type=" + r.p("purchaseType");
        Map<String, Object> payData = obj("orderInfo", orderInfo, "appid", appid, "partnerid", partner,
                "prepayid", o.id, "noncestr", nonce, "timestamp", ts, "sign", sign.toString());
        return obj("code", 0, "msg", "下单成功", "data", obj("payData", payData));
    }

    private Object orderStatus(String id) {
        Order o = orders.get(id);
        if (o == null) return status("0", "订单不存在");
        return o.paid ? status("1", "已支付") : status("0", "未支付");
    }

    // ---- for tests only: reading the in-memory state ----

    /** The last SMS code made for this phone and type ("1" register, "2" find password). */
    public synchronized String smsCode(String phone, String type) {
        return smsCodes.get(phone + "|" + type);
    }

    /** The id of the user registered with this phone, or null. */
    public synchronized String userId(String phone) {
        User u = byAccount(phone);
        return u == null ? null : u.id;
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    /** Makes every reply wait this long (lets tests run into the app's client timeout). */
    public void setDelayMillis(long millis) {
        delayMillis = millis;
    }
}
