/*
 * Serializable request body recording a swipe on a target user in a given direction.
 */
package br.com.pelnemex.trancentrar.core.api

import br.com.pelnemex.trancentrar.core.model.SwipeDirection
import kotlinx.serialization.Serializable

@Serializable
data class SwipeRequest(
    val targetUserId: String,
    val direction: SwipeDirection
)
