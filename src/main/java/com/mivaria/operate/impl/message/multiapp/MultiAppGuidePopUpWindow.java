/*
 * Non-focusable popup near the top-left of the game screen that invites the player to install the
 * multi-app helper. showAt binds the views and places the window. Each of its three exits (the
 * close icon, the confirm button and the clickable span in the content text) reports a click
 * event, dismisses the window and calls listener.onFinished, which ends the owning message. The
 * span exit also calls descClickListener before the listener, which opens the description dialog.
 */
package com.mivaria.operate.impl.message.multiapp;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.vending.action.ImplVendingAppAction;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * 多开助手引导弹窗
 */
class MultiAppGuidePopUpWindow extends PopupWindow {

    public final View contentView;
    // 复写desc提示文案点击后的相应方法
    public final View.OnClickListener descClickListener;
    /**
     * Called on every exit; the owner uses it to finish the message.
     */
    public final AlListener<Void> listener;

    /**
     * false is passed as the focusable flag to PopupWindow, so the window does not take key focus
     * from the game.
     */
    public MultiAppGuidePopUpWindow(View contentView, View.OnClickListener descClickListener, AlListener<Void> listener) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        this.descClickListener = descClickListener;
        this.contentView = contentView;
        this.listener = listener;
    }

    /**
     * Offsets run from the anchor window's top-left: 16dp across, and 150dp down in portrait or
     * 40dp in landscape.
     */
    public void showAt(View anchor) {
        boolean isPortrait = DLLImplApk.singleton().getProvider().isPortrait();
        this.bindViews();
        this.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
                DLLRes.dip2px(16),
                DLLRes.dip2px(isPortrait ? 150 : 40)); // 横屏时停靠在游戏左上角
        // 设置点击空白处不消失
        this.setOutsideTouchable(false);
        // 设置点击空白处时焦点保留
        this.setFocusable(false);
    }

    /**
     * Called by showAt just before showAtLocation. If the layout lacks any of the three ids,
     * findViewById returns null and setting its listener throws.
     */
    public final void bindViews() {
        ImageView ivClose = this.contentView.findViewById(Res.id("thee_ope_impl_multi_app_guide_iv_close"));
        TextView tvConfirm = this.contentView.findViewById(Res.id("thee_ope_impl_multi_app_guide_tv_confirm"));
        TextView tvContent = this.contentView.findViewById(Res.id("thee_ope_impl_multi_app_guide_tv_content"));
        ivClose.setOnClickListener(v -> {
            ImplEventReport.reportMultiRecommendClick(DLLRes.getString(Res.string("thee_ope_impl_event_close")));
            this.dismiss();
            this.listener.onFinished(AlResult.OK);
        });
        tvConfirm.setOnClickListener(v -> {
            ImplEventReport.reportMultiRecommendClick(DLLRes.getString(Res.string("thee_ope_impl_multi_app_guide_window_button_shuangkai")));
            ImplVendingAppAction.installMultiApp(DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_app_guide_from_path")));
            this.dismiss();
            this.listener.onFinished(AlResult.OK);
        });
        SpannableString spannable = new SpannableString(DLLRes.getString(Res.string("thee_ope_impl_multi_app_guide_window_content")));
        // 23开始到31结束为可点击的描述，该位置取决于
        // thee_ope_impl_multi_app_guide_window_content string的内容
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ImplEventReport.reportMultiRecommendClick(DLLRes.getString(Res.string("thee_ope_impl_multi_app_guide_shuangkai_desc")));
                // Like close and confirm, this path finishes the message, after handing over to the
                // description dialog.
                dismiss();
                descClickListener.onClick(widget);
                listener.onFinished(AlResult.OK);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // 无下划线
                ds.setColor(Color.parseColor("#3194ff")); // 重新设置颜色
                ds.bgColor = 0; // 无背景色
            }
        };
        // Start 23 is inclusive and end 31 exclusive, so the link covers 8 characters; a content
        // string shorter than 31 characters makes setSpan throw.
        spannable.setSpan(clickSpan, 23, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 通过setMovementMethod为整个TextView控件添加说明指向
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        // 设置内容
        tvContent.setText(spannable);
        // 设置点击高亮为透明
        tvContent.setHighlightColor(Color.TRANSPARENT);
    }
}
