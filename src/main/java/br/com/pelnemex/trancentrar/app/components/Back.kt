package br.com.pelnemex.trancentrar.app.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackHandler

// Handles the system back action through the Compose multiplatform BackHandler.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun BackHandlerCompat(enabled: Boolean = true, onBack: () -> Unit) {
  // When enabled is false, this handler is skipped and back goes to the default handling.
  BackHandler(enabled, onBack)
}
