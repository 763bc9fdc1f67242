/*
 * Holds the process-wide network state in static fields: one Volley queue, the domain recovery
 * that rewrites and reports addresses, and the connection service. init must run before
 * addRequest, which otherwise drops requests. recovery() works without init by creating a default
 * instance.
 */
package com.mivaria.operate.support.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 网络模块的全局状态：Volley 请求队列、域名恢复、解密中间件与连接服务
 */
public class NetworkContext {

    public static RequestQueue requestQueue;
    public static DomainRecovery domainRecovery;
    public static final DnsService DNS_SERVICE = new DnsService();

    public static void init(Context context) {
        init(context, null, null, null, null);
    }

    public static void init(Context context, String[][] recoveryDomainMatrix, String[] checkApiVector,
                            String workDir, DomainRecovery.Listener listener) {
        // The queue is built and started once; later init calls keep it.
        if (requestQueue == null) {
            // what Volley.newRequestQueue(Context) builds, without naming its legacy HttpClient stack
            requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        // Each init call replaces the recovery instance, including one made earlier by recovery().
        domainRecovery = new DomainRecovery(recoveryDomainMatrix, checkApiVector, workDir, listener);
    }

    public static void addRequest(com.android.volley.Request<?> request) {
        if (requestQueue == null) {
            AlLog.e("NetworkContext is not initialized, request dropped: %s", request.getUrl());
            return;
        }
        requestQueue.add(request);
    }

    /** 未初始化或未配置恢复规则时，返回原样透传地址的实例 */
    public static DomainRecovery recovery() {
        if (domainRecovery == null) {
            domainRecovery = new DomainRecovery(null, null, null, null);
        }
        return domainRecovery;
    }

    /**
     * 返回体按内容类型标记（xcrypt=1）加密时在此解密，未加密时原样返回
     */
    public static byte[] applyDecryptMiddleware(String url, boolean encrypted, byte[] body) {
        // Unmarked or null bodies pass through; a marked body is logged as an error and also
        // returned unchanged.
        if (!encrypted || body == null) {
            return body;
        }
        AlLog.e("no decrypt middleware for encrypted response: %s", url);
        return body;
    }

    /** 切换后的域名在 ms 毫秒后恢复为首选域名 */
    public static void updateRestoreMs(long ms) {
        recovery().setRestoreMs(ms);
    }

    public static DnsService dnsService() {
        return DNS_SERVICE;
    }

    /** 打开经过域名解析的连接 */
    public static class DnsService {
        /**
         * Opens a connection to the url as given, using the platform's own name resolution;
         * TaskDownload and Method open their connections through here.
         */
        public URLConnection openResolvedConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }
}
