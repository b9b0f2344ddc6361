/*
 * Builds the profile editing screen in Compose from the state that ProfileEditorModel exposes.
 * Every edit, toggle and button press goes back to a model method, and the screen redraws from the
 * next state it collects. The identity card and the preferences card always render. The photo card
 * and the location card render only once the state is no longer new. Picked images are compressed
 * into JPEG bytes before they reach the model. Location results go to shareLocation, or to
 * locationUnavailable when no coordinates come back.
 */
package br.com.pelnemex.trancentrar.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import br.com.pelnemex.trancentrar.app.components.ContentCard
import br.com.pelnemex.trancentrar.app.components.ErrorText
import br.com.pelnemex.trancentrar.app.components.InfoText
import br.com.pelnemex.trancentrar.app.components.Loading
import br.com.pelnemex.trancentrar.app.components.PrimaryButton
import br.com.pelnemex.trancentrar.app.components.RemotePhoto
import br.com.pelnemex.trancentrar.app.components.Title
import br.com.pelnemex.trancentrar.app.platform.rememberLocationRequest
import br.com.pelnemex.trancentrar.client.api.TrancentrarApi
import br.com.pelnemex.trancentrar.client.state.ProfileEditorModel
import br.com.pelnemex.trancentrar.core.model.GenderIdentity
import br.com.pelnemex.trancentrar.core.validation.Limits

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.ImageFormat
import io.github.vinceglb.filekit.compressImage
import io.github.vinceglb.filekit.readBytes
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

@Composable
fun ProfileEditor(api: TrancentrarApi, model: ProfileEditorModel) {
    val state by model.state.collectAsState()
    // Keyed on the model, so loadOnce runs when this model first enters composition or when a
    // different model instance is passed in. Ordinary recompositions do not run it again.
    LaunchedEffect(model) { model.loadOnce() }
    // While loading, the early return skips every card, so only the spinner is composed.
    if (state.loading) {
        Loading()
        return
    }

    ContentCard {
        Title(if (state.isNew) "Crie seu perfil" else "Seu perfil")
        // Input is cut with take before it reaches the model, so pasted text longer than
        // DISPLAY_NAME_MAX keeps only its first characters. The "displayName" key must match the
        // key the model uses in fieldErrors. With no error, supportingText is null and the helper
        // slot stays empty.
        OutlinedTextField(
            state.displayName,
            { model.setDisplayName(it.take(Limits.DISPLAY_NAME_MAX)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome") },
            supportingText = state.fieldErrors["displayName"]?.let { message -> { Text(message) } },
            isError = state.fieldErrors.containsKey("displayName"),
            singleLine = true,
        )
        OutlinedTextField(
            state.pronouns,
            { model.setPronouns(it.take(Limits.PRONOUNS_MAX)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Pronomes") },
            singleLine = true,
        )
        Text("Como você se identifica", style = MaterialTheme.typography.titleSmall)
        // Only one identity can be chosen, so it is wrapped in a set of zero or one element.
        // Clicking a chip passes that identity to setIdentity.
        IdentityChips(
            selected = state.identity?.let { setOf(it) } ?: emptySet(),
            onToggle = model::setIdentity,
        )
        ErrorText(state.fieldErrors["genderIdentity"])
        // The counter reads the length after truncation, so it cannot pass the limit. A
        // 12-character bio shows "12/" followed by BIO_MAX.
        OutlinedTextField(
            state.bio,
            { model.setBio(it.take(Limits.BIO_MAX)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Sobre você") },
            supportingText = { Text("${state.bio.length}/${Limits.BIO_MAX}") },
            minLines = 3,
        )
    }

    ContentCard {
        Title("Quem você quer conhecer")
        IdentityChips(
            selected = state.interestedIn,
            onToggle = model::toggleInterest,
            everyone = state.interestedInEveryone,
            onToggleEveryone = model::toggleAllInterests,
        )
        ErrorText(state.fieldErrors["interestedIn"])
        Text("Idade: de ${state.minAge} a ${state.maxAge} anos", style = MaterialTheme.typography.titleSmall)
        // The slider works in floats and the model works in whole years. roundToInt maps a drag to
        // 24.6..40.4 onto setAgeRange(25, 40).
        RangeSlider(
            value = state.minAge.toFloat()..state.maxAge.toFloat(),
            onValueChange = { range ->
                model.setAgeRange(range.start.roundToInt(), range.endInclusive.roundToInt())
            },
            valueRange = Limits.MINIMUM_AGE.toFloat()..Limits.MAXIMUM_AGE.toFloat(),
        )
        ErrorText(state.fieldErrors["ageRange"])
        Text("Distância máxima: ${state.maxDistanceKm} km", style = MaterialTheme.typography.titleSmall)
        // No steps are set, so the thumb moves continuously. Rounding turns 12.5 into 13 km before
        // setMaxDistance is called.
        Slider(
            value = state.maxDistanceKm.toFloat(),
            onValueChange = { model.setMaxDistance(it.roundToInt()) },
            valueRange = Limits.MIN_DISTANCE_KM.toFloat()..Limits.MAX_DISTANCE_KM.toFloat(),
        )
        ErrorText(state.error)
        InfoText(state.message)
        PrimaryButton(
            text = if (state.isNew) "Salvar e continuar" else "Salvar perfil",
            onClick = { model.save() },
            busy = state.saving,
        )
    }

    // Photos and location appear only for an existing profile. A new profile must be saved first.
    if (!state.isNew) {
        PhotosCard(api, model)
        LocationCard(model)
    }
}

@Composable
private fun IdentityChips(
    selected: Set<GenderIdentity>,
    onToggle: (GenderIdentity) -> Unit,
    everyone: Boolean = false,
    onToggleEveryone: (() -> Unit)? = null,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (onToggleEveryone != null) {
            FilterChip(selected = everyone, onClick = onToggleEveryone, label = { Text("Todos") })
        }
        GenderIdentity.entries.forEach { identity ->
            FilterChip(
                selected = identity in selected,
                onClick = { onToggle(identity) },
                label = { Text(identity.label) },
            )
        }
    }
}

@Composable
private fun PhotosCard(api: TrancentrarApi, model: ProfileEditorModel) {
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The picker hands back null when the user cancels. In that case nothing is launched.
    val launcher = rememberFilePickerLauncher(type = FileKitType.Image) { file ->
        file?.let {
            // Compressing and reading are suspend calls, so they run in the remembered scope. That
            // scope is cancelled when PhotosCard leaves composition.
            scope.launch {
                // Compress to JPEG, at most 1600px per side, before upload.
                val bytes = runCatching {
                    FileKit.compressImage(it, ImageFormat.JPEG, 85, 1600, 1600)
                }.getOrElse { _ ->
                    // Fall back to the original bytes when compression fails.
                    it.readBytes()
                }
                // The bytes are JPEG when compression succeeds and the original file contents when
                // it fails.
                model.addPhoto(bytes)
            }
        }
    }
    ContentCard {
        Title("Fotos (${state.photos.size}/${Limits.MAX_PHOTOS})")
        Text(
            "A primeira foto é a principal. Use fotos suas; nudez não é permitida.",
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            state.photos.forEach { photo ->
                Box(Modifier.width(96.dp).aspectRatio(0.75f).clip(MaterialTheme.shapes.small)) {
                    // Position is shown counting from one, so position 0 is labelled "Foto 1". The
                    // image address comes from api.photoUrl using the photo id.
                    RemotePhoto(api.photoUrl(photo.id), "Foto ${photo.position + 1}", Modifier.fillMaxSize())
                    FilledIconButton(
                        onClick = { model.removePhoto(photo.id) },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(28.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                        ),
                    ) {
                        Icon(Icons.Filled.Close, "Remover foto ${photo.position + 1}", Modifier.size(16.dp))
                    }
                }
            }
            // The add tile disappears once the count reaches MAX_PHOTOS. Below that count it stays
            // visible but is disabled whenever canAddPhoto is false.
            if (state.photos.size < Limits.MAX_PHOTOS) {
                Surface(
                    onClick = { launcher.launch() },
                    enabled = state.canAddPhoto,
                    modifier = Modifier.width(96.dp).aspectRatio(0.75f),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The content description switches to "Enviando foto" while an upload is
                        // in progress.
                        Icon(
                            Icons.Filled.AddAPhoto,
                            if (state.uploading) "Enviando foto" else "Adicionar foto",
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LocationCard(model: ProfileEditorModel) {
    val state by model.state.collectAsState()
    // A null result means no coordinates were obtained, so the model is told the location is
    // unavailable instead of being given a position.
    val requestLocation = rememberLocationRequest { coordinates ->
        if (coordinates != null) model.shareLocation(coordinates) else model.locationUnavailable()
    }
    ContentCard {
        Title("Localização")
        Text(
            if (state.hasLocation) {
                "Sua localização aproximada está salva. Outras pessoas veem só a distância arredondada, nunca onde você está."
            } else {
                "Compartilhe sua localização aproximada (cerca de 1 km) para ver quem está por perto."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                onClick = { model.locating(); requestLocation() },
                enabled = !state.locating,
            ) {
                // The content description is null because the text label next to the icon already
                // names the action.
                Icon(Icons.Filled.LocationOn, null, Modifier.size(18.dp).clip(CircleShape))
                // The leading space in each label separates the text from the icon.
                Text(if (state.hasLocation) " Atualizar localização" else " Usar minha localização")
            }
        }
    }
}
