/*
 * Tests the form models against MockServer. The sign-up funnel goes from the trans question
 * through birth date and terms to credentials and registration, and each server error code is
 * mapped to a field, a step or a general error. Login, password change and the profile editor are
 * checked the same way: local checks first, then server errors, then the successful reply and what
 * it changes. A fixed clock and UTC make the age checks give the same result on every run.
 */
package br.com.pelnemex.trancentrar.client

import br.com.pelnemex.trancentrar.client.state.ChangePasswordModel
import br.com.pelnemex.trancentrar.client.state.LoginModel
import br.com.pelnemex.trancentrar.client.state.ProfileEditorModel
import br.com.pelnemex.trancentrar.client.state.SignUpModel
import br.com.pelnemex.trancentrar.client.state.SignUpStep
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.api.MyProfile
import br.com.pelnemex.trancentrar.core.api.PhotoDto
import br.com.pelnemex.trancentrar.core.api.ProfileInput
import br.com.pelnemex.trancentrar.core.api.apiJson
import br.com.pelnemex.trancentrar.core.geo.Coordinates
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import br.com.pelnemex.trancentrar.core.validation.FieldError
import io.ktor.http.HttpStatusCode
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FormModelsTest {
    /**
     * Fixed at 2024-06-01, so someone born 2006-06-01 is exactly 18 and someone born 2006-06-02 is
     * one day short.
     */
    private val today = object : Clock { override fun now() = Instant.parse("2024-06-01T12:00:00Z") }

    /**
     * Every sign-up model shares the fixed clock and UTC, so the age rule behaves the same in both
     * tests.
     */
    private fun signUp(server: MockServer, scope: CoroutineScope, onAuthenticated: (AuthResponse) -> Unit = {}) =
        SignUpModel(server.api, today, TimeZone.UTC, scope, onAuthenticated)

    /**
     * Brings a model to the credentials step with valid values, for tests that only exercise
     * submit. The email keeps its spaces to exercise trimming.
     */
    private fun SignUpModel.atCredentials() = apply {
        answer(true)
        setBirthDateDigits("01/01/2000")
        setAcceptedTerms(true)
        confirmBirthDate()
        setEmail(" nova@exemplo.com ")
        setPassword("senha-longa")
        setPasswordConfirmation("senha-longa")
    }

    @Test
    fun signUpFunnelReachesRegister() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer()
        var signedIn: AuthResponse? = null
        val model = signUp(server, backgroundScope) { signedIn = it }
        model.answer(false)
        assertEquals(SignUpStep.REJECTED, model.state.value.step)
        // back returns from REJECTED to the question, so the funnel can be answered again.
        model.back()
        model.answer(true)
        model.setBirthDateDigits("02/06/2006 99")
        // Only the first eight digits are kept, so the trailing "99" is dropped and 02062006 reads
        // as day, month, year.
        assertEquals("02062006" to LocalDate(2006, 6, 2), model.state.value.let { it.birthDateDigits to it.birthDate })
        model.confirmBirthDate()
        // 2006-06-02 is one day short of 18 on the fixed date. The age error shows even though the
        // terms are not yet accepted, so age is checked first.
        assertEquals(SignUpStep.BIRTH_DATE to "É preciso ter 18 anos ou mais para usar o Trancentrar.", model.state.value.let { it.step to it.error })
        model.setBirthDateDigits("01/06/2006")
        model.confirmBirthDate()
        // 2006-06-01 passes the age check, so the missing terms acceptance is now the error.
        assertEquals(SignUpModel.TERMS_REQUIRED, model.state.value.error)
        model.setAcceptedTerms(true)
        model.confirmBirthDate()
        assertEquals(SignUpStep.CREDENTIALS, model.state.value.step)

        model.setPassword("curta")
        model.submit()
        // The empty email, the short password and the empty confirmation are all flagged in one
        // pass.
        assertEquals(setOf("email", "password", "passwordConfirmation"), model.state.value.fieldErrors.keys)
        model.setEmail(" nova@exemplo.com ")
        model.setPassword("senha-longa")
        model.setPasswordConfirmation("senha-longa")
        // None of the failed submits reached the server.
        assertTrue(server.calls.isEmpty())
        server.reply("POST /api/auth/register", AuthResponse("tok", account(hasProfile = false)))
        model.submit()
        model.state.until { !it.submitting }
        assertEquals("tok", signedIn?.token)
        val sent = server.bodiesOf("POST /api/auth/register").single()
        // The email is trimmed, the birth date is sent in ISO form, and considersTransPerson comes
        // from answer(true).
        assertEquals(
            """{"email":"nova@exemplo.com","password":"senha-longa","considersTransPerson":true,"birthDate":"2006-06-01","acceptedTerms":true}""",
            sent,
        )
    }

    @Test
    fun signUpShowsEachServerErrorWhereItBelongs() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer()
        val route = "POST /api/auth/register"
        // Each case uses a fresh model, so one error's state cannot leak into the next.
        suspend fun after(code: ErrorCode, fields: List<FieldError> = emptyList()) = signUp(server, backgroundScope).atCredentials().let {
            server.fail(route, HttpStatusCode.BadRequest, code, "msg $code", fields)
            it.submit()
            it.state.until { s -> !s.submitting }
        }
        assertEquals(mapOf("email" to "msg EMAIL_TAKEN"), after(ErrorCode.EMAIL_TAKEN).fieldErrors)
        val validation = after(ErrorCode.VALIDATION, listOf(FieldError("password", "fraca")))
        // When the server names fields, their messages go to those fields and no general error is
        // shown.
        assertEquals(mapOf("password" to "fraca") to null, validation.fieldErrors to validation.error)
        assertEquals("msg VALIDATION", after(ErrorCode.VALIDATION).error)
        // NOT_TRANS moves the funnel to REJECTED, and UNDERAGE moves it back to the birth date
        // step with the message.
        assertEquals(SignUpStep.REJECTED, after(ErrorCode.NOT_TRANS).step)
        val underage = after(ErrorCode.UNDERAGE)
        assertEquals(SignUpStep.BIRTH_DATE to "msg UNDERAGE", underage.step to underage.error)
        assertEquals(SignUpStep.CREDENTIALS to "msg RATE_LIMITED", after(ErrorCode.RATE_LIMITED).let { it.step to it.error })
        server.networkDown = true
        // With the network down, the registered error is never reached; the fixed connection
        // message is shown instead.
        assertEquals("Não foi possível falar com o servidor. Verifique sua conexão.", after(ErrorCode.INTERNAL).error)
    }

    @Test
    fun loginShowsWrongCredentialsThenSignsIn() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer()
        var signedIn: AuthResponse? = null
        val model = LoginModel(server.api, backgroundScope) { signedIn = it }
        server.fail("POST /api/auth/login", HttpStatusCode.Unauthorized, ErrorCode.INVALID_CREDENTIALS, "Email ou senha incorretos.")
        model.setEmail(" eu@exemplo.com ")
        model.setPassword("errada-errada")
        model.submit()
        assertEquals("Email ou senha incorretos.", model.state.until { it.error != null }.error)
        model.setPassword("certa-certa")
        // Editing a field clears the previous error.
        assertNull(model.state.value.error)
        server.reply("POST /api/auth/login", AuthResponse("tok", account()))
        model.submit()
        model.state.until { !it.submitting }
        // A successful login stores the token on the client as well as passing it to the callback.
        assertEquals("tok" to "tok", signedIn?.token to server.token)
        // last() is used because the failed attempt also sent a body.
        assertEquals("""{"email":"eu@exemplo.com","password":"certa-certa"}""", server.bodiesOf("POST /api/auth/login").last())
    }

    @Test
    fun changePasswordChecksLocallyThenShowsServerErrors() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "old")
        val model = ChangePasswordModel(server.api, backgroundScope)
        model.setNewPassword("curta")
        model.setConfirmation("outra")
        model.submit()
        // Only the new password and its confirmation are flagged here; the current password is
        // not.
        assertEquals(setOf("newPassword", "confirmation"), model.state.value.fieldErrors.keys)
        model.setCurrentPassword("errada-errada")
        model.setNewPassword("nova-senha-1")
        model.setConfirmation("nova-senha-1")
        val route = "PUT /api/me/password"
        server.fail(route, HttpStatusCode.BadRequest, ErrorCode.VALIDATION, "Senha atual incorreta.")
        model.submit()
        // A VALIDATION error without fields is shown as a general error.
        assertEquals("Senha atual incorreta.", model.state.until { !it.submitting }.error)
        server.fail(route, HttpStatusCode.BadRequest, ErrorCode.VALIDATION, "x", listOf(FieldError("newPassword", "fraca")))
        model.submit()
        assertEquals(mapOf("newPassword" to "fraca"), model.state.until { !it.submitting }.fieldErrors)
        server.reply(route, AuthResponse("new", account()))
        model.submit()
        assertTrue(model.state.until { it.done }.currentPassword.isEmpty())
        // The reply's new token replaces "old", and the current password field is cleared once
        // done.
        assertEquals("new", server.token)
    }

    @Test
    fun profileEditorCreatesSavesAndManagesPhotosAndLocation() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "t")
        val model = ProfileEditorModel(server.api, backgroundScope)
        server.fail("GET /api/me/profile", HttpStatusCode.NotFound, ErrorCode.PROFILE_REQUIRED)
        model.loadOnce()
        // A 404 with PROFILE_REQUIRED is treated as a profile not yet created, not as a failure.
        assertTrue(model.state.until { !it.loading }.isNew)
        // Photos cannot be added while the profile is new.
        assertFalse(model.state.value.canAddPhoto)

        model.save()
        // Only genderIdentity is flagged, and interests only after it is set, so the checks report
        // one missing field at a time.
        assertEquals(setOf("genderIdentity"), model.state.value.fieldErrors.keys)
        model.setDisplayName("  Ana  ")
        model.setIdentity(GenderIdentity.TRANS_WOMAN)
        model.save()
        assertEquals(setOf("interestedIn"), model.state.value.fieldErrors.keys)
        model.toggleAllInterests()
        model.toggleInterest(GenderIdentity.AGENDER)
        // toggleAllInterests followed by toggling AGENDER gives every identity except AGENDER. The
        // display name is sent trimmed as "Ana".
        val input = ProfileInput("Ana", null, GenderIdentity.TRANS_WOMAN, "", GenderIdentity.entries.toSet() - GenderIdentity.AGENDER)
        val photos = listOf(PhotoDto("p0", 0), PhotoDto("p1", 1), PhotoDto("p2", 2))
        server.reply("PUT /api/me/profile", MyProfile("me", 24, input, photos, false))
        val saved = CompletableDeferred<Unit>()
        // save's callback completes the deferred, so the assertions run after the save has
        // finished.
        model.save { saved.complete(Unit) }
        saved.await()
        assertEquals("Perfil salvo." to false, model.state.value.let { it.message to it.isNew })
        assertEquals(input, apiJson.decodeFromString<ProfileInput>(server.bodiesOf("PUT /api/me/profile").single()))

        server.replyRaw("DELETE /api/me/photos/p1", "", HttpStatusCode.NoContent)
        model.removePhoto("p1")
        // After p1 is removed, p2 moves from position 2 to 1, so positions stay contiguous.
        assertEquals(listOf(PhotoDto("p0", 0), PhotoDto("p2", 1)), model.state.until { it.photos.size == 2 }.photos)
        server.reply("POST /api/me/photos", PhotoDto("p3", 2))
        model.addPhoto("jpeg".encodeToByteArray())
        assertEquals("p3", model.state.until { !it.uploading }.photos.last().id)
        // The photo bytes are sent as the raw body.
        assertEquals("jpeg", server.bodiesOf("POST /api/me/photos").single())

        server.replyRaw("PUT /api/me/location", "", HttpStatusCode.NoContent)
        model.locating()
        model.shareLocation(Coordinates(-23.55052, -46.633308))
        assertTrue(model.state.until { !it.locating }.hasLocation)
        // The coordinates are cut to two decimals before sending: -23.55052 becomes -23.55 and
        // -46.633308 becomes -46.63.
        assertEquals("""{"latitude":-23.55,"longitude":-46.63}""", server.bodiesOf("PUT /api/me/location").single())
        model.locationUnavailable()
        assertEquals("Não foi possível obter sua localização. Verifique a permissão de localização.", model.state.value.error)
    }
}
