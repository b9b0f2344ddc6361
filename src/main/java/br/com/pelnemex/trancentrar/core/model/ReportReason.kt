/*
 * Reasons a report can cite, each with a Portuguese display label; serialization uses the constant
 * name, not the label.
 */
package br.com.pelnemex.trancentrar.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReportReason(val label: String) {
    NOT_TRANS("Não é uma pessoa trans / infiltração"),
    FAKE_PROFILE("Perfil falso"),
    HARASSMENT("Assédio"),
    TRANSPHOBIA("Transfobia ou discurso de ódio"),
    INAPPROPRIATE_CONTENT("Conteúdo impróprio"),
    SPAM_OR_SCAM("Spam ou golpe"),
    UNDERAGE("Menor de idade"),
    OTHER("Outro motivo"),
}
