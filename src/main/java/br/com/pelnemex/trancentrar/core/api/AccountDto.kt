/*
 * Serializable account record carrying role, status, profile presence, an optional suspension end
 * and moderation warnings.
 */
package br.com.pelnemex.trancentrar.core.api

import br.com.pelnemex.trancentrar.core.model.AccountStatus
import br.com.pelnemex.trancentrar.core.model.Role
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Because of their defaults, input without suspendedUntil or warnings decodes to null and an empty
 * list.
 */
@Serializable
data class AccountDto(
    val id: String,
    val email: String,
    val role: Role,
    val status: AccountStatus,
    val hasProfile: Boolean,
    val suspendedUntil: Instant? = null,
    val warnings: List<ModerationWarning> = emptyList(),
)
