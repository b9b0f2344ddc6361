package br.com.pelnemex.trancentrar.client.api

/** Durable storage for the session token. */
interface TokenStorage {
    /**
     * Nullable both ways, so callers see an absent token and a cleared one the same way.
     */
    fun read(): String?
    fun write(token: String?)
}
