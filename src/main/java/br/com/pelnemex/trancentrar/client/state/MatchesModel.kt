package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.MatchSummary
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The list of matches, polled every [pollEvery] between [start] and [stop]. A match has news when
 * it is new or its last message came from the other person; news stays unseen until [markSeen].
 */
class MatchesModel(
    private val api: TrancentrarApi,
    /** the logged-in user's id */
    private val myUserId: String,
    scope: CoroutineScope,
    private val pollEvery: Duration = 10.seconds,
) : StateModel<MatchesState>(MatchesState(), scope) {
    private var loadJob: Job? = null
    private var polling: Job? = null

    /** The news already shown: a match id for a new match, a message id for a message. */
    private var seen: Set<String> = emptySet()

    /** Loads the list, ignoring calls while another load is running. */
    fun load() {
        if (loadJob?.isActive == true) return
        update { it.copy(loading = true, error = null) }
        loadJob = scope.launch { fetch() }
    }

    /** Begins polling the list. Idempotent. */
    fun start() {
        if (polling?.isActive == true) return
        polling = scope.launch {
            while (isActive) {
                fetch()
                delay(pollEvery)
            }
        }
    }

    fun stop() {
        polling?.cancel()
        polling = null
    }

    /** The list is on screen: everything in it counts as seen. */
    fun markSeen() {
        seen = seen + current.matches.map { it.news() }
        update { it.copy(unseen = unseenIn(it.matches)) }
    }

    private suspend fun fetch() {
        try {
            val matches = api.matches()
            update { it.copy(matches = matches, loading = false, error = null, unseen = unseenIn(matches)) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            update { it.copy(loading = false, error = cause.userMessage()) }
        }
    }

    private fun MatchSummary.news(): String = lastMessage?.id ?: id

    private fun unseenIn(matches: List<MatchSummary>): Int =
        // A last message of one's own is no news, whatever came before it.
        matches.count { it.lastMessage?.senderId != myUserId && it.news() !in seen }
}
