/*
 * Checks the pure rules without the screen. Road segment lookup clamps negative positions and
 * wraps past a lap. Projection scales points by depth. Best times are kept only when faster, and
 * music is on when nothing is stored.
 */
package fr.pelneren.racebyblocmoteur

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before fun reset() = clearPreferences()

    @Test
    fun findSegmentClampsBehindTheStartAndWrapsPastTheLap() {
        // A 1000-segment road whose segments are 200 units long, as the positions below assume.
        val road = RoadEngine(1000)
        // A position behind the start clamps to segment 0.
        assertEquals(0, road.findSegment(-250f).index)
        assertEquals(1, road.findSegment(250f).index)
        // One full lap, 1000 × 200, wraps back so 250 past it lands in segment 1 again.
        assertEquals(1, road.findSegment(1000 * 200f + 250f).index)
        assertEquals(2.0f, road.findSegment(300 * 200f).curve)
        assertEquals(-3.0f, road.findSegment(700 * 200f).curve)
        assertEquals(0f, road.findSegment(500 * 200f).curve)
    }

    @Test
    fun projectScalesByDepthAndKeepsPointsBehindTheCameraFinite() {
        val road = RoadEngine(10)
        val p = road.project(WorldPoint(100f, 50f, 400f), 0f, 0f, 0f, 800, 1000)
        assertEquals(ScreenPoint(x = 500f, y = 450f, z = 400f, w = 2300f, scale = 1f), p)
        // The camera sits at z 300 and the point at z 100, 200 behind it; the result must still be
        // a finite scale.
        val behind = road.project(WorldPoint(0f, 0f, 100f), 0f, 0f, 300f, 800, 1000)
        assertEquals(400f, behind.scale)
        assertEquals(-200f, behind.z)
    }

    @Test
    fun bestTimeIsStoredOnlyWhenItBeatsTheStoredOne() = runBlocking {
        val persistence = PersistenceManager(appContext)
        assertEquals(null, persistence.getTrackBestTime(3).first())
        persistence.saveTrackBestTime(3, 50f)
        // The slower 60 must not replace the stored 50.
        persistence.saveTrackBestTime(3, 60f)
        assertEquals(50f, persistence.getTrackBestTime(3).first())
        persistence.saveTrackBestTime(3, 40f)
        assertEquals(40f, persistence.getTrackBestTime(3).first())
        assertEquals(null, persistence.getTrackBestTime(2).first())
        // Music reads as enabled when no preference has been stored.
        assertEquals(true, persistence.musicEnabledFlow.first())
    }
}
