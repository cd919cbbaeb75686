package fr.pelneren.racebyblocmoteur

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The DataStore outlives each test in this JVM: every test starts from empty preferences. */
fun clearPreferences() { runBlocking { appContext.dataStore.edit { it.clear() } } }

/** Advances the paused main looper by [ms] of simulated time, one 16 ms frame at a time. */
fun settle(ms: Long = 160) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

fun findComposeRoot(v: View): ViewRootForTest? {
    if (v is ViewRootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
    return null
}

fun allNodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { allNodes(it) }

fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

/** Drives MainActivity through its semantics tree and touch events, as a player would. */
class Game(val scenario: ActivityScenario<MainActivity>) {
    private var downTime = 0L

    fun root(): ViewRootForTest { var r: ViewRootForTest? = null; scenario.onActivity { r = findComposeRoot(it.window.decorView) }; return r!! }
    fun nodes() = allNodes(root().semanticsOwner.rootSemanticsNode)
    fun shown() = nodes().flatMap { texts(it) }

    fun click(text: String) {
        val node = nodes().first { text in texts(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Sets the [index]-th slider on screen to [value]. */
    fun slide(index: Int, value: Float) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[index].config[SemanticsActions.SetProgress].action!!(value)
        settle()
    }

    /**
     * Runs the screen in real time until [done] or [ms] pass: DataStore works on IO threads and
     * the game loop's delays are real ones, so the main looper must keep running meanwhile.
     */
    fun runUntil(ms: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(8); settle(16) }
        return done()
    }

    fun waitFor(text: String) = assertTrue("'$text' in ${shown()}", runUntil(10_000) { text in shown() })

    /** Touches the joystick pad at (fx, fy), fractions of its size from its top-left corner. */
    fun stick(action: Int, fx: Float, fy: Float) {
        val pad = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Joystick") }.boundsInRoot
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pad.left + pad.width * fx, pad.top + pad.height * fy, 0)
        root().view.dispatchTouchEvent(event)
        settle(16)
    }

    fun assertDonationPageOpened() = scenario.onActivity {
        val intent = shadowOf(it).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(DONATION_URL, intent.dataString)
    }

    fun speed() = shown().first { it.endsWith(" km/h") }.removeSuffix(" km/h").toInt()
}

fun playGame(block: Game.() -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { Game(it).apply { settle() }.block() }
