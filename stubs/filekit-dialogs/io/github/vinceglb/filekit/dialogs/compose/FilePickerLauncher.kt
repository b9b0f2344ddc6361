// Stand-in for FileKit's filekit-dialogs-compose (not served for Android): a picker launcher over the
// Activity Result API's GetContent, handing back the chosen content Uri as a PlatformFile.
package io.github.vinceglb.filekit.dialogs.compose

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitType

class PickerResultLauncher(private val onLaunch: () -> Unit) {
    fun launch() = onLaunch()
}

/** [onResult] gets the picked file, or null when the picker is cancelled. */
@Composable
fun rememberFilePickerLauncher(type: FileKitType, onResult: (PlatformFile?) -> Unit): PickerResultLauncher {
    val currentOnResult by rememberUpdatedState(onResult)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        currentOnResult(uri?.let { PlatformFile(it) })
    }
    return remember(launcher, type) { PickerResultLauncher { launcher.launch(type.mimeType) } }
}
