/*
 * Holds the "OK" label as one shared composable lambda with a RowScope receiver, the shape
 * Material3 button content takes.
 */
package br.com.pelnemex.trancentrar.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppKt {
  @JvmField
  val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
  }
}
