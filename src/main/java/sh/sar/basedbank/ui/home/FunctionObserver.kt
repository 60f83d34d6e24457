package sh.sar.basedbank.ui.home

import androidx.lifecycle.Observer

/**
 * Wraps a lambda as an Observer<T>.
 * LiveData identifies observers by equality, so [equals] compares the underlying lambda.
 */
internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = function(value)
    /**
     * Two wrappers around the same lambda instance compare equal, so removing a fresh wrapper
     * removes the registered one.
     */
    override fun equals(other: Any?): Boolean = other is FunctionObserver<*> && function == other.function
    override fun hashCode(): Int = function.hashCode()
}
