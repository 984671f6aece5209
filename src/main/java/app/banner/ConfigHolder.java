package app.banner;

/**
 * count starts at zero and listener stays null until a caller assigns them.
 */
public class ConfigHolder extends b.r.a.a_2 {
    public int count = 0;
    public Listener listener;

    public interface Listener {

    }
}
