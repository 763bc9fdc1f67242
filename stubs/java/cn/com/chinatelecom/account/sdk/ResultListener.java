// Stand-in for the China Telecom one-key login SDK (cn.com.chinatelecom.account.sdk): plain, not a sign-in service.
package cn.com.chinatelecom.account.sdk;

/** The carrier's JSON answer. */
public interface ResultListener {
    void onResult(String json);
}
