package app.earn.task;

import java.util.ArrayList;
import java.util.List;

public class TaskListHolder {
	static public class TaskEntry {
		/**
		 * The id and name arguments are discarded; entries hold no data.
		 */
		public TaskEntry(String id, String name) {
		}
	}

	public List<TaskEntry> entries = new ArrayList<>();
}
