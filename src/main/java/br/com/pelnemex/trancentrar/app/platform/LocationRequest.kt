/*
 * Joins Android's runtime permission prompt and LocationManager into one lambda for Compose
 * screens. When the lambda is called, it checks the coarse-location permission. If the permission
 * is held, it reads a fresh position; if not, it launches the prompt, and the prompt's answer
 * either reads the position or reports null. Every path ends in the most recent onResult.
 */
package br.com.pelnemex.trancentrar.app.platform

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import br.com.pelnemex.trancentrar.core.geo.Coordinates

/**
 * Returns a request that asks for coarse-location permission when needed, then reads the device's
 * current position. [onResult] gets the coordinates, or null when permission is denied or no
 * position can be had.
 */
@Composable
fun rememberLocationRequest(onResult: (Coordinates?) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The launcher callback and the remembered lambda are each created once, so this lets them
    // call the newest onResult rather than the one from the first composition.
    val currentOnResult by rememberUpdatedState(onResult)
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) readPosition(context) { currentOnResult(it) } else currentOnResult(null)
    }
    // Keyed on the context and the launcher, so callers get the same lambda across recompositions.
    return remember(context, permission) {
        {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) readPosition(context) { currentOnResult(it) } else permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }
}

/**
 * Both callers reach readPosition only after the permission is held or has just been granted.
 */
@SuppressLint("MissingPermission")
private fun readPosition(context: Context, onResult: (Coordinates?) -> Unit) {
    val manager = context.getSystemService(LocationManager::class.java)
    // The network provider is tried before GPS, and the first enabled one is used. When neither is
    // enabled, the result is null.
    val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        .firstOrNull { manager?.isProviderEnabled(it) == true }
    if (manager == null || provider == null) return onResult(null)
    // The CancellationSignal is not kept anywhere, so the lookup is never cancelled from here. A
    // null location becomes a null result.
    LocationManagerCompat.getCurrentLocation(manager, provider, CancellationSignal(), ContextCompat.getMainExecutor(context)) { location ->
        onResult(location?.let { Coordinates(it.latitude, it.longitude) })
    }
}
