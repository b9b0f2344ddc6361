package br.com.pelnemex.trancentrar.core.geo

/** A point on Earth in decimal degrees. */
data class Coordinates(val latitude: Double, val longitude: Double)
