/*
 * Renders the message at a list index as a MessageBubble, with its send time formatted in the
 * given timeZone.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import br.com.pelnemex.trancentrar.core.api.ChatMessage
import br.com.pelnemex.trancentrar.core.format.formatTimePtBr
import kotlinx.datetime.TimeZone

internal class ChatMessageItem(
    private val items: List<ChatMessage>,
    private val myUserId: String,
    private val timeZone: TimeZone,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        MessageBubble(
            msg,
            msg.senderId == myUserId,
            msg.sentAt.formatTimePtBr(timeZone),
        )
    }
}
