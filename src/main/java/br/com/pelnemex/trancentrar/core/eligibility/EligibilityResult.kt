/*
 * Holds the outcome of Eligibility.evaluate: either Eligible, or Ineligible with the first failed
 * reason.
 */
package br.com.pelnemex.trancentrar.core.eligibility

sealed interface EligibilityResult {
    data object Eligible : EligibilityResult
    data class Ineligible(val reason: IneligibilityReason) : EligibilityResult
}
