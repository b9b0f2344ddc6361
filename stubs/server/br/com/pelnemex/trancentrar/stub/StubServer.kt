// Stand-in for the app's API server, which can't be had here: a Ktor server on 127.0.0.1 answering every
// call of TrancentrarApi from StubStore. Not for production. Port: -Dtrancentrar.stub.port (default 8080).
package br.com.pelnemex.trancentrar.stub

import br.com.pelnemex.trancentrar.core.api.ApiError
import br.com.pelnemex.trancentrar.core.api.BlockRequest
import br.com.pelnemex.trancentrar.core.api.SendMessageRequest
import br.com.pelnemex.trancentrar.core.api.apiJson
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.routing.ApiPaths
import br.com.pelnemex.trancentrar.core.validation.Limits
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import kotlin.time.Instant

fun main() {
    val port = System.getProperty("trancentrar.stub.port", "8080").toInt()
    println("Trancentrar stand-in server on http://127.0.0.1:$port")
    startStubServer(port, wait = true)
}

/** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
fun startStubServer(port: Int = 0, wait: Boolean = false, store: StubStore = StubStore()): EmbeddedServer<*, *> =
    embeddedServer(CIO, host = "127.0.0.1", port = port) { stubApi(store) }.start(wait)

fun Application.stubApi(store: StubStore) {
    install(ContentNegotiation) { json(apiJson) }
    routing {
        post(ApiPaths.REGISTER) { answer { store.register(call.receive()) } }
        post(ApiPaths.LOGIN) { answer { store.login(call.receive()) } }
        // A suspended or banned account may still read and delete itself.
        get(ApiPaths.ME) { answer { store.me(signedIn(store, restrictedToo = true)) } }
        delete(ApiPaths.ME) { answer { store.delete(signedIn(store, restrictedToo = true)) } }
        put(ApiPaths.MY_PASSWORD) { answer { store.changePassword(signedIn(store), call.receive()) } }
        get(ApiPaths.MY_PROFILE) { answer { store.profile(signedIn(store)) } }
        put(ApiPaths.MY_PROFILE) { answer { store.saveProfile(signedIn(store), call.receive()) } }
        put(ApiPaths.MY_LOCATION) { answer { store.updateLocation(signedIn(store), call.receive()) } }
        post(ApiPaths.MY_PHOTOS) { answer { store.addPhoto(signedIn(store), call.receive<ByteArray>()) } }
        delete(ApiPaths.myPhoto("{id}")) { answer { store.deletePhoto(signedIn(store), id()) } }
        get(ApiPaths.photo("{id}")) { answer { signedIn(store); store.photo(id()) } }
        get(ApiPaths.DISCOVERY) {
            answer { store.discovery(signedIn(store), call.parameters["limit"]?.toIntOrNull() ?: Limits.DISCOVERY_PAGE_MAX) }
        }
        post(ApiPaths.SWIPES) { answer { store.swipe(signedIn(store), call.receive()) } }
        get(ApiPaths.MATCHES) { answer { store.matches(signedIn(store)) } }
        delete(ApiPaths.match("{id}")) { answer { store.unmatch(signedIn(store), id()) } }
        get(ApiPaths.messages("{id}")) {
            answer { store.messages(signedIn(store), id(), call.parameters["after"]?.let(Instant::parse)) }
        }
        post(ApiPaths.messages("{id}")) { answer { store.send(signedIn(store), id(), call.receive<SendMessageRequest>().body) } }
        post(ApiPaths.BLOCKS) { answer { store.block(signedIn(store), call.receive<BlockRequest>().userId) } }
        post(ApiPaths.REPORTS) { answer { store.report(signedIn(store), call.receive()) } }
        // The stand-in's own way to moderate, for tries and tests: sets an account's status and adds a warning.
        post("/stub/moderation") { answer { store.moderate(call.receive()) } }
    }
}

private fun RoutingContext.signedIn(store: StubStore, restrictedToo: Boolean = false): String =
    store.authenticate(call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer "), restrictedToo)

private fun RoutingContext.id(): String = call.parameters["id"]!!

/** Runs [block] and answers with its value (no content for Unit, a JPEG for bytes), or with the ApiError it failed with. */
private suspend inline fun <reified T : Any> RoutingContext.answer(block: () -> T) {
    val result = try {
        block()
    } catch (failure: StubFailure) {
        return call.respond(failure.status, failure.error)
    } catch (bad: BadRequestException) {
        return call.respond(HttpStatusCode.BadRequest, ApiError(ErrorCode.VALIDATION, "Pedido inválido."))
    } catch (bad: IllegalArgumentException) {
        return call.respond(HttpStatusCode.BadRequest, ApiError(ErrorCode.VALIDATION, "Pedido inválido."))
    }
    when (result) {
        is Unit -> call.respond(HttpStatusCode.NoContent)
        is ByteArray -> call.respondBytes(result, ContentType.Image.JPEG)
        else -> call.respond(result)
    }
}
