/*
 * Three app tabs, each pairing a Portuguese display label with a Material icon.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(val label: String, val icon: ImageVector) {
    DISCOVER("Descobrir", Icons.Filled.Explore),
    /**
     * The auto-mirrored chat icon flips in right-to-left layouts.
     */
    MATCHES("Matches", Icons.AutoMirrored.Filled.Chat),
    PROFILE("Perfil", Icons.Filled.Person),
}
