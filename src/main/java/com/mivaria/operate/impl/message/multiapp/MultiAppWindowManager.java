/*
 * Creates and tracks the two multi-app windows for one message. showGuide reports an exposure
 * event, inflates the guide layout and shows it over the game activity's decor view, with its
 * description link wired to showDesc. dismissAll closes each window only when it exists and is
 * still showing, so calling it before showGuide does nothing.
 */
package com.mivaria.operate.impl.message.multiapp;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;

/**
 * 多开助手引导弹窗管理类，当前含有2个弹窗
 */
class MultiAppWindowManager {

    public MultiAppGuidePopUpWindow guideWindow;
    /**
     * Replaced on every showDesc call, so dismissAll reaches only the most recent dialog.
     */
    public MultiAppDescDialog descDialog;

    public void showGuide(AlListener<Void> listener) {
        ImplEventReport.reportMultiRecommendExposure();
        Activity activity = ImplOpeProvider.getInstance().getGameActivity();
        View content = DLLRes.inflate(activity, Res.layout("thee_ope_impl_window_multi_app_guide_layout"));
        this.guideWindow = new MultiAppGuidePopUpWindow(content, v -> showDesc(), listener);
        this.guideWindow.showAt(activity.getWindow().getDecorView());
    }

    public void showDesc() {
        this.descDialog = new MultiAppDescDialog();
        this.descDialog.show();
    }

    public void dismissAll() {
        if (this.guideWindow != null && this.guideWindow.isShowing()) {
            this.guideWindow.dismiss();
        }
        if (this.descDialog != null && this.descDialog.isShowing()) {
            this.descDialog.dismiss();
        }
    }
}
