package br.com.pelnemex.trancentrar.client.state

import kotlinx.datetime.LocalDate

/**
 * Estado do fluxo de auto-cadastro do candidato.
 *
 * Guarda o que o candidato informa para se inscrever: maioridade, data de
 * nascimento, aceite dos termos e as credenciais.
 */
data class SignUpState(
  val step: SignUpStep = SignUpStep.QUESTION,
  val birthDateDigits: String = "",
  val birthDate: LocalDate? = null,
  val acceptedTerms: Boolean = false,
  val email: String = "",
  val password: String = "",
  val passwordConfirmation: String = "",
  val fieldErrors: Map<String, String> = emptyMap(),
  val error: String? = null,
  val submitting: Boolean = false,
)
