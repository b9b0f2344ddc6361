/*
 * Compose screens for getting into the app and for account states that block normal use.
 * WelcomeScreen, RestrictedScreen and OfflineScreen hold no state and only pass button taps to
 * their callbacks. LoginScreen keeps its form in a LoginModel that lives across recompositions. It
 * reads the model's state flow and sends field edits and submits back to it, and the model reports
 * a successful sign-in through onAuthenticated.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import br.com.pelnemex.trancentrar.app.components.BackHandlerCompat
import br.com.pelnemex.trancentrar.app.components.CenteredMessage
import br.com.pelnemex.trancentrar.app.components.ContentCard
import br.com.pelnemex.trancentrar.app.components.ErrorText
import br.com.pelnemex.trancentrar.app.components.FormColumn
import br.com.pelnemex.trancentrar.app.components.Logo
import br.com.pelnemex.trancentrar.app.components.PrimaryButton
import br.com.pelnemex.trancentrar.app.components.SecondaryButton
import br.com.pelnemex.trancentrar.app.components.Title
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.LoginModel
import br.com.pelnemex.trancentrar.core.api.AccountDto
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.format.formatPtBr
import br.com.pelnemex.trancentrar.core.model.AccountStatus

import kotlinx.datetime.TimeZone

@Composable
fun WelcomeScreen(onSignUp: () -> Unit, onLogin: () -> Unit) {
    Box(
        Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The width cap keeps the card at 420dp on wide screens while it stays centered in the
        // padded box.
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            ContentCard {
                Logo(modifier = Modifier.fillMaxWidth())
                Text("Encontros feitos por e para pessoas trans.", style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                PrimaryButton("Criar conta", onSignUp)
                SecondaryButton("Já tenho conta", onLogin)
            }
        }
    }
}

@Composable
fun LoginScreen(api: TrancentrarApi, onAuthenticated: (AuthResponse) -> Unit, onCancel: () -> Unit) {
    // This scope is tied to the composition, so coroutines the model launches with it are
    // cancelled when the login screen leaves the composition.
    val scope = rememberCoroutineScope()
    // remember has no keys, so the model is built once with the first api, scope and
    // onAuthenticated and keeps them even if the caller later passes different ones.
    val model = remember { LoginModel(api, scope, onAuthenticated) }
    // Each new value in the model's state flow triggers recomposition, so the fields, error and
    // busy flag always show the model's latest state.
    val state by model.state.collectAsState()
    // The system back gesture does the same as the Voltar button.
    BackHandlerCompat(onBack = onCancel)
    FormColumn {
        ContentCard {
            Title("Entrar")
            // The field shows only the model's email and sends every keystroke to setEmail, so the
            // model holds the single copy of the input.
            OutlinedTextField(
                state.email,
                model::setEmail,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("E-mail") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                singleLine = true,
            )
            // No keyboardActions are set, so only the Entrar button calls submit.
            OutlinedTextField(
                state.password,
                model::setPassword,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Senha") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                singleLine = true,
            )
            ErrorText(state.error)
            PrimaryButton("Entrar", model::submit, busy = state.submitting)
            SecondaryButton("Voltar", onCancel)
        }
    }
}

@Composable
fun RestrictedScreen(
    account: AccountDto,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    // Only BANNED gets the ban text, and every other status falls to the suspension text. With
    // suspendedUntil null it reads "Sua conta está suspensa. A equipe…", and with a time set it
    // adds " até" plus that time formatted in the device's current time zone.
    val (title, message) = when (account.status) {
        AccountStatus.BANNED -> "Conta banida" to
            "Sua conta foi banida por violar as regras da comunidade. " +
            "Você pode excluir seus dados a qualquer momento."
        else -> "Conta suspensa" to
            buildString {
                append("Sua conta está suspensa")
                account.suspendedUntil?.let { append(" até ${it.formatPtBr(TimeZone.currentSystemDefault())}") }
                append(". A equipe de moderação identificou uma violação das regras da comunidade.")
            }
    }
    CenteredMessage(title, message) {
        // The retry button appears only for SUSPENDED, so a status that is neither banned nor
        // suspended gets the suspension text without a retry.
        if (account.status == AccountStatus.SUSPENDED) {
            PrimaryButton("Verificar novamente", onRetry)
        }
        // Deleting the account and signing out are offered for every status shown here.
        DeleteAccountButton(onDeleteAccount)
        SecondaryButton("Sair", onSignOut)
    }
}

/** The server can't be reached: shows the message with a way to retry. */
@Composable
fun OfflineScreen(message: String, onRetry: () -> Unit) {
    CenteredMessage("Sem conexão", message) {
        // Retrying is the only action, and no back handler is registered on this screen.
        PrimaryButton("Tentar de novo", onRetry)
    }
}
