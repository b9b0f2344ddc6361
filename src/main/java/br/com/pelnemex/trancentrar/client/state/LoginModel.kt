package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.api.LoginRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sign-in form: sends the e-mail and password and hands the fresh session to [onAuthenticated]. */
class LoginModel(
    private val api: TrancentrarApi,
    scope: CoroutineScope,
    private val onAuthenticated: (AuthResponse) -> Unit,
) : StateModel<LoginState>(LoginState(), scope) {

    fun setEmail(email: String) = update { it.copy(email = email, error = null) }

    fun setPassword(password: String) = update { it.copy(password = password, error = null) }

    fun submit() {
        val state = current
        // Ignores repeated taps while a login request is in flight.
        if (state.submitting) return
        update { it.copy(submitting = true, error = null) }
        scope.launch {
            try {
                val auth = api.login(LoginRequest(state.email.trim(), state.password))
                onAuthenticated(auth)
                update { it.copy(submitting = false) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (failure: Exception) {
                // Wrong credentials come back as the server's message; anything else gets its own.
                update { it.copy(submitting = false, error = failure.userMessage()) }
            }
        }
    }
}
