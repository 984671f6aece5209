/*
 * Ten attribute ids in one fixed array, shared through a public field.
 */
package app.theme;

/**
 * Attribute resource ids.
 */
public final class ThemeAttrIds {
    public static final int[] attrIds = {2130903341, 2130903402, 2130903405, 2130903406, 2130903407, 2130903408,
            2130903409, 2130903410, 2130903411, 2130903412};
}
