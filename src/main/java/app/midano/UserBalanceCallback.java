/*
 * Turns a response into a ResultCallback outcome: code 0 passes the required data value to
 * onSuccess, while a network error, a non-zero code, or a missing code, message or data key goes
 * to onFailure. A null callback drops every outcome.
 */
package app.midano;

import request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceCallback implements RequestBuilder.ResponseCallback {

	public final UserCoinManager.ResultCallback callback;

	public UserBalanceCallback(UserCoinManager.ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onError(String errMsg) {
		if (callback != null) {
			callback.onFailure(errMsg);
		}
	}

	@Override
	public void onSuccess(JSONObject respObj) {
		try {
			int code = respObj.getInt("code");
			if (code != 0) {
				// A missing message key throws here, and the parse-failure message is sent
				// instead.
				String msg = "userBalance fail with code "+ code +" message:" + respObj.getString("message");
				if (callback != null) {
					callback.onFailure(msg);
				}
				return;
			}
			Object data = respObj.get("data");
			if (callback != null) {
				callback.onSuccess(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String msg = "userBalance fail for respone parse fail : " + e.toString();
			if (callback != null) {
				callback.onFailure(msg);
			}
		}
	}
}
