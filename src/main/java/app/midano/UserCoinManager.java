/*
 * Keeps the session identity, made up of uid, token and sid, in a lazily created shared instance,
 * and sends the offer-download request. The request body and headers read uid, token and sid from
 * that instance. The response is parsed with the same code and data rules as UserBalanceCallback,
 * and UserRegisterCallback fills uid and token after a successful register.
 */
package app.midano;

import android.text.TextUtils;

import app.cache.disk.ConfigHolder;
import app.net.StringUtil;
import request.RequestBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCoinManager {

	/**
	 * Each shown response adapter calls exactly one of these two methods per response, and only
	 * when the callback is not null.
	 */
	public interface ResultCallback {
		void onFailure(String errMsg);

		void onSuccess(Object data);
	}

	public static UserCoinManager instance;

	public static UserCoinManager getInstance() {
		if (null == instance) {
			instance = new UserCoinManager();
			// Only on first creation is uid loaded from the stored config, so it can replace the
			// empty default, with null if nothing is stored.
			instance.uid = ConfigHolder.ConfigManagerHolder.instance.getTyped("uid", String.class);
		}
		return instance;
	}

	public String uid = "";
	/**
	 * token and sid start empty and are sent as headers as they are.
	 */
	public String token = "";
	public String sid = "";

	public static void requestOfferDownload(
			String uid,
			String bundle,
			String channel,
			String campaignId,
			ResultCallback callback) {
		// Empty uid, bundle or channel fails at once and sends nothing.
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(bundle) || TextUtils.isEmpty(channel)) {
			if (callback != null) {
				callback.onFailure("you should login first before userCoin");
			}
			return;
		}
		// The endpoint is the base host joined with the download-offers path.
		String reqUrl = StringUtil.concat("https://h5.offers.example", "/api/new/task/download/offers");
		JSONObject reqJson = null;
		try {
			reqJson = RequestBuilder.buildBaseJson();
			// The body's uid comes from the shared instance; the uid argument is only used in the
			// emptiness check, and so is channel.
			reqJson.put("uid", UserCoinManager.getInstance().uid);
			reqJson.put("bundle", bundle);
			// The bundle value is sent under both the bundle and extention keys.
			reqJson.put("extention", bundle);
			// The campaign key is added only for a non-empty campaignId.
			if (!TextUtils.isEmpty(campaignId)) {
				reqJson.put("campaign", campaignId);
			}
		} catch (JSONException e) {
			// A JSONException while building the body returns without calling the callback, so the
			// caller hears nothing.
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every header is read from the shared instance at the time of the call.
		HashMap<String, String> header = new HashMap<>();
		header.put("uid", UserCoinManager.getInstance().uid);
		header.put("token", UserCoinManager.getInstance().token);
		header.put("sid", UserCoinManager.getInstance().sid);
		RequestBuilder.post(reqUrl, header, reqJson, new RequestBuilder.ResponseCallback() {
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
						// Failure messages here use the same userBalance text as
						// UserBalanceCallback.
						String msg = "userBalance fail with code " + code + " message:" + respObj.getString("message");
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
		});
	}

}
