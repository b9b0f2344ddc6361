/*
 * Serializable error body with an ErrorCode, a message and field validation errors that default to
 * an empty list.
 */
package br.com.pelnemex.trancentrar.core.api

import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.validation.FieldError
import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: ErrorCode,
    val message: String,
    val fieldErrors: List<FieldError> = emptyList(),
)
