/*
 * Holds two composable label lambdas for RowScope content: a small white donation label and a bold
 * white re-center label. As object fields, each lambda is created once and shared by every caller.
 */
package fr.pelneren.racebyblocmoteur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDashboard {
    val donateLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Don ❤️",
            fontSize = 12.sp,
            color = Color.White
        )
    }

    val recenterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "RE-CENTER",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
    }
}
