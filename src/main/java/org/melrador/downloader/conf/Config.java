package org.melrador.downloader.conf;

import org.melrador.downloader.util.GlobalUtil;
import org.melrador.yowin.R;

/**
 * The promoted app that the download service fetches and installs, read from the settings that
 * ship with the app (res/values/strings.xml).
 */
public enum Config {
    INSTANCE;

    public String getDownloadUrl() {
        return setting(R.string.promoted_download_url);
    }

    public String getTargetPackageName() {
        return setting(R.string.promoted_package_name);
    }

    public String getPackageMd5() {
        return setting(R.string.promoted_package_md5);
    }

    public String getTargetMainActivity() {
        return setting(R.string.promoted_main_activity);
    }

    private String setting(int id) {
        return GlobalUtil.INSTANCE.getApplicationContext().getString(id);
    }
}
