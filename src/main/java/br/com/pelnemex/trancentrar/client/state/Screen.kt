/*
 * Closed set of screens the client can show; ProfileSetup, Home and Restricted carry the
 * AccountDto, and Offline carries its message text.
 */
package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.core.api.AccountDto

sealed interface Screen {
    data object Loading : Screen
    data object Welcome : Screen
    data object Login : Screen
    data object SignUp : Screen
    data class ProfileSetup(val account: AccountDto) : Screen
    data class Home(val account: AccountDto) : Screen
    data class Restricted(val account: AccountDto) : Screen
    data class Offline(val message: String) : Screen
}
