/*
 * Switches an already shown popup to its download-completed view. It hides the download web view,
 * reports exposure and starts a five-second countdown that writes the remaining seconds into the
 * close text and dismisses the popup at zero. Tapping the countdown text stops the timer,
 * dismisses at once and reports a close click. Countdown produces its ticks by reposting one
 * runnable on a Handler every second.
 */
package com.mivaria.operate.impl.message.review;

import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.GradientTextView;

/**
 * Completion of the stepping stone download
 *
 */
class H5DownloadCompletedContainer {

    public H5DownloadCompletedContainer() {
    }

    public static void show(final View contentView, final View downloadPopupWV, final PopupWindow pw) {
        final String key = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download_completed"));
        ImplEventReport.reportFloatingLayerExposure(key, null, null);
        contentView.findViewById(Res.id("thee_ope_impl_h5_download_completed_container")).setVisibility(View.VISIBLE);
        downloadPopupWV.setVisibility(View.GONE);
        GradientTextView gtv = contentView.findViewById(Res.id("thee_ope_impl_h5_download_completed_gtv_app"));
        TextView tv = contentView.findViewById(Res.id("thee_ope_impl_h5_download_completed_tv_countdown"));
        gtv.setText(Res.string("thee_ope_impl_h5_download_completed_app"));
        // The countdown is kept so the tap handler can stop it; otherwise its pending ticks would
        // keep running and dismiss again after the popup is already closed.
        final Countdown cd = startCountdown(tv, pw);
        tv.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                cd.stop();
                pw.dismiss();

                String value = DLLRes.getString(Res.string("thee_ope_impl_event_close"));
                ImplEventReport.reportFloatingLayerClick(key, value, null, null);
            }
        });
    }

    /**
     * Creates the countdown and starts it at once; the first tick runs on the handler's next turn
     * rather than inside this call.
     */
    public static Countdown startCountdown(final TextView textView, final PopupWindow pw) {
        OnCountdownListener l = new OnCountdownListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onTick(int leftSeconds) {
                String text = DLLRes.getString(Res.string("thee_ope_impl_h5_download_completed_close"), new Object[]{leftSeconds});
                textView.setText(text);
            }

            @Override
            public void onFinished() {
                pw.dismiss();
            }
        };
        Countdown cd = new Countdown(l);
        cd.start();
        return cd;
    }

    public static class Countdown {
        /**
         * The no-argument Handler binds to the looper of the thread that builds the Countdown, so
         * that thread must have one, such as the main thread.
         */
        public final Handler handler = new Handler();
        public int secondsLeft = 5;
        public final OnCountdownListener listener;
        public Runnable task;

        public Countdown(OnCountdownListener listener) {
            this.listener = listener;
        }

        public void start() {
            // Clears any earlier run first, so a second start restarts from five instead of
            // running two chains of ticks.
            this.stop();
            secondsLeft = 5;
            if (listener != null) {
                listener.onStart();
            }
            task = new Runnable() {
                @Override
                public void run() {
                    // The ticks show 5, 4, 3, 2 and 1 one second apart. The sixth run sees 0,
                    // calls onFinished about five seconds after start and posts nothing more.
                    if (secondsLeft > 0) {
                        if (listener != null) {
                            listener.onTick(secondsLeft);
                        }
                        secondsLeft--;
                        handler.postDelayed(this, 1000);
                    } else {
                        if (listener != null) {
                            listener.onFinished();
                        }
                    }
                }
            };
            handler.post(task);
        }

        public void stop() {
            // Removes only pending posts of the current task. A tick that is already running is
            // not interrupted, and secondsLeft keeps its value.
            if (task != null) {
                handler.removeCallbacks(task);
            }
        }
    }

    public interface OnCountdownListener {
        void onStart();

        void onTick(int leftSeconds);

        void onFinished();
    }
}
