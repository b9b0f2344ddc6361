/*
 * Drives the app's own client, built on the OkHttp engine, and its state models against a real
 * embedded stub server on loopback. JUnit creates a new instance for each test, so each test
 * starts its own server and stops it in stop. A Device pairs an api with its own token, which lets
 * several signed-in people act on one server. person and matched build signed-up users and a
 * mutual match, and failure captures the expected ApiFailure. Models run in backgroundScope and
 * are awaited through until on their state, because replies arrive on real threads.
 */
package br.com.pelnemex.trancentrar.client

import br.com.pelnemex.trancentrar.client.api.ApiFailure
import br.com.pelnemex.trancentrar.client.api.TokenStorage
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.AppModel
import br.com.pelnemex.trancentrar.client.state.ChangePasswordModel
import br.com.pelnemex.trancentrar.client.state.ChatModel
import br.com.pelnemex.trancentrar.client.state.DiscoveryModel
import br.com.pelnemex.trancentrar.client.state.LoginModel
import br.com.pelnemex.trancentrar.client.state.MatchesModel
import br.com.pelnemex.trancentrar.client.state.ProfileEditorModel
import br.com.pelnemex.trancentrar.client.state.Screen
import br.com.pelnemex.trancentrar.client.state.SignUpModel
import br.com.pelnemex.trancentrar.client.state.SignUpStep
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.api.LocationUpdate
import br.com.pelnemex.trancentrar.core.api.LoginRequest
import br.com.pelnemex.trancentrar.core.api.ProfileInput
import br.com.pelnemex.trancentrar.core.api.RegisterRequest
import br.com.pelnemex.trancentrar.core.api.ReportRequest
import br.com.pelnemex.trancentrar.core.api.SwipeRequest
import br.com.pelnemex.trancentrar.core.geo.Coordinates
import br.com.pelnemex.trancentrar.core.model.AccountStatus
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import br.com.pelnemex.trancentrar.core.model.ReportReason
import br.com.pelnemex.trancentrar.core.model.SwipeDirection
import br.com.pelnemex.trancentrar.stub.StubModeration
import br.com.pelnemex.trancentrar.stub.startStubServer
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.engine.EmbeddedServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.datetime.yearsUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A small JPEG, as a picture a person uploads. */
internal fun jpeg() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

/** The app's own client (OkHttp engine, as the app builds it) against the stand-in in stubs/server on loopback. */
class StandInServerTest {
    private val server: EmbeddedServer<*, *> = startStubServer()
    // resolvedConnectors is a suspending call, so it runs under runBlocking. Reading the bound
    // port from the first connector avoids assuming a fixed one.
    private val baseUrl = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }

    // Zero grace period and zero timeout, so the server shuts down at once after each test.
    @After
    fun stop() = server.stop(0, 0)

    // It is inner so it can read baseUrl. Each Device keeps its own token, so two devices are two
    // independent sessions.
    private inner class Device {
        var token: String? = null
        val api = TrancentrarApi(OkHttp.create(), baseUrl, object : TokenStorage {
            override fun read() = token
            override fun write(token: String?) { this@Device.token = token }
        })
    }

    // Fourteen characters, which clears the password rule that CoreRulesTest checks, where nine
    // characters fail and ten pass.
    private val password = "senha-segura-1"

    // The defaults make an eligible request: trans answered true, terms accepted and an adult
    // birth date. Each test overrides one of them to trigger a refusal.
    private fun register(email: String, birthDate: LocalDate = LocalDate(1995, 3, 1), trans: Boolean? = true, terms: Boolean = true, pass: String = password) =
        RegisterRequest(email, pass, trans, birthDate, terms)

    /** Someone signed up with a profile open to everyone, a photo and a position. */
    private suspend fun person(name: String, at: Coordinates = Coordinates(-23.55, -46.63)) = Device().apply {
        // On success the token is written to this Device, so the next three calls are made as this
        // person.
        api.register(register("$name@exemplo.com"))
        // Interest in every identity, so whoever is in range can be offered this profile.
        api.saveProfile(ProfileInput(name, null, GenderIdentity.NON_BINARY, interestedIn = GenderIdentity.entries.toSet()))
        api.uploadPhoto(jpeg())
        api.updateLocation(LocationUpdate(at.latitude, at.longitude))
    }

    // Both profiles are open to all identities, so each person is the other's only candidate in
    // discovery.
    private suspend fun matched(scope: CoroutineScope): Pair<Device, Device> {
        val ana = person("ana")
        val bia = person("bia", Coordinates(-23.60, -46.63))
        // The first like goes straight through the api; the answering like goes through
        // DiscoveryModel, so it is that model's state that reports newMatch.
        ana.api.swipe(SwipeRequest(ana.api.discovery(10).candidates.single().userId, SwipeDirection.LIKE))
        val deck = DiscoveryModel(bia.api, scope).apply { load() }
        // The two positions differ by 0.05° of latitude: 0.05 × 111.195 ≈ 5.56 km, which is shown
        // as 6.
        assertEquals("ana" to 6, deck.state.until { it.top != null }.top!!.let { it.displayName to it.distanceKm })
        deck.like()
        deck.state.until { it.newMatch != null }
        return ana to bia
    }

    // If block succeeds, the AssertionError is not an ApiFailure, so it escapes the catch and
    // fails the test. Any other exception propagates as well.
    private suspend fun failure(block: suspend () -> Unit): ApiFailure =
        try { block(); throw AssertionError("no failure") } catch (failure: ApiFailure) { failure }

    @Test
    fun signUpAndSignIn() = runTest(UnconfinedTestDispatcher()) {
        val device = Device()
        var signedIn: AuthResponse? = null
        // The callback captures the AuthResponse. The eligibility step (answer, birth date digits,
        // terms, confirm) comes before the credentials and submit.
        SignUpModel(device.api, Clock.System, TimeZone.UTC, backgroundScope) { signedIn = it }.apply {
            answer(true); setBirthDateDigits("01031995"); setAcceptedTerms(true); confirmBirthDate()
            setEmail("cris@exemplo.com"); setPassword(password); setPasswordConfirmation(password); submit()
        }.state.until { !it.submitting }
        val account = device.api.me()
        assertEquals(account, signedIn!!.account)
        assertFalse(account.hasProfile)

        // The same address in different letter case on a fresh device is refused as already taken,
        // which shows the server compares emails regardless of case.
        val again = SignUpModel(Device().api, Clock.System, TimeZone.UTC, backgroundScope) {}.apply {
            answer(true); setBirthDateDigits("01031995"); setAcceptedTerms(true); confirmBirthDate()
            setEmail("CRIS@exemplo.com"); setPassword(password); setPasswordConfirmation(password); submit()
        }
        assertEquals(mapOf("email" to "Este email já tem uma conta."), again.state.until { !it.submitting }.fieldErrors)

        val other = Device()
        val login = LoginModel(other.api, backgroundScope) { signedIn = it }
        // A second device signs in to the same account. The first attempt uses a wrong password on
        // purpose.
        login.setEmail("cris@exemplo.com"); login.setPassword("outra-senha-1"); login.submit()
        assertEquals("Email ou senha incorretos.", login.state.until { it.error != null }.error)
        // The same model is reused after its error, so a retry with the right password must
        // succeed from that error state.
        login.setPassword(password); login.submit()
        login.state.until { !it.submitting }
        assertEquals(account.id, signedIn!!.account.id)
        assertEquals(account, other.api.me())
    }

    @Test
    fun registerRefusesByTheRules() = runTest(UnconfinedTestDispatcher()) {
        val api = Device().api
        // Each refusal has its own code. The 2020 birth date makes the person underage.
        assertEquals(ErrorCode.NOT_TRANS, failure { api.register(register("a@exemplo.com", trans = false)) }.code)
        assertEquals(ErrorCode.UNDERAGE, failure { api.register(register("a@exemplo.com", birthDate = LocalDate(2020, 1, 1))) }.code)
        assertEquals(ErrorCode.TERMS_NOT_ACCEPTED, failure { api.register(register("a@exemplo.com", terms = false)) }.code)
        // The malformed email and the short password are collected together in one VALIDATION
        // failure with both fields.
        val invalid = failure { api.register(register("a@", pass = "curta")) }
        assertEquals(ErrorCode.VALIDATION to setOf("email", "password"), invalid.code to invalid.error.fieldErrors.map { it.field }.toSet())
        // No refused registration stored a token.
        assertFalse(api.isSignedIn)
    }

    @Test
    fun profileWithPhotosAndLocation() = runTest(UnconfinedTestDispatcher()) {
        val device = Device().apply { api.register(register("dani@exemplo.com")) }
        val editor = ProfileEditorModel(device.api, backgroundScope).apply { loadOnce() }
        assertTrue(editor.state.until { !it.loading }.isNew)
        // The padded name is later read back trimmed as "Dani".
        editor.setDisplayName("  Dani  "); editor.setIdentity(GenderIdentity.TRAVESTI); editor.toggleAllInterests()
        editor.save()
        assertEquals("Perfil salvo.", editor.state.until { !it.saving }.message)
        editor.addPhoto(jpeg())
        // The wait covers both the count and the uploading flag, so the second upload does not
        // start while the first is still in flight.
        editor.state.until { it.photos.size == 1 && !it.uploading }
        editor.addPhoto(jpeg())
        val photos = editor.state.until { it.photos.size == 2 && !it.uploading }.photos
        editor.shareLocation(Coordinates(-22.906847, -43.172897))
        assertTrue(editor.state.until { !it.locating }.hasLocation)

        // The second photo is downloaded through photoUrl with the api's own Ktor client.
        val served = device.api.http.get(device.api.photoUrl(photos[1].id)).body<ByteArray>()
        // Checks that the first three bytes of the served photo match a fixed byte prefix.
        assertArrayEquals(byteArrayOf(-1, -40, -1), served.copyOf(3))
        editor.removePhoto(photos[0].id)
        editor.state.until { it.photos.size == 1 }
        val saved = device.api.myProfile()
        // After the first photo is removed, the remaining one is renumbered to position 0.
        assertEquals(listOf(photos[1].id to 0), saved.photos.map { it.id to it.position })
        // yearsUntil counts whole years between the birth date and today in the system zone, which
        // is the age the server is expected to report.
        val age = LocalDate(1995, 3, 1).yearsUntil(Clock.System.todayIn(TimeZone.currentSystemDefault()))
        assertEquals("Dani" to age, saved.profile.displayName to saved.age)
        // Bytes that are not an image are refused with UNSUPPORTED_MEDIA.
        assertEquals(ErrorCode.UNSUPPORTED_MEDIA, failure { device.api.uploadPhoto("não é imagem".toByteArray()) }.code)
    }

    @Test
    fun likesMakeAMatchAndTheyChat() = runTest(UnconfinedTestDispatcher()) {
        val (ana, bia) = matched(backgroundScope)
        val matches = MatchesModel(ana.api, ana.api.me().id, backgroundScope).apply { load() }
        val match = matches.state.until { it.matches.isNotEmpty() }.matches.single()
        // The matched person appears in the first device's list, with one match not yet seen.
        assertEquals("bia" to 1, match.other.displayName to matches.state.value.unseen)

        val chat = ChatModel(bia.api, bia.api.matches().single(), bia.api.me().id, backgroundScope)
        // The draft's surrounding spaces are dropped before sending, as the next assertion shows.
        chat.setDraft("  oi, ana!  "); chat.send()
        chat.state.until { it.messages.size == 1 }
        assertEquals(listOf("oi, ana!"), ana.api.messages(match.id, null).map { it.body })
        // Asking for messages after the only message's sentAt returns nothing, so after is
        // exclusive.
        assertEquals(emptyList<Any>(), ana.api.messages(match.id, chat.state.value.messages.single().sentAt))
        // Once matched, the only other person is no longer offered in discovery.
        assertTrue(ana.api.discovery(10).candidates.isEmpty())
    }

    @Test
    fun unmatchBlockAndReportCloseThings() = runTest(UnconfinedTestDispatcher()) {
        val (ana, bia) = matched(backgroundScope)
        val match = ana.api.matches().single()
        // The first device unmatches. The second device's chat learns the match ended only when
        // its send fails, and it closes with ENDED.
        ChatModel(ana.api, match, ana.api.me().id, backgroundScope).apply { unmatch() }.state.until { it.isClosed }
        val biaChat = ChatModel(bia.api, match, bia.api.me().id, backgroundScope).apply { setDraft("oi?"); send() }
        assertEquals(ChatModel.ENDED, biaChat.state.until { it.isClosed }.closedReason)

        val caio = person("caio")
        // After the block, the blocked person no longer sees the blocker in discovery.
        ana.api.block(caio.api.me().id)
        assertTrue(caio.api.discovery(10).candidates.none { it.displayName == "ana" })
        val deck = DiscoveryModel(caio.api, backgroundScope).apply { load() }
        val card = deck.state.until { it.top != null }.top!!
        assertEquals("bia", card.displayName)
        // The report is sent through the deck with padded details. The wait accepts either
        // outcome, and the assertion that follows checks the effect.
        deck.report(card, ReportReason.HARASSMENT, "  mensagens insistentes ")
        deck.state.until { it.message != null || it.error != null }
        // The reported person now has no candidates: neither the one who unmatched nor the one who
        // reported.
        assertTrue(bia.api.discovery(10).candidates.isEmpty())
        // Details of 1001 characters are refused with VALIDATION.
        assertEquals(ErrorCode.VALIDATION, failure { caio.api.report(ReportRequest(bia.api.me().id, ReportReason.OTHER, "x".repeat(1001))) }.code)
    }

    @Test
    fun changePasswordKeepsTheSessionOnAWrongOne() = runTest(UnconfinedTestDispatcher()) {
        val phone = Device().apply { api.register(register("edu@exemplo.com")) }
        // The laptop opens a second session on the same account before the password changes.
        val laptop = Device().apply { api.login(LoginRequest("edu@exemplo.com", password)) }
        val app = AppModel(laptop.api, backgroundScope)
        val model = ChangePasswordModel(phone.api, backgroundScope)
        model.setCurrentPassword("errada-errada"); model.setNewPassword("nova-senha-22"); model.setConfirmation("nova-senha-22"); model.submit()
        assertEquals("A senha atual está incorreta.", model.state.until { it.error != null }.error)
        // A wrong current password leaves the phone's session in place.
        assertTrue(phone.api.isSignedIn)
        model.setCurrentPassword(password); model.submit()
        assertTrue(model.state.until { it.done }.done)
        // The phone, which made the change, still works, while the old password no longer signs
        // anyone in.
        assertEquals("edu@exemplo.com", phone.api.me().email)
        assertEquals(ErrorCode.INVALID_CREDENTIALS, failure { Device().api.login(LoginRequest("edu@exemplo.com", password)) }.code)

        app.start()
        // The laptop's older session is rejected when the app starts, so it lands on Welcome with
        // the SESSION_EXPIRED notice.
        assertEquals(Screen.Welcome to AppModel.SESSION_EXPIRED, app.state.until { it.screen != Screen.Loading }.let { it.screen to it.notice })
    }

    @Test
    fun deleteAccountRemovesEverythingOfIt() = runTest(UnconfinedTestDispatcher()) {
        val (ana, bia) = matched(backgroundScope)
        val app = AppModel(ana.api, backgroundScope).apply { start() }
        // deleteAccount is only called once the app has reached Home.
        assertTrue(app.state.until { it.screen is Screen.Home }.screen is Screen.Home)
        app.deleteAccount()
        assertEquals("Sua conta e seus dados foram apagados.", app.state.until { it.notice != null }.notice)
        assertFalse(ana.api.isSignedIn)
        // The deleted account's match is also gone from the other person's list.
        assertTrue(bia.api.matches().isEmpty())
        assertEquals(ErrorCode.INVALID_CREDENTIALS, failure { ana.api.login(LoginRequest("ana@exemplo.com", password)) }.code)
    }

    @Test
    fun moderationRestrictsTheAccount() = runTest(UnconfinedTestDispatcher()) {
        val ana = person("ana")
        // Posts to the stub server's moderation endpoint. The restriction ends days from now, and
        // a negative value puts the end in the past.
        suspend fun moderate(status: AccountStatus, days: Int = 0) =
            ana.api.http.post("$baseUrl/stub/moderation") {
                contentType(ContentType.Application.Json)
                // warn = true, so each call adds one warning to the account.
                setBody(StubModeration("ana@exemplo.com", status, Clock.System.now() + days.days, warn = true, reason = ReportReason.SPAM_OR_SCAM))
            }
        val app = AppModel(ana.api, backgroundScope).apply { start() }
        app.state.until { it.screen is Screen.Home }
        moderate(AccountStatus.SUSPENDED, days = 3)
        // A suspended account's API calls fail with ACCOUNT_SUSPENDED, and the app moves to
        // Restricted.
        assertEquals(ErrorCode.ACCOUNT_SUSPENDED, failure { ana.api.discovery(10) }.code)
        val restricted = app.state.until { it.screen is Screen.Restricted }.screen as Screen.Restricted
        assertEquals(AccountStatus.SUSPENDED to 1, restricted.account.status to restricted.account.warnings.size)

        // A suspension that ended a day ago lets refresh return to Home. The account now has two
        // warnings, one from each moderation call.
        moderate(AccountStatus.SUSPENDED, days = -1)
        app.refresh()
        assertEquals(2, (app.state.until { it.screen is Screen.Home }.screen as Screen.Home).account.warnings.size)

        moderate(AccountStatus.BANNED)
        app.refresh()
        app.state.until { (it.screen as? Screen.Restricted)?.account?.status == AccountStatus.BANNED }
        app.deleteAccount()
        app.state.until { it.screen == Screen.Welcome }
        // After a banned account is deleted, registering with the same address in other letter
        // case is still refused with ACCOUNT_BANNED.
        assertEquals(ErrorCode.ACCOUNT_BANNED, failure { Device().api.register(register("Ana@exemplo.com")) }.code)
    }
}
