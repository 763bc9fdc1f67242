/*
 * Holds the SDK's run-time configuration and fills it from the JSON answer it is given. isSuccess
 * accepts the answer only when JSONLint finds code equal to 0 and a non-empty result. parse then
 * reads game_id and game_key and hands each named sub-object to the matching nested class's parse.
 * A missing sub-object is replaced with an empty one through part, so every nested parse still
 * runs and falls back to its defaults. Switches go through flag, which accepts either a boolean or
 * a 0/1 number, and the box object is passed on to VendingAppDownload.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.action.VendingAppDownload;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The SDK's run-time configuration, fetched once at init ({@code conf}). Every part object is
 * present after parse, with its defaults when the answer leaves it out.
 */
public class ConfigModel implements ResponseModel {

    /**
     * optString gives an empty string for an absent key, so these two fields stay non-null after
     * parse.
     */
    public String gameId = "";
    public String gameKey = "";
    public SemConfig semConfig = new SemConfig();
    public Statistics statistics = new Statistics();
    public Network network = new Network();
    public Ui ui = new Ui();
    public Im im = new Im();
    /**
     * Kept as raw JSON with no parse of its own; parse replaces it wholesale, and an absent
     * device_config leaves an empty object.
     */
    public JSONObject deviceConfig = new JSONObject();
    public Health health = new Health();
    public Anti anti = new Anti();
    public AntiConfig antiConfig = new AntiConfig();
    public Login login = new Login();
    public Popups popups = new Popups();
    public AccountConfig accountConfig = new AccountConfig();
    public ProtocolConfig protocolConfig = new ProtocolConfig();
    public FabConfig fabConfig = new FabConfig();
    public ChatConfig chatConfig = new ChatConfig();
    public UserCenterUrls userCenterUrls = new UserCenterUrls();
    public VendingConfig vendingConfig = new VendingConfig();
    public Switches switches = new Switches();
    public Features features = new Features();
    public Settings settings = new Settings();
    public Apis apis = new Apis();
    public App app = new App();

    public ConfigModel() {
    }

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // The exact meaning of same and notEmpty is JSONLint's; here they require code to be 0 and
        // result to be present and not empty.
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    /**
     * Every call overwrites the model from json. A part absent from json is parsed from an empty
     * object, which resets most fields to their parse defaults. Statistics and Anti.heartbeatCycle
     * instead fall back to their current values, so earlier values survive a missing key there.
     */
    @Override
    public void parse(JSONObject json) {
        gameId = json.optString("game_id");
        gameKey = json.optString("game_key");
        semConfig.parse(part(json, "sem_config"));
        statistics.parse(part(json, "statistics"));
        network.parse(part(json, "network"));
        ui.parse(part(json, "ui"));
        im.parse(part(json, "im"));
        deviceConfig = part(json, "device_config");
        health.parse(part(json, "health"));
        anti.parse(part(json, "anti"));
        antiConfig.parse(part(json, "anti_config"));
        login.parse(part(json, "login"));
        popups.parse(part(json, "popups"));
        accountConfig.parse(part(json, "account_config"));
        protocolConfig.parse(part(json, "protocol_config"));
        fabConfig.parse(part(json, "fab_config"));
        chatConfig.parse(part(json, "chat_config"));
        userCenterUrls.parse(part(json, "user_center_urls"));
        vendingConfig.parse(part(json, "vending_config"));
        switches.parse(part(json, "switches"));
        features.parse(part(json, "features"));
        settings.parse(part(json, "settings"));
        apis.parse(part(json, "apis"));
        app.parse(part(json, "app"));
        // the vending app's download texts and package come with the configuration
        new VendingAppDownload().loadModel(json.optJSONObject("box"));
    }

    /**
     * Returns the named child object, or a new empty one when the key is absent or its value is
     * not an object, so no caller has to check for null.
     */
    static JSONObject part(JSONObject json, String key) {
        JSONObject o = json.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    /** A switch sent as true/false or 1/0. */
    static boolean flag(JSONObject json, String key, boolean def) {
        // A Boolean is returned as it is, and an absent key gives def. Anything else goes through
        // optInt: 1 or "1" gives true, while 0 or 2 gives false. JSONObject.NULL or a non-numeric
        // string falls back to def's 1/0 and so gives def.
        Object v = json.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v == null) return def;
        return json.optInt(key, def ? 1 : 0) == 1;
    }

    public static class SemConfig {
        /** 2: MSA SDK, 1: ByteDance SDK, 0: off. */
        public int oaIdStrategy;
        public String caApi = "";
        public boolean caObtained;
        public boolean bdEnabled;
        public boolean ttOaIdEnabled;
        public boolean ksEnabled;
        public String ksAppId = "";
        public String ksAppName = "";

        void parse(JSONObject j) {
            // An absent oaid_strategy gives 0, which turns the OAID lookup off.
            oaIdStrategy = j.optInt("oaid_strategy", 0);
            caApi = j.optString("ca_api");
            bdEnabled = flag(j, "bd_enabled", false);
            ttOaIdEnabled = flag(j, "tt_oaid_enabled", false);
            ksEnabled = flag(j, "ks_enabled", false);
            ksAppId = j.optString("ks_app_id");
            ksAppName = j.optString("ks_app_name");
        }
    }

    public static class Statistics {
        /** Seconds the foreground state is trusted before it is sampled again. */
        public long foregroundTick = 15;
        /** Period of the TimeMachine in seconds (must be positive). */
        public long period = 1;

        /**
         * Both keys fall back to the current value rather than a constant, so a repeated parse
         * without them keeps what an earlier one set.
         */
        void parse(JSONObject j) {
            foregroundTick = j.optLong("foreground_tick", foregroundTick);
            long p = j.optLong("period", period);
            // A zero or negative period is ignored, so period stays positive; for example, period
            // -5 leaves 1 in place. foreground_tick gets no such check.
            if (p > 0) period = p;
        }
    }

    public static class Network {
        public long restoreMs;

        void parse(JSONObject j) {
            restoreMs = j.optLong("restore_ms", 0);
        }
    }

    public static class Ui {
        /** "1" notch handling off, "2" on, other: keep the game's option. */
        public String compatNotch = "0";

        void parse(JSONObject j) {
            // The default "0" is neither "1" nor "2", so an absent key keeps the game's own notch
            // option.
            compatNotch = j.optString("compat_notch", "0");
        }
    }

    public static class Im {
        public boolean enabled;
        public String appId = "";
        public String appSecret = "";

        public boolean isEnabled() {
            return enabled;
        }

        void parse(JSONObject j) {
            enabled = flag(j, "enabled", false);
            appId = j.optString("app_id");
            appSecret = j.optString("app_secret");
        }

        @Override
        public String toString() {
            // The text leaves appSecret out.
            return "Im{enabled=" + enabled + ", appId='" + appId + "'}";
        }
    }

    public static class Health {
        public boolean enabled;
        public int failTimes;
        public String content = "";
        public JSONObject buttons = new JSONObject();

        void parse(JSONObject j) {
            enabled = flag(j, "enabled", false);
            failTimes = j.optInt("fail_times", 0);
            content = j.optString("content");
            // Goes through part, so buttons is never null even when the answer has none.
            buttons = part(j, "buttons");
        }
    }

    public static class Anti {
        public int heartbeatCycle = 60;
        public String ptid = "";
        public int retryDelay;
        public int retryTimes;
        public boolean signRequired;
        public String signSecret = "";

        void parse(JSONObject j) {
            int cycle = j.optInt("heartbeat_cycle", heartbeatCycle);
            // Same rule as Statistics.period: a cycle of 0 or below keeps the previous value, 60
            // at first.
            if (cycle > 0) heartbeatCycle = cycle;
            ptid = j.optString("ptid");
            retryDelay = j.optInt("retry_delay", 0);
            retryTimes = j.optInt("retry_times", 0);
            signRequired = flag(j, "sign_required", false);
            signSecret = j.optString("sign_secret");
        }
    }

    public static class AntiConfig {
        public boolean logoutOnAga;
        public String retryCheckApi = "";

        void parse(JSONObject j) {
            logoutOnAga = flag(j, "logout_on_aga", false);
            retryCheckApi = j.optString("retry_check_api");
        }
    }

    public static class Login {
        public boolean packageLogin;
        public boolean storageLogin;
        public boolean silentLoginProtocol;
        public boolean vendingLoginProtocol;

        void parse(JSONObject j) {
            packageLogin = flag(j, "package_login", false);
            storageLogin = flag(j, "storage_login", false);
            silentLoginProtocol = flag(j, "silent_login_protocol", false);
            vendingLoginProtocol = flag(j, "vending_login_protocol", false);
        }
    }

    public static class Popups {
        public StoragePermissionPopup storagePermission;

        void parse(JSONObject j) {
            JSONObject p = j.optJSONObject("storage_permission");
            // Unlike the part objects, this can be null after parse, namely whenever
            // storage_permission is absent or not an object; readers must check it.
            storagePermission = p == null ? null : new StoragePermissionPopup(p);
        }
    }

    public static class StoragePermissionPopup {
        public String title;
        public String message;
        public String confirmText;

        StoragePermissionPopup(JSONObject j) {
            title = j.optString("title");
            message = j.optString("message");
            // Absent keys give empty strings, so a present but empty storage_permission object
            // yields a popup with blank texts.
            confirmText = j.optString("confirm_text");
        }
    }

    public static class AccountConfig {
        public boolean showDefaultAccount;

        void parse(JSONObject j) {
            showDefaultAccount = flag(j, "show_default_account", false);
        }
    }

    public static class ProtocolConfig {
        public String eventTag = "";

        void parse(JSONObject j) {
            eventTag = j.optString("event_tag");
        }
    }

    public static class FabConfig {
        public boolean enabled;
        public String url = "";

        void parse(JSONObject j) {
            enabled = flag(j, "enabled", false);
            url = j.optString("url");
        }
    }

    public static class ChatConfig {
        public boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        void parse(JSONObject j) {
            enabled = flag(j, "enabled", false);
        }
    }

    public static class UserCenterUrls {
        public String coupon = "";
        public String myCoupon = "";

        void parse(JSONObject j) {
            coupon = j.optString("coupon");
            myCoupon = j.optString("my_coupon");
        }
    }

    public static class VendingConfig {
        public boolean installReceiverEnabled;

        void parse(JSONObject j) {
            installReceiverEnabled = flag(j, "install_receiver_enabled", false);
        }
    }

    public static class Switches {
        public boolean clientCodeLogin;

        void parse(JSONObject j) {
            clientCodeLogin = flag(j, "client_code_login", false);
        }
    }

    public static class Features {
        public boolean storageLoginEnabled;

        void parse(JSONObject j) {
            storageLoginEnabled = flag(j, "storage_login_enabled", false);
        }
    }

    public static class Settings {
        public boolean codeFileEnabled;

        void parse(JSONObject j) {
            codeFileEnabled = flag(j, "code_file_enabled", false);
        }
    }

    public static class Apis {
        public String dllTrack = "";

        void parse(JSONObject j) {
            dllTrack = j.optString("dll_track");
        }
    }

    public static class App {
        public String clientId = "";

        void parse(JSONObject j) {
            clientId = j.optString("client_id");
        }
    }
}
