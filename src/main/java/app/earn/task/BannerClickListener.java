/*
 * Click handler for banner pages that turns the clicked child's index into a target URL, reports
 * the click, and opens the URL in a browser activity. Index 0 builds the URL from the device id in
 * DeviceInfo, index 1 asks the BannerView to build it, and any other index gives no target.
 */
package app.earn.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.common.DeviceInfo;
import app.midano.AppUtils;
import app.util.DeviceUtil;

import org.melrador.downloader.activity.yowin.root.pages.earn.BannerView;

public class BannerClickListener implements View.OnClickListener {

	public final BannerView bannerView;

	public BannerClickListener(BannerView bannerView) {
		super();
		this.bannerView = bannerView;
	}

	@Override
	public void onClick(View view) {
		// The view's tag must be an Integer; a null tag or a tag of another type throws here.
		int childIndex = (Integer) view.getTag();
		String jumpTarget;
		if (childIndex == 0) {
			jumpTarget = String.format("https://s.banner.example/adpg/landing.html?d=%s&plc=7201&k=YOUR_AD_KEY",
					DeviceInfo.getInstance().getDeviceInfo().get("device-id"));
		} else if (childIndex == 1) {
			jumpTarget = bannerView.buildJumpUrl("https://dl.endcard.example/endcard/game/index.html");
		} else {
			// Other indexes still send the click event, with "null" as the target in its payload,
			// but open nothing.
			jumpTarget = null;
		}
		// The payload is "index,target", for example "0," followed by the built URL for the first
		// page.
		AppUtils.reportEvent("clickBanner", "taskPage", String.format("%d,%s", childIndex, jumpTarget), null);

		Context ctx = bannerView.getContext();
		if (ctx != null && jumpTarget != null) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpTarget));
			// The browser package narrows which app resolves the intent, and setComponent(null)
			// drops any explicit component.
			browserIntent.setPackage(DeviceUtil.getBrowserPackageName());
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			browserIntent.setComponent(null);
			// setFlags replaces every earlier flag; NEW_TASK lets a context that is not an
			// Activity start the activity.
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(browserIntent);
		}
	}
}
