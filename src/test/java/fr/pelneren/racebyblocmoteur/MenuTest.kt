/*
 * Drives the menus through the on-screen texts with the Game helpers: moving between setup steps,
 * opening the donation page, storing the music switch, the records list and starting a chosen
 * track. Each test starts from empty preferences and reads the screen as a flat list of texts in
 * semantics-tree order.
 */
package fr.pelneren.racebyblocmoteur

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * The DataStore outlives each test in the JVM, so it is emptied before every test.
     */
    @Before fun reset() = clearPreferences()

    @Test
    fun menuStepsGoForwardAndBack() = playGame {
        click("LANCER UNE COURSE")
        assertTrue("Étape 1 : CONFIGURATION" in shown())
        click("VALIDER ET CHOISIR LE CIRCUIT")
        assertTrue("Étape 2 : CHOIX DU CIRCUIT" in shown())
        click("RETOUR")
        assertTrue("Étape 1 : CONFIGURATION" in shown())
        click("RETOUR")
        assertTrue("LANCER UNE COURSE" in shown())
        click("HISTORIQUE DES RECORDS")
        click("RETOUR AU MENU")
        assertTrue("FAIRE UN DON ❤️" in shown())
    }

    @Test
    fun donationOpensThePage() = playGame {
        click("FAIRE UN DON ❤️")
        assertDonationPageOpened()
    }

    @Test
    fun musicSettingIsStoredAndReadBackAfterRestart() = playGame {
        waitFor("MUSIQUE : ON")
        click("MUSIQUE : ON")
        waitFor("MUSIQUE : OFF")
        // Reads the stored preference directly to prove the toggle wrote it, not only that the
        // label changed.
        assertEquals(false, runBlocking { appContext.dataStore.data.first()[PersistenceManager.MUSIC_ENABLED] })
        // Recreating the activity proves the OFF label comes back from the store rather than from
        // memory.
        scenario.recreate()
        waitFor("MUSIQUE : OFF")
        click("MUSIQUE : OFF")
        waitFor("MUSIQUE : ON")
    }

    @Test
    fun recordsShowEachTracksBestTime() {
        // Seeded before launch so the records screen finds a time for track 4 when it loads.
        runBlocking { appContext.dataStore.edit { it[PersistenceManager.trackBestTimeKey(4)] = 42.5f } }
        playGame {
            click("HISTORIQUE DES RECORDS")
            waitFor("42.50s")
            val shown = shown()
            // The track name precedes its time in tree order. The other nine tracks have no time
            // and show the placeholder, so ten tracks are listed in all.
            assertEquals("Le virage de Gégé", shown[shown.indexOf("42.50s") - 1])
            assertEquals(9, shown.count { it == "--:--" })
        }
    }

    @Test
    fun trackSelectListsTheTenTracksAndStartsTheChosenOne() = playGame {
        click("LANCER UNE COURSE")
        click("VALIDER ET CHOISIR LE CIRCUIT")
        // Track rows are recognised as clickable nodes carrying exactly two texts, the name and
        // the difficulty, and must match GameState's list in order.
        val tracks = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && texts(it).size == 2 }.map { texts(it) }
        assertEquals(GameState().tracks.map { listOf(it.name, "DIF: ${it.difficulty}") }, tracks)
        click("Le grand prix Piston Vert")
        val shown = shown()
        assertTrue(shown.toString(), "LAP 1/3" in shown && "0 km/h" in shown && "QUITTER" in shown)
        assertFalse("LANCER UNE COURSE" in shown)
    }
}
