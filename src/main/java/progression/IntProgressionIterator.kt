/*
 * Yields start, start+step and so on, and stops after returning the value equal to end.
 */
package progression

import java.util.NoSuchElementException

class IntProgressionIterator(start: Int, val end: Int, val step: Int) : IntIterator() {
    var remaining: Boolean = if (step > 0) start <= end else start >= end
    var next: Int = if (remaining) start else end
    override fun hasNext(): Boolean {
        return this.remaining
    }

    override fun nextInt(): Int {
        val value: Int = this.next
        if (value == this.end) {
            // An empty progression sets next to end when it is built, so the first nextInt call
            // throws here.
            if (!this.remaining) throw NoSuchElementException()
            this.remaining = false
        } else {
            this.next += this.step
        }

        return value
    }
}
