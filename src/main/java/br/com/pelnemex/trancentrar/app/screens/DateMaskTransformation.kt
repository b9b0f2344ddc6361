/*
 * Adds slashes to raw date digits and maps cursor positions between the raw and slashed text.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Mascara inline do campo de data (dd/mm/aaaa): insere as barras automaticamente enquanto o
 * usuário digita. "15062004" vira "15/06/2004".
 */
object DateMaskTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val out = StringBuilder()
        digits.forEachIndexed { i, c ->
            if (i == 2 || i == 4) out.append('/')
            out.append(c)
        }
        return TransformedText(AnnotatedString(out.toString()), DateMaskOffsetMapping(digits))
    }
}

private class DateMaskOffsetMapping(private val digits: String) : OffsetMapping {
    /**
     * Raw offsets 0-2 stay put, 3-4 shift past one slash, later ones past two: raw 5 maps to 7.
     */
    override fun originalToTransformed(offset: Int): Int = when {
        offset <= 2 -> offset
        offset <= 4 -> offset + 1
        else -> offset + 2
    }
    /**
     * Inverse mapping, clamped to the raw length: transformed 6, just after the second slash, maps
     * to raw 4.
     */
    override fun transformedToOriginal(offset: Int): Int =
        (if (offset <= 2) offset else if (offset <= 5) offset - 1 else offset - 2)
            .coerceIn(0, digits.length)
}
