/*
 * Holds sign-up fields for kotlinx serialization; birthDate is a LocalDate, and
 * considersTransPerson is nullable, so null is allowed.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val considersTransPerson: Boolean?,
    val birthDate: LocalDate,
    val acceptedTerms: Boolean,
)
