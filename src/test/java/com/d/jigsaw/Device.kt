package com.d.jigsaw

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.d.jigsaw.activities.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start (see README): the app on Robolectric, standing in for a device's screen and touch.
 * Each argument is one step: the id name or the shown text of a view to tap, `name:n` for the
 * n-th child of the view with that id (a gallery cell), `x,y` to tap a point, `drag:x,y:x,y` to
 * drag, or `back`; `-` reads more steps from the standard input, with a screenshot after each.
 * Then it writes target/screen.png and prints what is showing.
 */
fun main(args: Array<String>) {
    // JUnitCore passes no arguments to a test, so the steps go in a system property.
    System.setProperty("device.steps", args.joinToString("\n"))
    val result = JUnitCore.runClasses(Device::class.java)
    result.failures.forEach { println(it.trace) }
    // Exit code 1 on any failure, for scripts.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Shown windows only; the code takes the first as the activity's.
 */
private val windows get() = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

/**
 * A view, then its whole subtree, depth first.
 */
private fun all(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

/** Does one step, as the start's arguments name them, and lets the app settle. */
fun step(activity: Activity, step: String) {
    // Lazy, so only point steps parse: "drag:10,20:30,40" gives [[10, 20], [30, 40]], and "10,20"
    // gives a single point.
    val points by lazy { step.removePrefix("drag:").split(":").map { p -> p.split(",").map { it.toFloat() } } }
    when {
        step == "back" -> activity.onBackPressed()
        step.startsWith("drag:") -> touch(activity.window.decorView, points[0], points[1])
        // A tap is a down and an up at one point.
        step[0].isDigit() -> touch(activity.window.decorView, points[0], points[0])
        else -> {
            // getIdentifier gives 0 for an unknown name, which matches no view, so the shown text
            // is tried.
            val id = activity.resources.getIdentifier(step.substringBefore(":"), "id", activity.packageName)
            // Reversed so later windows, drawn over earlier ones, are searched first.
            val views = windows.reversed().flatMap { all(it) }.filter { it.isShown }
            var view = views.firstOrNull { id != 0 && it.id == id }
                ?: views.firstOrNull { it is TextView && it.text.toString() == step } ?: error("Nothing to tap: $step")
            // A grid's children are its shown cells, so n counts from the first visible one.
            if (step.contains(":")) view = (view as ViewGroup).getChildAt(step.substringAfter(":").toInt())
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val center = listOf(at[0] + view.width / 2f, at[1] + view.height / 2f)
            // Window coordinates, sent to that window's root.
            touch(view.rootView, center, center)
        }
    }
    settle()
}

/** A finger down at [from], moved to [to] and lifted, in [root]'s pixels. */
fun touch(root: View, from: List<Float>, to: List<Float>) {
    val time = SystemClock.uptimeMillis()
    root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from[0], from[1], 0))
    root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, to[0], to[1], 0))
    root.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to[0], to[1], 0))
}

/** Lets the main looper and the app's background work run for a while. */
fun settle() = repeat(20) {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    private var toasts = 0

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val steps = System.getProperty("device.steps", "").split("\n").filter { it.isNotBlank() }
        // "-" expands to the lines of standard input, up to its end.
        for (next in steps.asSequence().flatMap { if (it == "-") generateSequence(::readLine) else sequenceOf(it) }) {
            println("> $next")
            step(activity, next)
            if (ShadowToast.shownToastCount() > toasts) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            // Drains every intent started during the step.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("Started: $it") }
            if ("-" in steps) screenshot()
        }
        screenshot()
        // The first shown of the three; first throws when none is shown.
        val screen = listOf("startScreen", "galleryScreen", "puzzleScreen")
            .first { activity.findViewById<View>(activity.resources.getIdentifier(it, "id", activity.packageName)).isShown }
        println("Screen: $screen")
        // drop(1) leaves out the activity's own window.
        windows.drop(1).flatMap { all(it) }.filter { it is TextView && it.isShown && it.text.isNotEmpty() }
            .forEach { println("Window text: ${(it as TextView).text}") }
    }

    /** Draws every window, dialogs and menus over the activity, into target/screen.png. */
    private fun screenshot() {
        val bitmap = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (window in windows) {
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
