package br.com.pelnemex.trancentrar.client.state

import br.com.pelnemex.trancentrar.core.api.MatchSummary

/** The matches tab: the list and how many matches have news not seen yet. */
data class MatchesState(
    val matches: List<MatchSummary> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val unseen: Int = 0,
)
