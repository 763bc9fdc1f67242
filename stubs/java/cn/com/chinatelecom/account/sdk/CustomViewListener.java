// Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.sdk): plain, not a sign-in service.
package cn.com.chinatelecom.account.sdk;

import android.view.View;

public interface CustomViewListener {
    void onClick(View view, AuthHandler handler);
}
