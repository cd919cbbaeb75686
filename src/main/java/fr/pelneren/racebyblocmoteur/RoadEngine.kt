/*
 * Builds a track of fixed-length segments, with heights from a sine wave and curves over two index
 * ranges, and projects world points to the screen by dividing by depth. generateTrack runs from
 * init, so segments is full before findSegment or project is called.
 */
package fr.pelneren.racebyblocmoteur

import kotlin.math.floor
import kotlin.math.sin

class RoadEngine(val trackLength: Int) {
    val segments = mutableListOf<Segment>()
    val segmentLength = 200f
    val roadWidth = 2300f
    val cameraHeight = 1000f
    val drawDistance = 300
    val fieldOfView = 0.8f

    init { generateTrack() }

    private fun generateTrack() {
        for (i in 0 until trackLength) {
            segments.add(Segment(
                index = i,
                p1World = WorldPoint(0f, calculateHeight(i), i * segmentLength),
                p2World = WorldPoint(0f, calculateHeight(i + 1), (i + 1) * segmentLength),
                curve = calculateCurve(i)
            ))
        }
    }

    /**
     * Height stays between -500 and 500.
     */
    private fun calculateHeight(i: Int): Float = sin(i / 30f) * 500f

    fun findSegment(z: Float): Segment {
        val idx = floor(z / segmentLength).toInt()
        val finalIdx = if (idx < 0) 0 else idx
        // Negative z clamps to segment 0, and the modulo wraps past the end; z = 250 gives index
        // 1.
        return segments[finalIdx % trackLength]
    }

    fun project(p: WorldPoint, cameraX: Float, cameraY: Float, cameraZ: Float, screenWidth: Int, screenHeight: Int): ScreenPoint {
        val relX = p.x - cameraX
        val relY = p.y - cameraY
        val relZ = p.z - cameraZ

        val depth = if (relZ <= 0) 1f else relZ

        val d = screenHeight / 2f
        // With screenHeight 800 and relZ 1000, scale is 0.8 * 400 / 1000 = 0.32, so w is 736.
        val scale = fieldOfView * d / depth

        val screenW = scale * roadWidth

        return ScreenPoint(
            x = (screenWidth / 2f) + (scale * relX),
            y = d - (scale * relY),
            z = relZ,
            w = screenW,
            scale = scale
        )
    }

    private fun calculateCurve(i: Int): Float {
        return when (i) {
            in 200..400 -> 2.0f
            in 600..800 -> -3.0f
            else -> 0f
        }
    }
}
