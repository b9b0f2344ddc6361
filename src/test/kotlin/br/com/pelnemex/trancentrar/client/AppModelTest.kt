/*
 * Checks how AppModel routes between screens. With no token, start shows Welcome without calling
 * the server. With a token, the account from GET /api/me picks Home, ProfileSetup or Restricted,
 * and a network failure or server error picks Offline. Further tests check that an Unauthorized
 * reply or a restriction error on any later call changes the screen, and that deleting the account
 * or signing out clears the token. Each test hands the model runTest's backgroundScope, so the
 * model's coroutines end with the test.
 */
package br.com.pelnemex.trancentrar.client

import br.com.pelnemex.trancentrar.client.state.AppModel
import br.com.pelnemex.trancentrar.client.state.Screen
import br.com.pelnemex.trancentrar.core.model.AccountStatus
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppModelTest {
    /**
     * Waits past any Loading state, so assertions see the screen that start or refresh settled on.
     */
    private suspend fun AppModel.settled() = state.until { it.screen != Screen.Loading }

    @Test
    fun routesBySessionAndAccount() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer()
        val app = AppModel(server.api, backgroundScope)
        app.start()
        // Without a token, start decides at once and makes no request, so the empty call list also
        // proves /api/me was never hit.
        assertEquals(Screen.Welcome, app.state.value.screen)
        assertTrue(server.calls.isEmpty())

        server.token = "t"
        server.reply("GET /api/me", account())
        app.start()
        assertTrue(app.settled().screen is Screen.Home)
        server.reply("GET /api/me", account(hasProfile = false))
        app.refresh()
        // settled would match the Home screen that is still showing, so the wait names the screen
        // it expects.
        assertTrue(app.state.until { it.screen is Screen.ProfileSetup }.screen is Screen.ProfileSetup)
        server.reply("GET /api/me", account(AccountStatus.SUSPENDED, hasProfile = false))
        app.start()
        // The account is both suspended and without a profile; Restricted wins, so status is
        // checked before the profile.
        assertTrue(app.settled().screen is Screen.Restricted)

        server.networkDown = true
        app.start()
        // A network failure gives the fixed connection message, while the 500 below shows the
        // server's own message.
        assertEquals(Screen.Offline("Não foi possível falar com o servidor. Verifique sua conexão."), app.settled().screen)
        server.networkDown = false
        server.fail("GET /api/me", HttpStatusCode.InternalServerError, ErrorCode.INTERNAL, "Falhou.")
        app.refresh()
        assertEquals(Screen.Offline("Falhou."), app.state.until { it.screen == Screen.Offline("Falhou.") }.screen)
    }

    @Test
    fun rejectedTokenReturnsToWelcomeWithTheNotice() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "t")
        server.fail("GET /api/me", HttpStatusCode.Unauthorized, ErrorCode.UNAUTHORIZED)
        val app = AppModel(server.api, backgroundScope)
        app.start()
        val state = app.settled()
        assertEquals(Screen.Welcome to AppModel.SESSION_EXPIRED, state.screen to state.notice)
        // The rejected token is also cleared from the client, not only the screen.
        assertNull(server.token)

        // Any other signed-in call rejected later ends the session the same way.
        server.token = "t2"
        server.reply("GET /api/me", account())
        app.start()
        app.state.until { it.screen is Screen.Home }
        server.fail("GET /api/discovery", HttpStatusCode.Unauthorized, ErrorCode.UNAUTHORIZED)
        // runCatching absorbs the call's own failure; only its effect on the app state is checked.
        runCatching { server.api.discovery(5) }
        assertEquals(AppModel.SESSION_EXPIRED, app.state.until { it.screen == Screen.Welcome }.notice)
        // Dismissed here, where only the expiry signal sets the notice: above, the signal's own update may land after it.
        app.dismissNotice()
        assertNull(app.state.value.notice)
    }

    @Test
    fun restrictionReportedByAnyCallRefetchesTheAccount() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "t")
        server.reply("GET /api/me", account())
        val app = AppModel(server.api, backgroundScope)
        app.start()
        app.state.until { it.screen is Screen.Home }
        server.reply("GET /api/me", account(AccountStatus.BANNED))
        // GET /api/me is switched to BANNED before the failing call, so the screen's account must
        // come from a fresh fetch, not from the Home state.
        server.fail("GET /api/matches", HttpStatusCode.Forbidden, ErrorCode.ACCOUNT_BANNED)
        runCatching { server.api.matches() }
        val screen = app.state.until { it.screen is Screen.Restricted }.screen as Screen.Restricted
        assertEquals(AccountStatus.BANNED, screen.account.status)
    }

    @Test
    fun signOutAndDeleteAccountEndTheSession() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "t")
        val app = AppModel(server.api, backgroundScope)
        server.fail("DELETE /api/me", HttpStatusCode.InternalServerError, ErrorCode.INTERNAL, "Tente depois.")
        app.deleteAccount()
        // A failed delete keeps the session: the server's message becomes the notice and the token
        // stays.
        assertEquals("Tente depois.", app.state.until { it.notice != null }.notice)
        assertEquals("t", server.token)
        // An empty 204 body counts as a successful delete.
        server.replyRaw("DELETE /api/me", "", HttpStatusCode.NoContent)
        app.deleteAccount()
        assertEquals("Sua conta e seus dados foram apagados.", app.state.until { it.screen == Screen.Welcome }.notice)
        assertNull(server.token)
        server.token = "t"
        app.signOut()
        // Read straight from state.value: with the unconfined dispatcher, signOut has already
        // taken effect.
        assertEquals(Screen.Welcome to null, app.state.value.screen to server.token)
    }
}
