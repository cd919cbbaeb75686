/*
 * Holds three composable label lambdas for RowScope content: two identical gray back labels and a
 * half-transparent white quit label in 12 sp text. As object fields, each lambda is created once
 * and reused.
 */
package fr.pelneren.racebyblocmoteur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivity {
    val firstBackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "RETOUR",
            color = Color.Gray
        )
    }

    val secondBackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "RETOUR",
            color = Color.Gray
        )
    }

    val quitLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "QUITTER",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp
        )
    }
}
