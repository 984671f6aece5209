/*
 * ArrayAdapter for one EarnAdapter section that ignores the row position and only returns the
 * layout named by the section's viewType. It inflates that layout when no view is supplied and
 * otherwise returns the supplied view unchanged, leaving all data binding to EarnAdapter.
 */
package app.earn.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class TaskSectionAdapter extends ArrayAdapter {

	public final EarnAdapter.Section section;
	public final Context context;

	public TaskSectionAdapter(EarnAdapter.Section section, Context context, int resource, List objects, Context viewContext) {
		super(context, resource, objects);
		this.section = section;
		// super receives the first context and the layout id, while inflation below uses
		// viewContext.
		this.context = viewContext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// With a null parent, the root's layout parameters are not taken from the list while
			// inflating.
			convertView = LayoutInflater.from(context).inflate(section.viewType, null);
		}
		return convertView;
	}
}
