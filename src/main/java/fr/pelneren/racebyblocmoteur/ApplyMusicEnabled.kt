/*
 * Stores the music on/off preference through the persistence manager.
 */
package fr.pelneren.racebyblocmoteur

suspend fun applyMusicEnabled(persistenceManager: PersistenceManager, enabled: Boolean) {
    persistenceManager.setMusicEnabled(enabled)
}
