/*
 * Services the host implements for the implementation apk. DLL.initialize installs a DLLProvider
 * into the implementation singleton before any implementation class loads.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.util.Pair;
import android.view.WindowManager;

import com.mivaria.operate.api.IOperate;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * <p>
 * Services the host offers to the implementation apk
 */
public interface IDLLProvider {
    WindowManager.LayoutParams getLayoutParams();

    Pair<Integer, Integer> getContentSize();

    boolean compatNotch();

    boolean isPortrait();

    String apiUdb(String ticket, String machineCode);

    String apiStk();

    boolean fabDialogShow();

    void fabReset(String pendingTcpId);

    HashMap<String, String> devBody();

    Activity gameActivity();

    String getToken();

    String getUid();

    /**
     * The host gets an AppStateCallback, which AppStateListener implements, to report foreground
     * and background changes.
     */
    void setAppStateListener(AppStateCallback listener);

    Object valueOf(String key);

    void showUrl(String webUrl);

    Object invoke(IOperate.Args args);

    void reportEvent(String type, String extra);

    void openHtmlPage(JSONObject data);
}
