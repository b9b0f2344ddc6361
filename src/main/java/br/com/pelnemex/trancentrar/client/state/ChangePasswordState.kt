package br.com.pelnemex.trancentrar.client.state

/** Change-password form state. */
data class ChangePasswordState(
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmation: String = "",
    val fieldErrors: Map<String, String> = emptyMap(),
    val error: String? = null,
    val submitting: Boolean = false,
    val done: Boolean = false,
)
