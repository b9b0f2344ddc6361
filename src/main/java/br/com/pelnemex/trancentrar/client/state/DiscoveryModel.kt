package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.api.userMessage
import br.com.pelnemex.trancentrar.core.api.ProfileCard
import br.com.pelnemex.trancentrar.core.api.ReportRequest
import br.com.pelnemex.trancentrar.core.api.SwipeRequest
import br.com.pelnemex.trancentrar.core.model.ReportReason
import br.com.pelnemex.trancentrar.core.model.SwipeDirection

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Controla a deck de descoberta: carrega a fila de candidatos do backend,
 * envia likes/passes ao servidor (que pode responder com um match) e tira
 * denunciados da deck local.
 */
class DiscoveryModel(
    private val api: TrancentrarApi,
    scope: CoroutineScope,
) : StateModel<DiscoveryState>(DiscoveryState(), scope) {

    private var loadJob: Job? = null

    /** Ids já conhecidos, para que recarregar não remonte cards que continuam na fila. */
    private val seen = mutableSetOf<String>()

    /** Busca uma nova página de candidatos, ignorando chamadas enquanto outra carga está ativa. */
    fun load() {
        if (loadJob?.isActive == true) return
        update { it.copy(loading = true, error = null) }
        loadJob = scope.launch {
            try {
                val response = api.discovery(PAGE_SIZE)
                // seen.add returns false for an id already known, so duplicates within a page and
                // ids from earlier pages are dropped; seen is never cleared, so swiped or reported
                // users never return.
                val fresh = response.candidates.filter { seen.add(it.userId) }
                // Appends to the deck as it is now, so cards removed while the request ran stay
                // removed.
                update { it.copy(loading = false, cards = it.cards + fresh) }
            } catch (exception: CancellationException) {
                // Rethrown so cancelling the scope is not shown as an error; kotlinx's
                // CancellationException is this same class.
                throw exception
            } catch (exception: Exception) {
                update { it.copy(loading = false, error = exception.userMessage()) }
            }
        }
    }

    fun like() = swipe(SwipeDirection.LIKE)

    fun pass() = swipe(SwipeDirection.PASS)

    fun dismissMatch() = update { it.copy(newMatch = null) }

    fun dismissMessage() = update { it.copy(error = null, message = null) }

    fun report(card: ProfileCard, reason: ReportReason, details: String) {
        // The card leaves the deck even if the report fails.
        removeCard(card.userId)
        scope.launch {
            try {
                api.report(ReportRequest(card.userId, reason, details))
                update { it.copy(message = "Denúncia enviada. Obrigade por ajudar a manter o Trancentrar seguro.") }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                update { it.copy(error = exception.userMessage()) }
            }
        }
    }

    /**
     * Mostra o gesto imediatamente tirando o card do topo da deck e depois
     * confirma com o servidor; um erro não devolve o card à deck.
     */
    private fun swipe(direction: SwipeDirection) {
        val card = current.top ?: return
        removeCard(card.userId)
        scope.launch {
            try {
                val response = api.swipe(SwipeRequest(card.userId, direction))
                val match = response.match
                if (match != null) update { it.copy(newMatch = match) }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                update { it.copy(error = exception.userMessage()) }
            }
        }
    }

    /** Descarta o card enviado e pré-carrega novos antes que a deck esvazie. */
    private fun removeCard(userId: String) {
        update { state -> state.copy(cards = state.cards.filterNot { it.userId == userId }) }
        // Reads the state after the removal: with REFILL_BELOW 3, dropping to 2 cards asks for
        // another page of 20, and the guard in load ignores repeat calls.
        if (current.cards.size < REFILL_BELOW) load()
    }

    companion object {
        const val PAGE_SIZE = 20
        const val REFILL_BELOW = 3
    }
}
