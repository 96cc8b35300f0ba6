/*
 * Holds a fixed array of four attribute resource ids.
 */
package swipeback;

public final class AttrIds {
    public static final int[] attrs = {
            2130904287,
            2130904288,
            2130904289,
            2130904290
    };
}
