/*
 * Loads a pack's game library by path and declares the native start and input calls it provides.
 */
package com.welmevan.shell

/** The app's JNI object for the game library that an installed pack brings. */
object GameBridge {
    fun load(libPath: String) = System.load(libPath)
    external fun start(packDir: String, saveRoot: String, settings: PerfSettings, cheats: String)
    external fun setInput(buttons: Int, lx: Int, ly: Int, fastForward: Boolean)
}
