/*
 * Passes the current track index and race time to saveTrackBestTime.
 */
package fr.pelneren.racebyblocmoteur

suspend fun saveBestTime(persistenceManager: PersistenceManager, gameState: GameState) {
    persistenceManager.saveTrackBestTime(
        gameState.currentTrackIndex,
        gameState.raceTime
    )
}
