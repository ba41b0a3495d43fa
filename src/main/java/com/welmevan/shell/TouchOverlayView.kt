/*
 * Draws virtual PSP controls over the screen and turns multitouch on them into a button bitmask,
 * analog stick values and a fast-forward flag. Each control keeps its centre as fractions of the
 * view's size and its radius in dp scaled by overlayScale, so drawing and hit-testing share
 * centerOf and radiusOf. A finger that lands on a control is bound to it, and every down, move or
 * release rebuilds the full state in recomputeAndDispatch before calling onStateChanged. In edit
 * mode the same touches drag controls instead, and positions are saved to SharedPreferences when
 * edit mode ends.
 */
package com.welmevan.shell

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * On-screen virtual controls. Every press is translated into a PSP button
 * bitmask plus analog stick values, then dispatched via [onStateChanged].
 */
class TouchOverlayView(
    context: Context,
    private val onStateChanged: (buttons: Int, lx: Int, ly: Int, fastForward: Boolean) -> Unit,
    private val onMenuRequested: () -> Unit,
) : View(context) {

    /**
     * FULL shows every visible control; DIALOG keeps only those with dialogVisible set, as checked
     * in isVisible.
     */
    enum class Preset { FULL, DIALOG }

    /**
     * Bit values OR-ed together into the single buttons Int passed to onStateChanged; a diagonal
     * on the D-pad sets two of them at once.
     */
    object PspButton {
        const val UP       = 0x0010
        const val DOWN     = 0x0040
        const val LEFT     = 0x0080
        const val RIGHT    = 0x0020
        const val TRIANGLE = 0x1000
        const val CIRCLE   = 0x2000
        const val CROSS    = 0x4000
        const val SQUARE   = 0x8000
        const val L        = 0x0100
        const val R        = 0x0200
        const val START    = 0x0008
        const val SELECT   = 0x0001
    }

    /**
     * normX and normY are fractions of the view's width and height, mutable so edit-mode dragging
     * and resetPositions can move them. The id also forms the preference keys for the saved
     * position.
     */
    private data class ControlItem(
        val id: String,
        val label: String,
        val mask: Int,
        var normX: Float,
        var normY: Float,
        val baseRadiusDp: Float,
        val isAnalog: Boolean = false,
        val isDpad: Boolean = false,
        val isFastForward: Boolean = false,
        val isMenu: Boolean = false,  // button that requests the menu instead of sending input
        val dialogVisible: Boolean = false,  // also shown in the DIALOG preset
    )

    private val prefs = context.getSharedPreferences("p2_overlay_prefs", Context.MODE_PRIVATE)

    /**
     * The setter also runs from init, so the restored preset is written straight back to prefs
     * there.
     */
    var preset: Preset = Preset.FULL
        set(value) { field = value; prefs.edit().putString("preset", value.name).apply(); invalidate() }

    /**
     * The initial value is clamped here because a property initializer bypasses the setter's own
     * coerceIn.
     */
    var overlayScale: Float = prefs.getFloat("scale", 1f).coerceIn(0.6f, 1.5f)
        set(value) { field = value.coerceIn(0.6f, 1.5f); prefs.edit().putFloat("scale", field).apply(); invalidate() }

    var overlayAlpha: Float = prefs.getFloat("alpha", 0.55f).coerceIn(0.15f, 1f)
        set(value) { field = value.coerceIn(0.15f, 1f); prefs.edit().putFloat("alpha", field).apply(); invalidate() }

    /**
     * Turning edit mode off is the only shown path that persists dragged positions.
     */
    var editLayoutMode: Boolean = false
        set(value) { field = value; if (!value) savePositions(); invalidate() }

    // Chooses whether the O or the X button is labelled as the confirm button.
    // Only affects drawing; the button masks stay the same.
    var japanConfirmCircle: Boolean = false
        set(value) { field = value; invalidate() }

    // If false, the FF hold button is hidden. Persisted in prefs.
    var showFastForwardButton: Boolean = prefs.getBoolean("show_ff", true)
        set(value) { field = value; prefs.edit().putBoolean("show_ff", value).apply(); invalidate() }

    /**
     * Drawing order follows this list, so later controls paint over earlier ones where they
     * overlap.
     */
    private val controls = mutableListOf(
        ControlItem("dpad", "D-PAD", 0, 0.13f, 0.42f, 54f, isDpad = true),
        ControlItem("analog", "STICK", 0, 0.15f, 0.76f, 44f, isAnalog = true),
        ControlItem("l", "L", PspButton.L, 0.09f, 0.13f, 30f, dialogVisible = false),
        ControlItem("r", "R", PspButton.R, 0.91f, 0.13f, 30f, dialogVisible = false),
        ControlItem("triangle", "△", PspButton.TRIANGLE, 0.84f, 0.43f, 26f, dialogVisible = true),
        ControlItem("square", "□", PspButton.SQUARE, 0.76f, 0.58f, 26f, dialogVisible = true),
        ControlItem("circle", "O", PspButton.CIRCLE, 0.92f, 0.58f, 26f, dialogVisible = true),
        ControlItem("cross", "X", PspButton.CROSS, 0.84f, 0.73f, 26f, dialogVisible = true),
        ControlItem("select", "SEL", PspButton.SELECT, 0.39f, 0.90f, 22f, dialogVisible = false),
        ControlItem("start", "START", PspButton.START, 0.61f, 0.90f, 22f, dialogVisible = true),
        ControlItem("ff", "FF>>", 0, 0.73f, 0.13f, 24f, isFastForward = true, dialogVisible = true),
        ControlItem("menu", "MENU", 0, 0.50f, 0.08f, 22f, isMenu = true, dialogVisible = true),
    )

    /**
     * Maps a pointer id to the control it first touched. Moves never re-run hit-testing, so a
     * finger sliding off a control stays bound to it.
     */
    private val activePointers = mutableMapOf<Int, ControlItem>()
    private val pointerPos = mutableMapOf<Int, Pair<Float, Float>>()
    /**
     * Last dispatched stick values, 128 being centre; onDraw reads them to place the knob.
     */
    private var analogLx = 128
    private var analogLy = 128
    private var fastForwardHeld = false

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }

    init {
        // An unknown stored name makes valueOf throw, which falls back to FULL.
        preset = runCatching { Preset.valueOf(prefs.getString("preset", Preset.FULL.name)!!) }
            .getOrElse { Preset.FULL }
        controls.forEach { c ->
            c.normX = prefs.getFloat("pos_x_${c.id}", c.normX)
            c.normY = prefs.getFloat("pos_y_${c.id}", c.normY)
        }
    }

    fun resetPositions() {
        // Drop the user's saved layout and snap every control back to its
        // built-in default position.
        val edit = prefs.edit()
        // Each control has two keys, one per axis; apply writes them asynchronously.
        controls.forEach { c -> edit.remove("pos_x_${c.id}").remove("pos_y_${c.id}") }
        edit.apply()
        // A control whose id is absent from this map keeps its current position.
        val defaults = mapOf(
            "dpad" to (0.13f to 0.42f),
            "analog" to (0.15f to 0.76f),
            "l" to (0.09f to 0.13f),
            "r" to (0.91f to 0.13f),
            "triangle" to (0.84f to 0.43f),
            "square" to (0.76f to 0.58f),
            "circle" to (0.92f to 0.58f),
            "cross" to (0.84f to 0.73f),
            "select" to (0.39f to 0.90f),
            "start" to (0.61f to 0.90f),
            "ff" to (0.73f to 0.13f),
            "menu" to (0.50f to 0.08f),
        )
        controls.forEach { c ->
            defaults[c.id]?.let { (x, y) -> c.normX = x; c.normY = y }
        }
        invalidate()
    }

    private fun savePositions() {
        val edit = prefs.edit()
        controls.forEach { c ->
            edit.putFloat("pos_x_${c.id}", c.normX)
            edit.putFloat("pos_y_${c.id}", c.normY)
        }
        edit.apply()
    }

    /**
     * With a density of 2.0, a 26 dp base radius gives 52 px before overlayScale.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    /**
     * Hidden controls are neither drawn nor matched by findControlAt.
     */
    private fun isVisible(c: ControlItem): Boolean =
        !(c.isFastForward && !showFastForwardButton) &&
            (preset == Preset.FULL || c.dialogVisible)

    /**
     * Before layout both width and height are 0, so every centre is at the origin.
     */
    private fun centerOf(c: ControlItem): Pair<Float, Float> =
        (c.normX * width) to (c.normY * height)

    /**
     * For example a face button at density 2.0 and scale 1.5 is 26 × 2 × 1.5 = 78 px.
     */
    private fun radiusOf(c: ControlItem): Float = dp(c.baseRadiusDp) * overlayScale

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With the default alpha 0.55 this is 140; the boosted paints then use 182 for a pressed
        // fill, 196 for strokes and 210 for text.
        val a = (overlayAlpha * 255f).toInt().coerceIn(20, 255)
        controls.forEach { c ->
            if (!isVisible(c)) return@forEach
            val (cx, cy) = centerOf(c)
            val r = radiusOf(c)
            // A control counts as pressed while any tracked pointer is bound to it, even if that
            // finger has moved off it.
            val pressed = activePointers.values.any { it.id == c.id }
            fillPaint.color = when {
                editLayoutMode -> Color.argb(a, 70, 130, 220)
                pressed -> Color.argb((a * 1.3f).toInt().coerceAtMost(255), 220, 170, 60)
                else -> Color.argb(a, 30, 34, 42)
            }
            strokePaint.color = Color.argb((a * 1.4f).toInt().coerceAtMost(255), 230, 235, 245)

            // The D-pad is two crossing rounded bars, each as long as the diameter and 0.72 r
            // thick; it returns early so no label is drawn.
            if (c.isDpad) {
                val thick = r * 0.36f
                val hRect = RectF(cx - r, cy - thick, cx + r, cy + thick)
                val vRect = RectF(cx - thick, cy - r, cx + thick, cy + r)
                canvas.drawRoundRect(hRect, 14f, 14f, fillPaint)
                canvas.drawRoundRect(vRect, 14f, 14f, fillPaint)
                canvas.drawRoundRect(hRect, 14f, 14f, strokePaint)
                canvas.drawRoundRect(vRect, 14f, 14f, strokePaint)
                return@forEach
            }

            canvas.drawCircle(cx, cy, r, fillPaint)
            canvas.drawCircle(cx, cy, r, strokePaint)

            if (c.isAnalog) {
                // Maps the 0–255 stick range to roughly −1..1; lx 191 gives (191 − 128) / 127 ≈
                // 0.5, moving the knob 0.5 × 0.55 r right of centre.
                val nx = (analogLx - 128f) / 127f
                val ny = (analogLy - 128f) / 127f
                val knob = r * 0.42f
                fillPaint.color = Color.argb(a, 210, 215, 225)
                canvas.drawCircle(cx + nx * r * 0.55f, cy + ny * r * 0.55f, knob, fillPaint)
            } else {
                // Marks whichever of O or X the japanConfirmCircle flag selects as confirm.
                val label = when (c.id) {
                    "circle" -> if (japanConfirmCircle) "O ✓" else "O"
                    "cross" -> if (!japanConfirmCircle) "X ✓" else "X"
                    else -> c.label
                }
                textPaint.color = Color.argb((a * 1.5f).toInt().coerceAtMost(255), 255, 255, 255)
                textPaint.textSize = r * 0.52f
                // ascent is negative, so half of descent + ascent shifts the baseline to centre
                // the text vertically on cy.
                val fm = textPaint.descent() + textPaint.ascent()
                canvas.drawText(label, cx, cy - fm / 2f, textPaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val idx = event.actionIndex
        val pid = event.getPointerId(idx)

        when (action) {
            // Only the pointer that caused this event is hit-tested; a down that hits no control
            // falls through to the View's default handling.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(idx); val y = event.getY(idx)
                val hit = findControlAt(x, y)
                if (hit != null) {
                    // The menu control fires its callback without being tracked, so its later
                    // release finds nothing to remove. In edit mode it is tracked like any other
                    // control and can be dragged.
                    if (hit.isMenu && !editLayoutMode) {
                        onMenuRequested()
                        return true
                    }
                    activePointers[pid] = hit
                    pointerPos[pid] = x to y
                    if (!editLayoutMode) recomputeAndDispatch()
                    invalidate()
                    return true
                }
            }
            // Move events carry every pointer, so all tracked ones are refreshed, not only the
            // action index.
            MotionEvent.ACTION_MOVE -> {
                var moved = false
                for (i in 0 until event.pointerCount) {
                    val id = event.getPointerId(i)
                    val ctrl = activePointers[id] ?: continue
                    val x = event.getX(i); val y = event.getY(i)
                    pointerPos[id] = x to y
                    // The control's centre jumps to the finger and is kept between 5% and 95% of
                    // each axis so it cannot be dragged fully off-screen.
                    if (editLayoutMode && width > 0 && height > 0) {
                        ctrl.normX = (x / width).coerceIn(0.05f, 0.95f)
                        ctrl.normY = (y / height).coerceIn(0.05f, 0.95f)
                    }
                    moved = true
                }
                if (moved) {
                    if (!editLayoutMode) recomputeAndDispatch()
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                val removed = activePointers.remove(pid)
                pointerPos.remove(pid)
                // A cancel drops every tracked pointer, so the dispatch below reports all buttons
                // released and the stick centred, even when the cancelled pointer was untracked.
                val cancelledOthers = action == MotionEvent.ACTION_CANCEL && activePointers.isNotEmpty()
                // cancelledOthers is taken before this clear; checked afterwards, the map would
                // always be empty.
                if (action == MotionEvent.ACTION_CANCEL) {
                    activePointers.clear(); pointerPos.clear()
                }
                if (removed != null || cancelledOthers) {
                    if (!editLayoutMode) recomputeAndDispatch()
                    invalidate()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Hit areas are 1.25× the drawn radius and may overlap; the control whose centre is nearest
     * the touch wins.
     */
    private fun findControlAt(x: Float, y: Float): ControlItem? {
        var best: ControlItem? = null
        var bestDist = Float.MAX_VALUE
        controls.forEach { c ->
            if (!isVisible(c)) return@forEach
            val (cx, cy) = centerOf(c)
            val r = radiusOf(c) * 1.25f   // generous hit area
            val d = hypot(x - cx, y - cy)
            if (d <= r && d < bestDist) {
                bestDist = d; best = c
            }
        }
        return best
    }

    /**
     * Builds the state from scratch on each call, so a released button or stick simply stops
     * contributing and defaults to 0 and centre.
     */
    private fun recomputeAndDispatch() {
        var buttons = 0
        var lx = 128; var ly = 128
        var ff = false

        activePointers.forEach { (pid, c) ->
            val (px, py) = pointerPos[pid] ?: return@forEach
            val (cx, cy) = centerOf(c)
            // The floor of 1 px keeps the divisions below from using a zero radius.
            val r = radiusOf(c).coerceAtLeast(1f)
            when {
                c.isFastForward -> ff = true
                c.isDpad -> {
                    // Offsets are in radii with a 0.25 dead zone; at r = 108 px a touch 40 px left
                    // gives −0.37, setting LEFT.
                    val dx = (px - cx) / r
                    val dy = (py - cy) / r
                    if (dx < -0.25f) buttons = buttons or PspButton.LEFT
                    if (dx > 0.25f) buttons = buttons or PspButton.RIGHT
                    if (dy < -0.25f) buttons = buttons or PspButton.UP
                    if (dy > 0.25f) buttons = buttons or PspButton.DOWN
                }
                c.isAnalog -> {
                    val dx = px - cx
                    val dy = py - cy
                    val dist = hypot(dx, dy)
                    val clamped = minOf(dist, r)
                    // factor turns the offset into a unit-length fraction capped at the rim. At r
                    // = 88, dx = 44 gives 128 + 0.5 × 127 = 191; any distance past the rim gives
                    // 255 to the right or 1 to the left.
                    val factor = if (dist > 0.001f) clamped / (r * dist) else 0f
                    lx = (128f + dx * factor * 127f).toInt().coerceIn(0, 255)
                    ly = (128f + dy * factor * 127f).toInt().coerceIn(0, 255)
                }
                else -> buttons = buttons or c.mask
            }
        }

        // Stored for onDraw before listeners are notified; the caller invalidates afterwards.
        analogLx = lx; analogLy = ly; fastForwardHeld = ff
        onStateChanged(buttons, lx, ly, ff)
    }
}
