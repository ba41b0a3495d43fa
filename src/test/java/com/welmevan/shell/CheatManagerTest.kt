/*
 * Checks CheatManager against cheat files written straight into filesDir/cheats: which blocks a
 * parse keeps, that saved toggles and the master switch are read back, and that text without cheat
 * names is refused. Each test builds its file by hand, so the expected names and blocks can be
 * traced line by line.
 */
package com.welmevan.shell

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CheatManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun writeUserCheats(fileName: String, text: String) =
        File(context.filesDir, "cheats/$fileName").apply { parentFile!!.mkdirs() }.writeText(text)

    @Test
    fun parseKeepsThisDiscAndUnscopedCheatsAndDropsOrphanLines() {
        // The first _L line comes before any name and is dropped; "Free" has no _S line above it
        // and is kept; "Other disc" falls under another disc's _S and is dropped; "Mine" follows
        // this disc's _S. Each rawBlock holds only the _L lines under its name.
        writeUserCheats(
            "ULUS10584_user.ini",
            """
            _L 0x00000001 0x1
            _C0 Free
            _L 0x00000002 0x2
            _S ULJM-05000
            _C0 Other disc
            _L 0x00000003 0x3
            _S ULUS-10584
            _C1 Mine
            _L 0x00000004 0x4
            """.trimIndent(),
        )

        val cheats = CheatManager.parseCheats(context, "ULUS-10584", "hash")

        assertEquals(listOf("Free", "Mine"), cheats.map { it.name })
        assertEquals(listOf("_L 0x00000002 0x2", "_L 0x00000004 0x4"), cheats.map { it.rawBlock })
        assertEquals("ULUS-10584", cheats[0].discId)
    }

    @Test
    fun savedTogglesAreReadBackUnderTheNormalisedDiscId() {
        writeUserCheats("AB12_user.ini", "_C0 One\n_L 0x1 0x1\n_C0 Two\n_L 0x2 0x2\n")
        // The file is named AB12, and state saved under "ab-12" is read back under "AB12", so both
        // spellings reach one file and one stored state.
        val items = CheatManager.parseCheats(context, "ab-12", "0123456789abcdef")
        items[1].enabled = true

        CheatManager.saveState(context, "ab-12", "0123456789abcdef", true, items)

        assertEquals(listOf(false, true), CheatManager.parseCheats(context, "AB12", "0123456789abcdef").map { it.enabled })
        assertTrue(CheatManager.isMasterEnabled(context, "AB12", "0123456789abcdef"))
    }

    @Test
    fun importRefusesTextWithoutCheatsAndWritesNothing() {
        val file = File(context.cacheDir, "notes.txt").apply { writeText("_L 0x1 0x1\njust notes\n") }

        // The text has an _L line but no cheat name, and nothing is stored after the refusal.
        val e = assertThrows(IllegalArgumentException::class.java) {
            CheatManager.importCheatFile(context, "ULUS-10584", Uri.fromFile(file))
        }

        assertEquals("CWCheat format (_C0/_C1/_L) not found", e.message)
        assertEquals("", CheatManager.loadAllText(context, "ULUS-10584"))
    }
}
