/*
 * Copies every KEY/VALUE row of table_core into the holder's map under its write lock, then
 * unlocks and notifies the holder's observers, even after a failure.
 */
package app.cache.disk;

import app.util2.Logger;

import java.util.ArrayList;

public class CacheLoadTask implements Runnable {
    public final ConfigHolder cache;

    @Override
    public void run() {
        ArrayList<String[]> result;
        String column;
        int j;
        // Taken before the select so no other user of this lock sees the map half filled.
        this.cache.lock.writeLock().lock();
        try {
            int keyIndex = 0;
            int valueIndex = 0;
            result = this.cache.storage.select("table_core", "KEY,VALUE");
            int i = 0;
            // Row 0 holds the column names and later rows are data; a column missing from the
            // header leaves its index at 0, the first column.
            while (i < result.size()) {
                String[] row = result.get(i);
                if (i == 0) {
                    // header row: locate the KEY and VALUE columns
                    j = 0;
                    while (true) {
                        if (j >= row.length) {
                            break;
                        }
                        column = row[j];
                        if (column.equals("KEY")) {
                            keyIndex = j;
                        }
                        if (column.equals("VALUE")) {
                            valueIndex = j;
                        }
                        j++;
                    }
                } else {
                    this.cache.map.put(row[keyIndex], row[valueIndex]);
                }
                i++;
            }
        } catch (Exception e) {
            // Failures are only logged, so the unlock and the notification below still run.
            Logger.logDebugException("DataCache", e);
        }
        this.cache.lock.writeLock().unlock();
        this.cache.notifyObservers();
    }

    public CacheLoadTask(ConfigHolder cache) {
        this.cache = cache;
    }
    
}
