package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.core.api.MatchSummary
import br.com.pelnemex.trancentrar.core.api.ProfileCard

/** UI da aba de descoberta: a fila de candidatos e qualquer match recem-surgido. */
data class DiscoveryState(
    val loading: Boolean = false,
    val cards: List<ProfileCard> = emptyList(),
    val error: String? = null,
    val newMatch: MatchSummary? = null,
    val message: String? = null,
) {
    /**
     * The first card is the one a swipe acts on.
     */
    val top: ProfileCard? get() = cards.firstOrNull()

    /**
     * False while a load runs, even with no cards.
     */
    val isEmpty: Boolean get() = !loading && cards.isEmpty()
}
