/*
 * Int-valued tier level with shared constants for zero to four; equality and hashing use only the
 * int, so new Tier(2) equals TIER_TWO.
 */
package agconnect;

import java.util.Arrays;

public final class Tier {
    public static final Tier TIER_ZERO = new Tier(0);
    public static final Tier TIER_ONE = new Tier(1);
    public static final Tier TIER_TWO = new Tier(2);
    public static final Tier TIER_THREE = new Tier(3);
    public static final Tier TIER_FOUR = new Tier(4);
    public final int value;

    public Tier(int tier) {
        this.value = tier;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object != null && this.getClass() == object.getClass()) {
            Tier other = (Tier) object;
            return this.value == other.value;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Boxes the int into a one-element array, so the hash is 31 plus the value, e.g. 33 for
        // TIER_TWO.
        return Arrays.hashCode(new Object[]{this.value});
    }
}
