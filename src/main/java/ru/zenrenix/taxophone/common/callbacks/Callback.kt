/*
 * A no-argument action; being a fun interface, a Kotlin lambda can implement it.
 */
package ru.zenrenix.taxophone.common.callbacks

fun interface Callback {
    fun call()
}
