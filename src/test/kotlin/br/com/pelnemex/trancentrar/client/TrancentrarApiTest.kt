/*
 * Tests TrancentrarApi in isolation over MockServer. Each test sets canned replies, makes calls
 * and then inspects the recorded calls, the stored token and the signals the api emits. The cases
 * cover how a token is stored and sent, when a 401 ends the session and emits sessionExpired, how
 * a 403 restriction emits accountRestricted but keeps the token, and how unreadable replies, lost
 * connections and other exceptions map to failures and user messages.
 */
package br.com.pelnemex.trancentrar.client

import br.com.pelnemex.trancentrar.client.api.ApiFailure
import br.com.pelnemex.trancentrar.client.api.NetworkFailure
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.api.LoginRequest
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import io.ktor.http.HttpStatusCode
import kotlin.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrancentrarApiTest {
    @Test
    fun loginStoresTheTokenAndLaterCallsCarryIt() = runTest {
        val server = MockServer()
        server.reply("POST /api/auth/login", AuthResponse("tok-1", account()))
        // An empty list encodes as an empty JSON array, which decodes as an empty message list
        // whatever the element type.
        server.reply("GET /api/matches/m1/messages", emptyList<Int>())
        server.api.login(LoginRequest("eu@exemplo.com", "senha-longa-1"))
        assertEquals("tok-1", server.token)
        assertTrue(server.api.isSignedIn)
        server.api.messages("m1", Instant.parse("2024-01-01T00:00:00Z"))
        val call = server.calls.last()
        assertEquals("Bearer tok-1", call.auth)
        // The Instant is sent as the after query parameter in ISO-8601 form.
        assertEquals("2024-01-01T00:00:00Z", call.query["after"])
        // The login request went out before any token existed, so it carried no Authorization
        // header.
        assertNull(server.calls.first().auth)
        assertEquals("http://server.test/api/photos/p1", server.api.photoUrl("p1"))
    }

    @Test
    fun rejectedTokenEndsTheSessionAndSignalsIt() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "old")
        server.fail("GET /api/me", HttpStatusCode.Unauthorized, ErrorCode.UNAUTHORIZED)
        val expired = async { server.api.sessionExpired.first() }
        val failure = runCatching { server.api.me() }.exceptionOrNull() as ApiFailure
        assertEquals(401 to ErrorCode.UNAUTHORIZED, failure.status to failure.code)
        // A 401 on a request made with a token clears the stored token.
        assertFalse(server.api.isSignedIn)
        expired.await()
    }

    @Test
    fun wrongCredentialsWithoutATokenAreNoExpiry() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer()
        var signalled = false
        // The collector never completes on its own, so it is cancelled at the end; otherwise
        // runTest would wait for this child job.
        val watcher = launch { server.api.sessionExpired.collect { signalled = true } }
        server.fail("POST /api/auth/login", HttpStatusCode.Unauthorized, ErrorCode.INVALID_CREDENTIALS, "Email ou senha incorretos.")
        val failure = runCatching { server.api.login(LoginRequest("a@b.co", "x")) }.exceptionOrNull()!!
        // The server's message reaches the user unchanged, and a 401 on login with no token does
        // not count as an expired session.
        assertEquals("Email ou senha incorretos.", failure.userMessage())
        assertFalse(signalled)
        watcher.cancel()
    }

    @Test
    fun restrictedAccountIsSignalled() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "t")
        server.fail("GET /api/matches", HttpStatusCode.Forbidden, ErrorCode.ACCOUNT_SUSPENDED)
        val restricted = async { server.api.accountRestricted.first() }
        assertEquals(ErrorCode.ACCOUNT_SUSPENDED, (runCatching { server.api.matches() }.exceptionOrNull() as ApiFailure).code)
        restricted.await()
        // Unlike a 401, a restriction keeps the token.
        assertTrue(server.api.isSignedIn)
    }

    @Test
    fun unreadableErrorAndNetworkFailure() = runTest {
        val server = MockServer(token = "t")
        server.replyRaw("GET /api/me", "<html>502</html>", HttpStatusCode.BadGateway)
        val failure = runCatching { server.api.me() }.exceptionOrNull() as ApiFailure
        // A body that cannot be parsed as an ApiError still becomes an ApiFailure with the real
        // HTTP status and the INTERNAL code.
        assertEquals(502 to ErrorCode.INTERNAL, failure.status to failure.code)
        server.networkDown = true
        val down = runCatching { server.api.me() }.exceptionOrNull()!!
        assertTrue(down is NetworkFailure)
        assertEquals("Não foi possível falar com o servidor. Verifique sua conexão.", down.userMessage())
        // Any exception other than ApiFailure or NetworkFailure gets the generic retry message.
        assertEquals("Algo deu errado. Tente novamente em instantes.", IllegalStateException("x").userMessage())
    }
}
