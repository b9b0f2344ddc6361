/*
 * Holds the editable state of the user's own profile and pushes each change to the remote API,
 * with every mutation passing through the inherited update transform. Data comes in from the
 * server through load, which uses withProfile to copy the returned profile into the form fields.
 * The setters edit fields locally, and save sends them back after normalizing and validating them.
 * Photo upload and removal, and approximate location sharing, each launch their own coroutine on
 * the shared scope. Each of these records its outcome in flags, messages or errors on the same
 * state object.
 */
package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.client.api.ApiFailure
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.LocationUpdate
import br.com.pelnemex.trancentrar.core.api.MyProfile
import br.com.pelnemex.trancentrar.core.api.PhotoDto
import br.com.pelnemex.trancentrar.core.api.ProfileInput
import br.com.pelnemex.trancentrar.core.geo.Coordinates
import br.com.pelnemex.trancentrar.core.geo.Geo
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import br.com.pelnemex.trancentrar.core.validation.Validation
import br.com.pelnemex.trancentrar.core.validation.normalized
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Profile-editor state: load, edit, validate, save, manage photos, and
 * approximate location sharing.
 */
class ProfileEditorModel(
    private val api: TrancentrarApi,
    scope: CoroutineScope,
) : StateModel<ProfileEditorState>(ProfileEditorState(), scope) {

    /**
     * Set before load() starts, so a failed first load is not retried by loadOnce; the screen must
     * call load() directly to retry.
     */
    private var loaded = false

    /** Idempotent entry point for the editor screen's initial load. */
    fun loadOnce() {
        if (loaded) return
        loaded = true
        load()
    }

    fun load() {
        // The previous error is cleared before the fetch, so a retry does not keep showing the old
        // failure while it loads.
        update { it.copy(loading = true, error = null) }
        scope.launch {
            try {
                val profile = api.myProfile()
                update { it.withProfile(profile).copy(loading = false) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops instead of reporting a
                // cancelled load as a user-visible error.
                throw error
            } catch (error: ApiFailure) {
                if (error.code == ErrorCode.PROFILE_REQUIRED) {
                    // PROFILE_REQUIRED means no profile exists yet. The state is replaced with a
                    // blank one marked isNew, discarding anything already typed.
                    update { ProfileEditorState(loading = false, isNew = true) }
                } else {
                    update { it.copy(loading = false, error = error.userMessage()) }
                }
            } catch (error: Exception) {
                update { it.copy(loading = false, error = error.userMessage()) }
            }
        }
    }

    fun setDisplayName(value: String) = update {
        // Each setter clears only its own field's validation error, so a stale message disappears
        // as soon as that field is edited.
        it.copy(displayName = value, fieldErrors = it.fieldErrors - "displayName")
    }

    fun setPronouns(value: String) = update {
        it.copy(pronouns = value, fieldErrors = it.fieldErrors - "pronouns")
    }

    fun setIdentity(value: GenderIdentity) = update {
        it.copy(identity = value, fieldErrors = it.fieldErrors - "genderIdentity")
    }

    fun setBio(value: String) = update {
        it.copy(bio = value, fieldErrors = it.fieldErrors - "bio")
    }

    fun toggleInterest(identity: GenderIdentity) = update { state ->
        val next = if (identity in state.interestedIn) {
            // Toggling adds or removes a single identity; the emptiness check happens in
            // Validation at save time.
            state.interestedIn - identity
        } else {
            state.interestedIn + identity
        }
        state.copy(interestedIn = next, fieldErrors = state.fieldErrors - "interestedIn")
    }

    fun toggleAllInterests() = update { state ->
        val next = if (state.interestedInEveryone) emptySet() else GenderIdentity.entries.toSet()
        state.copy(interestedIn = next, fieldErrors = state.fieldErrors - "interestedIn")
    }

    fun setAgeRange(min: Int, max: Int) = update {
        // Neither setter checks min <= max or any limit; bad ranges are caught only when save runs
        // Validation.
        it.copy(minAge = min, maxAge = max, fieldErrors = it.fieldErrors - "ageRange")
    }

    fun setMaxDistance(km: Int) = update {
        it.copy(maxDistanceKm = km, fieldErrors = it.fieldErrors - "maxDistanceKm")
    }

    fun dismissMessages() = update { it.copy(error = null, message = null) }

    fun save(onSaved: () -> Unit = {}) {
        val current = this.current
        // A save already in flight makes further calls no-ops, so repeated taps do not submit
        // twice.
        if (current.saving) return
        val identity = current.identity
        if (identity == null) {
            // A missing identity stops save here with only this error added. Other fields are not
            // validated until an identity is chosen.
            update { it.copy(fieldErrors = it.fieldErrors + ("genderIdentity" to "Escolha como você se identifica.")) }
            return
        }
        val input = ProfileInput(
            displayName = current.displayName,
            pronouns = current.pronouns,
            genderIdentity = identity,
            bio = current.bio,
            interestedIn = current.interestedIn,
            minAge = current.minAge,
            maxAge = current.maxAge,
            maxDistanceKm = current.maxDistanceKm,
        ).normalized()

        // The normalized input is both what gets validated and what gets sent, so the server
        // receives exactly what passed the check.
        val validation = Validation.profile(input)
        if (validation.isNotEmpty()) {
            // The whole error map is replaced, dropping errors for fields that are now valid. If
            // two results name the same field, associate keeps the last one.
            update { state -> state.copy(fieldErrors = validation.associate { it.field to it.message }) }
            return
        }

        update { it.copy(saving = true, error = null, message = null) }
        scope.launch {
            try {
                val profile = api.saveProfile(input)
                update {
                    it.withProfile(profile).copy(saving = false, message = "Perfil salvo.")
                }
                // Runs only after a successful save, and after state already holds the server's
                // returned profile.
                onSaved()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                update { it.copy(saving = false, error = error.userMessage()) }
            }
        }
    }

    fun addPhoto(bytes: ByteArray) {
        // Rejected silently, with no error set, when canAddPhoto is false.
        if (!current.canAddPhoto) return
        update { it.copy(uploading = true, error = null) }
        scope.launch {
            try {
                val photo = api.uploadPhoto(bytes)
                // The server's photo is appended as returned, with whatever position it carries.
                update { it.copy(photos = it.photos + photo, uploading = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                update { it.copy(uploading = false, error = error.userMessage()) }
            }
        }
    }

    /**
     * Deletes the photo on the server, then removes it from local state.
     * On failure only an error is recorded and the photo list is left unchanged.
     */
    fun removePhoto(photoId: String) {
        // No in-flight flag is set and earlier errors stay visible, so overlapping removals can
        // run concurrently.
        scope.launch {
            try {
                api.deletePhoto(photoId)
                update { state ->
                    // reindex so the remaining photos keep contiguous 0..n-1 positions
                    val remaining = state.photos.filterNot { it.id == photoId }
                    // Example: with positions 0, 1 and 2, removing the photo at 1 leaves two
                    // photos renumbered 0 and 1.
                    state.copy(photos = remaining.mapIndexed { index, photo -> photo.copy(position = index) })
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                update { it.copy(error = error.userMessage()) }
            }
        }
    }

    /** Marks location sharing in flight; [shareLocation] completes it (or [locationUnavailable]). */
    fun locating() = update { it.copy(locating = true, error = null) }

    fun shareLocation(coordinates: Coordinates) {
        // Only the approximated coordinates are sent; the exact input never reaches the API call.
        val approximate = Geo.approximate(coordinates)
        // Setting locating here makes this method work whether or not locating() was called first.
        update { it.copy(locating = true, error = null) }
        scope.launch {
            try {
                api.updateLocation(LocationUpdate(approximate.latitude, approximate.longitude))
                update { it.copy(locating = false, hasLocation = true, message = "Localização aproximada atualizada.") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                update { it.copy(locating = false, error = error.userMessage()) }
            }
        }
    }

    fun locationUnavailable() = update {
        it.copy(locating = false, error = "Não foi possível obter sua localização. Verifique a permissão de localização.")
    }

    /**
     * Every editable field is overwritten from the server copy, with null pronouns becoming an
     * empty string. The loading, saving and error flags are left for the caller to set.
     */
    private fun ProfileEditorState.withProfile(profile: MyProfile) = copy(
        isNew = false,
        displayName = profile.profile.displayName,
        pronouns = profile.profile.pronouns.orEmpty(),
        identity = profile.profile.genderIdentity,
        bio = profile.profile.bio,
        interestedIn = profile.profile.interestedIn,
        minAge = profile.profile.minAge,
        maxAge = profile.profile.maxAge,
        maxDistanceKm = profile.profile.maxDistanceKm,
        age = profile.age,
        photos = profile.photos,
        hasLocation = profile.hasLocation,
        fieldErrors = emptyMap(),
    )
}
