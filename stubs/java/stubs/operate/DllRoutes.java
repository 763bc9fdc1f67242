package stubs.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Routes of the operate SDK's dll / impl / action parts on the stand-in server (see OperateServer):
 * <ul>
 * <li>"dll-check" (the external implementation apk: an APK-shaped zip under "dll/", its md5; a test may
 * put a wrong md5 into {@code state["dll_art_md5"]}, or no popups with {@code state["layer_popup_off"]}, or the review popup's wait with {@code state["countdown"]}, -1 = none), "dll-track" (the load reports), "tool-gameFeature"
 * (web speed-up rules), "tool-speedupSave", "tool-clickerSave" (the saved scheme, from the fields sent),
 * "tool-clickerDel", "tool-clickerSaveGlobalConfig", "tool-clickerExecReport";</li>
 * <li>the impl's config sections (added to CoreRoutes' "conf" answer): basic, statistics, box (vending app
 * download), info, popup, tool (clicker, speed-up, floating window, links) and the host's apis.dll_track;</li>
 * <li>messages and popups: "ad-layerPopup" (multi-app guide, recall card, welfare image), "activity-notice"
 * (recall banner), "activity-countdown", "activity-floatLayer", "activity-evaluate",
 * "activity-getDownloadGames";</li>
 * <li>downloads: "files/&lt;name&gt;.apk" (an APK-shaped zip, Range and HEAD answered), "img/&lt;name&gt;.png".</li>
 * </ul>
 */
public class DllRoutes {
    public static final String VENDING_PACKAGE = "com.ssbq.vending";
    private static final AtomicInteger SCHEME_SEQ = new AtomicInteger(100);

    public static void register(OperateServer s) {
        try {
            String d = s.domain();
            CoreRoutes.config(s)
                    .put("apis", new JSONObject().put("dll_track", d + "/dll-track"))
                    .put("basic", new JSONObject().put("name", "jccq").put("package", "com.dralelin.jccq")
                            .put("client_id", "1001").put("runtime", "android").put("func_refresh", "0")
                            .put("support_full_screen", "1").put("activity_req_time", 60))
                    .put("box", box(d))
                    .put("info", new JSONObject().put("key", "jccq"))
                    .put("popup", new JSONObject().put("games_classify_id", "7"))
                    .put("tool", new JSONObject()
                            .put("floater", new JSONObject().put("switched", true).put("game_container", "").put("js_func", ""))
                            .put("speedup", new JSONObject().put("enabled", true).put("badge_icon", d + "/img/speedup.png")
                                    .put("name", "加速器").put("engine", 0).put("arm64_value", "0").put("armv7_value", "0")
                                    .put("rate_factor", 1).put("rate_scale", 2).put("rate", 1))
                            .put("clicker", new JSONObject().put("spot_kept", 1).put("pretend_mode", 0)
                                    .put("spot_ext", new JSONObject().put("spot_radius", 20).put("spot_out_radius", 24)
                                            .put("text_size", 12).put("large_text_size", 14))
                                    .put("spots", new JSONArray()))
                            .put("links", new JSONObject().put("clicker_url", d + "/page/clicker")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("dll-check", call -> dllCheck(s, call));
        s.route("dll-track", call -> OperateServer.Reply.ok(new JSONObject().put("event", call.param("event"))));
        s.route("tool-gameFeature", DllRoutes::gameFeature);
        s.route("tool-speedupSave", call -> OperateServer.Reply.ok(new JSONObject()
                .put("rate", call.param("rate")).put("open", call.param("open"))));
        s.route("tool-clickerSave", DllRoutes::clickerSave);
        s.route("tool-clickerDel", call -> OperateServer.Reply.ok(new JSONObject().put("id", call.param("id"))));
        s.route("tool-clickerSaveGlobalConfig", call -> OperateServer.Reply.ok(new JSONObject()
                .put("spot_kept", call.param("spot_kept")).put("pretend_mode", call.param("pretend_mode"))));
        s.route("tool-clickerExecReport", call -> OperateServer.Reply.ok(new JSONObject().put("id", call.param("id"))));
        s.route("ad-layerPopup", call -> layerPopup(s, call));
        s.route("activity-notice", DllRoutes::notice);
        s.route("activity-countdown", call -> OperateServer.Reply.json(new JSONObject().put("code", 0).put("message", "success")
                .put("result", (int) num(s, "countdown", 0))));
        s.route("activity-floatLayer", call -> OperateServer.Reply.ok(new JSONObject().put("id", 31)
                .put("apk_url", call.origin + "/files/bottom.apk")
                .put("game_info", new JSONObject().put("logo", call.origin + "/img/logo.png"))
                .put("body", new JSONObject().put("top", "<b>给游戏打个分吧</b>").put("content", "您的评价对我们很重要")
                        .put("button", new JSONArray().put(new JSONObject().put("text", "好评"))
                                .put(new JSONObject().put("text", "吐槽"))))));
        s.route("activity-evaluate", call -> "1".equals(call.param("assessment"))
                ? OperateServer.Reply.ok(new JSONObject().put("has_app_download", 1)
                        .put("app_download_detail", new JSONObject().put("web_url", call.origin + "/page/download")
                                .put("expired_time", System.currentTimeMillis() / 1000 + 3600)))
                : OperateServer.Reply.ok(new JSONObject().put("has_app_download", 0)));
        s.route("activity-getDownloadGames", DllRoutes::downloadGames);
        for (String name : new String[]{"vending", "bottom", "game-a", "impl"}) {
            s.route("files/" + name + ".apk", call -> file(call, apk(name)));
        }
        s.route("dll/impl.apk", call -> file(call, apk("impl")));
        for (String name : new String[]{"speedup", "logo", "welfare", "game-a"}) {
            s.route("img/" + name + ".png", call -> OperateServer.Reply.raw("image/png", CoreRoutes.png(0xFF2E7D32)));
        }
    }

    static double num(OperateServer s, String key, double def) {
        Object v = s.state.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    static JSONObject box(String d) throws Exception {
        JSONArray buttons = new JSONArray().put(new JSONObject().put("name", "以后再说")).put(new JSONObject().put("name", "立即下载"));
        return new JSONObject().put("download_url", d + "/files/vending.apk").put("apk_download_url", d + "/files/vending.apk")
                .put("apk_download_package", VENDING_PACKAGE).put("apk_download_name", "福利盒子")
                .put("version_name", "1.3.0.0").put("logo", d + "/img/logo.png").put("card", "下载盒子，领取专属福利")
                .put("fold_up", 0)
                .put("download", new JSONObject().put("title", "下载福利盒子").put("tips", "安装盒子后可领取更多福利").put("buttons", buttons))
                .put("upgrade", new JSONObject().put("title", "升级福利盒子").put("tips", "新版本盒子福利更多").put("buttons", buttons));
    }

    static OperateServer.Reply dllCheck(OperateServer s, OperateServer.Call call) throws Exception {
        if (!"operate".equals(call.param("sdk")) || call.param("interfaceClass").isEmpty()) {
            return OperateServer.Reply.fail(2, "sdk and interfaceClass required");
        }
        String iface = call.param("interfaceClass");
        String implPkg = iface.substring(0, iface.indexOf(".api.")) + ".impl";
        byte[] art = apk("impl");
        Object md5 = s.state.get("dll_art_md5");
        return OperateServer.Reply.ok(new JSONObject().put("sdk", "operate").put("versionName", "1.11.1")
                .put("versionCode", Integer.parseInt(call.param("toMatch")) + 1).put("createdAt", "2026-12-01 10:00:00")
                .put("implApk", "impl.apk").put("implPkg", implPkg).put("implClass", "OperateImpl")
                .put("artSize", art.length).put("artMd5", md5 != null ? md5 : md5(art))
                .put("artUrl", call.origin + "/dll/impl.apk"));
    }

    static OperateServer.Reply gameFeature(OperateServer.Call call) throws Exception {
        if (call.param("game_package").isEmpty()) {
            return OperateServer.Reply.fail(2, "game_package required");
        }
        // web games: the engine's frame clock is multiplied by the page's time scale
        return OperateServer.Reply.ok(new JSONObject()
                .put("init_type", new JSONObject().put("type", 1).put("change_word", "t*=this.timeScale;")
                        .put("replace_word", "t*=this.timeScale*window.JObject.getTimescale();").put("file_name", "cc.js"))
                .put("web_speed_gear", "0.5,1,2,3").put("web_rules_first", 1)
                .put("cc_web", new JSONObject()));
    }

    static OperateServer.Reply clickerSave(OperateServer.Call call) throws Exception {
        int type = Integer.parseInt(call.param("type").isEmpty() ? "0" : call.param("type"));
        if (type != 1 && type != 2) {
            return OperateServer.Reply.fail(2, "type required");
        }
        int id = call.param("id").isEmpty() ? SCHEME_SEQ.incrementAndGet() : Integer.parseInt(call.param("id"));
        JSONObject scheme = new JSONObject().put("id", String.valueOf(id)).put("type", String.valueOf(type));
        for (String k : new String[]{"display_name", "desc", "snapshot", "repeat", "repeat_int", "time_strategy",
                "time_delay", "spot_kept", "source_scheme_name", "prev_scheme_name", "spots"}) {
            scheme.put(k, call.param(k));
        }
        for (String k : new String[]{"source_scheme_id", "prev_scheme_id", "prev_scheme_type"}) {
            scheme.put(k, call.param(k).isEmpty() ? 0 : Integer.parseInt(call.param(k)));
        }
        scheme.put("spot_ext", call.param("spot_ext").isEmpty() ? "{}" : call.param("spot_ext"));
        scheme.put("level", 1).put("source_scheme_type", 0).put("exec_count", 0).put("share_code", "S" + id);
        return OperateServer.Reply.ok(scheme);
    }

    static OperateServer.Reply layerPopup(OperateServer s, OperateServer.Call call) throws Exception {
        if (call.param("token").isEmpty()) {
            return OperateServer.Reply.fail(401, "token required");
        }
        long now = System.currentTimeMillis() / 1000;
        if (Boolean.TRUE.equals(s.state.get("layer_popup_off"))) {
            return OperateServer.Reply.ok(new JSONObject().put("list", new JSONArray()));
        }
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("id", "1").put("popupTime", 1).put("needShow", 1))
                .put(new JSONObject().put("id", "3").put("popupTime", 2).put("data", recallData(now)))
                .put(new JSONObject().put("id", "4").put("popupTime", 3).put("ac_id", "41")
                        .put("image", call.origin + "/img/welfare.png").put("title", "登录福利").put("group_id", "g1")
                        .put("enter", new JSONObject().put("action_type", "toast").put("action_args", new JSONObject().put("prompt", "福利已发放"))));
        return OperateServer.Reply.ok(new JSONObject().put("list", list).put("fixed_type", call.param("fixed_type")));
    }

    static JSONObject recallData(long now) throws Exception {
        return new JSONObject().put("endTime", now + 2 * 3600).put("curTime", now).put("next_recharge_money", "6")
                .put("rebate", "30%").put("type", 1).put("not_get_num", 2);
    }

    static OperateServer.Reply notice(OperateServer.Call call) throws Exception {
        if (call.param("token").isEmpty()) {
            return OperateServer.Reply.fail(401, "token required");
        }
        return OperateServer.Reply.ok(new JSONObject().put("next_time", 60)
                .put("data", recallData(System.currentTimeMillis() / 1000)));
    }

    static OperateServer.Reply downloadGames(OperateServer.Call call) throws Exception {
        if (call.param("aid").isEmpty()) {
            return OperateServer.Reply.fail(2, "aid required");
        }
        return OperateServer.Reply.ok(new JSONObject().put("top_text", "<b>更多好玩的游戏</b>").put("content", "为你推荐")
                .put("bottom", new JSONObject().put("text", "下载福利盒子").put("apk_url", call.origin + "/files/bottom.apk")
                        .put("apk_logo", call.origin + "/img/logo.png").put("apk_logo_title", "福利盒子"))
                .put("download_games", new JSONArray().put(new JSONObject().put("id", "com.example.game.a").put("name", "游戏A")
                        .put("logo", call.origin + "/img/game-a.png").put("desc", "热门").put("game_tag", "角色扮演")
                        .put("hide_sped_apk", call.origin + "/files/game-a.apk"))));
    }

    /** A file, whole or from the requested offset ("Range: bytes=from-[to]"). */
    static OperateServer.Reply file(OperateServer.Call call, byte[] bytes) {
        String range = call.header("range");
        int from = 0;
        if (range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
            from = start.isEmpty() ? 0 : (int) Math.min(Long.parseLong(start), bytes.length);
        }
        byte[] part = new byte[bytes.length - from];
        System.arraycopy(bytes, from, part, 0, part.length);
        OperateServer.Reply r = OperateServer.Reply.raw("application/vnd.android.package-archive", part);
        if (from > 0) {
            r.status = 206;
        }
        return r;
    }

    /** An APK-shaped zip (manifest and dex entries), the same bytes for the same name. */
    public static byte[] apk(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String[] e : new String[][]{{"AndroidManifest.xml", "<manifest package=\"" + name + "\"/>"},
                    {"classes.dex", "dex\n035\0" + name}}) {
                byte[] data = e[1].getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(e[0]);
                entry.setTime(0);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
