/*
 * Keeps the game's high score, progress index, music flag and per-track best times in one
 * Preferences DataStore. Reads are Flows mapped from the store's data, each with its own default
 * when a key is absent. Writes are suspend functions that each run one edit transaction.
 */
package fr.pelneren.racebyblocmoteur

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one preferences store: music setting and best times. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class PersistenceManager(private val context: Context) {

    companion object {
        val HIGH_SCORE = intPreferencesKey("high_score")
        val PROGRESS = intPreferencesKey("progress")
        val MUSIC_ENABLED = booleanPreferencesKey("music_enabled")
        /**
         * Builds the key from the index, so track 3 reads and writes "track_best_time_3".
         */
        fun trackBestTimeKey(trackIndex: Int) = floatPreferencesKey("track_best_time_$trackIndex")
    }

    val highScoreFlow: Flow<Int> = context.dataStore.data.map { it[HIGH_SCORE] ?: 0 }
    val progressFlow: Flow<Int> = context.dataStore.data.map { it[PROGRESS] ?: 0 }
    // Music counts as on until false has been saved.
    val musicEnabledFlow: Flow<Boolean> = context.dataStore.data.map { it[MUSIC_ENABLED] ?: true }

    suspend fun saveHighScore(score: Int) {
        context.dataStore.edit { it[HIGH_SCORE] = score }
    }

    suspend fun saveProgress(trackIndex: Int) {
        context.dataStore.edit { it[PROGRESS] = trackIndex }
    }

    suspend fun setMusicEnabled(enabled: Boolean) {
        context.dataStore.edit { it[MUSIC_ENABLED] = enabled }
    }

    fun getTrackBestTime(trackIndex: Int): Flow<Float?> {
        // Emits null while this track has no stored time.
        return context.dataStore.data.map { it[trackBestTimeKey(trackIndex)] }
    }

    // Only stores the time when it beats the saved best for this track.
    suspend fun saveTrackBestTime(trackIndex: Int, time: Float) {
        context.dataStore.edit { prefs ->
            val current = prefs[trackBestTimeKey(trackIndex)] ?: Float.MAX_VALUE
            if (time < current) {
                prefs[trackBestTimeKey(trackIndex)] = time
            }
        }
    }
}
