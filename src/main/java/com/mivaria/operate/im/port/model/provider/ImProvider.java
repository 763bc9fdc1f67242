/*
 * Holds process-wide IM state in statics: the Options given to init and one Session with the
 * session id and node address. The getters read the Options fields, and setUid and setClientId
 * change that same object in place. Before init, or after init(null), the string getters return
 * "", isDebug is false, the context is null, and the setters do nothing. getAesKey derives the
 * HTTP body key from the app secret anew on each call, and getTime supplies the wall clock for
 * request headers.
 */
package com.mivaria.operate.im.port.model.provider;

import android.content.Context;

import java.security.MessageDigest;

/**
 * Process-wide IM settings and session. Every string getter returns "" rather than null, since
 * the protobuf headers built from them take no null.
 */
public class ImProvider {

    private static Options options;
    private static final Session session = new Session();

    public static void init(Options opts) {
        options = opts;
    }

    public static Context getAppContext() {
        return options == null ? null : options.context;
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static String getEnvironment() {
        return options == null ? "" : nonNull(options.environment);
    }

    public static boolean isDebug() {
        return options != null && options.debug;
    }

    public static String getAppId() {
        return options == null ? "" : nonNull(options.appId);
    }

    public static String getAppSecret() {
        return options == null ? "" : nonNull(options.appSecret);
    }

    public static String getClientId() {
        return options == null ? "" : nonNull(options.clientId);
    }

    public static String getUid() {
        return options == null ? "" : nonNull(options.uid);
    }

    public static String getLoginPayload() {
        return options == null ? "" : nonNull(options.loginPayload);
    }

    /** The IM token is the login payload handed over with the uid. */
    public static String getToken() {
        // Because the token is the login payload, setUid changes uid and token at once.
        return getLoginPayload();
    }

    public static void setUid(String uid, String loginPayload) {
        if (options != null) {
            options.setUid(uid, loginPayload);
        }
    }

    public static void setClientId(String clientId) {
        if (options != null) {
            options.setClientId(clientId);
        }
    }

    /**
     * Key of the AES-encrypted HTTP bodies: the first 16 hex digits of the MD5 of the app secret.
     */
    public static String getAesKey() {
        // The MD5 digest is 16 bytes, or 32 hex digits, so the key is the hex of its first 8
        // bytes. Each byte is masked and zero-padded, so byte 0x0a gives "0a" and every byte adds
        // exactly two digits.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(getAppSecret().getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.substring(0, 16);
        } catch (Exception e) {
            // MD5 and UTF-8 are required on every Java platform, so this wrap is not expected to
            // be reached.
            throw new IllegalStateException(e);
        }
    }

    public static String getSessionId() {
        // Gives "" while unset or after Session.reset.
        return nonNull(session.sessionId);
    }

    public static void setSessionId(String sessionId) {
        session.sessionId = sessionId;
    }

    /** The node the socket connects to, as "host:port". */
    public static String getAddress() {
        return nonNull(session.address);
    }

    public static void setAddress(String address) {
        session.address = address;
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }

    public static Session getSession() {
        return session;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static class Session {
        /**
         * Volatile so values set on one thread are seen by others without a lock. The two fields
         * are written separately, not as a pair.
         */
        private volatile String sessionId;
        private volatile String address;

        public void reset() {
            sessionId = null;
            address = null;
        }
    }

    public static class Options {
        private final Context context;
        private String environment;
        private boolean debug;
        private String appId;
        private String appSecret;
        private String uid;
        private String loginPayload;
        private String clientId;

        public Options(Context context) {
            // Only the application context is kept, so an Activity passed in is not held. A null
            // context stays null, and request headers then carry an empty package name.
            this.context = context == null ? null : context.getApplicationContext();
        }

        public Options setEnvironment(String environment) {
            this.environment = environment;
            return this;
        }

        public Options setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Options setUid(String uid, String loginPayload) {
            this.uid = uid;
            this.loginPayload = loginPayload;
            return this;
        }

        public Options setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }
    }
}
