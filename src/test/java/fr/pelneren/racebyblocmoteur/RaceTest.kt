/*
 * Plays whole races through the real screen: settings, joystick input, the final ranking, the
 * stored best time, and music that starts with the race and stops on quit. startRace sets the
 * options, picks the first track and holds the stick at full throttle. Timing checks use runUntil
 * with real time, because the game loop delays are real.
 */
package fr.pelneren.racebyblocmoteur

import android.media.MediaPlayer
import android.media.SoundPool
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RaceTest {
    @Before fun reset() = clearPreferences()

    /** CONFIG: rivals, laps and difficulty set, boars and tools off; then the first track and its countdown. */
    private fun Game.startRace(rivals: Float, laps: Float, difficulty: String) {
        click("LANCER UNE COURSE")
        // Sliders are found by their position on screen: index 0 sets the rivals, index 1 the
        // laps.
        slide(0, rivals)
        slide(1, laps)
        // Collects the switches that are on by default and turns each off by running its click
        // action directly.
        val switches = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On }
        switches.forEach { it.config[SemanticsActions.OnClick].action!!() }
        settle()
        // The setup must start with exactly two switches on, and none may remain on after the
        // clicks.
        assertEquals(2, switches.size)
        assertTrue(nodes().none { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On })
        click(difficulty)
        click("VALIDER ET CHOISIR LE CIRCUIT")
        click("La virée de Victor")
        // A press at the top centre of the pad gives (0, 1), full throttle, and it is held until a
        // later move or release.
        stick(ACTION_DOWN, 0.5f, 0f)
    }

    @Test
    fun raceSettingsShapeTheRace() = playGame {
        startRace(rivals = 3f, laps = 2f, difficulty = "HARDCORE")
        // With 3 rivals the position reads out of 4.
        assertTrue(shown().toString(), "LAP 1/2" in shown() && shown().any { it.matches(Regex("POS \\d/4")) })
        assertTrue("HARDCORE top speed", runUntil(20_000) { speed() == 340 })
    }

    @Test
    fun joystickDrivesTheCarAndReCenterBringsItBack() = playGame {
        startRace(rivals = 0f, laps = 1f, difficulty = "NORMAL")
        // The countdown must keep the car still for its first three seconds.
        assertFalse("no speed before the green light", runUntil(3000) { speed() != 0 })
        assertTrue("up accelerates", runUntil(10_000) { speed() > 200 })
        // The bottom centre of the pad gives (0, -1), which brakes.
        stick(ACTION_MOVE, 0.5f, 1f)
        assertTrue("down brakes", runUntil(1500) { speed() < 50 })
        // The top-right corner gives (1, 1), full throttle while steering hard right.
        stick(ACTION_MOVE, 1f, 0f)
        assertFalse("up and right: the car leaves the road and stays slow", runUntil(2000) { speed() > 150 })
        // Release makes the Joystick send (0, 0), so the car coasts down.
        stick(ACTION_UP, 1f, 0f)
        assertTrue(runUntil(3000) { speed() < 40 })
        click("RE-CENTER")
        // Checked at once after the click's short settle, so recentering must set the speed
        // itself.
        assertTrue(speed() in 90..100)
        // A new press resets the gesture's down time.
        stick(ACTION_DOWN, 0.5f, 0f)
        assertTrue("back on the road", runUntil(5000) { speed() > 200 })
        click("Don ❤️")
        assertDonationPageOpened()
    }

    @Test
    fun finishShowsTheRankingAndKeepsTheBestTime() = playGame {
        startRace(rivals = 1f, laps = 1f, difficulty = "HARDCORE")
        // A one-lap HARDCORE race against one rival is given up to two minutes of real time to
        // finish.
        assertTrue(runUntil(120_000) { "COURSE TERMINÉE !" in shown() })
        val shown = shown()
        assertTrue(shown.toString(), "CLASSEMENT FINAL" in shown)
        // Ranking rows read "n. name"; one rival plus the player gives two.
        val rows = shown.filter { it.matches(Regex("\\d\\. .+")) }
        assertEquals(2, rows.size)
        // The player's finishing time is the text right after the row ending ". VOUS".
        val time = shown[shown.indexOf(rows.single { it.endsWith(". VOUS") }) + 1]
        val stored = PersistenceManager(appContext).getTrackBestTime(0)
        // The best time is saved asynchronously on IO threads, so the test polls until it appears.
        assertTrue(runUntil(10_000) { runBlocking { stored.first() } != null })
        assertEquals(time, "%.2fs".format(runBlocking { stored.first() }))
        click("RETOUR AU MENU")
        assertTrue("LANCER UNE COURSE" in shown())
    }

    @Test
    fun musicPlaysFromTheRaceStartAndStopsOnQuit() {
        // Registers every raw resource's URI with ShadowMediaPlayer, so any player the app creates
        // can be prepared.
        R.raw::class.java.fields.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${appContext.packageName}/${it.getInt(null)}"), ShadowMediaPlayer.MediaInfo(500, 0))
        }
        val players = mutableListOf<MediaPlayer>()
        // Records each MediaPlayer created, to count them and inspect their state.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        playGame {
            waitFor("MUSIQUE : ON")
            click("LANCER UNE COURSE")
            click("VALIDER ET CHOISIR LE CIRCUIT")
            click("La virée de Victor")
            // Starting the race must create exactly one player, looping.
            val music = players.single()
            assertTrue(music.isPlaying && music.isLooping)
            scenario.onActivity {
                // Reflection reaches the private audioManager and its SoundPool to check the
                // engine sound.
                val audio = MainActivity::class.java.getDeclaredField("audioManager").apply { isAccessible = true }.get(it)
                val pool = AudioManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(audio) as SoundPool
                // In SoundPool a loop value of -1 repeats the sound until it is stopped.
                assertEquals("engine sound loops from the race start", -1, shadowOf(pool).getResourcePlaybacks(R.raw.engine).single().loop)
            }
            click("QUITTER")
            assertTrue("LANCER UNE COURSE" in shown())
            // END is the shadow state after the player is released.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).state)

            click("MUSIQUE : ON")
            waitFor("MUSIQUE : OFF")
            click("LANCER UNE COURSE")
            click("VALIDER ET CHOISIR LE CIRCUIT")
            click("La virée de Victor")
            // With music off, a second race creates no further player.
            assertEquals("no music when it is off", 1, players.size)
        }
    }
}
