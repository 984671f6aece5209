/*
 * List adapter that joins ordered sections, each a list of items with a layout id as its view
 * type, into one flat list of rows. A row position is mapped to a section and an offset inside it
 * by subtracting the sizes of earlier sections. TaskSectionAdapter only supplies an inflated view
 * of the section's layout. getView then binds it with data read from the listener, which it casts
 * to EarnView, and reports show events for task rows.
 */
package app.earn.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import app.midano.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.root.pages.EarnView;
import org.melrador.downloader.activity.yowin.root.pages.earn.BalanceView;
import org.melrador.downloader.activity.yowin.root.pages.earn.BannerView;
import org.melrador.downloader.activity.yowin.root.pages.earn.DailyTaskTitleBar;
import org.melrador.downloader.activity.yowin.root.pages.earn.DailyTaskView;
import org.melrador.downloader.activity.yowin.root.pages.earn.NewTaskTitleBar;
import org.melrador.downloader.activity.yowin.root.pages.earn.NewTaskView;
import org.melrador.downloader.activity.yowin.root.pages.earn.TipView;
import org.melrador.yowin.R;

public class EarnAdapter extends BaseAdapter {
	public interface EarnAdapterListener {
	}

	/**
	 * sectionIndex is the section's place in sections, not the row offset of its first item.
	 */
	public class Section {
		/**
		 * items is held by reference, so later changes to the same list alter the row count
		 * without another updateSection call.
		 */
		public Section(int sectionIndex, int viewType, List items) {
			this.sectionIndex = sectionIndex;
			this.viewType = viewType;
			this.items = items;
		}

		public int sectionIndex;
		public int viewType;
		public List items;
		/**
		 * Built lazily in getView, or rebuilt when updateSection swaps in a different list.
		 */
		public ArrayAdapter adapter;
	}

	public List<Section> sections = new ArrayList<>();

	public void updateSection(int viewType, List list) {
		Section section = null;
		for (Section iterSection : sections) {
			// There is no break, so if several sections share a viewType the last one is used.
			if (iterSection.viewType == viewType) {
				section = iterSection;
			}
		}
		if (section == null) {
			// A new section goes at the end, so sections keep the order of their first update; it
			// gets no adapter here because items already equals list.
			section = new Section(sections.size(), viewType, list);
			sections.add(section);
		}

		// Passing the same list object keeps the current adapter; a different list replaces items
		// and builds a fresh adapter.
		if (section.items != list) {
			section.items = list;
			section.adapter = new TaskSectionAdapter(section, context, section.viewType, section.items, context);
		}
	}

	/**
	 * When not null it must be an EarnView, because getView casts it; while it is null getCount
	 * reports no rows.
	 */
	public EarnAdapterListener listener;
	public Context context;

	public EarnAdapter(Context context, EarnAdapterListener listener) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	public int getCount() {
		if (listener == null) {
			return 0;
		}
		int total = 0;
		// The total is the sum of the section sizes: sections of 1, 1 and 3 items give 5 rows.
		for (Section section : sections) {
			total += section.items.size();
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		int skipCount = 0;
		for (Section section : sections) {
			// With sizes 1, 1 and 3, position 3 skips the first two sections (skipCount 2) and
			// returns item 1 of the third; a position past the end returns null.
			if (section.items.size() + skipCount > position) {
				return section.items.get(position - skipCount);
			} else {
				skipCount += section.items.size();
			}
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids change whenever sections are added or resized.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// If position lies past every section, type stays 0, no branch below matches and null is
		// returned.
		int type = 0;
		int subPosition = 0;
		int skipCount = 0;
		View newView = null;
		for (Section section : sections) {
			if (section.items.size() + skipCount > position) {
				subPosition = position - skipCount;
				type = section.viewType;
				if (section.adapter == null) {
					section.adapter = new TaskSectionAdapter(section, context, section.viewType, section.items, context);
				}
				// The section adapter only inflates the section's layout or returns convertView
				// unchanged; all data binding happens below.
				newView = section.adapter.getView(subPosition, convertView, parent);
				break;
			} else {
				skipCount += section.items.size();
			}
		}
		if (listener != null) {
			EarnView earnView = (EarnView) listener;
			if (type == R.layout.yw_earn_balance) {
				// BaseAdapter reports a single view type by default, so ListView may hand back a
				// recycled view from another section; each branch inflates a fresh view through
				// EarnView when the class does not match.
				if (!(newView instanceof BalanceView)) {
					newView = earnView.inflateView(type);
				}
				BalanceView balanceView = (BalanceView) newView;
				balanceView.applyBackground();
				balanceView.setCoins(earnView.balanceItem.coins);
				balanceView.setBalance(earnView.balanceItem.balance);
			} else if (type == R.layout.yw_earn_banner) {
				if (!(newView instanceof BannerView)) {
					newView = earnView.inflateView(type);
				}
				BannerView bannerView = (BannerView) newView;
				bannerView.setBanners(earnView.bannerItem.entries);
			} else if (type == R.layout.yw_earn_tip) {
				if (!(newView instanceof TipView)) {
					newView = earnView.inflateView(type);
				}
				TipView tipView = (TipView) newView;
				tipView.setTitle("Tasks will be launched from 12 to 16 o'clock\uff01");
			} else if (type == R.layout.yw_earn_newtask_title) {
				if (!(newView instanceof NewTaskTitleBar)) {
					newView = earnView.inflateView(type);
				}
				NewTaskTitleBar titleView = (NewTaskTitleBar) newView;
				titleView.setTitle("New User Tasks");
				// The title is hidden when there are no new-user entries, but its row still counts
				// toward the list.
				titleView.setVisibility(earnView.newUserItem.entries.size() > 0 ? View.VISIBLE : View.GONE);
			} else if (type == R.layout.yw_earn_newtask) {
				if (!(newView instanceof NewTaskView)) {
					newView = earnView.inflateView(type);
				}
				NewTaskView newTaskView = (NewTaskView)  newView;
				newTaskView.setTaskItems(earnView.newUserItem.entries);
				newTaskView.setVisibility(earnView.newUserItem.entries.size() > 0 ? View.VISIBLE : View.GONE);
				if (earnView.newUserItem != null && earnView.newUserItem.entries != null) {
					// showUserTask is sent once for every entry each time this row is bound, so
					// repeated binds report again.
					for (NewTaskListHolder.NewTaskItem item : earnView.newUserItem.entries) {
						YWDataMng.OWItem itemOffer = item.offerItem;
						AppUtils.reportEvent("showUserTask", "taskPage", String.format("%s,%s,%s,%s", itemOffer.offerId, itemOffer.appName, itemOffer.trackingURL, itemOffer.state), null);
					}
				}
			} else if (type == R.layout.yw_earn_dailytask_title) {
				if (!(newView instanceof DailyTaskTitleBar)) {
					newView = earnView.inflateView(type);
				}
				DailyTaskTitleBar titleView = (DailyTaskTitleBar) newView;
				titleView.setTitle("Daily Tasks");
				titleView.setVisibility(earnView.dailyItems.size() > 0 ? View.VISIBLE : View.GONE);
			} else if (type == R.layout.yw_earn_dailytask) {
				if (!(newView instanceof DailyTaskView)) {
					newView = earnView.inflateView(type);
				}
				DailyTaskView dailyTaskView = (DailyTaskView) newView;
				// subPosition indexes earnView.dailyItems, so this section's items must match
				// dailyItems row for row, or get can throw.
				DailyTaskItem task = earnView.dailyItems.get(subPosition);
				dailyTaskView.applyBackground();
				dailyTaskView.setIcon(task.iconUrl);
				dailyTaskView.setTitle(task.appName);
				dailyTaskView.setDesc(task.description);
				dailyTaskView.setCoin(task.coinReward);
				dailyTaskView.setUrl(task.trackingUrl);
				dailyTaskView.setTask(task);
				YWDataMng.OWItem itemOffer = task.offerItem;
				// showDailyTask is sent with the offer's id, name, tracking URL and state each
				// time this row is bound.
				AppUtils.reportEvent("showDailyTask", "taskPage", String.format("%s,%s,%s,%s", itemOffer.offerId, itemOffer.appName, itemOffer.trackingURL, itemOffer.state), null);
			}
		}

		return newView;
	}

}
