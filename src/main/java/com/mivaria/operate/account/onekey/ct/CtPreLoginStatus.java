/*
 * Holds the parsed outcome of a pre-fetch; the initial code 80104 marks a status that was never
 * filled, and getMessage turns it into a localized message.
 */
package com.mivaria.operate.account.onekey.ct;

import android.text.TextUtils;

import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class CtPreLoginStatus {

	public int code = 80104;
	public String message;
	public String accessCode;
	public long expiredTime;
	public String operatorType;

	public CtPreLoginStatus() {}

	public static CtPreLoginStatus parse(String json) {
		CtPreLoginStatus status = new CtPreLoginStatus();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				// A missing result key keeps 80104, the same as null or empty JSON.
				status.code = obj.optInt("result", 80104);
				status.message = obj.optString("msg", "");
				// For -10008, the server's msg is replaced by a localized over-limit string.
				if (status.code == -10008) {
					status.message = Res.getString(Res.string("thee_login_error_over_limit"));
				}
				JSONObject result = obj.optJSONObject("data");
				if (null != result) {
					status.accessCode = result.optString("accessCode");
					// optLong gives 0 when the key is absent, which makes isValid false.
					status.expiredTime = result.optLong("expiredTime");
					status.operatorType = result.optString("operatorType");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	public boolean isValid() {
		// expiredTime is compared with currentTimeMillis, so it is read as epoch milliseconds;
		// code 0 with expiredTime 0 is invalid.
		return code == 0 && System.currentTimeMillis() < expiredTime;
	}

	public String getMessage() {
		if (!TextUtils.isEmpty(message)) {
			return message;
		}
		if (code == 80104) {
			return Res.getString(Res.string("ct_account_error_not_pre_login"));
		}
		return "Unknown error";
	}

	@Override
	public String toString() {
		return "CtPreLoginStatus{" +
				"code=" + code +
				", message='" + message + '\'' +
				", accessCode='" + accessCode + '\'' +
				", expiredTime=" + expiredTime +
				'}';
	}
}
