/*
 * A dialog that loads the server's captcha image for the logged-in token, checks the typed code
 * against the verify endpoint and reports one outcome through onResult. Subclasses supply
 * onResult, and OrderPoster posts the order again on 0. The image is requested in onCreate. Each
 * press of the positive button with a code of the right length sends one verify request. Wrong
 * length, network errors and refusals only change the message text and leave the dialog open for
 * another try.
 */
package com.mivaria.operate.recharge.order;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

/**
 * Captcha the server asks for before it places an order (code 8999). onResult(0) once the
 * server accepted the typed code, onResult(1) when the player closes the dialog.
 */
public abstract class OrderCaptcha extends Dialog {
    public static final String IMAGE_URL = ApiProvider.BASE_URL + "trade-captcha";
    public static final String VERIFY_URL = ApiProvider.BASE_URL + "trade-captchaVerify";
    public static final int CODE_LENGTH = 4;

    public final Activity activity;
    /**
     * Guards finish so that onResult runs at most once, even when cancel, the negative button and
     * a verify reply all arrive.
     */
    public boolean finished;

    public OrderCaptcha(Activity activity) {
        super(activity, Res.style("thee.Operate.Theme.Dialog.Content.Translucent"));
        this.activity = activity;
        setCanceledOnTouchOutside(false);
        // A back press cancels the dialog and counts like the negative button, code 1; touching
        // outside does nothing.
        setOnCancelListener(dialog -> finish(1));
    }

    public abstract void onResult(int code);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("thee_ope_pay_order_catpcha_dialog"));
        // The token is read once here and reused in the image query, the verify header and the
        // verify body, so every request of this dialog carries the same token.
        String token = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
        NetworkImageLoader.newInstance(3).url(IMAGE_URL + "?token=" + token)
                .into((NetworkImageView) findViewById(Res.id("thee_ope_pay_captcha_iv")));
        final EditText edit = (EditText) findViewById(Res.id("thee_ope_pay_captcha_edt"));
        final TextView message = (TextView) findViewById(Res.id("thee_ope_pay_captcha_message"));
        findViewById(Res.id("thee_id_tv_negative")).setOnClickListener(v -> finish(1));
        findViewById(Res.id("thee_id_tv_positive")).setOnClickListener(v -> {
            String code = edit.getText().toString().trim();
            // The length is checked after trimming: " 1234 " passes as "1234", while "12 34" has 5
            // characters and is refused without a request.
            if (code.length() != CODE_LENGTH) {
                message.setText(Res.string("thee_ope_pay_captcha_error_length"));
                return;
            }
            message.setText(Res.string("thee_ope_pay_captcha_msg_validating"));
            Request.post().api(VERIFY_URL)
                    .header("mtoken", token)
                    .body("token", token)
                    .body("code", code)
                    .execute(result -> {
                        // A reply without parsable JSON counts as a network error, and the dialog
                        // stays open.
                        JSONObject json = result.data() == null ? null : result.data().json();
                        if (json == null) {
                            message.setText(Res.string("thee_ope_pay_captcha_error_network"));
                        } else if (json.optInt("code", -1) == 0) {
                            finish(0);
                        } else {
                            String error = json.optString("message");
                            message.setText(TextUtils.isEmpty(error) ? Res.getString(Res.string("thee_ope_pay_captcha_msg_request_failed")) : error);
                        }
                    });
        });
    }

    /**
     * Sets finished before dismiss and onResult, so any later call, such as a verify reply that
     * arrives after the player closed the dialog, does nothing.
     */
    public final void finish(int code) {
        if (finished) {
            return;
        }
        finished = true;
        dismiss();
        onResult(code);
    }
}
