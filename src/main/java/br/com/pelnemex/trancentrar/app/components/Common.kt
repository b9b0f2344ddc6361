/*
 * Shared Compose building blocks for the app's screens: layout containers (a scrolling column
 * capped in width, a translucent card, a centred spinner or message), text styles for titles,
 * hints and errors, and full-width buttons. Screens nest them: a FormColumn holds ContentCards,
 * and each card holds a Title, InfoText or ErrorText lines and the buttons. CenteredMessage builds
 * on ContentCard and Title itself. The only state kept here is the scroll position that FormColumn
 * remembers.
 */
package br.com.pelnemex.trancentrar.app.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A spinner centred in the space it is given. */
@Composable
fun Loading() {
    // Because the box takes the full size, the spinner sits in the middle of the parent's bounds
    // rather than at its top, and the 32 dp padding is applied inside that size.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** A white card over the flag background; its content is stacked with even spacing. */
@Composable
fun ContentCard(content: @Composable ColumnScope.() -> Unit) {
    // The surface spans the parent's width, and its 0.95 alpha lets what is behind it show faintly
    // through.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.White.copy(alpha = 0.95f),
        shadowElevation = 2.dp,
    ) {
        // Passing content straight to Column runs every child in ColumnScope, with 12 dp between
        // consecutive children and 20 dp inside the card's edge.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/** A scrolling column of cards, centred and capped in width. */
@Composable
fun FormColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The outer box takes the caller's modifier and the full size so the column can be centred
    // horizontally and pinned to the top.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The order matters: the width cap comes first, then the scroll, then the padding, so the
        // 16 dp padding scrolls with the content instead of staying fixed around the viewport.
        Column(
            Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

/**
 * A bold titleLarge heading, used as the first line of cards such as the one in CenteredMessage.
 */
@Composable
fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}

/** A hint; null shows nothing. */
@Composable
fun InfoText(text: String?) {
    // Uses the tertiary colour, which sets it apart from ErrorText, which uses the error colour.
    if (text != null) Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.tertiary)
}

/** An error line; null shows nothing. */
@Composable
fun ErrorText(text: String?) {
    if (text != null) Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
}

/** The main action. While [busy] it shows a spinner and takes no taps. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, busy: Boolean = false, enabled: Boolean = true) {
    // Because enabled is combined with !busy, a busy button is disabled even when the caller
    // passes enabled = true.
    Button(onClick = onClick, enabled = enabled && !busy, modifier = Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 18 dp spinner sits in front of the label in the same row, so the label stays
            // visible while busy.
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(text)
        }
    }
}

/**
 * It is outlined and full-width, so it stacks under a PrimaryButton at the same width.
 */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

/** A card in the middle of the screen with a title, a message and, below them, [action]. */
@Composable
fun CenteredMessage(
    title: String,
    message: String,
    action: @Composable ColumnScope.() -> Unit = ComposableSingletonsCommonKt.emptyColumnContent,
) {
    // The outer box fills the screen and centres its child. The inner box caps the card at 420 dp,
    // because ContentCard itself fills whatever width it is given.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.widthIn(max = 420.dp)) {
            ContentCard {
                Title(title)
                Text(message, style = MaterialTheme.typography.bodyLarge)
                // The action runs in the card's ColumnScope, so any buttons it adds get the same
                // 12 dp spacing as the title and message.
                action()
            }
        }
    }
}

/** The app's name as its mark. */
@Composable
fun Logo(modifier: Modifier = Modifier) {
    // The name is a fixed string rather than a resource, and its colour comes from the theme's
    // primary colour.
    Text(
        "Trancentrar",
        modifier = modifier,
        style = MaterialTheme.typography.displaySmall,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.primary,
    )
}
