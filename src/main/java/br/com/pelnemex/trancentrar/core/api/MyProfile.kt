/*
 * Serializable record joining a user id and age with profile input, photos and a location flag.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class MyProfile(
    val userId: String,
    val age: Int,
    val profile: ProfileInput,
    val photos: List<PhotoDto>,
    val hasLocation: Boolean,
)
