/*
 * Holds process-wide SDK state in static fields: the application context, the Options built by the
 * host app, user and property containers, a lazily built thread pool and a main-thread Handler.
 * The expected order is to build Options with a context, which stores it if none is set, then pass
 * it to init, which sets up logging, networking, the downloader and optional crash capture.
 * options(), properties() and user() hand back placeholder objects when nothing was set, so
 * callers get non-null values before setup.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.support.crash.CrashInterceptor;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.UserAgent;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlContext {
    /**
     * volatile so a context set on one thread is visible to others; getContext and appContext both
     * return it.
     */
    public static volatile Context context = null;
    public static ExecutorService executorService = null;
    /**
     * 必须要调用 {@link #init(Options)} 才会有可用的 Options 对象
     */
    public static Options options = null;
    public static UserContainer userContainer = null;
    public static PropertyContainer propertyContainer = null;
    /**
     * Filled and cached by processId(); null until its first call.
     */
    public static String processId;

    public static final int RETRY_LIMIT = 3;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());// 全局主线程 Handler

    public static final int MIN_THREADS = 5;
    public static final int MAX_THREADS = 12;

    // === static helpers ===

    public static Context getContext() {// 同appContext
        return context;
    }

    public static int activityTheme() {
        // Before init this reads a placeholder Options, so it returns the int default 0.
        return options().themeId;
    }

    public static Context appContext() {
        return context;
    }

    /**
     * Returns only the part of the process name from the first colon: com.example:push gives
     * :push, a name with no colon gives :host, and a name that cannot be read gives unknown.
     */
    public static String currentProcessName() {

        String processName = null;

        // API 28 exposes the name directly; older versions reflect on the framework's
        // ActivityThread, and any failure leaves the name null.
        if (Build.VERSION.SDK_INT >= 28) {

            processName = Application.getProcessName();

        } else {

            // 1). Fetch process name via its API
            try {
                ClassLoader loader = Application.class.getClassLoader();
                Class<?> activityThread = Class.forName("android.app.ActivityThread", false, loader);
                Method declaredMethod = activityThread.getDeclaredMethod("currentProcessName", new Class[0]);
                // Set Accessible state to true, otherwise it may not be accessed
                declaredMethod.setAccessible(true);
                Object invoke = declaredMethod.invoke(null, new Object[0]);

                if (invoke instanceof String) {
                    processName = (String) invoke;
                }
            } catch (Throwable e) {
                // Ignored
            }
        }

        if (processName != null) {
            if (processName.contains(":")) {
                return processName.substring(processName.indexOf(":"));
            } else {
                return ":host";
            }
        }

        return "unknown";
    }

    public static int threadPoolSize() {
        // Four threads per core, clamped to MIN_THREADS..MAX_THREADS: 1 core gives 4, raised to 5;
        // 2 cores give 8; 4 cores give 16, capped at 12.
        int calc = Runtime.getRuntime().availableProcessors() * 4;
        if (calc < MIN_THREADS) {
            return MIN_THREADS;
        } else {
            return Math.min(calc, MAX_THREADS);
        }
    }

    public static ExecutorService executor() {
        // Built on first call and reused afterwards; its size is fixed when it is created.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(threadPoolSize());
        }
        return executorService;
    }

    public static NetworkImageLoader imageLoader() {
        return NetworkImageLoader.defaultLoader();
    }

    /**
     * Inflates with no parent, so the root's XML layout params are not applied until the view is
     * attached.
     */
    public static View inflate(int res) {
        //noinspection ConstantConditions
        return LayoutInflater.from(context).inflate(res, null);
    }

    public static LayoutInflater inflater() {
        return LayoutInflater.from(context);
    }

    public static void init(Options options) {
        // Setup runs only while options or context is missing; once both are set, later calls are
        // ignored, even with different options.
        if (AlContext.options == null || context == null) {
            AlLog.v("%s", options);
            AlContext.options = options;
            AlLog.setLevel(options.debuggable);
            // Domain recovery is wired only when a matrix was configured, together with the check
            // APIs, main directory and listener; otherwise networking starts with defaults.
            if(options.recoveryDomainMatrix != null) {
                NetworkContext.init(context, options.recoveryDomainMatrix, options.checkApiVector, options().mainDir(), options().domainChangedListener);
            }else{
                NetworkContext.init(context);
            }

            // 初始化WebkitDownloader
            WebkitDownloader.init();

            // Crash capture is opt-in; uploadCrash defaults to false.
            if (options.uploadCrash) {
                CrashInterceptor.init();
            }
        }
    }

    public static void initLog(String logRoot, String version) {
        AlLog.init(logRoot, version);
    }

    public static boolean isDebugBuildType() {
        // Case-insensitive, so DEBUG and Debug also match.
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }


    /**
     * Always returns a non-null Options instance, but only one that has context configured is usable.
     */
    public static Options options() {
        // The placeholder is a new object on each call and is never stored, so changes made to it
        // are lost; because its context is null, it leaves an existing context untouched.
        return options == null ? new Options(null) : options;
    }

    public static String processId() {
        if (processId == null) {
            // Joins the pid and process suffix, e.g. pid 1234 in com.example:push gives
            // 1234::push, and caches it for the life of the process.
            processId = android.os.Process.myPid() + ":" + currentProcessName();
        }
        return processId;
    }

    public static PropertyContainer properties() {
        // Unlike user(), this placeholder is rebuilt on each call and never stored; it gives an
        // empty device id and no game activity.
        return propertyContainer == null ? new PropertyContainer() {
            @Override
            public String deviceId() {
                return "";
            }

            @Override
            public Activity gameActivity() {
                return null;
            }
        } : propertyContainer;
    }

    public static UserContainer user() {
        // Stores an all-empty placeholder on first use, and it stays until withUser replaces it.
        if (userContainer == null) {
            userContainer = new UserContainer() {
                @Override
                public String account() {
                    return "";
                }

                @Override
                public String id() {
                    return "";
                }

                @Override
                public String nick() {
                    return "";
                }

                @Override
                public String token() {
                    return "";
                }
            };
        }
        return userContainer;
    }

    public static String version() {
        return "1.1.0+37";
    }

    public static void withProperty(PropertyContainer property) {
        propertyContainer = property;
    }

    public static void withUser(UserContainer user) {
        userContainer = user;
    }

    public static Context setContext(Context ctx) {
        context = ctx;
        return ctx;
    }

    public interface UserContainer {
        String id();

        String token();

        String account();

        String nick();
    }

    public interface PropertyContainer {
        String deviceId();

        Activity gameActivity();
    }

    /**
     * Settings the host app fills before calling init; each setter returns this for chaining.
     */
    public static class Options {
        public String appId;
        public String authority = "";
        public String sdkDisplayName;
        public String sdkProgramName;
        public String sdkVersion;
        public String sdkBuildType;
        public String mainDirPath;
        /**
         * userAgents grows only through userAgent(UserAgent), and headers accumulates through both
         * header overloads.
         */
        public final List<UserAgent> userAgents = new ArrayList<>();
        public final Map<String, String> headers = new ChainedMap<>();
        // 是否上传 Crash
        public boolean uploadCrash = false;
        // 忽略 SSL 验证错误
        public boolean ignoreSslError = false;
        // 是否启用 Debug
        public boolean debuggable;

        // 刘海屏兼容
        public boolean compatNotchScreen = false;
        // Activity 切换动画
        public int startInAnim;
        public int startOutAnim;
        public int finishInAnim;
        public int finishOutAnim;
        // 弹出 Dialog 的动画
        public int dialogAnim;
        // 主题Id
        public int themeId;

        // 域名恢复矩阵
        public String[][] recoveryDomainMatrix;
        /**
         * Used together with recoveryDomainMatrix; init passes both to NetworkContext only when
         * the matrix is non-null.
         */
        public String[] checkApiVector;
        public DomainRecovery.Listener domainChangedListener;

        public Options(Context context) {
            // Only the first context is kept: a later Options with another context does not
            // replace it, and a null context never clears it.
            if (AlContext.getContext() == null) {
                AlContext.setContext(context);
            }
        }

        public Options appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options authority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options compatNotchScreen(boolean value) {
            this.compatNotchScreen = value;
            return this;
        }

        public Options debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Options dialogAnim(int dialogAnim) {
            this.dialogAnim = dialogAnim;
            return this;
        }

        public Options finishInAnim(int finishInAnim) {
            this.finishInAnim = finishInAnim;
            return this;
        }

        public Options finishOutAnim(int finishOutAnim) {
            this.finishOutAnim = finishOutAnim;
            return this;
        }

        public Options header(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public Map<String, String> headers() {
            return headers;
        }

        public Options ignoreSslError(boolean ignoreSslError) {
            this.ignoreSslError = ignoreSslError;
            return this;
        }

        public String mainDir() {
            // Resolved lazily. It prefers the external files directory, falls back to internal
            // storage, and creates a sdkProgramName subfolder there; if that fails, the
            // still-empty value is returned and the next call tries again.
            if (TextUtils.isEmpty(mainDirPath)) {
                //noinspection ConstantConditions
                File dir = getContext().getExternalFilesDir(null);
                if (dir == null) {
                    dir = getContext().getFilesDir();
                }
                if (SdkFileIO.mkdirs(dir, sdkProgramName)) {
                    mainDirPath = dir.getAbsolutePath() + File.separator + sdkProgramName;
                }
            }
            return mainDirPath;
        }

        public Options sdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public Options sdkDisplayName(String sdkDisplayName) {
            this.sdkDisplayName = sdkDisplayName;
            return this;
        }

        public Options sdkProgramName(String sdkProgramName) {
            this.sdkProgramName = sdkProgramName;
            return this;
        }

        public Options sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options startInAnim(int startInAnim) {
            this.startInAnim = startInAnim;
            return this;
        }

        public Options startOutAnim(int startOutAnim) {
            this.startOutAnim = startOutAnim;
            return this;
        }

        public Options theme(int themeId) {
            this.themeId = themeId;
            return this;
        }

        @Override
        public String toString() {
            // The userAgent shown comes from Headers, not from the userAgents list.
            return "Options{" +
                    "appContext=" + getContext() +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkProgramName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDirPath + '\'' +
                    ", userAgent='" + userAgent() + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }

        public Options uploadCrash(boolean flag) {
            this.uploadCrash = flag;
            return this;
        }

        public Options userAgent(UserAgent userAgent) {
            this.userAgents.add(userAgent);
            return this;
        }

        public Options header(Map<String, String> map) {
            this.headers.putAll(map);
            return this;
        }

        /**
         * Ignores userAgents and returns the value from Headers.
         */
        public String userAgent() {
            return Headers.userAgent();
        }

        /**
         * A non-empty path set here makes mainDir() skip its lazy lookup.
         */
        public Options mainDir(String mainDir) {
            this.mainDirPath = mainDir;
            return this;
        }

        // 设置域名恢复规则
        public Options useDomainRecovery(String[][] recoveryDomains, String[] checkApiVector, DomainRecovery.Listener listener) {
            // Only stores the rules; they take effect when init hands them to NetworkContext, so
            // this must be called before init.
            this.recoveryDomainMatrix = recoveryDomains;
            this.checkApiVector = checkApiVector;
            this.domainChangedListener = listener;
            return this;
        }
    }
}
