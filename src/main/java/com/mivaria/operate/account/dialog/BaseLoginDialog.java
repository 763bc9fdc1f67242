/*
 * Base for the login dialogs: it closes itself on a process-wide broadcast and hides the soft
 * keyboard when the user taps away from a focused text field. show registers a receiver for
 * closeAction before showing, and dismiss unregisters it before closing. sendCloseBroadcast lets
 * any code close every such dialog that is showing. The touch helpers compare the raw screen
 * position of a touch with each view's on-screen bounds.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.compat.ReceiverCompat;

public abstract class BaseLoginDialog extends ActionDialog {
    
    public BroadcastReceiver receiver;
    /**
     * Computed once at class load from the game id and this process id, so TheeOperate options
     * must be ready by then. With game id 100 and pid 4321 it reads "close.login.dialog1004321",
     * so broadcasts built the same way by other games or processes do not match.
     */
    public static final String closeAction = "close.login.dialog"
            + TheeOperate.getOptions().getGameId() + android.os.Process.myPid();
    
    public BaseLoginDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }
    
    public static void sendCloseBroadcast(Activity activity) {
        ReceiverCompat.notifyReceiver(activity, new Intent(closeAction));
    }
    
    @Override
    public void dismiss() {
        // The receiver is released and cleared before the window closes, so a close broadcast can
        // no longer reach this dialog.
        ReceiverCompat.unregisterReceiver(receiver);
        receiver = null;
        super.dismiss();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down event is checked, and only while an EditText has focus and the touch lands
        // outside it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (currentFocus instanceof EditText && !isTouchInside(ev, currentFocus)) {
                // 确保点击区域范围内没有可编辑的区域，才去设置键盘隐藏
                // 如果点击在可交互或其他文本区域，不需要去设置键盘隐藏
                if (!isTouchInsideViews(ev,
                        // back
                        Res.id("thee_ope_account_iv_back"),
                        // 跳转按钮
                        Res.id("thee_ope_account_id_tv_first"),
                        Res.id("thee_ope_account_id_tv_second"),
                        Res.id("thee_ope_account_id_tv_third"),
                        // 手机密码登录
                        Res.id("thee_ope_account_mobile_id_edt_phone"),
                        Res.id("thee_ope_account_mobile_id_edt_code"),
                        Res.id("thee_ope_account_psw_id_edt_phone"),
                        Res.id("thee_ope_account_psw_id_edt_code"),
                        // 登录操作
                        Res.id("thee_ope_account_id_ll_agreement"),
                        Res.id("thee_ope_account_id_tv_commit"),
                        Res.id("thee_ope_account_id_tv_app"),
                        Res.id("thee_ope_account_id_tv_help"),
                        // 找回密码
                        Res.id("thee_ope_account_psw_id_tv_psw_retrieve"),
                        Res.id("thee_ope_account_et_phone"),
                        Res.id("thee_ope_account_rl_verify_code"),
                        Res.id("thee_ope_account_btn_next"),
                        Res.id("thee_ope_account_tv_help_feedback"),
                        Res.id("thee_ope_account_et_new_pwd"),
                        Res.id("thee_ope_account_rl_confirm_pwd"),
                        Res.id("thee_ope_account_btn_submit"),
                        // 设备验证
                        Res.id("thee_ope_account_device_verify_id_iv_close"),
                        Res.id("thee_ope_account_device_verify_id_tv_title"),
                        Res.id("thee_ope_account_device_verify_id_tv_des"),
                        Res.id("thee_ope_account_device_verify_id_edt_code"),
                        Res.id("thee_ope_account_device_verify_id_tv_commit")
                )) {
                    // 其他区域才去设置键盘隐藏
                    currentFocus.clearFocus();
                    // 点击空白处隐藏键盘
                    hideKeyboard(currentFocus);
                    // Consuming the down event means the tap that closed the keyboard is not
                    // passed on to the dialog's views.
                    return true;
                }
            }
        }
        
        // Touches on the listed views, and touches with no focused text field, go on through
        // normal dispatch.
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void show() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(closeAction);
        // A new receiver is made on each show and stored in the field that dismiss releases.
        ReceiverCompat.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Errors from dismiss are swallowed so that handling the broadcast does not throw.
                try {
                    dismiss();
                } catch (Throwable ignore) {
                }
            }
        }, intentFilter);
        super.show();
    }
    
    /**
     * Returns true at the first id whose view exists, is VISIBLE and contains the touch. Missing
     * or hidden views are skipped, and an empty id list gives false.
     */
    public final boolean isTouchInsideViews(MotionEvent ev, int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE && isTouchInside(ev, view)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Both the view position and the touch use screen coordinates, so they line up despite the
     * dialog window's offset. Edges count as inside: a 50 by 40 view at (100, 200) contains a
     * touch at (150, 240).
     */
    public final boolean isTouchInside(MotionEvent ev, View view) {
        // 获取视图的左上角坐标和宽高
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int width = view.getWidth();
        int height = view.getHeight();
        
        // 判断触摸点是否在视图范围内
        float touchX = ev.getRawX();
        float touchY = ev.getRawY();
        
        return touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height;
    }
    
    // 点击空白处隐藏键盘
    public final void hideKeyboard(View v) {
        // Needs the dialog to have an owner activity.
        InputMethodManager imm = (InputMethodManager) getOwnerActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
