/*
 * Holds the new-user task entries in a list that starts empty and is never null at construction.
 * Each NewTaskItem copies icon, revenue, tracking URL and state from an offer, takes a remaining
 * count from the caller, and keeps the offer for event reporting.
 */
package app.earn.task;

import java.util.ArrayList;
import java.util.List;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;

public class NewTaskListHolder {
	public List<NewTaskItem> entries = new ArrayList<>();

	public static class NewTaskItem {
		public String iconUrl;
		public int revenue;
		public int remaining;
		public String trackingUrl;
		public String state;
		public YWDataMng.OWItem offerItem;

		public NewTaskItem(YWDataMng.OWItem owItem, int remaining) {
			iconUrl = owItem.icon;
			revenue = owItem.revenue;
			this.remaining = remaining;
			trackingUrl = owItem.trackingURL;
			state = owItem.state;
			this.offerItem = owItem;
		}
	}
}
