package br.com.pelnemex.trancentrar.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import br.com.pelnemex.trancentrar.MainActivity
import br.com.pelnemex.trancentrar.app.screens.DateMaskTransformation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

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
        rule.onNodeWithTag("birth-date").assertTextEquals("DD/MM/AAAA", "15/06/2004")

        val partial = DateMaskTransformation.filter(AnnotatedString("150"))
        assertEquals("15/0", partial.text.text)
        assertEquals(4, partial.offsetMapping.originalToTransformed(3))
        // a cursor past the typed digits maps back to their end
        assertEquals(3, partial.offsetMapping.transformedToOriginal(9))
    }
}
