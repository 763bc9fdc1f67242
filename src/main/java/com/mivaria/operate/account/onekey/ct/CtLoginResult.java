/*
 * Parses the JSON string delivered by the auth page callback into a plain result; CtLoginImpl
 * checks isSuccess and reads accessCode and authCode for the token exchange.
 */
package com.mivaria.operate.account.onekey.ct;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CtLoginResult {

	public int code;
	public String message;
	public String accessCode;
	public String authCode;
	public String expiredTime;
	public String operatorType;
	public String reqId;

	public CtLoginResult() {}

	public static CtLoginResult parse(String json) {
		CtLoginResult loginResult = new CtLoginResult();
		// These defaults mean null, empty or malformed JSON gives a failed result with code 80101
		// instead of throwing.
		loginResult.code = 80101;
		loginResult.message = "";
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				// A missing result key also gives 80101; only 0 counts as success.
				loginResult.code = obj.optInt("result", 80101);
				loginResult.message = obj.optString("msg", "");
				loginResult.reqId = obj.optString("reqId");
				JSONObject result = obj.optJSONObject("data");
				// Without a data object, accessCode and authCode stay null.
				if (null != result) {
					loginResult.accessCode = result.optString("accessCode", "");
					loginResult.authCode = result.optString("authCode", "");
					loginResult.expiredTime = result.optString("expiredTime", "");
					loginResult.operatorType = result.optString("operatorType", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return loginResult;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return code == 0;
	}
	
	@Override
	public String toString() {
		return "CtLoginResult{" +
				"code=" + code +
				", message='" + message + '\'' +
				", accessToken='" + accessCode + '\'' +
				", authCode='" + authCode + '\'' +
				", expiredTime='" + expiredTime + '\'' +
				", operatorType='" + operatorType + '\'' +
				", reqId='" + reqId + '\'' +
				'}';
	}
}
