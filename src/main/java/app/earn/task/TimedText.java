package app.earn.task;

/**
 * Mutable pair of a text and its timestamp.
 */
public class TimedText {
	public String text;
	public long timestamp;

	public TimedText(long timestamp, String text) {
		this.text = text;
		this.timestamp = timestamp;
	}
}
