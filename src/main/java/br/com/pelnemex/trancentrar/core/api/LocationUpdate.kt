/*
 * Serializable payload holding a latitude and longitude pair as Double values.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class LocationUpdate(val latitude: Double, val longitude: Double)
