// Stand-in for korlibs.io.concurrent.atomic (korio, not served here): atomic Int and reference holders.
package korlibs.io.concurrent.atomic

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class KorAtomicInt(initial: Int) {
    private val atomic = AtomicInteger(initial)

    var value: Int
        get() = atomic.get()
        set(value) = atomic.set(value)

    fun compareAndSet(expect: Int, update: Int): Boolean = atomic.compareAndSet(expect, update)

    fun addAndGet(delta: Int): Int = atomic.addAndGet(delta)

    override fun toString(): String = "$value"
}

class KorAtomicRef<T>(initial: T) {
    private val atomic = AtomicReference(initial)

    var value: T
        get() = atomic.get()
        set(value) = atomic.set(value)

    fun compareAndSet(expect: T, update: T): Boolean = atomic.compareAndSet(expect, update)

    override fun toString(): String = "$value"
}

fun <T> korAtomic(initial: T): KorAtomicRef<T> = KorAtomicRef(initial)

fun KorAtomicInt.incrementAndGet(): Int = addAndGet(1)
