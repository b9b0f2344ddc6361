/*
 * Serializable request body carrying only the text of a message to send.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val body: String
)
