package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.core.api.ChatMessage
import br.com.pelnemex.trancentrar.core.api.MatchSummary

/** A match-scoped chat thread; closed once a closing reason is set. */
data class ChatState(
    val match: MatchSummary,
    val messages: List<ChatMessage> = emptyList(),
    val draft: String = "",
    val loading: Boolean = true,
    val sending: Boolean = false,
    val error: String? = null,
    val closedReason: String? = null,
) {
    /**
     * Closure depends only on closedReason being non-null; loading, sending and error do not
     * affect it.
     */
    val isClosed: Boolean get() = closedReason != null
}
