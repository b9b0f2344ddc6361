// Stand-in for FileKit's filekit-dialogs (not served for Android): only the picker type the app asks for.
package io.github.vinceglb.filekit.dialogs

/** What a picker may choose, as the MIME filter handed to the system picker. */
sealed class FileKitType(val mimeType: String) {
    data object Image : FileKitType("image/*")
}
