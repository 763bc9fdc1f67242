// Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.sdk): plain, not a sign-in service.
package cn.com.chinatelecom.account.sdk;

import android.view.View;

/** Given to the app's click listener on the authorization page. */
public interface AuthHandler {
    View findViewById(int id);

    /** Goes on with the login the click interrupted. */
    void continueExecution();
}
