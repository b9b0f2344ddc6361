/*
 * Stateless geographic helpers: coarsening coordinates to two decimal places, haversine
 * great-circle distance on a spherical Earth, rounding a distance to whole kilometres, and
 * range-checking latitude and longitude.
 */
package br.com.pelnemex.trancentrar.core.geo

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {

    private const val EARTH_RADIUS_KM = 6371.0088
    private const val SCALE = 100.0

    /**
     * Each axis is rounded separately to two decimals, e.g. 12.3456 becomes 12.35.
     */
    fun approximate(coordinates: Coordinates): Coordinates =
        Coordinates(round(coordinates.latitude), round(coordinates.longitude))

    fun distanceKm(from: Coordinates, to: Coordinates): Double {
        val latA = toRadians(from.latitude)
        val latB = toRadians(to.latitude)
        val deltaLat = latB - latA
        val deltaLon = toRadians(to.longitude - from.longitude)

        val haversine = sin(deltaLat / 2).pow(2) +
                cos(latA) * cos(latB) * sin(deltaLon / 2).pow(2)
        // The clamp keeps floating-point drift from pushing the value outside asin's domain, which
        // would yield NaN.
        val central = 2 * asin(sqrt(haversine.coerceIn(0.0, 1.0)))
        return EARTH_RADIUS_KM * central
    }

    /**
     * The result is never below 1, so 0.3 km shows as 1 and 2.6 km as 3.
     */
    fun displayDistanceKm(distanceKm: Double): Int = max(1, distanceKm.roundToInt())

    fun isValid(latitude: Double, longitude: Double): Boolean =
        latitude in -90.0..90.0 && longitude in -180.0..180.0

    private fun round(value: Double): Double = (value * SCALE).roundToInt() / SCALE

    private fun toRadians(degrees: Double): Double = degrees * PI / 180.0
}
