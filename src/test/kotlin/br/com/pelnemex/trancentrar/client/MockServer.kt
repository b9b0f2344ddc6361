/*
 * Runs the app's TrancentrarApi over Ktor's MockEngine so client tests need no network. Each
 * request is first recorded as a Call keyed by "METHOD path". Unless networkDown is set, it is
 * then answered from replies, and an unknown route gets a 404 carrying an ApiError with NOT_FOUND.
 * The token storage reads and writes this object's token, so a test can preset a session and see
 * what the client stored. The top-level helpers build fixture DTOs and wait on a StateFlow.
 */
package br.com.pelnemex.trancentrar.client

import br.com.pelnemex.trancentrar.client.api.TokenStorage
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.core.api.AccountDto
import br.com.pelnemex.trancentrar.core.api.ApiError
import br.com.pelnemex.trancentrar.core.api.ChatMessage
import br.com.pelnemex.trancentrar.core.api.MatchSummary
import br.com.pelnemex.trancentrar.core.api.ProfileCard
import br.com.pelnemex.trancentrar.core.api.apiJson
import br.com.pelnemex.trancentrar.core.model.AccountStatus
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import br.com.pelnemex.trancentrar.core.model.Role
import br.com.pelnemex.trancentrar.core.validation.FieldError
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.headersOf
import java.io.IOException
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** One request as the server saw it. */
data class Call(val route: String, val query: Parameters, val auth: String?, val body: String)

/** A [TrancentrarApi] over Ktor's MockEngine, answering each "METHOD /path" with a set reply. */
class MockServer(var token: String? = null) {
    /**
     * The engine handler appends to this list while a test may be reading it; a copy-on-write list
     * lets both happen without a ConcurrentModificationException.
     */
    val calls: MutableList<Call> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * Keyed by the same route string the handler builds, for example "GET /api/me". The query
     * string is not part of the key, so every query on a path shares one reply, and a later reply
     * for a route replaces the earlier one.
     */
    private val replies = mutableMapOf<String, Pair<HttpStatusCode, String>>()
    var networkDown = false

    val api = TrancentrarApi(
        MockEngine { request ->
            val route = "${request.method.value} ${request.url.encodedPath}"
            // Recording comes before the networkDown check, so calls that fail to reach the server
            // still appear in calls.
            calls += Call(route, request.url.parameters, request.headers[HttpHeaders.Authorization], request.body.toByteArray().decodeToString())
            // Thrown before any reply is looked up, so the client sees a transport failure rather
            // than an HTTP status.
            if (networkDown) throw IOException("unreachable")
            val (status, body) = replies[route] ?: (HttpStatusCode.NotFound to apiJson.encodeToString(ApiError(ErrorCode.NOT_FOUND, "Não encontrado.")))
            // The JSON content type is sent even for bodies set through replyRaw that are not
            // JSON.
            respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))
        },
        "http://server.test/",
        object : TokenStorage {
            override fun read() = token
            override fun write(token: String?) { this@MockServer.token = token }
        },
    )

    /**
     * The body is sent exactly as given, which lets a test serve an error page that the client
     * cannot parse.
     */
    fun replyRaw(route: String, body: String, status: HttpStatusCode = HttpStatusCode.OK) { replies[route] = status to body }

    /**
     * Inline and reified so that apiJson can find the serializer for T at the call site.
     */
    inline fun <reified T> reply(route: String, value: T, status: HttpStatusCode = HttpStatusCode.OK) =
        replyRaw(route, apiJson.encodeToString(value), status)

    fun fail(route: String, status: HttpStatusCode, code: ErrorCode, message: String = "Erro $code", fields: List<FieldError> = emptyList()) =
        reply(route, ApiError(code, message, fields), status)

    /**
     * Returns the bodies of every recorded call on one route, in the order they were made.
     */
    fun bodiesOf(route: String) = calls.filter { it.route == route }.map { it.body }
}

fun account(status: AccountStatus = AccountStatus.ACTIVE, hasProfile: Boolean = true) =
    AccountDto("me", "eu@exemplo.com", Role.USER, status, hasProfile)

fun card(id: String) = ProfileCard(id, "Pessoa $id", 30, null, GenderIdentity.NON_BINARY, "", 3, emptyList())

/**
 * sentAt is the fixed base epoch second plus second, so a larger second sorts later. Every message
 * belongs to match "m1".
 */
fun message(id: String, sender: String, second: Int) =
    ChatMessage(id, "m1", sender, "oi $id", Instant.fromEpochSeconds(1_700_000_000L + second))

fun match(id: String, last: ChatMessage? = null) = MatchSummary(id, card("u-$id"), Instant.fromEpochSeconds(1_700_000_000L), last)

/** Waits (in real time: the engine answers on its own threads) until [predicate] holds. */
suspend fun <S> StateFlow<S>.until(predicate: (S) -> Boolean): S =
    withContext(Dispatchers.Default.limitedParallelism(1)) { withTimeout(5_000) { first(predicate) } }
