/*
 * Fills and wires the app-login part of the login dialog, given the dialog and the parsed
 * LoginDialogEntity. bindAppViews writes the texts and logo, and the bind and setup methods attach
 * click handlers to the auth, help, agreement and other-login views. Before each report call the
 * handlers write the static EventId.EventAttribute fields, because reportLoginDialogClick takes no
 * arguments and those fields must be set first. The app agreement box is mirrored into the
 * bottom-layout agreement box, so the two stay equal whichever layout the user accepted in.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivaria.operate.account.app.AppLoginFragment;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.action.VendingAppDownload;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.util.ArrayList;

/**
 * app登录弹框
 */
class AppLayoutInflater {
    
    /**
     * 处理登录方式是app登录时的UI显示
     *
     * @param dialog  主登录弹框对象
     * @param bundle  登录弹框数据
     * @param methods 快捷登录方式数据
     */
    public static void bindAppViews(final LoginDialog dialog, LoginDialogEntity bundle, final ArrayList<String> methods) {
        
        // The owner activity is read once here and captured by the agreement-label click handler.
        final Activity activity = dialog.getOwnerActivity();
        
        TextView mTvTypeApp = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_app_tv_type_app"));
        NetworkImageView mNivLogo = (NetworkImageView) dialog.findViewById(Res.id("thee_ope_account_id_app_niv_logo"));
        AlignTextView mAtvAgreement = (AlignTextView) dialog.findViewById(Res.id("thee_ope_account_id_app_atv_agreement"));
        TextView mTvAuth = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_app_tv_auth"));
        TextView mTvOterLogin = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_app_tv_start_collection"));
        TextView mTvHelp = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_app_tv_help"));
        
        // Assumes the bundle carries an app-login entry, since every text below comes from it;
        // getTitle is inherited from LoginTypeEntity.
        APPLoginEntity app = bundle.getAppLogin();

        mTvTypeApp.setText(app.getTitle());
        // The same drawable resource is given as both the default and the error image for the
        // logo.
        NetworkImageLoader.newInstance(3).url(app.getLogo())
                .extraHeaders("referer", "https://sdk.vendor.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(mNivLogo);
        mAtvAgreement.setAlignText(app.getTips(),
                Res.color("thee_ope_color_bind_skip"), 3, 12);

        // A tapped label in the tips text passes its data, together with the owner activity, to
        // ALabelSupport for handling.
        mAtvAgreement.setOnALabelClick(r -> ALabelSupport.handleLabelClick(activity, r.data()));

        mTvAuth.setText(app.getButtonName());
        mTvOterLogin.setText(app.getOtherButtonName());
        mTvHelp.setText(app.getHelp());
        
        // 没有其他快捷登录方式时隐藏其他登录按钮
        dialog.findViewById(Res.id("thee_ope_account_id_app_ll_start_collection"))
                .setVisibility(!methods.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * 调起app登录界面，简单处理
     *
     * @param activity 宿主activity
     */
    public static void launchAppLogin(Activity activity) {
        // Only forwards to startAppLogin; both the auth button and the protocol-dialog callback go
        // through here.
        startAppLogin(activity);
    }
    
    /**
     * 开始app登录
     *
     * @param activity 宿主activity
     */
    public static void startAppLogin(Activity activity) {
        // With the vendor app present, the app login runs in OperateActivity hosting
        // AppLoginFragment under a translucent theme; otherwise a download dialog is offered
        // instead.
        if (PlatformHelper.hasVendorApp(true)) {
            AbsActivity.Launcher(activity, OperateActivity.class).fragment(AppLoginFragment.class)
                    .theme(Res.style("thee.Operate.Theme.Activity.Translucent")).start();
        } else {
            // 未安装运营商
            EventId.EventAttribute.downloadReferrer = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_referrer_login_dialog"));
            // The referrer attribute is assigned just above, before this dialog is created, so it
            // is already set whenever the dialog code runs.
            new VendingAppDownload().showDownloadDialog(activity, false);
        }
    }
    
    /**
     * 设置帮助按钮事件
     *
     * @param dialog 主登录弹框对象
     */
    public static void setupHelpButton(final LoginDialog dialog) {
        ((TextView) dialog.findViewById(Res.id("thee_ope_account_id_app_tv_help")))
                .setOnClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        // Customer service opens first; the click report then follows with the
                        // help action and the app-login method.
                        CustomerProvider.getInstance().openCustomerService(dialog.getOwnerActivity(), true);
                        EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_help_button"));
                        EventId.EventAttribute.loginMethod = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                        EventReport.reportLoginDialogClick();
                    }
                });
    }
    
    /**
     * 绑定协议复选框联动
     *
     * @param dialog 主登录弹框对象
     */
    public static void bindAgreementCheckbox(LoginDialog dialog) {
        // The app-layout box and the bottom-layout box are both looked up from the same dialog.
        final CheckBox appAgreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox agreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        
        appAgreement.setOnClickListener(v -> {
            // Copies the new state into the bottom box, while
            // BottomLayoutHelper.bindHelpAndAgreement copies the other way. setChecked does not
            // fire the other box's click listener, so the two never loop.
            agreement.setChecked(appAgreement.isChecked());
            EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_check"));
            EventId.EventAttribute.loginMethod = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
            // The attributes are set on every click, but the report is sent only when the box ends
            // up checked, so unchecking is not reported.
            if (appAgreement.isChecked()) {
                EventReport.reportLoginDialogClick();
            }
        });
    }
    
    /**
     * 绑定授权按钮事件
     *
     * @param dialog 主登录弹框对象
     * @param entity 登录弹框数据
     */
    public static void bindAuthButton(final LoginDialog dialog, final LoginDialogEntity entity) {
        final Activity activity = dialog.getOwnerActivity();
        
        TextView auth = (TextView) dialog.findViewById(Res.id("thee_ope_account_id_app_tv_auth"));
        final CheckBox appAgreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_app_cb_agreement"));
        final CheckBox agreement = (CheckBox) dialog.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        
        // The click is reported before the agreement is checked, so a tap that only opens the
        // protocol dialog is still counted.
        auth.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
                EventId.EventAttribute.loginMethod = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                EventReport.reportLoginDialogClick();
                // Only the app-layout box gates this path.
                if (appAgreement.isChecked()) {
                    launchAppLogin(activity);
                } else {
                    // The protocol dialog is tagged "quick". Its callback ignores the result
                    // argument, ticks both boxes so the next tap skips the dialog, and then
                    // launches the app login.
                    new CheckProtocolDialog(activity, entity.getProtocol(), "quick", result -> {
                        appAgreement.setChecked(true);
                        agreement.setChecked(true);
                        launchAppLogin(activity);
                    }).show();
                }
            }
        });
    }
    
    /**
     * 绑定其他登录按钮
     *
     * @param dialog 主登录弹框对象
     * @param other  其他登录方式事件监听
     */
    public static void bindOtherLoginButton(final LoginDialog dialog, final AlListener<Void> other) {
        // This is the same row whose visibility bindAppViews sets from the methods list.
        dialog.findViewById(Res.id("thee_ope_account_id_app_ll_start_collection"))
                .setOnClickListener(v -> {
                    EventId.EventAttribute.clickAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_other_login_action"));
                    EventId.EventAttribute.loginMethod = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                    EventReport.reportLoginDialogClick();
                    // The caller's listener decides what the other-login choice leads to; it is
                    // always given AlResult.OK.
                    other.onFinished(AlResult.OK);
                });
    }
}
