/*
 * Failure categories as serializable codes; kotlinx.serialization writes each constant by its
 * name, so renaming a constant changes its serialized form.
 */
package br.com.pelnemex.trancentrar.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ErrorCode {
    VALIDATION,
    NOT_TRANS,
    UNDERAGE,
    TERMS_NOT_ACCEPTED,
    EMAIL_TAKEN,
    INVALID_CREDENTIALS,
    ACCOUNT_SUSPENDED,
    ACCOUNT_BANNED,
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    CONFLICT,
    PROFILE_REQUIRED,
    PAYLOAD_TOO_LARGE,
    UNSUPPORTED_MEDIA,
    RATE_LIMITED,
    INTERNAL,
}
