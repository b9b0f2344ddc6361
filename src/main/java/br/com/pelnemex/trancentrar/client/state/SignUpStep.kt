/*
 * Lists the stages of the sign-up flow; SignUpState starts at QUESTION.
 */
package br.com.pelnemex.trancentrar.client.state

enum class SignUpStep { QUESTION, REJECTED, BIRTH_DATE, CREDENTIALS }
