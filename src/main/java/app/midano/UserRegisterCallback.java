/*
 * Handles the register response. On code 0 with an object as data, it stores that object's uid and
 * token in UserCoinManager's shared instance before forwarding the data. A non-zero code, a
 * network error or a parse failure goes to onFailure, and a null callback drops every outcome.
 */
package app.midano;

import request.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterCallback implements RequestBuilder.ResponseCallback {

	public final UserCoinManager.ResultCallback callback;

	@Override
	public void onSuccess(JSONObject respObj) {
		try {
			int code = respObj.getInt("code");
			if (code != 0) {
				String msg = "userRegister fail with code "+ code +" message:" + respObj.getString("message");
				if (callback != null) {
					callback.onFailure(msg);
				}
				return;
			}
			Object o = respObj.get("data");
			// If data is not an object, the shared instance stays unchanged but onSuccess still
			// gets the value.
			if (o instanceof JSONObject) {
				JSONObject userObj = (JSONObject) o;
				UserCoinManager.getInstance().uid = userObj.getString("uid");
				// If token is missing, uid has already been overwritten when the throw sends the
				// parse-failure message.
				UserCoinManager.getInstance().token = userObj.getString("token");
			}
			if (callback != null) {
				callback.onSuccess(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String msg = "userRegister fail for respone parse fail : " + e.toString();
			if (callback != null) {
				callback.onFailure(msg);
			}
		}
	}

	@Override
	public void onError(String errMsg) {
		if (callback != null) {
			callback.onFailure(errMsg);
		}
	}

	public UserRegisterCallback(UserCoinManager.ResultCallback callback) {
		this.callback = callback;
	}
}
