package app.cache.disk;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.AndroidUtil;
import app.util2.AppContext;
import app.util2.ThreadPoolHolder;

/**
 * The SDK's key-value store. Every value is held in map; strings and numbers are also written to
 * table_core(KEY, VALUE), which CacheLoadTask reads back into map when the store opens. Observers
 * are told on the main thread once that load is done.
 */
public class ConfigHolder extends Observable {
    public final Map<String, Object> map = new ConcurrentHashMap<>();
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final DatabaseHelper storage;

    public ConfigHolder() {
        storage = new DatabaseHelper(AppContext.getApplication(), "talrinix_core.db", 1);
        storage.executeSql("CREATE TABLE IF NOT EXISTS table_core (KEY TEXT PRIMARY KEY, VALUE TEXT)");
        ThreadPoolHolder.executor.execute(new CacheLoadTask(this));
    }

    public Object get(String key) {
        return map.get(key);
    }

    /**
     * Values read back from the table are strings; they are converted to Integer or Long when asked.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTyped(String key, Class<T> type) {
        Object value = map.get(key);
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        String text = value.toString();
        if (type == Integer.class || type == int.class) {
            return (T) Integer.valueOf(text);
        }
        if (type == Long.class || type == long.class) {
            return (T) Long.valueOf(text);
        }
        return (T) text;
    }

    public void put(String key, Object value) {
        lock.writeLock().lock();
        try {
            map.put(key, value);
            if (value instanceof String || value instanceof Number) {
                SQLiteDatabase database = storage.getWritableDatabase();
                database.execSQL("INSERT OR REPLACE INTO table_core (KEY, VALUE) VALUES (?, ?)", new Object[]{key, value.toString()});
                storage.close();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void notifyObservers() {
        AndroidUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setChanged();
                ConfigHolder.super.notifyObservers();
            }
        });
    }

    public static final class ConfigManagerHolder {
        public static final ConfigHolder instance = new ConfigHolder();
    }
}
