/*
 * Serializable match summary holding the other profile, a creation Instant and an optional last
 * message that defaults to null.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class MatchSummary(
    val id: String,
    val other: ProfileCard,
    val createdAt: Instant,
    val lastMessage: ChatMessage? = null,
)
