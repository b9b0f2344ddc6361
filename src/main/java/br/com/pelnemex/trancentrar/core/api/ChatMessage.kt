/*
 * Serializable chat message from a sender within a match, stamped with its send time.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val matchId: String,
    val senderId: String,
    val body: String,
    val sentAt: Instant,
)
