/*
 * A track's name, segment length, two floor colours and difficulty.
 */
package fr.pelneren.racebyblocmoteur

data class Track(
    val name: String,
    val length: Int,
    val colorFloor1: Int = 0xFF101010.toInt(),
    val colorFloor2: Int = 0xFF202020.toInt(),
    val difficulty: Int = 1
)
