/*
 * Turns a raw request response into a ResultCallback outcome. onSuccess with the response's data
 * when code is 0, and onFailure with a message for a network error, a non-zero code or a parse
 * error. With a null callback every outcome is dropped.
 */
package app.midano;

import request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class NewUserPopCallback implements RequestBuilder.ResponseCallback {

	public final UserCoinManager.ResultCallback callback;

	public NewUserPopCallback(UserCoinManager.ResultCallback callback) {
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
				// A missing message key throws here, so the outcome comes from the parse-failure
				// branch instead.
				String msg = "newUserPop fail with code "+ code +" message:" + respObj.getString("message");
				if (callback != null) {
					callback.onFailure(msg);
				}
				return;
			}
			// data is required; when the key is absent, get throws and the parse-failure message
			// is sent.
			Object data = respObj.get("data");
			if (callback != null) {
				callback.onSuccess(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String msg = "newUserPop fail for respone parse fail : " + e.toString();
			if (callback != null) {
				callback.onFailure(msg);
			}
		}
	}
}
