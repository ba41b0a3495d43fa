package com.welmevan.shell

import android.app.AlertDialog
import android.view.MotionEvent
import android.view.ViewGroup
import com.welmevan.stubs.ShadowGameBridge
import com.welmevan.stubs.ShadowGameBridge.Input
import com.welmevan.stubs.ShadowGameBridge.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val overlay get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TouchOverlayView
    private val lastInput get() = ShadowGameBridge.inputs.lastOrNull()

    @Before
    fun resetStandIn() = ShadowGameBridge.reset()

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Sends one touch event at a point given as a fraction of the overlay's size. */
    private fun touch(action: Int, x: Float, y: Float, dx: Float = 0f, dy: Float = 0f) {
        val event = MotionEvent.obtain(0, 0, action, x * overlay.width + dx, y * overlay.height + dy, 0)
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
        val items = shadowOf(latestDialog()).items.map { it.toString() }
        shadowOf(latestDialog()).clickOnItem(items.indexOf(entry))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startLoadsAndStartsTheInstalledPackOnlyWhenThereIsOne() {
        launch()
        assertEquals(emptyList<Start>(), ShadowGameBridge.starts)
        assertEquals("No game pack installed: import one from the menu (MENU).", ShadowToast.getTextOfLatestToast())

        TestPacks.install(app)
        val settings = DeviceProfiler.applyProfilePreset(app, "high", "Manual", true)
        launch()

        val pack = File(app.filesDir, "p2_pack")
        assertEquals(listOf(File(pack, TestPacks.LIB).absolutePath), ShadowGameBridge.loads)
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
        assertEquals(Input(TouchOverlayView.PspButton.CROSS, 128, 128, false), lastInput)
        touch(MotionEvent.ACTION_UP, 0.84f, 0.73f)

        touch(MotionEvent.ACTION_DOWN, 0.13f, 0.42f, radius / 2, -radius / 2)
        assertEquals(TouchOverlayView.PspButton.RIGHT or TouchOverlayView.PspButton.UP, lastInput!!.buttons)
        touch(MotionEvent.ACTION_UP, 0.13f, 0.42f)

        touch(MotionEvent.ACTION_DOWN, 0.73f, 0.13f)
        assertEquals(Input(0, 128, 128, true), lastInput)
        touch(MotionEvent.ACTION_UP, 0.73f, 0.13f)
        assertEquals(Input(0, 128, 128, false), lastInput)

        tap(0.50f, 0.08f)
        assertTrue(latestDialog().isShowing)
        assertEquals(app.getString(R.string.app_name), shadowOf(latestDialog()).title)
    }

    @Test
    fun layoutIsKeptAfterEditAndResetAndDialogPresetHidesSelect() {
        TestPacks.install(app)
        launch()
        menu("Edit layout")
        touch(MotionEvent.ACTION_DOWN, 0.84f, 0.73f)
        touch(MotionEvent.ACTION_MOVE, 0.50f, 0.50f)
        touch(MotionEvent.ACTION_UP, 0.50f, 0.50f)
        @Suppress("DEPRECATION") activity.onBackPressed()

        launch()
        tap(0.50f, 0.50f)
        assertEquals(Input(TouchOverlayView.PspButton.CROSS, 128, 128, false), ShadowGameBridge.inputs[0])

        menu("Reset layout")
        ShadowGameBridge.inputs.clear()
        tap(0.50f, 0.50f)
        assertEquals(emptyList<Input>(), ShadowGameBridge.inputs)
        tap(0.84f, 0.73f)
        assertEquals(TouchOverlayView.PspButton.CROSS, ShadowGameBridge.inputs[0].buttons)

        tap(0.39f, 0.90f)
        assertEquals(TouchOverlayView.PspButton.SELECT, ShadowGameBridge.inputs[2].buttons)
        menu("Dialog controls")
        ShadowGameBridge.inputs.clear()
        tap(0.39f, 0.90f)
        assertEquals(emptyList<Input>(), ShadowGameBridge.inputs)
    }
}
