/*
 * Matching inputs for one person: their identity and age, accepted identities, an inclusive age
 * range, a distance limit in km and an optional location.
 */
package br.com.pelnemex.trancentrar.core.matching

import br.com.pelnemex.trancentrar.core.geo.Coordinates
import br.com.pelnemex.trancentrar.core.model.GenderIdentity

data class Seeker(
    val identity: GenderIdentity,
    val age: Int,
    val interestedIn: Set<GenderIdentity>,
    val minAge: Int,
    val maxAge: Int,
    val maxDistanceKm: Int,
    val location: Coordinates?,
)
