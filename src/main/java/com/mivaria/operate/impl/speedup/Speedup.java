/*
 * Drives a native game speed-change engine from JSON requests that arrive with IOperate callbacks.
 * The shared state is the SpeedupConfig held in the provider's config model: the current rate, the
 * direction, and the open and minimal flags. initEngine must succeed before the start, stop,
 * enable, disable, minimal-mode and applySpeed paths will act, because each of them checks
 * speedupActive. Handlers do their work on the activity's UI thread: they update the config, post
 * it to the server through reportSpeedupState, pass a mapped rate to SpeedupNative.speedChange
 * through applySpeed, and answer with a JSON object that names the onSuccess or onFailure method
 * taken from params.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Speedup {

    /**
     * Set only by initEngine from the native init result, and never reset here; once true,
     * initEngine returns early instead of initializing the engine again.
     */
    public boolean speedupActive;
    /**
     * Bound to the main looper, so delayed runnables from applySpeed run on the UI thread;
     * applySpeed calls removeMessages(0) on it before each rate change.
     */
    public Handler handler;
    /**
     * Created lazily by enterMinimalMode, so it stays null until minimal mode is first entered;
     * every other use is guarded by a null check.
     */
    public FloatControlView floatControl;

    /**
     * Built once when the class loads, from the provider's API base; reportSpeedupState posts to
     * it.
     */
    public static final String speedupSaveApi = DLLImplApk.singleton().getProvider().apiStk() + "tool-speedupSave";

    public Speedup() {
        handler = new android.os.Handler(Looper.getMainLooper());
    }

    /**
     * Rejects any ABI whose name contains "x86". getPreferredABI can return null, and in that case
     * requireNonNull throws instead of answering false.
     */
    public boolean isAbiSupported(Context context) {
        String abi = SpeedupNative.getPreferredABI(context);
        return !Objects.requireNonNull(abi).contains("x86");
    }

    /**
     * Needs a config and a non-empty uid, otherwise it returns false. Mode 1 calls the
     * string-based native init and requires libName, methodKey and soName. Other modes parse
     * arm64Value and armv7Value as longs and pass them with engine. Any throwable, such as a
     * NumberFormatException from an empty value, is logged, and the current speedupActive value is
     * returned.
     */
    public boolean initEngine(Context context) {
        SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (speedupActive) return true;
        if (config != null && !TextUtils.isEmpty(DLLImplApk.singleton().getProvider().getUid())) {
            try {
                int engine = config.engine;
                String p1 = config.arm64Value;
                String p2 = config.armv7Value;
                SpeedupConfig.InitType initType = config.initType;
                if (initType.mode == 1) {
                    String libName = initType.libName;
                    String key = initType.methodKey;
                    // If any of these is empty, speedupActive stays false and no error is logged.
                    if (!TextUtils.isEmpty(libName) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(config.soName)) {
                        speedupActive = SpeedupNative.initSpeedEngine(context, initType.type, initType.libName, initType.methodKey);
                    }
                } else {
                    // For libunity.so both per-ABI values must be present, so this returns before
                    // the parse can throw.
                    if (!TextUtils.isEmpty(config.soName) && config.soName.equals("libunity.so") && (TextUtils.isEmpty(p1) || TextUtils.isEmpty(p2))) {
                        return false;
                    }
                    speedupActive = SpeedupNative.initSpeedEngine(context, engine, Long.parseLong(p1), Long.parseLong(p2));
                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
            return speedupActive;
        } else {
            return false;
        }
    }

    /**
     * The failure text fills the stop-failed template with a reason: "field error" when the engine
     * is active (so params were missing), or "not initialized" otherwise. On success,
     * disableSpeedup posts a second runnable to the UI thread.
     */
    public void stopSpeedup(Activity activity, JSONObject params, IOperate.Callback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (params == null || !speedupActive) {
                    callbackFailure(callback, params.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_tip_stop_failed"), DLLRes.getString(speedupActive ? Res.string("thee_ope_speed_tip_field_error") : Res.string("thee_ope_speed_un_init"))));
                } else {
                    disableSpeedup(activity);
                    callbackSuccess(callback, params.optString("onSuccess"),
                            DLLRes.getString(Res.string("thee_ope_speed_stop")));
                }
            }
        });
    }

    /**
     * Does nothing without a config or before init. Any rate other than 1 schedules an
     * accelerator-execute event report 30 seconds later, while a rate of 1 only clears pending
     * messages. In speed-up mode the rate is mapped linearly so that 1 stays 1. Example: with
     * rateScale 10 and rateFactor 2, a rate of 2 gives (20-1)*(2-1)/(10-1)+1, about 3.11. A
     * rateScale of 1 would make that divisor zero.
     */
    public void applySpeed(double rate) {
        SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (config == null) return;
        if (!speedupActive) return;
        handler.removeMessages(0);
        if (rate != 1) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    ImplEventReport.reportAcceleratorExecute();
                }
            }, 30000);
        }
        double rates;
        // A rate of 1 forces rates to 1, so the speed-up formula yields exactly 1 whatever
        // rateFactor is.
        if (rate == 1) {
            rates = 1;
        } else {
            rates = config.rateFactor;
        }
        // map the requested rate onto the rate passed to the engine
        double changeRate;
        if (config.isSpeedUp) {
            changeRate = (rates * config.rateScale - 1) * (rate - 1) / (config.rateScale - 1) + 1;
        } else {
            changeRate = Math.round(rate * config.rateScale) / config.rateScale;
        }
        SpeedupNative.speedChange(changeRate);
    }

    /**
     * Clears open before reporting so the server sees the closed state, then returns the engine to
     * normal speed and refreshes the float view to match.
     */
    public void disableSpeedup(Activity activity) {
        if (!speedupActive) return;
        final SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if(config == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                config.open = false;
                reportSpeedupState();
                applySpeed(1.0);
                if (floatControl != null) floatControl.refreshState();
            }
        });
    }

    /**
     * Unlike disableSpeedup, this leaves config.open unchanged and sends no report; it only hides
     * the float view and resets the engine rate to 1.
     */
    public void resetSpeed(Activity activity) {
        if (GameTool.getInstance().getProvider().getConfigModel() == null) return;
        try {
            if (floatControl != null) floatControl.dismiss();
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    applySpeed(1.0);
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * Applies the rate only while config.open is true. A rate stored while speed-up is off is
     * applied later by enableSpeedup, which reads config.rate.
     */
    public void setSpeedRate(Activity activity, final double rate) {
        SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (config == null) return;
        if (!config.open) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applySpeed(rate);
            }
        });
    }

    /**
     * Stores the rate and direction and records the float ball as the event referrer, then lets
     * enableSpeedup apply config.rate. org.json's optDouble returns NaN when "speedupRate" is
     * absent.
     */
    public void startSpeedUp(Activity activity, JSONObject params, final JSONObject rateParams, final IOperate.Callback callback) {
        final SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (config == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (params == null || !speedupActive || rateParams == null) {
                    callbackFailure(callback, params.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_tip_start_up_failed"), DLLRes.getString(speedupActive ? Res.string("thee_ope_speed_tip_field_error") : Res.string("thee_ope_speed_un_init"))));
                } else {
                    double rate = rateParams.optDouble("speedupRate");
                    config.rate = rate;
                    config.isSpeedUp = rateParams.optBoolean("isSpeedUp");
                    if (config.isSpeedUp) {
                        // speedUpRate and speedDownRate keep the last rate used for each
                        // direction, and both are reported separately.
                        config.speedUpRate = rate;
                    } else {
                        config.speedDownRate = rate;
                    }
                    ImplEventId.EventAttribute.speedupReferrer = DLLRes.getString(Res.string("thee_ope_event_str_float_ball"));
                    enableSpeedup(activity);
                    callbackSuccess(callback, params.optString("onSuccess"),
                            DLLRes.getString(Res.string("thee_ope_speed_start")));
                }
            }
        });
    }

    /**
     * A success callback is sent only when a float view exists; if floatControl is null and the
     * engine is active, no callback is sent at all.
     */
    public void exitMinimalMode(Activity activity, JSONObject params, IOperate.Callback callback) {
        final SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (config == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!speedupActive) {
                    if (params != null) {
                        callbackFailure(callback, params.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_un_init")));
                    }
                } else {
                    try {
                        if (floatControl != null) {
                            floatControl.dismiss();
                            config.minimal = false;
                            reportSpeedupState();
                            if (params != null) {
                                callbackSuccess(callback, params.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_exit_minimal_mode")));
                            }
                        }
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                        callbackFailure(callback, params.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_exit_minimal_mode_fail"), e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Does not check speedupActive itself, because setSpeedRate and applySpeed gate the engine
     * change. The state is reported before the new rate is applied.
     */
    public void updateSpeedRate(Activity activity, JSONObject params, final JSONObject rateParams, IOperate.Callback callback) {
        ImplEventId.EventAttribute.speedupReferrer = DLLRes.getString(Res.string("thee_ope_event_str_float_ball"));
        final SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (config == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (params == null || rateParams == null) {
                    callbackFailure(callback, params.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_tip_change_rate_failed"), DLLRes.getString(Res.string("thee_ope_speed_tip_field_error"))));
                } else {
                    double rate = rateParams.optDouble("speedupRate");
                    config.rate = rate;
                    config.isSpeedUp = rateParams.optBoolean("isSpeedUp");
                    if (config.isSpeedUp) {
                        config.speedUpRate = rate;
                    } else {
                        config.speedDownRate = rate;
                    }
                    reportSpeedupState();
                    setSpeedRate(activity, config.rate);
                    callbackSuccess(callback, params.optString("onSuccess"),
                            DLLRes.getString(Res.string("thee_ope_speed_tip_change_rate_success")));
                }
            }
        });
    }

    /**
     * Builds {"methodName": method, "args": [true, 0, msg]}. Exceptions, including those thrown by
     * the callback, are logged and swallowed.
     */
    public void callbackSuccess(IOperate.Callback callback, String method, String msg) {
        try {
            JSONObject res = new JSONObject();
            res.put("methodName", method);
            JSONArray arg = new JSONArray();
            arg.put(true);
            arg.put(0);
            arg.put(msg);
            res.put("args", arg);
            callback.onResult(res);
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    /**
     * Requires a non-empty uid; reuses a single float view across calls.
     */
    public void enterMinimalMode(Activity activity, JSONObject params, IOperate.Callback callback) {
        if (TextUtils.isEmpty(DLLImplApk.singleton().getProvider().getUid())) return;
        final SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (config == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!speedupActive) {
                    if (params != null) {
                        callbackFailure(callback, params.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_un_init")));
                    }
                } else {
                    try {
                        if (floatControl == null) {
                            floatControl = new FloatControlView();
                        }
                        floatControl.show(activity);
                        // The minimal flag is set only after show returns, so a failing show
                        // leaves it false and reports failure.
                        config.minimal = true;
                        reportSpeedupState();
                        if (params != null) {
                            callbackSuccess(callback, params.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode")));
                        }
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                        if (params != null) {
                            callbackFailure(callback, params.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
                        }
                    }
                }
            }
        });
    }

    /**
     * Same shape as callbackSuccess, with args [false, 1, msg].
     */
    public void callbackFailure(IOperate.Callback callback, String method, String msg) {
        try {
            JSONObject res = new JSONObject();
            res.put("methodName", method);
            JSONArray arg = new JSONArray();
            arg.put(false);
            arg.put(1);
            arg.put(msg);
            res.put("args", arg);
            callback.onResult(res);
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    /**
     * Applies config.rate before marking the config open and reporting it, then refreshes the
     * float view if one exists.
     */
    public void enableSpeedup(Activity activity) {
        if (!speedupActive) return;
        final SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (config == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applySpeed(config.rate);
                config.open = true;
                reportSpeedupState();
                if (floatControl != null) {
                    floatControl.refreshState();
                }
            }
        });
    }

    /**
     * Sends the device body plus the rate fields and the three flags; each boolean is encoded as
     * "1" or "0".
     */
    public void reportSpeedupState() {
        SpeedupConfig config = GameTool.getInstance().getProvider().getConfigModel().speedupConfig;
        if (config == null) return;
        Map<String, String> params = ImplOpeProvider.getInstance().getDeviceModel().devBodyWithExtras();
        params.put("rate", String.valueOf(config.rate));
        params.put("speed_up_rate", String.valueOf(config.speedUpRate));
        params.put("speed_down_rate", String.valueOf(config.speedDownRate));
        params.put("open", config.open ? "1" : "0");
        params.put("minimal", config.minimal ? "1" : "0");
        params.put("is_speed_up", config.isSpeedUp ? "1" : "0");
        Request.post()
                .api(speedupSaveApi)
                .body(params)
                .commit();
    }
}
