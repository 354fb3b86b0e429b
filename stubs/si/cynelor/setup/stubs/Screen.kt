// Host stand-in for a person at the phone: starts MainActivity under Robolectric and reads and drives its Compose
// screen through the semantics tree (Compose's ui-test is not served here), idling the paused main looper as the
// phone's time passes. Shared by the start and the tests.
package si.cynelor.setup.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import si.cynelor.setup.MainActivity

class Screen private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /**
     * Lets the phone's clock run on by [millis] (by default a few frames, so the screen recomposes), running what falls
     * due on the main thread. Task by task: the looper's own idle() spins for ever on the sync barrier that an endless
     * animation (a progress mark) leaves at each frame.
     */
    fun idle(millis: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        val until = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() <= until) {
            val next = looper.nextScheduledTaskTime
            if (looper.isIdle && (next == Duration.ZERO || next.toMillis() > until)) break
            looper.runOneTask()
        }
        if (SystemClock.uptimeMillis() < until) ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()))
    }

    /** Idles until [done] holds: work on other threads (HTTP) finishes in real time and posts back to the main one. */
    fun waitUntil(what: String = "", stepMillis: Long = 20, done: () -> Boolean) {
        val deadline = System.nanoTime() + 60_000_000_000L
        while (true) {
            idle(stepMillis)
            if (done()) return
            check(System.nanoTime() < deadline) { "still waiting for $what; screen: ${texts()}" }
            Thread.sleep(5)
        }
    }

    fun waitForText(part: String, stepMillis: Long = 20) = waitUntil(part, stepMillis) { texts().any { part in it } }

    fun nodes(): List<SemanticsNode> =
        root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun showsProgress(): Boolean = nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config }

    fun has(text: String): Boolean = nodes().any { node(it, text) }

    fun isEnabled(text: String): Boolean = SemanticsProperties.Disabled !in nodes().first { node(it, text) }.config

    fun click(text: String) {
        waitUntil(text) { has(text) }
        // Runs the semantics click action directly rather than a touch, unlike ui-test's
        // performClick, so no pointer input reaches the node.
        nodes().first { node(it, text) }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(label: String, value: String) {
        nodes().first { SemanticsProperties.EditableText in it.config && node(it, label) }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun field(label: String): String =
        nodes().first { SemanticsProperties.EditableText in it.config && node(it, label) }
            .config[SemanticsProperties.EditableText].text

    /** Closes the activity and runs what that leaves on the main thread. */
    fun finish() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        idle()
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Matches the exact text, or the text followed by a space. ui-test's hasText by default needs
     * the whole text to match.
     */
    private fun node(node: SemanticsNode, text: String) =
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text || it.text.startsWith("$text ") } == true

    private fun root(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    companion object {
        /**
         * Compose's main-thread dispatcher is static, while Robolectric clears the main looper between tests: a run or
         * frame it had posted there is lost, and its flags that one is pending would keep this test's screen still.
         */
        private fun rearmComposeDispatcher() {
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { flag ->
                AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
            }
            main.dispatch(EmptyCoroutineContext, Runnable {})
        }


        fun launch(): Screen {
            rearmComposeDispatcher()
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.idle(200) }
        }
    }
}
