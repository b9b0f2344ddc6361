/*
 * Sets up the app's Material 3 look: TrancentrarTheme passes a light color scheme and rounded
 * shapes to MaterialTheme, and TransFlagBackground paints a full-screen view with the TransFlag
 * stripes. Several scheme colors come straight from TransFlag, so editing that palette also
 * changes the theme. The background builds a vertical brush that is either blended or hard-edged,
 * chosen by FlagStyle, and draws it in a Box behind the caller's content.
 */
package br.com.pelnemex.trancentrar.app.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

val Ink = Color(0xFF1F2330)

private val colorScheme = lightColorScheme(
    primary = Ink,
    onPrimary = Color.White,
    primaryContainer = TransFlag.Blue,
    onPrimaryContainer = Ink,
    secondary = Color(0xFFB4436C),
    onSecondary = Color.White,
    secondaryContainer = TransFlag.Pink,
    onSecondaryContainer = Ink,
    tertiary = Color(0xFF1D6F93),
    onTertiary = Color.White,
    background = TransFlag.White,
    onBackground = Ink,
    surface = TransFlag.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF6EEF3),
    onSurfaceVariant = Color(0xFF4A4E5C),
    error = Color(0xFFB3261E),
    outline = Color(0xFF8A8FA0),
)

private val shapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
)

@Composable
fun TrancentrarTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = shapes,
        content = content,
    )
}

/**
 * Tela inteira pintada com a bandeira trans.
 */
@Composable
fun TransFlagBackground(
    modifier: Modifier = Modifier,
    style: FlagStyle = FlagStyle.GRADIENT,
    content: @Composable BoxScope.() -> Unit,
) {
    val brush = when (style) {
        // The stripe colors are spaced evenly from top to bottom and blend into each other.
        FlagStyle.GRADIENT ->
            Brush.verticalGradient(TransFlag.stripes)
        FlagStyle.STRIPES ->
            Brush.verticalGradient(
                // Two stops per stripe so each color keeps a hard edge
                *Array(TransFlag.stripes.size * 2) { idx ->
                    val stripe = idx / 2
                    val color = TransFlag.stripes[stripe]
                    // Each stripe gets a start stop and an end stop. For example, idx 2 and 3 give
                    // Pink at 0.2 and 0.4, while Blue also ends at 0.2, so the color switches
                    // there without blending. The 5f divisor equals the stripe count.
                    val offset = if (idx % 2 == 0) stripe / 5f else (stripe + 1) / 5f
                    offset to color
                },
            )
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(brush)
            .testTag("trans-flag-background"),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}
