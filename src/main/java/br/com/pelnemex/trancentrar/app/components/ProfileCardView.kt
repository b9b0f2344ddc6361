/*
 * Renders dating-profile cards in Compose, built on one photo slot that either loads a remote
 * image or falls back to a person icon. RemotePhoto is the shared slot and Avatar is a circular
 * version of it. ProfileCardView keeps a per-card photo index that taps move forward. Below the
 * photo, the card shows text from summary and distanceLabel, the identity label and the bio. The
 * caller's photoUrl function turns each PhotoDto into a URL, and a null URL shows the icon.
 */
package br.com.pelnemex.trancentrar.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.pelnemex.trancentrar.app.theme.TransFlag
import br.com.pelnemex.trancentrar.core.api.PhotoDto
import br.com.pelnemex.trancentrar.core.api.ProfileCard
import coil3.compose.AsyncImage

/**
 * The gradient is drawn on the Box itself, so it fills the slot behind either child; the Box's
 * modifier sets the slot's size and shape.
 */
@Composable
fun RemotePhoto(url: String?, contentDescription: String?, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(Brush.verticalGradient(TransFlag.stripes)),
        contentAlignment = Alignment.Center,
    ) {
        // A null URL never reaches AsyncImage; a white person icon on the gradient stands in for
        // the photo.
        if (url == null) {
            Icon(
                Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.White,
            )
        } else {
            // Crop scales the image to cover the whole slot and trims any overflow, so photos of
            // any ratio fill it without letterboxing.
            AsyncImage(
                model = url,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
fun Avatar(url: String?, name: String, size: Dp = 56.dp) {
    // Clipping after sizing gives a circle of the given diameter, 56 dp unless the caller passes
    // another size.
    RemotePhoto(
        url = url,
        contentDescription = "Foto de $name",
        modifier = Modifier.size(size).clip(CircleShape),
    )
}

/** Display name and age, followed by the pronouns when present. */
fun ProfileCard.summary(): String =
    buildString {
        // For example, displayName "Ana" with age 27 and pronouns "ela" gives "Ana, 27 · ela";
        // with null pronouns it gives "Ana, 27".
        append("$displayName, $age")
        pronouns?.let { append(" · $it") }
    }

/**
 * A null distance gives a null label, so no line is shown. Values of 1 or less, including 0, read
 * as under 1 km, and 5 gives "a 5 km".
 */
fun distanceLabel(km: Int?): String? =
    km?.let { if (it <= 1) "a menos de 1 km" else "a $it km" }

/** Full profile card: photo carousel (tap to advance), summary, identity, distance, bio. */
@Composable
fun ProfileCardView(
    card: ProfileCard,
    photoUrl: (PhotoDto) -> String?,
    modifier: Modifier = Modifier,
) {
    // Keying remember on userId resets the index to 0 whenever a different card is shown, so the
    // next profile does not open on a later photo.
    var current by remember(card.userId) { mutableIntStateOf(0) }
    val photos = card.photos
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.White,
        shadowElevation = 6.dp,
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f / 4f)
                    .clickable(enabled = photos.size > 1) {
                        // This wraps around, so with 3 photos taps go 0, 1, 2, 0. Clicks only work
                        // when there are at least 2 photos, so the modulo never divides by zero.
                        current = (current + 1) % photos.size
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // getOrNull returns null for an empty list or an index past the end, and photoUrl
                // may also return null; both cases fall through to the placeholder icon.
                RemotePhoto(
                    url = photos.getOrNull(current)?.let(photoUrl),
                    contentDescription = "Foto de ${card.displayName}",
                    modifier = Modifier.fillMaxSize(),
                )
                if (photos.size > 1) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                            .align(Alignment.TopCenter),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // There is one bar of equal weight per photo, so the bars split the width
                        // evenly, and only the bar at the current index is fully opaque.
                        photos.indices.forEach { index ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(
                                        if (index == current) Color.White else Color.White.copy(alpha = 0.4f),
                                    ),
                            )
                        }
                    }
                }
            }
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(card.summary(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    card.genderIdentity.label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.secondary,
                )
                distanceLabel(card.distanceKm)?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                // Blank bios, including whitespace-only ones, are skipped rather than shown as an
                // empty line.
                if (card.bio.isNotBlank()) {
                    Text(card.bio, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
