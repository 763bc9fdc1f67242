/*
 * Cancelable dialog over the game activity that describes the multi-app helper. Its cancel button
 * only dismisses it, while confirm calls installMultiApp with this dialog's source-path string and
 * then dismisses. configure turns off dismissal on an outside touch.
 */
package com.mivaria.operate.impl.message.multiapp;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.ImplVendingAppAction;
import com.mivaria.operate.support.Res;

/**
 * 多开助手的详细描述弹窗
 */
class MultiAppDescDialog extends AbsDialog {

    public MultiAppDescDialog() {
        super(DLLImplApk.singleton().getProvider().gameActivity(),
                new AbsDialog.Builder()
                        .layout(Res.layout("thee_ope_impl_window_multi_app_desc_layout"))
                        .cancelable(true)
                        .width(Res.dimen("thee_ope_impl_dialog_width_multi_app_desc_width")));
    }

    @Override
    public void bindListeners() {
        this.findViewById(Res.id("thee_ope_impl_multi_app_desc_tv_cancel"))
                .setOnClickListener(v -> this.dismiss());
        this.findViewById(Res.id("thee_ope_impl_multi_app_desc_tv_confirm"))
                .setOnClickListener(v -> {
                    // The path string comes from a resource of its own, distinct from the one the
                    // guide window passes, so the two entry points reach installMultiApp with
                    // different values.
                    ImplVendingAppAction.installMultiApp(DLLRes.getString(Res.string("thee_ope_impl_vending_app_multi_app_desc_from_path")));
                    this.dismiss();
                });
    }

    @Override
    public void configure() {
        this.setCanceledOnTouchOutside(false);
    }
}
