package app.storage.prefs;

import android.content.SharedPreferences;

import org.melrador.downloader.PsApp;

/**
 * 单例存取 SharedPreferences
 */
public class PrefsStore {
	public SharedPreferences prefs;

	public static volatile PrefsStore instance;

	public PrefsStore() {
		prefs = PsApp.app.getSharedPreferences("melrador_sp", 0);
	}

	public void saveString(String key, String value) {
		KeyValuePair[] tuples = new KeyValuePair[]{new KeyValuePair<String, String>(key, value)};
		SharedPreferences.Editor edit = prefs.edit();
		for (KeyValuePair t : tuples) {
			edit.putString((String) t.key, (String) t.value);
		}
		edit.apply();
	}

	/**
	 * Lazily creates the single store with double-checked locking. The first call needs
	 * PsApp.app already set, because the constructor reads the preferences from it.
	 */
	public static PrefsStore getInstance() {
		if (instance == null) {
			synchronized (PrefsStore.class) {
				if (instance == null) {
					instance = new PrefsStore();
				}
			}
		}
		return instance;
	}
}
