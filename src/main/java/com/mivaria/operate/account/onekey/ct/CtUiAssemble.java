/*
 * Turns a LoginUiModel into the two SDK configs that openAuthPage passes to openAuthActivity.
 * buildPageConfig maps layouts, view IDs and transitions; buildViewConfig inflates the auth layout
 * once to inspect its logo and other-login-way views, then adds the logo, privacy text and click
 * handling. A login-button click goes ahead only with the privacy checkbox ticked, or else through
 * a dialog whose action ticks it and resumes the SDK flow. Clicks on up to three extend views are
 * forwarded to their own listeners, and the MNC value is looked up lazily and cached.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.account.onekey.main.PrivacyStringBuilder;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置天翼登录的UI
 */
class CtUiAssemble {

	public final LayoutInflater layoutInflater;
	/**
	 * Set only by buildViewConfig and never reset to false; stays false if the view is missing or
	 * not visible.
	 */
	public boolean hasOtherLoginWay;     // 是否显示其他登录方式入口
	public MNC mnc;

	public CtUiAssemble(LayoutInflater layoutInflater) {
		this.layoutInflater = layoutInflater;
	}

	public AuthViewConfig buildViewConfig(LoginUiModel model) {
		// Inflated with no parent only to read view state; the SDK builds the real page from the
		// same layout ID given in buildPageConfig.
		ViewGroup pageView = (ViewGroup) layoutInflater.inflate(model.getAuthLayoutId(), null);
		AuthViewConfig.Builder builder = new AuthViewConfig.Builder();
		setupLogo(builder, model, pageView);
		setupPrivacyText(builder, model);
		setupClickListeners(builder, model);
		// 记录“切换其他登录方式”是否可见
		View otherLoginWay = pageView.findViewById(Res.id("ct_account_other_login_way"));
		if (null != otherLoginWay && otherLoginWay.getVisibility() == View.VISIBLE) {
			hasOtherLoginWay = true;
		}
		return builder.build();
	}

	/**
	 * 天翼登录配置
	 */
	public AuthPageConfig buildPageConfig(LoginUiModel model) {
		// The view IDs are passed positionally, so their order must match each SDK setter's
		// parameters.
		AuthPageConfig.Builder pageConfig = new AuthPageConfig.Builder()
				.setAuthActivityLayoutId(model.getAuthLayoutId())
				.setAuthActivityViewIds(Res.id("ct_account_nav_return"),
						Res.id("ct_account_insensitive_phone"),
						Res.id("ct_account_brand_view"),
						Res.id("ct_account_login_btn"),
						Res.id("ct_account_login_loading"),
						Res.id("ct_account_login_text"),
						Res.id("ct_account_other_login_way"),
						Res.id("ct_auth_privacy_checkbox"),
						Res.id("ct_auth_privacy_text"))
				.setPrivacyDialogLayoutId(model.getPrivacyDialogLayoutId())
				.setPrivacyDialogViewIds(Res.id("ct_account_dialog_privacy"),
						Res.id("ct_account_dialog_cancel"),
						Res.id("ct_account_dialog_confirm"))
				.setWebviewActivityLayoutId(model.getWebviewLayoutId())
				.setWebviewActivityViewIds(Res.id("ct_account_webview_return"),
						Res.id("ct_account_progressbar_gradient"),
						Res.id("ct_account_webview"));
		// 天翼授权页动画
		pageConfig.setStartActivityTransition(model.getStartEnterAnim(), model.getStartExitAnim())
				.setFinishActivityTransition(model.getFinishEnterAnim(), model.getFinishExitAnim());
		return pageConfig.build();
	}

	/**
	 * 设置协议文案以及协议页面的视图
	 */
	public final void setupPrivacyText(AuthViewConfig.Builder builder, LoginUiModel model) {
		// 设置用户协议完整文案
		SpannableStringBuilder spannable = new PrivacyStringBuilder() {
			@Override
			public Activity getActivity(View view) {
				if (view.getContext() instanceof Activity) {
					return (Activity) view.getContext();
				}
				// Returns null when the privacy text's context is not an Activity.
				return null;
			}

			@Override
			public void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy) {
				// Privacy links open the SDK's own webview activity with the link's URL and name.
				openPrivacyWebview(activity, privacy);
			}
		}.createSpannableText(model);
		// 设置用户协议文案
		builder.setPrivacyTextView(Res.id("ct_auth_privacy_text"), spannable);
		// 配置隐私协议h5页面ViewId
		builder.setPrivacyWebviewActivity(Res.id("ct_account_webview_nav_layout"), Res.id("ct_account_webview_title"));
	}

	/**
	 * 设置Logo
	 */
	public final void setupLogo(AuthViewConfig.Builder builder, LoginUiModel model, ViewGroup pageView) {
		ImageView logoView = (ImageView) pageView.findViewById(Res.id("ct_account_app_logo"));
		ViewGroup.LayoutParams params = logoView.getLayoutParams();
		// A non-zero model logo wins; otherwise the default logo is set only when the layout gave
		// the ImageView no drawable, so a logo set in XML is kept.
		if (model.getAppLogo() != 0) {
			// Width and height come from the inflated view's layout params.
			builder.setLogoView(Res.id("ct_account_app_logo"), model.getAppLogo(), params.width, params.height, false, 0);
		} else if (logoView.getDrawable() == null) {
			builder.setLogoView(Res.id("ct_account_app_logo"), getMnc().defaultAppLogo(), params.width, params.height, false, 0);
		}
	}

	public final MNC getMnc() {
		if (mnc == null) {
			mnc = MNC.current();
		}
		return mnc;
	}

	/**
	 * 打开天翼自带的隐私协议页
	 */
	public final void openPrivacyWebview(Activity activity, PrivacySpannableHolder.Privacy privacy) {
		Intent privacyWebviewIntent = new Intent(activity, PrivacyWebviewActivity.class);
		privacyWebviewIntent.putExtra("privacyProtocolUrl", privacy.getUrl());
		privacyWebviewIntent.putExtra("privacyProtocolTitle", privacy.getName());
		activity.startActivity(privacyWebviewIntent);
	}

	/**
	 * 设置控件点击监听
	 */
	public final void setupClickListeners(AuthViewConfig.Builder builder, LoginUiModel model) {
		// ID级联
		LoginUiModel.ExtendViewHolder[] extendViews = model.getExtendViews();
		List<Integer> viewIds = new ArrayList<>();
		// The login button always comes first; only the first three extend views are added and
		// null entries are skipped, so five holders give at most four IDs.
		viewIds.add(Res.id("ct_account_login_btn"));
		if (null != extendViews) {
			for (int i = 0; i < 3 && i < extendViews.length; i++) {
				LoginUiModel.ExtendViewHolder viewHolder = extendViews[i];
				if (viewHolder == null) continue;
				viewIds.add(viewHolder.id);
			}
		}
		builder.setViewClickListener(viewIds, (view, handler) -> {
			int viewId = view.getId();
			if (viewId == Res.id("ct_account_login_btn")) {  // 点击一键登录
				CheckBox protocolCheckbox = (CheckBox) handler.findViewById(Res.id("ct_auth_privacy_checkbox"));
				if (protocolCheckbox.isChecked()) {
					// With the box ticked, continueExecution lets the SDK proceed with its login.
					handler.continueExecution();
				} else {
					// 消费至栈顶对应的Activity
					Activity activity = (Activity) view.getContext();
					// An invalid activity gets no dialog, so the click is dropped and the login
					// does not proceed.
					if (AlChecker.isActivityValid(activity)) {
						new SingleActionDialog.Builder(model)
								.setUnCheckAgreement()
								.setDialogActionRes("OK").setOnActionListener((view1, dialog) -> {
									// The box is ticked before continuing so the SDK sees
									// agreement.
									protocolCheckbox.setChecked(true);
									handler.continueExecution();  // 重新一件登录
									dialog.dismiss();
								})
								.build(activity)
								.show();
					}
				}
			} else if (null != extendViews) {  // 开发者级别拦截
				// Scans every holder, but only registered IDs can reach here; the first match
				// handles the click.
				for (LoginUiModel.ExtendViewHolder viewHolder : extendViews) {
					if (viewHolder != null && viewId == viewHolder.id) {
						viewHolder.listener.onClick(view);
						break;
					}
				}
			}
		});
	}

}
