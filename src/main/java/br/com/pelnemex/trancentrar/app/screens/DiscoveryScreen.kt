/*
 * Shows a swipe-based discovery deck: the top profile card from the model's state, which can be
 * dragged to like or pass, with round buttons below it to pass, report or like. Data flows one
 * way: DiscoveryScreen collects `model.state` and redraws, and every user action calls back into
 * the model (load, like, pass, report, dismiss). When no card is on top, the screen shows a loader
 * or an end-of-deck message with a retry button. Snackbar messages, new-match alerts and the
 * report form are layered over the deck. SwipeableCard keeps each card's drag offset, and
 * RoundAction draws the circular buttons.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import br.com.pelnemex.trancentrar.app.components.CenteredMessage
import br.com.pelnemex.trancentrar.app.components.Loading
import br.com.pelnemex.trancentrar.app.components.PrimaryButton
import br.com.pelnemex.trancentrar.app.components.ReportDialog
import br.com.pelnemex.trancentrar.app.components.ProfileCardView
import br.com.pelnemex.trancentrar.app.theme.TransFlag
import br.com.pelnemex.trancentrar.app.theme.Ink
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.DiscoveryModel
import br.com.pelnemex.trancentrar.core.api.MatchSummary
import br.com.pelnemex.trancentrar.core.api.PhotoDto
import br.com.pelnemex.trancentrar.core.api.ProfileCard
import kotlinx.coroutines.launch

@Composable
fun DiscoveryScreen(api: TrancentrarApi, model: DiscoveryModel, onOpenChat: (MatchSummary) -> Unit, modifier: Modifier = Modifier) {
    // `collectAsState` recomposes the screen each time the model emits a new state.
    val state by model.state.collectAsState()
    // Holds the card being reported in local UI state, not in the model; null means the report
    // dialog is closed.
    var reporting by remember { mutableStateOf<ProfileCard?>(null) }
    // Keyed on `model`, so this runs once per model instance, and it loads only when the deck is
    // empty, so coming back to a screen that still has cards does not reload it.
    LaunchedEffect(model) { if (state.cards.isEmpty()) model.load() }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // A card takes priority over loading, so a reload while cards remain still shows the
        // current card instead of the spinner.
        val card = state.top
        if (card != null) {
            Column(
                Modifier.align(Alignment.TopCenter).widthIn(max = 480.dp).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Swiping and the buttons below call the same model functions, so both paths
                // behave alike.
                SwipeableCard(card, { api.photoUrl(it.id) }, onLike = model::like, onPass = model::pass)
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    RoundAction(Icons.Filled.Close, "Passar", TransFlag.Blue) { model.pass() }
                    // Captures this exact card, so the dialog keeps naming and reporting it even
                    // if the deck moves on while the dialog is open.
                    RoundAction(Icons.Outlined.Flag, "Denunciar ${card.displayName}", Color.White, size = 48) { reporting = card }
                    RoundAction(Icons.Filled.Favorite, "Curtir", TransFlag.Pink) { model.like() }
                }
            }
        } else if (state.loading) {
            Loading()
        } else {
            CenteredMessage(
                "Por enquanto é só",
                state.error ?: "Não há mais perfis compatíveis por perto. Volte mais tarde ou amplie a distância e a faixa de idade no seu perfil.",
                action = { PrimaryButton("Procurar de novo", onClick = { model.load() }) },
            )
        }
        // Drawn inside the Box at the bottom, the snackbar stays until `dismissMessage` clears the
        // message.
        state.message?.let {
            Snackbar(
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                action = { TextButton(onClick = model::dismissMessage) { Text("OK") } },
            ) { Text(it) }
        }
    }

    // On confirm, `dismissMatch` runs before `onOpenChat`.
    state.newMatch?.let { match ->
        AlertDialog(
            onDismissRequest = model::dismissMatch,
            confirmButton = { TextButton(onClick = { model.dismissMatch(); onOpenChat(match) }) { Text("Abrir conversa") } },
            dismissButton = { TextButton(onClick = model::dismissMatch) { Text("Depois") } },
            title = { Text("É um match!") },
            text = { Text("Você e ${match.other.displayName} se curtiram. Que tal puxar assunto?") },
        )
    }
    // Submitting sends the report and closes the dialog; dismissing only closes it.
    reporting?.let { card ->
        ReportDialog(
            targetName = card.displayName,
            onSubmit = { reason, details -> model.report(card, reason, details); reporting = null },
            onDismiss = { reporting = null },
        )
    }
}

@Composable
private fun SwipeableCard(card: ProfileCard, photoUrl: (PhotoDto) -> String, onLike: () -> Unit, onPass: () -> Unit) {
    // Keyed on `userId`, so each new top card starts at offset 0 instead of inheriting the
    // previous card's drag.
    val offsetX = remember(card.userId) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    ProfileCardView(
        card,
        photoUrl,
        modifier = Modifier
            .graphicsLayer { translationX = offsetX.value }
            .rotate(offsetX.value / 40f)
            .pointerInput(card.userId) {
                detectHorizontalDragGestures(
                    // Dragging past the threshold likes or passes; otherwise the card springs back.
                    onDragEnd = {
                        scope.launch {
                            // A card is committed past 300 px in either direction. For example, a
                            // release at 320 likes and a release at -120 springs back to 0. A
                            // committed card is not animated off screen; the model replaces the
                            // top card, and the new key resets the offset.
                            when {
                                offsetX.value > 300f -> onLike()
                                offsetX.value < -300f -> onPass()
                                else -> offsetX.animateTo(0f)
                            }
                        }
                    },
                    onDragCancel = { scope.launch { offsetX.animateTo(0f) } },
                    onHorizontalDrag = { change, drag ->
                        change.consume()
                        scope.launch { offsetX.snapTo(offsetX.value + drag) }
                    },
                )
            },
    )
    // The hint appears at 150 px, half of the 300 px commit threshold, and the sign of the offset
    // picks the word.
    if (kotlin.math.abs(offsetX.value) > 150f) {
        Text(
            if (offsetX.value > 0f) "Curtir" else "Passar",
            color = Ink,
        )
    }
}

@Composable
private fun RoundAction(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, color: Color, size: Int = 64, onClick: () -> Unit) {
    // Only the fill colour varies per button; icons are always drawn in Ink.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(size.dp),
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = Ink),
    ) {
        // The icon is half the button size: 32 dp for the default 64, and 24 dp for the 48 dp
        // report button.
        Icon(icon, label, modifier = Modifier.size((size / 2).dp))
    }
}
