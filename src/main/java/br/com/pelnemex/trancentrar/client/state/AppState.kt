package br.com.pelnemex.trancentrar.client.state

/**
 * Defaults to Loading with no notice, which is what the model holds until start() picks a screen.
 */
data class AppState(
    val screen: Screen = Screen.Loading,
    /** A one-shot banner (session expired, account deleted). */
    val notice: String? = null,
)
