package app.talrinix.ad;

/**
 * Type of PositionImpl.listener; callers cast it to PositionLoadListener.
 */
public interface PositionListener {
}
