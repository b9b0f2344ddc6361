/*
 * Serializable wrapper around a single id string, its only field.
 */
package br.com.pelnemex.trancentrar.core.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportReceipt(val id: String)
