package fr.pelneren.racebyblocmoteur

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    private lateinit var audioManager: AudioManager
    private lateinit var persistenceManager: PersistenceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Content is drawn behind the system bars, so layouts must leave room for insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // The bars stay hidden and only reappear briefly when the user swipes from an edge.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        // Both managers are created before setContent so the composition never reads them
        // uninitialised.
        audioManager = AudioManager(this)
        persistenceManager = PersistenceManager(this)
        
        setContent {
            // remember keeps this across recompositions but not across configuration changes.
            val gameState = remember { GameState() }
            // true is shown until the flow emits its first stored value.
            val musicEnabled by persistenceManager.musicEnabledFlow.collectAsState(initial = true)
            
            MaterialTheme {
                Surface(color = Color(0xFF050505)) {
                    MainActivityContent(
                        gameState = gameState,
                        audioManager = audioManager,
                        persistenceManager = persistenceManager,
                        musicEnabled = musicEnabled
                    )
                }
            }
        }
    }
}
