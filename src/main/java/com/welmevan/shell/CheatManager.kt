/*
 * Loads cheat text in the _S/_C0/_C1/_L line format, turns it into CheatItem entries for one disc,
 * and keeps their on/off state in SharedPreferences. loadAllText joins a bundled asset with a
 * per-disc user file. parseCheats scans that text line by line and reads each cheat's flag from a
 * preferences file named by prefsName. saveState writes to the same preferences file, and
 * importCheatFile appends to the same user file.
 */
package com.welmevan.shell

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

object CheatManager {

    /**
     * Disc id and hash together pick the preferences file, so "ab-12" with a blank hash gives
     * "p2_cheats_AB12_nohash".
     */
    private fun prefsName(discId: String, gameHash: String): String {
        val cleanDisc = discId.replace("-", "").uppercase()
        val shortHash = gameHash.take(12).ifBlank { "nohash" }
        return "p2_cheats_${cleanDisc}_$shortHash"
    }

    /**
     * mkdirs runs on every call so the directory exists before importCheatFile appends to the
     * file.
     */
    private fun userCheatFile(context: Context, discId: String): File {
        val dir = File(context.filesDir, "cheats").apply { mkdirs() }
        val file = "${discId.replace("-", "").uppercase()}_user.ini"
        return File(dir, file)
    }

    fun loadAllText(context: Context, discId: String): String {
        // A missing or unreadable asset yields an empty default text instead of an exception.
        val defaultText = runCatching {
            context.assets.open("cheats/persona2_default.ini").bufferedReader().use { it.readText() }
        }.getOrDefault("")

        val userFile = userCheatFile(context, discId)
        val userText = if (userFile.isFile) userFile.readText() else ""

        return buildString {
            append(defaultText)
            // The line break keeps the user file's first line from joining the asset's last line.
            if (userText.isNotBlank()) {
                appendLine()
                append(userText)
            }
        }
    }

    fun parseCheats(context: Context, discId: String, gameHash: String): List<CheatItem> {
        val prefs = context.getSharedPreferences(prefsName(discId, gameHash), Context.MODE_PRIVATE)
        val fullText = loadAllText(context, discId)

        val items = mutableListOf<CheatItem>()
        // The section (curDisc) and the pending cheat's name and lines carry across loop
        // iterations until flush emits them.
        var curDisc = ""
        var curName: String? = null
        val curLines = mutableListOf<String>()

        // Emits the pending cheat when its disc section is unset or matches the requested disc
        fun flush() {
            val nm = curName ?: return
            val normTarget = discId.replace("-", "").uppercase()
            val normCur = curDisc.replace("-", "").uppercase()
            if (normCur.isBlank() || normCur == normTarget) {
                // A cheat with no section takes the requested disc id. Its flag is read from key
                // "c_" plus its name and defaults to off. Cheats with the same name share one
                // flag.
                items.add(
                    CheatItem(
                        name = nm,
                        discId = curDisc.ifBlank { discId },
                        rawBlock = curLines.joinToString("\n"),
                        enabled = prefs.getBoolean("c_${nm}", false)
                    )
                )
            }
            curName = null
            curLines.clear()
        }

        for (raw in fullText.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            when {
                // A disc section stays in effect until the next _S line; the pending cheat belongs
                // to the section before it.
                line.startsWith("_S ") -> {
                    // Flushing before the section changes keeps the pending cheat in its old
                    // section.
                    flush()
                    curDisc = line.removePrefix("_S ").trim()
                }
                line.startsWith("_C0 ") || line.startsWith("_C1 ") -> {
                    flush()
                    // substring(4) drops the four-character prefix. The 0 or 1 in it does not set
                    // enabled.
                    curName = line.substring(4).trim()
                }
                line.startsWith("_L ") -> {
                    // _L lines before any _C line are dropped.
                    if (curName != null) curLines.add(line)
                }
            }
        }
        // Emits the last cheat, which no later header flushes.
        flush()
        return items
    }

    fun isMasterEnabled(context: Context, discId: String, gameHash: String): Boolean {
        return context.getSharedPreferences(prefsName(discId, gameHash), Context.MODE_PRIVATE)
            .getBoolean("master_enabled", false)
    }

    fun saveState(context: Context, discId: String, gameHash: String, masterEnabled: Boolean, items: List<CheatItem>) {
        val editor = context.getSharedPreferences(prefsName(discId, gameHash), Context.MODE_PRIVATE).edit()
        editor.putBoolean("master_enabled", masterEnabled)
        // The keys match those parseCheats reads. apply writes in the background.
        items.forEach { editor.putBoolean("c_${it.name}", it.enabled) }
        editor.apply()
    }

    @Throws(IOException::class)
    fun importCheatFile(context: Context, discId: String, uri: Uri): Int {
        val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            ?: error("Unable to read cheat file")

        // Only _C0/_C1 lines are counted, so the returned count is the number of cheat headers.
        val validCount = text.lines().count { l ->
            val t = l.trim()
            t.startsWith("_C0 ") || t.startsWith("_C1 ")
        }

        require(validCount > 0) { "CWCheat format (_C0/_C1/_L) not found" }

        val dst = userCheatFile(context, discId)
        // The _S header puts the imported cheats in this disc's section, up to any _S line inside
        // the text.
        dst.appendText("\n_S $discId\n$text\n")
        return validCount
    }
}
