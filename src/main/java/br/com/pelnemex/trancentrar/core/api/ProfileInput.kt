/*
 * Holds the profile fields a caller submits as one serializable value, with optional settings
 * defaulting to values from Limits.
 */
package br.com.pelnemex.trancentrar.core.api

import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import br.com.pelnemex.trancentrar.core.validation.Limits
import kotlinx.serialization.Serializable

/**
 * When decoding, only displayName, genderIdentity and interestedIn must be present; any other
 * missing property takes its declared default.
 */
@Serializable
data class ProfileInput(
    val displayName: String,
    val pronouns: String? = null,
    val genderIdentity: GenderIdentity,
    val bio: String = "",
    val interestedIn: Set<GenderIdentity>,
    val minAge: Int = Limits.MINIMUM_AGE,
    val maxAge: Int = Limits.MAXIMUM_AGE,
    val maxDistanceKm: Int = Limits.DEFAULT_DISTANCE_KM
)
