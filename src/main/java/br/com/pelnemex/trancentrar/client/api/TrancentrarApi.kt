package br.com.pelnemex.trancentrar.client.api

import br.com.pelnemex.trancentrar.core.api.AccountDto
import br.com.pelnemex.trancentrar.core.api.ApiError
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.api.BlockRequest
import br.com.pelnemex.trancentrar.core.api.ChangePasswordRequest
import br.com.pelnemex.trancentrar.core.api.ChatMessage
import br.com.pelnemex.trancentrar.core.api.DiscoveryResponse
import br.com.pelnemex.trancentrar.core.api.LocationUpdate
import br.com.pelnemex.trancentrar.core.api.LoginRequest
import br.com.pelnemex.trancentrar.core.api.MatchSummary
import br.com.pelnemex.trancentrar.core.api.MyProfile
import br.com.pelnemex.trancentrar.core.api.PhotoDto
import br.com.pelnemex.trancentrar.core.api.ProfileInput
import br.com.pelnemex.trancentrar.core.api.RegisterRequest
import br.com.pelnemex.trancentrar.core.api.ReportReceipt
import br.com.pelnemex.trancentrar.core.api.ReportRequest
import br.com.pelnemex.trancentrar.core.api.SendMessageRequest
import br.com.pelnemex.trancentrar.core.api.SwipeRequest
import br.com.pelnemex.trancentrar.core.api.SwipeResponse
import br.com.pelnemex.trancentrar.core.api.apiJson
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.routing.ApiPaths
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A message the user can act on; known failures carry their own, anything else gets a generic one. */
fun Throwable.userMessage(): String = when (this) {
    is ApiFailure, is NetworkFailure -> message!!
    else -> "Algo deu errado. Tente novamente em instantes."
}

/**
 * Cliente tipado do contrato HTTP. Uma função por operação, com tipos de
 * [br.com.pelnemex.trancentrar.core.api] como entrada e saída. A sessão é só o token: injetado em
 * todas as chamadas e guardado em [tokens].
 *
 * Não traduz erros para texto de interface — quem chama captura [ApiFailure] e interpreta o
 * [ApiError].
 *
 * @param baseUrl origem do backend.
 */
class TrancentrarApi(
    engine: HttpClientEngine,
    val baseUrl: String,
    private val tokens: TokenStorage,
) {
    /** `true` enquanto houver uma sessão guardada. */
    val isSignedIn: Boolean get() = tokens.read() != null

    /** Encerra a sessão neste aparelho: o token some e as próximas chamadas vão sem auth. */
    fun signOut() = tokens.write(null)

    /*
     * `MutableSharedFlow`, não `MutableStateFlow`: o evento de sessão expirada é "aconteceu",
     * não "está assim". Buffer 1 + DROP_OLDEST guarda o sinal se houver coletor; `tryEmit` nunca
     * suspende a resposta HTTP que o originou.
     */
    private val expiredSessions =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Sinaliza a expiração da sessão: um token que o cliente ainda achava válido foi rejeitado
     * pelo servidor (401). Ao emitir, o token já foi limpo.
     */
    val sessionExpired: SharedFlow<Unit> = expiredSessions.asSharedFlow()

    // Códigos de erro que indicam conta restrita pelo servidor.
    private companion object {
        val RESTRICTED = setOf(ErrorCode.ACCOUNT_SUSPENDED, ErrorCode.ACCOUNT_BANNED)
    }

    /**
     * Sinal de que o servidor recusou uma chamada feita com sessão porque a conta foi suspensa ou
     * banida.
     */
    private val restrictions =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val accountRestricted: SharedFlow<Unit> = restrictions.asSharedFlow()

    val http = HttpClient(engine) {
        install(ContentNegotiation) { json(apiJson) }
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
        // O bearer: uma leitura por chamada garante que o token recém-gravado (`write`) já vale na
        // requisição seguinte, sem reconstruir o cliente.
        install(createClientPlugin("SessionToken") {
            onRequest { request, _ ->
                tokens.read()?.let { request.headers[HttpHeaders.Authorization] = "Bearer $it" }
            }
        })
        defaultRequest { url(baseUrl.trimEnd('/') + "/") }
    }

    // --- Autenticação -----------------------------------------------------

    suspend fun register(request: RegisterRequest): AuthResponse =
        send(HttpMethod.Post, ApiPaths.REGISTER, payload = json(request)).body<AuthResponse>()
            .also { tokens.write(it.token) }

    suspend fun login(request: LoginRequest): AuthResponse =
        send(HttpMethod.Post, ApiPaths.LOGIN, payload = json(request)).body<AuthResponse>()
            .also { tokens.write(it.token) }

    // --- Conta ------------------------------------------------------------

    suspend fun me(): AccountDto = send(HttpMethod.Get, ApiPaths.ME).body()

    suspend fun deleteAccount() {
        send(HttpMethod.Delete, ApiPaths.ME)
        signOut()
    }

    suspend fun changePassword(request: ChangePasswordRequest): AuthResponse =
        send(HttpMethod.Put, ApiPaths.MY_PASSWORD, payload = json(request)).body<AuthResponse>()
            .also { tokens.write(it.token) }

    // --- Perfil -----------------------------------------------------------

    suspend fun myProfile(): MyProfile = send(HttpMethod.Get, ApiPaths.MY_PROFILE).body()

    suspend fun saveProfile(input: ProfileInput): MyProfile =
        send(HttpMethod.Put, ApiPaths.MY_PROFILE, payload = json(input)).body()

    suspend fun updateLocation(update: LocationUpdate) {
        send(HttpMethod.Put, ApiPaths.MY_LOCATION, payload = json(update))
    }

    suspend fun uploadPhoto(bytes: ByteArray): PhotoDto =
        send(
            HttpMethod.Post,
            ApiPaths.MY_PHOTOS,
            payload = Payload(bytes, typeInfo<ByteArray>(), ContentType.Image.JPEG),
        ).body()

    suspend fun deletePhoto(photoId: String) {
        send(HttpMethod.Delete, ApiPaths.myPhoto(photoId))
    }

    /** URL absoluta da foto. */
    fun photoUrl(photoId: String): String = baseUrl.trimEnd('/') + ApiPaths.photo(photoId)

    // --- Descoberta -------------------------------------------------------

    suspend fun discovery(limit: Int): DiscoveryResponse =
        send(HttpMethod.Get, ApiPaths.DISCOVERY, query = mapOf("limit" to limit.toString())).body()

    // --- Curtidas ---------------------------------------------------------

    suspend fun swipe(request: SwipeRequest): SwipeResponse =
        send(HttpMethod.Post, ApiPaths.SWIPES, payload = json(request)).body()

    // --- Matches ----------------------------------------------------------

    suspend fun matches(): List<MatchSummary> = send(HttpMethod.Get, ApiPaths.MATCHES).body()

    suspend fun unmatch(matchId: String) {
        send(HttpMethod.Delete, ApiPaths.match(matchId))
    }

    // --- Mensagens --------------------------------------------------------

    suspend fun messages(matchId: String, after: Instant?): List<ChatMessage> {
        val query = buildMap { after?.let { put("after", it.toString()) } }
        return send(HttpMethod.Get, ApiPaths.messages(matchId), query = query).body()
    }

    suspend fun send(matchId: String, body: String): ChatMessage =
        send(HttpMethod.Post, ApiPaths.messages(matchId), payload = json(SendMessageRequest(body)))
            .body()

    // --- Bloqueio e denúncia ----------------------------------------------

    suspend fun block(userId: String) {
        send(HttpMethod.Post, ApiPaths.BLOCKS, payload = json(BlockRequest(userId)))
    }

    suspend fun report(request: ReportRequest): ReportReceipt =
        send(HttpMethod.Post, ApiPaths.REPORTS, payload = json(request)).body()

    // --- helpers ----------------------------------------------------------

    /** Corpo + tipo reificado, para que o content negotiation serialize o genérico correto. */
    private class Payload(val value: Any, val type: TypeInfo, val contentType: ContentType)

    private inline fun <reified T : Any> json(value: T) =
        Payload(value, typeInfo<T>(), ContentType.Application.Json)

    /**
     * Executa uma chamada e devolve a resposta de sucesso para o caller desserializar. Falha de
     * rede vira [NetworkFailure]; 4xx/5xx vira [ApiFailure] com o [ApiError] decodificado do corpo.
     *
     * O bearer é aplicado pelo plugin `SessionToken` instalado acima, lido do armazenamento por
     * chamada — não passa por aqui.
     */
    private suspend fun send(
        method: HttpMethod,
        path: String,
        payload: Payload? = null,
        query: Map<String, String> = emptyMap(),
    ): HttpResponse {
        // Guarda o estado ANTES de chamar: sem token, um 401 não é uma sessão expirada.
        val hadToken = tokens.read() != null

        val response = try {
            http.prepareRequest {
                // Sem a barra inicial, o path é resolvido relativo à url de base.
                url(path.removePrefix("/"))
                this.method = method
                query.forEach { (key, value) -> parameter(key, value) }
                if (payload != null) {
                    contentType(payload.contentType)
                    setBody(payload.value, payload.type)
                }
            }.execute()
        } catch (cancelled: CancellationException) {
            // Cancelamento de coroutine não é falha de rede: repassa sem traduzir.
            throw cancelled
        } catch (e: Exception) {
            throw NetworkFailure(e)
        }

        if (response.status.isSuccess()) return response

        if (response.status == HttpStatusCode.Unauthorized) {
            if (hadToken) {
                // Token recusado pelo servidor: a sessão deixou de valer.
                signOut()
                expiredSessions.tryEmit(Unit)
            }
            // Sem token, o 401 não dispara o sinal de sessão expirada.
        }

        // Corpo de erro estruturado; um corpo ilegível vira um erro `INTERNAL` genérico.
        val error = runCatching { response.body<ApiError>() }
            .getOrElse { ApiError(ErrorCode.INTERNAL, "Algo deu errado. Tente novamente em instantes.") }

        // A conta pode ter sido suspensa ou banida depois do login: avisa quem observa [accountRestricted].
        if (hadToken && error.code in RESTRICTED) restrictions.tryEmit(Unit)

        throw ApiFailure(response.status.value, error)
    }
}
