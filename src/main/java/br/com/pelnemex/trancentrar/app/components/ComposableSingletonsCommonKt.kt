package br.com.pelnemex.trancentrar.app.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * One shared empty lambda, so the default slot stays the same object across recompositions.
 */
internal object ComposableSingletonsCommonKt {
  // Empty column content used as a default slot.
  @JvmField
  val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}
}
