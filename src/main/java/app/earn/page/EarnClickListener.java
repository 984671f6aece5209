/*
 * Click listener that discards the EarnView it is given and does nothing on any click.
 */
package app.earn.page;

import android.view.View;

import org.melrador.downloader.activity.yowin.root.pages.EarnView;

public class EarnClickListener implements View.OnClickListener {

	public EarnClickListener(EarnView earnView) {
	}

	@Override
	public void onClick(View view) {
	}
}
