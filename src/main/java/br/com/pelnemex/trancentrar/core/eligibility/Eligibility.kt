/*
 * Decides whether someone may use the app from their answer to QUESTION and their birth date. The
 * checks run in a fixed order, and the first rule that fails becomes the reason.
 */
package br.com.pelnemex.trancentrar.core.eligibility

import br.com.pelnemex.trancentrar.core.validation.Limits
import kotlinx.datetime.LocalDate
import kotlinx.datetime.yearsUntil

object Eligibility {

    const val QUESTION = "Você se considera uma pessoa trans?"

    fun evaluate(considersTransPerson: Boolean?, birthDate: LocalDate?, today: LocalDate): EligibilityResult = when {
        considersTransPerson == null -> EligibilityResult.Ineligible(IneligibilityReason.UNANSWERED)
        !considersTransPerson -> EligibilityResult.Ineligible(IneligibilityReason.NOT_TRANS)
        // A future birth date counts as missing, so ageOn never gets a negative span.
        birthDate == null || birthDate > today -> EligibilityResult.Ineligible(IneligibilityReason.MISSING_BIRTH_DATE)
        ageOn(birthDate, today) < Limits.MINIMUM_AGE -> EligibilityResult.Ineligible(IneligibilityReason.UNDERAGE)
        else -> EligibilityResult.Eligible
    }

    /**
     * Counts only completed years, so the day before an 18th birthday still yields 17.
     */
    fun ageOn(birthDate: LocalDate, today: LocalDate): Int = birthDate.yearsUntil(today)
}
