/*
 * Keeps one session token in a Settings store under a fixed key.
 */
package br.com.pelnemex.trancentrar.app.platform

import br.com.pelnemex.trancentrar.client.api.TokenStorage
import com.russhwolf.settings.Settings

class SettingsTokenStorage(private val settings: Settings) : TokenStorage {
    override fun read(): String? = settings.getStringOrNull(KEY)
    override fun write(token: String?) {
        // Writing null removes the key, so a later read returns null again.
        if (token == null) settings.remove(KEY) else settings.putString(KEY, token)
    }

    private companion object {
        const val KEY = "session_token"
    }
}
