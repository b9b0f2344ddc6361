/*
 * Decides whether two seekers match: each must accept the other's identity and age, and the
 * distance must be within the viewer's limit.
 */
package br.com.pelnemex.trancentrar.core.matching

import br.com.pelnemex.trancentrar.core.geo.Geo

object Compatibility {

    fun isCompatible(viewer: Seeker, candidate: Seeker): Boolean =
        wants(viewer, candidate) && wants(candidate, viewer) && withinReach(viewer, candidate)

    fun distanceKm(viewer: Seeker, candidate: Seeker): Double? {
        val from = viewer.location ?: return null
        val to = candidate.location ?: return null
        return Geo.distanceKm(from, to)
    }

    private fun wants(who: Seeker, other: Seeker): Boolean =
        other.identity in who.interestedIn && other.age in who.minAge..who.maxAge

    private fun withinReach(viewer: Seeker, candidate: Seeker): Boolean {
        // If either location is missing, the distance check passes rather than rejects.
        val distance = distanceKm(viewer, candidate) ?: return true
        // The comparison uses the rounded distance, so 10.4 km passes a 10 km limit.
        return Geo.displayDistanceKm(distance) <= viewer.maxDistanceKm
    }
}
