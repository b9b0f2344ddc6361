// Stand-in for the app's API server, which can't be had here: every account, photo, match and message
// lives in memory, and the rules are the project's own core/ ones. Not for production.
package br.com.pelnemex.trancentrar.stub

import br.com.pelnemex.trancentrar.core.api.AccountDto
import br.com.pelnemex.trancentrar.core.api.ApiError
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.api.ChangePasswordRequest
import br.com.pelnemex.trancentrar.core.api.ChatMessage
import br.com.pelnemex.trancentrar.core.api.DiscoveryResponse
import br.com.pelnemex.trancentrar.core.api.LocationUpdate
import br.com.pelnemex.trancentrar.core.api.LoginRequest
import br.com.pelnemex.trancentrar.core.api.MatchSummary
import br.com.pelnemex.trancentrar.core.api.ModerationWarning
import br.com.pelnemex.trancentrar.core.api.MyProfile
import br.com.pelnemex.trancentrar.core.api.PhotoDto
import br.com.pelnemex.trancentrar.core.api.ProfileCard
import br.com.pelnemex.trancentrar.core.api.ProfileInput
import br.com.pelnemex.trancentrar.core.api.RegisterRequest
import br.com.pelnemex.trancentrar.core.api.ReportReceipt
import br.com.pelnemex.trancentrar.core.api.ReportRequest
import br.com.pelnemex.trancentrar.core.api.SwipeRequest
import br.com.pelnemex.trancentrar.core.api.SwipeResponse
import br.com.pelnemex.trancentrar.core.eligibility.Eligibility
import br.com.pelnemex.trancentrar.core.eligibility.EligibilityResult
import br.com.pelnemex.trancentrar.core.geo.Coordinates
import br.com.pelnemex.trancentrar.core.geo.Geo
import br.com.pelnemex.trancentrar.core.matching.Compatibility
import br.com.pelnemex.trancentrar.core.matching.Seeker
import br.com.pelnemex.trancentrar.core.model.AccountStatus
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.model.ReportReason
import br.com.pelnemex.trancentrar.core.model.Role
import br.com.pelnemex.trancentrar.core.model.SwipeDirection
import br.com.pelnemex.trancentrar.core.validation.FieldError
import br.com.pelnemex.trancentrar.core.validation.Limits
import br.com.pelnemex.trancentrar.core.validation.Validation
import br.com.pelnemex.trancentrar.core.validation.normalized
import io.ktor.http.HttpStatusCode
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable

/** A refused call: the HTTP status and the [ApiError] body the client reads. */
class StubFailure(val status: HttpStatusCode, val error: ApiError) : Exception(error.message)

private fun fail(status: HttpStatusCode, code: ErrorCode, message: String, fields: List<FieldError> = emptyList()): Nothing =
    throw StubFailure(status, ApiError(code, message, fields))

private fun invalid(fields: List<FieldError>): Nothing =
    fail(HttpStatusCode.BadRequest, ErrorCode.VALIDATION, fields.singleOrNull()?.message ?: "Confira os campos destacados.", fields)

/** Body of the stand-in's own moderation route (no client screen moderates): status, end of a suspension, a warning. */
@Serializable
data class StubModeration(
    val email: String,
    val status: AccountStatus? = null,
    val suspendedUntil: Instant? = null,
    val warn: Boolean = false,
    val reason: ReportReason? = null,
)

class StubStore(private val clock: Clock = Clock.System, private val zone: TimeZone = TimeZone.currentSystemDefault()) {
    private class Account(val id: String, val email: String, var passwordHash: String, val birthDate: LocalDate) {
        var status = AccountStatus.ACTIVE
        var suspendedUntil: Instant? = null
        val warnings = mutableListOf<ModerationWarning>()
        var profile: ProfileInput? = null
        var location: Coordinates? = null
        val photos = mutableListOf<Pair<String, ByteArray>>()
    }

    private class Match(val id: String, val users: Set<String>, val createdAt: Instant) {
        val messages = mutableListOf<ChatMessage>()
    }

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val swipes = mutableMapOf<Pair<String, String>, SwipeDirection>()
    private val blocks = mutableSetOf<Pair<String, String>>()
    private val matches = mutableMapOf<String, Match>()
    private val reports = mutableMapOf<String, Pair<String, ReportRequest>>()
    /** Hashes of the e-mails of banned accounts that were deleted, so they can't sign up again. */
    private val bannedEmails = mutableSetOf<String>()
    private val random = SecureRandom()

    // --- accounts and sessions ---

    @Synchronized
    fun register(request: RegisterRequest): AuthResponse {
        val eligibility = Eligibility.evaluate(request.considersTransPerson, request.birthDate, clock.todayIn(zone))
        if (eligibility is EligibilityResult.Ineligible) {
            val reason = eligibility.reason
            val status = if (reason.errorCode == ErrorCode.VALIDATION) HttpStatusCode.BadRequest else HttpStatusCode.UnprocessableEntity
            fail(status, reason.errorCode, reason.message)
        }
        if (!request.acceptedTerms) {
            fail(HttpStatusCode.UnprocessableEntity, ErrorCode.TERMS_NOT_ACCEPTED, "É preciso aceitar os termos de uso e a política de privacidade.")
        }
        val email = request.email.trim()
        Validation.credentials(email, request.password).takeIf { it.isNotEmpty() }?.let(::invalid)
        if (hash(email.lowercase()) in bannedEmails) {
            fail(HttpStatusCode.Forbidden, ErrorCode.ACCOUNT_BANNED, "Este email não pode mais ser usado no Trancentrar.")
        }
        if (byEmail(email) != null) fail(HttpStatusCode.Conflict, ErrorCode.EMAIL_TAKEN, "Este email já tem uma conta.")
        val id = UUID.randomUUID().toString()
        val account = Account(id, email, passwordHash(id, request.password), request.birthDate)
        accounts[id] = account
        return session(account)
    }

    @Synchronized
    fun login(request: LoginRequest): AuthResponse {
        val account = byEmail(request.email)?.takeIf { it.passwordHash == passwordHash(it.id, request.password) }
            ?: fail(HttpStatusCode.Unauthorized, ErrorCode.INVALID_CREDENTIALS, "Email ou senha incorretos.")
        return session(account)
    }

    /** The account id behind a bearer token. Unless [restrictedToo], a suspended or banned account is refused. */
    @Synchronized
    fun authenticate(token: String?, restrictedToo: Boolean = false): String {
        val account = token?.let(tokens::get)?.let(accounts::get)
            ?: fail(HttpStatusCode.Unauthorized, ErrorCode.UNAUTHORIZED, "Sua sessão expirou. Entre de novo.")
        if (!restrictedToo && !isActive(account)) {
            if (account.status == AccountStatus.BANNED) fail(HttpStatusCode.Forbidden, ErrorCode.ACCOUNT_BANNED, "Sua conta foi banida.")
            fail(HttpStatusCode.Forbidden, ErrorCode.ACCOUNT_SUSPENDED, "Sua conta está suspensa.")
        }
        return account.id
    }

    @Synchronized
    fun me(id: String): AccountDto = dto(account(id))

    /** Removes the account and everything of it. */
    @Synchronized
    fun delete(id: String) {
        val account = accounts.remove(id) ?: return
        if (account.status == AccountStatus.BANNED) bannedEmails += hash(account.email.lowercase())
        tokens.values.removeAll { it == id }
        swipes.keys.removeAll { id == it.first || id == it.second }
        blocks.removeAll { id == it.first || id == it.second }
        matches.values.removeAll { id in it.users }
        reports.values.removeAll { it.first == id }
    }

    /** A wrong current password is a 403, not a 401: the client ends the session on a 401. */
    @Synchronized
    fun changePassword(id: String, request: ChangePasswordRequest): AuthResponse {
        val account = account(id)
        if (account.passwordHash != passwordHash(id, request.currentPassword)) {
            fail(HttpStatusCode.Forbidden, ErrorCode.INVALID_CREDENTIALS, "A senha atual está incorreta.")
        }
        Validation.password(request.newPassword)?.let { invalid(listOf(it.copy(field = "newPassword"))) }
        account.passwordHash = passwordHash(id, request.newPassword)
        tokens.values.removeAll { it == id }
        return session(account)
    }

    @Synchronized
    fun moderate(request: StubModeration): AccountDto {
        val account = byEmail(request.email) ?: fail(HttpStatusCode.NotFound, ErrorCode.NOT_FOUND, "Conta não encontrada.")
        request.status?.let {
            account.status = it
            account.suspendedUntil = request.suspendedUntil.takeIf { _ -> it == AccountStatus.SUSPENDED }
        }
        if (request.warn) account.warnings += ModerationWarning(request.reason, clock.now())
        return dto(account)
    }

    // --- profile, location and photos ---

    @Synchronized
    fun profile(id: String): MyProfile = myProfile(account(id))

    @Synchronized
    fun saveProfile(id: String, input: ProfileInput): MyProfile {
        val profile = input.normalized()
        Validation.profile(profile).takeIf { it.isNotEmpty() }?.let(::invalid)
        val account = account(id)
        account.profile = profile
        return myProfile(account)
    }

    @Synchronized
    fun updateLocation(id: String, update: LocationUpdate) {
        Validation.location(update.latitude, update.longitude)?.let { invalid(listOf(it)) }
        account(id).location = Geo.approximate(Coordinates(update.latitude, update.longitude))
    }

    @Synchronized
    fun addPhoto(id: String, bytes: ByteArray): PhotoDto {
        val account = account(id)
        myProfile(account)
        if (account.photos.size >= Limits.MAX_PHOTOS) {
            fail(HttpStatusCode.Conflict, ErrorCode.CONFLICT, "Você já tem ${Limits.MAX_PHOTOS} fotos. Remova uma para enviar outra.")
        }
        if (bytes.size > Limits.PHOTO_MAX_BYTES) {
            fail(HttpStatusCode.PayloadTooLarge, ErrorCode.PAYLOAD_TOO_LARGE, "A foto pode ter no máximo ${Limits.PHOTO_MAX_BYTES / (1024 * 1024)} MB.")
        }
        val clean = reencoded(bytes) ?: fail(HttpStatusCode.UnsupportedMediaType, ErrorCode.UNSUPPORTED_MEDIA, "Envie uma imagem (JPEG ou PNG).")
        account.photos += UUID.randomUUID().toString() to clean
        return PhotoDto(account.photos.last().first, account.photos.lastIndex)
    }

    @Synchronized
    fun deletePhoto(id: String, photoId: String) {
        if (!account(id).photos.removeAll { it.first == photoId }) fail(HttpStatusCode.NotFound, ErrorCode.NOT_FOUND, "Foto não encontrada.")
    }

    @Synchronized
    fun photo(photoId: String): ByteArray =
        accounts.values.firstNotNullOfOrNull { account -> account.photos.firstOrNull { it.first == photoId }?.second }
            ?: fail(HttpStatusCode.NotFound, ErrorCode.NOT_FOUND, "Foto não encontrada.")

    // --- discovery, swipes, matches and messages ---

    @Synchronized
    fun discovery(id: String, limit: Int): DiscoveryResponse {
        val viewer = account(id)
        val seeker = seeker(viewer, myProfile(viewer).profile)
        val candidates = accounts.values.asSequence()
            .filter { it.id != id && isActive(it) && it.profile != null && it.photos.isNotEmpty() }
            .filter { (id to it.id) !in swipes && !blocked(id, it.id) && matchOf(id, it.id) == null }
            .filter { Compatibility.isCompatible(seeker, seeker(it, it.profile!!)) }
            .take(limit.coerceIn(1, Limits.DISCOVERY_PAGE_MAX))
            .map { card(viewer, it) }
            .toList()
        return DiscoveryResponse(candidates)
    }

    /** A like answered by an earlier like makes a match. */
    @Synchronized
    fun swipe(id: String, request: SwipeRequest): SwipeResponse {
        val viewer = account(id)
        myProfile(viewer)
        val target = accounts[request.targetUserId]?.takeIf { it.id != id && !blocked(id, it.id) }
            ?: fail(HttpStatusCode.NotFound, ErrorCode.NOT_FOUND, "Perfil não encontrado.")
        swipes[id to target.id] = request.direction
        val mutual = request.direction == SwipeDirection.LIKE && swipes[target.id to id] == SwipeDirection.LIKE
        if (!mutual || matchOf(id, target.id) != null) return SwipeResponse()
        val match = Match(UUID.randomUUID().toString(), setOf(id, target.id), clock.now())
        matches[match.id] = match
        return SwipeResponse(summary(viewer, match))
    }

    @Synchronized
    fun matches(id: String): List<MatchSummary> {
        val viewer = account(id)
        return matches.values.filter { id in it.users }
            .sortedByDescending { it.messages.lastOrNull()?.sentAt ?: it.createdAt }
            .map { summary(viewer, it) }
    }

    @Synchronized
    fun unmatch(id: String, matchId: String) {
        matches.remove(match(id, matchId).id)
    }

    /** Messages newer than [after], oldest first. */
    @Synchronized
    fun messages(id: String, matchId: String, after: Instant?): List<ChatMessage> =
        match(id, matchId).messages.filter { after == null || it.sentAt > after }

    @Synchronized
    fun send(id: String, matchId: String, body: String): ChatMessage {
        val match = match(id, matchId)
        Validation.message(body)?.let { invalid(listOf(it)) }
        return ChatMessage(UUID.randomUUID().toString(), match.id, id, body.trim(), clock.now()).also { match.messages += it }
    }

    /** Blocking ends any match between the two, and neither shows to the other again. */
    @Synchronized
    fun block(id: String, userId: String) {
        val other = accounts[userId]?.takeIf { it.id != id } ?: fail(HttpStatusCode.NotFound, ErrorCode.NOT_FOUND, "Pessoa não encontrada.")
        blocks += id to other.id
        matchOf(id, other.id)?.let { matches.remove(it.id) }
    }

    /** As the terms say, reporting someone also blocks them. */
    @Synchronized
    fun report(id: String, request: ReportRequest): ReportReceipt {
        Validation.report(request)?.let { invalid(listOf(it)) }
        block(id, request.reportedUserId)
        val receipt = ReportReceipt(UUID.randomUUID().toString())
        reports[receipt.id] = id to request.copy(details = request.details.trim())
        return receipt
    }

    // --- helpers ---

    private fun account(id: String) = accounts[id] ?: fail(HttpStatusCode.Unauthorized, ErrorCode.UNAUTHORIZED, "Sua sessão expirou. Entre de novo.")

    private fun byEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun session(account: Account): AuthResponse {
        val token = ByteArray(24).also(random::nextBytes).toHex()
        tokens[token] = account.id
        return AuthResponse(token, dto(account))
    }

    /** A suspension ends at suspendedUntil. */
    private fun isActive(account: Account): Boolean {
        val until = account.suspendedUntil
        if (account.status == AccountStatus.SUSPENDED && until != null && until <= clock.now()) {
            account.status = AccountStatus.ACTIVE
            account.suspendedUntil = null
        }
        return account.status == AccountStatus.ACTIVE
    }

    private fun dto(account: Account): AccountDto {
        isActive(account)
        return AccountDto(account.id, account.email, Role.USER, account.status, account.profile != null, account.suspendedUntil, account.warnings.toList())
    }

    private fun age(account: Account) = Eligibility.ageOn(account.birthDate, clock.todayIn(zone))

    private fun photos(account: Account) = account.photos.mapIndexed { index, photo -> PhotoDto(photo.first, index) }

    private fun myProfile(account: Account): MyProfile {
        val profile = account.profile ?: fail(HttpStatusCode.NotFound, ErrorCode.PROFILE_REQUIRED, "Crie seu perfil para continuar.")
        return MyProfile(account.id, age(account), profile, photos(account), account.location != null)
    }

    private fun seeker(account: Account, profile: ProfileInput) =
        Seeker(profile.genderIdentity, age(account), profile.interestedIn, profile.minAge, profile.maxAge, profile.maxDistanceKm, account.location)

    private fun card(viewer: Account, other: Account): ProfileCard {
        val profile = other.profile!!
        val distance = viewer.location?.let { from -> other.location?.let { Geo.displayDistanceKm(Geo.distanceKm(from, it)) } }
        return ProfileCard(other.id, profile.displayName, age(other), profile.pronouns, profile.genderIdentity, profile.bio, distance, photos(other))
    }

    private fun summary(viewer: Account, match: Match) =
        MatchSummary(match.id, card(viewer, account(match.users.first { it != viewer.id })), match.createdAt, match.messages.lastOrNull())

    private fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    private fun matchOf(a: String, b: String) = matches.values.firstOrNull { it.users == setOf(a, b) }

    /** A match the caller is part of; any other, or one that is gone, is NOT_FOUND (the chat closes on it). */
    private fun match(id: String, matchId: String) =
        matches[matchId]?.takeIf { id in it.users } ?: fail(HttpStatusCode.NotFound, ErrorCode.NOT_FOUND, "Esta conversa foi encerrada.")

    private fun passwordHash(id: String, password: String) = hash("$id:$password")

    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).toHex()

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    /** The picture decoded and written again as JPEG, which drops its metadata (such as where it was taken); null if it isn't one. */
    private fun reencoded(bytes: ByteArray): ByteArray? {
        val image = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return null
        val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        rgb.createGraphics().apply { drawImage(image, 0, 0, Color.WHITE, null) }.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
    }
}
