/*
 * Serializable swipe reply whose match defaults to null when the payload omits it.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class SwipeResponse(val match: MatchSummary? = null)
