/*
 * Checks SaveManager's ZIP export and import of the save data folder: a round trip restores file
 * contents, both archive prefixes are accepted, and an entry that climbs out of the folder is
 * refused.
 */
package com.welmevan.shell

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val saves get() = SaveManager.saveDataDir(context)

    @Test
    fun exportThenImportGivesTheSameFiles() {
        File(saves, "ULUS10584DATA00/DATA.BIN").apply { parentFile!!.mkdirs() }.writeText("slot 0")
        File(saves, "ULUS10584DATA01/ICON0.PNG").apply { parentFile!!.mkdirs() }.writeText("icon")
        val zip = Uri.fromFile(File(context.cacheDir, "saves.zip"))

        assertEquals(2, SaveManager.exportSavesToUri(context, zip))
        // saveDataDir lies under saveRootDir, so deleting the root removes both saves and the
        // import must recreate them.
        SaveManager.saveRootDir(context).deleteRecursively()
        assertEquals(2, SaveManager.importSavesFromUri(context, zip))

        assertEquals("slot 0", File(saves, "ULUS10584DATA00/DATA.BIN").readText())
        assertEquals("icon", File(saves, "ULUS10584DATA01/ICON0.PNG").readText())
    }

    @Test
    fun importPlacesBothPrefixesUnderTheRootAndRefusesEscapes() {
        // One entry carries the longer prefix and one the shorter; both land directly under
        // saveDataDir, as A and B.
        val good = TestPacks.zip(
            File(context.cacheDir, "good.zip"),
            mapOf("PSP/SAVEDATA/A/DATA.BIN" to "a".toByteArray(), "SAVEDATA/B/DATA.BIN" to "b".toByteArray()),
        )
        assertEquals(2, SaveManager.importSavesFromUri(context, good))
        assertEquals("a", File(saves, "A/DATA.BIN").readText())
        assertEquals("b", File(saves, "B/DATA.BIN").readText())

        val evil = TestPacks.zip(File(context.cacheDir, "evil.zip"), mapOf("SAVEDATA/../../evil.bin" to "x".toByteArray()))
        // The .. steps point outside the save data folder; the import throws SecurityException and
        // leaves no evil.bin under the save root.
        val e = assertThrows(SecurityException::class.java) { SaveManager.importSavesFromUri(context, evil) }
        assertEquals("Blocked zip-slip save entry: SAVEDATA/../../evil.bin", e.message)
        assertFalse(File(SaveManager.saveRootDir(context), "evil.bin").exists())
    }
}
