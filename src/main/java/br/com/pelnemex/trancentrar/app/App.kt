/*
 * Renders the app's root UI. It points the shared image loader at the API's HTTP client, creates
 * one AppModel tied to this composition's coroutine scope, starts it, and shows whichever screen
 * the model's state names. Screens send user actions back through model callbacks such as
 * showLogin, onAuthenticated, refresh and signOut, so navigation runs from screen event to model
 * to new state to recomposition. When the state carries a notice, it appears as a snackbar over
 * any screen.
 */
package br.com.pelnemex.trancentrar.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pelnemex.trancentrar.app.components.Loading
import br.com.pelnemex.trancentrar.app.screens.RestrictedScreen
import br.com.pelnemex.trancentrar.app.screens.LoginScreen
import br.com.pelnemex.trancentrar.app.screens.OfflineScreen
import br.com.pelnemex.trancentrar.app.screens.SignUpScreen
import br.com.pelnemex.trancentrar.app.screens.WelcomeScreen
import br.com.pelnemex.trancentrar.app.screens.HomeScreen
import br.com.pelnemex.trancentrar.app.screens.ProfileSetupScreen
import br.com.pelnemex.trancentrar.app.theme.FlagStyle
import br.com.pelnemex.trancentrar.app.theme.TransFlagBackground
import br.com.pelnemex.trancentrar.app.theme.TrancentrarTheme
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.AppModel
import br.com.pelnemex.trancentrar.client.state.Screen

import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory
import coil3.request.crossfade

@Composable
fun TrancentrarApp(api: TrancentrarApi) {
    // Imagens carregam pelo mesmo HttpClient da API.
    setSingletonImageLoaderFactory { context ->
        ImageLoader.Builder(context)
            .components { add(KtorNetworkFetcherFactory(httpClient = api.http), Uri::class) }
            // Foto que troca crossfadeia.
            .crossfade(true)
            .build()
    }

    // Compose cancels this scope when TrancentrarApp leaves composition, so work the model
    // launches on it cannot outlive the UI.
    val scope = rememberCoroutineScope()
    // Keyed on api, so recompositions keep the same model and its state; only a different api
    // instance builds a new model.
    val model = remember(api) { AppModel(api, scope) }
    // Runs start once per model rather than on every recomposition; a new model cancels the old
    // effect and starts again.
    LaunchedEffect(model) { model.start() }
    // Each new state emission triggers recomposition of everything below.
    val state by model.state.collectAsState()

    TrancentrarTheme {
        // Listras só na boas-vindas; gradiente nas demais telas.
        TransFlagBackground(style = if (state.screen == Screen.Welcome) FlagStyle.STRIPES else FlagStyle.GRADIENT) {
        // The inset padding applies only inside the Box, so the flag background still fills the
        // screen edge to edge while screens and the snackbar avoid system bars and cutouts.
        Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Binding the subject lets the is-branches read screen.account and screen.message
            // without casting.
            when (val screen = state.screen) {
                Screen.Loading -> Loading()
                Screen.Welcome -> WelcomeScreen(
                    onSignUp = model::showSignUp,
                    onLogin = model::showLogin,
                )
                // Sign-up and login share the same success callback and both cancel back to
                // Welcome.
                Screen.SignUp -> SignUpScreen(
                    api = api,
                    onAuthenticated = model::onAuthenticated,
                    onCancel = model::showWelcome,
                )
                Screen.Login -> LoginScreen(
                    api = api,
                    onAuthenticated = model::onAuthenticated,
                    onCancel = model::showWelcome,
                )
                is Screen.ProfileSetup -> ProfileSetupScreen(
                    api = api,
                    onDone = model::refresh,
                    onSignOut = model::signOut,
                )
                is Screen.Home -> HomeScreen(
                    api = api,
                    account = screen.account,
                    onSignOut = model::signOut,
                    onDeleteAccount = model::deleteAccount,
                )
                is Screen.Restricted -> RestrictedScreen(
                    account = screen.account,
                    onRetry = model::refresh,
                    onSignOut = model::signOut,
                    onDeleteAccount = model::deleteAccount,
                )
                is Screen.Offline -> OfflineScreen(screen.message, model::refresh)
            }

            // The snackbar is drawn after the screen in the same Box, so it sits on top at bottom
            // center. It stays visible as long as notice is non-null, whatever screen is showing.
            state.notice?.let { message ->
                Snackbar(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    action = {
                        TextButton(onClick = model::dismissNotice, content = ComposableSingletonsAppKt.okButtonLabel)
                    },
                ) { Text(message) }
            }
        }
        }
    }
}
