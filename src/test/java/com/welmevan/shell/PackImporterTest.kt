/*
 * Runs PackImporter.importFromUri on ZIPs built by TestPacks and checks what lands under
 * filesDir/p2_pack and in the installed manifest. One test installs a good pack. The other feeds
 * five broken packs in turn and checks that each is refused with its message while the earlier
 * install stays intact.
 */
package com.welmevan.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PackImporterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun goodPackInstallsAndIsReadBack() {
        val entries = TestPacks.packEntries("ULJM-05000")
        val progress = mutableListOf<String>()
        TestPacks.registerFreeSpace(context)
        val uri = TestPacks.zip(File(context.cacheDir, "good.zip"), entries)

        // The callback's last report has the file count 3 and the path of the last entry, since
        // the zip is written as manifest, library, then ELF.
        val result = PackImporter.importFromUri(context, uri) { files, _, path -> progress.add("$files $path") }

        assertEquals("ULJM-05000", result.discId)
        assertEquals(3, result.fileCount)
        assertEquals("3 game/EBOOT.ELF", progress.last())
        val installed = PackImporter.readInstalledManifest(context)!!
        assertEquals("ULJM-05000", installed.discId)
        assertEquals(TestPacks.LIB, installed.gameLibRel)
        // The manifest records the library's relative path and the SHA-256 of its bytes.
        assertEquals(TestPacks.sha256(entries.getValue(TestPacks.LIB)), installed.gameLibSha256)
        assertTrue(File(context.filesDir, "p2_pack/game/EBOOT.ELF").isFile)
    }

    @Test
    fun badPacksAreRefusedAndLeaveTheInstalledPack() {
        TestPacks.install(context, "ULUS-10584")
        val before = PackImporter.readInstalledManifest(context)
        val bad = mapOf(
            "Blocked zip-slip entry: ../evil.bin" to TestPacks.packEntries("NEW-1").apply { put("../evil.bin", ByteArray(4)) },
            "Incompatible pack ABI (x86_64 v1)" to TestPacks.packEntries("NEW-1", abi = "x86_64"),
            "Missing manifest.json in pack ZIP" to TestPacks.packEntries("NEW-1").apply { remove("manifest.json") },
            "Pack missing game library or EBOOT.ELF" to TestPacks.packEntries("NEW-1").apply { remove("game/EBOOT.ELF") },
            "SHA-256 mismatch on ${TestPacks.LIB}" to TestPacks.packEntries("NEW-1").apply { put(TestPacks.LIB, "tampered".toByteArray()) },
        )
        // Each case rewrites the same bad.zip; RuntimeException matches any unchecked subtype the
        // refusals throw, and after each refusal the installed manifest must be unchanged.
        bad.forEach { (message, entries) ->
            val uri = TestPacks.zip(File(context.cacheDir, "bad.zip"), entries)
            val e = assertThrows(RuntimeException::class.java) { PackImporter.importFromUri(context, uri) { _, _, _ -> } }
            assertEquals(message, e.message)
            assertEquals(before, PackImporter.readInstalledManifest(context))
        }
        // The library file still holds the ULUS-10584 content, so no refused pack overwrote it,
        // not even the ones using the same library path.
        assertEquals("game library of ULUS-10584", File(context.filesDir, "p2_pack/${TestPacks.LIB}").readText())
    }
}
