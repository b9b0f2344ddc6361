/*
 * Serializable photo entry pairing an id with an integer position.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class PhotoDto(val id: String, val position: Int)
