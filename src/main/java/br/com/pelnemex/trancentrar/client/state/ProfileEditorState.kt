/*
 * Immutable snapshot of the profile editor: form fields, photos, busy flags and error texts, with
 * defaults taken from Limits; a data class, so it can be changed with copy, and two getters derive
 * photo and preference facts from the fields.
 */
package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.core.api.PhotoDto
import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import br.com.pelnemex.trancentrar.core.validation.Limits

data class ProfileEditorState(
    val loading: Boolean = true,
    val isNew: Boolean = false,
    val displayName: String = "",
    val pronouns: String = "",
    val identity: GenderIdentity? = null,
    val bio: String = "",
    val interestedIn: Set<GenderIdentity> = emptySet(),
    val minAge: Int = Limits.MINIMUM_AGE,
    val maxAge: Int = Limits.MAXIMUM_AGE,
    val maxDistanceKm: Int = Limits.DEFAULT_DISTANCE_KM,
    val age: Int? = null,
    val photos: List<PhotoDto> = emptyList(),
    val hasLocation: Boolean = false,
    val saving: Boolean = false,
    val uploading: Boolean = false,
    val locating: Boolean = false,
    val fieldErrors: Map<String, String> = emptyMap(),
    val error: String? = null,
    val message: String? = null,
) {
    /**
     * Adding a photo is blocked until the profile exists, while an upload runs, and once the list
     * holds Limits.MAX_PHOTOS entries or more.
     */
    val canAddPhoto: Boolean get() = !isNew && !uploading && photos.size < Limits.MAX_PHOTOS

    /** "Everyone" = every identity is checked; not stored separately. */
    val interestedInEveryone: Boolean get() = interestedIn.containsAll(GenderIdentity.entries)
}
