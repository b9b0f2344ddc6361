/*
 * Checks the shape of user input and reports problems as FieldError values that carry a field key
 * and a Portuguese message. Single-field checks return one error or null. credentials and profile
 * gather their checks into a list, so an empty list means the input passed. Length limits come
 * from Limits.
 */
package br.com.pelnemex.trancentrar.core.validation

import br.com.pelnemex.trancentrar.core.api.ProfileInput
import br.com.pelnemex.trancentrar.core.api.ReportRequest
import br.com.pelnemex.trancentrar.core.geo.Geo

/**
 * Shape-level validation of user input.
 */
object Validation {
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun email(email: String): FieldError? =
        when {
            // The blank test runs first, so blank input gets the "enter your email" message, while
            // an over-long or malformed email gets the shared "invalid" message.
            email.isBlank() -> FieldError("email", "Informe seu email.")
            email.length > Limits.EMAIL_MAX || !emailPattern.matches(email) ->
                FieldError("email", "Email inválido.")
            else -> null
        }

    /**
     * The password is not trimmed, so spaces count, and length is counted in UTF-16 chars.
     */
    fun password(password: String): FieldError? =
        when {
            password.length < Limits.PASSWORD_MIN ->
                FieldError("password", "A senha precisa ter pelo menos ${Limits.PASSWORD_MIN} caracteres.")
            password.length > Limits.PASSWORD_MAX ->
                FieldError("password", "A senha pode ter no máximo ${Limits.PASSWORD_MAX} caracteres.")
            else -> null
        }

    /**
     * listOfNotNull drops the passing checks, leaving zero, one or two errors, with the email
     * error first.
     */
    fun credentials(
        email: String,
        password: String,
    ): List<FieldError> = listOfNotNull(email(email), password(password))

    /** Every rule a profile must satisfy. */
    fun profile(input: ProfileInput): List<FieldError> {
        val errors = mutableListOf<FieldError>()
        // Trimming makes a whitespace-only name count as empty, and outer spaces do not count
        // toward the maximum.
        val name = input.displayName.trim()
        if (name.isEmpty()) errors += FieldError("displayName", "Informe como quer ser chamade.")
        if (name.length > Limits.DISPLAY_NAME_MAX) {
            errors += FieldError("displayName", "O nome pode ter no máximo ${Limits.DISPLAY_NAME_MAX} caracteres.")
        }
        // Null pronouns count as length 0, so they always pass.
        if ((input.pronouns?.trim()?.length ?: 0) > Limits.PRONOUNS_MAX) {
            errors += FieldError("pronouns", "Os pronomes podem ter no máximo ${Limits.PRONOUNS_MAX} caracteres.")
        }
        if (input.bio.trim().length > Limits.BIO_MAX) {
            errors += FieldError("bio", "A bio pode ter no máximo ${Limits.BIO_MAX} caracteres.")
        }
        if (input.interestedIn.isEmpty()) {
            errors += FieldError("interestedIn", "Escolha pelo menos uma identidade que você quer conhecer.")
        }
        // Both ages must first fall in 18..99, and only then is their order compared, so at most
        // one ageRange error appears: minAge 17 gives the range message, while 30 with 25 gives
        // the order message.
        if (input.minAge !in Limits.MINIMUM_AGE..Limits.MAXIMUM_AGE ||
            input.maxAge !in Limits.MINIMUM_AGE..Limits.MAXIMUM_AGE
        ) {
            errors += FieldError("ageRange", "A faixa de idade deve ficar entre ${Limits.MINIMUM_AGE} e ${Limits.MAXIMUM_AGE} anos.")
        } else if (input.minAge > input.maxAge) {
            errors += FieldError("ageRange", "A idade mínima não pode ser maior que a máxima.")
        }
        // The range is inclusive, so 1 and 200 pass while 0 and 201 fail.
        if (input.maxDistanceKm !in Limits.MIN_DISTANCE_KM..Limits.MAX_DISTANCE_KM) {
            errors += FieldError(
                "maxDistanceKm",
                "A distância deve ficar entre ${Limits.MIN_DISTANCE_KM} e ${Limits.MAX_DISTANCE_KM} km.",
            )
        }
        return errors
    }

    fun location(
        latitude: Double,
        longitude: Double,
    ): FieldError? =
        if (Geo.isValid(latitude, longitude)) {
            null
        } else {
            FieldError("location", "Localização inválida.")
        }

    fun message(body: String): FieldError? =
        when {
            // Both tests use the trimmed body, so 1000 characters with spaces around them still
            // pass.
            body.trim().isEmpty() -> FieldError("body", "A mensagem está vazia.")
            body.trim().length > Limits.MESSAGE_MAX ->
                FieldError("body", "A mensagem pode ter no máximo ${Limits.MESSAGE_MAX} caracteres.")
            else -> null
        }

    /**
     * Only the length of details is checked, so empty details are accepted.
     */
    fun report(request: ReportRequest): FieldError? =
        if (request.details.trim().length > Limits.REPORT_DETAILS_MAX) {
            FieldError("details", "Os detalhes podem ter no máximo ${Limits.REPORT_DETAILS_MAX} caracteres.")
        } else {
            null
        }
}

/** The profile with its text fields trimmed; blank pronouns become null. */
fun ProfileInput.normalized(): ProfileInput =
    copy(
        displayName = displayName.trim(),
        pronouns = pronouns?.trim()?.takeIf { it.isNotEmpty() },
        bio = bio.trim(),
    )
