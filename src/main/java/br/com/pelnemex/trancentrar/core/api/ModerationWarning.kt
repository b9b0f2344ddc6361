package br.com.pelnemex.trancentrar.core.api

import br.com.pelnemex.trancentrar.core.model.ReportReason
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** A moderation warning issued to the user. [reason] may be null. */
@Serializable
data class ModerationWarning(val reason: ReportReason?, val issuedAt: Instant)
