/*
 * Drives a password-change form: setters edit the state and clear the matching error, and submit
 * validates the new password and its confirmation before calling the API. The request is sent only
 * when both checks pass, and it runs in the given scope. Success, server field errors, a server
 * message or any other failure is written back through update.
 */
package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.client.api.ApiFailure
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.ChangePasswordRequest
import br.com.pelnemex.trancentrar.core.validation.FieldError
import br.com.pelnemex.trancentrar.core.validation.Validation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Password change form: validates locally, then sends the current and new password to the API. */
class ChangePasswordModel(private val api: TrancentrarApi, scope: CoroutineScope) :
    StateModel<ChangePasswordState>(ChangePasswordState(), scope) {

    /**
     * Clears only the general error; field errors stay until their own field is edited.
     */
    fun setCurrentPassword(value: String) = update { it.copy(currentPassword = value, error = null) }
    fun setNewPassword(value: String) = update { it.copy(newPassword = value, fieldErrors = it.fieldErrors - "newPassword") }
    fun setConfirmation(value: String) = update { it.copy(confirmation = value, fieldErrors = it.fieldErrors - "confirmation") }

    fun submit() {
        // Captured once so the request sends exactly the values that were validated, even if
        // fields change later.
        val snapshot = current
        // Ignores a second call while a request is in flight.
        if (snapshot.submitting) return
        val errors = buildMap {
            Validation.password(snapshot.newPassword)?.let { put("newPassword", it.message) }
            // Checked even when the password rule fails, so both errors can show at once.
            if (snapshot.newPassword != snapshot.confirmation) put("confirmation", "As senhas não são iguais.")
        }
        if (errors.isNotEmpty()) {
            // Replaces the whole map, dropping field errors left from earlier server responses.
            update { it.copy(fieldErrors = errors) }
            return
        }
        update { it.copy(submitting = true, error = null) }
        scope.launch {
            try {
                api.changePassword(ChangePasswordRequest(snapshot.currentPassword, snapshot.newPassword))
                // Success resets the form and only flags completion.
                update { ChangePasswordState(done = true) }
            } catch (ex: CancellationException) {
                // Rethrown so the catch-all below doesn't turn cancellation into an error message.
                throw ex
            } catch (ex: ApiFailure) {
                // Field-level errors replace the general message when the server reports any.
                update { it.copy(submitting = false, fieldErrors = ex.error.fieldErrors.associate { fe -> fe.field to fe.message }, error = if (ex.error.fieldErrors.isEmpty()) ex.message else null) }
            } catch (ex: Exception) {
                update { it.copy(submitting = false, error = ex.userMessage()) }
            }
        }
    }
}
