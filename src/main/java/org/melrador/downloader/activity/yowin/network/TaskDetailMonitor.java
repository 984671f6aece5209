/*
 * Tracks the last known state of each offer campaign and tells the earn page when that state
 * changes. Each TaskEntry keeps a campaign id, the bundle it belongs to, its state text and a
 * wait/monitor/drop status. updateState does not touch the list directly; it hands a task to the
 * SerialExecutor, and that task finds the entry, stores the new values and sends a bus message
 * chosen by the entry's bundle.
 */
package org.melrador.downloader.activity.yowin.network;

import android.util.Log;

import app.messaging.MessageBus;
import app.thread.serial.SerialExecutor;

import java.util.ArrayList;
import java.util.List;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;

public class TaskDetailMonitor {
    public static enum Status {
        wait,monitor,drop
    }
    public static class TaskEntry {
        public String campaignId;
        /**
         * Every new entry starts out in wait until updateState gives it a status.
         */
        public Status status=Status.wait;
        public String bundleId;
        public String state;

        public TaskEntry(String campaignId, String bundleId, String state) {
            this.campaignId = campaignId;
            this.bundleId = bundleId;
            // A null state is stored as "" so that updateState can call equals on it.
            this.state = state==null?"":state;
        }
    }
    public List<TaskEntry> entries=new ArrayList<>();
    public boolean enabled;

    public SerialExecutor executor=new SerialExecutor();

    public static TaskDetailMonitor instance;

    /**
     * Only the first entry with a matching campaignId is updated; an unknown id changes nothing
     * and logs nothing. Status is always overwritten, but a message goes out only when the state
     * text differs. For example, if the stored state is "" and the call passes "installed", a
     * message is sent; calling again with "installed" sends none.
     */
    public void updateState(final String campaignId, final String state, final Status status, final Object data){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for(TaskEntry entry:entries){
                    if(entry.campaignId.equals(campaignId)){
                        entry.status=status;

                        // A null state is stored as "", as in the constructor.
                        boolean changed=!entry.state.equals(state==null?"":state);
                        entry.state=state==null?"":state;
                        Log.d("YowinLog",String.format("Monitor OW end for bundle:%s compaign:%s state:%s",entry.bundleId,entry.campaignId,entry.state));
                        // The message uses what 1 and carries data as its object. EarnView's
                        // handler has no branch for what 1, so there it only triggers a redraw of
                        // its list.
                        if(changed&&data!=null){
                            if(entry.bundleId.equals(YWDataMng.OWBundle_NewUserTask)){
                                MessageBus.sendMessage("HN_NewUserTask",1,data);
                            }else if(entry.bundleId.equals(YWDataMng.OWBundle_DailyTask)){
                                MessageBus.sendMessage("HN_DailyTask",1,data);
                            }
                        }
                        break;
                    }
                }
            }
        });

    }



}
