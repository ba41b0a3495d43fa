/*
 * Starts the shell: it reads the performance settings, shows the touch overlay and, when a pack
 * manifest is installed, loads that pack's game library and starts the game. Overlay touches go to
 * GameBridge.setInput. MENU opens a dialog whose entries either change the overlay or open a file
 * picker, and onActivityResult routes the picker's answer by request code. Changes the game must
 * see, such as a new pack, cheats or a profile, are applied by recreate(), which runs onCreate
 * again.
 */
package com.welmevan.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import java.io.File
import kotlin.math.roundToInt

/**
 * The start: loads or detects the performance profile, shows the touch controls and, when a pack is
 * installed, loads its game library and starts the game. The MENU control opens the shell's menu.
 */
class MainActivity : Activity() {
    private lateinit var overlay: TouchOverlayView
    private lateinit var settings: PerfSettings
    /**
     * Null when no pack is installed; then no input reaches the game and the cheat entries only
     * show PACK_FIRST.
     */
    private var installed: PackImporter.InstalledManifest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app uses the system's Vulkan driver.
        settings = DeviceProfiler.loadOrDetectSettings(this, "system")
        // setInput is external, and calling it before GameBridge.load has loaded its library
        // throws UnsatisfiedLinkError, so input is forwarded only once a pack is installed.
        overlay = TouchOverlayView(
            this,
            onStateChanged = { buttons, lx, ly, ff -> if (installed != null) GameBridge.setInput(buttons, lx, ly, ff) },
            onMenuRequested = ::showMenu,
        )
        setContentView(overlay)

        val manifest = PackImporter.readInstalledManifest(this)
        installed = manifest
        if (manifest == null) {
            say("No game pack installed: import one from the menu (MENU).")
            return
        }
        // Japanese discs, such as ULJM-…, have J as their third letter and confirm with O.
        overlay.japanConfirmCircle = manifest.discId.getOrNull(2)?.uppercaseChar() == 'J'
        val packDir = File(filesDir, "p2_pack")
        // Load must come before start, since start is an external method of that library.
        GameBridge.load(File(packDir, manifest.gameLibRel).absolutePath)
        // Runs once per activity instance, so each recreate() starts the game again with the
        // settings and cheats stored at that moment.
        GameBridge.start(packDir.absolutePath, SaveManager.saveRootDir(this).absolutePath, settings, enabledCheats(manifest))
    }

    /**
     * Empty when the master switch is off; otherwise the raw blocks of the enabled cheats joined
     * by newlines, so one enabled cheat whose block holds the lines "_L 0x2 0x2" and "_L 0x3 0x3"
     * is passed as that block unchanged.
     */
    private fun enabledCheats(m: PackImporter.InstalledManifest): String {
        if (!CheatManager.isMasterEnabled(this, m.discId, m.gameLibSha256)) return ""
        return CheatManager.parseCheats(this, m.discId, m.gameLibSha256)
            .filter { it.enabled }
            .joinToString("\n") { it.rawBlock }
    }

    @Deprecated("Back ends the layout's edit mode before it leaves the app.")
    override fun onBackPressed() {
        // In edit mode the MENU control is dragged like the others, so Back ends edit mode, which
        // saves the layout.
        if (overlay.editLayoutMode) overlay.editLayoutMode = false else super.onBackPressed()
    }

    private fun showMenu() {
        val dialogPreset = overlay.preset == TouchOverlayView.Preset.DIALOG
        // Labels and actions stay paired, so the dialog's item index picks the matching action;
        // the toggle labels are read when the menu opens and name the switch that would happen
        // now.
        val entries = listOf<Pair<String, () -> Unit>>(
            "Edit layout" to {
                overlay.editLayoutMode = true
                say("Drag the controls, then press Back to save the layout.")
            },
            "Reset layout" to { overlay.resetPositions() },
            (if (dialogPreset) "Full controls" else "Dialog controls") to {
                overlay.preset = if (dialogPreset) TouchOverlayView.Preset.FULL else TouchOverlayView.Preset.DIALOG
            },
            (if (overlay.showFastForwardButton) "Hide fast-forward button" else "Show fast-forward button") to {
                overlay.showFastForwardButton = !overlay.showFastForwardButton
            },
            "Control size" to { chooseStep("Control size", SIZES, overlay.overlayScale) { overlay.overlayScale = it } },
            "Control opacity" to { chooseStep("Control opacity", OPACITIES, overlay.overlayAlpha) { overlay.overlayAlpha = it } },
            "Import game pack" to { pick(Intent.ACTION_OPEN_DOCUMENT, REQUEST_PACK, "application/zip") },
            "Export saves" to { pick(Intent.ACTION_CREATE_DOCUMENT, REQUEST_EXPORT_SAVES, "application/zip") },
            "Import saves" to { pick(Intent.ACTION_OPEN_DOCUMENT, REQUEST_IMPORT_SAVES, "application/zip") },
            "Import cheat file" to {
                if (installed == null) say(PACK_FIRST) else pick(Intent.ACTION_OPEN_DOCUMENT, REQUEST_CHEATS, "*/*")
            },
            "Cheats" to ::showCheats,
            "Performance" to ::showPerformance,
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
            .show()
    }

    /** The installed disc's cheats and the master switch; saving restarts the game with them. */
    private fun showCheats() {
        val m = installed ?: return say(PACK_FIRST)
        val items = CheatManager.parseCheats(this, m.discId, m.gameLibSha256)
        val dialog = AlertDialog.Builder(this).setTitle("Cheats")
        if (items.isEmpty()) {
            dialog.setMessage("No cheats for ${m.discId}. Add a cheat file with \"Import cheat file\".")
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        var master = CheatManager.isMasterEnabled(this, m.discId, m.gameLibSha256)
        val names = listOf("Cheats on (master switch)") + items.map { it.name }
        val checked = listOf(master) + items.map { it.enabled }
        // Row 0 is the master switch, so row n toggles items[n - 1]; master and items are local
        // copies, nothing is stored until Save, and Cancel drops every change.
        dialog.setMultiChoiceItems(names.toTypedArray(), checked.toBooleanArray()) { _, which, on ->
            if (which == 0) master = on else items[which - 1].enabled = on
        }
            .setPositiveButton("Save") { _, _ ->
                CheatManager.saveState(this, m.discId, m.gameLibSha256, master, items)
                // recreate() reruns onCreate, whose enabledCheats reads the saved state and passes
                // it to start.
                recreate()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** The profiles of device_profiles.json and Auto-detect; the game restarts with the choice. */
    private fun showPerformance() {
        val profiles = DeviceProfiler.loadProfilesJson(this).getJSONObject("profiles")
        val keys = profiles.keys().asSequence().toList()
        // A profile without a label shows its key; Auto-detect comes last, so its index equals
        // keys.size, which is how the click handler tells it apart.
        val labels = keys.map { profiles.getJSONObject(it).optString("label", it) } + "Auto-detect"
        AlertDialog.Builder(this)
            .setTitle("Performance: ${settings.profileLabel} (${settings.reason})")
            .setItems(labels.toTypedArray()) { _, which ->
                if (which < keys.size) DeviceProfiler.applyProfilePreset(this, keys[which], "Manual", true)
                else DeviceProfiler.resetToDefault(this, "system")
                // Both branches store settings that onCreate reads back through
                // loadOrDetectSettings after the restart.
                recreate()
            }
            .show()
    }

    /**
     * Labels are rounded percentages, so 0.6f shows as 60%. The current value is found by exact
     * float match; a value not in steps gives -1, which checks no row.
     */
    private fun chooseStep(title: String, steps: List<Float>, current: Float, apply: (Float) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(steps.map { "${(it * 100).roundToInt()}%" }.toTypedArray(), steps.indexOf(current)) { d, which ->
                apply(steps[which])
                d.dismiss()
            }
            .show()
    }

    private fun pick(action: String, requestCode: Int, type: String) {
        val intent = Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
        if (action == Intent.ACTION_CREATE_DOCUMENT) intent.putExtra(Intent.EXTRA_TITLE, "saves.zip")
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("The system file picker answers here.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker or an answer without a URI does nothing.
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            REQUEST_PACK -> importPack(uri)
            REQUEST_EXPORT_SAVES -> report { "Exported ${SaveManager.exportSavesToUri(this, uri)} save files" }
            REQUEST_IMPORT_SAVES -> report { "Imported ${SaveManager.importSavesFromUri(this, uri)} save files" }
            // The !! relies on the menu starting this picker only while a pack is installed.
            REQUEST_CHEATS -> report { "Imported ${CheatManager.importCheatFile(this, installed!!.discId, uri)} cheats" }
        }
    }

    /** A pack is large: it is read off the main thread, with its progress shown. */
    private fun importPack(uri: Uri) {
        val progress = AlertDialog.Builder(this)
            .setTitle("Import game pack")
            .setMessage("Reading the pack…")
            .setCancelable(false)
            .show()
        Thread {
            val result = runCatching {
                // Progress text is posted with runOnUiThread because the dialog may only change on
                // the UI thread; bytes are shown in KiB by integer division, so 3000 becomes 2.
                PackImporter.importFromUri(this, uri) { files, bytes, path ->
                    runOnUiThread { progress.setMessage("$files files, ${bytes / 1024} KiB\n$path") }
                }
            }
            runOnUiThread {
                progress.dismiss()
                // getOrThrow rethrows a failure inside report, so a refused pack shows its
                // exception message and a good one shows its disc ID and file count.
                report { result.getOrThrow().let { "Installed ${it.discId} (${it.fileCount} files)" } }
                // Only success restarts, so onCreate reads the new manifest; after a failure the
                // running activity is left as it was.
                if (result.isSuccess) recreate()
            }
        }.start()
    }

    /**
     * Shows the text job returns; if job throws, shows the exception's message, or its toString
     * when that message is null.
     */
    private fun report(job: () -> String) = say(runCatching(job).getOrElse { it.message ?: it.toString() })

    private fun say(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private companion object {
        const val REQUEST_PACK = 1
        const val REQUEST_EXPORT_SAVES = 2
        const val REQUEST_IMPORT_SAVES = 3
        const val REQUEST_CHEATS = 4
        const val PACK_FIRST = "Import a game pack first."
        val SIZES = listOf(0.6f, 0.8f, 1f, 1.2f, 1.5f)
        val OPACITIES = listOf(0.15f, 0.35f, 0.55f, 0.75f, 1f)
    }
}
