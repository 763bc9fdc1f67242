package stubs.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes of the operate SDK's account part on the stand-in server (see OperateServer): the
 * passport (password, SMS, one-key, client grant/code/login, password verify/reset, game
 * accounts), the user detail of the info service, and the login-dialog / sub-account-tips labels.
 * <p>
 * A platform account is known when a test gave it ({@link #addAccount}) or when an SMS / one-key
 * login registered its phone. Codes are issued by sms-send / password-verify(send) and checked
 * against what the request carries. Error codes the SDK handles: 100101 unknown account,
 * 100005 wrong password, 100004 new device (device verification), 100002 upstream SMS needed.
 */
public class AccountRoutes {

    public static final int MAX_GAME_ACCOUNTS = 10;
    /** After this many codes sent to one phone, sms-send asks for an upstream SMS (100002). */
    public static final int MAX_SMS_SENDS = 3;
    public static final String UPSTREAM_SMS_NUMBER = "10690000";

    private static final Random random = new Random();

    /** A platform (passport) account. */
    public static class Account {
        public final String uid;
        public final String username;
        public String phone;
        public String password;
        public String nick;
        public final Set<String> devices = ConcurrentHashMap.newKeySet();
        public final List<GameAccount> games = new ArrayList<>();

        Account(String uid, String username, String phone, String password) {
            this.uid = uid;
            this.username = username;
            this.phone = phone;
            this.password = password;
            this.nick = phone == null || phone.isEmpty() ? username : mask(phone);
        }
    }

    /** A game sub-account of a platform account. */
    public static class GameAccount {
        public final String account;
        public String nick;
        public boolean isDefault;
        public long lastLoginTime;
        public String token;

        GameAccount(String account, String nick) {
            this.account = account;
            this.nick = nick;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", account).put("account", account).put("nick", nick)
                    .put("is_default", isDefault ? 1 : 0).put("last_login_time", lastLoginTime);
        }
    }

    public static void register(OperateServer s) {
        s.route("passport/password-login", call -> passwordLogin(s, call));
        s.route("passport/onekey-login", call -> onekeyLogin(s, call));
        s.route("passport/onekey-exchange", call -> onekeyExchange(s, call));
        s.route("passport/sms-send", call -> smsSend(s, call));
        s.route("passport/sms-login", call -> smsLogin(s, call));
        s.route("passport/client-grant", call -> clientGrant(s, call));
        s.route("passport/client-login", call -> clientLogin(s, call));
        s.route("passport/client-code", call -> clientCode(s, call));
        s.route("passport/game-accounts", call -> gameAccounts(s, call));
        s.route("passport/game-login", call -> gameLogin(s, call));
        s.route("passport/game-create", call -> gameCreate(s, call));
        s.route("passport/game-setDefault", call -> gameSetDefault(s, call));
        s.route("passport/password-verify", call -> passwordVerify(s, call));
        s.route("passport/password-reset", call -> passwordReset(s, call));
        s.route("info/user-detail", call -> userDetail(s, call));
        // label-single serves the core's labels too: the account labels are answered here, the rest by CoreRoutes
        s.route("label-single", call -> {
            String key = call.param("key");
            if ("sdk_popup_login_new".equals(key)) return loginDialogLabel(call);
            if ("sdk_popup_maxsub".equals(key)) return maxSubLabel();
            return CoreRoutes.labelSingle(s, call);
        });
    }

    // ---- state ----

    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> map(OperateServer s, String name) {
        return (Map<K, V>) s.state.computeIfAbsent("account:" + name, k -> new ConcurrentHashMap<K, V>());
    }

    static Map<String, Account> accounts(OperateServer s) {
        return map(s, "accounts");
    }

    /** Gives the stand-in a platform account (username may be a phone); returns it. */
    public static Account addAccount(OperateServer s, String username, String password, String phone) {
        synchronized (s) {
            Account a = new Account(newId("u"), username, phone, password);
            accounts(s).put(username, a);
            return a;
        }
    }

    /** A platform grant the vending app would hand out (client-grant accepts it once). */
    public static void addGrant(OperateServer s, String uid, String accessToken, String phone) {
        AccountRoutes.<String, String>map(s, "grants").put(uid + "|" + accessToken, phone);
    }

    /** "Sends" a code: the phone is not here, so the stand-in prints what the SMS would say. */
    static void deliverSms(OperateServer s, String phone, String code) {
        AccountRoutes.<String, String>map(s, "sms").put(phone, code);
        System.out.println("[operate stand-in] SMS to " + phone + ": verification code " + code);
    }

    /** The SMS code last sent to this phone (what the player reads on the phone), or null. */
    public static String lastSmsCode(OperateServer s, String phone) {
        return AccountRoutes.<String, String>map(s, "sms").get(phone);
    }

    public static Account accountByPhone(OperateServer s, String phone) {
        for (Account a : accounts(s).values()) {
            if (phone.equals(a.phone)) return a;
        }
        return null;
    }

    static Account accountByToken(OperateServer s, OperateServer.Call call) {
        String uid = AccountRoutes.<String, String>map(s, "tokens").get(call.header("MTOKEN"));
        if (uid == null) return null;
        for (Account a : accounts(s).values()) {
            if (a.uid.equals(uid)) return a;
        }
        return null;
    }

    static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    static String mask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    static boolean isPhone(String s) {
        return s.matches("1\\d{10}");
    }

    /** Signs the account in from this device: a new MTOKEN (LoginEntity: uid, token, is_register). */
    static OperateServer.Reply session(OperateServer s, Account a, OperateServer.Call call, boolean registered) throws Exception {
        String token = newId("mt");
        AccountRoutes.<String, String>map(s, "tokens").put(token, a.uid);
        if (!call.device().isEmpty()) a.devices.add(call.device());
        return OperateServer.Reply.ok(new JSONObject().put("uid", a.uid).put("token", token)
                .put("is_register", registered ? 1 : 0));
    }

    /** The account of this phone, registering it when new. */
    static OperateServer.Reply phoneSession(OperateServer s, String phone, OperateServer.Call call) throws Exception {
        Account a;
        boolean registered = false;
        synchronized (s) {
            a = accountByPhone(s, phone);
            if (a == null) {
                a = addAccount(s, phone, null, phone);
                registered = true;
            }
        }
        return session(s, a, call, registered);
    }

    // ---- passport ----

    static OperateServer.Reply passwordLogin(OperateServer s, OperateServer.Call call) throws Exception {
        String username = call.param("username");
        Account a = accounts(s).get(username);
        if (a == null && isPhone(username)) a = accountByPhone(s, username);
        if (a == null) return OperateServer.Reply.fail(100101, "账号不存在，可使用手机验证码登录");
        if (a.password == null || !a.password.equals(call.param("password"))) {
            return OperateServer.Reply.fail(100005, "密码错误，请重新输入");
        }
        boolean newDevice = !a.devices.isEmpty() && !a.devices.contains(call.device());
        if (newDevice) {
            String verified = AccountRoutes.<String, String>map(s, "verify").get(call.param("token"));
            if (verified == null || !verified.equals(a.phone)) {
                return OperateServer.Reply.fail(100004, "当前设备首次登录，请验证手机号");
            }
        }
        return session(s, a, call, false);
    }

    static OperateServer.Reply smsSend(OperateServer s, OperateServer.Call call) throws Exception {
        String phone = call.param("mobile");
        if (!isPhone(phone)) return OperateServer.Reply.fail(100001, "手机号格式不正确");
        Map<String, Integer> sends = map(s, "smsSends");
        int count = sends.merge(phone, 1, Integer::sum);
        String code = newCode();
        deliverSms(s, phone, code);
        if (count > MAX_SMS_SENDS) {
            return OperateServer.Reply.json(new JSONObject().put("code", 100002)
                    .put("message", "请发送短信完成验证")
                    .put("result", new JSONObject().put("phone", UPSTREAM_SMS_NUMBER).put("token", "DL" + code)));
        }
        return OperateServer.Reply.ok(new JSONObject().put("countdown", 60));
    }

    static OperateServer.Reply smsLogin(OperateServer s, OperateServer.Call call) throws Exception {
        String phone = call.param("mobile");
        String code = lastSmsCode(s, phone);
        if (code == null || !code.equals(call.param("code"))) {
            return OperateServer.Reply.fail(100003, "验证码错误");
        }
        AccountRoutes.<String, String>map(s, "sms").remove(phone);
        return phoneSession(s, phone, call);
    }

    /** The carrier token (CM accessToken / CT accessCode) for a login token and the number. */
    static OperateServer.Reply onekeyExchange(OperateServer s, OperateServer.Call call) throws Exception {
        String carrierToken = call.has("accessCode") ? call.param("accessCode") : call.param("accessToken");
        if (carrierToken.length() < 14 || !(carrierToken.startsWith("CM") || carrierToken.startsWith("CT"))
                || !isPhone(carrierToken.substring(2, 13)) || call.param("sign").isEmpty()) {
            return OperateServer.Reply.fail(103, "运营商凭证无效");
        }
        String phone = carrierToken.substring(2, 13);
        String token = newId("ok");
        AccountRoutes.<String, String>map(s, "onekey").put(token, phone);
        return OperateServer.Reply.ok(new JSONObject().put("accessToken", token).put("number", mask(phone)).put("masked", true));
    }

    static OperateServer.Reply onekeyLogin(OperateServer s, OperateServer.Call call) throws Exception {
        String phone = AccountRoutes.<String, String>map(s, "onekey").remove(call.param("access_token"));
        if (phone == null) return OperateServer.Reply.fail(100006, "一键登录凭证无效");
        return phoneSession(s, phone, call);
    }

    static OperateServer.Reply clientGrant(OperateServer s, OperateServer.Call call) throws Exception {
        String phone = AccountRoutes.<String, String>map(s, "grants")
                .remove(call.param("uid") + "|" + call.param("access_token"));
        if (phone == null) return OperateServer.Reply.fail(100007, "授权已失效");
        return phoneSession(s, phone, call);
    }

    static OperateServer.Reply clientCode(OperateServer s, OperateServer.Call call) throws Exception {
        Account a = accountByToken(s, call);
        if (a == null) return OperateServer.Reply.fail(100401, "登录已失效");
        String code = newId("cc");
        AccountRoutes.<String, String>map(s, "clientCodes").put(code, a.uid);
        return OperateServer.Reply.ok(new JSONObject().put("code", code)
                .put("expire_at", System.currentTimeMillis() / 1000 + 600));
    }

    static OperateServer.Reply clientLogin(OperateServer s, OperateServer.Call call) throws Exception {
        String uid = AccountRoutes.<String, String>map(s, "clientCodes").get(call.param("code"));
        if (uid != null) {
            for (Account a : accounts(s).values()) {
                if (a.uid.equals(uid)) return session(s, a, call, false);
            }
        }
        return OperateServer.Reply.fail(100103, "登录码已失效");
    }

    static List<GameAccount> games(Account a) {
        synchronized (a.games) {
            if (a.games.isEmpty()) {
                a.games.add(new GameAccount(newId("g"), "小号1"));
            }
            return a.games;
        }
    }

    static OperateServer.Reply gameAccounts(OperateServer s, OperateServer.Call call) throws Exception {
        Account a = accountByToken(s, call);
        if (a == null) return OperateServer.Reply.fail(100401, "登录已失效");
        JSONArray list = new JSONArray();
        synchronized (a.games) {
            for (GameAccount g : games(a)) list.put(g.json());
        }
        return OperateServer.Reply.json(new JSONObject().put("code", 0).put("message", "success").put("result", list));
    }

    static OperateServer.Reply gameLogin(OperateServer s, OperateServer.Call call) throws Exception {
        Account a = accountByToken(s, call);
        if (a == null) return OperateServer.Reply.fail(100401, "登录已失效");
        synchronized (a.games) {
            for (GameAccount g : games(a)) {
                if (g.account.equals(call.param("account"))) {
                    g.lastLoginTime = System.currentTimeMillis() / 1000;
                    g.token = newId("gt");
                    return OperateServer.Reply.ok(new JSONObject().put("account", g.account).put("token", g.token));
                }
            }
        }
        return OperateServer.Reply.fail(100202, "游戏账号不存在");
    }

    static OperateServer.Reply gameCreate(OperateServer s, OperateServer.Call call) throws Exception {
        Account a = accountByToken(s, call);
        if (a == null) return OperateServer.Reply.fail(100401, "登录已失效");
        synchronized (a.games) {
            List<GameAccount> games = games(a);
            if (games.size() >= MAX_GAME_ACCOUNTS) return OperateServer.Reply.fail(100201, "游戏账号数量已达上限");
            GameAccount g = new GameAccount(newId("g"), "小号" + (games.size() + 1));
            games.add(g);
            return OperateServer.Reply.ok(new JSONObject().put("account", g.account));
        }
    }

    static OperateServer.Reply gameSetDefault(OperateServer s, OperateServer.Call call) throws Exception {
        Account a = accountByToken(s, call);
        if (a == null) return OperateServer.Reply.fail(100401, "登录已失效");
        boolean cancel = "cancel".equals(call.param("action"));
        synchronized (a.games) {
            GameAccount target = null;
            for (GameAccount g : games(a)) {
                if (g.account.equals(call.param("accountId"))) target = g;
            }
            if (target == null) return OperateServer.Reply.fail(100202, "游戏账号不存在");
            for (GameAccount g : a.games) g.isDefault = false;
            target.isDefault = !cancel;
        }
        return OperateServer.Reply.ok(new JSONObject());
    }

    static OperateServer.Reply passwordVerify(OperateServer s, OperateServer.Call call) throws Exception {
        String phone = call.param("mobile");
        if (!isPhone(phone)) return OperateServer.Reply.fail(100001, "手机号格式不正确");
        if (accountByPhone(s, phone) == null && accounts(s).get(phone) == null) {
            return OperateServer.Reply.fail(100101, "该手机号未注册");
        }
        Map<String, String> codes = map(s, "verifyCodes");
        if ("send".equals(call.param("action"))) {
            String code = newCode();
            codes.put(phone, code);
            deliverSms(s, phone, code);
            return OperateServer.Reply.ok(new JSONObject().put("countdown", 60));
        }
        String code = codes.get(phone);
        if (code == null || !code.equals(call.param("code"))) return OperateServer.Reply.fail(100003, "验证码错误");
        codes.remove(phone);
        String token = newId("vt");
        AccountRoutes.<String, String>map(s, "verify").put(token, phone);
        return OperateServer.Reply.ok(new JSONObject().put("token", token));
    }

    static OperateServer.Reply passwordReset(OperateServer s, OperateServer.Call call) throws Exception {
        String phone = call.param("mobile");
        String verified = AccountRoutes.<String, String>map(s, "verify").get(call.header("MTOKEN"));
        if (verified == null || !verified.equals(phone)) return OperateServer.Reply.fail(100008, "验证已失效，请重新获取验证码");
        String password = call.param("password");
        if (password.length() < 8 || password.length() > 20) return OperateServer.Reply.fail(100009, "密码不符合要求");
        Account a = accountByPhone(s, phone);
        if (a == null) a = accounts(s).get(phone);
        if (a == null) return OperateServer.Reply.fail(100101, "该手机号未注册");
        a.password = password;
        String token = newId("vt");
        AccountRoutes.<String, String>map(s, "verify").put(token, phone);
        return OperateServer.Reply.ok(new JSONObject().put("verifyToken", token));
    }

    // ---- info ----

    static OperateServer.Reply userDetail(OperateServer s, OperateServer.Call call) throws Exception {
        Account a = accountByToken(s, call);
        if (a == null) return OperateServer.Reply.fail(100401, "登录已失效");
        String phone = a.phone == null ? "" : a.phone;
        return OperateServer.Reply.ok(new JSONObject().put("nick", a.nick).put("avatar", "")
                .put("mobile", mask(phone)).put("mobile_encrypt", phone.isEmpty() ? "" : Integer.toHexString(phone.hashCode()))
                .put("has_set_password", a.password == null ? 0 : 1));
    }

    // ---- labels ----

    static JSONObject buttons(String name) throws Exception {
        return new JSONObject().put("name", name);
    }

    static OperateServer.Reply loginDialogLabel(OperateServer.Call call) throws Exception {
        JSONArray enter = new JSONArray();
        if ("1".equals(call.param("one_key_enable"))) {
            enter.put(new JSONObject().put("type", "onekey").put("title", "一键登录").put("notice", "认证服务由运营商提供")
                    .put("tips", "登录即同意用户协议").put("help", "遇到问题").put("buttons", buttons("本机号码一键登录"))
                    .put("other_btn", buttons("其他方式登录")));
        }
        enter.put(new JSONObject().put("type", "phone").put("title", "验证码登录").put("notice", "未注册的手机号将自动注册")
                .put("tips", "登录即同意用户协议").put("help", "遇到问题").put("buttons", buttons("登录"))
                .put("other_btn", buttons("平台登录")).put("phone_pre", "+86").put("phone_notice", "中国大陆")
                .put("code_notice", "请输入验证码").put("send_text", "获取验证码").put("waiting_text", "%s秒后重发"));
        enter.put(new JSONObject().put("type", "password").put("title", "密码登录").put("notice", "")
                .put("tips", "登录即同意用户协议").put("help", "遇到问题").put("buttons", buttons("登录"))
                .put("other_btn", buttons("平台登录")).put("phone_pre", "账号").put("phone_notice", "")
                .put("password_notice", "请输入密码").put("forget_text", "忘记密码"));
        JSONObject result = new JSONObject()
                .put("enter_quick", new JSONObject().put("title", "平台账号登录").put("type", "quick").put("logo", "")
                        .put("tips", "使用平台账号授权登录").put("help", "遇到问题").put("force_selection", 0)
                        .put("buttons", buttons("授权登录")).put("other_btn", buttons("其他方式登录")))
                .put("accept_protocol", new JSONObject().put("title", "请阅读并同意协议")
                        .put("onekey_tips", "请阅读并同意《用户协议》《隐私政策》及运营商认证条款")
                        .put("phone_tips", "请阅读并同意《用户协议》《隐私政策》")
                        .put("password_tips", "请阅读并同意《用户协议》《隐私政策》")
                        .put("quick_tips", "请阅读并同意《用户协议》《隐私政策》")
                        .put("buttons", buttons("同意并继续")))
                .put("device_check", new JSONObject().put("title", "设备验证")
                        .put("tips", "当前设备首次登录，验证码将发送至%s").put("buttons", buttons("确定"))
                        .put("code_notice", "请输入验证码").put("send_text", "获取验证码").put("waiting_text", "%s秒后重发"))
                .put("enter", enter);
        return OperateServer.Reply.ok(result);
    }

    static OperateServer.Reply maxSubLabel() throws Exception {
        return OperateServer.Reply.ok(new JSONObject()
                .put("content", "每个账号最多可创建" + MAX_GAME_ACCOUNTS + "个游戏小号，小号之间数据互不相通。")
                .put("buttons", buttons("我知道了")));
    }
}
