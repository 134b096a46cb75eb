/*
 * Copies a collection's elements into an Object array, trusting the iterator rather than size(),
 * so a collection that grows or shrinks while being read still yields exactly the elements seen.
 * The one-argument form allocates its own array and returns the shared empty array when there is
 * nothing to copy. The two-argument form fills the caller's array when it is large enough, and
 * otherwise allocates one with the same component type.
 */
@file:JvmName("a_2")

package f.c.a

/**
 * Shared zero-length result, returned by the one-argument form for empty input so no new array is
 * allocated.
 */
@JvmField
val a: Array<Any?> = arrayOfNulls<Any>(0)

fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return a
    val iter = collection.iterator()
    if (!iter.hasNext()) return a
    var result = arrayOfNulls<Any?>(size)
    var index = 0
    while (true) {
        result[index++] = iter.next()
        if (index >= result.size) {
            if (!iter.hasNext()) return result
            // Grow by about half, capped just below Int.MAX_VALUE.
            val newCapacity = (index * 3 + 1).ushr(1).let {
                // The unsigned shift keeps the value correct past Int overflow (index 10 gives 31
                // ushr 1 = 15); it drops to index or below only for very large index, where the
                // cap applies.
                if (it <= index) {
                    if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    Int.MAX_VALUE - 2
                } else it
            }
            result = result.copyOf(newCapacity)
        } else {
            // The iterator ended before the size() estimate was reached, so the array is trimmed
            // to the count actually read.
            if (!iter.hasNext()) return result.copyOf(index)
        }
    }
}

fun a(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // A null in slot 0 marks an empty result for callers, following the
        // Collection.toArray(T[]) contract.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iter = collection.iterator()
    if (!iter.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    @Suppress("UNCHECKED_CAST")
    var result = if (size <= array.size) array
    else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var index = 0
    while (true) {
        result[index++] = iter.next()
        if (index >= result.size) {
            if (!iter.hasNext()) return result
            // Grow by about half, capped just below Int.MAX_VALUE.
            val newCapacity = (index * 3 + 1).ushr(1).let {
                if (it <= index) {
                    if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    Int.MAX_VALUE - 2
                } else it
            }
            result = result.copyOf(newCapacity)
        } else {
            if (!iter.hasNext()) {
                // The caller's array is kept, and a null just after the last element marks where
                // the copied data ends.
                if (result === array) {
                    array[index] = null
                    return array
                }
                return result.copyOf(index)
            }
        }
    }
}
