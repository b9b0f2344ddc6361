package br.com.pelnemex.trancentrar.client.api

/** The request never reached the server. */
class NetworkFailure(cause: Throwable) :
    Exception("Não foi possível falar com o servidor. Verifique sua conexão.", cause)
