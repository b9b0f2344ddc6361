package br.com.pelnemex.trancentrar.client.api

/** A message a student can act on; known failures carry their own, anything else gets a generic one. */
fun Throwable.userMessage(): String = when (this) {
    is ApiFailure, is NetworkFailure -> message!!
    else -> "Algo deu errado. Tente novamente em instantes."
}
