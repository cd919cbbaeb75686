/*
 * Holds the game's mutable data as Compose snapshot state, so the menu, the race loop in
 * GameScreen and the drawing code share one object and recompose when it changes. The menu writes
 * the setup fields (opponents, difficulty, laps, hazards). The start callback resets the per-race
 * fields. The loop then updates physics, ranking and messages on every tick.
 */
package fr.pelneren.racebyblocmoteur

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

class GameState {
    /**
     * Distance added to position on each loop tick, clamped by the loop between -45 and 260 + 40 ×
     * difficulty; a negative value means reverse.
     */
    var speed by mutableStateOf(0f)
    /**
     * Distance driven since the start, summed over all laps; the loop divides it by one lap's
     * length to get the lap number and the finish.
     */
    var position by mutableStateOf(0f)
    /**
     * Lateral offset of the car; the loop slows it beyond ±1.02 and clamps it to ±3.
     */
    var playerX by mutableStateOf(0f)
    var score by mutableStateOf(0)
    var raceTime by mutableStateOf(0f)
    var currentTrackIndex by mutableIntStateOf(0)
    
    var isGameOver by mutableStateOf(false)
    var isPaused by mutableStateOf(false)
    var isBraking by mutableStateOf(false)
    
    /**
     * Live place, 1 being first, recomputed each tick from the AI cars ahead.
     */
    var ranking by mutableIntStateOf(1)
    val finalRanking: SnapshotStateList<ParticipantResult> = mutableStateListOf<ParticipantResult>()
    
    var collisionMessage by mutableStateOf("")
    /**
     * Loop ticks left before collisionMessage is cleared; set to 120 on each hazard hit.
     */
    var messageTimer by mutableIntStateOf(0)

    var aiCarCount by mutableIntStateOf(10)
    /**
     * 0, 1 or 2 from the menu buttons; scales top speed, AI pace, hazard counts and boar speed.
     */
    var difficulty by mutableIntStateOf(1)
    var boarsEnabled by mutableStateOf(true)
    var toolsEnabled by mutableStateOf(true)

    var totalLaps by mutableIntStateOf(3)
    var currentLap by mutableIntStateOf(1)
    var isRaceFinished by mutableStateOf(false)

    /**
     * Seconds left before the start; set to 5 at start, and the loop begins once it reaches -1.
     */
    var countdownValue by mutableIntStateOf(-1)

    /**
     * Curve of the segment 20 ahead of the player, refreshed each tick.
     */
    var upcomingCurve by mutableFloatStateOf(0f)
    
    val tracks = listOf(
        Track("La virée de Victor", 1000, difficulty = 1),
        Track("Le sprint de Hugo", 1200, difficulty = 2),
        Track("La balade de Lulu", 1500, difficulty = 1),
        Track("La ligne droite Caramel", 2000, difficulty = 1),
        Track("Le virage de Gégé", 1300, difficulty = 3),
        Track("Allons à l'Étang d'Autry", 1800, difficulty = 2),
        Track("L'hommage à Gaston", 1100, difficulty = 2),
        Track("La boucle de Gien", 1600, difficulty = 2),
        Track("La départementale de Châtillon", 1400, difficulty = 1),
        Track("Le grand prix Piston Vert", 3000, difficulty = 4)
    )
    
    val gameObjects: SnapshotStateList<GameObject> = mutableStateListOf<GameObject>()

    /**
     * Shuffled at race start and handed to AI cars in order; a car past the end of the list gets a
     * numbered name.
     */
    val rivalNames = listOf("Victor", "Hugo", "Lulu", "Gégé", "Gaston", "Paulo", "Titi", "Momo", "Jojo", "Dédé", "Fifi", "Léon", "Riri", "Nono", "Zozo")
}
