/*
 * Serializable authentication result that pairs a token string with an AccountDto.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val account: AccountDto,
)
