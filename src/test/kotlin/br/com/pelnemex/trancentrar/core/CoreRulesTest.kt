/*
 * Checks the shared core rules directly, with no network. Covered are the order of the eligibility
 * checks, the field validations and their messages, input normalization, coordinate rounding and
 * great-circle distance, two-way compatibility, and Brazilian Portuguese date formatting and
 * parsing. The last test checks the JSON wire format: unknown keys are ignored, missing optional
 * fields take their defaults, and some payloads are still rejected. Each test pins exact messages
 * and field names, because the client shows them to users.
 */
package br.com.pelnemex.trancentrar.core

import br.com.pelnemex.trancentrar.core.api.AccountDto
import br.com.pelnemex.trancentrar.core.api.ProfileCard
import br.com.pelnemex.trancentrar.core.api.ProfileInput
import br.com.pelnemex.trancentrar.core.api.ReportRequest
import br.com.pelnemex.trancentrar.core.api.apiJson
import br.com.pelnemex.trancentrar.core.eligibility.Eligibility
import br.com.pelnemex.trancentrar.core.eligibility.EligibilityResult
import br.com.pelnemex.trancentrar.core.eligibility.IneligibilityReason
import br.com.pelnemex.trancentrar.core.format.formatPtBr
import br.com.pelnemex.trancentrar.core.format.formatTimePtBr
import br.com.pelnemex.trancentrar.core.format.parseDatePtBr
import br.com.pelnemex.trancentrar.core.geo.Coordinates
import br.com.pelnemex.trancentrar.core.geo.Geo
import br.com.pelnemex.trancentrar.core.matching.Compatibility
import br.com.pelnemex.trancentrar.core.matching.Seeker
import br.com.pelnemex.trancentrar.core.model.AccountStatus
import br.com.pelnemex.trancentrar.core.model.GenderIdentity.NON_BINARY
import br.com.pelnemex.trancentrar.core.model.GenderIdentity.TRANS_MAN
import br.com.pelnemex.trancentrar.core.model.GenderIdentity.TRANS_WOMAN
import br.com.pelnemex.trancentrar.core.model.ReportReason
import br.com.pelnemex.trancentrar.core.validation.Validation
import br.com.pelnemex.trancentrar.core.validation.normalized
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    private val birth = LocalDate(2000, 3, 10)

    private fun ineligible(reason: IneligibilityReason) = EligibilityResult.Ineligible(reason)

    @Test
    fun eligibilityChecksTheAnswerThenTheDateThenTheAge() {
        val today = LocalDate(2018, 3, 10)
        // An unanswered question is reported first, even when the birth date is also missing.
        assertEquals(ineligible(IneligibilityReason.UNANSWERED), Eligibility.evaluate(null, null, today))
        assertEquals(ineligible(IneligibilityReason.NOT_TRANS), Eligibility.evaluate(false, birth, today))
        assertEquals(ineligible(IneligibilityReason.MISSING_BIRTH_DATE), Eligibility.evaluate(true, null, today))
        // A birth date after today is treated like a missing one, not as underage.
        assertEquals(ineligible(IneligibilityReason.MISSING_BIRTH_DATE), Eligibility.evaluate(true, LocalDate(2018, 3, 11), today))
        // birth and today are exactly eighteen years apart to the day, so the day before that is
        // underage and that day itself is eligible.
        assertEquals(ineligible(IneligibilityReason.UNDERAGE), Eligibility.evaluate(true, birth, LocalDate(2018, 3, 9)))
        assertEquals(EligibilityResult.Eligible, Eligibility.evaluate(true, birth, today))
    }

    @Test
    fun credentialRules() {
        // A blank email and an address with no dot in the domain get different messages.
        assertEquals("Informe seu email.", Validation.email(" ")?.message)
        assertEquals("Email inválido.", Validation.email("ana@exemplo")?.message)
        assertNull(Validation.email("ana@exemplo.com"))
        // Nine characters fail and ten pass, and 129 characters fail as too long.
        assertEquals("password", Validation.password("123456789")?.field)
        assertNull(Validation.password("1234567890"))
        assertEquals("password", Validation.password("x".repeat(129))?.field)
        // Both failures are returned, email first and then password.
        assertEquals(listOf("email", "password"), Validation.credentials("", "curta").map { it.field })
    }

    @Test
    fun profileRulesCollectEveryFailure() {
        val valid = ProfileInput(displayName = "Ana", genderIdentity = TRANS_WOMAN, interestedIn = setOf(TRANS_MAN))
        assertEquals(emptyList<Any>(), Validation.profile(valid))
        // Every broken field is reported in a fixed order instead of stopping at the first.
        val bad = valid.copy(displayName = "  ", interestedIn = emptySet(), minAge = 40, maxAge = 30, maxDistanceKm = 0)
        assertEquals(listOf("displayName", "interestedIn", "ageRange", "maxDistanceKm"), Validation.profile(bad).map { it.field })
        assertEquals("A idade mínima não pode ser maior que a máxima.", Validation.profile(bad).first { it.field == "ageRange" }.message)
        // Ages 17 to 16 are both out of range and reversed, yet only the out-of-range message is
        // reported.
        val outOfRange = Validation.profile(valid.copy(minAge = 17, maxAge = 16)).single()
        assertEquals("A faixa de idade deve ficar entre 18 e 99 anos.", outOfRange.message)
        // Names of 41 characters, pronouns of 31 and bios of 501 each fail.
        val long = valid.copy(displayName = "x".repeat(41), pronouns = "x".repeat(31), bio = "x".repeat(501))
        assertEquals(listOf("displayName", "pronouns", "bio"), Validation.profile(long).map { it.field })
    }

    @Test
    fun messageReportAndLocationRules() {
        assertEquals("A mensagem está vazia.", Validation.message("   ")?.message)
        assertEquals("body", Validation.message("x".repeat(1001))?.field)
        // 1000 characters pass even with surrounding spaces, so the length is measured after
        // trimming.
        assertNull(Validation.message("  ${"x".repeat(1000)}  "))
        assertEquals("details", Validation.report(ReportRequest("u", ReportReason.OTHER, "x".repeat(1001)))?.field)
        // Details may be left out.
        assertNull(Validation.report(ReportRequest("u", ReportReason.OTHER)))
        assertEquals("location", Validation.location(91.0, 0.0)?.field)
        // The bounds are inclusive: latitude -90 and longitude 180 are accepted.
        assertNull(Validation.location(-90.0, 180.0))
    }

    @Test
    fun normalizedTrimsTextAndDropsBlankPronouns() {
        // Positional arguments: displayName, pronouns, genderIdentity, bio, interestedIn.
        val input = ProfileInput(" Ana ", "  ", TRANS_WOMAN, " oi ", setOf(TRANS_MAN))
        assertEquals(input.copy(displayName = "Ana", pronouns = null, bio = "oi"), input.normalized())
    }

    @Test
    fun geoRoundsToAboutAKilometreAndMeasuresGreatCircles() {
        // Coordinates round to two decimals, for example -23.55052 to -23.55. One hundredth of a
        // degree of latitude is about 1.1 km.
        assertEquals(Coordinates(-23.55, -46.63), Geo.approximate(Coordinates(-23.55052, -46.633308)))
        // One degree of latitude comes to 111.195 km, which matches a sphere of radius 6371 km.
        assertEquals(111.195, Geo.distanceKm(Coordinates(0.0, 0.0), Coordinates(1.0, 0.0)), 0.001)
        assertEquals(1, Geo.displayDistanceKm(0.3))
        // Display distances round to the nearest kilometre, but never below 1: 0.3 shows as 1 and
        // 2.6 as 3.
        assertEquals(3, Geo.displayDistanceKm(2.6))
    }

    @Test
    fun compatibilityNeedsBothSidesWishesAndTheViewersReach() {
        // Positional arguments: identity, age, interestedIn, minAge, maxAge, maxDistanceKm,
        // location.
        val viewer = Seeker(TRANS_WOMAN, 30, setOf(NON_BINARY), 25, 35, 10, Coordinates(0.0, 0.0))
        // 0.0935° of latitude is 10.4 km, shown as 10; 0.0955° is 10.6 km, shown as 11.
        val other = Seeker(NON_BINARY, 28, setOf(TRANS_WOMAN), 18, 99, 1, Coordinates(0.0935, 0.0))
        assertTrue(Compatibility.isCompatible(viewer, other))
        // Reversed, the check fails because the other side's reach is 1 km against a distance
        // shown as 10.
        assertEquals(false, Compatibility.isCompatible(other, viewer))
        assertEquals(false, Compatibility.isCompatible(viewer, other.copy(location = Coordinates(0.0955, 0.0))))
        assertEquals(false, Compatibility.isCompatible(viewer, other.copy(interestedIn = setOf(TRANS_MAN))))
        // The viewer's age of 30 is above the other side's maxAge of 29.
        assertEquals(false, Compatibility.isCompatible(viewer, other.copy(maxAge = 29)))
        // A viewer with no location skips the distance check, even at a distance of thousands of
        // kilometres.
        assertTrue(Compatibility.isCompatible(viewer.copy(location = null), other.copy(location = Coordinates(50.0, 50.0))))
        assertNull(Compatibility.distanceKm(viewer, other.copy(location = null)))
    }

    @Test
    fun datesFormatAndParseInPortuguese() {
        assertEquals("05/01/2000", LocalDate(2000, 1, 5).formatPtBr())
        val instant = Instant.parse("2024-03-10T02:04:00Z")
        // São Paulo is three hours behind UTC here, so 02:04 UTC formats as 23:04 on the previous
        // day.
        assertEquals("09/03/2024 às 23:04", instant.formatPtBr(TimeZone.of("America/Sao_Paulo")))
        assertEquals("02:04", instant.formatTimePtBr(TimeZone.UTC))
        assertEquals(LocalDate(2000, 1, 5), parseDatePtBr("05/01/2000"))
        // Parsing accepts the slashes, bare digits or a mix of both, but rejects an impossible day
        // and other separators.
        assertEquals(LocalDate(2000, 1, 5), parseDatePtBr("05012000"))
        assertEquals(LocalDate(2000, 1, 5), parseDatePtBr("0501/2000"))
        assertNull(parseDatePtBr("31/02/2000"))
        assertNull(parseDatePtBr("05-01-2000"))
    }

    @Test
    fun wireFormatKeepsTheDocumentedDefaults() {
        // The unknown "extra" key is ignored rather than failing the decode.
        val account = apiJson.decodeFromString<AccountDto>(
            """{"id":"1","email":"a@b.co","role":"USER","status":"BANNED","hasProfile":false,"extra":1}""",
        )
        assertEquals(AccountStatus.BANNED, account.status)
        // The absent suspendedUntil and warnings fields default to null and an empty list.
        assertEquals(null to emptyList<Any>(), account.suspendedUntil to account.warnings)
        assertThrows(SerializationException::class.java) {
            // Ignoring unknown keys does not make every payload decodable: this card is rejected
            // with SerializationException.
            apiJson.decodeFromString<ProfileCard>(
                """{"userId":"1","displayName":"A","age":20,"genderIdentity":"OTHER","bio":"","distanceKm":null,"photos":[]}""",
            )
        }
    }
}
