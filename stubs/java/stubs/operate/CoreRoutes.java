package stubs.operate;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Routes of the operate SDK's core on the stand-in server (see OperateServer for how a route
 * answers): the key handshake, the configuration, the protocol popups and their agreement
 * trace, the exit popup and its image, the role report, the startup popups, the MSA certificate
 * and the event / exception reports.
 * <p>
 * Other parts that need more configuration fields add them to {@link #config(OperateServer)}
 * (a JSONObject the "conf" route answers as its result), e.g.
 * {@code CoreRoutes.config(server).put("fab_config", new JSONObject().put("enabled", 1))}.
 */
public class CoreRoutes {

    public static final String KEY_INIT_PROTOCOL = "sdk_popup_init_protocol_passed";
    public static final String KEY_LOGIN_PROTOCOL = "sdk_popup_login_protocol";

    public static void register(OperateServer server) {
        server.route("crypt-key", CoreRoutes::cryptKey);
        server.route("conf", call -> conf(server, call));
        server.route("label-single", call -> labelSingle(server, call));
        server.route("gameAgreement-agree", call -> agree(server, call));
        server.route("gameAgreement-index", call -> agreementIndex(server, call));
        server.route("game-exitPopup", CoreRoutes::exitPopup);
        server.route("static/more-games.html", call -> OperateServer.Reply.raw("text/html; charset=utf-8",
                "<html><body><h3>更多游戏</h3></body></html>".getBytes(StandardCharsets.UTF_8)));
        server.route("static/exit.png", call -> OperateServer.Reply.raw("image/png", png(0xFF3A7BD5)));
        server.route("oauth-setRole", CoreRoutes::setRole);
        server.route("sem-ca", call -> OperateServer.Reply.ok(new JSONObject().put("ca", "CA:" + call.param("package"))));
        server.route("popup-info", call -> popupInfo(server, call));
        server.route("log-event", call -> OperateServer.Reply.ok(new JSONObject()));
        server.route("log-exception", call -> OperateServer.Reply.ok(new JSONObject()));
    }

    /** The configuration the "conf" route answers (shared, so other parts can add fields). */
    public static synchronized JSONObject config(OperateServer server) {
        JSONObject conf = (JSONObject) server.state.get("conf");
        if (conf == null) {
            try {
                conf = new JSONObject()
                        .put("sem_config", new JSONObject().put("oaid_strategy", 0).put("ca_api", "sem-ca")
                                .put("bd_enabled", 0).put("tt_oaid_enabled", 0).put("ks_enabled", 0))
                        .put("statistics", new JSONObject().put("foreground_tick", 15).put("period", 1))
                        .put("network", new JSONObject().put("restore_ms", 0))
                        .put("ui", new JSONObject().put("compat_notch", "0"))
                        .put("im", new JSONObject().put("enabled", 1))
                        .put("device_config", new JSONObject().put("cloud_eigen", ""))
                        .put("health", new JSONObject().put("enabled", 0))
                        .put("anti", new JSONObject().put("heartbeat_cycle", 60).put("retry_delay", 5).put("retry_times", 0))
                        .put("protocol_config", new JSONObject().put("event_tag", "policy"))
                        .put("fab_config", new JSONObject().put("enabled", 0))
                        .put("chat_config", new JSONObject().put("enabled", 1));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.state.put("conf", conf);
        }
        return conf;
    }

    @SuppressWarnings("unchecked")
    static Set<String> agreed(OperateServer server) {
        return (Set<String>) server.state.computeIfAbsent("agreed_devices",
                k -> Collections.synchronizedSet(new HashSet<String>()));
    }

    static OperateServer.Reply cryptKey(OperateServer.Call call) throws Exception {
        if (call.param("nonce").isEmpty() || call.device().isEmpty()) {
            return OperateServer.Reply.fail(2, "nonce and device required");
        }
        return OperateServer.Reply.ok(new JSONObject()
                .put("key", md5(call.param("nonce") + ":" + call.device()))
                .put("expire", System.currentTimeMillis() / 1000 + 3600));
    }

    static OperateServer.Reply conf(OperateServer server, OperateServer.Call call) throws Exception {
        if (call.device().isEmpty()) {
            return OperateServer.Reply.fail(2, "device required");
        }
        JSONObject conf = new JSONObject(config(server).toString());
        conf.put("game_id", call.param("game_id"));
        conf.put("game_key", md5("game:" + call.param("game_id")).substring(0, 16));
        return OperateServer.Reply.ok(conf);
    }

    static OperateServer.Reply labelSingle(OperateServer server, OperateServer.Call call) throws Exception {
        String key = call.param("key");
        boolean init = KEY_INIT_PROTOCOL.equals(key);
        if (!init && !KEY_LOGIN_PROTOCOL.equals(key)) {
            return OperateServer.Reply.fail(2, "unknown label: " + key);
        }
        if (agreed(server).contains(call.device())) {
            return OperateServer.Reply.fail(10000, "already agreed");
        }
        return OperateServer.Reply.ok(new JSONObject()
                .put("title", init ? "用户协议与隐私政策" : "登录协议")
                .put("content", "欢迎来到游戏！请阅读并同意《用户协议》和《隐私政策》后继续。")
                .put("read", "点击“同意”即表示您已阅读并同意以上协议。")
                .put("click_url", "policy")
                .put("btn_ok", new JSONObject().put("name", "同意").put("func", "ok"))
                .put("btn_cancel", new JSONObject().put("name", "不同意")
                        .put("func", init ? "kill_process" : "cancel")));
    }

    static OperateServer.Reply agree(OperateServer server, OperateServer.Call call) throws Exception {
        if (call.device().isEmpty()) {
            return OperateServer.Reply.fail(2, "device required");
        }
        agreed(server).add(call.device());
        if (!call.param("id").isEmpty()) {
            server.state.put("agreed:" + call.device(), call.param("id") + "@" + call.param("version"));
        }
        return OperateServer.Reply.ok(new JSONObject().put("agreed", 1));
    }

    /** Nothing new (code 1) unless state "agreement" holds an info object the device has not agreed to. */
    static OperateServer.Reply agreementIndex(OperateServer server, OperateServer.Call call) throws Exception {
        JSONObject info = (JSONObject) server.state.get("agreement");
        if (info == null) {
            return OperateServer.Reply.fail(1, "no new agreement");
        }
        String mark = info.optString("id") + "@" + info.optString("version");
        if (mark.equals(server.state.get("agreed:" + call.device()))) {
            return OperateServer.Reply.fail(1, "no new agreement");
        }
        return OperateServer.Reply.ok(new JSONObject().put("info", info));
    }

    /** The startup popups of state "startup_popups" (a JSONArray of action entries); none: code 1. */
    static OperateServer.Reply popupInfo(OperateServer server, OperateServer.Call call) throws Exception {
        Object popups = server.state.get("startup_popups");
        if (!(popups instanceof org.json.JSONArray) || ((org.json.JSONArray) popups).length() == 0) {
            return OperateServer.Reply.fail(1, "no popup");
        }
        return OperateServer.Reply.ok(new JSONObject().put("popups", popups));
    }

    static OperateServer.Reply exitPopup(OperateServer.Call call) throws Exception {
        return OperateServer.Reply.ok(new JSONObject()
                .put("id", "exit-" + call.param("game_id"))
                .put("title", "确定要退出游戏吗？")
                .put("image", call.origin + "/static/exit.png")
                .put("enter", new JSONObject().put("key", "exit_banner").put("action_type", "inner_link")
                        .put("action_args", new JSONObject().put("url", call.origin + "/static/more-games.html")
                                .put("title", "更多游戏")))
                .put("left_button", new JSONObject().put("name", "退出游戏").put("func", "kill_process"))
                .put("right_button", new JSONObject().put("name", "继续游戏").put("func", "dismiss")));
    }

    static OperateServer.Reply setRole(OperateServer.Call call) throws Exception {
        if (call.header("MTOKEN").isEmpty() || call.param("token").isEmpty() || call.param("guid").isEmpty()) {
            return OperateServer.Reply.fail(401, "请先登录");
        }
        if (call.param("roleId").isEmpty() || call.param("serverId").isEmpty()) {
            return OperateServer.Reply.fail(2, "角色信息不完整");
        }
        return OperateServer.Reply.ok(new JSONObject()
                .put("guid", call.param("guid"))
                .put("roleId", call.param("roleId"))
                .put("serverId", call.param("serverId")));
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** An 8x8 PNG of one colour (ARGB). */
    static byte[] png(int argb) throws Exception {
        int w = 8, h = 8;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write((argb >> 16) & 0xff);
                raw.write((argb >> 8) & 0xff);
                raw.write(argb & 0xff);
                raw.write((argb >>> 24) & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        ihdr.write(new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 6, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
