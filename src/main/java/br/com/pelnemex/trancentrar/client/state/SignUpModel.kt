/*
 * Holds the signup state and moves it between steps: the trans question, the birth date with
 * consent, the credentials, and a rejected page. Every setter replaces the state through update
 * and clears the error it relates to, while confirmBirthDate and submit check the input locally
 * before they advance or call the API. submit runs registration in the given scope and passes the
 * response to onAuthenticated. It also maps API error codes back onto steps and field errors.
 */
package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.client.api.ApiFailure
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.AuthResponse
import br.com.pelnemex.trancentrar.core.api.RegisterRequest
import br.com.pelnemex.trancentrar.core.eligibility.Eligibility
import br.com.pelnemex.trancentrar.core.eligibility.EligibilityResult
import br.com.pelnemex.trancentrar.core.eligibility.IneligibilityReason
import br.com.pelnemex.trancentrar.core.format.parseDatePtBr
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.validation.Validation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock
import java.util.concurrent.CancellationException

/**
 * Drives the signup funnel: identify as trans → confirm the birth date and the terms →
 * credentials → REGISTER → authenticated. A "no" to the trans question lands on the [SignUpStep.REJECTED]
 * page.
 */
class SignUpModel(
    private val api: TrancentrarApi,
    private val clock: Clock,
    private val timeZone: TimeZone,
    scope: CoroutineScope,
    private val onAuthenticated: (AuthResponse) -> Unit,
) : StateModel<SignUpState>(SignUpState(), scope) {

    /** The screen-1 question and rejection copy. */
    val question: String = Eligibility.QUESTION
    /**
     * Copy for the REJECTED page, taken from the NOT_TRANS ineligibility reason.
     */
    val rejection: String = IneligibilityReason.NOT_TRANS.message

    companion object {
        /**
         * Shown by confirmBirthDate only when the date passes eligibility but the terms are
         * unchecked.
         */
        const val TERMS_REQUIRED =
            "Para continuar, aceite os termos de uso e a política de privacidade."
    }

    /**
     * Screen 1 answer. "yes" advances to the birth date; "no" lands on the final REJECTED page.
     */
    fun answer(considersTransPerson: Boolean) {
        update {
            it.copy(
                step = if (considersTransPerson) SignUpStep.BIRTH_DATE else SignUpStep.REJECTED,
                error = null,
            )
        }
    }

    fun setBirthDate(date: LocalDate) = update { it.copy(birthDate = date, error = null) }

    /**
     * The text field calls this with everything the user typed; we keep only the digits, cap it
     * at 8 (DDMMYYYY), store the typed digits, and derive the full date.
     */
    fun setBirthDateDigits(text: String) {
        // Example: "12/03/1990abc" keeps "12031990". Extra digits past the eighth are dropped.
        val digits = text.filter { it.isDigit() }.take(8)
        // birthDate is whatever parseDatePtBr returns for the current digits, and it is recomputed
        // on every keystroke.
        update { it.copy(birthDateDigits = digits, birthDate = parseDatePtBr(digits), error = null) }
    }

    fun setAcceptedTerms(accepted: Boolean) = update { it.copy(acceptedTerms = accepted, error = null) }

    /** Validates the birth date and the consent locally so the user never leaves the screen on
     *  invalid data. */
    fun confirmBirthDate() {
        val state = current
        // Passes true for the trans answer because this screen is reached only after a yes. Today
        // comes from the injected clock in the given zone.
        val elig = Eligibility.evaluate(true, state.birthDate, clock.todayIn(timeZone))
        // An eligibility failure wins over missing consent, so a bad date hides the terms message.
        val error = when {
            elig is EligibilityResult.Ineligible -> elig.reason.message
            !state.acceptedTerms -> TERMS_REQUIRED
            else -> null
        }
        // Any error keeps the user on BIRTH_DATE with the message shown.
        update { it.copy(step = if (error == null) SignUpStep.CREDENTIALS else SignUpStep.BIRTH_DATE, error = error) }
    }

    /**
     * Editing a field removes only that field's error and leaves the other field errors in place.
     */
    fun setEmail(email: String) = update { it.copy(email = email, fieldErrors = it.fieldErrors - "email") }

    fun setPassword(password: String) =
        update { it.copy(password = password, fieldErrors = it.fieldErrors - "password") }

    fun setPasswordConfirmation(confirmation: String) =
        update { it.copy(passwordConfirmation = confirmation, fieldErrors = it.fieldErrors - "passwordConfirmation") }

    /**
     * From CREDENTIALS this returns to BIRTH_DATE. Every other step, REJECTED included, returns to
     * QUESTION.
     */
    fun back() = update {
        val previous = when (it.step) {
            SignUpStep.CREDENTIALS -> SignUpStep.BIRTH_DATE
            else -> SignUpStep.QUESTION
        }
        it.copy(step = previous, error = null)
    }

    fun submit() {
        val state = current
        // Ignores repeat taps while a request is in flight.
        if (state.submitting) return
        // With no parsed date, submit goes back to the date step without an error message.
        val birthDate = state.birthDate ?: run {
            update { it.copy(step = SignUpStep.BIRTH_DATE) }
            return
        }
        // The trimmed email is used both for validation and for the request. The password is not
        // trimmed.
        val email = state.email.trim()
        val fieldErrors = Validation.credentials(email, state.password)
            .associate { it.field to it.message }
            .toMutableMap()
        // A mismatch overwrites any earlier message for passwordConfirmation.
        if (state.password != state.passwordConfirmation) {
            fieldErrors["passwordConfirmation"] = "As senhas não são iguais."
        }
        if (fieldErrors.isNotEmpty()) {
            update { it.copy(fieldErrors = fieldErrors) }
            return
        }
        // submitting is set before the launch, so a second call stops at the guard above.
        update { it.copy(fieldErrors = emptyMap(), error = null, submitting = true) }
        // The request uses the state snapshot taken at the start of submit, not later edits.
        scope.launch {
            try {
                val auth = api.register(
                    RegisterRequest(
                        email = email,
                        password = state.password,
                        considersTransPerson = true,
                        birthDate = birthDate,
                        acceptedTerms = state.acceptedTerms,
                    ),
                )
                // The callback runs before submitting is cleared.
                onAuthenticated(auth)
                update { it.copy(submitting = false) }
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of being shown
                // as an error.
                throw cause
            } catch (failure: ApiFailure) {
                // Caught before Exception so that code-specific handling applies.
                update { afterFailure(it.copy(submitting = false), failure) }
            } catch (failure: Exception) {
                // Any other failure becomes a general message through userMessage.
                update { it.copy(error = failure.userMessage(), submitting = false) }
            }
        }
    }

    private fun afterFailure(state: SignUpState, failure: ApiFailure): SignUpState =
        when (failure.code) {
            ErrorCode.NOT_TRANS -> state.copy(step = SignUpStep.REJECTED)
            // Send the user back to re-check the date and show the server's message.
            ErrorCode.UNDERAGE, ErrorCode.TERMS_NOT_ACCEPTED ->
                state.copy(step = SignUpStep.BIRTH_DATE, error = failure.message)
            // The server's message is attached to the email field.
            ErrorCode.EMAIL_TAKEN ->
                state.copy(fieldErrors = mapOf("email" to failure.message!!))
            // Server field errors replace the local ones. The general message is shown only when
            // the server sends no field errors, so it does not appear twice.
            ErrorCode.VALIDATION ->
                state.copy(
                    fieldErrors = failure.error.fieldErrors.associate { it.field to it.message },
                    error = if (failure.error.fieldErrors.isEmpty()) failure.message else null,
                )
            else -> state.copy(error = failure.message)
        }
}
