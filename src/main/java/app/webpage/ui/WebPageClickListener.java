/*
 * Click listener whose constructor and onClick have empty bodies, so a click on it takes no
 * action.
 */
package app.webpage.ui;

import android.view.View;

import org.melrador.downloader.activity.yowin.root.pages.ywwebpage.YWWebPage;

public class WebPageClickListener implements View.OnClickListener {


    public WebPageClickListener(YWWebPage page) {

    }

    @Override
    public void onClick(View v) {
    }
}
