/*
 * Holds the flag colors that the app theme and the flag background share, listed top to bottom.
 */
package br.com.pelnemex.trancentrar.app.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta da bandeira trans.
 */
object TransFlag {
    val Blue = Color(0xFF5BCEFA)
    val Pink = Color(0xFFF5A9B8)
    val White = Color(0xFFFFFFFF)

    val stripes = listOf(Blue, Pink, White, Pink, Blue)
}
