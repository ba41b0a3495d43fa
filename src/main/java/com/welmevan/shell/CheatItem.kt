/*
 * Value record for one parsed cheat; only enabled changes after parsing.
 */
package com.welmevan.shell

data class CheatItem(
    val name: String,
    val discId: String,
    val rawBlock: String,
    var enabled: Boolean
)
