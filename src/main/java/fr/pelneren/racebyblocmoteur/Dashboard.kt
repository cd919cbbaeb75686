/*
 * Draws the race overlay: a touch joystick at the bottom-left and, at the bottom-right, the speed,
 * the race position, a recenter button and a donation button. Values are only read from gameState,
 * and the buttons pass their clicks to the caller or to the system. The joystick turns each touch
 * move into an x/y pair clamped to -1..1 and passes it to onJoystick. When the finger lifts it
 * sends (0, 0) once, so steering and throttle stop with the touch.
 */
package fr.pelneren.racebyblocmoteur

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Race controls and gauges, laid along the bottom of the screen so the LAP text, the QUITTER
 * button and the collision message at the top stay visible.
 */
@Composable
fun Dashboard(
    gameState: GameState,
    onJoystick: (Float, Float) -> Unit,
    onRecenter: () -> Unit
) {
    // Read here because LocalContext can only be read during composition; the donation click
    // lambda uses this captured context later.
    val context = LocalContext.current

    Box(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Joystick(onJoystick, Modifier.align(Alignment.BottomStart))

        Column(modifier = Modifier.align(Alignment.BottomEnd), horizontalAlignment = Alignment.End) {
            Text("${gameState.speed.toInt()} km/h", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The total adds one to aiCarCount to count the player, so 3 rivals show as "POS n/4".
            Text("POS ${gameState.ranking}/${gameState.aiCarCount + 1}", color = Color(0xFFFFCC00), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Button(
                onClick = onRecenter,
                colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray),
                content = ComposableSingletonsDashboard.recenterLabel
            )
            // Starts a plain ACTION_VIEW intent on DONATION_URL, which lets the system pick the
            // app that opens it.
            Button(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DONATION_URL))) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF003087)),
                content = ComposableSingletonsDashboard.donateLabel
            )
        }
    }
}

/**
 * The knob follows the finger inside the pad: x is -1..1 to the right, y is -1..1 upward
 * (up accelerates, down brakes then reverses). Releasing the pad sends (0, 0).
 */
@Composable
private fun Joystick(onMove: (Float, Float) -> Unit, modifier: Modifier) {
    // Kept as remembered state so each pointer move redraws the knob; y is stored upward-positive,
    // the opposite of screen coordinates.
    var knob by remember { mutableStateOf(Offset.Zero) }

    Canvas(
        modifier = modifier.size(140.dp).semantics { contentDescription = "Joystick" }.pointerInput(Unit) {
            // Each gesture runs from the first touch to its release; the next touch starts a new
            // pass of this block.
            awaitEachGesture {
                var change = awaitFirstDown()
                // The pad is square, so half its pixel width is both its radius and the centre's x
                // and y. With a 280 px pad, radius is 140: a touch at (140, 0) gives (0, 1), full
                // throttle, and a touch at (280, 140) gives (1, 0).
                val radius = size.width / 2f
                while (change.pressed) {
                    // Clamping keeps a finger dragged past the pad edge at ±1 instead of growing
                    // past the range.
                    knob = Offset(
                        ((change.position.x - radius) / radius).coerceIn(-1f, 1f),
                        ((radius - change.position.y) / radius).coerceIn(-1f, 1f)
                    )
                    onMove(knob.x, knob.y)
                    // Consuming the change stops other pointer handlers from also acting on this
                    // drag.
                    change.consume()
                    // Only the first pointer change is followed; the loop ends once that pointer
                    // is no longer pressed.
                    change = awaitPointerEvent().changes.first()
                }
                // Resets the knob and input after release so the car does not keep the last stick
                // position.
                knob = Offset.Zero
                onMove(0f, 0f)
            }
        }
    ) {
        val radius = size.width / 2f
        drawCircle(Color.White.copy(alpha = 0.2f), radius)
        // Negates y back to screen direction; the knob centre moves at most 0.65 of the radius and
        // the knob's own radius is 0.35, so it reaches the rim but never leaves it.
        drawCircle(Color.White.copy(alpha = 0.7f), radius * 0.35f, center + Offset(knob.x, -knob.y) * radius * 0.65f)
    }
}
