/*
 * Converts a value by dividing it by the source unit's factor and multiplying by the target unit's
 * factor. For example, convert(50, 0, 1) returns 0.5. An unknown source or target unit gives 0.
 */
package app.common;

import java.util.HashMap;
import java.util.Map;

public class UnitConverter {
    public static Map<Integer, Float> FACTORS = new HashMap<Integer, Float>() {{
        put(0, 100.0F);
        put(1, 1.0F);
        put(2, 74.907F);
    }};

    public static float convert(float v, int from, int to) {
        Float currentFactor;
        currentFactor = FACTORS.get(from);
        float i = currentFactor == null ? 0 : v / currentFactor;

        Float toFactor = FACTORS.get(to);
        if (toFactor != null) {
            return i * toFactor;
        }

        return 0;
    }
}
