// Stand-in for the app's backend servers (position.example, api.server.example, pay-api.example): a small
// in-memory replacement on the JDK's com.sun.net.httpserver. The app reaches it through the JVM settings
// http.proxyHost/http.proxyPort, so requests carry absolute URLs and are routed on their path only.
// The SMS gateway is not rebuilt: a code is printed as "SMS <phone> <code>". Billing is not rebuilt: orders are
// created and stay unpaid. Start: java stubs/server/LocationServer.java <port>

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LocationServer {
    private static final long TRIAL_MILLIS = 60 * 60 * 1000L;
    private static final int PAGE_SIZE = 20;
    private static final String COUNTER = "/usercenter/payment/counter";
    // id, name, describe, now_price, original_price, expire (days), level
    private static final Object[][] PLANS = {
            {4, "永久会员", "终身", 78.0, 98.0, 36500, 4},
            {3, "12个月会员", "12个月", 58.0, 88.0, 365, 3},
            {2, "6个月会员", "6个月", 38.0, 58.0, 180, 2},
            {1, "1个月会员", "1个月", 18.0, 28.0, 30, 1}};

    static class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    static class User {
        int id, vipLevel;
        String mobile = "", vipExpire, lon, lat, place;
        long posTime, trialExpire;
        final List<String[]> track = new ArrayList<>(); // {time millis, latitude, longitude}
        final List<String> urgent = new ArrayList<>();
    }

    static class Friend {
        int id, host, guest, hostLook = 1, guestLook = 1;
        String hostRemark = "", guestRemark = "";

        boolean has(int u) { return u == host || u == guest; }

        int other(int u) { return u == host ? guest : host; }

        boolean mayLook(int viewer) { return (viewer == host ? hostLook : guestLook) == 1; }
    }

    static class Msg {
        int id, type, status = 1, from, to;
        String content;
        long created, updated;
    }

    static class Fence {
        int id, user, fred, distance;
        String remark, place, lon, lat;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Friend> friends = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<Fence> fences = new ArrayList<>();
    private final Map<String, Integer> orders = new HashMap<>(); // order number -> user id, never paid
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Boolean> switches = new HashMap<>();
    private int ids;

    private LocationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LocationServer start(int port) {
        try {
            return new LocationServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        LocationServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("LocationServer listening on port " + s.port());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // ---- test hooks ----
    public synchronized String smsCode(String phone) { return codes.get(phone); }

    public synchronized int userId(String phone) {
        User u = byPhone(phone);
        return u == null ? 0 : u.id;
    }

    public synchronized void setVip(int userId, String expire) {
        users.get(userId).vipExpire = expire;
        users.get(userId).vipLevel = 1;
    }

    public synchronized void setSwitch(String name, boolean on) { switches.put(name, on); }

    /** Messages the user received. */
    public synchronized int messagesFor(int userId) {
        return (int) msgs.stream().filter(m -> m.to == userId).count();
    }

    /** 1: viewer may see target, 2: may not, 0: not friends. */
    public synchronized int friendFlag(int viewer, int target) {
        Friend f = friendOf(viewer, target);
        return f == null ? 0 : f.mayLook(viewer) ? 1 : 2;
    }

    public synchronized List<String> urgentList(int userId) { return new ArrayList<>(users.get(userId).urgent); }

    public synchronized int trackSize(int userId) { return users.get(userId).track.size(); }

    public synchronized List<Integer> fenceDistances(int userId) {
        return fences.stream().filter(f -> f.user == userId).map(f -> f.distance).toList();
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        String reply;
        try {
            synchronized (this) {
                reply = route(path, p);
            }
        } catch (Fail e) {
            reply = json(map("code", 400, "msg", e.getMessage(), "data", null));
        } catch (RuntimeException e) {
            reply = json(map("code", 400, "msg", "参数错误", "data", null));
        }
        int status = reply == null ? 404 : 200;
        if (reply == null) reply = json(map("code", 404, "msg", "接口不存在", "data", null));
        byte[] out = reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (path.equals(COUNTER) ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String route(String path, Map<String, String> p) {
        return switch (path) {
            case "/location/charge/vipInfo" -> {
                User u = users.get(num(p, "user_id"));
                yield json(userJson(u == null ? newUser("") : u));
            }
            case "/location/charge/switches" -> ok(map("freeuse", on("freeuse"), "agreement", on("agreement"),
                    "freetrial", on("freetrial"), "alert", on("alert"), "wechatpay", on("wechatpay") ? "lakala" : "not"));
            case "/location/charge/freeTrial" -> freeTrial(user(p, "user_id"));
            case "/location/charge/vipList" -> {
                List<Object> list = new ArrayList<>();
                for (Object[] v : PLANS)
                    list.add(map("id", v[0], "name", v[1], "describe", v[2], "now_price", v[3], "original_price", v[4], "expire", v[5], "level", v[6]));
                yield ok(list);
            }
            case "/location/user/getVerifyCode" -> verifyCode(p.getOrDefault("mobile", ""));
            case "/location/user/bindMobile" -> bindMobile(p);
            case "/location/user/shareLink" -> ok("http://position.example/share?uid=" + user(p, "user_id").id);
            case "/location/first/uploadPosition" -> upload(user(p, "user_id"), p);
            case "/location/first/checkTrack" -> track(user(p, "user_id"), user(p, "fred_id"), p);
            case "/location/first/friendList" -> friendList(user(p, "user_id"));
            case "/location/first/deleteFriend" -> {
                friends.remove(friend(p));
                yield ok(null);
            }
            case "/location/first/setLook" -> setLook(friend(p), num(p, "user_id"), num(p, "look"));
            case "/location/first/modifyRemark" -> modifyRemark(friend(p), num(p, "user_id"), p.getOrDefault("remark", ""));
            case "/location/notice/sendInvite" -> invite(user(p, "user_id"), byPhone(p.getOrDefault("fred_phone", "")));
            case "/location/notice/messageList" -> messages(user(p, "user_id"), num(p, "type"), num(p, "page"));
            case "/location/notice/agree" -> answer(user(p, "user_id"), num(p, "msg_id"), 2);
            case "/location/notice/reject" -> answer(user(p, "user_id"), num(p, "msg_id"), 3);
            case "/location/urgent/add" -> addUrgent(user(p, "user_id"), p.getOrDefault("fred_phone", ""));
            case "/location/urgent/list" -> ok(user(p, "user_id").urgent.stream().map(s -> map("fred_phone", s)).toList());
            case "/location/urgent/delete" -> {
                if (!user(p, "user_id").urgent.remove(p.getOrDefault("fred_phone", ""))) throw new Fail("该紧急联系人不存在");
                yield ok(null);
            }
            case "/location/urgent/sendHelp" -> sendHelp(user(p, "user_id"));
            case "/location/rail/add" -> saveFence(new Fence(), p);
            case "/location/rail/modify" -> saveFence(fence(p), p);
            case "/location/rail/delete" -> {
                fences.remove(fence(p));
                yield ok(null);
            }
            case "/location/rail/list" -> railList(user(p, "user_id"), user(p, "fred_id"));
            case "/usercenter/payment/createOrder" -> ok(newOrder(p));
            case "/usercenter/payment/kaweixinPayment" -> {
                Map<String, Object> order = newOrder(p);
                order.put("counter_url", "http://pay-api.example" + COUNTER + "?order_no=" + order.get("order_no"));
                yield ok(order);
            }
            case "/usercenter/payment/orderStatus" -> {
                String no = p.getOrDefault("order_no", "");
                if (!orders.containsKey(no)) throw new Fail("订单不存在");
                yield ok(map("order_no", no, "pay_status", "unpaid"));
            }
            case COUNTER -> "<html><body><p>订单 " + p.getOrDefault("order_no", "").replaceAll("[^0-9A-Za-z]", "")
                    + " 未支付：此替代服务不提供支付。</p></body></html>";
            default -> null;
        };
    }

    // ---- account, switches, trial ----
    private User newUser(String mobile) {
        User u = new User();
        u.id = ++ids;
        u.mobile = mobile;
        u.vipExpire = fmt(now()); // never a member until setVip
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> userJson(User u) {
        return map("user_id", u.id, "user_mobile", u.mobile, "user_vipLevel", u.vipLevel,
                "user_vipExpire", u.vipExpire, "server_time", fmt(now()));
    }

    private String verifyCode(String phone) {
        if (!phone.matches("\\d{11}")) throw new Fail("手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        System.out.println("SMS " + phone + " " + code);
        return ok(null);
    }

    private String bindMobile(Map<String, String> p) {
        String phone = p.getOrDefault("mobile", "");
        String code = codes.get(phone);
        if (code == null || !code.equals(p.get("code"))) throw new Fail("验证码错误");
        codes.remove(phone);
        User u = byPhone(phone);
        if (u == null) {
            u = users.get(num(p, "user_id"));
            if (u == null || !u.mobile.isEmpty()) u = newUser(phone);
            else u.mobile = phone;
        }
        return ok(userJson(u));
    }

    private boolean on(String name) { return switches.getOrDefault(name, false); }

    private String freeTrial(User u) {
        if (!on("freetrial")) throw new Fail("暂无试用活动");
        if (u.trialExpire > 0) throw new Fail("您已经试用过了");
        u.trialExpire = now() + TRIAL_MILLIS;
        return ok(map("expire_time", fmt(u.trialExpire), "server_time", fmt(now())));
    }

    // ---- positions and tracks ----
    private String upload(User u, Map<String, String> p) {
        u.lon = p.getOrDefault("longitude", "0");
        u.lat = p.getOrDefault("latitude", "0");
        u.place = p.get("place_str");
        u.posTime = now();
        u.track.add(new String[]{String.valueOf(u.posTime), u.lat, u.lon});
        return ok(null);
    }

    private String track(User me, User of, Map<String, String> p) {
        Friend f = friendOf(me.id, of.id);
        if (me != of && (f == null || !f.mayLook(me.id))) throw new Fail("没有权限查看对方的轨迹");
        long start = parse(p.get("start_time")), end = parse(p.get("end_time"));
        List<Object> list = new ArrayList<>();
        for (String[] t : of.track) {
            long time = Long.parseLong(t[0]) / 1000 * 1000; // the range comes in whole seconds
            if (time >= start && time <= end) list.add(map("latitude", t[1], "longitude", t[2]));
        }
        return ok(list);
    }

    // ---- friends and messages ----
    private String friendList(User me) {
        List<Object> list = new ArrayList<>();
        for (Friend f : friends) {
            if (!f.has(me.id)) continue;
            User o = users.get(f.other(me.id));
            Map<String, Object> m = map("id", f.id, "user_id", o.id, "host_user_id", f.host, "guest_user_id", f.guest,
                    "host_remark_guest", f.hostRemark, "guest_remark_host", f.guestRemark, "user_mobile", o.mobile,
                    "host_look_guest", f.hostLook, "guest_look_host", f.guestLook);
            // the friend's position only when the friend lets me look
            if (f.mayLook(me.id) && o.posTime > 0) {
                m.put("longitude", o.lon);
                m.put("latitude", o.lat);
                m.put("place_str", o.place);
                m.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(o.posTime)));
            }
            list.add(m);
        }
        return ok(list);
    }

    private String setLook(Friend f, int me, int look) {
        if (look != 1 && look != 2) throw new Fail("参数错误");
        if (me == f.host) f.guestLook = look; // what the friend may see of me
        else f.hostLook = look;
        return ok(null);
    }

    private String modifyRemark(Friend f, int me, String remark) {
        if (me == f.host) f.hostRemark = remark;
        else f.guestRemark = remark;
        return ok(null);
    }

    private String invite(User me, User o) {
        if (me.mobile.isEmpty()) throw new Fail("请先登录");
        if (o == null) throw new Fail("该手机号还未注册");
        if (o == me) throw new Fail("不能添加自己为好友");
        if (friendOf(me.id, o.id) != null) throw new Fail("对方已经是您的好友");
        msg(1, me, o, "好友请求");
        return ok(null);
    }

    private void msg(int type, User from, User to, String content) {
        Msg m = new Msg();
        m.id = ++ids;
        m.type = type;
        m.from = from.id;
        m.to = to.id;
        m.content = content;
        m.created = m.updated = now();
        msgs.add(m);
    }

    private String messages(User me, int type, int page) {
        return ok(msgs.stream()
                .filter(m -> (m.to == me.id || m.from == me.id) && (type == -1 || m.type == type))
                .sorted(Comparator.comparingLong((Msg m) -> m.updated).thenComparingInt(m -> m.id).reversed())
                .skip((long) (Math.max(page, 1) - 1) * PAGE_SIZE).limit(PAGE_SIZE)
                .map(m -> map("id", m.id, "type", m.type, "status", m.status, "content", m.content,
                        "sendout_user_id", m.from, "receive_user_id", m.to, "sendout_phone", users.get(m.from).mobile,
                        "receive_phone", users.get(m.to).mobile, "create_time", fmt(m.created), "update_time", fmt(m.updated)))
                .toList());
    }

    private String answer(User me, int msgId, int status) {
        Msg m = msgs.stream().filter(x -> x.id == msgId && x.to == me.id && x.type == 1).findFirst()
                .orElseThrow(() -> new Fail("消息不存在"));
        if (m.status != 1) throw new Fail("该请求已处理");
        m.status = status;
        m.updated = now();
        if (status == 2 && friendOf(m.from, m.to) == null) {
            Friend f = new Friend();
            f.id = ++ids;
            f.host = m.from;
            f.guest = m.to;
            friends.add(f);
        }
        return ok(null);
    }

    // ---- urgent contacts ----
    private String addUrgent(User me, String phone) {
        if (!phone.matches("\\d{11}")) throw new Fail("请输入11位手机号码");
        if (me.urgent.contains(phone)) throw new Fail("该紧急联系人已添加");
        me.urgent.add(phone);
        return ok(null);
    }

    private String sendHelp(User me) {
        if (me.urgent.isEmpty()) throw new Fail("请先添加紧急联系人");
        int sent = 0;
        for (String phone : me.urgent) {
            User o = byPhone(phone);
            if (o != null && o != me) {
                msg(2, me, o, "紧急求助");
                sent++;
            }
        }
        if (sent == 0) throw new Fail("紧急联系人都还未注册，无法收到求助信息");
        return ok(null);
    }

    // ---- fences ----
    private String saveFence(Fence f, Map<String, String> p) {
        User me = user(p, "user_id"), fred = user(p, "fred_id");
        if (me != fred && friendOf(me.id, fred.id) == null) throw new Fail("对方不是您的好友");
        int distance = num(p, "distance");
        if (distance <= 0) throw new Fail("距离不正确");
        if (p.getOrDefault("longitude", "").isEmpty() || p.getOrDefault("latitude", "").isEmpty()) throw new Fail("请选择地址");
        if (f.id == 0) {
            f.id = ++ids;
            f.user = me.id;
            f.fred = fred.id;
            fences.add(f);
        }
        f.distance = distance;
        f.remark = p.getOrDefault("remark", "");
        f.place = p.getOrDefault("place_str", "");
        f.lon = p.get("longitude");
        f.lat = p.get("latitude");
        return ok(null);
    }

    private Fence fence(Map<String, String> p) {
        int id = num(p, "id"), me = num(p, "user_id"), fred = num(p, "fred_id");
        return fences.stream().filter(f -> f.id == id && f.user == me && f.fred == fred).findFirst()
                .orElseThrow(() -> new Fail("提醒不存在"));
    }

    private String railList(User me, User fred) {
        return ok(fences.stream().filter(f -> f.user == me.id && f.fred == fred.id)
                .map(f -> map("id", f.id, "remark", f.remark, "place_str", f.place, "longitude", f.lon,
                        "latitude", f.lat, "distance", f.distance))
                .toList());
    }

    // ---- orders (never paid) ----
    private Map<String, Object> newOrder(Map<String, String> p) {
        User u = user(p, "user_id");
        int vipId = num(p, "vip_id");
        boolean known = false;
        for (Object[] v : PLANS) known |= v[0].equals(vipId);
        if (!known) throw new Fail("套餐不存在");
        String no = "LO" + System.currentTimeMillis() + (++ids);
        orders.put(no, u.id);
        return map("order_no", no, "price", p.getOrDefault("price", ""), "pay_type", p.getOrDefault("pay_type", ""), "pay_status", "unpaid");
    }

    // ---- helpers ----
    private User user(Map<String, String> p, String key) {
        User u = users.get(num(p, key));
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private User byPhone(String phone) {
        if (phone.isEmpty()) return null;
        return users.values().stream().filter(u -> u.mobile.equals(phone)).findFirst().orElse(null);
    }

    private Friend friendOf(int a, int b) {
        return friends.stream().filter(f -> f.has(a) && f.other(a) == b && a != b).findFirst().orElse(null);
    }

    private Friend friend(Map<String, String> p) {
        Friend f = friendOf(num(p, "user_id"), num(p, "fred_id"));
        if (f == null) throw new Fail("对方不是您的好友");
        return f;
    }

    private static int num(Map<String, String> p, String key) {
        String v = p.getOrDefault(key, "").trim();
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static long now() { return System.currentTimeMillis(); }

    private static String fmt(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

    private static long parse(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException | NullPointerException e) {
            throw new Fail("时间格式不正确");
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String ok(Object data) { return json(map("code", 200, "msg", "成功", "data", data)); }

    private static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(json(k) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(x -> j.add(json(x)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
