package br.com.pelnemex.trancentrar.client.api

import br.com.pelnemex.trancentrar.core.api.ApiError
import br.com.pelnemex.trancentrar.core.model.ErrorCode

// --- Errors ------------------------------------------------------------------

/** A recognised API error: the server answered with a status and an [ApiError]. */
class ApiFailure(val status: Int, val error: ApiError) : Exception(error.message) {
    /**
     * Shorthand for `error.code`, so callers can branch on the code without reaching into the
     * body.
     */
    val code: ErrorCode get() = error.code
}
