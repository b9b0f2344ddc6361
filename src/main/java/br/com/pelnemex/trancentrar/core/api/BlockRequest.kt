/*
 * Serializable request body whose only content is a userId string.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class BlockRequest(
    val userId: String,
)
