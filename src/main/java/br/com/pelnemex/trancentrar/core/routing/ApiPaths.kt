/*
 * Central table of the HTTP paths the client calls: fixed endpoints are constants, and the
 * functions build per-item paths by appending an id to a base path.
 */
package br.com.pelnemex.trancentrar.core.routing

/**
 * Every API path, kept in one place so URLs are always built the same way.
 */
object ApiPaths {
    const val ME = "/api/me"
    const val REGISTER = "/api/auth/register"
    const val LOGIN = "/api/auth/login"
    const val MY_PROFILE = "/api/me/profile"
    const val MY_PASSWORD = "/api/me/password"
    const val MY_LOCATION = "/api/me/location"
    const val MY_PHOTOS = "/api/me/photos"
    const val DISCOVERY = "/api/discovery"
    const val SWIPES = "/api/swipes"
    const val MATCHES = "/api/matches"
    const val BLOCKS = "/api/blocks"
    const val REPORTS = "/api/reports"

    fun match(matchId: String) = "$MATCHES/$matchId"

    fun messages(matchId: String) = "$MATCHES/$matchId/messages"

    fun myPhoto(photoId: String) = "$MY_PHOTOS/$photoId"

    /**
     * Unlike myPhoto, which gives "/api/me/photos/p1" for "p1", this builds from its own
     * "/api/photos" root; in both, the id is inserted exactly as given.
     */
    fun photo(photoId: String) = "/api/photos/$photoId"
}
