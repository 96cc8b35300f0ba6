/*
 * Copies a collection's elements into an Object array, following the Collection toArray contracts
 * while allowing the size to change during iteration. Both functions start from the reported size,
 * grow the array when more elements arrive, and trim or null-terminate it when fewer do. EMPTY is
 * the single shared zero-length result.
 */
@file:JvmName("CollectionToArray")

package h5

@JvmField
val EMPTY = emptyArray<Any?>()

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY
    val iterator = collection.iterator()
    if (!iterator.hasNext()) return EMPTY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // grow by about half, capped just below Int.MAX_VALUE
            var newSize = (i * 3 + 1).ushr(1)
            // With i = 10, the new size is 31 ushr 1 = 15. This branch runs only when that
            // arithmetic no longer yields a value above i.
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) return result.copyOf(i)
        }
    }
}

fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    
    if (size == 0) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // A caller array that is large enough is filled in place. Otherwise a new array with the same
    // component type and the reported size is made.
    var result = if (size <= array.size) array
    else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            
            // grow by about half, capped just below Int.MAX_VALUE
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) {
                // A new array is trimmed to i elements. The caller's array instead gets null in
                // the slot after the last element.
                if (result !== array) return result.copyOf(i)
                array[i] = null
                return array
            }
        }
    }
}
