/*
 * Runs the app in one activity as a Compose tree that switches between a multi-step menu and the
 * race screen, both sharing one GameState. Starting a race from the menu resets the race fields,
 * hides the menu and starts the audio. GameScreen then spawns opponents and hazards, counts down
 * and runs a fixed-step loop that moves the player, AI cars and boars and detects collisions. At
 * the finish line it builds the final ranking and saves the time; quitting stops the audio and
 * shows the menu again.
 */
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
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.floor

/** The donation page opened by the menu and by the dashboard. */
const val DONATION_URL = "https://www.paypal.com/donate/?hosted_button_id=YOUR_HOSTED_BUTTON_ID"

class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate and released in onDestroy, so it lives as long as the activity.
     */
    private lateinit var audioManager: AudioManager
    private lateinit var persistenceManager: PersistenceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Lets content draw under the system bars; with the bars hidden below, the game fills the
        // screen, and a swipe shows them only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        audioManager = AudioManager(this)
        persistenceManager = PersistenceManager(this)
        
        setContent {
            // remember keeps one GameState across recompositions, so the menu and the race loop
            // edit the same object; it is rebuilt if the activity is recreated.
            val gameState = remember { GameState() }
            // Stored music preference; it counts as on until the flow delivers its first value.
            val musicEnabled by persistenceManager.musicEnabledFlow.collectAsState(initial = true)
            
            MaterialTheme {
                Surface(color = Color(0xFF050505)) {
                    MainActivityContent(
                        gameState = gameState,
                        audioManager = audioManager,
                        persistenceManager = persistenceManager,
                        musicOn = musicEnabled
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Audio is released before the superclass teardown.
        audioManager.release()
        super.onDestroy()
    }
}

@Composable
fun MainActivityContent(
    gameState: GameState,
    audioManager: AudioManager,
    persistenceManager: PersistenceManager,
    musicOn: Boolean
) {
    // Switches between the menu and the race; it is not saved, so it starts on the menu whenever
    // this composable enters composition.
    var menuVisible by remember { mutableStateOf(true) }
    val coroutineScope = rememberCoroutineScope()
    
    if (menuVisible) {
        // The start callback resets the race fields, sets a 5-second countdown, then hides the
        // menu so GameScreen enters composition and launches its loop. Music starts only when the
        // preference is on; the engine sound always starts. Toggling music persists the new value
        // in a coroutine.
        MenuScreen(
            gameState = gameState,
            persistenceManager = persistenceManager,
            onStartGame = { index ->
                gameState.currentTrackIndex = index
                gameState.position = 0f
                gameState.speed = 0f
                gameState.playerX = 0f
                gameState.isGameOver = false
                gameState.isRaceFinished = false
                gameState.currentLap = 1
                gameState.raceTime = 0f
                gameState.score = 0
                gameState.countdownValue = 5
                
                menuVisible = false
                if (musicOn) audioManager.playRandomMusic()
                audioManager.startEngineSound()
            },
            musicOn = musicOn,
            onToggleMusic = { on -> 
                coroutineScope.launch { applyMusicEnabled(persistenceManager, on) }
            }
        )
    } else {
        // Quitting stops both sounds before showing the menu; removing GameScreen cancels its race
        // loop at the loop's next suspension.
        GameScreen(
            gameState = gameState,
            audioManager = audioManager,
            persistenceManager = persistenceManager,
            onQuit = {
                audioManager.stopMusic()
                audioManager.stopEngineSound()
                menuVisible = true
            }
        )
    }
}

@Composable
fun MenuScreen(
    gameState: GameState,
    persistenceManager: PersistenceManager,
    onStartGame: (Int) -> Unit,
    musicOn: Boolean,
    onToggleMusic: (Boolean) -> Unit
) {
    // Current menu page: HOME leads to CONFIG, then to TRACK_SELECT, and SCORES is reached from
    // HOME.
    var step by remember { mutableStateOf(MenuStep.HOME) }
    val context = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF050505)).verticalScroll(
            rememberScrollState()
        ).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo and the title shrink on every page except HOME, leaving room for the lists.
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = "Logo Race by Bloc Moteur",
            modifier = Modifier.size(if (step == MenuStep.HOME) 120.dp else 60.dp),
            contentScale = ContentScale.Fit
        )
        Text("Race by Bloc Moteur", color = Color.White, fontSize = if (step == MenuStep.HOME) 24.sp else 18.sp, fontWeight = FontWeight.ExtraBold)

        Spacer(Modifier.height(15.dp))

        when (step) {
            MenuStep.HOME -> {
                MenuButton("LANCER UNE COURSE", Color.Red) { step = MenuStep.CONFIG }
                MenuButton("HISTORIQUE DES RECORDS", Color.DarkGray) { step = MenuStep.SCORES }

                MenuButton("FAIRE UN DON ❤️", Color(0xFF003087)) {
                    // Opens the donation page in whichever app handles a view intent for that URL.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DONATION_URL)))
                }

                Spacer(Modifier.height(20.dp))
                // The label and colour follow musicOn, which comes from the stored preference, so
                // they change once musicEnabledFlow reflects the saved value.
                Button(
                    onClick = { onToggleMusic(!musicOn) },
                    colors = ButtonDefaults.buttonColors(containerColor = if(musicOn) Color(0xFF00AA00) else Color.Gray)
                ) {
                    Text(if(musicOn) "MUSIQUE : ON" else "MUSIQUE : OFF")
                }
            }
            MenuStep.CONFIG -> {
                Text("Étape 1 : CONFIGURATION", color = Color(0xFFFFCC00), fontWeight = FontWeight.Bold)

                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 15.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF111111))
                ) {
                    Column(modifier = Modifier.padding(15.dp), horizontalAlignment = Alignment.Start) {
                        Text("Adversaires: ${gameState.aiCarCount}", color = Color.White)
                        // toInt truncates the slider value, so the count runs from 0 to 10; for
                        // example, 7.9 gives 7.
                        Slider(
                            value = gameState.aiCarCount.toFloat(), 
                            onValueChange = { gameState.aiCarCount = it.toInt() }, 
                            valueRange = 0f..10f,
                            colors = SliderDefaults.colors(thumbColor = Color.Red, activeTrackColor = Color.Red)
                        )

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Sangliers:", modifier = Modifier.width(120.dp), color = Color.White)
                            Switch(
                                checked = gameState.boarsEnabled, 
                                onCheckedChange = { gameState.boarsEnabled = it },
                                colors = SwitchDefaults.colors(checkedThumbColor = Color.Red, checkedTrackColor = Color.Red.copy(alpha=0.5f))
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Outils:", modifier = Modifier.width(120.dp), color = Color.White)
                            Switch(
                                checked = gameState.toolsEnabled, 
                                onCheckedChange = { gameState.toolsEnabled = it },
                                colors = SwitchDefaults.colors(checkedThumbColor = Color.Red, checkedTrackColor = Color.Red.copy(alpha=0.5f))
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Tours: ${gameState.totalLaps}", modifier = Modifier.width(120.dp), color = Color.White)
                            // Laps from 1 to 10; the race distance is this count times one lap.
                            Slider(
                                value = gameState.totalLaps.toFloat(), 
                                onValueChange = { gameState.totalLaps = it.toInt() }, 
                                valueRange = 1f..10f, 
                                modifier = Modifier.weight(1f),
                                colors = SliderDefaults.colors(thumbColor = Color.Red, activeTrackColor = Color.Red)
                            )
                        }

                        Spacer(Modifier.height(10.dp))
                        Text("Difficulté:", color = Color.White)
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // The button index is stored as the difficulty: FACILE = 0, NORMAL =
                            // 1, HARDCORE = 2.
                            listOf("FACILE", "NORMAL", "HARDCORE").forEachIndexed { i, t ->
                                Button(
                                    onClick = { gameState.difficulty = i }, 
                                    modifier = Modifier.weight(1f).padding(horizontal = 2.dp), 
                                    colors = ButtonDefaults.buttonColors(containerColor = if (gameState.difficulty == i) Color.Red else Color.DarkGray), 
                                    contentPadding = PaddingValues(0.dp)
                                ) { Text(t, fontSize = 9.sp) }
                            }
                        }
                    }
                }
                MenuButton("VALIDER ET CHOISIR LE CIRCUIT", Color.Red) { step = MenuStep.TRACK_SELECT }
                TextButton(onClick = { step = MenuStep.HOME }) { Text("RETOUR", color = Color.White) }
            }
            MenuStep.TRACK_SELECT -> {
                Text("Étape 2 : CHOIX DU CIRCUIT", color = Color(0xFFFFCC00), fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // Tapping a card starts the race at once with that index; the darker red card
                // marks the current track index.
                gameState.tracks.forEachIndexed { i, t ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { 
                            onStartGame(i)
                        },
                        colors = CardDefaults.cardColors(containerColor = if(gameState.currentTrackIndex == i) Color(0xFF330000) else Color(0xFF1A1A1A))
                    ) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(t.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("DIF: ${t.difficulty}", color = Color.Red, fontSize = 14.sp)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = { step = MenuStep.CONFIG }) { Text("RETOUR", color = Color.White) }
            }
            MenuStep.SCORES -> {
                Text("HISTORIQUE DES RECORDS", color = Color(0xFFFFCC00), fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                gameState.tracks.forEachIndexed { i, t ->
                    val bestTime by persistenceManager.getTrackBestTime(i).collectAsState(initial = null)
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(t.name, color = Color.White, fontSize = 12.sp)
                            Text(if (bestTime != null) "%.2fs".format(bestTime) else "--:--", color = Color.Yellow, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                MenuButton("RETOUR AU MENU", Color.DarkGray) { step = MenuStep.HOME }
            }
        }
    }
}

@Composable
fun MenuButton(text: String, color: Color, onClick: () -> Unit) {
    // Full-width, 60 dp button shared by the menu pages and the end screen.
    Button(
        onClick = onClick, 
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).height(60.dp), 
        colors = ButtonDefaults.buttonColors(containerColor = color), 
        shape = RoundedCornerShape(8.dp)
    ) { Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Silences the lint warning for locale-dependent formatting; times are printed with the device
 * locale, so the decimal separator may be a comma.
 */
@SuppressLint("DefaultLocale")
@Composable
fun GameScreen(
    gameState: GameState,
    audioManager: AudioManager,
    persistenceManager: PersistenceManager,
    onQuit: () -> Unit
) {
    // A fresh RoadEngine per track index, built from that track's length.
    val roadEngine = remember(gameState.currentTrackIndex) { RoadEngine(gameState.tracks[gameState.currentTrackIndex].length) }
    val scope = rememberCoroutineScope()
    // Stick deflection written by the Dashboard callback and read by the loop each tick; Y above
    // 0.15 accelerates and Y below -0.15 brakes.
    var joystickX by remember { mutableStateOf(0f) }
    var joystickY by remember { mutableStateOf(0f) }

    // Runs once each time GameScreen enters composition and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        // One lap's distance in position units, segment count times segment length; the race
        // distance is the number of laps times that.
        val segmentTotal = roadEngine.trackLength * roadEngine.segmentLength
        val raceDistance = gameState.totalLaps * segmentTotal

        // Clears the objects and results of the previous race before spawning new ones.
        gameState.gameObjects.clear()
        gameState.finalRanking.clear()

        // Génération des noms de rivaux
        val availableNames = gameState.rivalNames.shuffled()
        // Cars alternate lanes at x = -0.5 and 0.5 and start 800 apart from z = 500, so the third
        // car (i = 2) starts at 2100, with a speed between 200 and 230.
        for (i in 0 until gameState.aiCarCount) {
            val name = if (i < availableNames.size) availableNames[i] else "Rival ${i+1}"
            gameState.gameObjects.add(GameObject(ObjectType.AI_CAR, if (i % 2 == 0) -0.5f else 0.5f, 500f + (i * 800f), Math.random().toFloat() * 30f + 200f, spriteResId = i, name = name))
        }
        // Spawns difficulty + 2 boars, e.g. 3 on NORMAL, with x in [-0.9, 0.9) and z from 1000 to
        // one lap minus 1000; the toggle is checked inside repeat, so none spawn when it is off.
        repeat(gameState.difficulty + 2) { if (gameState.boarsEnabled) gameState.gameObjects.add(GameObject(ObjectType.BOAR, Math.random().toFloat() * 1.8f - 0.9f, 1000f + Math.random().toFloat() * (segmentTotal - 2000f))) }
        // Spawns difficulty × 2 + 4 tools, e.g. 8 on HARDCORE, placed like the boars but with x in
        // [-0.8, 0.8).
        repeat(gameState.difficulty * 2 + 4) { if (gameState.toolsEnabled) gameState.gameObjects.add(GameObject(ObjectType.TOOL_LOST, Math.random().toFloat() * 1.6f - 0.8f, 1000f + Math.random().toFloat() * (segmentTotal - 2000f))) }

        // Waits one second per step: starting from 5 it shows 5 down to 0, then exits at -1 after
        // six seconds.
        while (gameState.countdownValue >= 0) { delay(1000); gameState.countdownValue-- }

        // Uses a fixed step of 1/60 s per iteration with a 16 ms delay, so raceTime counts
        // iterations rather than measured wall time.
        while (!gameState.isGameOver && !gameState.isRaceFinished) {
            val dt = 1f / 60f
            // Y is read once, so the braking flag and the speed update see the same value.
            val currentJoystickY = joystickY
            gameState.raceTime += dt
            gameState.isBraking = currentJoystickY < -0.15f
            
            // Physique Manette
            if (currentJoystickY > 0.15f) {
                // Full stick adds 130/60 ≈ 2.17 per tick.
                gameState.speed += currentJoystickY * 130f * dt
            } else if (gameState.isBraking) {
                // Below speed 5, pulling back reverses slowly (full stick gives -2.5 per tick); at
                // 5 or above it brakes hard (-7 per tick).
                if (gameState.speed < 5f) {
                    // Marche arrière commandée par le bas du joystick
                    gameState.speed += currentJoystickY * 150f * dt 
                } else {
                    // Freinage contrôlé par le bas du joystick
                    gameState.speed += currentJoystickY * 420f * dt 
                }
            } else {
                // Coasting loses 50/60 ≈ 0.83 per tick.
                gameState.speed -= 50f * dt 
            }

            // Top speed is 260, 300 or 340 for difficulty 0, 1 or 2; reverse is capped at -45.
            val maxSpeed = 260f + (gameState.difficulty * 40f)
            if (gameState.speed > maxSpeed) gameState.speed = maxSpeed
            if (gameState.speed < -45f) gameState.speed = -45f
            // With neither brake nor throttle, any leftover negative speed is zeroed, so the car
            // does not keep reversing.
            if (gameState.speed < 0f && !gameState.isBraking && currentJoystickY <= 0.15f) gameState.speed = 0f

            // speed × 60 × (1/60) adds exactly speed per tick.
            gameState.position += gameState.speed * 60f * dt
            // A position of 2.5 laps gives lap 3; the cap at totalLaps keeps the finishing tick
            // from showing an extra lap.
            gameState.currentLap = minOf(floor(gameState.position / segmentTotal).toInt() + 1, gameState.totalLaps)

            // The position within the lap picks the segment whose curve pushes the car sideways.
            val currentSegment = roadEngine.findSegment(gameState.position % segmentTotal)
            // Curves push the car in proportion to speed; the stick steers up to 5.5/60 ≈ 0.092
            // per tick.
            gameState.playerX -= (gameState.speed / 180f) * currentSegment.curve * 1.2f * dt 
            gameState.playerX += (joystickX * 5.5f) * dt

            // Near the centre with the stick released, the car drifts back toward 0 by 0.4 % per
            // tick.
            if (abs(gameState.playerX) < 0.7f && abs(joystickX) < 0.1f) {
                gameState.playerX *= 0.996f
            }

            gameState.playerX = gameState.playerX.coerceIn(-3f, 3f)
            // Off the road (|x| > 1.02) the car loses 2 % of its speed per tick.
            if (abs(gameState.playerX) > 1.02f) gameState.speed *= 0.98f
            
            // Segment index 20 ahead of the player, wrapped by trackLength so it stays valid
            // across laps.
            val lookAhead = (floor(gameState.position / roadEngine.segmentLength).toInt() + 20) % roadEngine.trackLength
            gameState.upcomingCurve = roadEngine.segments[lookAhead].curve

            // LOGIQUE D'ARRIVEE
            if (gameState.position >= raceDistance) {
                gameState.isRaceFinished = true
                
                val results = mutableListOf<ParticipantResult>()
                results.add(ParticipantResult("VOUS", gameState.raceTime, isPlayer = true))
                
                // Cars that have already crossed keep their finishTime. The others get an estimate
                // from the remaining distance and their speed (at least 100), capped at 8 s after
                // the player. For example, 20 left at speed 240 gives 20 / 4 = 5 s added.
                gameState.gameObjects.filter { it.type == ObjectType.AI_CAR }.forEach { obj ->
                    val ft = obj.finishTime ?: (gameState.raceTime + ((raceDistance - obj.z) / (obj.speed.coerceAtLeast(100f)/60f)))
                    results.add(ParticipantResult(obj.name, ft.coerceAtMost(gameState.raceTime + 8f)))
                }
                
                gameState.finalRanking.clear()
                // Sorted by ascending time; the player's entry is drawn in cyan on the end screen.
                gameState.finalRanking.addAll(results.sortedBy { it.time })
                
                // Saved in a separate coroutine so storage does not suspend the loop;
                // saveTrackBestTime decides what is kept.
                scope.launch { persistenceManager.saveTrackBestTime(gameState.currentTrackIndex, gameState.raceTime) }
            }
            
            // Logique IA & Collisions
            var ahead = 0
            // ahead counts AI cars that have finished or are further along, which gives the live
            // place.
            val pPos = gameState.position
            gameState.gameObjects.forEach { obj ->
                if (obj.type == ObjectType.AI_CAR) {
                    // Finished cars stop moving but still count as ahead.
                    if (obj.finishTime == null) {
                        val aiSeg = roadEngine.findSegment(obj.z % segmentTotal)
                        val dist = obj.z - pPos
                        
                        val targetSpeed = 225f + (gameState.difficulty * 25f)
                        // Rubber band: a car more than 1000 ahead runs at 92 %, and one more than
                        // 600 behind runs at 112 %.
                        val rubberBand = if (dist > 1000) 0.92f else if (dist < -600) 1.12f else 1f
                        // For example, on NORMAL with curve 2 and the car 1200 ahead, the limit is
                        // (250 - 16) × 0.92 ≈ 215.3; below the limit the car gains 1.5 per tick,
                        // otherwise it loses 1.
                        val aiSpeedLimit = (targetSpeed - (abs(aiSeg.curve) * 8f)) * rubberBand
                        if (obj.speed < aiSpeedLimit) obj.speed += 90f * dt else obj.speed -= 1f
                        
                        obj.z += obj.speed * 60f * dt
                        
                        // Within 500 of the player, about 3 % of ticks shift the target 0.2 away
                        // from the player's side; farther away, about 1 % of ticks pick a new
                        // target in [-0.8, 0.8).
                        if (abs(dist) < 500f) {
                            // Mode proche : l'IA s'écarte de l'axe X du joueur
                            if (Math.random() < 0.03) {
                                obj.targetX = if(gameState.playerX > obj.x) obj.x - 0.2f else obj.x + 0.2f
                            }
                        } else {
                            // Mode ROUTE : mouvement aléatoire classique
                            if (Math.random() < 0.01) obj.targetX = (Math.random().toFloat() * 1.6f - 0.8f)
                        }
                        
                        // Eases toward the target, clamped to ±0.9, closing 1/30 of the gap per
                        // tick.
                        obj.x += (obj.targetX.coerceIn(-0.9f, 0.9f) - obj.x) * 2f * dt
                        
                        // finishTime is set once, and from then on this block is skipped.
                        if (obj.z >= raceDistance) obj.finishTime = gameState.raceTime
                    }
                    if (obj.finishTime != null || obj.z > pPos) ahead++
                }

                // Boars cross to the right at (0.9 + 0.4 × difficulty) × dt per tick and wrap from
                // past 2.8 back to -2.8.
                if (obj.type == ObjectType.BOAR) {
                    // Les sangliers se déplacent de gauche à droite (Vitesse fixe + 0.4 par niveau)
                    obj.x += (0.9f + (gameState.difficulty * 0.4f)) * dt
                    if (obj.x > 2.8f) obj.x = -2.8f
                }

                val isSpecial = obj.type == ObjectType.BOAR || obj.type == ObjectType.TOOL_LOST
                val playerRelPos = pPos % segmentTotal
                
                // Boars and tools sit at a fixed position within the lap, so their distance is
                // measured within one lap with wrap-around: with a lap of 10000, an object at 9900
                // and the player at 100 give 9800, folded to 200. Cars use raw z because they race
                // the full distance.
                val diff = if (isSpecial) {
                    val objRelPos = obj.z % segmentTotal
                    val d = abs(objRelPos - playerRelPos)
                    if (d > segmentTotal / 2) abs(d - segmentTotal) else d
                } else {
                    abs(obj.z - pPos)
                }

                // A boar hits within 110 along the track and 1.2 across; cars and tools hit within
                // 70 and 0.6.
                val threshold = if (obj.type == ObjectType.BOAR) 110f else 70f
                val xThreshold = if (obj.type == ObjectType.BOAR) 1.2f else 0.6f

                if (diff < threshold && abs(obj.x - gameState.playerX) < xThreshold) {
                    if (obj.type == ObjectType.AI_CAR) {
                        // Hitting a car cuts the player's speed by 30 % and moves the car 400
                        // ahead, out of contact range for the next tick.
                        gameState.speed *= 0.7f; obj.z += 400f
                    } else if (obj.type == ObjectType.BOAR) {
                        // A boar cuts speed to 40 %, shows the message for 120 ticks and takes 5
                        // points, never below 0; moving it 200 along takes it out of contact
                        // range.
                        gameState.speed *= 0.4f
                        gameState.collisionMessage = "Marcel n'est pas content grouig grouig"
                        gameState.messageTimer = 120
                        gameState.score = (gameState.score - 5).coerceAtLeast(0)
                        obj.z += 200f 
                    } else if (obj.type == ObjectType.TOOL_LOST) {
                        // A tool halves the speed and takes 15 points, floored at 0.
                        gameState.speed *= 0.5f
                        gameState.collisionMessage = "Oups, la clé dynamométrique t'a ralenti !"
                        gameState.messageTimer = 120
                        gameState.score = (gameState.score - 15).coerceAtLeast(0)
                        obj.z += 200f 
                    }
                }
            }
            
            // For example, 3 cars ahead gives 4th place; the value is capped at the field size.
            gameState.ranking = (ahead + 1).coerceAtMost(gameState.aiCarCount + 1)

            // Counts the message down by one per tick and clears it at zero.
            if (gameState.messageTimer > 0) {
                gameState.messageTimer--
                if (gameState.messageTimer == 0) gameState.collisionMessage = ""
            }

            // Engine pitch follows this tick's speed.
            audioManager.updateEnginePitch(gameState.speed)
            delay(16)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Drawn in order: road, dashboard controls, lap counter, quit button, message, then the
        // end overlay on top.
        GameCanvas(gameState, roadEngine)
        // The second lambda recentres the car and, below speed 40, sets the speed to 100 to get it
        // going again.
        Dashboard(gameState, { x, y -> joystickX = x; joystickY = y }) { 
                gameState.playerX = 0f; if (gameState.speed < 40f) gameState.speed = 100f 
        }
        Text("LAP ${gameState.currentLap}/${gameState.totalLaps}", modifier = Modifier.align(Alignment.TopCenter).padding(top = 80.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = onQuit, modifier = Modifier.align(Alignment.TopStart).padding(10.dp)) { Text("QUITTER", color = Color.White) }

        if (gameState.collisionMessage.isNotEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 20.dp).align(Alignment.TopCenter), contentAlignment = Alignment.Center) {
                Text(text = gameState.collisionMessage, modifier = Modifier.background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp)).padding(horizontal = 20.dp, vertical = 10.dp), color = Color.Yellow, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        
        // Shown over everything once the loop has stopped.
        if (gameState.isGameOver || gameState.isRaceFinished) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.95f)), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState())) {
                    Text(if (gameState.isRaceFinished) "COURSE TERMINÉE !" else "GAME OVER", color = if (gameState.isRaceFinished) Color.Green else Color.Red, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                    if (gameState.isRaceFinished) {
                        Spacer(Modifier.height(15.dp))
                        Text("CLASSEMENT FINAL", color = Color(0xFFFFCC00), fontWeight = FontWeight.Bold)
                        // Lists the participants in finishing order, numbered from 1.
                        gameState.finalRanking.forEachIndexed { index, p ->
                            Row(modifier = Modifier.fillMaxWidth(0.8f).padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("${index + 1}. ${p.name}", color = if (p.isPlayer) Color.Cyan else Color.White, fontWeight = if (p.isPlayer) FontWeight.Bold else FontWeight.Normal)
                                Text("%.2fs".format(p.time), color = Color.Yellow)
                            }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    MenuButton("RETOUR AU MENU", Color.Red, onQuit)
                }
            }
        }
    }
}
