package stubs.operate;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.im.ImNode;

/**
 * Routes of the IM client and the upgrade check on the stand-in server (see OperateServer):
 * <ul>
 * <li>"im-token": the IM token of a logged-in user (form: uid, token).</li>
 * <li>"im-config", "im-report", "im-sync": protobuf bodies AES-encrypted (ECB, PKCS5) with the
 * first 16 hex digits of md5(app secret of the App-Id header); answers are plain
 * {@code PBThee.Result}s. The config names the IM node stand-in ({@link ImNode#shared()}).</li>
 * <li>"im-upload": the chat page's multipart upload (parts "file" and "ext").</li>
 * <li>"game-upgrade": the version check (form: versioncode); "static/upgrade.apk" the APK.</li>
 * </ul>
 * The IM app id and secret are added to the "im" part of the core configuration.
 */
public class ImRoutes {

    public static final String APP_ID = "im-app";
    public static final String APP_SECRET = "im-secret";
    /** The time the stand-in's APK entries carry (2024-01-01 UTC). */
    static final long APK_TIME = 1704067200000L;
    /**
     * Version code of the newest build the stand-in publishes: the app's own (1) unless
     * {@code state["upgrade_latest"]} names a newer one. Also read: "upgrade_force" (Boolean),
     * "upgrade_type" (Integer, 2 = store upgrade) and "upgrade_md5" (a wrong md5 to announce).
     */
    public static int latest(OperateServer server) {
        Object v = server.state.get("upgrade_latest");
        return v instanceof Integer ? (Integer) v : 1;
    }

    public static void register(OperateServer server) {
        try {
            JSONObject im = CoreRoutes.config(server).optJSONObject("im");
            if (im != null && !im.has("app_id")) {
                im.put("app_id", APP_ID).put("app_secret", APP_SECRET);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.route("im-token", ImRoutes::token);
        server.route("im-config", call -> config(server, call));
        server.route("im-report", call -> report(server, call));
        server.route("im-sync", call -> sync(server, call));
        server.route("im-upload", ImRoutes::upload);
        server.route("game-upgrade", call -> upgrade(server, call));
        server.route("static/upgrade.apk", call -> OperateServer.Reply.raw("application/vnd.android.package-archive",
                apk(call.param("package"), latest(server))));
    }

    // ---- state shared with tests

    /** The connector config the server hands out (tests may change it). */
    public static synchronized PBThee.Config.Builder imConfig(OperateServer server) {
        return (PBThee.Config.Builder) server.state.computeIfAbsent("im_config", k -> PBThee.Config.newBuilder()
                .setLastUpdateTime(1)
                .setHeartbeatDelay(30)
                .setSyncMessage(true)
                .setInitialReconnectDelay(1)
                .setReconnectMultiplier(2)
                .setMaxReconnectDelay(8)
                .setReconnectJitter(0.1)
                .setReportEvent(PBThee.Config.ReportEvent.newBuilder()
                        .setInterval(60).setLimit(50).setLocalStorageMaxNum(1000)
                        .setCompressEnabled(true).setCompressMinBytes(256)
                        .setMessageReceipt(PBThee.Config.ReportEvent.MessageReceipt.newBuilder()
                                .setEnabled(true).setOfflineEnabled(true))
                        .setRuntimeLog(PBThee.Config.ReportEvent.RuntimeLog.newBuilder()
                                .setEnabled(false).setLevel(PBThee.Config.ReportEvent.RuntimeLog.Level.INFO))));
    }

    /** The report events received, in order. */
    @SuppressWarnings("unchecked")
    public static List<PBThee.Event> events(OperateServer server) {
        return (List<PBThee.Event>) server.state.computeIfAbsent("im_events",
                k -> Collections.synchronizedList(new ArrayList<PBThee.Event>()));
    }

    /** Messages kept for clients that were offline (answered by "im-sync"). */
    @SuppressWarnings("unchecked")
    public static List<PBThee.Message> offline(OperateServer server) {
        return (List<PBThee.Message>) server.state.computeIfAbsent("im_offline",
                k -> Collections.synchronizedList(new ArrayList<PBThee.Message>()));
    }

    // ---- routes

    static OperateServer.Reply token(OperateServer.Call call) throws Exception {
        if (call.device().isEmpty()) {
            return OperateServer.Reply.fail(2, "device required");
        }
        String uid = call.param("uid");
        return OperateServer.Reply.ok(new JSONObject().put("uid", uid)
                .put("token", "imt-" + md5(uid + ":" + call.param("token") + ":" + call.device())));
    }

    static OperateServer.Reply config(OperateServer server, OperateServer.Call call) throws Exception {
        PBThee.ConnectorNodeReq req;
        try {
            req = PBThee.ConnectorNodeReq.parseFrom(decrypt(server, call));
        } catch (Exception e) {
            return result(PBThee.Code.UNAUTHORIZED, "bad body", ByteString.EMPTY);
        }
        if (!req.getHeader().getAppId().equals(call.header("App-Id"))) {
            return result(PBThee.Code.INVALID_PARAM, "app id mismatch", ByteString.EMPTY);
        }
        ImNode node = ImNode.shared();
        PBThee.ConnectorNodeResp resp = PBThee.ConnectorNodeResp.newBuilder()
                .setConfig(imConfig(server).build())
                .addNodes(PBThee.Node.newBuilder().setHost(node.host()).setPort(node.port()).setWeight(1))
                .build();
        return result(PBThee.Code.SUCCESS, "", resp.toByteString());
    }

    static OperateServer.Reply report(OperateServer server, OperateServer.Call call) throws Exception {
        PBThee.ReportReq req;
        try {
            byte[] plain = decrypt(server, call);
            if ("gzip".equals(call.header("Content-Encoding"))) {
                plain = OperateServer.Call.readAll(new GZIPInputStream(new ByteArrayInputStream(plain)));
            }
            req = PBThee.ReportReq.parseFrom(plain);
        } catch (Exception e) {
            return result(PBThee.Code.INVALID_PARAM, "bad body", ByteString.EMPTY);
        }
        events(server).addAll(req.getEventsList());
        PBThee.ReportResp resp = PBThee.ReportResp.newBuilder()
                .setConfigLastUpdateTime(imConfig(server).getLastUpdateTime()).build();
        return result(PBThee.Code.SUCCESS, "", resp.toByteString());
    }

    static OperateServer.Reply sync(OperateServer server, OperateServer.Call call) throws Exception {
        PBThee.SyncMessageReq req;
        try {
            req = PBThee.SyncMessageReq.parseFrom(decrypt(server, call));
        } catch (Exception e) {
            return result(PBThee.Code.INVALID_PARAM, "bad body", ByteString.EMPTY);
        }
        PBThee.SyncMessageResp.Builder resp = PBThee.SyncMessageResp.newBuilder();
        String uid = req.getHeader().getUid();
        synchronized (offline(server)) {
            for (PBThee.Message m : offline(server)) {
                boolean wanted;
                switch (m.getType()) {
                    case PRIVATE:
                        wanted = m.getTo().equals(uid) && after(m, req.getPrivateId());
                        break;
                    case BROADCAST:
                        wanted = after(m, req.getBroadcastId());
                        break;
                    case GROUP:
                        wanted = false;
                        for (PBThee.GroupCursor g : req.getGroupsList()) {
                            if (g.getGroup().equals(m.getTo()) && after(m, g.getLastId())) wanted = true;
                        }
                        break;
                    default:
                        wanted = false;
                }
                if (wanted) resp.addMessages(m);
            }
        }
        return result(PBThee.Code.SUCCESS, "", resp.build().toByteString());
    }

    static OperateServer.Reply upload(OperateServer.Call call) throws Exception {
        String type = call.header("Content-Type");
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return OperateServer.Reply.fail(2, "multipart body required");
        }
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(b + "boundary=".length());
        String fileName = null, ext = "";
        long size = -1;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            if (head.contains("name=\"file\"")) {
                int f = head.indexOf("filename=\"");
                fileName = f < 0 ? "file" : head.substring(f + 10, head.indexOf('"', f + 10));
                size = content.length();
            } else if (head.contains("name=\"ext\"")) {
                ext = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        if (fileName == null || size <= 0) {
            return OperateServer.Reply.fail(2, "file required");
        }
        return OperateServer.Reply.ok(new JSONObject()
                .put("url", call.origin + "/static/im/" + md5(fileName + size) + "/" + fileName)
                .put("size", size).put("ext", ext));
    }

    static OperateServer.Reply upgrade(OperateServer server, OperateServer.Call call) throws Exception {
        int current;
        try {
            current = Integer.parseInt(call.param("versioncode"));
        } catch (NumberFormatException e) {
            return OperateServer.Reply.fail(2, "versioncode required");
        }
        int latest = latest(server);
        if (current >= latest) {
            return OperateServer.Reply.fail(199, "已是最新版本");
        }
        String pkg = call.param("package");
        byte[] apk = apk(pkg, latest);
        Object force = server.state.get("upgrade_force");
        Object type = server.state.get("upgrade_type");
        return OperateServer.Reply.ok(new JSONObject()
                .put("version", "1." + latest)
                .put("versioncode", latest)
                .put("is_force", Boolean.TRUE.equals(force))
                .put("app_log", "修复已知问题\r\n优化游戏体验")
                .put("package", pkg)
                .put("md5", server.state.containsKey("upgrade_md5") ? server.state.get("upgrade_md5") : md5(apk))
                .put("size", apk.length)
                .put("url", call.origin + "/static/upgrade.apk?package=" + java.net.URLEncoder.encode(pkg, "UTF-8"))
                .put("upgrade_type", type == null ? 1 : type));
    }

    // ---- helpers

    /**
     * An APK-shaped file (a zip with a manifest entry) for the package and version code; its entries
     * carry a fixed time, so the same package and version give the same bytes (and md5) every time.
     */
    static byte[] apk(String pkg, int versionCode) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            // Unlike an APK built for Android, whose AndroidManifest.xml is compiled binary XML
            // and whose classes.dex starts with a dex header, this zip holds a plain-text
            // manifest, a classes.dex of 4096 zero bytes and no signature, so it has only the
            // shape of an APK and Android would not install it.
            zip.putNextEntry(entry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + pkg + "\" versionCode=\"" + versionCode + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(entry("classes.dex"));
            zip.write(new byte[4096]);
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(APK_TIME);
        return entry;
    }

    /** Newer than the client's last id (a kind the client names no last id of is not synced). */
    private static boolean after(PBThee.Message m, String lastId) {
        try {
            return !lastId.isEmpty() && m.getId() > Long.parseLong(lastId);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static byte[] decrypt(OperateServer server, OperateServer.Call call) throws Exception {
        JSONObject im = CoreRoutes.config(server).optJSONObject("im");
        String appId = call.header("App-Id");
        if (im == null || !appId.equals(im.optString("app_id"))) {
            throw new IllegalArgumentException("unknown app " + appId);
        }
        String key = md5(im.optString("app_secret")).substring(0, 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(call.body);
    }

    private static OperateServer.Reply result(PBThee.Code code, String message, ByteString data) {
        return OperateServer.Reply.raw("application/octet-stream", PBThee.Result.newBuilder()
                .setCode(code).setMessage(message).setData(data).build().toByteArray());
    }

    static String md5(String s) throws Exception {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
