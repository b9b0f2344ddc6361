/*
 * A no-argument callback that sends through the given chat model.
 */
package br.com.pelnemex.trancentrar.app.screens

import br.com.pelnemex.trancentrar.client.state.ChatModel

internal class SendChatMessageAction(private val model: ChatModel) : () -> Unit {
    override fun invoke() {
        model.send()
    }
}
