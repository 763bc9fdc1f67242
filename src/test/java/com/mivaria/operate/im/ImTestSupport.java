package com.mivaria.operate.im;

import android.app.Activity;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.component.MultiPersist;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.im.port.model.report.database.DBManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.im.ImNode;

/**
 * Test helpers for the IM part: the SDK started with its IM session online, and a reset of what
 * the IM keeps in statics between tests.
 */
public final class ImTestSupport {

    /** The socket states the IM reported, in order. */
    public static final List<State> states = new CopyOnWriteArrayList<>();

    private ImTestSupport() {
    }

    /** Clears the IM's process-wide state (and the SDK's, through the account helper). */
    public static void reset() throws Exception {
        ServiceHelper.disconnect(null);
        ServiceHelper.release(null);
        // The field is private, so it is set through reflection.
        setStatic(ImProvider.class, "options", null);
        ImProvider.getSession().reset();
        setStatic(DBManager.class, "instance", null);
        IMContext.getInstance().messageReceiverListeners.clear();
        IMContext.getInstance().socketStateListener = null;
        MultiPersist.PlaceHolder.instance = null;
        Report.updateConfig(new Config());
        ChatJsInterface.handlers.clear();
        ImCompanionFragment.rotateBackCallback = null;
        states.clear();
        ImNode.shared().dropAll();
        AccountTestSupport.reset();
    }

    /** Starts the SDK (the stand-in's configuration enables IM) and waits until the IM session is online. */
    public static Activity startWithIm() throws Exception {
        Activity activity = AccountTestSupport.startOperate();
        // The recorder replaces the IM's listener only after the IM has set its own, so that
        // setting cannot overwrite the recorder.
        AccountTestSupport.await(() -> IMContext.getInstance().getSocketStateListener() != null);
        // the IM's own listener logs; this one records for the test
        IMContext.getInstance().socketStateListener = states::add;
        // The session counts as online once it has a non-empty session id.
        AccountTestSupport.await(() -> !ImProvider.getSessionId().isEmpty());
        return activity;
    }

    /**
     * Only for static fields: set(null, ...) on an instance field throws NullPointerException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
