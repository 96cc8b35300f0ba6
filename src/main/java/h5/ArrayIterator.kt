package h5

import java.util.NoSuchElementException

/**
 * An [Iterator] over an [array].
 */
class ArrayIterator<T>(val array: Array<out T>) : Iterator<T> {
    
    /**
     * Index of the next element to be returned by [next].
     */
    private var index = 0
    
    override fun hasNext(): Boolean = index < array.size
    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException){
            // Undoes the increment, so later next() calls keep throwing and hasNext stays false.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
