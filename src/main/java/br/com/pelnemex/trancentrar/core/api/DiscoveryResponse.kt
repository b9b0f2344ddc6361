/*
 * Serializable discovery reply wrapping the list of candidate profile cards.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryResponse(val candidates: List<ProfileCard>)
