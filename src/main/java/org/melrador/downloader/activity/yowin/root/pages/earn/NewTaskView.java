/*
 * Lays out up to six NewTaskItemView tiles split between an upper and a lower panel and fills them
 * from a task list. onFinishInflate must run before setTaskItems, because it finds the panels and
 * the six tiles and gives each tile its index 0 to 5, which drives tile coloring.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.earn.task.NewTaskListHolder;
import app.net.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.melrador.yowin.R;

public class NewTaskView extends LinearLayout {

    public View upPanel;
    public View downPanel;

    public List<NewTaskItemView> items;
    public List<NewTaskListHolder.NewTaskItem> taskInfos;

    public NewTaskView(Context context, AttributeSet attrs){
        super(context, attrs);

        this.items = new ArrayList<NewTaskItemView>();
        this.taskInfos = new ArrayList<NewTaskListHolder.NewTaskItem>();
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        upPanel = this.findViewById(R.id.pan_up);
        downPanel = this.findViewById(R.id.pan_down);

        for (int i = 0; i < 6; i++) {
            Context context = this.getContext();
            // Ids are resolved by name at runtime from "item_" and the loop index, so the layout
            // has to define all six.
            NewTaskItemView item = (NewTaskItemView)findViewById(context.getResources().getIdentifier(StringUtil.concatInt("item_", i), "id", context.getPackageName()));
            item.taskIndex = i;
            item.setState(NewTaskItemView.State.Enabled);
            this.items.add(item);
        }
    }

    /**
     * Hides every tile first so that slots beyond the new list stay hidden; tasks must be
     * non-null. For example, 5 tasks give count 5, both panels shown, tiles 0 to 4 filled and tile
     * 5 left invisible; 8 tasks are cut to the first 6.
     */
    public void setTaskItems(List<NewTaskListHolder.NewTaskItem> tasks) {
        this.taskInfos.clear();
        for(NewTaskItemView it : this.items){
            it.setState(NewTaskItemView.State.Gone);
        }

        int len = tasks.size();
        int count = Math.min(len, 6);

        this.upPanel.setVisibility((count > 0) ? VISIBLE : GONE);
        if(count > 0) {
            this.downPanel.setVisibility(count > 3 ? VISIBLE : GONE);

            this.taskInfos.addAll(tasks.subList(0, count));
            for(int i = 0; i < count; i++) {
                NewTaskListHolder.NewTaskItem info = this.taskInfos.get(i);
                NewTaskItemView item = items.get(i);

                item.setState(NewTaskItemView.State.Enabled);
                item.setIcon(info.iconUrl);
                // The coin is set before the final state, so a Disabled tile's "Completed" label
                // is not overwritten.
                item.setCoin(info.revenue);
                item.setUrl(info.trackingUrl);
                item.setRemaining(info.remaining);
                item.taskInfo = info;

                if(!TextUtils.isEmpty(info.state) && info.state.equals("completed")) {
                    item.setState(NewTaskItemView.State.Disabled);
                }else{
                    item.setState(NewTaskItemView.State.Enabled);
                }
            }

        }else{
            this.downPanel.setVisibility(GONE);
        }
    }

}
