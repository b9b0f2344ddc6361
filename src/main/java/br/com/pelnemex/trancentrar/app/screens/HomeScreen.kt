/*
 * Holds the signed-in screens: profile setup, which lets the user move on only once the profile
 * exists and has a photo, and the main screen with a bottom bar switching between discovery,
 * matches and account tabs. The main screen remembers its models across recompositions and shares
 * one editor model with the account tab. Picking a match from either list swaps the whole tabbed
 * view for a chat until the chat is closed. The matches model is started and stopped with the
 * lifecycle, and its unseen count drives the tab badge.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.LifecycleStartEffect

import br.com.pelnemex.trancentrar.app.components.BackHandlerCompat
import br.com.pelnemex.trancentrar.app.components.ContentCard
import br.com.pelnemex.trancentrar.app.components.FormColumn
import br.com.pelnemex.trancentrar.app.components.InfoText
import br.com.pelnemex.trancentrar.app.components.PrimaryButton
import br.com.pelnemex.trancentrar.app.components.SecondaryButton
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.DiscoveryModel
import br.com.pelnemex.trancentrar.client.state.MatchesModel
import br.com.pelnemex.trancentrar.client.state.ProfileEditorModel
import br.com.pelnemex.trancentrar.core.api.AccountDto
import br.com.pelnemex.trancentrar.core.api.MatchSummary

@Composable
fun ProfileSetupScreen(api: TrancentrarApi, onDone: () -> Unit, onSignOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The same remembered model is passed to ProfileEditor, so the card below reads the state that
    // the editor writes.
    val profileModel = remember { ProfileEditorModel(api, scope) }
    val editor by profileModel.state.collectAsState()

    FormColumn {
        ProfileEditor(api, profileModel)
        // The continue card appears only after loading ends and the profile already exists; when
        // photos are present, InfoText gets null instead of the hint.
        if (!editor.loading && !editor.isNew) {
            ContentCard {
                InfoText(if (editor.photos.isEmpty()) "Adicione pelo menos uma foto para aparecer para outras pessoas." else null)
                // Enabled only with at least one photo, which matches the hint shown above it.
                PrimaryButton("Começar a descobrir", onDone, enabled = editor.photos.isNotEmpty())
            }
        }
        SecondaryButton("Sair", onClick = onSignOut)
    }
}

@Composable
fun HomeScreen(api: TrancentrarApi, account: AccountDto, onSignOut: () -> Unit, onDeleteAccount: () -> Unit) {
    val scope = rememberCoroutineScope()
    val discovery = remember { DiscoveryModel(api, scope) }
    val matches = remember { MatchesModel(api, account.id, scope) }
    val matchesState by matches.state.collectAsState()
    val profileModel = remember { ProfileEditorModel(api, scope) }
    var tab by remember { mutableStateOf(Tab.DISCOVER) }
    // A non-null value replaces the whole screen with the chat for that match.
    var openMatch by remember { mutableStateOf<MatchSummary?>(null) }
    // The early return skips the Scaffold and the lifecycle effect. While the chat is open, the
    // effect leaves composition and its onStopOrDispose stops the matches model. Closing the chat
    // clears openMatch and reloads the matches.
    openMatch?.let { matchToOpen ->
        ChatScreen(api, matchToOpen, account.id) {
            openMatch = null
            matches.load()
        }
        return
    }
    // Keyed on the remembered model, this calls start when the lifecycle reaches started, and
    // calls stop on stop or when the effect leaves composition.
    LifecycleStartEffect(matches) {
        matches.start()
        onStopOrDispose { matches.stop() }
    }
    // Voltar fora da aba Descobrir retorna para ela.
    BackHandlerCompat(enabled = tab != Tab.DISCOVER) { tab = Tab.DISCOVER }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White.copy(alpha = 0.95f)) {
                Tab.entries.forEach { entry ->
                    // Só a aba de matches mostra a contagem de não vistos.
                    val unseen = if (entry == Tab.MATCHES) matchesState.unseen else 0
                    NavigationBarItem(
                        selected = tab == entry, onClick = { tab = entry },
                        modifier = if (unseen > 0) Modifier.semantics(mergeDescendants = false) {
                            contentDescription = "${entry.label}, ${newsLabel(unseen)}"
                        } else Modifier,
                        icon = {
                            BadgedBox(badge = { if (unseen > 0) Badge { Text(unseen.toString()) } }) {
                                // The icon has no description of its own because the label text,
                                // or the merged description, already names the tab.
                                Icon(entry.icon, contentDescription = null)
                            }
                        },
                        label = { Text(entry.label) },
                    )
                }
            }
        },
        containerColor = Color.Transparent,
    ) { pad ->
        val tabModifier = Modifier.fillMaxSize().padding(pad)
        // Only the selected tab's content is composed. The discovery and matches tabs open a chat
        // by setting openMatch.
        when (tab) {
            Tab.DISCOVER -> DiscoveryScreen(api, discovery, { openMatch = it }, tabModifier)
            Tab.MATCHES -> MatchesScreen(api, matches, { openMatch = it }, tabModifier)
            Tab.PROFILE -> AccountScreen(api, account, profileModel, onSignOut, onDeleteAccount, tabModifier)
        }
    }
}

// Descrição acessível da quantidade de novidades.
private fun newsLabel(count: Int): String = if (count == 1) "1 novidade" else "$count novidades"
