package stubs.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes of the operate SDK's anti-addiction, recharge, floating ball / user centre, customer
 * service and coupon parts on the stand-in server (see OperateServer). Plain game-server
 * stand-ins that answer from what the request carries:
 * <ul>
 * <li>anti-addiction: "heartbeat" (raw JSON, unsigned), "anti-adult", "anti-realname", "anti-sync",
 * "anti-retry" (the retry probe). A player (uid) without a real name gets the authentication popup;
 * a well-formed submit records it (adult from the ID number's birth date); an adult passes (100); a
 * minor plays under a daily limit ({@link #MINOR_LIMIT} s, shown once as a countdown popup, then
 * 200 until the time is used up; a heartbeat's duration is the running total since the run's
 * token-less first heartbeat, so only what it adds is counted).</li>
 * <li>recharge: "trade-order" (game order), "trade-query" (its state), "trade-placeOrder" (the user
 * centre's order). An order is unpaid until a test marks it paid ({@link #markPaid}); payment
 * itself is a billing service and not stood in.</li>
 * <li>"notice-reddot" / "notice-read" (one unread activity notice per token until read, and the
 * chat's mention hint while the configuration's chat is on), "conf"
 * with func=customer (other "conf" calls go on to CoreRoutes), "coupon-popup" (coupons once per
 * token), "gift-bubble", "cloud-conf" and plain pages under "page/".</li>
 * </ul>
 */
public class ExtRoutes {
    public static final int MINOR_LIMIT = 3600;
    private static final AtomicInteger ORDER_SEQ = new AtomicInteger(1000);

    public static void register(OperateServer server) {
        try {
            CoreRoutes.config(server)
                    .put("fab_config", new JSONObject().put("enabled", 1).put("url", server.domain() + "/page/uc"))
                    .put("user_center_urls", new JSONObject()
                            .put("coupon", server.domain() + "/page/coupon").put("my_coupon", server.domain() + "/page/my-coupon"))
                    .put("anti_config", new JSONObject().put("retry_check_api", server.domain() + "/anti-retry"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.route("heartbeat", call -> heartbeat(server, call));
        server.route("anti-adult", call -> OperateServer.Reply.ok(new JSONObject().put("adult", isAdult(server, call.param("uid")) ? 1 : 0)));
        server.route("anti-realname", call -> realName(server, call));
        server.route("anti-sync", call -> sync(server, call));
        server.route("anti-retry", call -> OperateServer.Reply.ok(new JSONObject().put("ok", 1)));
        server.route("trade-order", call -> order(server, call));
        server.route("trade-query", call -> query(server, call));
        server.route("trade-placeOrder", call -> placeOrder(server, call));
        server.route("notice-reddot", call -> redDot(server, call));
        server.route("notice-read", call -> {
            server.state.put("read:" + call.param("token") + ":" + call.param("type"), Boolean.TRUE);
            return OperateServer.Reply.ok(new JSONObject());
        });
        server.route("conf", call -> "customer".equals(call.param("func")) ? customer(server, call) : CoreRoutes.conf(server, call));
        server.route("coupon-popup", call -> coupon(server, call));
        server.route("gift-bubble", call -> OperateServer.Reply.ok(new JSONObject().put("text", "")));
        server.route("cloud-conf", call -> OperateServer.Reply.ok(new JSONObject()
                .put("system_type", server.state.containsKey("cloud_system_type") ? server.state.get("cloud_system_type") : 1)));
        for (String page : new String[]{"page/uc", "page/coupon", "page/my-coupon", "page/activity", "page/cs", "page/pay", "page/chat"}) {
            server.route(page, call -> OperateServer.Reply.raw("text/html; charset=utf-8",
                    ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        }
    }

    // ---------------------------------------------------------------- anti-addiction

    @SuppressWarnings("unchecked")
    static Map<String, Object> record(OperateServer server, String uid) {
        return (Map<String, Object>) server.state.get("realname:" + uid);
    }

    static boolean isAdult(OperateServer server, String uid) {
        Map<String, Object> r = record(server, uid);
        return r != null && Boolean.TRUE.equals(r.get("adult"));
    }

    /** Records a real name for a uid (as a submit or a sync does). */
    public static void setRealName(OperateServer server, String uid, String name, String idCard) {
        Map<String, Object> r = new ConcurrentHashMap<>();
        r.put("name", name);
        r.put("id_card", idCard);
        r.put("adult", ageOf(idCard) >= 18);
        server.state.put("realname:" + uid, r);
    }

    /** Age in years from an 18-digit ID number's birth date (yyyyMMdd at 6..14); -1 if unreadable. */
    static int ageOf(String idCard) {
        try {
            int y = Integer.parseInt(idCard.substring(6, 10));
            int m = Integer.parseInt(idCard.substring(10, 12));
            int d = Integer.parseInt(idCard.substring(12, 14));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - y;
            if (now.get(Calendar.MONTH) + 1 < m || (now.get(Calendar.MONTH) + 1 == m && now.get(Calendar.DAY_OF_MONTH) < d)) {
                age--;
            }
            return age;
        } catch (Exception e) {
            return -1;
        }
    }

    static OperateServer.Reply heartbeat(OperateServer server, OperateServer.Call call) throws Exception {
        String uid = call.param("uid");
        JSONObject whole = new JSONObject();
        if (uid.isEmpty() || call.param("gid").isEmpty()) {
            return OperateServer.Reply.json(whole.put("code", 401).put("message", "参数错误"));
        }
        JSONObject result = new JSONObject().put("token", "hb-" + uid).put("interval", 60);
        Map<String, Object> r = record(server, uid);
        if (r == null) {
            result.put("idcard_status", 0).put("verify_status", 0)
                    .put("pop_config", new JSONArray().put(authPopup()));
            return OperateServer.Reply.json(whole.put("code", 201).put("message", "请完成实名认证").put("result", result));
        }
        result.put("idcard_status", 1).put("verify_status", 1);
        if (Boolean.TRUE.equals(r.get("adult"))) {
            return OperateServer.Reply.json(whole.put("code", 100).put("message", "success").put("result", result));
        }
        String playedKey = "played:" + uid, runKey = "run:" + uid;
        int played = (Integer) server.state.getOrDefault(playedKey, 0);
        if (call.param("token").isEmpty()) {
            // a new run: its heartbeats carry the running total played since this one
            server.state.put(runKey, 0);
        } else {
            int counted = (Integer) server.state.getOrDefault(runKey, 0);
            try {
                int total = Integer.parseInt(call.param("duration"));
                if (total > counted) {
                    played += total - counted;
                    server.state.put(runKey, total);
                }
            } catch (NumberFormatException ignored) {
            }
            server.state.put(playedKey, played);
        }
        int remaining = Math.max(0, MINOR_LIMIT - played);
        result.put("time_remaining", remaining);
        if (remaining > 0 && server.state.putIfAbsent("aga_shown:" + uid, Boolean.TRUE) != null) {
            return OperateServer.Reply.json(whole.put("code", 200).put("message", "success").put("result", result));
        }
        JSONObject aga = new JSONObject().put("type", 1).put("popup_key", "aga")
                .put("title", remaining > 0 ? "未成年人游戏时间提醒" : "今日游戏时间已用完")
                .put("content", remaining > 0 ? "今日剩余游戏时间 %before_start%" : "请合理安排游戏时间，明天再来吧")
                .put("time_template", "%hour%时%min%分%sec%秒")
                .put("total_seconds", remaining)
                .put("action", new JSONObject().put("type", remaining > 0 ? "exit_popup" : "exit_game"))
                .put("negative", new JSONObject().put("text", "退出游戏").put("action", "exit_game"));
        if (remaining > 0) {
            aga.put("positive", new JSONObject().put("text", "继续游戏").put("action", "exit_popup"));
        }
        result.put("pop_config", new JSONArray().put(aga));
        return OperateServer.Reply.json(whole.put("code", 201).put("message", "防沉迷提醒").put("result", result));
    }

    static JSONObject authPopup() throws Exception {
        return new JSONObject().put("type", 3).put("popup_key", "auth")
                .put("title", "实名认证")
                .put("tip", "根据国家规定，游戏用户需完成实名认证后才能进入游戏")
                .put("submit", new JSONObject().put("text", "提交认证"))
                .put("cancel", new JSONObject().put("text", "切换账号").put("action", "switch_account"))
                .put("protocol", new JSONObject().put("title", "《实名认证服务协议》")
                        .put("content", "提交的姓名与身份证号仅用于实名认证。").put("accept_text", "同意并提交").put("closable", 1));
    }

    static OperateServer.Reply realName(OperateServer server, OperateServer.Call call) throws Exception {
        String uid = call.param("uid");
        String name = call.param("name").trim();
        String idCard = call.param("id_card").trim().toUpperCase();
        if (uid.isEmpty() || call.param("token").isEmpty()) {
            return OperateServer.Reply.fail(401, "请先登录");
        }
        if (name.length() < 2 || name.length() > 20 || !idCard.matches("\\d{17}[\\dX]") || ageOf(idCard) < 0) {
            return OperateServer.Reply.fail(1, "姓名或身份证号有误");
        }
        setRealName(server, uid, name, idCard);
        return OperateServer.Reply.ok(new JSONObject().put("adult", isAdult(server, uid) ? 1 : 0));
    }

    /** Takes over the real name a test left under "sync:<uid>" as {name, id_card}. */
    static OperateServer.Reply sync(OperateServer server, OperateServer.Call call) throws Exception {
        String uid = call.param("uid");
        Object other = server.state.get("sync:" + uid);
        if (!(other instanceof JSONObject)) {
            return OperateServer.Reply.fail(1, "未找到其他渠道的实名信息");
        }
        setRealName(server, uid, ((JSONObject) other).optString("name"), ((JSONObject) other).optString("id_card"));
        return OperateServer.Reply.ok(new JSONObject().put("adult", isAdult(server, uid) ? 1 : 0));
    }

    // ---------------------------------------------------------------- recharge

    @SuppressWarnings("unchecked")
    static Map<String, JSONObject> orders(OperateServer server) {
        return (Map<String, JSONObject>) server.state.computeIfAbsent("orders", k -> new ConcurrentHashMap<String, JSONObject>());
    }

    /** A test's own call: the order was paid (a billing service would say so). */
    public static void markPaid(OperateServer server, String orderId) {
        JSONObject order = orders(server).get(orderId);
        if (order != null) {
            try {
                order.put("paid", true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static JSONObject order(OperateServer server, String orderId) {
        return orders(server).get(orderId);
    }

    static OperateServer.Reply order(OperateServer server, OperateServer.Call call) throws Exception {
        if (call.param("token").isEmpty()) {
            return OperateServer.Reply.fail(401, "请先登录");
        }
        double money;
        try {
            money = Double.parseDouble(call.param("money"));
        } catch (NumberFormatException e) {
            return OperateServer.Reply.fail(2, "金额错误");
        }
        if (call.param("mark").isEmpty() || call.param("role_id").isEmpty()) {
            return OperateServer.Reply.fail(2, "订单信息不完整");
        }
        String orderId = "T" + ORDER_SEQ.incrementAndGet();
        String type = call.param("recharge_type");
        String url = "54".equals(type) ? "weixin://wxpay/bizpayurl?pr=" + orderId
                : call.origin + "/page/pay?order_id=" + orderId;
        JSONObject order = new JSONObject()
                .put("order_id", orderId)
                .put("url", url)
                .put("total_money", (int) Math.round(money * 100))
                .put("total_money_float", money)
                .put("goods", call.param("goods"))
                .put("mark", call.param("mark"))
                .put("role_id", call.param("role_id"))
                .put("server_id", call.param("server_id"))
                .put("recharge_type", type)
                .put("token", call.param("token"))
                .put("paid", money == 0);
        orders(server).put(orderId, order);
        JSONObject result = new JSONObject(order.toString());
        result.remove("paid");
        result.remove("token");
        if (money == 0) {
            return OperateServer.Reply.json(new JSONObject().put("code", -3088).put("message", "订单已完成").put("result", result));
        }
        return OperateServer.Reply.ok(result);
    }

    static OperateServer.Reply query(OperateServer server, OperateServer.Call call) throws Exception {
        JSONObject order = orders(server).get(call.param("order_id"));
        if (order == null || !order.optString("token").equals(call.param("token"))) {
            return OperateServer.Reply.fail(1, "订单不存在");
        }
        return OperateServer.Reply.ok(new JSONObject().put("order_id", order.optString("order_id"))
                .put("status", order.optBoolean("paid") ? 0 : 2));
    }

    static OperateServer.Reply placeOrder(OperateServer server, OperateServer.Call call) throws Exception {
        if (call.header("MTOKEN").isEmpty()) {
            return OperateServer.Reply.fail(401, "请先登录");
        }
        String orderId = "P" + ORDER_SEQ.incrementAndGet();
        JSONObject order = new JSONObject().put("order_id", orderId)
                .put("url", "weixin://wxpay/bizpayurl?pr=" + orderId)
                .put("token", call.header("MTOKEN")).put("paid", false);
        orders(server).put(orderId, order);
        JSONObject data = new JSONObject().put("order_id", orderId).put("url", order.optString("url"));
        JSONObject sdk = new JSONObject().put("code", 200).put("data", data.toString()).put("msg", "success");
        return OperateServer.Reply.ok(new JSONObject().put("sdk", sdk.toString()));
    }

    // ---------------------------------------------------------------- fab, customer, coupon

    static OperateServer.Reply redDot(OperateServer server, OperateServer.Call call) throws Exception {
        String token = call.param("token");
        boolean read = server.state.containsKey("read:" + token + ":activity");
        JSONObject result = new JSONObject().put("interval_time", 120).put("order", read ? 100 : 1)
                .put("type", read ? "" : "activity")
                .put("text", read ? "" : "新活动")
                .put("enter_url", read ? "" : call.origin + "/page/activity");
        // the chat's mention hint, switched on with the configuration's chat
        JSONObject chat = CoreRoutes.config(server).optJSONObject("chat_config");
        result.put("chat_switch", new JSONObject().put("switch", chat == null ? 0 : chat.optInt("enabled"))
                .put("order", 0).put("text", "有人@了你").put("enter_url", call.origin + "/page/chat"));
        return OperateServer.Reply.ok(result);
    }

    static OperateServer.Reply customer(OperateServer server, OperateServer.Call call) throws Exception {
        if (call.param("token").isEmpty()) {
            return OperateServer.Reply.fail(401, "请先登录");
        }
        return OperateServer.Reply.ok(new JSONObject()
                .put("customer_service", 1)
                .put("title", "联系客服")
                .put("navigation_type", 1)
                .put("url", call.origin + "/page/cs?tab=" + ("1".equals(call.param("select_account_tab")) ? "account" : "home"))
                .put("orientation", ""));
    }

    static OperateServer.Reply coupon(OperateServer server, OperateServer.Call call) throws Exception {
        String token = call.header("mtoken");
        JSONArray items = new JSONArray();
        if (!token.isEmpty() && server.state.putIfAbsent("coupon_shown:" + token, Boolean.TRUE) == null) {
            items.put(new JSONObject().put("id", "c1").put("count", 2).put("name", "满6元可用").put("desc", "全场通用")
                    .put("quota", "1").put("type", 3));
            items.put(new JSONObject().put("id", "c2").put("count", 1).put("name", "满30元可用").put("desc", "限角色使用")
                    .put("quota", "5").put("type", 1));
        }
        return OperateServer.Reply.ok(new JSONObject().put("dialog", new JSONObject()
                .put("items", items)
                .put("get_button_text", "一键领取")
                .put("get_action", "close_get")
                .put("desc_button_text", "查看我的券")
                .put("desc_action", "close_to_mycoupon")
                .put("close_visible", 1)
                .put("ext", new JSONObject().put("title", new JSONArray().put("新人").put("专享券")))));
    }
}
