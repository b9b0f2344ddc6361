/*
 * The three standings an account can take, serializable with kotlinx.serialization.
 */
package br.com.pelnemex.trancentrar.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class AccountStatus {
    ACTIVE,
    SUSPENDED,
    BANNED,
}
