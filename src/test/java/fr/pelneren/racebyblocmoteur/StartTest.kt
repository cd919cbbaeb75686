/*
 * Launches the game, checks the home menu's texts, then renders the window to a bitmap. It saves
 * the bitmap as a PNG and checks the colour at the logo's centre.
 */
package fr.pelneren.racebyblocmoteur

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.view.captureToBitmapAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/** Starts the game as a player would and writes its first screen to target/screenshots/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * Empties the shared DataStore so the music label starts from its default.
     */
    @Before fun reset() = clearPreferences()

    @Test
    fun startShowsTheHomeMenu() = playGame {
        // The music label shows once preferences have loaded, so waiting for it means the menu is
        // complete.
        waitFor("MUSIQUE : ON")
        val shown = shown()
        for (t in listOf("Race by Bloc Moteur", "LANCER UNE COURSE", "HISTORIQUE DES RECORDS", "FAIRE UN DON ❤️")) assertTrue(t, t in shown)
        // The logo's centre comes from its semantics bounds, in root coordinates, as is the
        // bitmap.
        val logo = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Logo Race by Bloc Moteur") }.boundsInRoot.center

        val future = root().view.captureToBitmapAsync()
        // Capture finishes on the main looper, so simulated frames are pumped until it is done,
        // for up to 100 frames.
        repeat(100) { if (!future.isDone) settle(16) }
        val bitmap = future.get(5, TimeUnit.SECONDS)
        File("target/screenshots").apply { mkdirs() }.resolve("home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // the logo placeholder is red on the near-black menu
        assertEquals(0xFFE00000.toInt(), bitmap.getPixel(logo.x.toInt(), logo.y.toInt()))
    }
}
