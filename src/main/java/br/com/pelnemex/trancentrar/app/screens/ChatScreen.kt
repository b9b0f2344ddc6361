/*
 * Renders a one-to-one chat with a match: a header with the other person's avatar and an action
 * menu, a scrolling message list, and a composer at the bottom. Everything shown comes from a
 * ChatModel whose state flow is collected into Compose state, and user input goes back through the
 * model's setDraft and send. Menu items only record a pending action; the matching confirmation or
 * report dialog then calls the model's unmatch, block or report. MessageBubble draws a single
 * message, aligned and colored by whether the current user sent it.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import br.com.pelnemex.trancentrar.app.components.BackHandlerCompat
import br.com.pelnemex.trancentrar.app.components.Avatar
import br.com.pelnemex.trancentrar.app.components.ConfirmDialog
import br.com.pelnemex.trancentrar.app.components.ErrorText
import br.com.pelnemex.trancentrar.app.components.Loading
import br.com.pelnemex.trancentrar.app.components.ReportDialog
import br.com.pelnemex.trancentrar.app.components.distanceLabel
import br.com.pelnemex.trancentrar.app.theme.TransFlag
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.ChatModel
import br.com.pelnemex.trancentrar.core.api.ChatMessage
import br.com.pelnemex.trancentrar.core.api.MatchSummary
import br.com.pelnemex.trancentrar.core.validation.Limits
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Composable
fun ChatScreen(api: TrancentrarApi, match: MatchSummary, myUserId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on match.id, so opening a different match builds a fresh model. The model gets the
    // composition's coroutine scope, so coroutines it launches there are cancelled when the screen
    // leaves composition.
    val model = remember(match.id) { ChatModel(api, match, myUserId, scope) }
    val state by model.state.collectAsState()
    var showMenu by remember { mutableStateOf(false) }
    var pendingAction by remember { mutableStateOf<PendingAction?>(null) }
    val listState = rememberLazyListState()
    val zone = remember { TimeZone.currentSystemDefault() }

    // start runs each time the lifecycle reaches STARTED, and stop runs on STOP or when the effect
    // leaves composition. Because the effect is keyed on the model, a new model stops the old one
    // and starts itself.
    LifecycleStartEffect(model) {
        model.start()
        onStopOrDispose { model.stop() }
    }

    // Stick to the bottom whenever new messages arrive.
    LaunchedEffect(state.messages.size) {
        // The effect is keyed on the message count, not the list, so it reruns only when the count
        // changes. The isNotEmpty guard matters because lastIndex is -1 for an empty list.
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.lastIndex)
    }

    BackHandlerCompat(onBack = onBack)

    Column(Modifier.fillMaxSize().imePadding()) {
        // Header.
        Surface(Modifier.fillMaxWidth(), color = Color.White.copy(alpha = 0.95f)) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton(onClick = onBack) { BackButtonContent() }
                // Only the first photo is used. With no photos, Avatar receives a null URL plus
                // the display name.
                val photo = match.other.photos.firstOrNull()
                Avatar(photo?.let { api.photoUrl(it.id) }, match.other.displayName, 40.dp)
                Column(Modifier.weight(1f)) {
                    Text(match.other.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // listOfNotNull drops whichever part is null. For example, pronouns "ela/dela"
                    // and a label "3 km" give "ela/dela · 3 km", and if both are null the subtitle
                    // is an empty string.
                    val sub = listOfNotNull(match.other.pronouns, distanceLabel(match.other.distanceKm)).joinToString(" · ")
                    Text(sub, style = MaterialTheme.typography.bodySmall)
                }
                Box {
                    // Disabled once the chat is closed, so no unmatch, block or report can be
                    // started after that.
                    IconButton(onClick = { showMenu = true }, enabled = !state.isClosed) { MoreButtonContent() }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Each item closes the menu before setting the pending action, so the menu
                        // and the dialog are never shown together.
                        DropdownMenuItem(text = { UnmatchItemText() }, onClick = { showMenu = false; pendingAction = PendingAction.UNMATCH })
                        DropdownMenuItem(text = { BlockItemText() }, onClick = { showMenu = false; pendingAction = PendingAction.BLOCK })
                        DropdownMenuItem(text = { ReportItemText() }, onClick = { showMenu = false; pendingAction = PendingAction.REPORT })
                    }
                }
            }
        }

        // Messages.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // While loading, a spinner takes the place of the whole list, so the auto-scroll
            // effect has no list to scroll until loading ends.
            if (state.loading) {
                Loading()
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.align(Alignment.TopCenter).widthIn(max = 640.dp).fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying items by message id keeps each row's identity stable when messages
                    // are inserted or reordered.
                    items(state.messages, key = { it.id }) { msg ->
                        val mine = msg.senderId == myUserId
                        // Formats the time as zero-padded HH:mm in the system zone captured once
                        // at composition. For example, 9:05 local time becomes "09:05".
                        val time = msg.sentAt.toLocalDateTime(zone).let { dt ->
                            "${dt.hour.toString().padStart(2, '0')}:${dt.minute.toString().padStart(2, '0')}"
                        }
                        MessageBubble(msg, mine, time)
                    }
                }
            }
        }

        // Composer.
        Surface(Modifier.fillMaxWidth(), color = Color.White.copy(alpha = 0.95f)) {
            Column(Modifier.padding(8.dp)) {
                ErrorText(state.error)
                // A non-null closed reason replaces the composer with that text. orEmpty is needed
                // because state is a delegated property, so the null check does not smart-cast
                // state.closedReason.
                if (state.closedReason != null) {
                    Text(state.closedReason.orEmpty(), Modifier.padding(8.dp), style = MaterialTheme.typography.bodyMedium)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = state.draft,
                            onValueChange = { model.setDraft(it.take(Limits.MESSAGE_MAX)) },
                            modifier = Modifier.weight(1f),
                            placeholder = { DraftPlaceholder() },
                            maxLines = 4,
                            colors = OutlinedTextFieldDefaults.colors(),
                        )
                        // Enabled only while no send is in flight and the draft has some
                        // non-whitespace character, which blocks double sends and empty messages.
                        IconButton(onClick = model::send, enabled = !state.sending && state.draft.isNotBlank()) { SendIconContent() }
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Column, so they draw over the screen. Every confirm, submit or
    // dismiss clears pendingAction first, closing the dialog before the model call runs.
    when (pendingAction) {
        PendingAction.UNMATCH -> ConfirmDialog(
            "Desfazer match?", "A conversa será encerrada para vocês duas pessoas.", "Desfazer",
            onConfirm = { pendingAction = null; model.unmatch() }, onDismiss = { pendingAction = null },
        )
        PendingAction.BLOCK -> ConfirmDialog(
            "Bloquear ${match.other.displayName}?", "Vocês não vão mais se ver no app e a conversa será encerrada.", "Bloquear",
            onConfirm = { pendingAction = null; model.block() }, onDismiss = { pendingAction = null },
        )
        // The reason and details chosen in the dialog are passed unchanged to model.report.
        PendingAction.REPORT -> ReportDialog(
            match.other.displayName,
            onSubmit = { reason, details -> pendingAction = null; model.report(reason, details) },
            onDismiss = { pendingAction = null },
        )
        null -> {}
    }
}

@Composable
internal fun MessageBubble(message: ChatMessage, mine: Boolean, time: String) {
    // Own messages are pushed to the end side and the other person's to the start side of the
    // full-width row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Bubbles are capped at 300dp wide. Own messages use TransFlag.Pink, and the other
        // person's use white.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = MaterialTheme.shapes.medium,
            color = if (mine) TransFlag.Pink else Color.White,
            shadowElevation = 1.dp,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(message.body, style = MaterialTheme.typography.bodyLarge)
                // The timestamp is aligned to the end of the bubble, under the message body.
                Text(
                    time,
                    modifier = Modifier.align(Alignment.End),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * The string is the icon's content description, read aloud by accessibility services.
 */
@Composable
private fun BackButtonContent() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar")

@Composable
private fun MoreButtonContent() = Icon(Icons.Filled.MoreVert, "Mais opções")

@Composable
private fun UnmatchItemText() = Text("Desfazer match")

@Composable
private fun BlockItemText() = Text("Bloquear")

@Composable
private fun ReportItemText() = Text("Denunciar")

@Composable
private fun DraftPlaceholder() = Text("Escreva uma mensagem")

@Composable
private fun SendIconContent() = Icon(Icons.AutoMirrored.Filled.Send, "Enviar")
