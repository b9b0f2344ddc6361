/*
 * Material3 alert dialogs: one to read a long text, one to confirm an action, and one to file a
 * report with a reason and optional details. Each dialog reports through callbacks and never hides
 * itself, so the caller decides when it stops being shown. Only ReportDialog keeps state, the
 * chosen reason and the typed details, remembered across recompositions while it is shown.
 */
package br.com.pelnemex.trancentrar.app.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import br.com.pelnemex.trancentrar.core.model.ReportReason
import br.com.pelnemex.trancentrar.core.validation.Limits

/** A long text to read, closed with "Fechar". */
@Composable
fun TextDialog(title: String, body: String, onDismiss: () -> Unit) {
    // The body sits in a vertically scrolling column, so a text longer than the dialog can still
    // be read. The close button calls onDismiss, just as tapping outside the dialog does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsDialogsKt.closeButtonLabel) },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(body) } },
    )
}

/** Asks before an action that can't be undone. */
@Composable
fun ConfirmDialog(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // onConfirm does not also call onDismiss, so after confirming the caller must stop showing the
    // dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsDialogsKt.cancelButtonLabel) },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/** Reports [targetName]: one reason is required, the details are optional. */
@Composable
fun ReportDialog(targetName: String, onSubmit: (ReportReason, String) -> Unit, onDismiss: () -> Unit) {
    // It starts with no reason, which keeps the send button disabled until one is picked. Both
    // values reset once the dialog leaves composition.
    var reason by remember { mutableStateOf<ReportReason?>(null) }
    var details by remember { mutableStateOf("") }
    // The click handler also guards with reason?.let, so onSubmit only ever gets a non-null
    // reason. The details arrive trimmed: "  spam  " becomes "spam", and blank details arrive as
    // an empty string.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { reason?.let { onSubmit(it, details.trim()) } },
                enabled = reason != null,
                content = ComposableSingletonsDialogsKt.sendReportButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsDialogsKt.cancelReportButtonLabel) },
        title = { Text("Denunciar $targetName") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // There is one row per ReportReason entry, in declaration order. The whole row is
                // selectable, so tapping the label picks the reason just as tapping the radio
                // button does.
                ReportReason.entries.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = reason == option, onClick = { reason = option }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = reason == option, onClick = { reason = option })
                        Text(option.label)
                    }
                }
                // Input longer than Limits.REPORT_DETAILS_MAX is cut, not rejected: pasted text
                // over the limit keeps only its first REPORT_DETAILS_MAX characters.
                OutlinedTextField(
                    details,
                    { details = it.take(Limits.REPORT_DETAILS_MAX) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ComposableSingletonsDialogsKt.detailsPlaceholder,
                    minLines = 2,
                )
            }
        },
    )
}
