package app.storage.prefs;

import java.util.Map;

/**
 * 只是 Java 的简单 KeyValuePair 实现 - 不保证线程安全
 * 使用：new KeyValuePair<Integer, String>(101, "love");
 */
public class KeyValuePair<K, V> implements Map.Entry<K, V> {

	/**
	 * The fields are public, so key and value can also change without going through setValue.
	 */
	public K key;
	public V value;

	public KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		V previous = this.value;
		this.value = value;
		return previous;
	}
}
