/*
 * Serializable profile summary holding identity, age, bio and PhotoDto photos; pronouns and
 * distanceKm are nullable, so either may be absent.
 */
package br.com.pelnemex.trancentrar.core.api

import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import kotlinx.serialization.Serializable

@Serializable
data class ProfileCard(
    val userId: String,
    val displayName: String,
    val age: Int,
    val pronouns: String?,
    val genderIdentity: GenderIdentity,
    val bio: String,
    val distanceKm: Int?,
    val photos: List<PhotoDto>,
)
