package app.cache.disk;

import app.util2.Logger;

import java.util.ArrayList;

/**
 * Copies the KEY/VALUE rows of table_core into cache.map, then notifies observers.
 */
public class CacheLoadTask implements Runnable {
    public final ConfigHolder cache;

    @Override
    public void run() {
        ArrayList<String[]> result;
        String str;
        int j;
        this.cache.lock.writeLock().lock();
        try {
            int keyIndex = 0;
            int valueIndex = 0;
            result = this.cache.storage.select("table_core", "KEY,VALUE");
            int i = 0;
            while (i < result.size()) {
                String[] value = (String[]) result.get(i);
                if (i == 0) {
                    // header row: locate the KEY and VALUE columns
                    j = 0;
                    while (true) {
                        int i2 = j;
                        if (i2 >= value.length) {
                            break;
                        }
                        str = value[i2];
                        if (str.equals("KEY")) {
                            keyIndex = i2;
                        }
                        if (str.equals("VALUE")) {
                            valueIndex = i2;
                        }
                        j = i2 + 1;
                    }
                } else {
                    // A later row with the same key overwrites an earlier one.
                    this.cache.map.put(value[keyIndex], value[valueIndex]);
                }
                i++;
            }
        } catch (Exception e) {
            Logger.logDebugException("DataCache", e);
        }
        // Unlocking after the catch means an exception cannot leave the lock held. Observers are
        // notified even when loading failed.
        this.cache.lock.writeLock().unlock();
        this.cache.notifyObservers();
    }

    public CacheLoadTask(ConfigHolder cache) {
        this.cache = cache;
    }
    
}
