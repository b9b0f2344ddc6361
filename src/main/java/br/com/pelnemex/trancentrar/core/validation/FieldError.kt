package br.com.pelnemex.trancentrar.core.validation

import kotlinx.serialization.Serializable

/**
 * One invalid field and the message to show for it.
 */
@Serializable
data class FieldError(
    val field: String,
    val message: String,
)
