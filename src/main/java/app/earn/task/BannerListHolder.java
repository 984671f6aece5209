/*
 * Holds a mutable, initially empty list of banner entries for the task screen.
 */
package app.earn.task;

import java.util.ArrayList;
import java.util.List;

public class BannerListHolder {
	static public class BannerEntry {
		public BannerEntry(String id, String name) {
		}
	}

	public List<BannerEntry> entries = new ArrayList<>();
}
