/*
 * Renders the account screen: an optional card of moderation warnings, the profile editor, an
 * account card with the user's email and actions, and dialogs for the terms, password change and
 * account deletion. Each dialog is driven by a remembered boolean in its own composable. Setting
 * the flag opens the dialog, and clearing it removes the dialog from composition.
 * ChangePasswordDialog creates a ChangePasswordModel bound to its own coroutine scope and redraws
 * from the model's collected state. Its three inputs share PasswordField. Account deletion asks
 * for confirmation before calling the caller's callback.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import br.com.pelnemex.trancentrar.app.components.ConfirmDialog
import br.com.pelnemex.trancentrar.app.components.ContentCard
import br.com.pelnemex.trancentrar.app.components.ErrorText
import br.com.pelnemex.trancentrar.app.components.FormColumn
import br.com.pelnemex.trancentrar.app.components.SecondaryButton
import br.com.pelnemex.trancentrar.app.components.TERMS_TEXT
import br.com.pelnemex.trancentrar.app.components.TextDialog
import br.com.pelnemex.trancentrar.app.components.Title
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.ChangePasswordModel
import br.com.pelnemex.trancentrar.client.state.ProfileEditorModel
import br.com.pelnemex.trancentrar.core.api.AccountDto
import br.com.pelnemex.trancentrar.core.format.formatPtBr
import kotlinx.datetime.TimeZone

@Composable
fun AccountScreen(
    api: TrancentrarApi,
    account: AccountDto,
    editor: ProfileEditorModel,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These flags survive recomposition through remember, but not a configuration change, since
    // remember does not save them.
    var showTerms by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    FormColumn(modifier) {
        // The whole warnings card is skipped when the list is empty, so users without warnings
        // never see the heading.
        if (account.warnings.isNotEmpty()) {
            ContentCard {
                Title("Advertências da moderação")
                // The zone is read once per composition and used to format every warning's issue
                // time.
                val zone = TimeZone.currentSystemDefault()
                account.warnings.forEach { warning ->
                    val issued = warning.issuedAt.formatPtBr(zone)
                    // A warning with a null reason falls back to a generic rule-violation text
                    // instead of showing nothing.
                    val reason = warning.reason?.label ?: "violação das regras da comunidade"
                    Text("$issued: $reason", style = MaterialTheme.typography.bodyMedium)
                }
                Text(
                    "Novas violações podem levar à suspensão ou ao banimento da conta.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        ProfileEditor(api, editor)
        ContentCard {
            Title("Conta")
            Text(account.email, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { showTerms = true }) { Text("Termos de uso e privacidade") }
            TextButton(onClick = { showChangePassword = true }) { Text("Alterar senha") }
            SecondaryButton("Sair", onSignOut)
            DeleteAccountButton(onDeleteAccount)
        }
    }
    // Dismissing clears the flag, which removes the dialog from composition on the next
    // recomposition.
    if (showTerms) {
        TextDialog(
            "Termos de uso e privacidade",
            TERMS_TEXT,
            onDismiss = { showTerms = false },
        )
    }
    if (showChangePassword) {
        // The dialog leaves composition when the flag clears, so each reopening remembers a new
        // model and starts with fresh inputs.
        ChangePasswordDialog(api, onClose = { showChangePassword = false })
    }
}

@Composable
private fun ChangePasswordDialog(api: TrancentrarApi, onClose: () -> Unit) {
    // Coroutines launched in this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val model = remember { ChangePasswordModel(api, scope) }
    val state by model.state.collectAsState()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (state.done) {
                TextButton(onClick = onClose) { Text("Fechar") }
            } else {
                // The button is disabled while a submit is in flight, which blocks duplicate
                // requests from repeated taps.
                TextButton(onClick = model::submit, enabled = !state.submitting) { Text("Alterar senha") }
            }
        },
        dismissButton = { if (!state.done) TextButton(onClick = onClose) { Text("Cancelar") } },
        title = { Text("Alterar senha") },
        text = {
            if (state.done) {
                Text("Senha alterada.")
            } else {
                Column {
                    // The current password has no field-error key, so only the general error text
                    // below can report problems with it.
                    PasswordField("Senha atual", state.currentPassword, model::setCurrentPassword, null)
                    // Field errors are looked up by key. A missing key yields null, which leaves
                    // the field in its normal, non-error state.
                    PasswordField(
                        "Nova senha (mínimo 10 caracteres)",
                        state.newPassword,
                        model::setNewPassword,
                        state.fieldErrors["newPassword"],
                    )
                    PasswordField(
                        "Repita a nova senha",
                        state.confirmation,
                        model::setConfirmation,
                        state.fieldErrors["confirmation"],
                    )
                    ErrorText(state.error)
                }
            }
        },
    )
}

@Composable
private fun PasswordField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
) {
    // When error is null, both supportingText and isError are off, so the error line and the error
    // colouring always appear together.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}

@Composable
fun DeleteAccountButton(onDeleteAccount: () -> Unit) {
    // The confirmation flag is local to this button, so each place that uses the button has its
    // own dialog state.
    var showConfirm by remember { mutableStateOf(false) }
    TextButton(onClick = { showConfirm = true }) { Text("Excluir conta") }
    if (showConfirm) {
        // Confirm clears the flag before invoking the callback, so the dialog is already closing
        // when deletion starts.
        ConfirmDialog(
            "Excluir conta?",
            "Seu perfil, fotos, matches e mensagens serão apagados de vez. Isso não pode ser desfeito.",
            "Excluir",
            onConfirm = {
                showConfirm = false
                onDeleteAccount()
            },
            onDismiss = { showConfirm = false },
        )
    }
}
