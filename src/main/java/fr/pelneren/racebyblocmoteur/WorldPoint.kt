/*
 * World position; in RoadEngine, z runs along the track and y is height.
 */
package fr.pelneren.racebyblocmoteur

data class WorldPoint(
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f
)
