/*
 * Requests external storage read and write permissions when created. When the result for its
 * request code arrives, it removes itself and calls the static callback: OK when both are granted,
 * otherwise a failure with code 1 and a localized message. setCallback must be called before the
 * result arrives, since the callback is used without a null check.
 */
package com.mivaria.operate.account.silent;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsFragment;

public class PermissionFragment extends AbsFragment {
    public final int requestCode = 101;
    /**
     * Being static, one callback is shared by every instance, and the last setCallback call wins.
     */
    public static AlListener<Void> callback;

    public static void setCallback(final AlListener<Void> callback) {
        PermissionFragment.callback = callback;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        if (code == requestCode) {
            // The fragment is removed before the callback runs.
            removeSelf();
            // Results follow the requested array order, read then write, and both must be granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                callback.onFinished(AlResult.OK);
            } else {
                //提示用户去授权
                callback.onFinished(new AlResult<>(1, false,
                        Res.getString(Res.string("thee_ope_account_storage_permission"))));
            }
        }
    }
}
