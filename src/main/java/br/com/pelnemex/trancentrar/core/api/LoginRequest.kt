/*
 * Serializable payload that pairs an email with a password, both plain String fields.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
