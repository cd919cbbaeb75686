/*
 * Plays looping background music and an engine sound whose pitch follows speed. Each call to
 * playRandomMusic picks a track at random and plays it on a new MediaPlayer, after releasing the
 * previous one. The SoundPool loads the engine sample once at construction and plays it as one
 * looping stream. startEngineSound must run before updateEnginePitch or stopEngineSound do
 * anything, because both check the stream id. release frees both players.
 */
package fr.pelneren.racebyblocmoteur

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import java.util.Random

class AudioManager(private val context: Context) {

    // --- CONFIGURATION AUDIO ---
    private var mediaPlayer: MediaPlayer? = null
    
    private val musicTracks = listOf(
        R.raw.track_01_lancement_en_coeur,
        R.raw.track_02_la_vidange,
        R.raw.track_03_reglage_de_la_geometrie,
        R.raw.track_04_changement_de_freins,
        R.raw.track_05_changement_de_distribution,
        R.raw.track_06_diagnostic_moteur,
        R.raw.track_07_reprog__bloc_moteur,
        R.raw.track_08_changement_de_joint_de_culasse,
        R.raw.track_09_remplacement_d_embrayage,
        R.raw.track_10_revision_des_suspensions,
        R.raw.track_11_changement_d_echappement,
        R.raw.track_12_revision_complete,
        R.raw.track_13_changement_de_batterie,
        R.raw.track_14_changement_de_courroie_d_accessoires,
        R.raw.track_15_vidange_complete,
        R.raw.track_16_controle_du_systeme_de_freinage,
        R.raw.track_17_changement_des_amortisseurs,
        R.raw.track_18_changement_de_pneus,
        R.raw.track_19_changement_des_plaquettes_de_frein,
        R.raw.track_20_controle_du_liquide_de_refroidissement
    )

    private var soundPool: SoundPool
    /**
     * Holds -1 until the sample has been loaded.
     */
    private var engineSoundId: Int = -1
    /**
     * Holds -1 until startEngineSound runs, so the pitch and stop calls do nothing before then.
     */
    private var engineStreamId: Int = -1

    init {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()
        // Loads the engine sample at priority 1 and keeps its id for later play calls.
        engineSoundId = soundPool.load(context, R.raw.engine, 1)
    }

    fun playRandomMusic() {
        // Releases any current track first, so two MediaPlayers never play music at once.
        stopMusic()
        val rand = Random()
        // nextInt(20) gives an index from 0 to 19, so the new pick can repeat the track that was
        // just stopped.
        val resId = musicTracks[rand.nextInt(musicTracks.size)]
        try {
            mediaPlayer = MediaPlayer.create(context, resId)
            mediaPlayer?.isLooping = true
            mediaPlayer?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopMusic() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun startEngineSound() {
        // Plays at volume 0.3 on both channels with priority 1. A loop value of -1 repeats
        // forever, and the rate starts at 1.
        if (engineSoundId != -1) engineStreamId = soundPool.play(engineSoundId, 0.3f, 0.3f, 1, -1, 1f)
    }

    fun updateEnginePitch(speed: Float) {
        if (engineStreamId != -1) {
            // Maps speed 0..200 to playback rate 0.8..2.0
            val pitch = 0.8f + (speed.coerceIn(0f, 200f) / 200f) * 1.2f
            soundPool.setRate(engineStreamId, pitch)
        }
    }

    fun stopEngineSound() {
        if (engineStreamId != -1) soundPool.stop(engineStreamId)
    }

    fun release() {
        stopMusic()
        // The SoundPool cannot play sounds once it is released, so this instance should not be
        // used again.
        soundPool.release()
    }
}
