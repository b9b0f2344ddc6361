@file:JvmName("ValidationKt")

package br.com.pelnemex.trancentrar.core.validation

import br.com.pelnemex.trancentrar.core.api.ProfileInput

/** The profile with its text fields trimmed; blank pronouns become null. */
fun ProfileInput.normalized(): ProfileInput =
    copy(
        displayName = displayName.trim(),
        pronouns = pronouns?.trim()?.takeIf { it.isNotEmpty() },
        bio = bio.trim(),
    )
