package com.welmevan.shell

/** Performance profile and render settings. */
data class PerfSettings(
    val profileKey: String,
    val profileLabel: String,
    val reason: String,
    val isManual: Boolean,
    val internalScale: Int,
    val framerateMode: Int,
    val textureFilter: Int,
    val aaMode: Int,
    val batterySaver: Boolean,
)
