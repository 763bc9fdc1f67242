/*
 * Works out the carrier from the SIM's MCC+MNC string. value reads the operator string safely,
 * mnType maps known codes to cm, cu or ct, and current turns that into an enum constant. The
 * instance methods find string and drawable resources by names built from the constant's lowercase
 * name.
 */
package com.mivaria.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;

/**
 * 运营商：由 SIM 卡的 MCC+MNC 判断
 */
public enum MNC {
    CM, CU, CT, UNKNOWN;

    /** 小写名称到运营商简称 */
    public static final ChainedMap<String, String> MajorTypes = new ChainedMap<String, String>()
            .chain("cm", "cmcc")
            .chain("cu", "cucc")
            .chain("ct", "ctcc");

    /**
     * SIM 卡运营商编号（MCC+MNC），取不到时为空串
     */
    public static String value() {
        // Any Throwable, such as a missing service or permission, turns into an empty string, so
        // callers never handle exceptions here.
        try {
            TelephonyManager tm = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (Throwable e) {
            return "";
        }
    }

    public static MNC current() {
        // Upper-casing mnType's result always gives a constant name; for example "46011" gives
        // "ct", which becomes CT, and an empty value gives UNKNOWN.
        return valueOf(mnType(value()).toUpperCase());
    }

    /**
     * 运营商编号对应的类型名：cm / cu / ct / unknown
     */
    public static String mnType(String mnc) {
        if (TextUtils.isEmpty(mnc)) {
            return "unknown";
        }
        // Unlisted codes, including those of other countries, fall through to unknown.
        switch (mnc) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return "cm";
            case "46001":
            case "46006":
            case "46009":
                return "cu";
            case "46003":
            case "46005":
            case "46011":
                return "ct";
            default:
                return "unknown";
        }
    }

    /**
     * 记录本次使用的认证服务与当前运营商
     */
    public static void showP3rdAndMNC(int strRes) {
        // Calls current, so each log line reads the SIM again.
        AlLog.d("one-key service: " + Res.getString(strRes) + ", carrier: " + current().name());
    }

    /**
     * For example CU looks up the string named thee_login_mnc_name_cu; a constant with no matching
     * resource gives whatever Res.string returns for a missing name.
     */
    public int displayName() {
        return Res.string("thee_login_mnc_name_" + name().toLowerCase());
    }

    public int privacyProtocol() {
        return Res.string("thee_login_mnc_privacy_" + name().toLowerCase());
    }

    /**
     * The same logo name is used for every carrier.
     */
    public int defaultAppLogo() {
        return Res.drawable("thee_login_mnc_logo");
    }
}
