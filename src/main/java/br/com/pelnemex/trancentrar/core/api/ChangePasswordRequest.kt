/*
 * Serializable request body pairing the current password with the new one.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
