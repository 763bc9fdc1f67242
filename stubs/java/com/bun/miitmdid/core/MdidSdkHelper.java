// Stand-in for the MSA OAID SDK (com.bun.miitmdid), a device service: plain, called members only.
// No device here: it answers no id unless one is set (deviceOaid), a certificate is accepted when
// it is not empty.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {

    /** Result codes of InitSdk. */
    public static final int INIT_INFO_RESULT_OK = 1008610;
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    /** The OAID this "device" has; null: the device offers none. */
    public static volatile String deviceOaid;
    public static volatile String cert;
    public static volatile long timeoutMs;

    public static boolean InitCert(Context context, String certificate) {
        if (certificate == null || certificate.isEmpty()) {
            return false;
        }
        cert = certificate;
        return true;
    }

    public static void setGlobalTimeout(long timeout) {
        timeoutMs = timeout;
    }

    public static int InitSdk(Context context, boolean logEnabled, boolean isSdkCache, boolean isGetOaidOnly,
                              boolean isCertInit, IIdentifierListener listener) {
        if (cert == null || deviceOaid == null) {
            return INIT_ERROR_DEVICE_NOSUPPORT;
        }
        final String oaid = deviceOaid;
        listener.onSupport(() -> oaid);
        return INIT_INFO_RESULT_OK;
    }
}
