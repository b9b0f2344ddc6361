/*
 * Shows the user's matches from a MatchesModel by collecting its state flow and choosing between a
 * loading indicator, an empty-state message with a refresh button, or a scrollable list. Loading
 * starts when the model is first composed, and markSeen runs whenever the match list changes. Each
 * row turns the other person's first photo into an avatar URL through the api and previews the
 * latest message. Tapping a row passes that row's summary to onOpenChat.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pelnemex.trancentrar.app.components.Avatar
import br.com.pelnemex.trancentrar.app.components.CenteredMessage
import br.com.pelnemex.trancentrar.app.components.Loading
import br.com.pelnemex.trancentrar.app.components.PrimaryButton
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.MatchesModel
import br.com.pelnemex.trancentrar.core.api.MatchSummary

@Composable
fun MatchesScreen(
    api: TrancentrarApi,
    model: MatchesModel,
    onOpenChat: (MatchSummary) -> Unit,
    modifier: Modifier = Modifier
) {
    val state by model.state.collectAsState()

    // Keyed on the model, so load runs once per model instance rather than on every recomposition;
    // passing a different model starts a new load.
    LaunchedEffect(model) { model.load() }
    // Runs on first composition and again whenever state.matches changes by equality, so newly
    // arrived matches are marked seen too.
    LaunchedEffect(state.matches) { model.markSeen() }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The spinner only replaces the screen while there is nothing to show; a refresh with
        // matches already loaded keeps the list visible.
        if (state.loading && state.matches.isEmpty()) {
            Loading()
        } else if (state.matches.isEmpty()) {
            // If the model holds an error, its text replaces the default hint in the body.
            CenteredMessage(
                "Nenhum match ainda",
                state.error ?: "Quando alguém que você curtiu curtir você também, a conversa aparece aqui."
            ) { PrimaryButton("Atualizar", model::load) }
        } else {
            LazyColumn(
                modifier = Modifier.align(Alignment.TopCenter).widthIn(max = 560.dp),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps row identity stable across reorders; ids must be unique,
                // because LazyColumn rejects duplicate keys.
                items(state.matches, key = { it.id }) { match ->
                    MatchRow(api, match) { onOpenChat(match) }
                }
            }
        }
    }
}

@Composable
private fun MatchRow(api: TrancentrarApi, summary: MatchSummary, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Color.White.copy(alpha = 0.94f)
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no photos the URL is null, and Avatar receives only the display name.
            Avatar(summary.other.photos.firstOrNull()?.let { api.photoUrl(it.id) }, summary.other.displayName)
            // The weight gives the text the width left after the avatar, so long previews are
            // ellipsized there.
            Column(Modifier.weight(1f)) {
                Text(summary.other.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    summary.lastMessage?.body ?: "Novo match! Diga oi.",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
