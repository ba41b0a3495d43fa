/*
 * Imports a game pack from a ZIP opened through a content Uri, streaming each entry in 64 KiB
 * chunks into a fresh staging directory under filesDir while checking entry paths and remaining
 * free space. It then reads the staged manifest.json, requires ABI arm64-v8a at version 1, and
 * checks the game library and game/EBOOT.ELF against any SHA-256 digests the manifest lists. Only
 * after all checks pass is staging moved over p2_pack. readInstalledManifest reads that same
 * manifest back, so both sides depend on the same directory layout and key names.
 */
package com.welmevan.shell

import android.content.Context
import android.net.Uri
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Streamed ZIP import from SAF Uri (never load entire pack into RAM).
 * Verifies manifest + SHA-256 before activating at filesDir/p2_pack/.
 */
object PackImporter {
    data class ImportResult(
        val discId: String,
        val profile: String,
        val fileCount: Int,
        val totalBytes: Long,
    )

    /**
     * Runs on the caller's thread and calls onProgress once per extracted file with running
     * totals; any exception thrown before the final move leaves the existing p2_pack as it was.
     */
    fun importFromUri(
        context: Context,
        zipUri: Uri,
        onProgress: (files: Int, bytes: Long, currentPath: String) -> Unit,
    ): ImportResult {
        val staging = File(context.filesDir, "p2_pack_staging")
        val dest = File(context.filesDir, "p2_pack")
        if (staging.exists()) staging.deleteRecursively()
        staging.mkdirs()

        /**
         * The trailing separator makes the prefix test reject a sibling path such as
         * p2_pack_staging2 that only shares the name prefix.
         */
        val stagingCanonical = staging.canonicalPath + File.separator
        /**
         * Free space is sampled once, and every later check compares the running total against
         * this snapshot.
         */
        val availableBytes = StatFs(context.filesDir.absolutePath).availableBytes
        // Free space (64 MiB) that must remain after extraction
        val minRequired = 64L * 1024 * 1024

        var totalBytes = 0L
        var fileCount = 0
        val buf = ByteArray(65536)

        context.contentResolver.openInputStream(zipUri)?.use { fis ->
            ZipInputStream(fis).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val outFile = File(staging, entry.name)
                        val outCanonical = outFile.canonicalPath
                        if (!outCanonical.startsWith(stagingCanonical)) {
                            throw SecurityException("Blocked zip-slip entry: ${entry.name}")
                        }
                        // Entries of unknown size (-1) or zero size skip this early check and rely
                        // on the per-chunk check. Example: with 100 MiB free and 30 MiB already
                        // written, a 10 MiB entry gives 30 + 10 + 64 = 104 > 100 and is rejected
                        // before any of it is written.
                        if (entry.size > 0) {
                            if (totalBytes + entry.size + minRequired > availableBytes) {
                                throw IllegalStateException("Insufficient storage space for game pack")
                            }
                        }
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { fos ->
                            var n: Int
                            while (zis.read(buf).also { n = it } > 0) {
                                totalBytes += n
                                // The total is checked before each write, so the chunk that would
                                // cross the limit is never written.
                                if (totalBytes + minRequired > availableBytes) {
                                    throw IllegalStateException("Insufficient storage space during extraction")
                                }
                                fos.write(buf, 0, n)
                            }
                        }
                        fileCount++
                        onProgress(fileCount, totalBytes, entry.name)
                    }
                    // Directory entries also reach this point but produce nothing, because folders
                    // are created only through parentFile.mkdirs.
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        } ?: throw IllegalStateException("Unable to open selected ZIP")

        val manifestFile = File(staging, "manifest.json")
        if (!manifestFile.isFile) {
            throw IllegalArgumentException("Missing manifest.json in pack ZIP")
        }
        val manifest = JSONObject(manifestFile.readText())
        /**
         * Missing keys yield an empty string and -1, so a manifest without abi or abi_version
         * fails the ABI check.
         */
        val abi = manifest.optString("abi")
        val abiVersion = manifest.optInt("abi_version", -1)
        val discId = manifest.optString("disc_id", "ULUS-10584")
        val profile = manifest.optString("profile", "p2is")
        val gameLibRel = manifest.optString("game_lib", "lib/arm64-v8a/libp2is_game.so")
        val expectedLibSha = manifest.optString("game_lib_sha256")
        val expectedElfSha = manifest.optString("eboot_elf_sha256")

        if (abi != "arm64-v8a" || abiVersion != 1) {
            throw IllegalArgumentException("Incompatible pack ABI ($abi v$abiVersion)")
        }

        val gameLib = File(staging, gameLibRel)
        val ebootElf = File(staging, "game/EBOOT.ELF")
        if (!gameLib.isFile || !ebootElf.isFile) {
            throw IllegalArgumentException("Pack missing game library or EBOOT.ELF")
        }

        /**
         * An empty or absent digest skips verification; the computed digest is lowercase hex, so
         * an uppercase digest in the manifest never matches.
         */
        if (expectedLibSha.isNotEmpty() && sha256(gameLib) != expectedLibSha) {
            throw SecurityException("SHA-256 mismatch on $gameLibRel")
        }
        if (expectedElfSha.isNotEmpty() && sha256(ebootElf) != expectedElfSha) {
            throw SecurityException("SHA-256 mismatch on game/EBOOT.ELF")
        }

        // Game library: read-only, readable by everyone
        gameLib.setWritable(false, false)
        gameLib.setReadable(true, false)

        if (dest.exists()) dest.deleteRecursively()
        /**
         * renameTo is tried first; if it fails, the tree is copied and the staging copy removed.
         */
        if (!staging.renameTo(dest)) {
            staging.copyRecursively(dest, overwrite = true)
            staging.deleteRecursively()
        }
        /**
         * Reapplied at the final location, where on the copy path the library is a newly written
         * file.
         */
        File(dest, gameLibRel).setWritable(false, false)

        return ImportResult(discId, profile, fileCount, totalBytes)
    }

    data class InstalledManifest(
        val discId: String,
        val profile: String,
        val gameLibRel: String,
        val gameLibSha256: String,
    )

    /**
     * Returns null when no pack is installed or the manifest does not parse; missing keys fall
     * back to the same defaults the importer uses.
     */
    fun readInstalledManifest(context: Context): InstalledManifest? {
        val m = File(context.filesDir, "p2_pack/manifest.json")
        if (!m.isFile) return null
        return runCatching {
            val j = JSONObject(m.readText())
            InstalledManifest(
                discId = j.optString("disc_id", "ULUS-10584"),
                profile = j.optString("profile", "p2is"),
                gameLibRel = j.optString("game_lib", "lib/arm64-v8a/libp2is_game.so"),
                gameLibSha256 = j.optString("game_lib_sha256", ""),
            )
        }.getOrNull()
    }

    fun readInstalledDiscId(context: Context): String? = readInstalledManifest(context)?.discId

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            var n: Int
            while (input.read(buf).also { n = it } > 0) {
                md.update(buf, 0, n)
            }
        }
        // Masking with 0xff turns a negative byte such as -1 into 255, which prints as ff.
        return md.digest().joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
    }
}
