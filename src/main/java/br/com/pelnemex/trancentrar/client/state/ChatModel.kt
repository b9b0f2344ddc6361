package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.client.api.ApiFailure
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.ChatMessage
import br.com.pelnemex.trancentrar.core.api.MatchSummary
import br.com.pelnemex.trancentrar.core.api.ReportRequest
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.model.ReportReason
import br.com.pelnemex.trancentrar.core.validation.Validation
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * State holder for one open chat.
 *
 * New messages are picked up by polling `messages` with the cursor every [pollEvery]
 * until [stop] is called or the conversation closes. The cursor is the newest timestamp
 * seen, and duplicates from the overlapping window are dropped by id.
 */
class ChatModel(
    private val api: TrancentrarApi,
    match: MatchSummary,
    /** the logged-in user's id */
    val myUserId: String,
    scope: CoroutineScope,
    private val pollEvery: Duration = 3.seconds,
) : StateModel<ChatState>(ChatState(match = match), scope) {
    private val matchId: String = match.id
    private var cursor: Instant? = null
    private var polling: Job? = null

    /** Begins loading and polling for new messages. Idempotent. */
    fun start() {
        if (polling?.isActive == true) return
        polling =
            scope.launch {
                fetch()
                // Runs even if the first fetch failed, since fetch reports errors in state instead
                // of throwing.
                update { it.copy(loading = false) } // the first fetch has completed
                // The loop also ends when a NOT_FOUND reply has marked the conversation closed.
                while (isActive && !current.isClosed) {
                    delay(pollEvery)
                    fetch()
                }
            }
    }

    fun stop() {
        polling?.cancel()
        // Cleared so that a later start() launches a new loop.
        polling = null
    }

    fun setDraft(text: String) = update { it.copy(draft = text, error = null) }

    /**
     * Sends the draft. Nothing appears locally until the server returns the message.
     */
    fun send() {
        val snapshot = current
        // Blocks a second send while one is in flight, and any send after the conversation is
        // closed.
        if (snapshot.sending || snapshot.isClosed) return
        Validation.message(snapshot.draft)?.let { error ->
            update { it.copy(error = error.message) }
            return
        }
        // Captured before launching so that the reply can be compared with what was actually sent.
        val draft = snapshot.draft
        update { it.copy(sending = true, error = null) }
        scope.launch {
            try {
                val message = api.send(matchId, draft.trim())
                update { state ->
                    state.copy(
                        messages = merge(state.messages, listOf(message)),
                        // keep anything the person typed while it was in flight
                        draft = if (state.draft == draft) "" else state.draft,
                        sending = false,
                    )
                }
            } catch (cause: CancellationException) {
                // Rethrown so that stop() really ends the coroutine; the generic catch below would
                // otherwise swallow the cancellation.
                throw cause
            } catch (cause: Exception) {
                update { it.copy(sending = false).afterFailure(cause) }
            }
        }
    }

    /** Ends the match and closes the conversation. */
    fun unmatch() = close("Vocês não são mais um match.") { api.unmatch(matchId) }

    fun block() = close("Você bloqueou esta pessoa.") { api.block(state.value.match.other.userId) }

    fun report(
        reason: ReportReason,
        details: String,
    ) = close("Denúncia enviada. Esta pessoa foi bloqueada.") {
        api.report(ReportRequest(state.value.match.other.userId, reason, details))
    }

    /** Runs [action]; on success stops polling and closes the conversation with [reason]. */
    private fun close(
        reason: String,
        action: suspend () -> Unit,
    ) {
        scope.launch {
            try {
                action()
                stop()
                update { it.copy(closedReason = reason) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                update { it.copy(error = cause.userMessage()) }
            }
        }
    }

    /**
     * Loads whatever is newer than the cursor and merges it in. Each request reaches
     * `LOOKBACK` before the cursor; the overlap re-delivers a few messages, which
     * [merge] drops by id.
     */
    private suspend fun fetch() {
        try {
            // The first fetch passes null because no cursor exists yet. Later ones ask from cursor
            // minus 10 seconds, so a message stamped just before the cursor is not missed.
            val fresh = api.messages(matchId, cursor?.minus(LOOKBACK))
            fresh.maxOfOrNull(ChatMessage::sentAt)?.let { newest ->
                // The cursor never moves backwards.
                cursor = maxOf(cursor ?: newest, newest)
            }
            if (fresh.isNotEmpty()) {
                update { it.copy(messages = merge(it.messages, fresh)) }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            update { it.afterFailure(cause) }
        }
    }

    private fun ChatState.afterFailure(cause: Exception): ChatState =
        // NOT_FOUND means the conversation no longer exists, so it is marked closed.
        if (cause is ApiFailure && cause.code == ErrorCode.NOT_FOUND) {
            // An earlier reason, such as one set by unmatch or block, is kept rather than
            // replaced.
            copy(closedReason = closedReason ?: ENDED)
        } else {
            copy(error = cause.userMessage())
        }

    /** Adds the incoming messages whose ids are not known yet, ordered by time sent. */
    private fun merge(
        existing: List<ChatMessage>,
        incoming: List<ChatMessage>,
    ): List<ChatMessage> {
        val known = existing.map { it.id }.toSet()
        // Example: existing a, b and incoming b, c give a, b, c. The sort is stable, so messages
        // with equal times keep their arrival order.
        return (existing + incoming.filter { it.id !in known }).sortedBy { it.sentAt }
    }

    companion object {
        const val ENDED = "Esta conversa foi encerrada."

        val LOOKBACK: Duration = 10.seconds
    }
}
