/*
 * An inclusive integer range with step 1. Any range whose first bound is greater than its last is
 * empty, as EMPTY (1..0) is.
 */
package progression

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    val start: Int
        get() = first
    val endInclusive: Int
        get() = last

    companion object {
        val NONE: IntRange? = null
        val EMPTY: IntRange = IntRange(1, 0)
    }

    override fun isEmpty(): Boolean {
        return this.first > this.last
    }

    public override fun equals(other: Any?): Boolean {
        // All empty ranges are equal whatever their bounds, so 5..2 equals 1..0.
        return other is IntRange && (this.isEmpty() && other.isEmpty() || this.first == other.first && this.last == other.last)
    }

    public override fun hashCode(): Int {
        // Every empty range hashes to -1, which keeps hashCode consistent with equals; the
        // non-empty range 2..5 gives 2*31+5 = 67.
        if (this.isEmpty()) {
            return -1
        } else {
            return this.first * 31 + this.last
        }
    }

    public override fun toString(): String {
        return StringBuilder().append(this.first).append("..").append(this.last).toString()
    }
}
