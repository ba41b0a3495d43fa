/*
 * Drives MainActivity under Robolectric, with ShadowGameBridge recording every load, start and
 * setInput call. Touches are given as fractions of the overlay's size, menu entries are clicked by
 * label on the latest AlertDialog, and file pickers are answered with files the test writes to
 * cacheDir. Because recreate() reruns onCreate, each restart shows up as one more entry in
 * ShadowGameBridge.starts, which is how the tests check that a change reached the game. The
 * recorded lists are static, so they are cleared before each test.
 */
package com.welmevan.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import com.welmevan.stubs.ShadowGameBridge
import com.welmevan.stubs.ShadowGameBridge.Input
import com.welmevan.stubs.ShadowGameBridge.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The overlay is the only view passed to setContentView, so it is the first child of the
     * content frame.
     */
    private val overlay get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TouchOverlayView
    private val lastInput get() = ShadowGameBridge.inputs.lastOrNull()

    @Before
    fun resetStandIn() = ShadowGameBridge.reset()

    private fun launch() {
        // setup() takes the activity through create, start, resume and visible, so the overlay is
        // laid out and has a size; launching again makes a fresh activity that rereads the stored
        // state.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Sends one touch event at a point given as a fraction of the overlay's size. */
    private fun touch(action: Int, x: Float, y: Float, dx: Float = 0f, dy: Float = 0f) {
        // dx and dy are pixel offsets added after the fractions are scaled, for points placed
        // relative to a control's centre.
        val event = MotionEvent.obtain(0, 0, action, x * overlay.width + dx, y * overlay.height + dy, 0)
        overlay.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Sends one touch event with pointer 0 on the MENU control and pointer 1 on X. */
    private fun touchMenuAndCross(action: Int) {
        val ids = listOf(0, 1).map { MotionEvent.PointerProperties().apply { id = it } }
        val at = listOf(0.50f to 0.08f, 0.84f to 0.73f).map { (x, y) ->
            MotionEvent.PointerCoords().apply { this.x = x * overlay.width; this.y = y * overlay.height }
        }
        // Pointer 0 is on MENU at (0.50, 0.08) and pointer 1 on X at (0.84, 0.73); the caller
        // encodes which pointer changed into the action.
        val event = MotionEvent.obtain(0, 0, action, 2, ids.toTypedArray(), at.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0)
        overlay.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Opens the menu with the MENU control and picks an entry. */
    private fun menu(entry: String) {
        tap(0.50f, 0.08f)
        pickItem(entry)
    }

    private fun pickItem(label: String) {
        val items = shadowOf(latestDialog()).items.map { it.toString() }
        // Idling the main looper then runs whatever the click posted, such as a recreate.
        shadowOf(latestDialog()).clickOnItem(items.indexOf(label))
        ShadowLooper.idleMainLooper()
    }

    /** Answers the file picker that the last menu entry opened with a file the test made. */
    private fun answerPicker(action: String, file: File) {
        // The started intent's action proves which picker the entry opened; receiveResult then
        // calls onActivityResult with the file's URI.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ShadowLooper.idleMainLooper()
    }

    /** Waits for the pack import's thread, running what it posts to the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        // The pack import runs on its own thread and posts its result with runOnUiThread, so the
        // loop sleeps and idles the main looper until the condition holds, failing after ten
        // seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun startLoadsAndStartsTheInstalledPackOnlyWhenThereIsOne() {
        launch()
        // Without a pack, the first launch starts nothing and only shows the toast; the second
        // launch, after an install and a stored preset, loads and starts exactly once.
        assertEquals(emptyList<Start>(), ShadowGameBridge.starts)
        assertEquals("No game pack installed: import one from the menu (MENU).", ShadowToast.getTextOfLatestToast())

        TestPacks.install(app)
        val settings = DeviceProfiler.applyProfilePreset(app, "high", "Manual", true)
        launch()

        val pack = File(app.filesDir, "p2_pack")
        assertEquals(listOf(File(pack, TestPacks.LIB).absolutePath), ShadowGameBridge.loads)
        // The cheats argument is an empty string, since no cheat is enabled.
        assertEquals(
            listOf(Start(pack.absolutePath, SaveManager.saveRootDir(app).absolutePath, settings, "")),
            ShadowGameBridge.starts,
        )
    }

    @Test
    fun touchControlsReachTheGameAndMenuOpensTheMenu() {
        TestPacks.install(app)
        launch()
        val radius = 54f * activity.resources.displayMetrics.density

        touch(MotionEvent.ACTION_DOWN, 0.84f, 0.73f)
        // Pressing X alone sends CROSS, with both stick values at 128.
        assertEquals(Input(TouchOverlayView.PspButton.CROSS, 128, 128, false), lastInput)
        touch(MotionEvent.ACTION_UP, 0.84f, 0.73f)

        // Half a radius to the right of and above (0.13, 0.42) must press RIGHT and UP together.
        touch(MotionEvent.ACTION_DOWN, 0.13f, 0.42f, radius / 2, -radius / 2)
        assertEquals(TouchOverlayView.PspButton.RIGHT or TouchOverlayView.PspButton.UP, lastInput!!.buttons)
        touch(MotionEvent.ACTION_UP, 0.13f, 0.42f)

        touch(MotionEvent.ACTION_DOWN, 0.73f, 0.13f)
        // The control at (0.73, 0.13) sets only fastForward, which turns false again on release.
        assertEquals(Input(0, 128, 128, true), lastInput)
        touch(MotionEvent.ACTION_UP, 0.73f, 0.13f)
        assertEquals(Input(0, 128, 128, false), lastInput)

        tap(0.50f, 0.08f)
        assertTrue(latestDialog().isShowing)
        assertEquals(app.getString(R.string.app_name), shadowOf(latestDialog()).title)

        // A cancel while the first finger is on MENU still releases the X held by the second.
        touch(MotionEvent.ACTION_DOWN, 0.50f, 0.08f)
        // The pointer index is shifted into the action's pointer-index bits, so this is pointer 1
        // going down.
        touchMenuAndCross(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT))
        assertEquals(TouchOverlayView.PspButton.CROSS, lastInput!!.buttons)
        touchMenuAndCross(MotionEvent.ACTION_CANCEL)
        assertEquals(Input(0, 128, 128, false), lastInput)
    }

    @Test
    fun layoutIsKeptAfterEditAndResetAndDialogPresetHidesSelect() {
        TestPacks.install(app)
        launch()
        // In edit mode X is dragged from (0.84, 0.73) to the centre; Back leaves edit mode and
        // saves, so the next launch finds X at the centre.
        menu("Edit layout")
        touch(MotionEvent.ACTION_DOWN, 0.84f, 0.73f)
        touch(MotionEvent.ACTION_MOVE, 0.50f, 0.50f)
        touch(MotionEvent.ACTION_UP, 0.50f, 0.50f)
        @Suppress("DEPRECATION") activity.onBackPressed()

        launch()
        tap(0.50f, 0.50f)
        assertEquals(Input(TouchOverlayView.PspButton.CROSS, 128, 128, false), ShadowGameBridge.inputs[0])

        // After the reset, the centre sends nothing and X is back at (0.84, 0.73).
        menu("Reset layout")
        ShadowGameBridge.inputs.clear()
        tap(0.50f, 0.50f)
        assertEquals(emptyList<Input>(), ShadowGameBridge.inputs)
        tap(0.84f, 0.73f)
        assertEquals(TouchOverlayView.PspButton.CROSS, ShadowGameBridge.inputs[0].buttons)

        tap(0.39f, 0.90f)
        // inputs[0] and [1] come from the tap on X, so [2] is the press at (0.39, 0.90), which is
        // SELECT; the dialog preset then removes that control.
        assertEquals(TouchOverlayView.PspButton.SELECT, ShadowGameBridge.inputs[2].buttons)
        menu("Dialog controls")
        ShadowGameBridge.inputs.clear()
        tap(0.39f, 0.90f)
        assertEquals(emptyList<Input>(), ShadowGameBridge.inputs)
    }

    @Test
    fun importGamePackInstallsAndRestartsOrShowsWhyItIsRefused() {
        TestPacks.registerFreeSpace(app)
        launch()
        menu("Import game pack")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, File(app.cacheDir, "good.zip").also { TestPacks.zip(it, TestPacks.packEntries("ULJM-05000")) })

        // A successful import recreates the activity, and the new onCreate's start is the sign
        // that the worker finished; the toast counts the pack's three entries.
        waitFor { ShadowGameBridge.starts.isNotEmpty() }
        assertEquals("Installed ULJM-05000 (3 files)", ShadowToast.getTextOfLatestToast())
        assertEquals("ULJM-05000", PackImporter.readInstalledManifest(app)!!.discId)

        val bad = TestPacks.packEntries("ULUS-10584").apply { put(TestPacks.LIB, "tampered".toByteArray()) }
        menu("Import game pack")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, File(app.cacheDir, "bad.zip").also { TestPacks.zip(it, bad) })

        // The refused pack leaves the first install in place and causes no restart, so starts
        // still holds one entry.
        waitFor { ShadowToast.getTextOfLatestToast() == "SHA-256 mismatch on ${TestPacks.LIB}" }
        assertEquals("ULJM-05000", PackImporter.readInstalledManifest(app)!!.discId)
        assertEquals(1, ShadowGameBridge.starts.size)
    }

    @Test
    fun savesExportedThenImportedAreBack() {
        // No pack is installed here: the save entries work without one.
        launch()
        val save = File(SaveManager.saveDataDir(app), "ULUS10584DATA00/DATA.BIN").apply { parentFile!!.mkdirs() }
        save.writeText("slot 0")
        val zip = File(app.cacheDir, "saves.zip")

        menu("Export saves")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, zip)
        assertEquals("Exported 1 save files", ShadowToast.getTextOfLatestToast())
        // Deleting the save root removes the save, so only the import can bring it back.
        SaveManager.saveRootDir(app).deleteRecursively()
        menu("Import saves")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, zip)

        assertEquals("Imported 1 save files", ShadowToast.getTextOfLatestToast())
        assertEquals("slot 0", save.readText())
    }

    @Test
    fun importCheatFileShowsItsCountOrTheRefusal() {
        TestPacks.install(app)
        launch()
        val cheats = File(app.cacheDir, "cheats.ini").apply { writeText("_C0 Max HP\n_L 0x1 0x1\n_C0 Max SP\n_L 0x2 0x2\n") }
        menu("Import cheat file")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, cheats)
        assertEquals("Imported 2 cheats", ShadowToast.getTextOfLatestToast())

        menu("Import cheat file")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, File(app.cacheDir, "notes.txt").apply { writeText("no cheats here") })
        assertEquals("CWCheat format (_C0/_C1/_L) not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enabledCheatsReachTheGameAfterSaving() {
        TestPacks.install(app)
        val file = File(app.cacheDir, "cheats.ini")
        file.writeText("_C0 Max HP\n_L 0x1 0x1\n_C0 Max SP\n_L 0x2 0x2\n_L 0x3 0x3\n_C0 Money\n_L 0x4 0x4\n")
        // Imported before launch, so the first start gets no cheats. Turning on the master switch
        // and "Max SP", then saving, restarts the game with just that cheat's two _L lines.
        CheatManager.importCheatFile(app, "ULUS-10584", Uri.fromFile(file))
        launch()

        menu("Cheats")
        pickItem("Cheats on (master switch)")
        pickItem("Max SP")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("", "_L 0x2 0x2\n_L 0x3 0x3"), ShadowGameBridge.starts.map { it.cheats })
    }

    @Test
    fun performanceChoiceAndAutoDetectReachTheGame() {
        TestPacks.install(app)
        launch()

        menu("Performance")
        pickItem("High")
        // The exact High preset reaches start after the restart.
        assertEquals(PerfSettings("high", "High", "Manual", true, 3, 0, 2, 1, false), ShadowGameBridge.starts.last().settings)

        menu("Performance")
        pickItem("Auto-detect")
        val detected = ShadowGameBridge.starts.last().settings
        // Auto-detect gives the profile key detected at the first launch, when no manual choice
        // was stored, and is not marked manual.
        assertEquals(ShadowGameBridge.starts[0].settings.profileKey, detected.profileKey)
        assertFalse(detected.isManual)
    }
}
