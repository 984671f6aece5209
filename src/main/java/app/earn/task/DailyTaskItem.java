/*
 * Row model for one daily task, copied field by field from an offer when constructed: revenue
 * becomes coinReward, and the offer itself is kept so EarnAdapter can report it each time the row
 * is shown.
 */
package app.earn.task;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;

public class DailyTaskItem {

	public String offerId;
	public String iconUrl;
	public String appName;
	public String description;
	public int coinReward;
	public String trackingUrl;
	public String state;
	public YWDataMng.OWItem offerItem;

	public DailyTaskItem(YWDataMng.OWItem owItem) {
		offerId = owItem.offerId;
		iconUrl = owItem.icon;
		appName = owItem.appName;
		description = owItem.description;
		coinReward = owItem.revenue;
		trackingUrl = owItem.trackingURL;
		state = owItem.state;
		this.offerItem = owItem;
	}
}
