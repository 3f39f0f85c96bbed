/*
 * Adapts a Kotlin no-argument lambda to Runnable by calling it from run.
 */
package com.jalmetia.myme

private class Function0Runnable(private val function: () -> Unit) : Runnable {
    override fun run() {
        function()
    }
}
