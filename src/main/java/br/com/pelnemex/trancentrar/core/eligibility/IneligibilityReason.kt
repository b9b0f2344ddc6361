/*
 * Pairs each ineligibility case with its Portuguese user message and the ErrorCode reported for
 * it. UNANSWERED and MISSING_BIRTH_DATE share VALIDATION, so only the enum value tells them apart.
 */
package br.com.pelnemex.trancentrar.core.eligibility

import br.com.pelnemex.trancentrar.core.model.ErrorCode

enum class IneligibilityReason(val message: String, val errorCode: ErrorCode) {
    /**
     * The message repeats the text of Eligibility.QUESTION word for word, so a change to one needs
     * the same change in the other.
     */
    UNANSWERED(
        "Responda à pergunta \"Você se considera uma pessoa trans?\" para continuar.",
        ErrorCode.VALIDATION,
    ),
    NOT_TRANS(
        "O Trancentrar é um espaço exclusivo para pessoas trans. Obrigade pelo interesse e pelo respeito a este espaço.",
        ErrorCode.NOT_TRANS,
    ),
    MISSING_BIRTH_DATE(
        "Informe uma data de nascimento válida.",
        ErrorCode.VALIDATION,
    ),
    UNDERAGE(
        "É preciso ter 18 anos ou mais para usar o Trancentrar.",
        ErrorCode.UNDERAGE,
    ),
}
