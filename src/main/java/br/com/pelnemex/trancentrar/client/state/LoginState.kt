package br.com.pelnemex.trancentrar.client.state

/** Sign-in form state. */
data class LoginState(
    val email: String = "",
    val password: String = "",
    val error: String? = null,
    val submitting: Boolean = false,
)
