// Stand-in for the 货运人 backend server (api.php: the hyr.mobile.* methods and mop.userlog.receiveLogStatus the driver app calls).
// Test code: one loopback HTTP server, state in memory loaded from stubs/server/seed.json; replies in the shapes the app reads.
// Error codes: 1 business error, 2 relation not cooperating (chat), 3 bad sign, 4 unknown method, 5 not logged in.
package com.bratavik.hyr.stub;

import com.bratavik.hyr.driver.common.utils.SignGenerator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    /** One request as received: method name and the data JSON. */
    public record Call(String method, JsonObject data) {}

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern REL = Pattern.compile("now([+-]\\d+)([mhd])");
    private static final Set<String> OPEN = Set.of("sysDictList", "cityList", "captchaCreate", "userLogin", "userCreate");

    private final int wantPort;
    private final JsonObject seed;
    private final JsonArray drivers, orgs, relations, messages, tasks, exchanges, quotes;
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<JsonObject> feedbacks = new ArrayList<>(), devices = new ArrayList<>();
    private final List<String> loggedOut = new ArrayList<>();
    private final Random random = new Random();
    private JsonObject me; // the driver who last logged in
    private int seq = 5000;
    private HttpServer http;

    /** port 0 = a free port. Reads stubs/server/seed.json under user.dir (the project dir). */
    public ApiServer(int port) throws IOException {
        wantPort = port;
        try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("user.dir"), "stubs/server/seed.json"), UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        relTimes(seed, LocalDateTime.now());
        drivers = seed.getAsJsonArray("drivers");
        orgs = seed.getAsJsonArray("orgs");
        relations = seed.getAsJsonArray("relations");
        messages = seed.getAsJsonArray("messages");
        tasks = seed.getAsJsonArray("tasks");
        exchanges = seed.getAsJsonArray("exchanges");
        quotes = seed.getAsJsonArray("quotes");
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantPort), 0);
        http.createContext("/api.php", this::api);
        http.createContext("/img/", this::image);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/api.php";
    }

    // ---- accessors for tests ----
    public synchronized List<Call> calls() { return new ArrayList<>(calls); }
    public synchronized String captcha(String phone) { return captchas.get(phone); }
    public synchronized JsonObject currentDriver() { return me == null ? null : out(me); }
    /** Status "0".."3" of the current driver's relation to an org, null when there is no relation row. */
    public synchronized String relationStatus(String orgcode) {
        JsonObject r = me == null ? null : rel(orgcode, false);
        return r == null ? null : s(r, "status");
    }
    public synchronized List<JsonObject> feedbacks() { return new ArrayList<>(feedbacks); }
    public synchronized List<JsonObject> pushDevices() { return new ArrayList<>(devices); }
    public synchronized List<String> loggedOutPhones() { return new ArrayList<>(loggedOut); }
    public synchronized List<JsonObject> quotes() { return list(quotes.deepCopy()); }
    /** The org's own client sends the current driver a chat message; returns it as the message list and the push carry it. */
    public synchronized JsonObject orgSays(String orgcode, String user, String contents) {
        JsonObject o = org(orgcode), d = new JsonObject();
        d.addProperty("id", "M" + (++seq));
        d.addProperty("orgcode", orgcode);
        d.addProperty("_to", s(me, "orgcode"));
        d.addProperty("contents", contents);
        d.addProperty("createtime", now());
        d.addProperty("name", s(o, "orgname"));
        d.addProperty("company_type", s(o, "company_type"));
        d.addProperty("company_type_name", s(o, "company_type_name"));
        d.addProperty("createuser_name", user);
        messages.add(d);
        return out(d);
    }

    // ---- HTTP ----
    private synchronized void api(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        String method = f.getOrDefault("method", ""), data = f.getOrDefault("data", "");
        JsonObject p;
        try {
            p = JsonParser.parseString(data).getAsJsonObject();
        } catch (RuntimeException e) {
            p = new JsonObject();
        }
        calls.add(new Call(method, p));
        JsonObject r = new JsonObject();
        try {
            Map<String, String> sm = new HashMap<>();
            sm.put("app_key", f.getOrDefault("app_key", ""));
            sm.put("timestamp", URLEncoder.encode(f.getOrDefault("timestamp", ""), UTF_8));
            sm.put("data", data);
            sm.put("method", method);
            if (!SignGenerator.createSign(sm, data).equals(f.get("sign"))) throw new Fail(3, "签名错误");
            String m = method.startsWith("hyr.mobile.") ? method.substring(11) : method;
            if (me == null && !OPEN.contains(m)) throw new Fail(5, "请先登录");
            JsonElement d = call(m, p);
            r.addProperty("code", 0);
            r.addProperty("message", "ok");
            r.add("data", d);
        } catch (Fail e) {
            r.addProperty("code", e.code);
            r.addProperty("message", e.getMessage());
            r.addProperty("data", "");
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.addProperty("code", 1);
            r.addProperty("message", "服务器错误: " + e);
            r.addProperty("data", "");
        }
        send(ex, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
    }

    private synchronized void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] b = images.get(path.substring(path.lastIndexOf('/') + 1).replace(".jpg", ""));
        if (b == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        } else {
            send(ex, "image/jpeg", b);
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---- methods ----
    private JsonElement call(String m, JsonObject p) {
        String my = me == null ? "" : s(me, "orgcode"), now = now();
        JsonObject d = new JsonObject();
        switch (m) {
            case "sysDictList": {
                JsonObject dict = seed.getAsJsonObject("dict");
                for (String k : set(s(p, "setkey"))) {
                    if (!dict.has(k)) continue;
                    JsonArray a = new JsonArray();
                    for (JsonObject row : list(dict.getAsJsonArray(k)))
                        if (s(row, "updatetime").compareTo(s(p, "updatetime")) > 0) a.add(row);
                    d.add(k, a);
                }
                return d;
            }
            case "cityList": {
                String t = s(seed, "cityUpdatetime");
                d.addProperty("updatetime", t);
                d.add("result", s(p, "updatetime").compareTo(t) >= 0 ? new JsonArray() : seed.get("cities"));
                return d;
            }
            case "captchaCreate": {
                String phone = s(p, "phone");
                if (!phone.matches("1[34578]\\d{9}")) throw new Fail(1, "手机号码格式不正确");
                boolean known = find(drivers, "phone", phone) != null;
                if ("2".equals(s(p, "type")) && known) throw new Fail(1, "该手机号已注册");
                if (!"2".equals(s(p, "type")) && !known) throw new Fail(1, "该手机号未注册");
                captchas.put(phone, String.format("%06d", random.nextInt(1000000)));
                return new JsonPrimitive("");
            }
            case "userLogin": {
                JsonObject u;
                if ("1".equals(s(p, "mode"))) {
                    u = find(drivers, "phone", s(p, "username"));
                    if (u == null || s(p, "password").isEmpty() || !s(u, "_password").equals(s(p, "password")))
                        throw new Fail(1, "用户名或密码错误");
                } else if ("2".equals(s(p, "mode"))) {
                    u = need(drivers, "phone", s(p, "phone"), "该手机号未注册");
                    checkCaptcha(p);
                } else {
                    throw new Fail(1, "登录方式错误");
                }
                me = u;
                return out(u);
            }
            case "userCreate": {
                if (find(drivers, "phone", s(p, "phone")) != null) throw new Fail(1, "该手机号已注册");
                if (s(p, "password").isEmpty()) throw new Fail(1, "密码不能为空");
                checkCarnum(p);
                checkCaptcha(p);
                int n = ++seq;
                d.addProperty("id", "D" + n);
                d.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                d.addProperty("orgcode", "DRV" + n);
                for (String k : new String[]{"phone", "realname", "carnum"}) d.addProperty(k, s(p, k));
                d.addProperty("_password", s(p, "password"));
                drivers.add(d);
                return out(d);
            }
            case "userDoEditPersonalProfile": {
                checkCarnum(p);
                for (String k : new String[]{"realname", "carnum", "id_card", "weight", "volume", "truck_owner", "truck_owner_phone"})
                    if (p.has(k)) me.addProperty(k, s(p, k));
                return out(me);
            }
            case "mop.userlog.receiveLogStatus":
                loggedOut.add(s(p, "phone"));
                return new JsonPrimitive("");
            case "pushDeviceTokenRegister": {
                String cid = s(p, "cid");
                if (cid.isEmpty()) throw new Fail(1, "cid不能为空");
                devices.removeIf(x -> s(x, "cid").equals(cid));
                JsonObject dev = p.deepCopy();
                dev.addProperty("phone", s(me, "phone"));
                devices.add(dev);
                return new JsonPrimitive("");
            }
            case "pushDeviceTokenCancel": {
                String cid = s(p, "cid");
                devices.removeIf(x -> cid.isEmpty() ? s(x, "phone").equals(s(me, "phone")) : s(x, "cid").equals(cid));
                return new JsonPrimitive("");
            }
            case "taskList": {
                String ex = s(p, "exchange_id");
                Set<String> st = set(s(p, "status"));
                if (st.contains("1")) { st.add("0"); st.add("10"); }
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject t : list(tasks))
                    if ((ex.isEmpty() ? my.equals(s(t, "_driver")) : ex.equals(s(t, "exchange_id")))
                            && in(p, "fromcity", s(t, "fromcity")) && in(p, "tocity", s(t, "tocity"))
                            && (st.isEmpty() || st.contains(s(t, "status_code")))) l.add(out(t));
                l.sort(Comparator.comparing((JsonObject t) -> s(t, "createtime")).reversed());
                return page(l, p, 10);
            }
            case "taskShow":
                return out(need(tasks, "id", s(p, "id"), "任务不存在"));
            case "taskDriverFinish": {
                JsonObject t = myTask(s(p, "id"));
                int st = t.get("status_code").getAsInt();
                String type = s(p, "tasktype");
                if (st == 2 || st == 3 || ("0".equals(type) && st == 10)) throw new Fail(1, "任务当前状态不能进行此操作");
                if ("0".equals(type)) {
                    t.addProperty("truckloadtime", now);
                    t.addProperty("status_code", 10);
                    d.addProperty("truckloadtime", now);
                    return d;
                }
                String base = s(t, "truckloadtime").isEmpty() ? s(t, "createtime") : s(t, "truckloadtime");
                double hours;
                try {
                    hours = Double.parseDouble(s(t, "transittime"));
                } catch (NumberFormatException e) {
                    hours = 24;
                }
                long late = Duration.between(LocalDateTime.parse(base, FMT), LocalDateTime.parse(now, FMT)).getSeconds() - (long) (hours * 3600);
                t.addProperty("finishtime", now);
                t.addProperty("status_code", "1".equals(type) ? 2 : 3);
                t.addProperty("latertime", Math.max(0, late));
                t.addProperty("updateuser", s(me, "id"));
                t.addProperty("updateusername", s(me, "realname"));
                for (String k : new String[]{"finishtime", "latertime", "updateuser", "updateusername"}) d.add(k, t.get(k));
                d.add("status", t.get("status_code"));
                return d;
            }
            case "taskImages": {
                JsonObject t = need(tasks, "id", s(p, "task_id"), "任务不存在");
                return t.has("_images") ? t.get("_images").deepCopy() : new JsonArray();
            }
            case "taskUploadImageWithWatermark": {
                JsonObject t = myTask(s(p, "task_id"));
                byte[] img;
                try {
                    img = Base64.getDecoder().decode(s(p, "image"));
                } catch (IllegalArgumentException e) {
                    img = new byte[0];
                }
                if (img.length == 0) throw new Fail(1, "图片数据错误");
                String id = "P" + (++seq);
                images.put(id, img);
                d.addProperty("id", id);
                d.addProperty("path", "http://127.0.0.1:" + port() + "/img/" + id + ".jpg");
                d.addProperty("info", s(p, "info"));
                d.addProperty("createtime", now);
                if (!t.has("_images")) t.add("_images", new JsonArray());
                t.getAsJsonArray("_images").add(d);
                t.addProperty("photos", t.getAsJsonArray("_images").size());
                return d.deepCopy();
            }
            case "feedbackCreate": {
                if (s(p, "contents").trim().isEmpty()) throw new Fail(1, "反馈内容不能为空");
                d.addProperty("phone", s(me, "phone"));
                d.addProperty("contents", s(p, "contents"));
                d.addProperty("createtime", now);
                feedbacks.add(d);
                return new JsonPrimitive("");
            }
            case "truckJoinTeam":
                me.addProperty("_jointeam", s(org(s(p, "follow_orgcode")), "orgcode"));
                return new JsonPrimitive("");
            case "truckCountByTeam": {
                JsonObject o = org(s(p, "orgcode"));
                Map<String, Integer> len = new LinkedHashMap<>(), car = new LinkedHashMap<>();
                for (JsonObject tr : trucks(o, "1".equals(s(p, "mode")))) {
                    len.merge(s(tr, "length"), 1, Integer::sum);
                    car.merge(s(tr, "carriagetype"), 1, Integer::sum);
                }
                d.add("countByLength", counts(len));
                d.add("countByCarriageType", counts(car));
                return d;
            }
            case "exchangeList": {
                Set<String> lens = set(s(p, "length"));
                if (lens.isEmpty()) for (String id : set(s(p, "search_length"))) lens.add(dictValue(id));
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject e : list(exchanges)) {
                    JsonObject v = bid(e);
                    if ("1".equals(s(p, "search_inprogress")) && v.get("remaining_seconds").getAsLong() <= 0) continue;
                    if ("2".equals(s(p, "search_type")) && v.get("type").getAsInt() != 2) continue;
                    if (in(p, "search_fromcity", s(e, "fromcity")) && in(p, "search_tocity", s(e, "tocity"))
                            && (lens.isEmpty() || lens.contains(s(e, "length"))) && in(p, "search_carriagetype", s(e, "carriagetype"))) l.add(v);
                }
                l.sort(Comparator.comparing((JsonObject t) -> s(t, "createtime")).reversed());
                return page(l, p, 10);
            }
            case "exchangeShow": {
                JsonObject e = need(exchanges, "id", s(p, "search_id"), "竞价不存在"), v = bid(e);
                if ("1".equals(s(v, "isWinBid"))) {
                    JsonObject q = myQuotes(s(e, "id")).stream().reduce((a, b) -> b).orElse(new JsonObject()), w = new JsonObject();
                    for (String k : new String[]{"orgname", "company_type", "company_type_name"}) w.addProperty(k, "");
                    w.addProperty("isWinBid", "1");
                    w.addProperty("price", s(q, "price"));
                    w.addProperty("phone", s(me, "phone"));
                    w.addProperty("user_type", "0");
                    w.addProperty("dealtime", s(q, "dealtime"));
                    w.addProperty("carnum", s(me, "carnum"));
                    w.addProperty("carriagetype", s(me, "carriagetype"));
                    w.addProperty("carriagetype_name", dictValue(s(me, "carriagetype")));
                    w.addProperty("length", dictValue(s(me, "length")));
                    v.add("winbidInfo", w);
                }
                return v;
            }
            case "exchangeQuoteCreate": {
                JsonObject v = bid(need(exchanges, "id", s(p, "exchange_id"), "竞价不存在"));
                if (v.get("remaining_seconds").getAsLong() <= 0) throw new Fail(1, "竞价已结束");
                if (!s(p, "price").matches("[1-9]\\d*")) throw new Fail(1, "报价格式不正确");
                if (v.get("operatin_count").getAsInt() <= 0) throw new Fail(1, "报价次数已用完");
                d.addProperty("exchange_id", s(v, "id"));
                d.addProperty("driver", my);
                d.addProperty("price", s(p, "price"));
                d.addProperty("dealtime", now);
                quotes.add(d);
                return new JsonPrimitive("");
            }
            case "relationList": {
                boolean mine = "1".equals(s(p, "search_type"));
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject o : list(orgs)) {
                    JsonObject v = info(o);
                    String st = s(v, "status");
                    if (mine && !"1".equals(s(v, "is_favourite")) && !Set.of("1", "2", "3").contains(st)) continue;
                    if (in(p, "status", st) && in(p, "is_favourite", s(v, "is_favourite")) && in(p, "search_org_city", s(o, "city"))
                            && in(p, "company_type", s(o, "company_type")) && s(o, "orgname").contains(s(p, "search_orgname"))
                            && s(o, "phone").contains(s(p, "search_phone"))) l.add(v);
                }
                l.sort(Comparator.comparing((JsonObject t) -> s(t, "activetime")).reversed());
                return page(l, p, 10);
            }
            case "getGuessLikeRelation": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject o : list(orgs)) {
                    JsonObject v = info(o);
                    if ("0".equals(s(v, "status")) && "0".equals(s(v, "is_favourite"))) l.add(v);
                }
                d.add("data", page(l, p, 10).get("result"));
                d.addProperty("total", l.size());
                d.addProperty("reason", "与您常跑线路相同");
                d.addProperty("reasonCode", "1");
                return d;
            }
            case "relationShow":
                return info(org(s(p, "search_orgcode")));
            case "relationFavourite": {
                String fav = s(p, "favourite");
                if (!fav.equals("0") && !fav.equals("1")) throw new Fail(1, "参数错误");
                rel(s(org(s(p, "follow_orgcode")), "orgcode"), true).addProperty("is_favourite", fav);
                return new JsonPrimitive("");
            }
            case "relationDriverAgree": return move(p, "2", "3");
            case "relationReject": return move(p, "2", "0");
            case "relationApplyCancel": return move(p, "1", "0");
            case "relationCancel": return move(p, "3", "0");
            case "relationPushStatus": {
                String push = s(p, "is_push");
                if (!push.equals("0") && !push.equals("1")) throw new Fail(1, "参数错误");
                rel(s(org(s(p, "follow_orgcode")), "orgcode"), true).addProperty("is_push", push);
                return new JsonPrimitive(true);
            }
            case "relationTruckAttention": {
                JsonObject r = rel(s(org(s(p, "follow_orgcode")), "orgcode"), true);
                r.addProperty("status", "3");
                r.addProperty("message", s(p, "message"));
                r.addProperty("activetime", now);
                return new JsonPrimitive("");
            }
            case "imessageSendToOrg": {
                String to = s(org(s(p, "follow_orgcode")), "orgcode");
                JsonObject r = rel(to, false);
                if (r == null || !"3".equals(s(r, "status"))) throw new Fail(2, "对方已取消合作");
                if (s(p, "contents").isEmpty()) throw new Fail(1, "消息内容不能为空");
                d.addProperty("id", "M" + (++seq));
                d.addProperty("orgcode", my);
                d.addProperty("_to", to);
                d.addProperty("contents", s(p, "contents"));
                d.addProperty("createtime", now);
                d.addProperty("name", s(me, "carnum"));
                d.addProperty("company_type", "");
                d.addProperty("company_type_name", s(me, "carnum"));
                d.addProperty("createuser_name", s(me, "realname"));
                messages.add(d);
                r.addProperty("activetime", now);
                return new JsonPrimitive("");
            }
            case "imessageListFromOrg": {
                String o = s(org(s(p, "from_orgcode")), "orgcode");
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject x : list(messages))
                    if (my.equals(s(x, "orgcode")) && o.equals(s(x, "_to")) || o.equals(s(x, "orgcode")) && my.equals(s(x, "_to"))) l.add(out(x));
                l.sort(Comparator.comparing((JsonObject t) -> s(t, "createtime")));
                int size = num(p, "pageSize", 20), pg = Math.max(1, num(p, "pageNo", 1)), n = l.size();
                JsonArray a = new JsonArray();
                for (int i = Math.max(0, n - pg * size); i < Math.max(0, n - (pg - 1) * size); i++) a.add(l.get(i));
                JsonObject r = rel(o, false);
                if (r != null) r.addProperty("unreadmsgnum", "0");
                return a;
            }
            default:
                throw new Fail(4, "未知的接口方法: " + m);
        }
    }

    private void checkCaptcha(JsonObject p) {
        String code = captchas.get(s(p, "phone"));
        if (code == null || !code.equals(s(p, "captcha"))) throw new Fail(1, "验证码错误");
        captchas.remove(s(p, "phone"));
    }

    /** The app shows the first two characters of a plate number. */
    private static void checkCarnum(JsonObject p) {
        if (s(p, "carnum").length() == 1) throw new Fail(1, "车牌号格式不正确");
    }

    private JsonObject myTask(String id) {
        JsonObject t = need(tasks, "id", id, "任务不存在");
        if (!s(me, "orgcode").equals(s(t, "_driver"))) throw new Fail(1, "任务不存在");
        return t;
    }

    private JsonObject org(String code) {
        return need(orgs, "orgcode", code, "该企业不存在");
    }

    /** The current driver's relation to an org, created with status "0" when create is set. */
    private JsonObject rel(String orgcode, boolean create) {
        for (JsonObject r : list(relations))
            if (s(me, "orgcode").equals(s(r, "driver")) && orgcode.equals(s(r, "orgcode"))) return r;
        if (!create) return null;
        JsonObject r = new JsonObject();
        r.addProperty("driver", s(me, "orgcode"));
        r.addProperty("orgcode", orgcode);
        r.addProperty("status", "0");
        r.addProperty("is_favourite", "0");
        r.addProperty("is_push", "1");
        r.addProperty("message", "");
        r.addProperty("unreadmsgnum", "0");
        r.addProperty("activetime", now());
        relations.add(r);
        return r;
    }

    private JsonElement move(JsonObject p, String from, String to) {
        JsonObject r = rel(s(org(s(p, "follow_orgcode")), "orgcode"), false);
        if (r == null || !from.equals(s(r, "status"))) throw new Fail(1, "当前合作状态不能进行此操作");
        r.addProperty("status", to);
        r.addProperty("activetime", now());
        return new JsonPrimitive("");
    }

    /** An org as UserInfo for the current driver: org fields + relation fields + truck totals. */
    private JsonObject info(JsonObject o) {
        JsonObject v = out(o), r = rel(s(o, "orgcode"), false);
        String[] keys = {"status", "is_favourite", "is_push", "message", "unreadmsgnum"}, defs = {"0", "0", "1", "", "0"};
        for (int i = 0; i < keys.length; i++) v.addProperty(keys[i], r == null ? defs[i] : s(r, keys[i]));
        if (r != null) v.addProperty("activetime", s(r, "activetime"));
        v.addProperty("teamTotal", String.valueOf(trucks(o, false).size()));
        v.addProperty("allTotal", String.valueOf(trucks(o, true).size()));
        return v;
    }

    private List<JsonObject> trucks(JsonObject o, boolean all) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject t : list(o.getAsJsonArray("_trucks"))) if (all || "1".equals(s(t, "team"))) l.add(t);
        return l;
    }

    private JsonArray counts(Map<String, Integer> m) {
        JsonArray a = new JsonArray();
        m.forEach((k, n) -> {
            JsonObject o = new JsonObject();
            o.addProperty("dictId", k);
            o.addProperty("total", String.valueOf(n));
            o.addProperty("typename", dictValue(k));
            a.add(o);
        });
        return a;
    }

    private String dictValue(String id) {
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("dict").entrySet())
            for (JsonObject row : list(e.getValue().getAsJsonArray())) if (id.equals(s(row, "id"))) return s(row, "setvalue");
        return "";
    }

    private List<JsonObject> myQuotes(String exchangeId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject q : list(quotes))
            if (exchangeId.equals(s(q, "exchange_id")) && s(me, "orgcode").equals(s(q, "driver"))) l.add(q);
        return l;
    }

    /** An exchange as the current driver sees it now: countdown, participation, last price, quotes left, win flag. */
    private JsonObject bid(JsonObject e) {
        JsonObject v = out(e);
        List<JsonObject> mine = myQuotes(s(e, "id"));
        long secs = Duration.between(LocalDateTime.now(), LocalDateTime.parse(s(e, "_deadline"), FMT)).getSeconds();
        int status = e.get("status").getAsInt();
        v.addProperty("seconds", secs);
        v.addProperty("remaining_seconds", status < 5 && secs > 0 ? secs : 0);
        v.addProperty("type", mine.isEmpty() ? 0 : 2);
        v.addProperty("last_price", mine.isEmpty() ? 0 : Float.parseFloat(s(mine.get(mine.size() - 1), "price")));
        v.addProperty("operatin_count", Math.max(0, e.get("_maxquote").getAsInt() - mine.size()));
        v.addProperty("isWinBid", status == 5 && s(me, "orgcode").equals(s(e, "_winner")) ? "1" : "0");
        return v;
    }

    // ---- JSON helpers ----
    private static String now() {
        return LocalDateTime.now().format(FMT);
    }

    /** Replaces "now-2h"-style strings (m, h, d) with datetimes. */
    private static void relTimes(JsonElement el, LocalDateTime now) {
        if (el.isJsonArray()) {
            for (JsonElement x : el.getAsJsonArray()) relTimes(x, now);
        } else if (el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                Matcher mt = e.getValue().isJsonPrimitive() ? REL.matcher(e.getValue().getAsString()) : null;
                if (mt != null && mt.matches()) {
                    long n = Long.parseLong(mt.group(1));
                    LocalDateTime t = mt.group(2).equals("m") ? now.plusMinutes(n) : mt.group(2).equals("h") ? now.plusHours(n) : now.plusDays(n);
                    e.setValue(new JsonPrimitive(t.format(FMT)));
                } else {
                    relTimes(e.getValue(), now);
                }
            }
        }
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject p, String k, int def) {
        try {
            return Integer.parseInt(s(p, k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Set<String> set(String csv) {
        Set<String> s = new LinkedHashSet<>();
        for (String x : csv.split(",")) if (!x.trim().isEmpty()) s.add(x.trim());
        return s;
    }

    /** true when the comma list param is empty or holds the value. */
    private static boolean in(JsonObject p, String k, String value) {
        Set<String> s = set(s(p, k));
        return s.isEmpty() || s.contains(value);
    }

    private static List<JsonObject> list(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        if (a != null) for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    private static JsonObject find(JsonArray a, String k, String v) {
        for (JsonObject o : list(a)) if (!v.isEmpty() && v.equals(s(o, k))) return o;
        return null;
    }

    private static JsonObject need(JsonArray a, String k, String v, String msg) {
        JsonObject o = find(a, k, v);
        if (o == null) throw new Fail(1, msg);
        return o;
    }

    /** A copy without the server-only keys (those starting with '_'). */
    private static JsonObject out(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue().deepCopy());
        return c;
    }

    /** {result:[page], total:N}; pageNo is 1-based (0 counts as 1). */
    private static JsonObject page(List<JsonObject> l, JsonObject p, int defSize) {
        int size = Math.max(1, num(p, "pageSize", defSize)), from = (Math.max(1, num(p, "pageNo", 1)) - 1) * size;
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(l.size(), from + size); i++) a.add(l.get(i));
        JsonObject r = new JsonObject();
        r.add("result", a);
        r.addProperty("total", l.size());
        return r;
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
