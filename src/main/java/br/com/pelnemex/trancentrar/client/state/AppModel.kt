package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.client.api.ApiFailure
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.AccountDto
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.model.AccountStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- The app model -----------------------------------------------------------

/**
 * The single place that holds the session and steers navigation: signed-out → welcome,
 * restricted → restricted screen, no profile → setup, otherwise the home shell.
 */
class AppModel(
    private val api: TrancentrarApi,
    scope: CoroutineScope,
) : StateModel<AppState>(AppState(), scope) {

    init {
        // The API reports that the session expired.
        scope.launch {
            api.sessionExpired.collect {
                // This is a fresh AppState rather than a copy, so the current screen is dropped
                // and only the expiry notice survives.
                update { AppState(Screen.Welcome, notice = SESSION_EXPIRED) }
            }
        }

        // The account got restricted: re-fetching it routes to the restricted screen.
        scope.launch {
            // refreshAccount catches its own failures, so a failed fetch lands on Offline or
            // Welcome without ending this collector.
            api.accountRestricted.collect { refreshAccount() }
        }
    }

    /** Decides the first screen. */
    fun start() {
        // With no session, no request is made. Otherwise Loading stays up until refreshAccount
        // routes.
        if (!api.isSignedIn) {
            update { it.copy(screen = Screen.Welcome) }
            return
        }
        update { it.copy(screen = Screen.Loading) }
        scope.launch { refreshAccount() }
    }

    // --- Navigation between the auth screens -------------------------------------

    fun showSignUp() = update { AppState(screen = Screen.SignUp) }

    fun showLogin() = update { AppState(screen = Screen.Login) }

    fun showWelcome() = update { AppState(screen = Screen.Welcome) }

    fun dismissNotice() = update { it.copy(notice = null) }

    /** A login or sign-up just succeeded — the response carries the fresh account. */
    fun onAuthenticated(response: AuthResponse) = route(response.account)

    /** Re-fetches the account. */
    fun refresh() {
        scope.launch { refreshAccount() }
    }

    // --- Session end -------------------------------------------------------------

    fun signOut() {
        api.signOut()
        update { AppState(screen = Screen.Welcome) }
    }

    fun deleteAccount() {
        scope.launch {
            try {
                api.deleteAccount()
                update { AppState(screen = Screen.Welcome, notice = "Sua conta e seus dados foram apagados.") }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of turning
                // into a notice.
                throw e
            } catch (e: Exception) {
                // Keeps the current screen and only surfaces the failure as a notice.
                update { it.copy(notice = e.userMessage()) }
            }
        }
    }

    // --- Routing -----------------------------------------------------------------

    private suspend fun refreshAccount() {
        try {
            route(api.me())
        } catch (e: CancellationException) {
            throw e
        } catch (failure: ApiFailure) {
            // A 401 means the session is no longer accepted. Other statuses go to Offline with the
            // server's message.
            if (failure.status == UNAUTHORIZED) {
                update { AppState(Screen.Welcome, notice = SESSION_EXPIRED) }
            } else {
                // Any other API error: show why, do not strand the user on a spinner.
                update { AppState(Screen.Offline(failure.userMessage()), notice = null) }
            }
        } catch (e: Exception) {
            update { AppState(Screen.Offline(e.userMessage()), notice = null) }
        }
    }

    private fun route(account: AccountDto) {
        val screen = when {
            // Status is checked first, so a restricted account without a profile gets Restricted,
            // not setup.
            account.status != AccountStatus.ACTIVE -> Screen.Restricted(account)

            !account.hasProfile -> Screen.ProfileSetup(account)

            else -> Screen.Home(account)
        }
        // Every successful routing clears any pending notice.
        update { AppState(screen = screen, notice = null) }
    }

    companion object {
        const val SESSION_EXPIRED = "Sua sessão expirou. Entre novamente."
        private const val UNAUTHORIZED = 401
    }
}
