package com.mivaria.operate.im.port.model.remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.ServiceLauncher;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.im.IMClient;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.support.AlContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The service side of the IM client. The services run in the app's process, so the socket
 * session (one {@link IMClient}) is held here and driven directly; its messages and state
 * changes are delivered to the IMContext listeners on the main thread.
 */
public class ServiceHelper {

    private static ImProvider.Options options;
    private static IMClient client;
    /**
     * Set while a client is being built off-thread, so a second connect does not start a second
     * build.
     */
    private static boolean connecting;
    /**
     * Bumped by every connect and disconnect. A build that finishes under a different generation
     * is stale.
     */
    private static int generation;

    public static void setOptions(ImProvider.Options opts) {
        options = opts;
    }

    /**
     * Starts the service and, when it is given, wakes the provider "package + providerSuffix".
     * An in-process service gets its session connected right here.
     */
    public static void launch(Context context, Class<? extends Service> service, boolean inProcess, String providerSuffix) {
        // The service is always started; the session is connected here only for an in-process
        // service.
        ServiceLauncher.startService(context, new Intent(context, service));
        if (providerSuffix != null) {
            ServiceLauncher.startProvider(context, Uri.parse("content://" + context.getPackageName() + providerSuffix));
        }
        if (inProcess) {
            connect(context);
        }
    }

    public static void startService(Context context) {
        ServiceLauncher.startService(context, new Intent(context, HostService.class));
        connect(context);
    }

    public static void stopService(Context context) {
        disconnect(context);
        ServiceLauncher.stopService(context, new Intent(context, HostService.class));
    }

    /**
     * Opens the session unless one is running or being opened (a running client reconnects by
     * itself). The client fetches its config while it is built, so that happens on a background
     * thread.
     */
    public static synchronized void connect(Context context) {
        // Connect does nothing after release(), while a client exists, or while one is being
        // built.
        if (options == null || client != null || connecting) {
            return;
        }
        connecting = true;
        final int current = ++generation;
        final IMClient.Callback callback = new IMClient.Callback() {
            @Override
            public void onStateChanged(State state) {
                // Posted to the main thread. The listener is looked up at delivery time, not when
                // the callback was made.
                AlContext.mainHandler.post(() -> {
                    OnSocketStateListener listener = IMContext.getInstance().getSocketStateListener();
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                });
            }

            @Override
            public void onMessages(ArrayList<NotifyModel> list) {
                // An empty batch reaches no listener.
                if (list.isEmpty()) {
                    return;
                }
                // The conversion is done once on the calling thread, and every listener gets the
                // same results list.
                final List<PushResult> results = new ArrayList<>();
                for (NotifyModel model : list) {
                    PushResult result = new PushResult();
                    result.readFrom(model);
                    results.add(result);
                }
                AlContext.mainHandler.post(() -> {
                    for (OnMessageReceiverListener listener : IMContext.getInstance().getMessageReceiverListeners()) {
                        listener.onMessageReceived(results);
                    }
                });
            }
        };
        AlContext.executor().execute(() -> {
            // Built outside the lock, so disconnect and connect are not blocked while the config
            // is fetched.
            IMClient c = new IMClient(ImProvider.getAppId(), ImProvider.getAppSecret(), ImProvider.getClientId(),
                    ImProvider.getUid(), ImProvider.getToken(), callback);
            synchronized (ServiceHelper.class) {
                // A stale build leaves connecting as it is; disconnect has already cleared it.
                if (current != generation) {
                    // disconnected while the config was being fetched
                    return;
                }
                // Cleared before the attempt, so a failed createConnection still lets a later
                // connect retry.
                connecting = false;
                try {
                    c.createConnection();
                    // The client is set only after createConnection succeeds, so a failure leaves
                    // client null.
                    client = c;
                } catch (Throwable e) {
                    // no node to connect to (the config request failed): a later resume retries
                    IMLogger.exception(e);
                }
            }
        });
    }

    public static synchronized void disconnect(Context context) {
        // Bumped even when no client exists, so a build still in progress is discarded when it
        // finishes.
        generation++;
        connecting = false;
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /** Drops the options: no session is opened again until the IM is set up anew. */
    public static synchronized void release(Context context) {
        // A running client is left as is; only later connect calls return early.
        options = null;
    }

    /** A client belongs to one user: the session is opened again for the new one. */
    public static void changeUid(Context context, String uid, String loginPayload) {
        // The uid and payload are not stored here. The new session reads them from ImProvider when
        // it is built.
        disconnect(context);
        connect(context);
    }

    public static void changeClientId(Context context, String clientId) {
        disconnect(context);
        connect(context);
    }
}
