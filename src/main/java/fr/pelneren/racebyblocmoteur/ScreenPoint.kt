/*
 * Screen position from RoadEngine.project, with projected road width and scale.
 */
package fr.pelneren.racebyblocmoteur

data class ScreenPoint(
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f,
    var w: Float = 0f,
    var scale: Float = 0f
)
