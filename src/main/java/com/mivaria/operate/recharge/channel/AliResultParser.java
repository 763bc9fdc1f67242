/*
 * Turns an Alipay result string into an AlResult whose code, success flag and message depend only
 * on the resultStatus field, with a PayStatus of the same code and message as payload. field cuts
 * each braced value out of the string.
 */
package com.mivaria.operate.recharge.channel;

import android.text.TextUtils;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * Reads an Alipay result string "resultStatus={9000};memo={...};result={...}": 9000 paid,
 * 8000/6004 processing, 6001 cancelled, anything else failed (memo as the message).
 */
public class AliResultParser {

    public static AlResult<PayStatus> parse(String channelResult) {
        String status = field(channelResult, "resultStatus");
        String memo = field(channelResult, "memo");
        int code;
        boolean success;
        String message;
        // field returns "" when resultStatus is missing or malformed, so such input falls to the
        // default branch as code 3. Processing (code 2) is reported with success true.
        switch (status) {
            case "9000":
                code = 0;
                success = true;
                message = Res.getString(Res.string("thee_ope_pay_status_success_details"));
                break;
            case "8000":
            case "6004":
                code = 2;
                success = true;
                message = Res.getString(Res.string("thee_ope_pay_status_processing_details"));
                break;
            case "6001":
                code = 1;
                success = false;
                message = Res.getString(Res.string("thee_ope_pay_status_cancelled_details"));
                break;
            default:
                code = 3;
                success = false;
                // The memo is used only when non-empty: "resultStatus={4000};memo={x}" gives code
                // 3 with message "x", while an empty memo gives the generic abnormal text.
                message = TextUtils.isEmpty(memo) ? Res.getString(Res.string("thee_ope_pay_impl_ali_pay_system_abnormal")) : memo;
                break;
        }
        return new AlResult<>(code, success, message, new PayStatus(code).setMessage(message));
    }

    /**
     * Returns the text between "key={" and the next "}", or "" for empty text, an absent key or an
     * unclosed brace; a value that itself holds "}" is cut there. Example:
     * field("resultStatus={6001};memo={}", "memo") gives "".
     */
    public static String field(String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String start = key + "={";
        int from = text.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = text.indexOf("}", from);
        return to < 0 ? "" : text.substring(from, to);
    }
}
