/*
 * Serializable request body for reporting another user by id with a reason; details may be omitted
 * and then defaults to empty.
 */
package br.com.pelnemex.trancentrar.core.api

import br.com.pelnemex.trancentrar.core.model.ReportReason
import kotlinx.serialization.Serializable

@Serializable
data class ReportRequest(
    val reportedUserId: String,
    val reason: ReportReason,
    val details: String = ""
)
