/*
 * A Predicate for the stream path in applyConfig that treats two endcards as the same when their
 * minWidth values are equal.
 */
package app.position;

import app.glide.transform.ConfigPositionInfo;

import java.util.function.Predicate;

public class EndcardIdMatcher implements Predicate{
    public final ConfigPositionInfo endcard;

    @Override
    public boolean test(Object obj) {
        ConfigPositionInfo config = (ConfigPositionInfo) obj;
        return this.endcard.minWidth == config.minWidth;
    }
    public EndcardIdMatcher(PositionCache cache, ConfigPositionInfo config) {
        this.endcard = config;
    }


}
