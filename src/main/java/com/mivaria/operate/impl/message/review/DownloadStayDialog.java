/*
 * Dialog inflated from a fixed layout over the game activity; it binds no views or listeners and
 * touching outside does not close it.
 */
package com.mivaria.operate.impl.message.review;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.Res;

class DownloadStayDialog extends AbsDialog {
    public DownloadStayDialog() {
        super(DLLImplApk.singleton().getProvider().gameActivity(), new AbsDialog.Builder().layout(Res.layout("thee_ope_impl_vending_download_stay_dialog")));
    }

    @Override
    public void initViews() {
    }

    @Override
    public void configureWindow() {
        setCanceledOnTouchOutside(false);
    }
}
