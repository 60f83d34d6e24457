/*
 * Wraps a lambda as a LiveData Observer that passes on each value.
 */
package sh.sar.basedbank.ui.home

import androidx.lifecycle.Observer

internal fun <T> toObserver(block: (T) -> Unit): Observer<T> = Observer { value -> block(value) }
