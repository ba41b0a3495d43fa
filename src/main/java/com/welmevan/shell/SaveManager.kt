/*
 * Copies the app's save folder to and from a user-chosen ZIP through the content resolver. Both
 * directions use the same directory under the app's private files dir, which saveDataDir creates
 * on demand, so either call works before any save exists. Export stores each regular file under a
 * "SAVEDATA/" prefix; import strips that or a "PSP/SAVEDATA/" prefix and writes entries back,
 * overwriting same-named files. Each returns how many files it copied.
 */
package com.welmevan.shell

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object SaveManager {
    fun saveRootDir(context: Context): File {
        return File(context.filesDir, "p2_save").apply { mkdirs() }
    }

    fun saveDataDir(context: Context): File {
        return File(saveRootDir(context), "PSP/SAVEDATA").apply { mkdirs() }
    }

    @Throws(IOException::class)
    fun exportSavesToUri(context: Context, destZipUri: Uri): Int {
        val root = saveDataDir(context)
        // The sequence is lazy, so files are found while the ZIP is being written.
        val files = root.walkTopDown()
            .filter { it.isFile }
        val buffer = ByteArray(32 * 1024)
        var exported = 0
        // A null stream from the resolver falls through to error, which throws
        // IllegalStateException.
        context.contentResolver.openOutputStream(destZipUri)?.use { out ->
            ZipOutputStream(out).use { zos ->
                files.forEach { file ->
                    val rel = file.relativeTo(root).invariantSeparatorsPath
                    zos.putNextEntry(ZipEntry("SAVEDATA/$rel"))
                    FileInputStream(file).use { input ->
                        var n = input.read(buffer)
                        while (n > 0) {
                            zos.write(buffer, 0, n)
                            n = input.read(buffer)
                        }
                    }
                    zos.closeEntry()
                    exported++
                }
            }
        } ?: error("Unable to open destination save ZIP")
        return exported
    }

    @Throws(IOException::class)
    fun importSavesFromUri(context: Context, srcZipUri: Uri): Int {
        val root = saveDataDir(context)
        var imported = 0
        val buffer = ByteArray(32 * 1024)
        // The trailing separator stops a sibling such as "SAVEDATA2" from passing the prefix check
        // below.
        val rootCanon = root.canonicalPath + File.separator
        context.contentResolver.openInputStream(srcZipUri)?.use { input ->
            ZipInputStream(input).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // Normalizing slashes first lets "\SAVEDATA\X" or "/SAVEDATA/X" match the
                        // prefixes.
                        val raw = entry.name.replace('\\', '/').trimStart('/')
                        // Accept entries stored with either a "PSP/SAVEDATA/" or "SAVEDATA/" prefix
                        val relative = when {
                            raw.startsWith("PSP/SAVEDATA/") -> raw.removePrefix("PSP/SAVEDATA/")
                            raw.startsWith("SAVEDATA/") -> raw.removePrefix("SAVEDATA/")
                            else -> raw
                        }
                        // An entry named just "SAVEDATA/" becomes empty here and is skipped.
                        if (relative.isNotEmpty()) {
                            val out = File(root, relative)
                            val outCanon = out.canonicalPath
                            // Reject entries that would resolve outside the save directory
                            if (!outCanon.startsWith(rootCanon)) {
                                throw SecurityException("Blocked zip-slip save entry: ${entry.name}")
                            }
                            out.parentFile?.mkdirs()
                            FileOutputStream(out).use { fos ->
                                var n = zis.read(buffer)
                                while (n > 0) {
                                    fos.write(buffer, 0, n)
                                    n = zis.read(buffer)
                                }
                            }
                            imported++
                        }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        } ?: error("Unable to open save ZIP")
        return imported
    }
}
