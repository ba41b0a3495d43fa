package com.welmevan.stubs

import com.welmevan.shell.GameBridge
import com.welmevan.shell.PerfSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stand-in for the game's native library (libp2is_game.so and its renderer), which is not rebuilt.
 * Under Robolectric this shadow of GameBridge takes each call the app makes, prints one line with the
 * values it got and keeps them for the run to read.
 */
@Implements(GameBridge::class)
class ShadowGameBridge {
    data class Start(val packDir: String, val saveRoot: String, val settings: PerfSettings, val cheats: String)
    data class Input(val buttons: Int, val lx: Int, val ly: Int, val fastForward: Boolean)

    /**
     * Only records the path; unlike GameBridge.load, which calls System.load, no library is
     * loaded.
     */
    @Implementation
    fun load(libPath: String) {
        println("GameBridge.load $libPath")
        loads.add(libPath)
    }

    @Implementation
    fun start(packDir: String, saveRoot: String, settings: PerfSettings, cheats: String) {
        println("GameBridge.start packDir=$packDir saveRoot=$saveRoot settings=$settings cheats=${cheats.lines()}")
        starts.add(Start(packDir, saveRoot, settings, cheats))
    }

    @Implementation
    fun setInput(buttons: Int, lx: Int, ly: Int, fastForward: Boolean) {
        println("GameBridge.setInput buttons=0x${Integer.toHexString(buttons)} lx=$lx ly=$ly fastForward=$fastForward")
        inputs.add(Input(buttons, lx, ly, fastForward))
    }

    companion object {
        @JvmStatic val loads = mutableListOf<String>()
        @JvmStatic val starts = mutableListOf<Start>()
        @JvmStatic val inputs = mutableListOf<Input>()

        @JvmStatic
        @Resetter
        fun reset() {
            loads.clear()
            starts.clear()
            inputs.clear()
        }
    }
}
