/*
 * Tests the three feed models against MockServer. DiscoveryModel is run through a whole deck:
 * load, like with a match, pass with refill, report, and failed swipes. MatchesModel is checked on
 * how many matches it counts as unseen and how markSeen and a failed reload leave that count.
 * ChatModel is checked on polling with an after cursor, merging overlapping pages, trimming and
 * sending drafts, and refusing to send once the chat is closed.
 */
package br.com.pelnemex.trancentrar.client

import br.com.pelnemex.trancentrar.client.state.ChatModel
import br.com.pelnemex.trancentrar.client.state.DiscoveryModel
import br.com.pelnemex.trancentrar.client.state.MatchesModel
import br.com.pelnemex.trancentrar.core.api.DiscoveryResponse
import br.com.pelnemex.trancentrar.core.api.ReportReceipt
import br.com.pelnemex.trancentrar.core.api.SwipeResponse
import br.com.pelnemex.trancentrar.core.model.ErrorCode
import br.com.pelnemex.trancentrar.core.model.ReportReason
import io.ktor.http.HttpStatusCode
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedModelsTest {
    @Test
    fun discoveryDeckSwipesRefillsAndReports() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "t")
        val model = DiscoveryModel(server.api, backgroundScope)
        server.reply("GET /api/discovery", DiscoveryResponse(listOf(card("a"), card("b"), card("c"), card("d"))))
        model.load()
        assertEquals(4, model.state.until { !it.loading }.cards.size)
        // One load makes exactly one request, and that request asks for 20 cards.
        assertEquals("20", server.calls.single().query["limit"])

        server.reply("POST /api/swipes", SwipeResponse(match("m-a")))
        model.like()
        assertEquals("m-a", model.state.until { it.newMatch != null }.newMatch?.id)
        // like acts on the front card, "a", and the swipe body carries its id and the direction.
        assertEquals("""{"targetUserId":"a","direction":"LIKE"}""", server.bodiesOf("POST /api/swipes").single())
        model.dismissMatch()

        // Two cards left after a pass: a new page comes, without the cards already in the deck.
        server.reply("POST /api/swipes", SwipeResponse())
        server.reply("GET /api/discovery", DiscoveryResponse(listOf(card("c"), card("d"), card("e"))))
        model.pass()
        // After the like removes "a" and the pass removes "b", the deck holds c and d. The new
        // page c, d, e adds only e, giving three cards.
        val refilled = model.state.until { it.cards.size == 3 && !it.loading }
        assertEquals(listOf("c", "d", "e"), refilled.cards.map { it.userId })
        // The swipe reply has no match, and the earlier one was dismissed, so newMatch stays null.
        assertNull(refilled.newMatch)

        server.reply("POST /api/reports", ReportReceipt("r1"))
        model.report(card("d"), ReportReason.FAKE_PROFILE, "bot")
        // The reported card leaves the deck, and the confirmation arrives as a message.
        assertTrue(model.state.until { it.message != null }.cards.none { it.userId == "d" })
        model.dismissMessage()

        server.reply("GET /api/discovery", DiscoveryResponse(emptyList()))
        server.fail("POST /api/swipes", HttpStatusCode.NotFound, ErrorCode.NOT_FOUND, "Perfil indisponível.")
        model.pass()
        model.pass()
        // The deck (c, e) still empties although every swipe now fails with 404, the refill page
        // is empty, and the swipe's server message ends up as the error.
        val empty = model.state.until { it.isEmpty && it.error != null }
        assertEquals("Perfil indisponível.", empty.error)
    }

    @Test
    fun matchesCountNewsUntilSeen() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "t")
        val model = MatchesModel(server.api, "me", backgroundScope)
        server.reply("GET /api/matches", listOf(match("m1"), match("m2", message("x1", "me", 1)), match("m3", message("x2", "u-m3", 2))))
        model.load()
        // Unseen is 2: m1 has no messages and m3's last message came from another user, while m2's
        // came from "me", the id given to the model.
        assertEquals(2, model.state.until { it.matches.size == 3 }.unseen)
        model.markSeen()
        assertEquals(0, model.state.value.unseen)

        server.reply("GET /api/matches", listOf(match("m1"), match("m2", message("x3", "u-m2", 3)), match("m3", message("x4", "me", 4)), match("m4")))
        model.start()
        // In the new page m2's last message now comes from another user and m4 is new, while m3's
        // last is from "me", so the count is again 2.
        assertEquals(2, model.state.until { it.matches.size == 4 }.unseen)
        model.stop()
        server.networkDown = true
        model.load()
        val failed = model.state.until { it.error != null }
        // A failed reload keeps the four matches already shown and clears loading, so the list
        // does not vanish on error.
        assertEquals(4 to false, failed.matches.size to failed.loading)
    }

    @Test
    fun chatPollsWithACursorMergesSendsAndCloses() = runTest(UnconfinedTestDispatcher()) {
        val server = MockServer(token = "t")
        val route = "GET /api/matches/m1/messages"
        server.reply(route, listOf(message("a", "u-m1", 0), message("b", "me", 20)))
        val model = ChatModel(server.api, match("m1"), "me", backgroundScope, pollEvery = 1.seconds)
        model.start()
        // pollEvery of one second makes the second fetch below come from polling, not from a call
        // in the test.
        assertEquals(listOf("a", "b"), model.state.until { !it.loading }.messages.map { it.id })
        server.reply(route, listOf(message("b", "me", 20), message("c", "u-m1", 25)))
        // The second page repeats "b"; the merge keeps one copy and appends only "c".
        assertEquals(listOf("a", "b", "c"), model.state.until { it.messages.size == 3 }.messages.map { it.id })
        model.stop()
        val cursors = server.calls.filter { it.route == route }.map { it.query["after"] }
        // The first fetch has no cursor; later fetches send after.
        assertNull(cursors.first())
        assertEquals(message("b", "me", 10).sentAt.toString(), cursors[1])

        model.setDraft("   ")
        model.send()
        // A blank draft is rejected locally, so no POST is made.
        assertEquals("A mensagem está vazia.", model.state.value.error)
        server.reply("POST /api/matches/m1/messages", message("d", "me", 30))
        model.setDraft("  olá  ")
        model.send()
        val sent = model.state.until { !it.sending }
        assertEquals("d" to "", sent.messages.last().id to sent.draft)
        // The draft is trimmed before sending; the server's message is appended and the draft
        // cleared.
        assertEquals("""{"body":"olá"}""", server.bodiesOf("POST /api/matches/m1/messages").single())

        server.replyRaw("DELETE /api/matches/m1", "", HttpStatusCode.NoContent)
        model.unmatch()
        assertEquals("Vocês não são mais um match.", model.state.until { it.isClosed }.closedReason)
        model.setDraft("ainda?")
        model.send()
        // The body count stays at one, so a send after unmatch makes no request.
        assertEquals(1, server.bodiesOf("POST /api/matches/m1/messages").size)

        // A match that is gone on the server closes the chat on the next fetch.
        val gone = ChatModel(server.api, match("m9"), "me", backgroundScope)
        gone.start()
        assertEquals(ChatModel.ENDED, gone.state.until { it.isClosed }.closedReason)
    }
}
