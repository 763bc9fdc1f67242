package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.mivaria.operate.dll.DLLImplApk;

/**
 * <p>
 * Dialog of the implementation: the host dialog, with the implementation apk's theme and its
 * layout inflated with the implementation's resources; subclasses fill it in their hooks
 * (configure, configureWindow, initDialog, initData, then the host's initViews / initView, then
 * bindListeners, onDialogReady)
 */
public abstract class AbsDialog
    extends com.mivaria.operate.support.app.AbsDialog
{
    public AbsDialog(Context context, Builder builder) {
        // A builder without a theme gets the implementation apk's dialog theme. An explicit theme
        // is kept.
        super(context, builder.theme != 0 ? builder : builder.theme(DLLImplApk.singleton().getDialogTheme()));
        // setupLayout needs the owner activity for the inflater. Without an activity, the host's
        // layout path is used.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    public void setupLayout() {
        Activity owner = getOwnerActivity();
        // The layout is inflated with the implementation's resources only when there is both a
        // layout id and an owner.
        if (builder.layout != 0 && owner != null) {
            View content = DLLImplApk.singleton().getLayoutInflator(owner).inflate(builder.layout, null);
            setContentView(content);
            initLayout();
        } else {
            super.setupLayout();
        }
    }

    @Override
    public void onInit() {
        // The hooks run after the host's onInit, in this fixed order.
        super.onInit();
        configure();
        configureWindow();
        initDialog();
        initData();
    }

    @Override
    public void bindData() {
        bindListeners();
        onDialogReady();
    }

    public void configure() { }

    public void configureWindow() { }

    public void initDialog() { }

    public void initData() { }

    public void bindListeners() { }

    public void onDialogReady() { }
}
