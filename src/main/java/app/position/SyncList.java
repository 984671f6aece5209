/*
 * List shared across threads: copyItems takes a snapshot and replaceItems swaps contents, both
 * under the list's own lock.
 */
package app.position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncList<E> {
    public List<E> items = Collections.synchronizedList(new ArrayList<E>());

    public List<E> copyItems() {
        ArrayList<E> arrayList = new ArrayList<E>();
        synchronized (items) {
            arrayList.addAll(items);
        }
        return arrayList;
    }

    public void replaceItems(List<E> newItems) {
        // An empty new list keeps the old items rather than clearing them.
        if (newItems.isEmpty()) {
            return;
        }

        synchronized (items) {
            items.clear();
            items.addAll(newItems);
        }
    }
}
