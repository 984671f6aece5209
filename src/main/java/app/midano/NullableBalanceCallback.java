/*
 * Turns a response into a ResultCallback outcome the same way as the other response adapters,
 * except that a missing data key is not an error. On code 0 it calls onSuccess, passing null when
 * the key is absent. Non-zero codes, errors and parse failures go to onFailure, and nothing is
 * sent when the callback is null.
 */
package app.midano;

import request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class NullableBalanceCallback implements RequestBuilder.ResponseCallback {

	public final UserCoinManager.ResultCallback callback;

	public NullableBalanceCallback(UserCoinManager.ResultCallback callback) {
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
				String msg = "userBalance fail with code "+ code +" message:" + respObj.getString("message");
				if (callback != null) {
					callback.onFailure(msg);
				}
				return;
			}
			// An explicit JSON null is present to has, so it arrives as JSONObject.NULL, not Java
			// null.
			Object data = null;
			if (respObj.has("data")) {
				data = respObj.get("data");
			}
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
