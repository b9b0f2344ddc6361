/*
 * Serializable account roles for ordinary users, moderators and admins.
 */
package br.com.pelnemex.trancentrar.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    USER,
    MODERATOR,
    ADMIN,
}
