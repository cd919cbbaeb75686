package fr.pelneren.racebyblocmoteur

// === DONNÉES ===

data class Segment(
    val index: Int,
    var p1World: WorldPoint = WorldPoint(0f,0f,0f),
    var p2World: WorldPoint = WorldPoint(0f,0f,0f),
    var curve: Float = 0f,
    var y: Float = 0f,
    val colorRoad: Long = 0xFF333333,
    val colorGrass: Long = 0xFF101010,
    val colorRumble: Long = 0xFFCC0000,
    val colorLane: Long = 0xFFFFFFFF
)
