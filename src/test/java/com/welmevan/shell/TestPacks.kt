/*
 * Builds the ZIP files the tests import: valid game packs whose manifest matches their contents,
 * arbitrary archives, and a complete install. Tests change the returned entry map to introduce one
 * fault at a time.
 */
package com.welmevan.shell

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Game packs and other ZIPs made by the tests. */
object TestPacks {
    const val LIB = "lib/arm64-v8a/libp2is_game.so"

    /**
     * Lowercase hex with two digits per byte, so a 32-byte digest gives 64 characters.
     */
    fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /** The entries of a good pack for [discId]; a test edits them to break it. */
    fun packEntries(discId: String = "ULUS-10584", abi: String = "arm64-v8a"): MutableMap<String, ByteArray> {
        val lib = "game library of $discId".toByteArray()
        val elf = "EBOOT of $discId".toByteArray()
        // The manifest's hashes are computed from the same bytes written to the archive, so an
        // untouched pack installs, while replacing LIB's bytes gives a mismatch.
        val manifest = JSONObject().put("disc_id", discId).put("abi", abi).put("abi_version", 1)
            .put("game_lib", LIB).put("game_lib_sha256", sha256(lib)).put("eboot_elf_sha256", sha256(elf))
        return mutableMapOf("manifest.json" to manifest.toString().toByteArray(), LIB to lib, "game/EBOOT.ELF" to elf)
    }

    fun zip(file: File, entries: Map<String, ByteArray>): Uri {
        // Entries are written in the map's iteration order, which for mutableMapOf is insertion
        // order.
        ZipOutputStream(file.outputStream()).use { zos ->
            entries.forEach { (name, data) -> zos.putNextEntry(ZipEntry(name)); zos.write(data); zos.closeEntry() }
        }
        return Uri.fromFile(file)
    }

    /** StatFs reports no free space under Robolectric until the host registers some. */
    fun registerFreeSpace(context: Context) =
        ShadowStatFs.registerStats(context.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)

    fun install(context: Context, discId: String = "ULUS-10584"): PackImporter.ImportResult {
        // The import needs the free space registered first; the archive is named after the disc ID
        // in cacheDir, and progress is ignored.
        registerFreeSpace(context)
        val uri = zip(File(context.cacheDir, "$discId.zip"), packEntries(discId))
        return PackImporter.importFromUri(context, uri) { _, _, _ -> }
    }
}
