/*
 * Lets a plain lambda act as an Observer, so each change goes straight into the function. Equality
 * and hashing come from the wrapped function, so two wrappers around the same function compare
 * equal.
 */
package com.ralronia.aegis.ui.view.internal

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * A simple wrapper class that allows using a function as an `Observer`.
 */
internal class FunctionObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Any observer that also exposes a function delegate counts as equal when the delegates match.
     * Observers of other kinds never match.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            functionDelegate == other.functionDelegate
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
