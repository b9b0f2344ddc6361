/*
 * Robolectric UI tests that run MainActivity against a Ktor stub server backed by a StubStore.
 * Each test seeds accounts, profiles, likes and messages straight into the store, then drives the
 * real screens through Compose semantics. Every test builds a fresh store and starts a new server,
 * and after the first start the port stays fixed. The helpers wait for nodes instead of assuming
 * they are ready: see waits and then takes the last match, and click also scrolls the node into
 * view when it sits inside a scrollable.
 */
package br.com.pelnemex.trancentrar.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import br.com.pelnemex.trancentrar.ApiHolder
import br.com.pelnemex.trancentrar.MainActivity
import br.com.pelnemex.trancentrar.app.screens.DateMaskTransformation
import br.com.pelnemex.trancentrar.client.jpeg
import br.com.pelnemex.trancentrar.core.api.ChangePasswordRequest
import br.com.pelnemex.trancentrar.core.api.LocationUpdate
import br.com.pelnemex.trancentrar.core.api.ProfileInput
import br.com.pelnemex.trancentrar.core.api.RegisterRequest
import br.com.pelnemex.trancentrar.core.api.SwipeRequest
import br.com.pelnemex.trancentrar.core.model.AccountStatus
import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import br.com.pelnemex.trancentrar.core.model.SwipeDirection
import br.com.pelnemex.trancentrar.stub.StubModeration
import br.com.pelnemex.trancentrar.stub.StubStore
import br.com.pelnemex.trancentrar.stub.startStubServer
import io.ktor.server.engine.EmbeddedServer
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** MainActivity as the app joins it, against the stand-in server on loopback, one test per job done on screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so the server and port live in the companion to
     * carry over from one test to the next.
     */
    companion object {
        private var server: EmbeddedServer<*, *>? = null
        private var port = 0

        /**
         * BuildConfig reads the server's address once per run, so each test gets an empty stand-in on the same port.
         * Stopping waits until the old one has let the port go.
         */
        fun serve(store: StubStore) {
            // On the first test there is no server yet, so this call does nothing.
            server?.stop(0, 5_000)
            server = startStubServer(port, store = store)
            // Port 0 lets the first server bind to any free port. The real port is read once from
            // its connector, with runBlocking because resolvedConnectors suspends, and every later
            // server reuses it.
            if (port == 0) port = runBlocking { server!!.engine.resolvedConnectors().first().port }
            System.setProperty("trancentrar.apiBaseUrl", "http://127.0.0.1:$port")
        }
    }

    /**
     * Field initialisers run before the activity rule launches MainActivity, so the server is up
     * and the property is set before the app first reads them.
     */
    private val store = StubStore().also(::serve)

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Every seeded account uses this one password, which is long enough for the sign-up form's
     * 10-character minimum.
     */
    private val password = "senha-segura-1"

    /** Someone signed up, with a profile open to everyone, a photo and a position unless [complete] is false. */
    private fun person(name: String, complete: Boolean = true): String {
        // The id of the registered account is the key for every later store call about this
        // person.
        val id = store.register(RegisterRequest("$name@exemplo.com", password, true, LocalDate(1995, 3, 1), true)).account.id
        if (complete) {
            // Interested in every GenderIdentity entry, so the seeded people can be shown to one
            // another.
            store.saveProfile(id, ProfileInput(name, "ela/dela", GenderIdentity.TRANS_WOMAN, interestedIn = GenderIdentity.entries.toSet()))
            store.addPhoto(id, jpeg())
            // Every complete person gets the same coordinates.
            store.updateLocation(id, LocationUpdate(-23.55, -46.63))
        }
        return id
    }

    /** [a] and [b] like each other; [b] says hello when [hello]. */
    private fun match(a: String, b: String, hello: Boolean = false) {
        // b likes first, so a's like completes the pair and its response carries the match. The !!
        // fails the test if no match was made.
        store.swipe(b, SwipeRequest(a, SwipeDirection.LIKE))
        val match = store.swipe(a, SwipeRequest(b, SwipeDirection.LIKE)).match!!
        if (hello) store.send(b, match.id, "Oi, tudo bem?")
    }

    /** The last node matching, after waiting for one: a dialog's button rather than the one under it. */
    private fun see(matcher: SemanticsMatcher) = rule.run {
        // waitUntil throws after 10 seconds without a matching node, so a screen that never
        // appears fails the test with a timeout.
        waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(matcher).onLast()
    }

    private fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))

    /**
     * The mirror image of see: it waits until no node matches, for a badge or notice that should
     * disappear.
     */
    private fun gone(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    private fun click(matcher: SemanticsMatcher) {
        val node = see(matcher and hasClickAction())
        // performScrollTo fails on a node that has no scrollable ancestor, so it is called only
        // when one exists.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    private fun click(text: String, substring: Boolean = false) = click(hasText(text, substring))

    private fun signIn(name: String, secret: String = password) {
        click("Já tenho conta")
        see("E-mail").performTextInput("$name@exemplo.com")
        // performTextReplacement is used rather than input, so a password left from an earlier
        // attempt is overwritten.
        see("Senha").performTextReplacement(secret)
        click("Entrar")
    }

    @Test
    fun launchesOnWelcome() {
        rule.onNodeWithText("Encontros feitos por e para pessoas trans.").assertIsDisplayed()
        rule.onNodeWithText("Criar conta").assertIsDisplayed()
        rule.onNodeWithText("Já tenho conta").assertIsDisplayed()
    }

    @Test
    fun birthDateIsMaskedAsTyped() {
        rule.onNodeWithText("Criar conta").performClick()
        rule.onNodeWithText("Sim").performClick()
        rule.onNodeWithTag("birth-date").performTextInput("15062004")
        // The expected values are the field's label followed by the masked text.
        rule.onNodeWithTag("birth-date").assertTextEquals("DD/MM/AAAA", "15/06/2004")

        // Three digits become "15/0": a slash is inserted after the day, so original offset 3 maps
        // to transformed offset 4.
        val partial = DateMaskTransformation.filter(AnnotatedString("150"))
        assertEquals("15/0", partial.text.text)
        assertEquals(4, partial.offsetMapping.originalToTransformed(3))
        // a cursor past the typed digits maps back to their end
        assertEquals(3, partial.offsetMapping.transformedToOriginal(9))
    }

    @Test
    fun signUpFunnelReachesProfileSetup() {
        click("Criar conta")
        click("Sim")
        see("DD/MM/AAAA").performTextInput("01031995")
        click("Continuar")
        // Continuing without accepting shows this notice, and the funnel goes on only after the
        // box is ticked.
        see("Para continuar, aceite os termos de uso e a política de privacidade.")
        click("Li e aceito", substring = true)
        click("Continuar")
        see("Email").performTextInput("ana@exemplo.com")
        see("Senha (mín. 10 caracteres)").performTextInput(password)
        see("Confirme a senha").performTextInput(password)
        click("Criar conta")
        see("Crie seu perfil")
    }

    @Test
    fun loginWithWrongThenRightPassword() {
        // The account has no profile, so the correct login lands on profile setup.
        person("ana", complete = false)
        signIn("ana", "senha-errada-1")
        see("Email ou senha incorretos.")
        see("Senha").performTextReplacement(password)
        click("Entrar")
        see("Crie seu perfil")
    }

    @Test
    fun profileSetupSavesThenTakesPhotoAndLocation() {
        val ana = person("ana", complete = false)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "br.com.pelnemex.trancentrar.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        val picked = Uri.parse("content://fotos/ana.jpg")
        // Opening the picked content URI returns the test JPEG's bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { jpeg().inputStream() }
        signIn("ana")
        // Saving the empty form first shows the identity error. Once an identity is chosen, the
        // name and interest errors appear, and then both are filled.
        click("Salvar e continuar")
        see("Escolha como você se identifica.")
        // Index 0 is the chip in the identity row, because the interests row below it repeats the
        // same labels.
        rule.onAllNodesWithText("Mulher trans")[0].performScrollTo().performClick()
        click("Salvar e continuar")
        see("Informe como quer ser chamade.")
        see("Escolha pelo menos uma identidade que você quer conhecer.")
        see("Nome").performTextInput("Ana")
        click("Todos")
        click("Salvar e continuar")
        see("Perfil salvo.")
        // The button is still disabled right after saving; it is clicked at the end, after the
        // photo and location are added.
        see("Começar a descobrir").assertIsNotEnabled()

        click(hasContentDescription("Adicionar foto"))
        // The picker was started for a result, and answering with the registered URI plays the
        // part of the user choosing a file.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        see("Fotos (1/6)")

        // Because the permission is granted up front, the request reads the position directly and
        // skips the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        click("Usar minha localização", substring = true)
        // The time and elapsedRealtimeNanos fields are set to now, so the simulated fix is recent.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5613; longitude = -46.6565; accuracy = 50f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        see("Localização aproximada atualizada.")
        // The stored profile itself is checked: one photo and a saved location.
        assertEquals(1 to true, store.profile(ana).run { photos.size to hasLocation })

        click("Começar a descobrir")
        see("Descobrir")
    }

    @Test
    fun discoveryPassLikeAndMatchOpensChat() {
        val ana = person("ana")
        person("cris")
        // The third person has already liked the signed-in user, so liking them back makes a
        // match, while the second person is passed.
        store.swipe(person("bia"), SwipeRequest(ana, SwipeDirection.LIKE))
        signIn("ana")
        see("cris,", substring = true)
        click(hasContentDescription("Passar"))
        see("bia,", substring = true)
        click(hasContentDescription("Curtir"))
        see("É um match!")
        click("Abrir conversa")
        see("Escreva uma mensagem")
        assertEquals(1, store.matches(ana).size)
    }

    @Test
    fun matchesTabShowsUnseenBadge() {
        val ana = person("ana")
        match(ana, person("bia"), hello = true)
        signIn("ana")
        // The badge counts one match with news, which is the other person's greeting.
        see(hasContentDescription("Matches, 1 novidade"))
        click("Matches")
        see("Oi, tudo bem?")
        // Opening the tab marks everything as seen, so the badge description goes away.
        gone(hasContentDescription("Matches, 1 novidade"))
    }

    @Test
    fun chatSendsAndUnmatches() {
        val ana = person("ana")
        match(ana, person("bia"))
        signIn("ana")
        click("Matches")
        // A match without messages shows this prompt as its entry.
        click("Novo match! Diga oi.")
        see("Escreva uma mensagem").performTextInput("Olá, Bia!")
        click(hasContentDescription("Enviar"))
        // The text field is excluded, so the node found is the sent message and not the draft.
        see(hasText("Olá, Bia!") and !hasSetTextAction())
        click(hasContentDescription("Mais opções"))
        click("Desfazer match")
        // The match is exact, so the "Desfazer match" menu item is not clicked again; the dialog's
        // button is the one taken.
        click("Desfazer")
        see("Vocês não são mais um match.")
        assertEquals(emptyList<Any>(), store.matches(ana))
    }

    @Test
    fun accountChangesPasswordThenIsDeleted() {
        person("ana")
        signIn("ana")
        click("Perfil")
        // the profile above the account card has loaded, so the button stays where it is clicked
        see("Fotos (1/6)")
        click("Alterar senha")
        see("Senha atual").performTextInput(password)
        see("Nova senha (mínimo 10 caracteres)").performTextInput("outra-senha-2")
        see("Repita a nova senha").performTextInput("outra-senha-2")
        // This second click finds the dialog's button, because see takes the last node with that
        // text.
        click("Alterar senha")
        see("Senha alterada.")
        click("Fechar")
        click("Excluir conta")
        // The match is exact, so "Excluir conta" is not clicked again.
        click("Excluir")
        see("Sua conta e seus dados foram apagados.")
        see("Criar conta")
    }

    @Test
    fun suspendedAccountIsRestrictedUntilLifted() {
        person("ana")
        signIn("ana")
        see("Descobrir")
        // The account is suspended directly in the store, with an end time in the future.
        store.moderate(StubModeration("ana@exemplo.com", AccountStatus.SUSPENDED, Clock.System.now() + 3.days))
        // The api is captured before recreation so it can be compared with the one after.
        val api = ViewModelProvider(rule.activity)[ApiHolder::class.java].api
        rule.activityRule.scenario.recreate()
        see("Conta suspensa")
        // The recreated activity goes on with the same api and HTTP client.
        assertSame(api, ViewModelProvider(rule.activity)[ApiHolder::class.java].api)
        store.moderate(StubModeration("ana@exemplo.com", AccountStatus.ACTIVE))
        click("Verificar novamente")
        see("Descobrir")
    }

    @Test
    fun unreachableServerShowsOfflineUntilRetried() {
        person("ana")
        signIn("ana")
        see("Descobrir")
        server!!.stop(0, 5_000)
        rule.activityRule.scenario.recreate()
        see("Sem conexão")
        // serve restarts on the same port, so the base URL the app already holds works again.
        serve(store)
        click("Tentar de novo")
        see("Descobrir")
    }

    @Test
    fun rejectedSessionReturnsToWelcomeWithNotice() {
        val ana = person("ana")
        match(ana, person("bia"), hello = true)
        signIn("ana")
        // Home's first calls are back: the badge shows the matches, the button the empty deck.
        see(hasContentDescription("Matches, 1 novidade"))
        see("Procurar de novo")
        // The password is changed in the store, and the test expects the current session to be
        // rejected on the next call.
        store.changePassword(ana, ChangePasswordRequest(password, "outra-senha-2"))
        click("Procurar de novo")
        see("Sua sessão expirou. Entre novamente.")
        click("OK")
        gone(hasText("Sua sessão expirou. Entre novamente."))
        see("Criar conta")
    }
}
